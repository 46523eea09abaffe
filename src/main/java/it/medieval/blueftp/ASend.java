/*
 * Lets the user pick a nearby Bluetooth device and push files, shared text or contacts to it over
 * OBEX. onCreate calls collectIntentFiles(true) only to learn which permissions the launch needs,
 * then asks for them with request 4098. The answer calls collectIntentFiles(false), which copies
 * or locates the content and registers the list under key 12816 in TransferRegistry; contact ids
 * are exported later instead. Tapping a device starts a service search: onServiceFound fills
 * transfer with candidate channels and signals ExportTask, whose worker thread opens a socket and
 * an OBEX session, writes any contacts to temporary vCards and hands the list to
 * FileOperationTask. Handler subclasses bring Bluetooth, license and worker events back to the
 * main thread.
 */
package it.medieval.blueftp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import ads.AdRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import app.bluetooth2.AdapterStateListener;
import app.bluetooth2.BluetoothController;
import app.bluetooth2.BluetoothDevice;
import app.bluetooth2.BluetoothService;
import app.bluetooth2.BtConnection;
import app.bluetooth2.BtConstants;
import app.bluetooth2.ConnectionListener;
import app.bluetooth2.DeviceClass;
import app.bluetooth2.DiscoveryListener;
import app.bluetooth2.HexCodec;
import app.bluetooth2.ReadCallback;
import app.contacts.ContactsUris;
import app.devices.CodDisplay;
import app.devices.DeviceItemView;
import app.devices.DeviceListAdapter;
import app.devices.DeviceRegistry;
import app.filesystem.ArchiveType;
import app.filesystem.DottedName;
import app.filesystem.FileListing;
import app.filesystem.FilePath;
import app.ftp.FtpSettings;
import app.archive.SyncTask;
import license.LicenseCallback;
import license.LicenseService;
import app.content.ContentType;
import app.content.LocalFileItem;
import bluetooth.obex2.ObexConnection;
import bluetooth.obex2.PlainObexConnection;
import bluetooth.obex.ObexOutboundFileSystem;
import app.opp.server.OppPreferences;
import pairing.DeviceEventNotifier;
import app.support.ActionCallback;
import app.support.BaseActivity;
import app.support.FileAction;
import app.support.FillerThread;
import app.support.LocaleManager;
import app.support.MenuHeaderHelper;
import app.support.MoreItemHelper;
import app.support.PermissionDeniedException;
import app.support.AppSettings;
import app.support.PortMappingStore;
import app.support.RecentChanges;
import app.support.ResourceUtils;
import app.support.ServiceRecord;
import app.support.SpotDialog;
import app.support.StatusListener;
import app.support.TransferQueue;
import app.support.WakeLockManager;
import discoverable.DiscoverableController;
import it.medieval.blueftp.utily.ActivityHelper;
import vcard.VcardExporter;

import it.medieval.blueftp.bluetooth_servers.ftp_server.FTP_Service;
import it.medieval.blueftp.bluetooth_servers.opp_server.OPP_Service;
import it.medieval.blueftp.devices.ViewDeviceList;
import it.medieval.blueftp.task.ViewTaskList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.Vector;

/**
 * Acts as its own listener for Bluetooth state, discovery, connection, service-search results,
 * permission answers, list clicks and transfer completion (onEvent). Its state is shared between
 * those callbacks and the ExportTask worker thread.
 */
@SuppressWarnings("deprecation")
public final class ASend extends BaseActivity implements Permissions.PermissionCallback, View.OnClickListener, StatusListener, ReadCallback, AdapterStateListener, ConnectionListener, DiscoveryListener, ExpandableListView.OnChildClickListener, ActionCallback {
	// vCard tags
	private static final String[] photoTags = { "PHOTO;" };
	/**
	 * Case-insensitive line prefixes used by startsWithAny in copyVcard: photoTags marks the start
	 * of an embedded photo, and telTags marks a phone line whose value writePhone may filter.
	 */
	private static final String[] telTags = { "TEL;" };
	// Vars / objs / Imgs
	private DeviceListAdapter deviceAdapter;
	/**
	 * Child 0 is the device list and child 1 the connection task page; the back key, the menus and
	 * onKeyUp all branch on which child is shown.
	 */
	private ViewAnimator pageFlipper;
	/**
	 * Carries Bluetooth on/off events to the main thread so that dialogs and list updates run
	 * there.
	 */
	private UiHandler uiHandler;
	/**
	 * Set by initBt; it stays null when registration fails, so almost every use is guarded by a
	 * null check or a catch.
	 */
	private BluetoothService btManager;
	/**
	 * searching is true from startConnect until resetConnection or startTransfer, and it makes the
	 * back key do nothing. cancelled is set by the cancel menu item and cleared when a new
	 * discovery starts.
	 */
	private boolean searching, cancelled;
	// The startup request (4098) is open; its answer starts the search that onStart wanted.
	private boolean startupPending, searchOnGrant;
	/**
	 * Target device, candidate service records and, once connected, the OBEX transport and the
	 * socket (task); null whenever no connection attempt is running.
	 */
	private TransferQueue transfer;
	/**
	 * Shows and cancels pairing prompts on the main thread, including prompts raised by the worker
	 * thread.
	 */
	private PairingHandler pairingHandler;
	/**
	 * Remembers a working channel per device and service, so that a later search that reports no
	 * valid channel can still try the stored one.
	 */
	private PortMappingStore portStore;
	/**
	 * Score built by onServiceFound; ExportTask.run reads a positive value as meaning that a valid
	 * channel was reported by the search.
	 */
	private int progress;
	/**
	 * Permissions returned by collectIntentFiles(true); requestPermissions adds the search
	 * permissions to this same set before each request.
	 */
	private HashSet<String> permissions;
	/**
	 * Label view of the overflow item; it is kept so that updateMenuBadge can refresh it when
	 * called with a null menu.
	 */
	private TextView menuBadge;
	private ViewDeviceList deviceList;
	private ViewTaskList taskList;
	/**
	 * The live connection handler; onServiceFound acts only while it is non-null and its worker
	 * has not started, and resetConnection clears it.
	 */
	private ExportTask exportTask;
	// Dialogs
	private ProgressDialog btDialog;
	// AD
	private AdHandler adHandler;
	/**
	 * Created before any early return in onCreate because onDestroy may unbind it.
	 */
	private LicenseConnection licenseConnection;
	/**
	 * Built once in onCreate and loaded again by removeAdListener whenever ads are shown.
	 */
	private AdRequest adRequest;
	/**
	 * bound guards unbindService in onDestroy. licenseActive hides the purchase item. adPending
	 * makes isAdHidden return false while the license answer is awaited, so the lifecycle checks
	 * that finish the activity on a hidden ad do not fire during that wait.
	 */
	private boolean bound, licenseActive, adPending;
	// Launcher status
	private boolean noAction, externalLaunch, internalRecall;
	// Options menu
	private BluetoothDevice selectedDevice;
	/**
	 * Kept so that handleMenuItem can tell items apart by identity and onComplete can retitle
	 * them; ids repeat across groups, so ids alone would not do.
	 */
	private MenuItem searchItem, cancelItem, enableBtItem, identityItem, settingsItem, purchaseItem, recentItem, aboutItem, helpItem, faqItem;
	private SubMenu helpMenu;
	// Interface's components
	private boolean compactMenu;
	/**
	 * Theme value at the last check; onResume compares it to detect a change made in the settings
	 * screen.
	 */
	private int lastTheme;
	/**
	 * Set in onCreateOptionsMenu and used by onResume to rebuild the menu window when the
	 * compact-menu setting changes.
	 */
	private Menu optionsMenu;
	private boolean firstLaunch;
	/**
	 * normalAd is the regular banner; forcedAd is shown when that banner fails to load, and a
	 * click on it opens the about screen.
	 */
	private AdView normalAd;
	private View forcedAd;
	// Temp file (for data transferring)
	private File[] tempFiles;
	// Last key pressed
	private int lastKeyCode;
	/**
	 * Copy of the last key-down event; onKeyUp uses it together with lastKeyCode to accept only a
	 * single, non-repeated press of the search key.
	 */
	private KeyEvent lastKeyEvent;
	/**
	 * Created in attachBaseContext, which runs before onCreate, so it is ready for onResume and
	 * onConfigurationChanged.
	 */
	private LocaleManager localeHelper;
	
	//
	/** Get temporary path */
	public static final synchronized File getTempDir() {
		// Builds a hidden folder under external storage and moves a same-named folder from the
		// storage root into it first. Failures of that move are ignored, and the folder is created
		// when missing. The method is synchronized because the main thread and the ExportTask
		// worker both reach it through createTempFiles.
		final File appDir, tmpDir;
		
		appDir = new File(Environment.getExternalStorageDirectory(), ".acme_apps/");
		tmpDir = new File(appDir, ".BlueFTP_temp/");
		try {
			// Move the old dir into the new one
			if (!appDir.exists()) appDir.mkdir();
			
			// Legacy location; renameTo moves its contents in one step when it still exists.
			final File oldDir = new File(Environment.getExternalStorageDirectory(), ".BlueFTP_temp/");
			
			if (oldDir.exists()) {
				oldDir.renameTo(tmpDir);
			}
		} catch (Throwable e) { /* Do nothing */ }
		
		// Check if a dir exists
		if (!tmpDir.exists()) {
			// The result of mkdir is ignored; File.createTempFile will then throw IOException for
			// a missing folder, and callers catch that.
			tmpDir.mkdir();
		}
		
		return tmpDir;
	}
	
	// Request Bluetooth permissions
	private void requestBtPermissions() {
		// Request 4099 is answered in onRequestPermissionsResult, which turns Bluetooth on or
		// makes the device discoverable.
		Permissions.requestPermissions(this, 4099, Permissions.PERMISSIONS_BT);
	}
	
	// Reset BT connection context
	private void resetConnection() {
		// exportTask is cleared first so that late onServiceFound calls are ignored; the socket is
		// closed and the task page goes back a step.
		exportTask = null;
		searching = false;
		if (transfer != null) {
			try { transfer.task.close(); } catch (Throwable e) { /* Do nothing */ }
			transfer = null;
		}
		// step(false) rolls back the progress shown on the task list.
		taskList.step(false);
		updateTitle(0, false);
	}
	
	// Start connecting task
	private void startConnect(BluetoothDevice device) {
		// A null device does nothing. transfer and exportTask are created before the search starts
		// because onServiceFound reads both and may fire at any time after searchService is
		// called.
		if (device != null) {
			searching = true;
			exportTask = new ExportTask();
			transfer = new TransferQueue(device);
			updateTitle(R.string.connect_title_run, true);
			taskList.reset();
			pageFlipper.setDisplayedChild(1);
			pageFlipper.invalidate();
			// A false return from searchService is turned into an exception, so both failure
			// shapes reset the connection and show the same dialog.
			try {
				progress = 0;
				// The progress score is cleared before the service search, because onRead adds
				// to it.
				if (!btManager.searchService(device, (short)4357, this))
					throw new Exception("Return value is \"false\".");
			} catch (Throwable e) {
				resetConnection();
				MessageBox.showDialogText(this, ResourceUtils.getString(R.string.connect_service_etitle), ResourceUtils.getString(R.string.connect_service_oerror) + e.getMessage(), R.drawable.mbox_error);
			}
		}
	}
	
	// Request adequate permissions and do a devices search
	private void requestSearchPermissions() {
		// Request 4097; its answer clears group 3 and starts discovery.
		Permissions.requestPermissions(this, 4097, Permissions.SEARCH_PERMISSIONS);
	}
	
	// Unregister state listener
	private void stopListening() {
		// Only the discovery listener is removed here; onStop removes the state and connection
		// listeners.
		if (btManager != null) {
			try { btManager.removeDiscoveryListener(this); } catch (Throwable e) { /* Do nothing */ }
		}
	}
	
	// Delete all files for a send-to-bt list (if any)
	private void deleteTempFiles() {
		// Each failed delete is ignored. tempFiles is set to null in finally so that the next
		// createTempFiles call makes a fresh set.
		if (tempFiles != null) {
			try {
				for (File file : tempFiles) {
					if (file != null) {
						try {
							file.delete();
						} catch (Throwable ey) { /* Do nothing */ }
					}
				}
			} finally {
				tempFiles = null;
			}
		}
	}
	
	// Request an ad
	private void removeAdListener() {
		// Loads adRequest into the banner; this does nothing until both were created in onCreate.
		if ((normalAd != null) && (adRequest != null)) {
			try {
				normalAd.loadAd(adRequest);
			} catch (Throwable e) { /* Do nothing */ }
		}
	}
	
	// Try to show close dialog
	private boolean tryShowCloseDialog() {
		// Any exception counts as "no dialog shown", so the caller goes on to clean up and close
		// by itself.
		boolean result;
		
		result = false;
		try {
			result = showCloseDialog();
		} catch (Throwable e) { /* Do nothing */ }
		
		return result;
	}
	
	// Show the closing dialog
	private boolean showCloseDialog() {
		// Returns true when a dialog is shown or quick exit handled the close, and false when
		// launched internally or when Bluetooth is not on and discoverable. On a false return the
		// caller does its own cleanup.
		if (!internalRecall) {
			DialogInterface.OnClickListener closeProc;
			boolean useBt;
			String message;
			
			// The close choice is offered only before API 33, while this app keeps the device
			// discoverable and Bluetooth is on.
			useBt = SdkVersion.isAtLeastApi33(SdkVersion.SdkComparison.BEFORE) && isDiscoverable() && isBtOn();
			
			if (useBt) {
				message = ResourceUtils.getString((useBt ? R.string.program_closebt_message : R.string.program_close_message));
				// A warning is added when the OPP or FTP server is enabled but not set to start at
				// boot.
				if (useBt && ((!OppPreferences.isBootEnabled() && OppPreferences.isEnabled()) || (!FtpSettings.isStartOnBoot() && FtpSettings.isEnabled()))) {
					message += ResourceUtils.getString(R.string.program_closebt_warn);
				}
				
				// The negative button does nothing. Positive and neutral both stop listening,
				// delete temp files, drop the registered list and release Bluetooth; neutral also
				// turns Bluetooth off.
				closeProc = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int i) {
						if (i != DialogInterface.BUTTON_NEGATIVE) {
							stopListening();
							deleteTempFiles();
							TransferRegistry.clearEntry(12816);
							if (i == DialogInterface.BUTTON_NEUTRAL) {
								try {
									btManager.setEnabled(false, 2);
								} catch (Throwable e) { /* Do nothing */ }
							}
							releaseBt();
							ASend.this.finish();
						}
					}
				};
				
				// The listener is called directly with a null dialog; useBt is true here, so the
				// neutral branch runs and Bluetooth is turned off too.
				if (Settings2.quickExit()) {
					closeProc.onClick(null, (useBt ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_POSITIVE));
					return true;
				} else {
					try {
						final AlertDialog.Builder d = new AlertDialog.Builder(this);
						
						d.setMessage(message);
						d.setTitle(R.string.dialog_confirm_title);
						d.setIcon(R.drawable.mbox_warn);
						d.setPositiveButton((useBt ? R.string.common_btoff_ko : R.string.common_ok), closeProc);
						d.setNegativeButton(R.string.common_cancel, closeProc);
						// Three buttons are shown because useBt is true at this point: keep
						// Bluetooth, turn it off, or cancel.
						if (useBt) d.setNeutralButton(R.string.common_btoff_ok, closeProc);
						d.show();
					} catch (Throwable e) { /* Do nothing */ }
					return true;
				}
			}
		}
		
		return false;
	}
	
	// Ask to turn on Bluetooth
	private void promptEnableBt() {
		// From API 33 the BT permission request is made at once. In airplane mode the user is only
		// informed. Otherwise a confirmation comes first.
		if (SdkVersion.isAtLeastApi33()) {
			requestBtPermissions();
		} else if (isAirplaneMode()) {
			MessageBox.showDialog(this, R.string.airplane_title, R.string.airplane_message, R.drawable.mbox_info);
		} else {
			showConfirmDialog(R.string.bt_enable_message, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {
					// Permissions are requested only on OK, and only while the controller is
					// enabled and Bluetooth is still off.
					if ((which == DialogInterface.BUTTON_POSITIVE) && BluetoothController.isEnabled() && !isBtOn()) {
						requestBtPermissions();
					}
				}
			});
		}
	}
	
	// Check if the device share its presence
	private boolean isDiscoverable() {
		// Any failure, including a null btManager, reads as not discoverable.
		try {
			return btManager.isEnabledBy(2);
		} catch (Throwable e) {
			return false;
		}
	}
	
	// Check if a device search is running
	private boolean isSearching() {
		try {
			return btManager.isDiscovering();
		} catch (Throwable e) {
			return false;
		}
	}
	
	// Check if the ads have been hidden
	private boolean isAdHidden(Context context, AdView view) {
		// Returns false while the license answer is pending. Otherwise it is true when the view is
		// null, not visible or disabled, and also on any exception. onStart, onResume and
		// onRestart finish the activity when it is true.
		boolean hidden = true;
		
		try {
			if (adPending) return false;
			if ((view != null) && (view.getVisibility() == View.VISIBLE) && view.isEnabled()) {
				hidden = false;
			}
		} catch (Throwable e) { /* Do nothing */ }
		
		return hidden;
	}
	
	// Update the title of activity
	private void updateTitle(int res, boolean s) {
		// Examples: updateTitle(R.string.connect_title_run, true) shows that title with the busy
		// indicator on; updateTitle(0, false) restores the window title and turns the indicator
		// off. A non-zero res with s false still shows the window title.
		try {
			setTitle(((res != 0) ? ((s) ? res : R.string.send_window_title) : R.string.send_window_title));
		} catch (Throwable e) { /* Do nothing */ }
		ThemeUtils.setBusy(this, s);
	}
	
	// Checkpoint if we need more permissions
	private void requestPermissions(int requestCode) {
		// The search permissions are added to the shared set, so every later request of this kind
		// includes them; duplicates collapse in the HashSet.
		permissions.addAll(Arrays.asList(Permissions.SEARCH_PERMISSIONS));
		Permissions.requestPermissions(this, requestCode, permissions.toArray(new String[0]));
	}
	
	// Add a send property
	private void addSendFile(FileListing files, String fileName) {
		// A null type lets LocalFileItem work out the type by itself.
		addSendFileWithType(files, fileName, null);
	}
	
	// Check if a path points inside the application's own data directory
	private boolean isPrivatePath(String fileName) {
		// Both paths are made canonical, so ".." parts and links are resolved before the compare.
		// Adding the separator keeps a sibling folder whose name merely starts with the data
		// folder name from matching: with data "/data/data/app", the path "/data/data/appx/f" is
		// not private. Any failure counts as private, so the file is skipped.
		try {
			final String file = new File(fileName).getCanonicalPath();
			final String data = new File(getApplicationInfo().dataDir).getCanonicalPath();
			
			return (file.equals(data) || file.startsWith(data + File.separator));
		} catch (Throwable e) {
			return true;
		}
	}
	
	// Check if BT is on
	private boolean isBtOn() {
		// Any failure, including a null btManager, reads as Bluetooth off.
		try {
			return btManager.isEnabled();
		} catch (Throwable e) {
			return false;
		}
	}
	
	// Close the options panels
	private void closeOptions() {
		// Closes both the options menu and any open context menu panel.
		closeOptionsMenu();
		getWindow().closePanel(Window.FEATURE_CONTEXT_MENU);
	}
	
	// Pair device
	private void pairDevice(BluetoothDevice device) {
		// A false result from createBond becomes an exception, so both failure shapes show the
		// same dialog. ExportTask.run also calls this from its worker thread.
		try {
			if ((device != null) && (!device.createBond())) {
				throw new Exception("Return value is \"false\".");
			}
		} catch (Throwable e) {
			MessageBox.showDialogText(this, ResourceUtils.getString(R.string.pairing_error_title), ResourceUtils.getString(R.string.pairing_create_error) + e.getMessage(), R.drawable.mbox_error);
		}
	}
	
	// Unpair device
	private void unpairDevice(BluetoothDevice device) {
		// Same pattern as pairDevice, using removeBond.
		try {
			if ((device != null) && (!device.removeBond())) {
				throw new Exception("Return value is \"false\".");
			}
		} catch (Throwable e) {
			MessageBox.showDialogText(this, ResourceUtils.getString(R.string.pairing_error_title), ResourceUtils.getString(R.string.pairing_remove_error) + e.getMessage(), R.drawable.mbox_error);
		}
	}
	
	// Create temporary files (only if not already created)
	private boolean createTempFiles(int count) throws IOException {
		// Only the first call creates files: count 3 gives tempFiles[0..2] with prefixes
		// "blueftp_vcard0_" to "blueftp_vcard2_". Later calls return false and leave the set as it
		// is; collectIntentFiles uses that result to register a shared vCard only once.
		if (tempFiles == null) {
			tempFiles = new File[count];
			for (int i = 0; i < count; i++) {
				File fl;
				
				fl = File.createTempFile(("blueftp_vcard" + Integer.toString(i) + "_"), ".vcf", getTempDir());
				if (!fl.exists()) fl.createNewFile();
				tempFiles[i] = fl;
				// deleteOnExit is a fallback; deleteTempFiles removes the files earlier on the
				// normal closing paths.
				fl.deleteOnExit();
			}
			return true;
		} else {
			return false;
		}
	}
	
	// Get a confirmation
	private void showConfirmDialog(int message, DialogInterface.OnClickListener listener) {
		// The same listener gets both buttons, so it must check which one was pressed; failures to
		// show are ignored.
		try {
			final AlertDialog.Builder d = new AlertDialog.Builder(this);
			
			d.setMessage(message);
			d.setTitle(R.string.dialog_confirm_title);
			d.setIcon(R.drawable.mbox_warn);
			d.setPositiveButton(R.string.common_ok, listener);
			d.setNegativeButton(R.string.common_cancel, listener);
			d.show();
		} catch (Throwable e) { /* Do nothing */ }
	}
	
	// Refresh menu badge
	private synchronized void updateMenuBadge(Menu menu, boolean compactMenuFlag) {
		// A null menu reuses the label found earlier. The compact layout shows an empty label, the
		// normal one the standard "more" text.
		if (menu != null) {
			menuBadge = MoreItemHelper.getMoreItemView(menu);
		}
		if (compactMenuFlag) {
			MoreItemHelper.setLabelText(menuBadge, "");
		} else {
			MoreItemHelper.setMoreLabel(menuBadge);
		}
	}
	
	// Release the bluetooth controller
	private void releaseBt() {
		// The device lists are saved only while the controller is enabled, before unregistering
		// from it.
		stopListening();
		try {
			if (BluetoothController.isEnabled()) DeviceRegistry.save(this);
			BluetoothController.unregister(this);
		} catch (Throwable e) { /* Do nothing */ }
	}
	
	// Format the id list
	private static String formatIdList(int[] ids) {
		// Builds an SQL IN list for the contacts query: {3, 7, 9} gives "(3, 7, 9)"; a null or
		// empty array gives "()".
		StringBuilder sb;
		
		sb = new StringBuilder("(");
		if (ids != null) {
			final int cnt = ids.length - 1;
			
			for (int i = 0; i < ids.length; i++) {
				final int id = ids[i];
				final String s = Integer.toString(id);
				
				sb.append(s + ((i != cnt) ? ", " : ""));
			}
		}
		sb.append(")");
		
		return sb.toString();
	}
	
	// Open the bluetooth manager
	private boolean initBt() {
		// Returns false after showing a bug report when registration fails, and also when the
		// controller reports itself disabled; in that second case btManager is still set.
		try {
			BluetoothController.register(this);
			btManager = BluetoothController.getHardware();
		} catch (Throwable e) {
			BugReporter.show(this, e);
			return false;
		}
		
		return BluetoothController.isEnabled();
	}
	
	// Build the device menu
	private void buildDeviceMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only device rows (children) get a menu. The header uses the device name or address and
		// its class icon, and every item is in group 2 so that onContextItemSelected can pick it
		// out by group.
		final ExpandableListView.ExpandableListContextMenuInfo mi;
		long pos;
		boolean compactMenuFlag;
		
		// The compact setting swaps the item layout before any item is added.
		compactMenuFlag = Settings2.useCompactContextMenus();
		if (compactMenuFlag) {
			MenuHeaderHelper.overrideMenuLayout(menu, 0, 0, R.layout.tiny_menu_item_list);
		} else {
			MenuHeaderHelper.restoreMenuLayout(menu);
		}
		
		mi = (ExpandableListView.ExpandableListContextMenuInfo)menuInfo;
		// The packed position encodes both the group and the child, and is decoded the same way in
		// onContextItemSelected.
		pos = mi.packedPosition;
		
		// Group headers get no items, so the menu stays empty for them.
		if (ExpandableListView.getPackedPositionType(pos) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			final int slot, idx;
			final BluetoothDevice device;
			int status;
			DeviceClass deviceClass;
			
			// The slot is the DeviceRegistry list: onDeviceFound fills 3, startTransfer fills 1,
			// and "add" puts a device into 0.
			slot = ExpandableListView.getPackedPositionGroup(pos);
			idx = ExpandableListView.getPackedPositionChild(pos);
			device = DeviceRegistry.getInstance().getDevice(slot, idx);
			// With the bond state unknown (-1) the pair item is shown but disabled, since only
			// state 0 enables it.
			status = -1;
			deviceClass = null;
			
			// Create header
			if (device != null) {
				String name;
				
				try {
					status = device.getBondState();
				} catch (Throwable e) { /* Do nothing */ }
				
				// Use the address, or the name when available
				try {
					// The address is the fallback; a non-null display name replaces it, and an
					// empty string is used when even the address fails.
					name = device.getAddress();
					try {
						final String name2 = device.getDisplayName(true);
						if (name2 != null) name = name2;
					} catch (Throwable e) { /* Do nothing */ }
				} catch (Throwable e) {
					name = "";
				}
				//
				try {
					deviceClass = device.getDeviceClass(true);
				} catch (Throwable e) { /* Do nothing */ }
				//
				MenuHeaderHelper.addHeaderTitleDrawable(compactMenuFlag, this, menu, name, CodDisplay.getIcon(deviceClass));
			} else {
				MenuHeaderHelper.addHeaderIconRes(compactMenuFlag, this, menu, R.string.common_unknown, CodDisplay.getIcon(null));
			}
			
			// Create items
			menu.add(2, 256, 0, R.string.context_device_connect).setEnabled((device != null) && isBtOn() && (!isSearching()));
			// Connect and rename both need Bluetooth on and no discovery running.
			menu.add(2, 257, 1, R.string.context_local_rename).setEnabled((device != null) && isBtOn() && (!isSearching()));
			
			//
			if (slot != 0) {
				// Devices outside group 0 can be added to it, but the item is disabled when group
				// 0 already holds the device. Each of groups 0, 1 and 2 gets its own remove item.
				menu.add(2, 512, 2, R.string.context_device_addbook).setEnabled((device != null) && (!DeviceRegistry.getInstance().containsDevice(0, device)));
				if (slot == 1) menu.add(2, 1280, 3, R.string.context_device_delrecent);
				if (slot == 2) menu.add(2, 1024, 3, R.string.context_device_delcache);
			} else {
				menu.add(2, 768, 2, R.string.context_device_delbook);
			}
			// State 1 offers unpair; any other state offers pair, enabled only for state 0.
			if (status != 1) {
				menu.add(2, 1536, 4, R.string.context_device_pair).setEnabled(status == 0);
			} else {
				menu.add(2, 1792, 4, R.string.context_device_unpair);
			}
		}
	}
	
	// Check if airplane mode is on
	private boolean isAirplaneMode() {
		// Reads the system airplane setting, taking 0 (off) when it is absent.
		return (Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1);
	}
	
	// Check if contacts to send were passed
	private boolean hasContactExtra() {
		// Contact ids are exported by ExportTask.run after connecting instead of being collected
		// here.
		final Intent i = getIntent();
		
		return ((i != null) && i.hasExtra("it.medieval.contacts.EXTRA_CONTACT_IDS"));
	}
	
	// Add a send property with custom type
	private void addSendFileWithType(FileListing files, String fileName, ArchiveType forceType) {
		// Splits at the last separator: "/sdcard/a/b.txt" gives path "/sdcard/a" and name "b.txt";
		// a name with no separator gets a null path. Null listings or names are ignored.
		if ((files != null) && (fileName != null)) {
			final int i;
			FilePath path;
			String fl;
			
			// Get path
			path = null;
			i = fileName.lastIndexOf(File.separatorChar);
			if (i != -1) {
				path = new FilePath(fileName.substring(0, i));
				fl = fileName.substring((i + 1));
			} else {
				fl = fileName;
			}
			
			// Create the entity
			files.add(new LocalFileItem(ContentType.getInstance(), files, path, fl, new File(fileName), forceType));
		}
	}
	
	// Iterate the content intent; returns the needed permissions
	private HashSet<String> collectIntentFiles(boolean simStartup) {
		// With simStartup true it only collects the permissions the content needs and reads or
		// copies nothing. With false it also builds the send list and registers it under 12816. It
		// returns null only when there is nothing to send: no intent, or a non-send intent with
		// neither contact ids nor an already registered list.
		final Intent i;
		
		i = getIntent();
		// Without an intent there is nothing to send, so the caller treats null as an empty
		// launch.
		if (i == null) {
			return null;
		}
		
		final HashSet<String> hash;
		final boolean single, multiple;
		
		hash = new HashSet<String>();
		// single != multiple is true exactly when the action is one of the two send actions.
		single = Intent.ACTION_SEND.equals(i.getAction());
		multiple = Intent.ACTION_SEND_MULTIPLE.equals(i.getAction());
		// A send action without a stream or text falls through to the contacts/registry branch
		// below.
		if ((single != multiple) && (i.hasExtra(Intent.EXTRA_STREAM) || i.hasExtra(Intent.EXTRA_TEXT))) {
			final FileListing settings = new FileListing(ContentType.getInstance(), null);
			
			if (i.hasExtra(Intent.EXTRA_STREAM)) {
				final ContentResolver cr;
				Parcelable[] streams;
				
				// Extract stream data
				streams = null;
				// The array form is tried first and the ArrayList form second, because senders may
				// use either.
				if (multiple) {
					try {
						streams = i.getParcelableArrayExtra(Intent.EXTRA_STREAM);
					} catch (Throwable e) { /* Do nothing */ }
					if (streams == null) {
						try {
							streams = i.getParcelableArrayListExtra(Intent.EXTRA_STREAM).toArray(new Parcelable[0]);
						} catch (Throwable e) { /* Do nothing */ }
					}
				} else {
					try {
						streams = new Parcelable[] { i.getParcelableExtra(Intent.EXTRA_STREAM) };
					} catch (Throwable e) { /* Do nothing */ }
				}
				
				// Add streams
				cr = getContentResolver();
				// A single send with a missing stream gives an array holding null, which the
				// instanceof check then skips.
				if (streams != null) {
					for (Parcelable rawUri : streams) {
						final Uri uri;
						String scheme;
						
						// instanceof is false for null and for non-Uri entries, so both are
						// skipped.
						if (!(rawUri instanceof Uri)) {
							continue;
						}
						uri = (Uri)rawUri;
						
						// Read the scheme as stored
						try {
							// The stored scheme field is read by reflection first, falling back to
							// getScheme; any stored value other than file or content is replaced
							// by the parsed scheme.
							final Field scheme2 = uri.getClass().getDeclaredField("scheme");
							
							scheme2.setAccessible(true);
							scheme = (String)scheme2.get(uri);
						} catch (Throwable e) {
							scheme = uri.getScheme();
						}
						if (!"file".equalsIgnoreCase(scheme) && !"content".equalsIgnoreCase(scheme)) {
							scheme = uri.getScheme();
						}
						// A stream without a scheme cannot be handled and is skipped.
						if ((scheme == null) || (scheme.isEmpty())) {
							continue;
						}
						
						// Manage the file directly
						if ("file".equalsIgnoreCase(scheme)) {
							try {
								// The permission is recorded even in the simulated pass, which
								// then skips the actual file check.
								hash.add(Manifest.permission.READ_EXTERNAL_STORAGE);
								if (simStartup) continue;
								final String path = uri.getPath();
								// Only existing files outside the app's own data folder are added.
								if (new File(path).exists() && !isPrivatePath(path)) {
									addSendFile(settings, path);
								}
							} catch (Throwable e) { /* Do nothing */ }
						}
						
						// Manage the file by its url
						if ("content".equalsIgnoreCase(scheme)) {
							try {
								// Special case for VCF generated from contacts application
								if ("text/x-vcard".equalsIgnoreCase(cr.getType(uri))) {
									// A vCard from a content provider is copied into the shared
									// tempFiles[0], appending. A second vCard stream appends to
									// the same file without being listed again, so several vCard
									// URIs end up as one file.
									InputStream is;
									FileOutputStream fos;
									byte[] buf;
									int read;
									boolean created;
									
									// Check permission
									hash.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
									// vCard handling needs storage write and contacts read.
									hash.add(Manifest.permission.READ_CONTACTS);
									if (simStartup) continue;
									
									//
									is = null;
									fos = null;
									try {
										is = cr.openInputStream(uri);
										// created is false when tempFiles already existed, which
										// keeps the shared file from being added twice.
										created = createTempFiles(1);
										fos = new FileOutputStream(tempFiles[0], true);
										
										//
										buf = new byte[4096];
										while ((read = is.read(buf)) > 0) {
											fos.write(buf, 0, read);
										}
									} finally {
										if (is != null) is.close();
										if (fos != null) {
											fos.flush();
											fos.close();
										}
									}
									
									// ArchiveType.VCARD is forced, so the copied file is typed as
									// a vCard whatever its temporary name.
									if (created) addSendFileWithType(settings, tempFiles[0].getPath(), ArchiveType.VCARD);
									continue;
								}
								
								// Get permissions
								hash.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
								// Any other content stream needs only storage write; the simulated
								// pass stops here.
								if (simStartup) continue;
								
								// Try loading file raw path
								Cursor c;
								boolean found;
								int dspnIdx;
								
								c = null;
								found = false;
								try {
									try {
										// Asks the provider for a real file path; each row with an
										// existing, non-private path is added, so one URI can add
										// several files. A provider without that column gives
										// index -1 and falls through to the stream copy.
										c = cr.query(uri, new String[] { "_data" }, null, null, null);
										dspnIdx = c.getColumnIndex("_data");
									} catch (Throwable e) {
										dspnIdx = -1;
									}
									// found stays false when no usable path came back, which
									// triggers the stream copy below.
									if ((c != null) && (dspnIdx != -1) && (c.moveToFirst())) {
										do {
											if (!c.isNull(dspnIdx)) {
												final String path = c.getString(dspnIdx);
												
												if (new File(path).exists() && !isPrivatePath(path)) {
													addSendFile(settings, path);
													found = true;
												}
											}
										} while (c.moveToNext());
									}
								} finally {
									if (c != null) c.close();
								}
								
								// Load via stream
								if (!found) {
									final String dspn, ext;
									final File fl;
									InputStream is;
									FileOutputStream fos;
									byte[] buf;
									int read;
									
									//
									dspn = uri.getLastPathSegment();
									// The last path segment is used as the temp file prefix,
									// padded with "___" when shorter than 3 characters, because
									// File.createTempFile rejects prefixes under three: "ab"
									// becomes "ab___".
									ext = new DottedName(dspn).getExtension();
									
									//
									is = null;
									fos = null;
									try {
										// Open streams
										is = cr.openInputStream(uri);
										
										// Open FS
										fl = File.createTempFile(((dspn.length() < 3) ? (dspn + "___") : dspn), ext, getTempDir());
										// createTempFile already created the file; this check only
										// acts if it vanished in between.
										if (!fl.exists()) fl.createNewFile();
										fl.deleteOnExit();
										fos = new FileOutputStream(fl, true);
										
										// Copy data
										buf = new byte[16384];
										while ((read = is.read(buf)) > 0) {
											fos.write(buf, 0, read);
										}
									} finally {
										if (is != null) is.close();
										if (fos != null) {
											fos.flush();
											fos.close();
										}
									}
									
									// Add the copied file
									addSendFile(settings, fl.getPath());
								}
							} catch (Throwable e) {
								// A failure on one stream deletes only the tempFiles vCard set,
								// not the per-stream copies made by createTempFile, and the loop
								// goes on with the next stream.
								deleteTempFiles();
							}
						}
					}
				}
			}
			// Shared text is stored as UTF-8 in its own .txt temp file for each non-null string.
			if (i.hasExtra(Intent.EXTRA_TEXT)) {
				// Check permissions
				hash.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if (!simStartup) {
					String[] array;
					
					// Get text
					if (multiple) {
						// Same array-then-ArrayList fallback as for streams.
						array = null;
						try {
							array = i.getStringArrayExtra(Intent.EXTRA_TEXT);
						} catch (Throwable e) { /* Do nothing */ }
						if (array == null) {
							try {
								final ArrayList<String> a2 = i.getStringArrayListExtra(Intent.EXTRA_TEXT);
								
								if (a2 != null) array = a2.toArray(new String[0]);
							} catch (Throwable e) { /* Do nothing */ }
						}
					} else {
						try {
							array = new String[] { i.getStringExtra(Intent.EXTRA_TEXT) };
						} catch (Throwable e) {
							array = null;
						}
					}
					
					// Store every text in a file
					if (array != null) {
						// Null strings are skipped, and a failure on one text leaves the others to
						// be written.
						for (String text : array) {
							if (text != null) {
								try {
									final File tempFile = File.createTempFile("blueftp", ".txt", getTempDir());
									if (!tempFile.exists()) tempFile.createNewFile();
									tempFile.deleteOnExit();
									FileOutputStream fos = null;
									try {
										fos = new FileOutputStream(tempFile);
										fos.write(text.getBytes("UTF-8"));
									} finally {
										if (fos != null) {
											fos.flush();
											fos.close();
										}
									}
									addSendFile(settings, tempFile.getPath());
								} catch (Throwable e) { /* Do nothing */ }
							}
						}
					}
				}
			}
			
			// Nothing is registered in the simulated pass or when no item was added, though the
			// permission set is still returned non-null.
			if (!simStartup && !settings.isEmpty()) {
				TransferRegistry.putEntry(12816, settings);
			}
			
			// Return requested permissions
			return hash;
		} else {
			// Contacts sent by the contacts application
			if (i.hasExtra("it.medieval.contacts.EXTRA_CONTACT_IDS")) {
				// Contact ids need storage write and contacts read for the later export.
				hash.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				hash.add(Manifest.permission.READ_CONTACTS);
			} else {
				// Without contacts, a non-send launch only works when a list was registered
				// before, for example by another screen of the app.
				if (!TransferRegistry.contains(12816)) {
					return null;
				}
				hash.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			return hash;
		}
	}
	// End
	
	// Apply the locale to the base context
	@Override
	protected final void attachBaseContext(Context baseContext) {
		// The wrapped context carries the app's chosen locale; the helper keeps the original
		// context to apply the locale again later.
		localeHelper = new LocaleManager(baseContext);
		super.attachBaseContext(LocaleManager.wrapContext(baseContext));
	}
	
	// Reload the texts of the window
	@Override
	public final void onComplete() {
		// Drops cached class icons and group names, then retitles every stored menu item and
		// reloads the list labels, so all visible texts follow the new resources.
		CodDisplay.clearCache();
		DeviceListAdapter.loadGroupNames();
		try {
			setTitle(R.string.send_window_title);
		} catch (Throwable e) { /* Do nothing */ }
		taskList.reloadLabels();
		deviceAdapter.refreshAllItems();
		if (searchItem != null) searchItem.setTitle(R.string.menu_device_search);
		if (cancelItem != null) cancelItem.setTitle(R.string.menu_device_cancel);
		if (enableBtItem != null) enableBtItem.setTitle(R.string.menu_common_enablebt);
		if (identityItem != null) identityItem.setTitle(R.string.menu_common_identity);
		if (settingsItem != null) settingsItem.setTitle(R.string.menu_common_settings);
		if (helpMenu != null) helpMenu.getItem().setTitle(R.string.menu_common_help);
		if (purchaseItem != null) purchaseItem.setTitle(R.string.menu_common_help_purchase);
		if (recentItem != null) recentItem.setTitle(R.string.recent_changes);
		if (aboutItem != null) aboutItem.setTitle(R.string.menu_common_about);
		if (helpItem != null) helpItem.setTitle(R.string.menu_common_help);
		if (faqItem != null) faqItem.setTitle(R.string.menu_common_faq);
		updateMenuBadge(null, Settings2.useCompactMenus());
	}
	
	// Device found by the search
	@Override
	public final void onDeviceFound(BluetoothDevice device) {
		// Search results go to group 3, which the discovery branch of onRequestPermissionsResult
		// clears before each search.
		DeviceRegistry.getInstance().addDevice(3, device);
	}
	
	// Not used here
	@Override
	public void onDeviceConnected(BluetoothDevice device) {}
	
	// Device data changed
	@Override
	public final void onNameChanged(BluetoothDevice device, String newName, String oldName) {
		DeviceRegistry.getInstance().notifyDeviceChanged(device);
	}
	
	// Notify about search start
	@Override
	public final void onDiscoveryStarted() {
		// Also called from onStart when a discovery is already running, so the title matches it.
		updateTitle(R.string.device_title_searching, true);
	}
	
	// Not used here
	@Override
	public void onDisconnected(BluetoothDevice device) {}
	
	// We dont need any message on the top
	@Override
	public final void onMessage(int id, String message, boolean isError) { /* Do nothing */ }
	
	// Bluetooth turned on or off
	@Override
	public final void onStateChanged(int state, int previousState) {
		// Ignored while the controller is disabled. Only state 2 (on) and state 0 (off) are posted
		// to uiHandler; other states are dropped. Other code calls this with (0, 2) directly to
		// run the Bluetooth-off prompt.
		if (BluetoothController.isEnabled()) {
			if (state == 2) uiHandler.postBluetoothOn();
			if (state == 0) uiHandler.postBluetoothOff();
		}
	}
	
	// Search end
	@Override
	public final void onDiscoveryFinished(boolean cancelled) {
		int title, message, icon;
		
		// Releases the lock taken when discovery started in the 4097 answer.
		WakeLockManager.releaseLock();
		
		// The parameter shadows the cancelled field. A toast appears only for a cancelled search
		// or an empty result list; a successful search shows nothing.
		if (!cancelled) {
			if (DeviceRegistry.getInstance().isListEmpty(3)) {
				title = R.string.device_nofound_title;
				message = R.string.device_nofound_message;
				icon = R.drawable.mbox_info;
			} else {
				title = 0;
				message = 0;
				icon = 0;
			}
		} else {
			title = R.string.device_cancelled_title;
			message = R.string.device_cancelled_message;
			icon = R.drawable.mbox_warn;
		}
		
		// All three values are non-zero only in the two toast cases above.
		if ((title != 0) && (message != 0) && (icon != 0)) {
			MessageBox.showToast(this, title, message, icon);
		}
		closeOptionsMenu();
		updateTitle(0, false);
	}
	
	// Pairing status change
	@Override
	public final void onBondStateChanged(BluetoothDevice device, int state, int previousState, int reason) {
		DeviceRegistry.getInstance().notifyDeviceChanged(device);
		// Notify about results
		if ((state == 1) && (previousState == 2)) {
			// Toasts are shown for three transitions: 2 to 1 (paired), 1 to 0 (unpaired) and 2 to
			// 0 (pairing cancelled); other transitions only refresh the row.
			MessageBox.showToast(this, R.string.pairing_result_title, R.string.pairing_create_result, R.drawable.mbox_info);
		}
		if ((state == 0) && (previousState == 1)) {
			MessageBox.showToast(this, R.string.pairing_result_title, R.string.pairing_remove_result, R.drawable.mbox_info);
		}
		if ((state == 0) && (previousState == 2)) {
			MessageBox.showToast(this, R.string.pairing_result_title, R.string.pairing_cancel_result, R.drawable.mbox_warn);
		}
	}
	
	// Pairing request
	@Override
	public final void onPinRequested(BluetoothDevice d, int variant, int key) {
		// Posted because pairing dialogs must be shown on the main thread.
		pairingHandler.postPairingRequest(d, variant, key);
	}
	
	// Discoverability mode change
	@Override
	public final void onScanModeChanged(int mode, int previousMode) { /* Do nothing */ }
	
	// Handler for transfer events
	@Override
	public final void onEvent(int event, FileAction fileAction) {
		// After a transfer event the activity closes directly unless the close dialog takes over.
		// In that case the temp files and the registered list are removed when closing is confirmed.
		if (!tryShowCloseDialog()) {
			deleteTempFiles();
			TransferRegistry.clearEntry(12816);
			releaseBt();
			finish();
		}
	}
	
	// Manage clicks on the list
	@Override
	public final boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Clicks count only with Bluetooth on; during discovery a warning is shown instead. The
		// chosen device waits in selectedDevice until the 4100 answer calls startConnect, and
		// returning true consumes the click.
		if ((parent == deviceList) && (btManager != null) && isBtOn()) {
			if (!isSearching()) {
				selectedDevice = ((DeviceItemView)v).getDevice();
				requestPermissions(4100);
			} else {
				MessageBox.showDialog(this, R.string.connect_insearch_title, R.string.connect_insearch_message, R.drawable.mbox_warn);
			}
			
			return true;
		}
		
		return false;
	}
	
	// Manage clicks on the events
	@Override
	public final void onClick(View v) {
		// Only the fallback ad reacts, by opening the about screen.
		if ((forcedAd != null) && (v == forcedAd)) {
			final Intent i = new Intent(this, AAbout.class);
			ActivityHelper.startActivity(this, i);
		}
	}
	
	// Handle the changement of configuration
	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Applies the app's locale again, since a configuration change may bring back the system
		// one.
		localeHelper.applyLocale(this, this);
	}
	
	// Handle the context menu
	@Override
	public final boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		// Only group 2 items belong to the device menu; options menu items arrive through
		// onOptionsItemSelected instead.
		if (item.getGroupId() == 2) {
			final ExpandableListView.ExpandableListContextMenuInfo mi = (ExpandableListView.ExpandableListContextMenuInfo)item.getMenuInfo();
			final long pos = mi.packedPosition;
			
			// The device is looked up again by position, and nothing happens when it has gone from
			// the list.
			if (ExpandableListView.getPackedPositionType(pos) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				final int slot = ExpandableListView.getPackedPositionGroup(pos);
				final int idx = ExpandableListView.getPackedPositionChild(pos);
				final BluetoothDevice device = DeviceRegistry.getInstance().getDevice(slot, idx);
				
				if (device != null) {
					switch (item.getItemId()) {
						// Item ids match buildDeviceMenu: 256 connect, 257 rename, 512 add to
						// group 0, 768, 1024 and 1280 remove from groups 0, 2 and 1, 1536 pair,
						// 1792 unpair.
						case 256:
							selectedDevice = device;
							requestPermissions(4100);
							break;
						case 257:
							String s;
							
							s = "";
							try {
								s = device.getDisplayName(true);
							} catch (Throwable e) { /* Do nothing */ }
							// The dialog starts with the current display name, or empty when that
							// failed.
							InputBoxHelper.showInputDialog(this, R.string.context_local_rename, R.drawable.icon_rename, R.string.dialog_rename_prompt, s, new InputBoxHelper.InputCallback() {
								@Override
								public final void onInput(String text) {
									if (text != null) text = text.trim();
									else text = "";
									// A blank or all-space entry becomes null before setName; the
									// row is refreshed only when setName returns true.
									if (text.length() <= 0) text = null;
									try {
										if (device.setName(text)) {
											DeviceRegistry.getInstance().notifyDeviceChanged(device);
										}
									} catch (Throwable e) { /* Do nothing */ }
								}
							});
							break;
						case 512:
							// Group 0 is expanded so the added device is visible at once.
							DeviceRegistry.getInstance().addDevice(0, device);
							deviceList.expandGroup(0);
							break;
						case 768:
							DeviceRegistry.getInstance().removeDevice(0, device);
							break;
						case 1024:
							DeviceRegistry.getInstance().removeDevice(2, device);
							break;
						case 1280:
							DeviceRegistry.getInstance().removeDevice(1, device);
							break;
						case 1536:
							pairDevice(device);
							break;
						case 1792:
							unpairDevice(device);
							break;
						default: break;
					}
				}
				
				// Any child item counts as handled, even when its device has disappeared.
				return true;
			}
		}
		
		return false;
	}
	
	// On create application
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// Settings and theme are applied before super.onCreate so the theme takes effect, and the
		// window feature is requested before setContentView, as Android requires. The file list is
		// checked before Bluetooth starts, so an empty launch finishes early.
		final Intent i;
		
		// Check if is the first launch
		firstLaunch = (savedInstanceState == null);
		// firstLaunch is false when the activity is recreated from saved state, which keeps WPanel
		// from showing again.
		Settings2.init(this, firstLaunch);
		
		// Apply the theme
		ThemeUtils.applySavedTheme(this);
		
		// Super call
		super.onCreate(savedInstanceState);
		
		// License manager
		licenseConnection = new LicenseConnection();
		
		// Initialize wake lock
		WakeLockManager.initialize(this);
		
		// Initialize resources
		ResourceUtils.init(this);
		
		// Get launcher status
		i = getIntent();
		// noAction marks a launch without an action, such as a plain start.
		noAction = ((i != null) && (i.getAction() == null));
		// An internal recall turns off the close dialog in showCloseDialog.
		internalRecall = ((i != null) && (i.getBooleanExtra("it.medieval.blueftp.INTERNAL_RECALL", false)));
		externalLaunch = !internalRecall;
		
		// Generate the temporary directory
		getTempDir();
		
		// Set title of the activity
		try {
			setTitle(R.string.send_window_title);
		} catch (Throwable e) { /* Do nothing */ }
		
		// Load the servers preferences
		OppPreferences.init(this);
		FtpSettings.init(this);
		
		// Closed in onDestroy.
		portStore = new PortMappingStore(this);
		
		// Request features
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		// Set view content
		setContentView(R.layout.send);
		ThemeUtils.setupActionBarHome(this);
		
		// If the banner is hidden or disabled the method returns here, before the handlers, views
		// and file list are set up; onStart or onResume then finish the activity through
		// isAdHidden.
		try {
			forcedAd = findViewById(R.id.send_id_ad_forced);
			adRequest = new AdRequest.Builder().build();
			normalAd = (AdView)findViewById(R.id.send_id_ad_normal);
			if (!isAdHidden(this, normalAd)) {
				normalAd.setAdListener(new AdEventsListener());
				forcedAd.setOnClickListener(this);
				adHandler = new AdHandler();
			} else {
				return;
			}
		} catch (Throwable e) { /* Do nothing */ }
		
		// Declare handlers
		pairingHandler = new PairingHandler();
		// Both handlers are created on the main thread, so their messages are handled there.
		uiHandler = new UiHandler();
		
		// Declare UI components
		pageFlipper = (ViewAnimator)findViewById(R.id.send_id_pages);
		deviceList = (ViewDeviceList)findViewById(R.id.send_id_devices);
		taskList = (ViewTaskList)findViewById(R.id.send_id_tasks);
		
		// Apply the theme
		ThemeUtils.setupMenuButton(this);
		
		// Bind events
		deviceList.setOnChildClickListener(this);
		// Loads the step labels that taskList.step advances through during a connection.
		taskList.setTasks(R.array.connect_tasks);
		registerForContextMenu(deviceList);
		compactMenu = Settings2.useCompactMenus();
		lastTheme = Settings2.getThemeValue(this);
		
		// Get transfer list
		permissions = collectIntentFiles(true);
		// null means the launch carried nothing to send. Otherwise the 4098 request asks for the
		// content permissions plus the search ones, and its answer builds the real list.
		if (permissions == null) {
			MessageBox.showToast(this, R.string.send_nothing_title, R.string.send_nothing_message, R.drawable.mbox_warn);
			
			finish();
			return;
		} else {
			// Marks the startup request as open so that onStart defers its automatic search to the
			// 4098 answer.
			startupPending = true;
			requestPermissions(4098);
		}
		
		// Check if bluetooth is supported
		if (initBt()) {
			// The saved device lists are loaded only with a working controller; otherwise the list
			// stays disabled.
			DeviceRegistry.load(this, btManager);
			deviceList.setEnabled(isBtOn());
		} else {
			deviceList.setEnabled(false);
		}
		
		// Create adapter
		deviceAdapter = new DeviceListAdapter(this);
		
		// Check if we need to show the panel
		if (firstLaunch && SdkVersion.isAtLeastApi26()) {
			WPanel.show(this);
		}
		
		// Bind to server for license checks
		try {
			// A successful bind hides both ads and sets adPending until the license service
			// answers; an invalid license then brings them back through AdHandler. When binding
			// fails, ads are loaded at once and the purchase dialog is shown.
			final Intent li = new Intent();
			li.setComponent(new ComponentName("it.medieval.license", "it.medieval.license.ALicense"));
			if (!bindService(li, licenseConnection, Context.BIND_AUTO_CREATE))
				throw new Exception("Bad man! (bind)");
			
			if (forcedAd != null) forcedAd.setVisibility(View.GONE);
			if (normalAd != null) normalAd.setVisibility(View.GONE);
			
			licenseActive = true;
			adPending = true;
			bound = true;
		} catch (Throwable e) {
			removeAdListener();
			SpotDialog.showSpotDialog(this);
			e.getMessage();
		}
	}
	//
	
	// Show context menu for current item
	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Failures while building the menu are ignored, leaving it partly filled.
		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			buildDeviceMenu(menu, v, menuInfo);
		} catch (Throwable e) { /* Do nothing */ }
	}
	
	// Generate options menu
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// Group 2 holds the page-dependent search and cancel items, group 4 the common items and
		// group 5 the help submenu. Ids repeat across groups (cancel and enable-Bluetooth both use
		// 1), which is why handleMenuItem compares MenuItem objects.
		if (!super.onCreateOptionsMenu(menu)) return false;
		boolean compactMenuFlag = Settings2.useCompactMenus();
		
		if (compactMenuFlag) {
			MenuHeaderHelper.overrideMenuLayout(menu, 0, R.layout.tiny_menu_item_list, -1);
			MenuHeaderHelper.overrideMenuLayoutRes(menu, R.layout.tiny_menu_view_icon, 0, 0);
			MenuHeaderHelper.overrideStyleable();
		} else {
			MenuHeaderHelper.restoreMenuLayout(menu);
			MenuHeaderHelper.restoreMenuLayoutRes(menu);
			MenuHeaderHelper.restoreStyleable();
		}
		// Stored so that onResume can rebuild the menu window when the compact setting changes.
		optionsMenu = menu;
		compactMenu = compactMenuFlag;
		
		searchItem = menu.add(2, 0, 0, R.string.menu_device_search);
		searchItem.setIcon(R.drawable.menu_search);
		cancelItem = menu.add(2, 1, 0, R.string.menu_device_cancel);
		cancelItem.setIcon(R.drawable.menu_cancel);
		enableBtItem = menu.add(4, 1, 0, R.string.menu_common_enablebt);
		enableBtItem.setIcon(R.drawable.icon_bt);
		identityItem = menu.add(4, 2, 0, R.string.menu_common_identity);
		identityItem.setIcon(R.drawable.menu_identity);
		settingsItem = menu.add(4, 3, 0, R.string.menu_common_settings);
		settingsItem.setIcon(R.drawable.menu_settings);
		helpMenu = menu.addSubMenu(4, 4, 0, R.string.menu_common_help);
		helpMenu.setIcon(R.drawable.menu_help);
		helpMenu.setHeaderIcon(R.drawable.menu_help);
		faqItem = helpMenu.add(5, 0, 0, R.string.menu_common_faq);
		helpItem = helpMenu.add(5, 1, 0, R.string.menu_common_help);
		aboutItem = helpMenu.add(5, 2, 0, R.string.menu_common_about);
		recentItem = helpMenu.add(5, 3, 0, R.string.recent_changes);
		purchaseItem = helpMenu.add(5, 4, 0, R.string.menu_common_help_purchase);
		// The first call passes the new menu so the badge view can be found.
		updateMenuBadge(menu, compactMenuFlag);
		
		return true;
	}
	
	// Close the application
	@Override
	protected final void onDestroy() {
		// Disconnect from license system
		if (bound) {
			// bound is set only after a successful bindService, so this never unbinds a connection
			// that was not made.
			unbindService(licenseConnection);
		}
		
		//
		releaseBt();
		try {
			normalAd.destroy();
		} catch (Throwable e) { /* Do nothing */ }
		// portStore is created before the early return in onCreate, so it exists here.
		portStore.close();
		super.onDestroy();
	}
	
	// Handle key down events
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// A copy is kept because the framework may reuse the event object.
		lastKeyCode = keyCode;
		lastKeyEvent = new KeyEvent(event);
		
		// Back does nothing while connecting (searching) or while discovery runs; only the
		// discovery case shows a warning.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (btManager != null) && (searching || isSearching())) {
			if (!searching) MessageBox.showDialog(this, R.string.connect_insearch_title, R.string.connect_insearch_message, R.drawable.mbox_warn);
			return true;
		}
		
		// On the task page, back returns to the device list instead of closing.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (pageFlipper != null) && (pageFlipper.getDisplayedChild() == 1)) {
			pageFlipper.setDisplayedChild(0);
			pageFlipper.invalidate();
			return true;
		}
		
		// When the close dialog does not take over, temp files and the registered list are dropped
		// and the default handling finishes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (tryShowCloseDialog()) {
				return true;
			} else {
				// When no close dialog is shown, the temp files and the registered list are dropped
				// before the activity closes.
				deleteTempFiles();
				TransferRegistry.clearEntry(12816);
			}
		}
		
		//
		return super.onKeyDown(keyCode, event);
	}
	//
	
	// Request searching
	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only a single, non-repeated press of the search key starts a search, and only on the
		// device page with Bluetooth on and idle.
		if ((lastKeyEvent != null) && (lastKeyCode == keyCode) && (lastKeyEvent.getRepeatCount() == 0) && (event.getRepeatCount() == 0) && (keyCode == KeyEvent.KEYCODE_SEARCH)
				&& (btManager != null) && (pageFlipper.getDisplayedChild() == 0) && isBtOn() && (!isSearching())) {
			requestSearchPermissions();
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}
	//
	
	// Handle menu press
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is ignored; handleMenuItem decides.
		super.onOptionsItemSelected(item);
		
		return handleMenuItem(item);
	}
	
	// Application pause
	@Override
	protected final void onPause() {
		// Settings are saved only when the activity is really ending, not on every pause.
		if (isFinishing()) {
			Settings2.save(this);
		}
		
		// The banner is paused here and resumed in onResume.
		if (normalAd != null) {
			normalAd.pause();
		}
		
		super.onPause();
	}
	
	// Prepare dynamic menu
	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each display of the menu. Group 2 is visible only on the device page, where
		// search and cancel swap according to discovery; enable-Bluetooth shows only while
		// Bluetooth is off.
		if (!super.onPrepareOptionsMenu(menu)) return false;
		boolean b1, b2, compactMenuFlag;
		
		compactMenuFlag = Settings2.useCompactMenus();
		if (compactMenuFlag) {
			MenuHeaderHelper.overrideMenuLayout(menu, 0, R.layout.tiny_menu_item_list, -1);
			MenuHeaderHelper.overrideMenuLayoutRes(menu, R.layout.tiny_menu_view_icon, 0, 0);
			MenuHeaderHelper.overrideStyleable();
		} else {
			MenuHeaderHelper.restoreMenuLayout(menu);
			MenuHeaderHelper.restoreMenuLayoutRes(menu);
			MenuHeaderHelper.restoreStyleable();
		}
		
		b1 = isBtOn();
		b2 = isSearching();
		
		// The purchase item is hidden while the license service is bound.
		purchaseItem.setVisible(!licenseActive);
		identityItem.setEnabled(b1 && (!b2));
		enableBtItem.setVisible(!b1);
		enableBtItem.setEnabled(BluetoothController.isEnabled());
		menu.setGroupVisible(2, pageFlipper.getDisplayedChild() == 0);
		if (pageFlipper.getDisplayedChild() == 0) {
			cancelItem.setVisible(b1 && b2 && (btManager != null));
			searchItem.setVisible(b1 && (!b2) && (btManager != null));
		}
		updateMenuBadge(menu, compactMenuFlag);
		
		return true;
	}
	
	// Handle the response to all requests
	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Handles requests 4097 (search), 4098 (startup), 4099 (turn Bluetooth on) and 4100 (send
		// to the chosen device); the branches are separate checks, not a chain.
		AppSettings results;
		
		// Restart the servers if allowed
		results = new AppSettings(requestCode, permissions, grantResults);
		// When AppSettings.hasFlag is true, both server services are restarted so they can use
		// what was just granted.
		if (results.hasFlag()) {
			OPP_Service.restart(this);
			FTP_Service.restart(this);
		}
		
		// Startup (4098) or send after device selection (4100)
		if (results.matchesAny(4098, 4100)) {
			// Any denied permission throws, and the error dialog shows the message.
			try {
				if (!results.allGranted()) {
					throw new PermissionDeniedException(permissions, grantResults);
				}
				// The real collection runs only when no list is registered and no contacts were
				// passed, so an earlier collection is not repeated.
				if (!TransferRegistry.contains(12816) && !hasContactExtra()) collectIntentFiles(false);
				// If still nothing is registered, the user is told. Only the startup request
				// closes the activity; a 4100 answer keeps it open.
				if (!TransferRegistry.contains(12816) && !hasContactExtra()) {
					MessageBox.showToast(this, R.string.send_nothing_title, R.string.send_nothing_message, R.drawable.mbox_warn);
					if (requestCode == 4098) finish();
					return;
				}
				
				// At startup, a disabled Bluetooth goes through onStateChanged(0, 2), which posts
				// the off event and so calls promptEnableBt; otherwise a search deferred by
				// onStart runs now.
				if (requestCode == 4098) {
					if (BluetoothController.isEnabled() && (!isBtOn())) {
						onStateChanged(0, 2);
					} else if (searchOnGrant) {
						// The startup request holds the search permissions too.
						onRequestPermissionsResult(4097, permissions, grantResults);
					}
				} else if (requestCode == 4100) {
					// Start BT connection for send
					startConnect(selectedDevice);
				}
			} catch (Throwable e1) {
				MessageBox.showDialogText(this, ResourceUtils.getString(R.string.send_nothing_title), e1.getMessage(), R.drawable.mbox_error);
			} finally {
				// selectedDevice is consumed by a single 4100 answer, and the startup flags are
				// cleared whatever happened.
				if (requestCode == 4100) selectedDevice = null;
				if (requestCode == 4098) startupPending = searchOnGrant = false;
			}
		}
		
		// Devices search
		if (results.matchesRequest(4097)) {
			// A missing search permission throws into the same error dialog as a failed discovery
			// start.
			try {
				if (results.areGranted(Permissions.SEARCH_PERMISSIONS)) {
					// The search result group is emptied before each discovery.
					DeviceRegistry.getInstance().clearList(3);
					// The wake lock is taken only when discovery really started;
					// onDiscoveryFinished releases it.
					if (btManager.startDiscovery()) {
						WakeLockManager.acquireLock();
						cancelled = false;
						updateTitle(R.string.device_title_searching, true);
					}
				} else {
					throw new PermissionDeniedException(permissions, grantResults);
				}
			} catch (Throwable e) {
				MessageBox.showDialogText(this, ResourceUtils.getString(R.string.device_error_title), ResourceUtils.getString(R.string.device_error_message) + e.getMessage(), R.drawable.mbox_error);
			}
		}
		
		// Turn Bluetooth on
		if (results.matchesRequest(4099) && BluetoothController.isEnabled() && (!isBtOn())) {
			// Acts only while the controller is enabled and Bluetooth is still off.
			try {
				if (results.areGranted(Permissions.PERMISSIONS_BT)) {
					// From API 33 DiscoverableController handles the switch; before that the code
					// enables Bluetooth itself and shows a wait dialog.
					if (SdkVersion.isAtLeastApi33()) {
						DiscoverableController.enable(this);
					} else {
						//
						if (!btManager.setEnabled(true, 2))
							throw new Exception("Can't enable BT by a code call.");
						
						// Show wait dialog
						btDialog = ProgressDialog.show(this, ResourceUtils.getString(R.string.bt_enabling_title), ResourceUtils.getString(R.string.bt_enabling_message), true, false);
						// UiHandler dismisses this dialog when the on event arrives.
						btDialog.setIcon(R.drawable.icon_bt);
					}
				} else {
					throw new PermissionDeniedException(permissions, grantResults);
				}
			} catch (Throwable e) {
				// A dialog left from a failed attempt is closed before the error is shown.
				if (btDialog != null) {
					try { btDialog.dismiss(); } catch (Throwable ez) { /* Do nothing */ }
					btDialog = null;
				}
				MessageBox.showDialogText(this, ResourceUtils.getString(R.string.bt_enabling_message), e.getMessage(), R.drawable.mbox_error);
			}
		}
	}
	
	// Application restart
	@Override
	protected final void onRestart() {
		super.onRestart();
		// Closes the activity when the banner was hidden while it was stopped.
		if (isAdHidden(this, normalAd)) finish();
		deviceAdapter.refreshAllItems();
	}
	
	// Application resuming phase
	@Override
	protected final void onResume() {
		super.onResume();
		// Same hidden-ad check as onStart and onRestart, made again at every resume.
		if (isAdHidden(this, normalAd)) finish();
		localeHelper.applyLocale(this, this);
		
		// Update theme
		final int theme = Settings2.getThemeValue(this);
		// A theme change made elsewhere only refreshes the menu button here.
		if (lastTheme != theme) {
			lastTheme = theme;
			ThemeUtils.setupMenuButton(this);
		}
		
		// Update the menu
		boolean c;
		
		c = Settings2.useCompactMenus();
		// A change of the compact-menu setting rebuilds the options menu window.
		if (compactMenu != c) {
			compactMenu = c;
			
			if (optionsMenu != null) {
				MenuHeaderHelper.refreshMenuWindow(optionsMenu);
			}
		}
		
		// Update wake lock
		WakeLockManager.setWakeUpEnabled(Settings2.isWakeUpEnabled());
		WakeLockManager.setLockEnabled(Settings2.isWakeLockEnabled());
		if (normalAd != null) {
			normalAd.resume();
		}
	}
	//
	
	// Application start
	@Override
	protected final void onStart() {
		super.onStart();
		// The adapter listens to DeviceRegistry only while started; onStop removes it.
		if (isAdHidden(this, normalAd)) finish();
		try {
			DeviceRegistry.getInstance().addListener(deviceAdapter);
		} catch (Throwable e) { /* Do nothing */ }
		// Bluetooth
		if (btManager != null) {
			// The listeners are added on every start; onStop removes the state and connection
			// listeners, while the discovery listener stays until stopListening.
			try {
				btManager.addStateListener(this);
				btManager.addConnectionListener(this);
				btManager.addDiscoveryListener(this);
			} catch (Throwable e) { /* Do nothing */ }
		}
		//
		try {
			// Group 3 (search results) is always expanded; the other groups only when they hold
			// devices.
			deviceList.setAdapter(deviceAdapter);
			deviceList.expandGroup(3);
			if (!DeviceRegistry.getInstance().isListEmpty(2)) {
				deviceList.expandGroup(2);
			}
			if (!DeviceRegistry.getInstance().isListEmpty(1)) {
				deviceList.expandGroup(1);
			}
			if (!DeviceRegistry.getInstance().isListEmpty(0)) {
				deviceList.expandGroup(0);
			}
		} catch (Throwable e1) { /* Do nothing */ }
		// Search when all the lists are empty
		if (BluetoothController.isEnabled() && isBtOn()) {
			// A discovery that is already running just updates the title.
			if (isSearching()) {
				onDiscoveryStarted();
			} else {
				// An automatic search starts only when all four groups are empty.
				if (DeviceRegistry.getInstance().isListEmpty(0)
						&& DeviceRegistry.getInstance().isListEmpty(1)
						&& DeviceRegistry.getInstance().isListEmpty(2)
						&& DeviceRegistry.getInstance().isListEmpty(3)) {
					// While the startup request is open, the search waits for its answer instead
					// of opening a second permission dialog.
					if (startupPending) searchOnGrant = true; else requestSearchPermissions();
				}
			}
		}
	}
	
	// Application stop
	@Override
	protected final void onStop() {
		// Bluetooth listeners are removed inside catches because btManager can be null.
		DeviceRegistry.getInstance().removeListener(deviceAdapter);
		try {
			btManager.removeStateListener(this);
		} catch (Throwable e) { /* Do nothing */ }
		try {
			btManager.removeConnectionListener(this);
		} catch (Throwable e) { /* Do nothing */ }
		// Device lists are saved on every stop while the controller is enabled.
		if (BluetoothController.isEnabled()) {
			DeviceRegistry.save(this);
		}
		super.onStop();
	}
	
	// Local name changed
	@Override
	public final void onLocalNameChanged(String name) { /* Do nothing */ }
	//
	
	// Service found on the remote device
	@Override
	public final void onServiceFound(BluetoothDevice device, UUID serviceUuid, int portNumber) {
		// Only results for the service that startConnect searched for (4357) are used.
		if (HexCodec.uuidToShort(serviceUuid) != 4357) {
			return;
		}
		
		// The field is read once; open means no task exists yet or its worker has not started, so
		// records are not added to a list the worker is reading.
		final ExportTask task = exportTask;
		final boolean open = ((task == null) || !task.started);
		// Every reported channel is kept, valid or not; the worker filters them.
		if ((transfer != null) && open) {
			transfer.items.add(new ServiceRecord(serviceUuid, portNumber, false));
		}
		// A valid channel is stored for later; an invalid one is replaced by a stored valid
		// channel, marked cached so that a success with it is not stored again.
		if (HexCodec.isValidChannel(portNumber)) {
			portStore.putPort(device, serviceUuid, portNumber);
		} else {
			final int p = portStore.getPort(device, serviceUuid);
			
			if (HexCodec.isValidChannel(p)) {
				if ((transfer != null) && open) {
					transfer.items.add(new ServiceRecord(serviceUuid, p, true));
				}
				portNumber = p;
			}
		}
		// Example: one report with valid channel 12 adds 0x0001869F (99999), so progress is
		// positive and run tries only valid channels; a single report with no valid channel leaves
		// progress at -1 and run builds its list through FillerThread.fillSlots.
		progress += (HexCodec.isValidChannel(portNumber) ? 0x0001869F : -1);
		// Run the send request
		if (searching && (exportTask != null) && open) {
			// The device is compared by reference with the one stored in startConnect.
			if (transfer.device == device) {
				// Channel 0x1D is added as an extra candidate when the reported channel differs
				// from it.
				if (portNumber != 0x1D) {
					transfer.items.add(new ServiceRecord(serviceUuid, 0x1D, true));
				}
				// Starts the worker on the main thread; startConnecting ignores repeat signals
				// once started.
				exportTask.sendEmptyMessage(0x00000010);
			}
		}
	}
	
	// Pairing cancelled
	@Override
	public final void onPairingCancelled(BluetoothDevice d) {
		// Cancels the pairing prompt on the main thread.
		pairingHandler.postPairingCancel(d);
	}
	
	// Device class changed
	@Override
	public final void onClassChanged(BluetoothDevice device, DeviceClass deviceClass) { /* Do nothing */ }
	//
	
	// Not used here
	@Override
	public void onDeviceDisconnectRequested(BluetoothDevice device) {}
	
	// Not used here
	@Override
	public void onDeviceDisappeared(BluetoothDevice device) {}
	
	// Manage the menu items execution
	public final boolean handleMenuItem(MenuItem item) {
		// Items are matched by identity because ids repeat across groups.
		if (searchItem == item) {
			requestSearchPermissions();
			return true;
		} else if (cancelItem == item) {
			try {
				// cancelled records a user cancel; onDiscoveryFinished reports the cancel through
				// its own parameter.
				btManager.cancelDiscovery(false);
				cancelled = true;
			} catch (Throwable e) {
				MessageBox.showDialogText(this, ResourceUtils.getString(R.string.device_error_title), ResourceUtils.getString(R.string.device_error_message) + e.getMessage(), R.drawable.mbox_error);
			}
			return true;
		} else if (enableBtItem == item) {
			// Routes through the Bluetooth-off handling, which asks the user and requests
			// permissions.
			onStateChanged(0, 2);
			return true;
		} else if (identityItem == item) {
			String s;
			
			s = "";
			try {
				// The dialog starts with the current local name, or empty when it could not be
				// read.
				s = btManager.getName();
			} catch (Throwable e) { /* Do nothing */ }
			InputBoxHelper.showInputDialog(this, R.string.menu_common_identity, R.drawable.menu_identity, R.string.dialog_identity_prompt, s, new InputBoxHelper.InputCallback() {
				@Override
				public final void onInput(final String text) {
					try {
						// The new name is HTML-escaped before being put into the toast markup.
						if (!btManager.setName(text))
							throw new Exception("Return value is false.");
						else
							MessageBox.showToastText(ASend.this, ResourceUtils.getString(R.string.menu_common_identity), Html.fromHtml(ResourceUtils.getString(R.string.dialog_identity_prompt) + "<br><b>" + TextUtils.htmlEncode(text) + "</b>"), R.drawable.mbox_info);
					} catch (Throwable e) {
						MessageBox.showToastText(ASend.this, ResourceUtils.getString(R.string.menu_common_identity), e.toString(), R.drawable.mbox_error);
					}
				}
			});
			return true;
		} else if (settingsItem == item) {
			final Intent i = new Intent(this, ASettings.class);
			ActivityHelper.startActivity(this, i);
			return true;
		} else if (purchaseItem == item) {
			// Shows the purchase offer.
			SpotDialog.showSpotDialog(this);
			return true;
		} else if (recentItem == item) {
			RecentChanges.showChanges(this, true);
			return true;
		} else if (aboutItem == item) {
			final Intent i = new Intent(this, AAbout.class);
			ActivityHelper.startActivity(this, i);
			return true;
		} else if (helpItem == item) {
			final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/"));
			ActivityHelper.startActivity(this, i);
			return true;
		} else if (faqItem == item) {
			final Intent i = new Intent(this, AFaq.class);
			ActivityHelper.startActivity(this, i);
			return true;
		} else {
			return false;
		}
	}
	
	// License callback
	private final class ServiceCallback2 extends LicenseCallback.Stub {
		/**
		 * Called by the license service; showAds posts to AdHandler so the views change on the
		 * main thread.
		 */
		@Override
		public final void onLicenseInvalid() {
			// adHandler is null when onCreate returned early, and then nothing changes.
			if (adHandler != null) {
				adHandler.showAds();
			}
		}
		
		@Override
		public final void onLicenseValid() { /* Do nothing */ }
	}
	//
	
	// License checker
	private final class LicenseConnection implements ServiceConnection {
		// on service connect
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Registers the callback; a failure to register is treated like an invalid license.
			try {
				LicenseService.Stub.asInterface(service).registerCallback(new ServiceCallback2());
			} catch (Throwable e) {
				if (adHandler != null) {
					adHandler.showAds();
				}
			}
		}
		
		// on service disconnect
		@Override
		public final void onServiceDisconnected(ComponentName name) { /* Do nothing */ }
	}
	//
	
	// Connection and export task
	private final class ExportTask extends MessageHandler implements Runnable {
		/**
		 * A Handler created on the main thread in startConnect that also runs as the worker's
		 * Runnable. The worker reports back through messages 0x10-0x14 (start, no service, OBEX
		 * connected, error, ready) and 0xB0-0xB2 (progress dialog show, step, dismiss).
		 */
		private ProgressDialog dialog;
		private int done, total;
		/**
		 * Set on the main thread in startConnecting and read in onServiceFound; volatile so reads
		 * on other threads see the latest value.
		 */
		private volatile boolean started;
		
		// Constructor
		private ExportTask() {}
		
		// Close the socket
		private final void closeSocket(BtConnection socket) { closeConnection(null, socket); }
		
		// Close the OBEX layer and the socket
		private final void closeConnection(ObexConnection obex, BtConnection socket) {
			// The OBEX layer is disconnected before the socket closes. Each close waits 2.5 s
			// before and after, so one failed channel costs the worker at least 5 s.
			if (obex != null) {
				try {
					obex.disconnect();
				} catch (final Throwable e) { /* Do nothing */ }
			}
			//
			if (socket != null) {
				try {
					Thread.sleep(2500L);
					socket.close();
					Thread.sleep(2500L);
				} catch (final Throwable e) { /* Do nothing */ }
			}
		}
		
		// Export contacts by the old API
		private final void exportLegacy(FileOutputStream os, int[] ids, boolean photo, boolean strip, boolean replacePlus) throws Exception {
			// Exports the given contact ids one at a time until the exporter reports done; a false
			// result from open or exportNext becomes an exception with the exporter's last error,
			// and the exporter is closed in finally.
			VcardExporter ve;
			
			ve = null;
			try {
				ve = new VcardExporter(getContentResolver(), os, 0);
				
				if (!ve.open(ids)) {
					throw new Exception(ve.getLastError());
				} else {
					while (!ve.isDone()) {
						if (!ve.exportNext(false, photo, strip, replacePlus)) {
							throw new Exception(ve.getLastError());
						}
					}
				}
			} finally {
				if (ve != null) {
					ve.close();
				}
			}
		}
		
		// Check that the string starts with one of the tags
		private final boolean startsWithAny(String value, String[] tags) {
			// Case-insensitive prefix test: "tel;type=cell:+1" matches "TEL;"; values shorter than
			// a tag never match it.
			final int l1 = value.length();
			
			for (String tag : tags) {
				final int l2 = tag.length();
				if ((l1 >= l2) && (tag.equalsIgnoreCase(value.substring(0, l2)))) {
					return true;
				}
			}
			
			return false;
		}
		
		// Report progress
		private final void stepProgress() {
			// done grows only while the dialog exists, counting the attempts shown in the dialog.
			if (dialog != null) {
				try {
					dialog.setProgress(++done);
				} catch (final Throwable e) { /* Do nothing */ }
			}
		}
		
		// No usable service
		private final void onNoService(boolean warn) {
			// warn is false when the worker gave up without trying any channel, so the reset is
			// silent.
			resetConnection();
			if (warn) {
				MessageBox.showDialog(ASend.this, R.string.connect_service_wtitle, R.string.connect_service_olacks, R.drawable.mbox_warn);
			}
		}
		
		// Start sending the files
		private final void startTransfer() {
			// Clears the connection state so the back key works again, records the device in group
			// 1, then sends the registered list over the OBEX connection; FileOperationTask later
			// reports to onEvent.
			exportTask = null;
			searching = false;
			taskList.step(true);
			updateTitle(0, false);
			DeviceRegistry.getInstance().addDevice(1, transfer.device);
			deviceList.expandGroup(1);
			// transfer.transport is set by the worker only after an OBEX session succeeded, just
			// before the ready message.
			final ObexOutboundFileSystem outboundFs = new ObexOutboundFileSystem((PlainObexConnection)transfer.transport);
			final SyncTask st = new SyncTask(null, TransferRegistry.get(12816), outboundFs, new FilePath(), false);
			new FileOperationTask(ASend.this, null, FileAction.SEND, st, ASend.this, -1, null).execute(outboundFs);
		}
		
		// OBEX connection made
		private final void onObexConnected() {
			taskList.step(true);
		}
		
		// Error during the export
		private final void onExportError(Throwable e) {
			// Both the transport and the socket are closed before the reset; resetConnection's own
			// close of the socket is then a caught no-op.
			try {
				transfer.transport.disconnect();
			} catch (Throwable e1) { /* Do nothing */ }
			try {
				transfer.task.close();
			} catch (Throwable e1) { /* Do nothing */ }
			resetConnection();
			MessageBox.showDialogText(ASend.this, ResourceUtils.getString(R.string.connect_export_title), ResourceUtils.getString(R.string.connect_export_message) + e.getMessage(), R.drawable.mbox_error);
		}
		
		// Dispose dialog
		private final void dismissProgress() {
			if (dialog != null) {
				try {
					dialog.dismiss();
				} catch (Throwable e) { /* Do nothing */ }
				dialog = null;
			}
		}
		
		// Create dialog
		private final void showProgress() {
			// total was set by the worker before it sent the show message.
			if (dialog == null) {
				try {
					dialog = new ProgressDialog(ASend.this);
					dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					dialog.setIndeterminate(false);
					dialog.setCancelable(false);
					dialog.setMax(total);
					dialog.show();
				} catch (Throwable e) { /* Do nothing */ }
			}
		}
		
		// Start connecting to the device
		private final void startConnecting() {
			// The started guard keeps repeated service results from starting a second worker.
			if (started) return;
			// When transfer.allFinished() is true, no worker starts and the unreachable-device
			// error is shown.
			if (!transfer.allFinished()) {
				started = true;
				taskList.step(true);
				(new Thread(this)).start();
			} else {
				resetConnection();
				MessageBox.showDialog(ASend.this, R.string.connect_service_etitle, R.string.connect_service_unreach, R.drawable.mbox_error);
			}
		}
		
		// Copy a vCard, dropping the photo and filtering the phone numbers when requested
		private final void copyVcard(InputStream is, OutputStream os, byte[] bytes, boolean photo, boolean allChars, boolean replacePlus) throws IOException {
			// When the photo is kept, all characters are allowed and '+' is not replaced, the
			// vCard is copied byte for byte. Otherwise it goes line by line through LineReader, so
			// photo blocks can be dropped and phone lines filtered.
			if (photo && allChars && !replacePlus) {
				int read;
				
				while ((read = is.read(bytes)) > 0) {
					os.write(bytes, 0, read);
				}
				return;
			}
			
			String line;
			boolean skipping;
			LineReader lr;
			
			//
			skipping = false;
			lr = new LineReader(is, bytes);
			while ((line = lr.readLine()) != null) {
				// Photo handling runs only when photos are to be dropped.
				if (!photo) {
					if (skipping) {
						// An empty line ends the photo data and is dropped
						if (line.equals("\r\n") || line.equals("\r") || line.equals("\n")) {
							// The blank line after photo data ends the skip and is dropped too.
							skipping = false;
							continue;
						}
						// Continuation lines of the photo start with a space; the first line
						// without one ends the skip and is written.
						skipping = (line.charAt(0) == ' ');
					} else {
						// Only a photo line that carries an ENCODING parameter starts a skip.
						skipping = (startsWithAny(line, photoTags) && line.toUpperCase().contains("ENCODING"));
					}
				}
				if (!skipping) {
					// Phone lines are rewritten only when filtering or '+' replacement is on;
					// every other kept line is written as raw bytes.
					if ((allChars && !replacePlus) || (!startsWithAny(line, telTags))) {
						lr.writeLine(os);
					} else {
						lr.writePhone(os, allChars, replacePlus);
					}
				}
			}
		}
		
		// vCard line reader
		private final class LineReader {
			/**
			 * Reads lines straight from the shared buffer so that kept lines are written back byte
			 * for byte.
			 */
			private final InputStream input;
			private final byte[] buffer;
			/**
			 * cursor is the start of unread data, pos the scan point, end the count of valid
			 * bytes; lineStart and lineEnd mark the last line returned.
			 */
			private int cursor, pos, end, lineStart, lineEnd;
			
			public LineReader(InputStream is, byte[] buf) {
				input = is;
				buffer = buf;
			}
			
			// Move the pending bytes to the start and read more
			private final boolean fill() throws IOException {
				// Unread bytes are moved to the buffer start and scanning resumes after them. When
				// they fill the whole buffer, read is asked for zero bytes and returns 0, so fill
				// reports false and readLine returns the buffer contents as one line.
				int len;
				
				if (cursor < end) {
					len = end - cursor;
					pos = len;
					System.arraycopy(buffer, cursor, buffer, 0, len);
				} else {
					pos = 0;
				}
				
				cursor = 0;
				len = input.read(buffer, pos, (buffer.length - pos));
				// End of stream (-1) counts as zero new bytes.
				if (len < 0) len = 0;
				end = pos + len;
				return (len > 0);
			}
			
			/**
			 * Each line includes its '\n'. A last line without one is returned at end of stream,
			 * then null. Example: bytes "A\r\nB" give "A\r\n", then "B", then null. The String
			 * uses the platform default charset, but writeLine copies the raw bytes.
			 */
			public final String readLine() throws IOException {
				while (true) {
					// Scanning stops at end of data only when no more can be read.
					if ((pos >= end) && !fill()) {
						if (cursor >= end) {
							return null;
						}
						// At end of stream the rest becomes the last line.
						pos = end;
						break;
					}
					if (buffer[pos++] == '\n') {
						break;
					}
				}
				
				// The span is kept so writeLine and writePhone can copy the original bytes.
				lineStart = cursor;
				lineEnd = pos;
				cursor = pos;
				return (new String(buffer, lineStart, (lineEnd - lineStart)));
			}
			
			public final void writeLine(OutputStream os) throws IOException {
				os.write(buffer, lineStart, (lineEnd - lineStart));
			}
			
			public final void writePhone(OutputStream os, boolean allChars, boolean replacePlus) throws IOException {
				int tok;
				final StringBuilder tel;
				
				// Searches backward for the last ':' so the value after it can be filtered.
				tok = (lineEnd - 1);
				while ((tok > lineStart) && (buffer[tok] != ':')) {
					tok--;
				}
				// A line with no colon after its first byte is written unchanged.
				if (tok <= lineStart) {
					writeLine(os);
				} else {
					// tok now points just past the colon, so the prefix written below includes it.
					tok++;
					tel = new StringBuilder();
					for (int i = tok; i < lineEnd; i++) {
						final char item = (char)(buffer[i]);
						
						// Drop invalid chars
						if ((item != '\r') && (item != '\n') && (allChars || Character.isDigit(item) || (item == '+') || (item == '*') || (item == '#'))) {
							// Example with allChars false and replacePlus true: "TEL;CELL:+39
							// 123-45\r\n" becomes "TEL;CELL:003912345\r\n", since '+' becomes "00"
							// and the space and '-' are dropped.
							if (replacePlus && (item == '+')) {
								tel.append("00");
							} else {
								tel.append(item);
							}
						}
					}
					// The line break was filtered out of the value, so CRLF is written explicitly.
					os.write(buffer, lineStart, (tok - lineStart));
					os.write(tel.toString().getBytes());
					os.write('\r');
					os.write('\n');
				}
			}
		}
		
		// Handle the event
		@Override
		public final void handleMessage(Message msg) {
			// Any failure in a handler step is ignored so the main thread keeps running.
			try {
				switch (msg.what) {
					case 0x00000010: startConnecting(); break;
					case 0x00000011: onNoService((Boolean)msg.obj); break;
					case 0x00000012: onObexConnected(); break;
					case 0x00000013: onExportError((Throwable)msg.obj); break;
					case 0x00000014: startTransfer(); break;
					case 0x000000B0: showProgress(); break;
					case 0x000000B1: stepProgress(); break;
					case 0x000000B2: dismissProgress(); break;
					default: break;
				}
			} catch (Throwable e) { /* Do nothing */ }
		}
		
		// The work thread
		@Override
		public final void run() {
			// Runs on its own thread: it picks channels, pairs if needed, tries each channel with
			// a socket and then OBEX, exports any contacts and finally sends the ready message.
			// Every outcome reaches the main thread as a message, and the wake lock is released in
			// finally.
			try {
				// Obtain lock
				WakeLockManager.acquireLock();
				
				// Collect the ports to try
				final Vector<ServiceRecord> allow;
				final boolean known;
				
				// progress was filled by onServiceFound before this thread started.
				known = (progress > 0);
				allow = new Vector<ServiceRecord>();
				// With a valid channel reported, only records with valid channels are tried, in
				// the order received.
				if (known) {
					for (ServiceRecord rfcomm : transfer.items) {
						if (HexCodec.isValidChannel(rfcomm.channel)) {
							allow.add(rfcomm);
						}
					}
				} else {
					// Without one, FillerThread.fillSlots builds the list; the record with channel
					// -256 is moved to the front.
					FillerThread.fillSlots(null, allow, transfer.items);
					// Put the SDP record first
					if (SdkVersion.isAtLeastApi5(SdkVersion.SdkComparison.AFTER)) {
						for (ServiceRecord rfcomm : transfer.items) {
							if (rfcomm.channel == -256) {
								allow.add(0, rfcomm);
								break;
							}
						}
					}
				}
				
				// No candidates at all gives the no-service warning.
				if (allow.isEmpty()) {
					sendWhatWith(0x00000011, Boolean.TRUE);
					return;
				}
				// Pair first when not bonded
				try {
					// An unbonded device found without a valid channel gets a pairing request and
					// an empty list; the loop then does nothing and the attempt ends with a silent
					// reset (warn false), leaving the user to retry after pairing.
					if (!known && (transfer.device.getBondState() != 1)) {
						pairDevice(transfer.device);
						allow.clear();
					}
				} catch (Throwable e) { /* Do nothing */ }
				
				// Notify about service detection
				if ((!known) && (!allow.isEmpty())) {
					// The progress dialog appears only for the unknown-channel path, sized to the
					// number of candidates.
					done = 0;
					total = allow.size();
					sendWhat(0x000000B0);
				}
				
				// Try to make a proper connection
				boolean success;
				
				success = false;
				for (int i = 0; i < allow.size(); i++) {
					final ServiceRecord record;
					BtConnection socket;
					
					// Each candidate is tried in list order until one succeeds.
					record = allow.elementAt(i);
					
					// Notify about tasks
					if (!known) sendWhat(0x000000B1);
					
					// Try to get a socket
					try {
						// An invalid channel, or a failure to create the socket on it, falls back
						// to connecting by the OBEX push UUID.
						try {
							if (!HexCodec.isValidChannel(record.channel)) {
								throw new Exception("Invalid RFCOMM port number.");
							}
							socket = btManager.createSocket(transfer.device, false, record.channel);
						} catch (final Throwable e) {
							socket = btManager.connectSocket(transfer.device, BtConstants.OBEX_OBJECT_PUSH_UUID);
						}
					} catch (Throwable e) {
						// When even the fallback fails, the loop ends at once and the remaining
						// candidates are not tried.
						break;
					}
					
					// Connect the socket
					try {
						final FillerThread thread;
						final boolean ready, hanged;
						Throwable error;
						
						// The socket connects on a FillerThread while this thread waits up to 20 s
						// on its monitor; done, error and finished tell the result apart from a
						// hang.
						thread = new FillerThread(socket, null);
						synchronized (thread) {
							thread.start();
							thread.wait(20000L);
						}
						ready = thread.done.get();
						error = thread.error.get();
						hanged = !thread.finished.get();
						
						// A hang or a failure closes the socket and moves to the next candidate; a
						// failure also cancels any pairing prompt for the device.
						if (hanged) throw new Exception("Socket is hanged...");
						if (!ready) {
							pairingHandler.postPairingCancel(transfer.device);
							if (error == null) error = new Exception("False!");
							throw error;
						}
					} catch (Throwable e) {
						closeSocket(socket);
						continue;
					}
					
					// Connect the OBEX layer
					PlainObexConnection obex = null;
					try {
						final FillerThread thread;
						final boolean proc;
						final Throwable error;
						
						// The OBEX session is opened the same way, with the same 20 s limit.
						obex = new PlainObexConnection();
						thread = new FillerThread(socket, obex);
						synchronized (thread) {
							thread.start();
							thread.wait(20000L);
						}
						proc = thread.done.get();
						error = thread.error.get();
						if (!thread.finished.get())
							throw new Exception("OBEX layer is hanged...");
						if (!proc)
							throw error;
						success = true;
					} catch (final Throwable e) {
						// After an OBEX failure success stays false, so the loop goes on to the
						// next candidate.
						closeSocket(socket);
					}
					
					if (success) {
						// A channel found without search help and not from the store is saved;
						// with an invalid record channel the socket's own channel id is stored.
						if (!known && !record.cached) {
							portStore.putPort(transfer.device, BtConstants.OBEX_OBJECT_PUSH_UUID, (HexCodec.isValidChannel(record.channel) ? record.channel : socket.getChannelId()));
						}
						// The connection is handed to transfer, where startTransfer uses it and
						// resetConnection or onExportError close it.
						transfer.transport = obex;
						transfer.task = socket;
						break;
					}
				}
				
				// Notify about tasks
				if ((!known) && (!allow.isEmpty())) {
					// The dialog closes whether or not a connection was made.
					sendWhat(0x000000B2);
				}
				
				// Fail if all the ports are bad
				if (!success) {
					// warn is true only when at least one candidate was tried.
					sendWhatWith(0x00000011, ((allow.isEmpty()) ? false : true));
					return;
				}
				sendWhat(0x00000012);
				
				// Create files list from the passed contacts
				if (!TransferRegistry.contains(12816) && hasContactExtra()) {
					// Contacts are exported here, after connecting, only when no list is
					// registered yet.
					try {
						// Load info
						final int[] ids = getIntent().getIntArrayExtra("it.medieval.contacts.EXTRA_CONTACT_IDS");
						final boolean oneForEach, singleAsFiles, vcardPhoto, vcardAllChars, vcardReplacePlus;
						
						// Defaults: one shared file, photos kept, all characters kept, '+' left as
						// is.
						oneForEach = getIntent().getBooleanExtra("it.medieval.contacts.EXTRA_CONTACT_1OX", true);
						vcardPhoto = getIntent().getBooleanExtra("it.medieval.contacts.EXTRA_CONTACT_IMG", true);
						vcardAllChars = getIntent().getBooleanExtra("it.medieval.contacts.EXTRA_CONTACT_CHR", true);
						vcardReplacePlus = getIntent().getBooleanExtra("it.medieval.contacts.EXTRA_CONTACT_REP", false);
						// Despite its name, oneForEach true writes every contact into
						// tempFiles[0]; singleAsFiles gives one file per contact.
						singleAsFiles = !oneForEach;
						
						// Create temporary files list
						createTempFiles(oneForEach ? 1 : ids.length);
						
						// Export contacts by the contacts contract
						if (SdkVersion.isAtLeastApi5()) {
							// From API 5 the contacts are read as vCards through their lookup
							// keys.
							final int cnt;
							final String[] lookups;
							final Cursor cursor;
							final ContentResolver cr;
							final byte[] buf;
							OutputStream os;
							InputStream is;
							
							// Get the lookup keys
							cnt = ids.length;
							lookups = new String[cnt];
							cr = getContentResolver();
							// Rows come back sorted by display name, so the lookups follow that
							// order rather than the order of ids; ids without a row leave null
							// entries at the end, which are skipped.
							cursor = cr.query(ContactsUris.contactsUri, new String[] { "lookup" }, "_id IN " + formatIdList(ids), null, "display_name COLLATE LOCALIZED ASC");
							
							final int idx = cursor.getColumnIndex("lookup");
							if (cursor.moveToFirst()) {
								int pos = 0;
								
								do {
									lookups[pos++] = cursor.getString(idx);
								} while (cursor.moveToNext());
							}
							cursor.close();
							
							//
							buf = new byte[4096];
							os = null;
							is = null;
							try {
								int fileIdx;
								
								// In the shared-file case one stream stays open for all contacts.
								if (oneForEach) os = new FileOutputStream(tempFiles[0]);
								
								// Do export
								fileIdx = 0;
								for (int i = 0; i < cnt; i++) {
									final String lookup;
									
									is = null;
									lookup = lookups[i];
									if (lookup != null) {
										// fileIdx counts only written contacts, so files stay in
										// sequence.
										if (singleAsFiles) os = new FileOutputStream(tempFiles[fileIdx]);
										
										is = cr.openInputStream(Uri.withAppendedPath(ContactsUris.vcardUri, lookup));
										// Each contact's vCard is filtered by copyVcard according
										// to the intent options.
										copyVcard(is, os, buf, vcardPhoto, vcardAllChars, vcardReplacePlus);
										fileIdx++;
										is.close();
										
										//
										if (singleAsFiles && (os != null)) {
											is = null;
											os.flush();
											os.close();
											os = null;
										}
									}
								}
							} catch (Throwable e) {
								// Open streams are closed before the failure is passed on to the
								// outer catch.
								if (is != null) is.close();
								if (os != null) {
									os.flush();
									os.close();
								}
								throw e;
							}
							// Closes the shared stream after the last contact.
							if (os != null) {
								os.flush();
								os.close();
							}
						}
						
						// Export contacts by the old API
						if (SdkVersion.isAtLeastApi5(SdkVersion.SdkComparison.BEFORE)) {
							// Before API 5 the older exporter writes either one file per id or all
							// ids into one file.
							if (singleAsFiles) {
								for (int i = 0; i < ids.length; i++) {
									exportLegacy(new FileOutputStream(tempFiles[i]), new int[] { ids[i] }, vcardPhoto, !vcardAllChars, vcardReplacePlus);
								}
							} else {
								exportLegacy(new FileOutputStream(tempFiles[0]), ids, vcardPhoto, !vcardAllChars, vcardReplacePlus);
							}
						}
						
						// Add the vcards to transfer list
						final FileListing list = new FileListing(ContentType.getInstance(), null);
						// Every temp file is listed as a vCard and registered for startTransfer.
						for (File file : tempFiles) {
							addSendFileWithType(list, file.getPath(), ArchiveType.VCARD);
						}
						
						TransferRegistry.putEntry(12816, list);
					} catch (Throwable e) {
						// A failed export deletes the temp files and reports through the error
						// message.
						deleteTempFiles();
						sendWhatWith(0x00000013, e);
						return;
					}
				}
				
				// Notify about ready state
				sendWhat(0x00000014);
			} catch (Throwable e) {
				// Any other failure in the worker is reported the same way.
				sendWhatWith(0x00000013, e);
			} finally {
				// Releases the lock taken at the start of run, on every path.
				WakeLockManager.releaseLock();
			}
		}
	}
	
	// Pairing dialogs
	private final class PairingHandler extends MessageHandler {
		/**
		 * Shows and cancels pairing prompts on the main thread. Message code 12816 only travels
		 * through this handler.
		 */
		private PairingHandler() {}
		
		// Show the pairing request
		public final void postPairingRequest(BluetoothDevice d, int variant, int key) {
			// The ints are boxed into an Object array and cast back in handleMessage.
			sendWhatWith(291, new Object[] { d, variant, key });
		}
		
		// Cancel the pairing request
		public final void postPairingCancel(BluetoothDevice d) {
			sendWhatWith(12816, d);
		}
		
		// Handle the message
		@Override
		public final void handleMessage(Message msg) {
			// A message without data is ignored.
			if (msg.what == 291) {
				final Object data = msg.obj;
				
				if (data != null) {
					final Object[] array = (Object[])data;
					
					DeviceEventNotifier.showPairingRequest(ASend.this, (BluetoothDevice)array[0], (Integer)array[1], (Integer)array[2]);
				}
			}
			if (msg.what == 12816) {
				final Object data = msg.obj;
				
				if (data != null) {
					DeviceEventNotifier.cancelPairingRequest((BluetoothDevice)data);
				}
			}
		}
	}
	//
	
	// Bluetooth on/off notifications
	private final class UiHandler extends MessageHandler {
		/**
		 * Created on the main thread in onCreate, so the Bluetooth state reactions run there.
		 */
		private UiHandler() {}
		
		public final void postBluetoothOff() { sendWhat(0x00001111); }
		
		public final void postBluetoothOn() { sendWhat(0x00002222); }
		
		// Handle the message
		@Override
		public final void handleMessage(Message msg) {
			// Bluetooth off: ask to turn it on, close menus and disable the list.
			if (msg.what == 0x00001111) {
				promptEnableBt();
				closeOptions();
				deviceList.setEnabled(false);
			}
			// Bluetooth on: close the wait dialog from request 4099 and enable the list.
			if (msg.what == 0x00002222) {
				closeOptions();
				deviceList.setEnabled(true);
				if (btDialog != null) {
					try {
						btDialog.dismiss();
					} catch (Throwable e) { /* Do nothing */ }
					btDialog = null;
				}
				// Group 2 is collapsed, refreshed from the adapter, and expanded again only when
				// it holds devices.
				deviceList.collapseGroup(2);
				DeviceRegistry.refreshDevices(btManager);
				if (!DeviceRegistry.getInstance().isListEmpty(2)) {
					deviceList.expandGroup(2);
				}
			}
		}
	}
	//
	
	// Ad status notifier
	private final class AdHandler extends MessageHandler {
		/**
		 * Created only when the banner was visible in onCreate; callers check it for null.
		 */
		private AdHandler() {}
		
		// Show the ads
		public final void showAds() { sendWhat(0x00BAE4C9); }
		
		// Handle the message
		@Override
		public final void handleMessage(Message msg) {
			// Shows both ads, loads a new banner ad, and clears adPending so that isAdHidden
			// checks count again.
			if (msg.what == 0x00BAE4C9) {
				if (forcedAd != null) {
					forcedAd.setVisibility(View.VISIBLE);
				}
				if (normalAd != null) {
					normalAd.setVisibility(View.VISIBLE);
					removeAdListener();
				}
				adPending = false;
			}
		}
	}
	//
	
	// Message helper
	private class MessageHandler extends Handler {
		/**
		 * Every subclass is created on the main thread, and the no-argument Handler constructor
		 * binds to that thread's looper, so messages sent from any thread are handled on the main
		 * thread.
		 */
		protected final void sendWhat(int what) { sendWhatWith(what, null); }
		
		protected final void sendWhatWith(int what, Object o) {
			Message msg;
			
			// Message.obtain(this) reuses a pooled message and sets this handler as its target.
			msg = Message.obtain(this);
			msg.what = what;
			msg.obj = o;
			sendMessage(msg);
		}
	}
	//
	
	// Show the forced ad when the normal one fails
	private final class AdEventsListener extends AdListener {
		/**
		 * The fallback ad appears only when the banner fails and is hidden again once one loads;
		 * INVISIBLE keeps its layout space.
		 */
		@Override
		public final void onAdFailedToLoad(LoadAdError error) {
			if (forcedAd != null) {
				forcedAd.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		public final void onAdLoaded() {
			if (forcedAd != null) {
				forcedAd.setVisibility(View.INVISIBLE);
			}
		}
	}
	//
}
