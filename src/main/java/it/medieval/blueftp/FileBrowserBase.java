/*
 * Holds the pieces behind one file-browsing view: a context, the view, its adapter, a browser that
 * supplies a source and a path, a thumbnail manager and a stack of saved Parcelable states. The
 * constructor sets every field and then attaches the adapter to the view. currentListing has the
 * adapter build a listing from the browser's current state, and popHistory takes the most recent
 * saved state off the stack.
 */
package it.medieval.blueftp;

import android.content.Context;
import android.os.Parcelable;

import app.filesystem.FileBrowser;
import app.filesystem.FileListing;
import app.media.ThumbnailManager;
import it.medieval.blueftp.files.FileAdapter;
import it.medieval.blueftp.files.ViewFile;

import java.util.Stack;

public final class FileBrowserBase {
	// ================================================================================================
	// FIELDS
	// ================================================================================================

	protected final Context context;
	protected final ViewFile fileView;
	protected final ThumbnailManager thumbnails;
	protected final FileAdapter adapter;
	protected final FileBrowser browser;
	protected final String path;
	/**
	 * Saved view states in last-in, first-out order; popHistory locks on the stack itself while
	 * reading it.
	 */
	protected final Stack<Parcelable> history;

	// ================================================================================================
	// CONSTRUCTOR METHODS
	// ================================================================================================

	public FileBrowserBase(final Context context, final ViewFile fileView, final FileAdapter adapter, final FileBrowser browser, final String path) {
		super();

		this.context = context;
		this.fileView = fileView;
		// The thumbnail manager is obtained for the same adapter that the view will display.
		this.thumbnails = ThumbnailManager.getManager(adapter);
		this.adapter = adapter;
		this.browser = browser;
		this.path = path;
		this.history = new Stack<Parcelable>();

		this.fileView.setAdapter(this.adapter);
	}

	// ================================================================================================
	// PUBLIC METHODS
	// ================================================================================================

	public final FileListing currentListing() {
		// Builds the listing from the browser's source and a copy of its path.
		return adapter.createSelection(this.browser.getSource(), this.browser.copyPath());
	}

	public final Parcelable popHistory() {
		synchronized (history) {
			// On an empty stack this returns null instead of letting pop throw
			// EmptyStackException.
			return history.isEmpty() ? null : history.pop();
		}
	}
}
