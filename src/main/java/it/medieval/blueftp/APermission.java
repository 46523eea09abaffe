/*
 * Lets the user grant the storage, Bluetooth and notification permission groups, one at a time or
 * all together. Each row shows a request button until granted, and then a check icon instead. On
 * every start and after each permission result, checkAndFinish checks everything again and
 * refreshes the rows. It restarts the OPP and FTP services when the required groups are held. It
 * finishes with RESULT_OK once storage and Bluetooth are granted and a result is expected.
 * Launched with ACTION_VIEW, the activity expects no result and hides the continue button. A
 * callback intent taken from the launching intent is broadcast, as a copy, when the activity
 * pauses while finishing. shouldRequestPermissions lets callers decide whether to open this
 * screen.
 */
package it.medieval.blueftp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import app.support.LocaleManager;

import it.medieval.blueftp.bluetooth_servers.ftp_server.FTP_Service;
import it.medieval.blueftp.bluetooth_servers.opp_server.OPP_Service;

// ==================================================================================================

public final class APermission
extends
	Activity
implements
	View.OnClickListener,
	Permissions.PermissionCallback
{
// =================
// private variables
// =================
	
	private LocaleManager localeManager;
	/**
	 * Read from the launching intent's extra. Only a copy with an added flag is sent, in onPause.
	 */
	private Intent callbackIntent;
	/**
	 * False only when launched with ACTION_VIEW. In that case granting everything never
	 * auto-finishes the activity and the continue button is removed.
	 */
	private boolean resultExpected;

	/**
	 * Each permission row pairs a request button with an icon, and the set*State methods show
	 * exactly one of the two.
	 */
	private Button fsButton;
	private ImageView fsIcon;
	private Button btButton;
	private ImageView btIcon;
	private Button snButton;
	private ImageView snIcon;
	private Button allButton;
	private ImageView allIcon;
	private Button continueButton;

	/**
	 * Cached by the check*Granted methods and read by checkAndFinish right after checkAllGranted
	 * refreshes them.
	 */
	private boolean fsGranted;
	private boolean btGranted;
	private boolean snGranted;

// ======================
// private static methods
// ======================

	private static final boolean hasBluetoothPermission(final Context context)
	{
		// True only if every permission in the Bluetooth group reports PERMISSION_GRANTED.
		return Permissions.allGranted(Permissions.checkPermissions(context, Permissions.PERMISSIONS_BT), PackageManager.PERMISSION_GRANTED);
	}

	private static final boolean hasStoragePermission(final Context context)
	{
		return Permissions.allGranted(Permissions.checkPermissions(context, Permissions.PERMISSIONS_FS), PackageManager.PERMISSION_GRANTED);
	}

	private static final boolean hasNotificationPermission(final Context context)
	{
		return Permissions.allGranted(Permissions.checkPermissions(context, Permissions.PERMISSIONS_SN), PackageManager.PERMISSION_GRANTED);
	}

// ======================
// support methods of this activity
// ======================

	private final void checkAndFinish()
	{
		// This runs first because it refreshes fsGranted and btGranted, which the condition below
		// reads.
		final boolean allGranted = checkAllGranted();
		// The services start once storage is granted. On API 30 and below Bluetooth need not be
		// granted; on later versions it must be. The notification permission plays no part here.
		if (fsGranted == true && (SdkVersion.isAtLeastApi30(SdkVersion.SdkComparison.BEFORE_OR_EQUAL) == true || btGranted != false))
		{
			// The services are restarted on every onStart and every permission result while the
			// condition holds, not only the first time.
			OPP_Service.restart(this);
			FTP_Service.restart(this);
		}

		// all conditions satisfied
		if (allGranted == true && resultExpected == true)
		{
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	private final void setAllState(final boolean granted)
	{
		// INVISIBLE rather than GONE keeps the row layout from shifting when the button and icon
		// swap.
		allButton.setVisibility(granted == true? View.INVISIBLE : View.VISIBLE);
		allIcon.setVisibility(granted == true? View.VISIBLE : View.INVISIBLE);
	}

	// the notification permission only affects the "all" state, not the returned result
	private final boolean checkAllGranted()
	{
		// The non-short-circuit & makes every check run, so each row is refreshed even when an
		// earlier group is denied. With &&, a missing storage grant would leave the Bluetooth row
		// stale.
		final boolean granted = checkFsGranted() & checkBtGranted();
		// The "all" row also needs the notification permission, but the value returned leaves it out.
		setAllState(granted & checkSnGranted());
		// Only storage and Bluetooth decide the returned value.
		return granted;
	}

	private final void setBtState(final boolean granted)
	{
		btButton.setVisibility(granted == true? View.INVISIBLE : View.VISIBLE);
		btIcon.setVisibility(granted == true? View.VISIBLE : View.INVISIBLE);
	}

	private final boolean checkBtGranted()
	{
		// The field is updated before the row so checkAndFinish sees the current value.
		btGranted = hasBluetoothPermission(this);
		setBtState(btGranted);
		return btGranted;
	}

	private final void setFsState(final boolean granted)
	{
		fsButton.setVisibility(granted == true? View.INVISIBLE : View.VISIBLE);
		fsIcon.setVisibility(granted == true? View.VISIBLE : View.INVISIBLE);
	}

	private final boolean checkFsGranted()
	{
		fsGranted = hasStoragePermission(this);
		setFsState(fsGranted);
		return fsGranted;
	}

	private final void setSnState(final boolean granted)
	{
		snButton.setVisibility(granted == true? View.INVISIBLE : View.VISIBLE);
		snIcon.setVisibility(granted == true? View.VISIBLE : View.INVISIBLE);
	}

	private final boolean checkSnGranted()
	{
		snGranted = hasNotificationPermission(this);
		setSnState(snGranted);
		return snGranted;
	}

// =============================
// public static implementations
// =============================

	public static final boolean shouldRequestPermissions(final Context context, final boolean sdk33)
	{
		// Without a context nothing can be checked, so the caller is told to request.
		if (context == null)
			return true;

		boolean allOk = hasStoragePermission(context) && hasBluetoothPermission(context);
		// The notification permission counts only when the caller asks for it and the device runs API 33
		// or later.
		if (allOk == true && sdk33 == true && SdkVersion.isAtLeastApi33() == true)
			allOk &= hasNotificationPermission(context);

		// Inverted, so true means at least one required group is still missing.
		return allOk == false;
	}

// =====================================
// implementations of ContextWrapper
// =====================================

	@Override
	protected final void attachBaseContext(final Context base)
	{
		// The manager keeps the raw base context, while the activity runs on the wrapped one.
		localeManager = new LocaleManager(base);
		super.attachBaseContext(LocaleManager.wrapContext(base));
	}

// =====================================
// implementations of View.OnClickListener
// =====================================

	@Override
	public final void onClick(final View button)
	{
		// Each request uses its own code, but onRequestPermissionsResult ignores the code and
		// simply rechecks everything.
		final int buttonId = button.getId();
		if (buttonId == R.id.aperm_continue)
			finish();
		else
		if (buttonId == R.id.aperm_fs_button)
			Permissions.requestPermissions(this, 2817, Permissions.PERMISSIONS_FS);
		else
		if (buttonId == R.id.aperm_bt_button)
			Permissions.requestPermissions(this, 2818, Permissions.PERMISSIONS_BT);
		else
		if (buttonId == R.id.aperm_sn_button)
		{
			// The notification permission exists only from API 33; on older versions the button does
			// nothing, and its row is also hidden in onCreate.
			if (SdkVersion.isAtLeastApi33() == true)
				Permissions.requestPermissions(this, 2819, Permissions.PERMISSIONS_SN);
		}
		else
		if (buttonId == R.id.aperm_all_button)
			Permissions.requestPermissionGroups(this, 3071, Permissions.PERMISSIONS_FS, Permissions.PERMISSIONS_BT, Permissions.PERMISSIONS_SN);
	}

// ================================
// implementations of Activity methods
// ================================

	@Override
	public final void onConfigurationChanged(final Configuration config)
	{
		super.onConfigurationChanged(config);
		localeManager.applyLocale(this, null);
	}

	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		// create and setup base activity
		ThemeUtils.applySavedTheme(this);
		super.onCreate(savedInstanceState);
		// The legacy theme needs the left-icon feature requested before setContentView, so the
		// icon can be drawn without an action bar.
		if (ThemeUtils.isLegacyTheme(this) == true)
			requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.permission);
		final ActionBar actionbar = getActionBar();
		if (actionbar != null)
		{
			actionbar.setLogo(R.drawable.icon);
			actionbar.setDisplayUseLogoEnabled(true);
			actionbar.setDisplayShowHomeEnabled(true);
		}
		else
			setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);

		final Intent currentIntent = getIntent();
		// Defaults to expecting a result. A null intent, or any action other than ACTION_VIEW,
		// keeps it that way.
		resultExpected = true;
		if (currentIntent != null)
		{
			callbackIntent = currentIntent.getParcelableExtra("it.medieval.permission.EXTRA_CALLBACK");
			if (Intent.ACTION_VIEW.equals(currentIntent.getAction()) == true)
				resultExpected = false;
		}

		// Before API 33 the notification permission row is removed from the layout.
		if (SdkVersion.isAtLeastApi33(SdkVersion.SdkComparison.BEFORE) == true)
		{
			// Both the label and the divider of the notification row are hidden.
			findViewById(R.id.aperm_sn_text).setVisibility(View.GONE);
			findViewById(R.id.aperm_sn_line).setVisibility(View.GONE);
		}

		// get view references
		fsButton = (Button)findViewById(R.id.aperm_fs_button);
		fsIcon = (ImageView)findViewById(R.id.aperm_fs_icon);
		btButton = (Button)findViewById(R.id.aperm_bt_button);
		btIcon = (ImageView)findViewById(R.id.aperm_bt_icon);
		snButton = (Button)findViewById(R.id.aperm_sn_button);
		snIcon = (ImageView)findViewById(R.id.aperm_sn_icon);
		allButton = (Button)findViewById(R.id.aperm_all_button);
		allIcon = (ImageView)findViewById(R.id.aperm_all_icon);
		continueButton = (Button)findViewById(R.id.aperm_continue);
		// set permissions buttons handler
		fsButton.setOnClickListener(this);
		btButton.setOnClickListener(this);
		// Before API 33 the notification button gets no listener, which matches its hidden row.
		if (SdkVersion.isAtLeastApi33() == true)
			snButton.setOnClickListener(this);
		allButton.setOnClickListener(this);
		// set continue button handler
		if (resultExpected == true)
			continueButton.setOnClickListener(this);
		else
			continueButton.setVisibility(View.GONE);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The broadcast happens only while finishing, not on an ordinary pause. The copy leaves
		// the stored callback intent unchanged.
		if (callbackIntent != null && isFinishing() != false)
		{
			final Intent intent = new Intent(callbackIntent);
			intent.putExtra("it.medieval.permission.EXTRA_CALLBACK", true);
			sendBroadcast(intent);
		}
	}

	@Override
	public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Any result, whether granted or denied, triggers a full recheck and may finish the
		// activity.
		checkAndFinish();
	}

	@Override
	protected final void onResume()
	{
		super.onResume();
		// The locale is applied again each time the activity returns to the foreground.
		localeManager.applyLocale(this, null);
	}

	@Override
	protected final void onStart()
	{
		super.onStart();
		// Checking on each start refreshes the rows when the activity becomes visible. If
		// everything is already granted and a result is expected, the activity finishes at once.
		checkAndFinish();
	}
}

// ==================================================================================================
