package app.support;

/**
 * <p>
 * The Interface ActionCallback.
 * </p>
 */
public interface ActionCallback {
	/**
	 * On complete.
	 */
	public void onComplete();
}
