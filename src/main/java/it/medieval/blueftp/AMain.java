/*
 * Each choice in either menu goes through handle, which calls run at once or opens a dialog whose
 * answer calls it. run starts a FileOperationTask on the shown pane, and the StatusListener
 * callbacks bring its progress back to the title, the busy state and the menu. pane is either
 * local, made in onCreate, or remote, set by connected and cleared when a DISCONNECT job reports
 * back. Copy and move park their files in TransferRegistry until PASTE. OPEN serves files to other
 * apps through a LocalStreamServer, whose requests return through updateRemoteEntry.
 */
package it.medieval.blueftp;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;

import app.archive.ArchiveExtractor;
import app.archive.ArchiveTestTask;
import app.archive.ConflictListener;
import app.archive.ConflictState;
import app.archive.DeleteTask;
import app.archive.FileScanTask;
import app.archive.SyncTask;
import app.archive.VerifyTask;
import app.content.ContentType;
import app.filesystem.DottedName;
import app.filesystem.FileItem;
import app.filesystem.FileListing;
import app.server.LocalStreamServer;
import app.support.ActionCallback;
import app.support.BaseActivity;
import app.support.CollisionDialog;
import app.support.FileAction;
import app.support.LazyStream;
import app.support.LocaleManager;
import app.support.MediaScanner;
import app.support.ResourceUtils;
import app.support.StatusListener;
import app.support.StorageTaskFactory;
import app.virtualfs.VirtualFileSystem;
import archive.io.ArchiveFile;
import archive.io.ArchiveType;

import it.medieval.blueftp.TransferRegistry.TransferMode;
import it.medieval.blueftp.files.ViewFile;
import it.medieval.blueftp.utily.ActivityHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * The launcher screen: the phone's storage in a file pane. Every job on the pane runs as a
 * FileOperationTask; options act on the checked items, the context menu on the pressed one.
 */
public final class AMain extends BaseActivity implements StatusListener, ItemReceiver.Cancellable, ConflictListener, SortDialog.SortChangeListener, ActionCallback, AdapterView.OnItemClickListener, SearchDialog.OnSearchListener
{
	// The pane's task id (also the request code of its streams) and the copy/move key of TransferRegistry.
	private static final int PANE = 0, CLIPBOARD = 12817;
	/**
	 * Preference keys for the local pane's sort order and hidden-file setting, passed to
	 * StorageTaskFactory; onSortChosen saves new orders under SORT_PREFS.
	 */
	private static final String SORT_PREFS = "fsys_lsort", HIDDEN_FLAG = "fsys_lhidden";
	/**
	 * These ids are both menu item ids and the cases of handle's switch, and SEND_APPS and
	 * SEND_CONTACTS also serve as picker request codes, so every id here and below must stay
	 * distinct.
	 */
	static final int REFRESH = 1, HOME = 2, BOOKMARKS = 3, ADD_BOOKMARK = 4, SORT = 5, NEW_FOLDER = 6, PASTE = 7, COPY = 8, MOVE = 9, DELETE = 10, RENAME = 11, INFO = 12, SEND = 13, SEND_APPS = 14, SEND_CONTACTS = 15;
	// Archive jobs: compress the checked items, extract or test the pressed archive.
	static final int COMPRESS = 30, EXTRACT = 31, TEST = 32;
	// Find in the current folder; open the pressed file with another app through the stream server.
	static final int SEARCH = 20, OPEN = 21;
	// A known device in a second pane: connect, disconnect, show the other pane.
	static final int CONNECT = 40, DISCONNECT = 41, SWITCH = 42;
	
	private LocaleManager localeManager;
	/**
	 * pane is the one shown and acted on; local is set once in onCreate, and remote stays null
	 * until a device connects.
	 */
	private FileBrowserBase pane, local, remote;
	RemoteConnect connect;
	private ItemReceiver receiver;
	private LocalStreamServer streamServer;
	/**
	 * Only the last started task, which isBusy checks.
	 */
	private FileOperationTask task;
	/**
	 * The item pressed for the open context menu, set in onCreateContextMenu and read in
	 * onContextItemSelected.
	 */
	private FileItem contextItem;
	/**
	 * Set first in onDestroy and reported by isCancelled.
	 */
	private boolean destroyed;
	
	/**
	 * Starts one job on the pane; refused while another runs.
	 */
	private final boolean run(final FileAction action, final Object argument)
	{
		// isBusy ignores its argument, so while a task runs every new job is refused, whatever its
		// kind.
		if (isBusy(PANE)) return false;
		// The busy state set here is cleared in onEvent.
		ThemeUtils.setBusy(this, true);
		task = new FileOperationTask(this, pane, action, argument, this, PANE, null);
		task.execute();
		return true;
	}
	
	/**
	 * The format of an archive file of the local storage, which opens as a folder; null for any
	 * other item.
	 */
	private final ArchiveType archiveType(final FileItem item)
	{
		// Only items of a local content source count, and their suffix goes through
		// ArchiveFile.fromExtension; an item that is null or a folder gives null.
		return (item != null && !item.isDirectory() && pane.browser.getSource() instanceof ContentType) ? ArchiveFile.fromExtension(item.getDottedName().getSuffix(true)) : null;
	}
	
	/**
	 * N_ARCHIVE into the current folder; the type comes from the name's extension (a ZIP when it
	 * has none), and a ZIP is encrypted with AES-256 when a password is given.
	 */
	private final void compress(final FileListing files, final String name)
	{
		// When fromExtension gives null for the name, e.g. "docs", it becomes "docs.zip" and goes
		// on to the password dialog like an explicit ZIP name. A name of another archive type is
		// compressed at once, with no password.
		final ArchiveType type = ArchiveFile.fromExtension(new DottedName(name).getSuffix(true));
		final String outName = (type == null) ? name + ".zip" : name;
		if (type != null && type != ArchiveType.Zip)
		{
			run(FileAction.N_ARCHIVE, new ArchiveExtractor(files, new app.support.FileIcons(type, outName, null, 0, 6), pane.browser.getSource(), pane.browser.copyPath()));
			return;
		}
		InputBoxHelper.createInputDialog(this, R.string.archive_pass_title, R.drawable.file_archive, R.string.dialog_compress_password, null, true, new InputBoxHelper.InputCallback() {
			@Override public final void onInput(final String password) { run(FileAction.N_ARCHIVE, new ArchiveExtractor(files, new app.support.FileIcons(ArchiveType.Zip, outName, password, 3, 6), pane.browser.getSource(), pane.browser.copyPath())); }
		});
	}
	
	/**
	 * T_ARCHIVE on the pressed archive, asking first for the password of an encrypted one.
	 */
	private final void test(final FileItem item)
	{
		try
		{
			// Opening the archive can throw; any exception lands in the error dialog below.
			final ArchiveFile archive = new ArchiveFile(item, archiveType(item));
			if (!archive.isEncrypted())
			{
				run(FileAction.T_ARCHIVE, new ArchiveTestTask(archive));
				return;
			}
			InputBoxHelper.createInputDialog(this, R.string.archive_pass_title, R.drawable.file_archive, R.string.archive_pass_prompt, null, true, new InputBoxHelper.InputCallback() {
				// The password is set on the same ArchiveFile before the test job runs.
				@Override public final void onInput(final String password) { archive.setPassword(password); run(FileAction.T_ARCHIVE, new ArchiveTestTask(archive)); }
			});
		}
		catch (final Exception e)
		{
			MessageBox.showDialogText(this, ResourceUtils.getString2(R.string.worker_test_status), e.toString(), R.drawable.mbox_error);
		}
	}
	
	/**
	 * A one-item listing in the current source and folder, so context actions take the same form
	 * as the listing that the options menu passes.
	 */
	private final FileListing single(final FileItem item)
	{
		final FileListing files = new FileListing(pane.browser.getSource(), pane.browser.copyPath());
		files.add(item);
		return files;
	}
	
	private final boolean handle(final int id, final FileListing files, final FileItem item)
	{
		// The ids that need the pressed item (RENAME, INFO, OPEN, EXTRACT, TEST) are added only to
		// the context menu, where item is set; the options menu passes null. An unmatched id
		// returns false, which marks the selection unhandled.
		switch (id)
		{
			case REFRESH: return run(FileAction.REFRESH, null);
			case HOME: return run(FileAction.HOME, Settings2.getString("home_local"));
			case BOOKMARKS:
				Bookmarks.show(this, new InputBoxHelper.InputCallback() {
					@Override public final void onInput(final String path) { run(FileAction.BOOKMARK, path); }
				});
				return true;
			// Stored at once from a copy of the current path; no job is started.
			case ADD_BOOKMARK: Bookmarks.add(pane.browser.copyPath().toString()); return true;
			case SORT: SortDialog.show(this, pane.adapter.getSortOrder(), this, PANE); return true;
			case NEW_FOLDER:
				InputBoxHelper.showInputDialog(this, R.string.menu_local_newfolder, R.drawable.path_none, R.string.dialog_newfolder_prompt, null, new InputBoxHelper.InputCallback() {
					@Override public final void onInput(final String name) { run(FileAction.CREATEPATH, name); }
				});
				return true;
			case RENAME:
				InputBoxHelper.showInputDialog(this, R.string.context_local_rename, R.drawable.icon_rename, R.string.dialog_rename_prompt, item, new InputBoxHelper.InputCallback() {
					@Override public final void onInput(final String name) { run(FileAction.RENAME, new Object[] { item, name }); }
				});
				return true;
			// The files are only recorded here; nothing moves until PASTE.
			case COPY: TransferRegistry.putWithMode(CLIPBOARD, files, TransferMode.COPY); return true;
			case MOVE: TransferRegistry.putWithMode(CLIPBOARD, files, TransferMode.MOVE); return true;
			case PASTE:
				// The mode and the listing are both read before the entry is cleared, so the
				// SyncTask keeps them.
				final boolean move = (TransferRegistry.getMode(CLIPBOARD) == TransferMode.MOVE);
				final SyncTask sync = new SyncTask(this, TransferRegistry.get(CLIPBOARD), pane.browser.getSource(), pane.browser.copyPath(), move);
				// Moved files are no longer where they were, so they are pasted once.
				if (move) TransferRegistry.clearEntry(CLIPBOARD);
				return run(FileAction.PASTE, sync);
			case DELETE: return run(FileAction.DELETE, new DeleteTask(files));
			case INFO: return run(FileAction.INFO, new VerifyTask(item));
			case SEND:
				// ASend sends what stands under its key, and knows from INTERNAL_RECALL that AMain opened it.
				TransferRegistry.putEntry(12816, files);
				return ActivityHelper.startActivity(this, new Intent(this, ASend.class).putExtra("it.medieval.blueftp.INTERNAL_RECALL", true));
			case SEND_APPS: return ActivityHelper.startActivityForResult(this, new Intent(this, AAppPicker.class), SEND_APPS);
			case SEND_CONTACTS: return ActivityHelper.startActivityForResult(this, new Intent(this, AContactPicker.class), SEND_CONTACTS);
			case COMPRESS:
				// The default name is the first file's name plus .zip, so the listing must not be
				// empty; the options item is enabled only while items are checked.
				InputBoxHelper.showInputDialog(this, R.string.menu_local_compress, R.drawable.icon_compress, R.string.dialog_compress_prompt, files.getItems().get(0).getName() + ".zip", new InputBoxHelper.InputCallback() {
					@Override public final void onInput(final String name) { compress(files, name); }
				});
				return true;
			// Into the current folder, which is then reloaded.
			case EXTRACT: return run(FileAction.E_ARCHIVE, new Object[] { item, archiveType(item), new SyncTask(this, null, pane.browser.getSource(), pane.browser.copyPath(), false), Boolean.TRUE });
			case TEST: test(item); return true;
			case SEARCH: SearchDialog.show(this, pane == local && !pane.browser.isInArchive(), R.string.common_find, this, PANE); return true;
			case OPEN:
				// Null when the server failed to start in onCreate, and then OPEN is reported
				// unhandled.
				if (streamServer == null) return false;
				// The player's request reaches updateRemoteEntry, which opens the stream as a STREAMING job.
				final String mime = FileProvider.getMimeFromSource(item);
				final Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(LocalStreamServer.buildUri(item), mime);
				streamServer.register(new LazyStream(PANE, mime, item, item, false, view, null));
				return ActivityHelper.startActivity(this, view);
			case CONNECT:
				// Created on first use and kept, so onDestroy has only one to close.
				if (connect == null) connect = new RemoteConnect(this);
				connect.pick();
				return true;
			// onEvent then shows the local pane again.
			case DISCONNECT: return (pane == remote) && run(FileAction.DISCONNECT, null);
			case SWITCH:
				// Refused when there is no second pane to show or the shown pane is busy.
				if (remote == null || isBusy(PANE)) return false;
				show(pane == local ? remote : local);
				return true;
		}
		return false;
	}
	
	/**
	 * Puts a pane in the file view and reloads it: the other pane may have changed its files.
	 */
	private final void show(final FileBrowserBase shown)
	{
		// The view takes the new pane's adapter before the REFRESH job runs on that pane.
		pane = shown;
		pane.fileView.setAdapter(pane.adapter);
		run(FileAction.REFRESH, null);
	}
	
	/**
	 * The pane of a device that RemoteConnect connected.
	 */
	final void connected(final FileBrowserBase device)
	{
		remote = device;
		show(device);
	}
	
	@Override
	protected final void attachBaseContext(final Context base)
	{
		localeManager = new LocaleManager(base);
		super.attachBaseContext(LocaleManager.wrapContext(base));
	}
	
	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		// The second argument is true only on a fresh start, not when the activity is recreated
		// from saved state.
		Settings2.init(this, savedInstanceState == null);
		// Applied before super.onCreate, as on the FAQ screen, so the window gets the theme.
		ThemeUtils.applySavedTheme(this);
		super.onCreate(savedInstanceState);
		
		ResourceUtils.init(this);
		setContentView(R.layout.main);
		ThemeUtils.setupActionBarHome(this);
		ThemeUtils.setupMenuButton(this);
		Bookmarks.init(this);
		MediaScanner.connect(this);
		
		final ViewFile view = (ViewFile) findViewById(R.id.main_id_files);
		// The shown pane and the local pane start as this one storage pane, opened at the home
		// folder from the settings.
		pane = local = StorageTaskFactory.createTask(this, view, SORT_PREFS, Settings2.getString("home_local"), HIDDEN_FLAG);
		view.setOnItemClickListener(this);
		registerForContextMenu(view);
		
		// The receiver is tied to the local pane made just above and is unregistered in onDestroy.
		receiver = new ItemReceiver(pane, this);
		receiver.register(this);
		// A failure leaves streamServer null; OPEN then does nothing.
		try { streamServer = new LocalStreamServer(this); } catch (final Throwable ignored) { }
		
		run(FileAction.REFRESH, null);
	}
	
	@Override
	protected final void onResume()
	{
		super.onResume();
		// The locale is reapplied here and after every configuration change.
		localeManager.applyLocale(this, this);
	}
	
	@Override
	public final void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		localeManager.applyLocale(this, this);
	}
	
	@Override
	protected final void onDestroy()
	{
		// Set first so that running work polling isCancelled sees the activity is gone.
		destroyed = true;
		receiver.unregister(this);
		if (streamServer != null) streamServer.stop();
		// Only the shown pane's thumbnail loader is stopped. Failures here and in the remote close
		// are swallowed so that the remaining cleanup still runs.
		try { pane.thumbnails.stop(); } catch (final Throwable ignored) { }
		if (remote != null) try { remote.browser.close(); } catch (final Throwable ignored) { }
		if (connect != null) connect.close();
		MediaScanner.disconnect();
		super.onDestroy();
	}
	
	@Override
	public final void onBackPressed()
	{
		// At the source's root, Back leaves the screen; anywhere else it runs a BACK job on the
		// pane.
		if (pane.browser.isAtRoot()) super.onBackPressed();
		else run(FileAction.BACK, null);
	}
	
	@Override
	public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		final FileItem item = (FileItem) pane.adapter.getItem(position);
		// Folders are entered, local archives open as folders, and entries of a search result move
		// the pane to their folder; a tap on any other file does nothing.
		if (item != null && item.isDirectory()) run(FileAction.ENTER, item.getName());
		else if (archiveType(item) != null) run(FileAction.O_ARCHIVE, new Object[] { item, archiveType(item) });
		// A found file: the pane goes to the folder that holds it.
		else if (item != null && pane.browser.getSource() instanceof VirtualFileSystem) run(FileAction.GOTO, item.resolve());
	}
	
	@Override
	public final boolean onCreateOptionsMenu(final Menu menu)
	{
		menu.add(0, REFRESH, 0, R.string.menu_local_refresh);
		menu.add(0, HOME, 0, R.string.menu_local_home);
		menu.add(0, BOOKMARKS, 0, R.string.dialog_book_title);
		menu.add(0, ADD_BOOKMARK, 0, R.string.context_device_addbook);
		menu.add(0, SORT, 0, R.string.common_sort);
		menu.add(0, NEW_FOLDER, 0, R.string.menu_local_newfolder);
		menu.add(0, PASTE, 0, R.string.menu_local_paste);
		menu.add(1, COPY, 0, R.string.menu_local_copy);
		menu.add(1, MOVE, 0, R.string.menu_local_move);
		menu.add(1, DELETE, 0, R.string.menu_local_delete);
		menu.add(1, SEND, 0, R.string.common_send);
		menu.add(0, SEND_APPS, 0, R.string.menu_local_sendapps);
		menu.add(0, SEND_CONTACTS, 0, R.string.menu_local_sendcontacts);
		menu.add(0, COMPRESS, 0, R.string.menu_local_compress);
		menu.add(0, SEARCH, 0, R.string.common_find);
		menu.add(0, CONNECT, 0, R.string.menu_remote_connect);
		menu.add(0, SWITCH, 0, R.string.menu_remote_switch);
		menu.add(0, DISCONNECT, 0, R.string.menu_remote_disconnect);
		return true;
	}
	
	@Override
	public final boolean onPrepareOptionsMenu(final Menu menu)
	{
		// Re-evaluated each time the menu opens: PASTE needs a clipboard entry, group 1 (copy,
		// move, delete, send) needs checked items, and COMPRESS needs checked items on local
		// content.
		menu.findItem(PASTE).setEnabled(TransferRegistry.contains(CLIPBOARD));
		menu.setGroupEnabled(1, pane.adapter.getCheckedCount() > 0);
		menu.findItem(COMPRESS).setEnabled(pane.adapter.getCheckedCount() > 0 && pane.browser.getSource() instanceof ContentType);
		// Only one remote pane at a time: CONNECT while there is none, SWITCH once one exists,
		// DISCONNECT only while it is shown.
		menu.findItem(CONNECT).setEnabled(remote == null);
		menu.findItem(SWITCH).setEnabled(remote != null);
		menu.findItem(DISCONNECT).setEnabled(pane == remote);
		return true;
	}
	
	@Override
	public final boolean onOptionsItemSelected(final MenuItem item)
	{
		// Options act on the pane's current listing, with no pressed item.
		return handle(item.getItemId(), pane.currentListing(), null);
	}
	
	/**
	 * A picker's choice goes to ASend: the apps' APK files as a share of files, the contacts as
	 * the picker's extras.
	 */
	@Override
	protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker, or one that returns no data, starts nothing.
		if (resultCode != RESULT_OK || data == null) return;
		final Intent send = new Intent(this, ASend.class).putExtra("it.medieval.blueftp.INTERNAL_RECALL", true);
		if (requestCode == SEND_APPS)
		{
			final ArrayList<Uri> apks = new ArrayList<Uri>();
			for (final String path : data.getStringArrayExtra("it.medieval.applications.EXTRA_APP_PATHS")) apks.add(Uri.fromFile(new File(path)));
			send.setAction(Intent.ACTION_SEND_MULTIPLE).setType("application/vnd.android.package-archive").putParcelableArrayListExtra(Intent.EXTRA_STREAM, apks);
		}
		else if (requestCode == SEND_CONTACTS) send.putExtras(data);
		else return;
		ActivityHelper.startActivity(this, send);
	}
	
	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		contextItem = (FileItem) pane.adapter.getItem(((AdapterContextMenuInfo) menuInfo).position);
		if (contextItem == null) return;
		menu.setHeaderTitle(contextItem.getName());
		// Rename is offered only when the unwrapped source is local content.
		if (pane.browser.getSource().unwrap() instanceof ContentType) menu.add(0, RENAME, 0, R.string.context_local_rename);
		menu.add(0, COPY, 0, R.string.menu_local_copy);
		menu.add(0, MOVE, 0, R.string.menu_local_move);
		menu.add(0, DELETE, 0, R.string.menu_local_delete);
		menu.add(0, SEND, 0, R.string.common_send);
		menu.add(0, INFO, 0, R.string.context_both_info);
		if (!contextItem.isDirectory()) menu.add(0, OPEN, 0, R.string.context_local_open);
		// Extract and test are offered only for archives of local storage, as archiveType decides.
		if (archiveType(contextItem) != null)
		{
			menu.add(0, EXTRACT, 0, R.string.context_local_extract);
			menu.add(0, TEST, 0, R.string.context_local_test);
		}
	}
	
	@Override
	public final boolean onContextItemSelected(final MenuItem item)
	{
		// False when the press hit no item; in that case this screen added no entries to the menu.
		return (contextItem != null) && handle(item.getItemId(), single(contextItem), contextItem);
	}
	
	@Override
	public final void onSearch(final int id, final SearchParams params)
	{
		// null: cancelled or reset.
		if (params != null) run(FileAction.SEARCH, new FileScanTask(pane.browser.getSource(), pane.browser.copyPath(), params));
	}
	
	@Override
	public final void onSortChosen(final int requestCode, final SortConfig sortConfig)
	{
		// null: the dialog was cancelled.
		if (sortConfig == null) return;
		// Saved before the job, so the order persists even if run refuses the job.
		SortConfig.save(this, SORT_PREFS, sortConfig);
		run(FileAction.SORT, sortConfig);
	}
	
	@Override
	public final void onConflict(final ConflictState conflictState)
	{
		// Called on the task's thread, which waits for the choice.
		runOnUiThread(new Runnable() {
			// Posted to the UI thread, where dialogs can be shown.
			@Override public final void run() { CollisionDialog.show(AMain.this, conflictState); }
		});
	}
	
	@Override
	public final void onEvent(final int taskId, final FileAction action)
	{
		// Clears the busy state that run set.
		ThemeUtils.setBusy(this, false);
		if (action == FileAction.DISCONNECT)
		{
			// After DISCONNECT the remote pane is dropped and the local pane is shown again,
			// without a reload.
			remote = null;
			pane = local;
			pane.fileView.setAdapter(pane.adapter);
		}
	}
	
	@Override
	public final void onMessage(final int taskId, final String text, final boolean globalUpdate)
	{
		// Each task message replaces the activity title.
		setTitle(text);
	}
	
	@Override
	public final void onComplete()
	{
		// Makes onPrepareOptionsMenu run again so the enabled items follow the finished job.
		invalidateOptionsMenu();
	}
	
	@Override
	public final boolean isCancelled()
	{
		return destroyed;
	}
	
	/**
	 * Tells the stream server whether the pane is working.
	 */
	public final boolean isBusy(final int requestCode)
	{
		// requestCode is ignored: there is one pane task, so PANE and any other code give the same
		// answer.
		return (task != null) && task.isRunning();
	}
	
	/**
	 * A player asks for a stream of the pane: it is opened and held while the streaming dialog shows.
	 */
	public final void updateRemoteEntry(final int requestCode, final LazyStream stream)
	{
		runOnUiThread(new Runnable() {
			// Qualified because a bare run() here would name the Runnable's own method.
			@Override public final void run() { AMain.this.run(FileAction.STREAMING, stream); }
		});
	}
}
