package app.support;

import android.content.Context;

import app.filesystem.FileBrowser;
import app.filesystem.FilePath;
import app.filesystem.FileSource;
import it.medieval.blueftp.FileBrowserBase;
import it.medieval.blueftp.SortConfig;
import it.medieval.blueftp.files.FileAdapter;
import it.medieval.blueftp.files.ViewFile;

/**
 * <p>
 * The Class ViewFileTaskFactory.
 * </p>
 */
public final class ViewFileTaskFactory {
	// ***********************************************
	// STATIC METHODS
	// ***********************************************

	/**
	 * Creates the task.
	 *
	 * @param context the context
	 * @param view the view
	 * @param source the source
	 * @param path the path
	 * @param settingsName the settings name
	 * @param tag the tag
	 * @return the file browser base
	 */
	public static final FileBrowserBase createTask(final Context context, final ViewFile view, final FileSource source, final FilePath path,
			final String settingsName, final String tag) {
		// Variables
		final FileAdapter adapter;
		// The browser, adapter and task all share the same view and tag.
		final FileBrowser browser;

		// Init browser
		browser = new FileBrowser(source, new FilePath(path));
		// The browser gets its own FilePath built from path, rather than the caller's object.
		adapter = new FileAdapter(context, browser, view, tag);
		// The sort order is read from the settings name before the task is created, so the first
		// listing is already sorted.
		adapter.setSortOrder(SortConfig.load(context, settingsName));

		// Create task
		return new FileBrowserBase(context, view, adapter, browser, tag);
	}
}
