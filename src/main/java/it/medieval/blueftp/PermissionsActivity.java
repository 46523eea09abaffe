/*
 * Runs a permission round trip for a caller that puts a result receiver, a permission list and a
 * request code in the launching intent. On first creation on API 30 and up, if any listed
 * permission is missing and all-files access is not granted, it first opens the all-files-access
 * settings screen. When that screen returns, or straight away otherwise, it asks the system for
 * whichever listed permissions are still missing, and finishes without animation once nothing is
 * left to ask or the answer arrives. When the activity finishes, onStop or onDestroy reports the
 * grant state of every listed permission through the receiver. The modified and triggered flags
 * survive recreation through the saved-state bundle.
 */
package it.medieval.blueftp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.Settings;

import app.support.LocaleManager;

import java.util.concurrent.atomic.AtomicBoolean;

public final class PermissionsActivity extends Activity implements Permissions.PermissionCallback {
	/**
	 * Separate codes for the two round trips; onActivityResult and onRequestPermissionsResult each
	 * act only on their own code.
	 */
	private static final int PERMISSIONS_REQUEST_CODE      = 6553;
	private static final int ALL_FILE_ACCESS_REQUEST_CODE  = 5734;
	/**
	 * ORed into the reported request code when the user was asked and the first permission ended
	 * up granted; e.g. request code 3 is reported as 0x10003 (65539).
	 */
	private static final int CALLBACK_APPLY_FLAG           = 0x10000;
	
	private LocaleManager localeManager;
	private ResultReceiver resultReceiver;
	/**
	 * Set once either the settings screen or the system permission dialog has been shown.
	 */
	private AtomicBoolean modified;
	/**
	 * Becomes true on the first send, so a later finishing callback sends nothing.
	 */
	private AtomicBoolean triggered;
	private String[] permissions;
	private int requestCode;

	private final void requestMissingPermissions() {
		// An empty or null list means nothing is left to ask, so the activity closes at once and
		// the finishing path reports the current grants.
		final String[] perm = Permissions.filterMissing(this, permissions);
		if (perm != null && perm.length > 0) requestPermissions(perm, PERMISSIONS_REQUEST_CODE);
		else {
			finish();
			overridePendingTransition(0, 0);
		}
	}

	private final void requestAllFilesAccess() {
		Intent intent;
		try {
			// The package URI opens the page for this app only.
			Uri uri = Uri.parse("package:it.medieval.blueftp");
			intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			startActivityForResult(intent, ALL_FILE_ACCESS_REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			// Falls back to the general settings screen when the per-app one has no handler; if
			// this start also throws, the exception reaches the catch in onCreate.
			intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
			startActivityForResult(intent, ALL_FILE_ACCESS_REQUEST_CODE);
		}
	}
	
	private final void sendResult() {
		// compareAndSet succeeds only on the first call, so when onStop and onDestroy both see
		// isFinishing, only one of them sends.
		if (resultReceiver != null && permissions != null && triggered != null && triggered.compareAndSet(false, true)) {
			int requestCode = this.requestCode;
			// Grants are checked again for the whole original list, not only for the permissions
			// that were requested.
			int[] results = Permissions.checkPermissions(this, permissions);
			
			Bundle resultData = new Bundle();
			resultData.putIntArray("{Permissions}.EXTRA_RESULTGRANTS", results);
			resultData.putStringArray("{Permissions}.EXTRA_PERMISSIONS", permissions);

			if ((modified != null) && (modified.get() == true) && (Permissions.isGrantedAt(results, 0))) {
				requestCode |= CALLBACK_APPLY_FLAG;
			}

			resultReceiver.send(requestCode, resultData);
		}
	}
	
	@Override
	protected final void attachBaseContext(Context newBase) {
		// Built from the unwrapped base context and reused in onResume and onConfigurationChanged
		// to reapply the locale.
		localeManager = new LocaleManager(newBase);
		super.attachBaseContext(LocaleManager.wrapContext(newBase));
	}
	
	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Whatever the user did on the settings screen, the flow goes on to the runtime request.
		if (requestCode == ALL_FILE_ACCESS_REQUEST_CODE) {
			requestMissingPermissions();
		}
	}

	@Override
    public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
    	localeManager.applyLocale(this, null);
    }
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
        	modified = new AtomicBoolean(savedInstanceState.getBoolean("STATE::modified", false));
        	triggered = new AtomicBoolean(savedInstanceState.getBoolean("STATE::triggered", false));
        }
        else {
        	modified = new AtomicBoolean();
        	triggered = new AtomicBoolean();
        }
        
        Settings2.applySettings(this);
		ThemeUtils.applySavedTheme(this);
        super.onCreate(savedInstanceState);
        ThemeUtils.setupActionBarHome(this);
		
        Intent intent = getIntent();
        if (intent != null) {
        	resultReceiver = intent.getParcelableExtra("{Permissions}.EXTRA_RECEIVER");
        	permissions = intent.getStringArrayExtra("{Permissions}.EXTRA_PERMISSIONS");
        	requestCode = intent.getIntExtra("{Permissions}.EXTRA_REQUESTCODE", 0);
        }
         
        // A recreated activity starts no new request; the one it already started still reports
        // through onActivityResult or onRequestPermissionsResult.
        if (savedInstanceState == null) {
        	if ((SdkVersion.isAtLeastApi30()) && (Permissions.anyMissing(this, permissions)) && (!Permissions.hasAllFilesAccess())) {
        		try {
        			requestAllFilesAccess();
        			// The early return skips the runtime request; it follows in onActivityResult
        			// once the settings screen comes back.
        			if (modified != null) modified.set(true);
        			return;
        		}
        		catch (Throwable thr) {
        		}
        	}
        	// Reached when no settings detour is needed or opening the settings screen threw.
        	requestMissingPermissions();
        }
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
		// isFinishing excludes a destroy caused by a configuration change, which must not report a
		// result.
		if (isFinishing()) sendResult();
	}
	
	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PERMISSIONS_REQUEST_CODE) {
			if (modified != null) modified.set(true);
			finish();
			overridePendingTransition(0, 0);
		}
	}
	
	@Override
	protected final void onResume() {
		super.onResume();
    	localeManager.applyLocale(this, null);
	}
	
	@Override
	protected final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (modified != null) outState.putBoolean("STATE::modified", modified.get());
		if (triggered != null) outState.putBoolean("STATE::triggered", triggered.get());
	}
	
	@Override
	protected final void onStop() {
		super.onStop();
		if (isFinishing()) sendResult();
	}
}
