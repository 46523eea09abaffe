package app.support;

import android.content.Context;
import android.os.Environment;

import app.filesystem.FileBrowser;
import app.filesystem.FilePath;
import app.content.ContentType;
import it.medieval.blueftp.FileBrowserBase;
import it.medieval.blueftp.SortConfig;
import it.medieval.blueftp.files.FileAdapter;
import it.medieval.blueftp.files.ViewFile;

import java.io.File;

/**
 * <p>
 * The Class StorageTaskFactory.
 * </p>
 */
public final class StorageTaskFactory {
	// ***********************************************
	// STATIC METHODS
	// ***********************************************

	/**
	 * Creates the task.
	 *
	 * @param context the context
	 * @param view the view
	 * @param settingsName the settings name
	 * @param path the path
	 * @param tag the tag
	 * @return the file browser base
	 */
	public static final FileBrowserBase createTask(final Context context, final ViewFile view, final String settingsName, final String path,
			final String tag) {
		// Variables
		final FileAdapter adapter;
		final FileBrowser browser;

		// Init browser
		browser = new FileBrowser(ContentType.getInstance(), new FilePath(path == null ? StorageTaskFactory.getStoragePath() : path));

		// This is the same adapter setup as in ViewFileTaskFactory. Only the source and the
		// default path differ.
		adapter = new FileAdapter(context, browser, view, tag);
		adapter.setSortOrder(SortConfig.load(context, settingsName));

		// Create task
		return new FileBrowserBase(context, view, adapter, browser, tag);
	}

	/**
	 * Gets the storage path.
	 *
	 * @return the storage path
	 */
	public static final String getStoragePath() {
		// Variables
		String state;
		File path;

		// Set default state
		state = Environment.MEDIA_MOUNTED;
		// If reading the state fails, storage is assumed to be mounted.
		try {
			state = Environment.getExternalStorageState();
		}
		catch (final Throwable e) {
			// Ignore
		}

		// Choose proper location
		path =
				Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)
						? Environment.getExternalStorageDirectory() : Environment.getRootDirectory();
		// Storage that is mounted read-only is still used. Any other state falls back to the
		// system root directory.
		return path.getAbsolutePath();
	}
}
