/*
 * Drives a home-screen widget whose four buttons toggle Bluetooth, discoverability and the FTP and
 * OPP server services, each shown with a status LED. Every button sends a broadcast back to this
 * provider carrying a numeric code in its data URI. onReceive debounces it, may detour through a
 * permission activity, then runs the matching action, while Bluetooth state and scan-mode
 * broadcasts redraw the LEDs. State is kept in static fields shared by every instance: the cached
 * Bluetooth service, an initialization flag, a weak application context for permission callbacks,
 * per-button press times and whether a runtime receiver is registered. Each redraw builds a fresh
 * RemoteViews and pushes it to all instances of the widget.
 */
package it.medieval.blueftp;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.RemoteViews;

import app.bluetooth2.BluetoothController;
import app.bluetooth2.BluetoothService;
import discoverable.DiscoverableController;
import app.ftp.FtpSettings;
import app.opp.server.OppPreferences;
import app.support.AppSettings;
import app.transfer.ForegroundPolicy;

import it.medieval.blueftp.bluetooth_servers.ftp_server.FTP_Service;
import it.medieval.blueftp.bluetooth_servers.opp_server.OPP_Service;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class WPanel extends AppWidgetProvider implements Permissions.PermissionCallback {
	/**
	 * Used for getAppWidgetIds, for updateAppWidget on every instance and for the pin request.
	 */
	private static final ComponentName componentName = new ComponentName("it.medieval.blueftp", WPanel.class.getName()); 
	private static final AtomicReference<BluetoothService> bluetoothRef = new AtomicReference<BluetoothService>();
	/**
	 * Null means never initialized, false means reset by onDisabled, true means initBluetooth ran;
	 * ensureInitialized acts only on null, so after onDisabled only onEnabled brings it back.
	 */
	private static final AtomicReference<Boolean> initialized = new AtomicReference<Boolean>();
	/**
	 * Permission results arrive without a context, so the last application context seen is kept
	 * here, weakly held.
	 */
	private static final AtomicReference<WeakReference<Context>> contextRef = new AtomicReference<WeakReference<Context>>();
	/**
	 * Last accepted press per button code, in elapsedRealtime milliseconds.
	 */
	private static final Hashtable<Integer, Long> lastPressTimes = new Hashtable<Integer, Long>();
	private static final AtomicBoolean receiverRegistered = new AtomicBoolean();
	
	private final boolean unregisterReceiver(Context context) {
		try {
			if (context != null) {
				context = context.getApplicationContext();
				if (context != null) {
					context.unregisterReceiver(this);
					return true;
				}
			}
			return false;
		}
		catch (Throwable thr) {
			return false;
		}
	}
	
	private static final void setButtonEnabled(RemoteViews rv, int buttonId, boolean enabled) {
		rv.setBoolean(buttonId, "setEnabled", enabled);
		// A disabled button is drawn at about half opacity, 0x7f out of 0xff.
		rv.setInt(buttonId, "setImageAlpha", enabled ? 0xff : 0x7f);
	}

	private static final RemoteViews buildViews(Context context) {
		final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_panel);
	
		// Tints the button images only below API 21.
		if (SdkVersion.isAtLeastApi21(SdkVersion.SdkComparison.BEFORE)) {
			rv.setInt(R.id.widget_btn_blue, "setColorFilter", 0xff221c35);
			rv.setInt(R.id.widget_btn_disc, "setColorFilter", 0xff221c35);
			rv.setInt(R.id.widget_btn_ftp, "setColorFilter", 0xff221c35);
			rv.setInt(R.id.widget_btn_opp, "setColorFilter", 0xff221c35);
		}

		// The code is both the PendingIntent request code and part of the data URI, so the four
		// intents stay distinct and none replaces another.
		rv.setOnClickPendingIntent(R.id.widget_btn_blue, buildPendingIntent(context, 17));
		rv.setOnClickPendingIntent(R.id.widget_btn_disc, buildPendingIntent(context, 34));
		rv.setOnClickPendingIntent(R.id.widget_btn_ftp, buildPendingIntent(context, 51));
		rv.setOnClickPendingIntent(R.id.widget_btn_opp, buildPendingIntent(context, 68));
		
		return rv;
	}

	private static final int[] getWidgetIds(Context context) {
		try {
			AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			return mgr.getAppWidgetIds(componentName);
		}
		catch (Throwable thr) {
			return null;
		}
	}

	private static final void resetState(Context context) {
		// Set to false rather than null, so ensureInitialized does not register the controller
		// again on a stray broadcast.
		initialized.set(false);

		try {
			bluetoothRef.set(null);
			BluetoothController.unregister(context);
		}
		catch (Throwable thr) {
		}
	}

	private static final void initBluetooth(Context context) {
		try {
			BluetoothController.register(context);
			BluetoothService ble = BluetoothController.getHardware();
			bluetoothRef.set(ble);
		}
		catch (Throwable thr) {
		}
		// Marked initialized even when registration threw; bluetoothRef may then be null, and
		// onReceive ignores every broadcast.
		initialized.set(true);
	}

	private static final int ledForState(int newState) {
		// 0 = off, 1 = turning on, 2 = on, 3 = turning off
		switch (newState) {
			case 0: 	return R.drawable.widget_led_off;
			case 3: 	return R.drawable.widget_led_mid;
			case 1: 	return R.drawable.widget_led_mid;
			case 2:	 	return R.drawable.widget_led_on;
		}
		// Unmatched values, such as -1 from getStateSafe, show the neutral LED.
		return R.drawable.widget_led_null;
	}

	private static final int ledForDiscoverable(Boolean enabled) {
		if (enabled == null) return R.drawable.widget_led_null;
		return enabled.booleanValue() ? R.drawable.widget_led_on : R.drawable.widget_led_off;
	}
	
	private static final boolean isBluetoothAvailable() {
		return bluetoothRef.get() != null;
	}

	private static final int getBluetoothState() throws IllegalAccessException {
		return bluetoothRef.get().getState();
	}

	/**
	 * Maps adapter broadcast constants to the indices ledForState understands; e.g.
	 * STATE_TURNING_ON becomes 1 and shows the mid LED, and any other value gives null, making
	 * fillViews query the adapter.
	 */
	private static final Integer bluetoothStateToIndex(int newState) {
		switch (newState) {
			case BluetoothAdapter.STATE_OFF: 			return 0;
			case BluetoothAdapter.STATE_TURNING_OFF: 	return 3;
			case BluetoothAdapter.STATE_TURNING_ON: 	return 1;
			case BluetoothAdapter.STATE_ON:	 			return 2;
		}
		return null;
	}
	
	private static final Boolean readDiscoverableState() throws IllegalAccessException {
		int mode = bluetoothRef.get().getScanMode();

		// Raw mode values are compared; anything unmatched gives null, which shows the neutral LED
		// and leaves discoverability unchanged in toggleDiscoverable.
		if (mode == 3) return new Boolean(true);
		if ((mode == 0) || (mode == 1)) return new Boolean(false);
		
		return null;
	}
	
	private static final Boolean scanModeToEnabled(int mode) {
		if ((mode == BluetoothAdapter.SCAN_MODE_NONE) || (mode == BluetoothAdapter.SCAN_MODE_CONNECTABLE)) return Boolean.FALSE;
		if (mode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) return Boolean.TRUE;
		// A missing extra (-1) also gives null, so fillViews reads the scan mode from the adapter.
		return null;
	}	
	
	private static final void toggleFtpService(Context context) {
		if (context == null) return;
		
		// Direction follows the running flag; a failure either way shows the same error dialog.
		if (!FtpSettings.isServerRunning()) {
			if (!FTP_Service.start(context, true, ForegroundPolicy.OFF)) {
				MessageBox.showDialog(context, R.string.ftp_name, R.string.cfg_ftp_enabled_summary, R.drawable.mbox_error);
			}
		}
		else {
			if (!FTP_Service.stop(context)) {
				MessageBox.showDialog(context, R.string.ftp_name, R.string.cfg_ftp_enabled_summary, R.drawable.mbox_error);
			}
		}
	}
	
	private static final void toggleOppService(Context context) {
		if (context == null) return;
		
		if (!OppPreferences.isServiceRunning()) {
			if (!OPP_Service.start(context, true, ForegroundPolicy.OFF)) {
				MessageBox.showDialog(context, R.string.opp_name, R.string.cfg_opp_enabled_summary, R.drawable.mbox_error);
			}
		}
		else {
			if (!OPP_Service.stop(context)) {
				MessageBox.showDialog(context, R.string.opp_name, R.string.cfg_opp_enabled_summary, R.drawable.mbox_error);
			}
		}
	}
	
	private static final void enableOrDisableBluetooth() throws Exception {
		int curstate = getBluetoothState();
		
		// Compared against the raw state value returned by getState; 0 and 2 are acted on and
		// every other value does nothing. setScanMode(on, key) switches the adapter itself.
		if (curstate == 0) {
			if (!bluetoothRef.get().setEnabled(true, 3)) {
				throw new Exception("Can't enable BT by a code call.");
			}
		}
		
		if (curstate == 2) {
			if (!bluetoothRef.get().setEnabled(false, 3)) {
				throw new Exception("Can't disable BT by a code call.");
			}
		}
	}

	private static final void toggleDiscoverable(Context context) throws IllegalAccessException {
		if (context == null) return;
		 
		// Only acts when getState reports 2; in any other state the click does nothing.
		if (getBluetoothState() != 2) return;
		Boolean state = readDiscoverableState();
		// Inverts the current mode.
		if (state != null) DiscoverableController.setDiscoverable(context, !state);
	}
	
	
	private static final Boolean readDiscoverableSafe() {
		try {
			return readDiscoverableState();
		}
		catch (SecurityException ex) {
			return Boolean.FALSE;
		}
		catch (Throwable thr) {
			return null;
		}
	}
	
	private static final int getStateSafe() {
		try {
			return getBluetoothState();
		}
		catch (Throwable thr) {
			// -1 matches no state case, so the Bluetooth LED turns neutral and the discoverable
			// button is disabled.
			return -1;
		}
	}

	private static final void fillViews(RemoteViews rv, Integer curstate, Boolean discoverable) {
		if (isBluetoothAvailable()) {
			int btstate;
			if (curstate != null) btstate = curstate.intValue();
			else btstate = getStateSafe();
			
			rv.setImageViewResource(R.id.widget_img_blue, ledForState(btstate));
			if (SdkVersion.isAtLeastApi33()) {
				// On API 33 and up the Bluetooth button stays clickable only while the state is 0.
				setButtonEnabled(rv, R.id.widget_btn_blue, btstate == 0);
			}
			
			if (btstate == 2) {
				Boolean disc;
				if (discoverable != null) disc = discoverable;
				else disc = readDiscoverableSafe();
				
				rv.setImageViewResource(R.id.widget_img_disc, ledForDiscoverable(disc));
				setButtonEnabled(rv, R.id.widget_btn_disc, true);
			}
			else if ((btstate == 0) || ((btstate != 1) && (btstate != 3))) {
				rv.setImageViewResource(R.id.widget_img_disc, R.drawable.widget_led_null);
				setButtonEnabled(rv, R.id.widget_btn_disc, false);
			}
		
			rv.setImageViewResource(R.id.widget_img_ftp, FtpSettings.isServerRunning() ? R.drawable.widget_led_on : R.drawable.widget_led_off);
			rv.setImageViewResource(R.id.widget_img_opp, !OppPreferences.isServiceRunning() ? R.drawable.widget_led_off : R.drawable.widget_led_on);
		}
		else {
			rv.setImageViewResource(R.id.widget_img_blue, R.drawable.widget_led_null);
			rv.setImageViewResource(R.id.widget_img_disc, R.drawable.widget_led_null);
			rv.setImageViewResource(R.id.widget_img_ftp, R.drawable.widget_led_null);
			rv.setImageViewResource(R.id.widget_img_opp, R.drawable.widget_led_null);
		}
	}

	private static final void updateWidget(Context context, Integer newstate, Boolean discoverable, AppWidgetManager mgr) {
		RemoteViews rv = buildViews(context);
		fillViews(rv, newstate, discoverable);
		// onReceive passes no manager and one is fetched here; onUpdate passes its own.
		if (mgr == null) mgr = AppWidgetManager.getInstance(context);
		mgr.updateAppWidget(componentName, rv);
	}

	private static final PendingIntent buildPendingIntent(Context context, int senderCode) {
		Intent intent = buildActionIntent(context, senderCode);
		// PendingIntent mutability must be stated from API 31; immutable suffices since nothing is
		// filled in later.
		return PendingIntent.getBroadcast(context, senderCode, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	private static final Intent buildActionIntent(Context context, int senderCode) {
		// CATEGORY_ALTERNATIVE is the marker onReceive uses to tell button and refresh intents
		// from the system's own update and adapter broadcasts.
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.setClass(context, WPanel.class);
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		intent.setData(Uri.parse("custom:" + senderCode));
		return intent;
	}
	
	private static final void ensureInitialized(Context context) {
		if (initialized.get() == null) {
			int[] widgets = getWidgetIds(context);
			// Initializes only when at least one widget instance exists.
			if ((widgets != null) && (widgets.length > 0)) {
				initBluetooth(context);
			}
		}
	}
	
	private static final Context getContext() {
		WeakReference<Context> refContext = contextRef.get();
		if (refContext != null) return refContext.get();
		return null;
	}
	
	private final boolean registerReceiver(Context context) {
		try {
			if (context != null) {
				context = context.getApplicationContext();
				if (context != null) {
					IntentFilter filter = new IntentFilter();
					filter.addAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
					filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
					filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
					
					// From API 33 a runtime receiver must say who may reach it; API 34 refuses it
					// otherwise. The system's broadcasts still reach a not exported one.
					if (SdkVersion.isAtLeastApi33()) context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
					else context.registerReceiver(this, filter);
					return true;
				}
			}
			return false;
		}
		catch (Throwable thr) {
			return false;
		}
	}

	private final void registerIfNeeded(Context context) {
		if (context != null) {
			try {
				context = context.getApplicationContext();
				// Stored for onRequestPermissionsResult, which receives no context of its own.
				contextRef.set(new WeakReference<Context>(context));
			}
			catch (Throwable thr) {
			}
		}

		if (SdkVersion.isAtLeastApi26()) {
			// The lock keeps check and registration together; the flag is set only on success, so
			// a failed registration is retried on the next broadcast.
			synchronized (receiverRegistered) {
				if ((receiverRegistered.get() == false) && (registerReceiver(context) == true)) {
					receiverRegistered.set(true);
				}
			}
		}
	}
	
	private final void unregisterIfNeeded(Context context) {
		if (SdkVersion.isAtLeastApi26()) {
			synchronized (receiverRegistered) {
				if ((receiverRegistered.get() == true) && (unregisterReceiver(context) == true)) {
					receiverRegistered.set(false);
				}
			}
		}

		// Cleared even if unregistering failed, so permission callbacks after this find no
		// context.
		WeakReference<Context> refContext = contextRef.getAndSet(null);
		if (refContext != null) refContext.clear();
	}

	public static final void requestUpdate(Context context) {
		try {
			// Code 0xff asks only for a redraw; onReceive skips debounce and the permission check
			// for it.
			context.sendBroadcast(buildActionIntent(context, 0xff));
		}
		catch (Throwable thr) {
		}
	}
	
	/**
	 * Offers to put the widget on the home screen (API 26 and above, when the launcher can pin it).
	 */
	public static final void show(Context context) {
		try {
			AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			if (mgr.isRequestPinAppWidgetSupported()) mgr.requestPinAppWidget(componentName, null, null);
		}
		catch (Throwable thr) {
		}
	}
		
	@Override
	public final void onDisabled(Context context) {
		unregisterIfNeeded(context);
		super.onDisabled(context);
		
		// The last widget was removed, so press history and the Bluetooth registration are
		// dropped.
		lastPressTimes.clear();
		resetState(context);
	}
	
	@Override
	public final void onEnabled(Context context) {
		registerIfNeeded(context);
		super.onEnabled(context);
		
		lastPressTimes.clear();
		// The first widget was added; initializes unconditionally, even after a reset left the
		// flag false.
		initBluetooth(context);
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		registerIfNeeded(context);
		super.onReceive(context, intent);

		ensureInitialized(context);
		// Without a Bluetooth service and a completed initialization every broadcast is ignored,
		// refresh requests included.
		if ((!isBluetoothAvailable()) || (initialized.get() != Boolean.TRUE)) return;

		if (intent.hasCategory(Intent.CATEGORY_ALTERNATIVE)) {
			// The data URI "custom:51" has scheme-specific part "51", which parses to 51.
			int senderCode = Integer.parseInt(intent.getData().getSchemeSpecificPart());
			
			if (senderCode != 0xff) {
				final Hashtable<Integer, Long> pushes = lastPressTimes;
				final long TOLERANCE = (1000L + 250L);
				
				Long pushed = pushes.get(senderCode);
				long current = SystemClock.elapsedRealtime();
				// A press within 1250 ms of the last accepted one is dropped without updating the
				// time; accepted at 10,000, a press at 11,100 is ignored and one at 11,300 goes
				// through.
				if ((pushed != null) && ((current - pushed) <= TOLERANCE)) return;
				pushes.put(senderCode, current);
			}
			
			if (senderCode != 0xff) {
				// On API 23 and up, when APermission says permissions are needed and the intent
				// carries no true callback flag, the click is handed to that activity along with
				// the original intent and dropped here.
				if ((SdkVersion.isAtLeastApi23()) && (!intent.getBooleanExtra("it.medieval.permission.EXTRA_CALLBACK", false)) 
						&& (APermission.shouldRequestPermissions(context, false))) {
					try {
						Intent activityIntent = new Intent(context.getApplicationContext(), APermission.class);
						activityIntent.putExtra("it.medieval.permission.EXTRA_CALLBACK", intent);
						// Starting an activity from a non-activity context needs a new task.
						activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.getApplicationContext().startActivity(activityIntent);	
					}
					catch (Throwable thr) {
					}
					return;
				}
			}
			
			switch (senderCode) {
				case 17:
					try {
						if (SdkVersion.isAtLeastApi33()) {
							// On API 33 and up the direct toggle is never tried; the thrown
							// SecurityException routes the click to the permission request, whose
							// result for code 256 calls DiscoverableController.enable.
							throw new SecurityException();
						}
						enableOrDisableBluetooth();
					}
					catch (SecurityException ex) {
						// The result comes back to onRequestPermissionsResult of this instance
						// under code 256.
						Permissions.requestPermissions(context.getApplicationContext(), this, 256, Permissions.PERMISSIONS_BT);
					}
					catch (Throwable thr) {
						if (context != null) {
							MessageBox.showToastText(context, context.getString(R.string.bt_enabling_message), thr.getMessage(), R.drawable.mbox_error);
						}
					}
					return;
					
				case 34:
					try {
						toggleDiscoverable(context);
					}
					catch (SecurityException ex) {
						Permissions.requestPermissions(context.getApplicationContext(), this, 512, Permissions.PERMISSIONS_BT);
					}
					catch (Throwable thr) {
						if (context != null) {
							MessageBox.showToastText(context, context.getString(R.string.menu_common_discover), thr.getMessage(), R.drawable.mbox_error);
						}
					}
					return;
					
				case 51:
					if (SdkVersion.isAtLeastApi33()) {
						// On API 33 and up the FTP toggle always goes through a permission
						// request, code 819, and runs from onRequestPermissionsResult.
						Permissions.requestPermissions(context.getApplicationContext(), this, 819, Permissions.SERVICE_PERMISSIONS);
					}
					else toggleFtpService(context);
					return;
					
				case 68:
					if (SdkVersion.isAtLeastApi33()) {
						// Same for OPP under code 1092.
						Permissions.requestPermissions(context.getApplicationContext(), this, 1092, Permissions.SERVICE_PERMISSIONS);
					}
					else toggleOppService(context);
					return;
				
				case 0xff:
					updateWidget(context, null, null, null);
					return;
			}
		}
		else {
			final String action = intent.getAction();
			
			if (action == null) return;
			else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// A missing or unknown state gives null, so fillViews reads the state from the
				// adapter.
				Integer newState = bluetoothStateToIndex(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1));
				updateWidget(context, newState, null, null);
			}
			else if (action.equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)) {
				int newMode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1);
				Boolean discoverable = scanModeToEnabled(newMode);
				updateWidget(context, null, discoverable, null);
			}
		}
	}
	
	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 256, 512, 819 and 1092 match the ones passed to
		// Permissions.requestPermissions in onReceive. The two service codes proceed even when the
		// permissions are denied.
		AppSettings results = new AppSettings(requestCode, permissions, grantResults);
		// May be null once the weak reference is cleared; the toggle methods then return without
		// acting, and error toasts are skipped.
		Context context = getContext();
		
		if (results.matchesRequest(256/*BLUETOOTH_PERMISSIONS*/) && results.allGranted()) {
			try {
				if (SdkVersion.isAtLeastApi33()) {
					DiscoverableController.enable(context);
				}
				else enableOrDisableBluetooth();
			}
			catch (Throwable thr) {
				if (context != null) {
					MessageBox.showToastText(context, context.getString(R.string.bt_enabling_message), thr.getMessage(), R.drawable.mbox_error);
				}
			}			
		}
		
		if (results.matchesRequest(512/*BLUETOOTH_PERMISSIONS*/) && results.allGranted()) {
			try {
				toggleDiscoverable(context);
			}
			catch (Throwable thr) {
				if (context != null) {
					MessageBox.showToastText(context, context.getString(R.string.menu_common_discover), thr.getMessage(), R.drawable.mbox_error);
				}
			}
		}
		
		if (results.matchesRequest(819/*SERVICE_PERMISSIONS*/)) toggleFtpService(context);
		if (results.matchesRequest(1092/*SERVICE_PERMISSIONS*/)) toggleOppService(context);
	}
	
	@Override
	public final void onUpdate(Context context, AppWidgetManager mgr, int[] widgetIds) {
		registerIfNeeded(context);
		super.onUpdate(context, mgr, widgetIds);

		// Initializes here only when it has never happened; after a reset only onEnabled does it.
		if ((initialized.get() == null) && (widgetIds != null) && (widgetIds.length > 0)) {
			initBluetooth(context);
		}
		
		// Redraws with the manager the system passed in.
		updateWidget(context, null, null, mgr);
	}
}
