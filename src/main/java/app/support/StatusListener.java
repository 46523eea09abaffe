package app.support;

/**
 * <p>
 * The Interface StatusListener.
 * </p>
 */
public interface StatusListener {
	/**
	 * On event.
	 *
	 * @param suggestedAction the suggested action
	 * @param action the action
	 */
	public void onEvent(final int suggestedAction, final FileAction action);

	/**
	 * On message.
	 *
	 * @param suggestedAction the suggested action
	 * @param text the text
	 * @param globalUpdate the global update
	 */
	public void onMessage(final int suggestedAction, final String text, final boolean globalUpdate);
}
