/*
 * Lets the user walk the folders of a FileSource in a list dialog and confirm one of them. show
 * builds a ListView with a non-selectable header that shows the path, then calls load to fill the
 * adapter. Each tap changes the shared FilePath in place and reloads the list, so that one object
 * drives both the listing and the result. load must run after the dialog is shown, because it
 * reads the dialog's OK button.
 */
package it.medieval.blueftp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.filesystem.FileItem;
import app.filesystem.FileListing;
import app.filesystem.FilePath;
import app.filesystem.FileSource;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Folder chooser over a FileSource: the current folder's path, then ".." and its subfolders by
 * name; a tap enters a folder and OK hands its absolute path to the callback. Hidden folders are
 * listed while the setting hiddenKey is on; with writable set, OK is offered only for a folder
 * that can be written.
 */
public final class FileChooserDialog implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener
{
	private final FileSource source;
	/**
	 * The FilePath passed to show is navigated in place, so the caller's object follows every tap.
	 */
	private final FilePath path;
	private final boolean showHidden;
	private final boolean writable;
	private final InputBoxHelper.InputCallback callback;
	private final TextView pathView;
	private final ArrayAdapter<String> adapter;
	/**
	 * Null until show assigns it; load relies on it being set.
	 */
	private AlertDialog dialog;
	
	private FileChooserDialog(final Context context, final FileSource source, final FilePath path, final boolean showHidden, final boolean writable, final InputBoxHelper.InputCallback callback)
	{
		this.source = source;
		this.path = path;
		this.showHidden = showHidden;
		this.writable = writable;
		this.callback = callback;
		pathView = new TextView(context);
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
	}
	
	public static final void show(final Context context, final int titleRes, final int iconRes, final FileSource source, final FilePath path, final String hiddenKey, final boolean writable, final InputBoxHelper.InputCallback callback)
	{
		final ThemedDialogBuilder builder = new ThemedDialogBuilder(context);
		// With no stored value under hiddenKey the default true applies, so hidden folders are
		// listed.
		final FileChooserDialog chooser = new FileChooserDialog(builder.getContext(), source, path, Settings2.getPathFlag(hiddenKey, true), writable, callback);
		final ListView list = new ListView(builder.getContext());
		
		list.addHeaderView(chooser.pathView, null, false);
		list.setAdapter(chooser.adapter);
		list.setOnItemClickListener(chooser);
		builder.setTitle(titleRes);
		builder.setIcon(iconRes);
		builder.setView(list);
		builder.setPositiveButton(R.string.common_ok, chooser);
		builder.setNegativeButton(R.string.common_cancel, null);
		// The dialog is shown first because AlertDialog creates its buttons on show, and load
		// calls getButton on it.
		chooser.dialog = builder.show();
		chooser.load();
	}
	
	private final void load()
	{
		// A null listing yields an empty list, but the path header and ".." still appear so the
		// user can go back.
		final FileListing listing = source.listFolder(path);
		final ArrayList<String> names = new ArrayList<String>();
		
		if (listing != null)
			for (final FileItem item : listing.getFolders())
				if (showHidden || !item.isHidden())
					names.add(item.getName());
		// Sorting happens before ".." is inserted, so ".." stays first; "b", "A" becomes "..",
		// "A", "b".
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		// An empty path is the top level, which has no parent entry.
		if (!path.isEmpty())
			names.add(0, "..");
		
		adapter.clear();
		adapter.addAll(names);
		pathView.setText(path.toString());
		// For example, with writable set and canWrite false, OK is disabled until the user reaches
		// a writable folder.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!writable || source.canWrite(path));
	}
	
	@Override
	public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		// The header is not selectable, so every clicked item is one of the adapter's strings.
		final String name = (String) parent.getItemAtPosition(position);
		
		if ("..".equals(name))
			path.removeLastSegment();
		else
			path.append(name);
		load();
	}
	
	@Override
	public final void onClick(final DialogInterface dialogInterface, final int which)
	{
		// The Cancel button has no listener and only dismisses the dialog; OK prefixes the path
		// with a slash to make it absolute.
		callback.onInput("/" + path.asString());
	}
}
