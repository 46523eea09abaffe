package it.medieval.blueftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import app.support.AppSettings;

/** A service-side permission request runs through the notification and PermissionsActivity. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest
{
	/** A service asking for permissions as the FTP and OPP servers do. */
	public static final class AskingService extends Service implements Permissions.PermissionCallback
	{
		/**
		 * One entry per callback, in the order the callbacks arrive.
		 */
		final List<AppSettings> results = new ArrayList<>();

		@Override public IBinder onBind(final Intent intent) { return null; }

		@Override public void onRequestPermissionsResult(final int code, final String[] permissions, final int[] grants)
		{
			// Wraps the answer so the test can check its code and grants.
			results.add(new AppSettings(code, permissions, grants));
		}
	}

	/** Robolectric's package manager knows few platform permissions; unknown ones count as granted. */
	static void known(final Context context, final String... names)
	{
		// Environment.isExternalStorageManager needs an external storage.
		ShadowEnvironment.addExternalDir("external");
		// Dangerous protection makes each name a runtime permission that must be granted, not one
		// given at install.
		for (final String name : names)
		{
			final PermissionInfo info = new PermissionInfo();
			info.name = name;
			info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
			shadowOf(context.getPackageManager()).addPermissionInfo(info);
		}
	}

	@Test
	public void serviceCallbackGetsTheGrantedResult()
	{
		final Application app = RuntimeEnvironment.getApplication();
		final AskingService service = Robolectric.setupService(AskingService.class);
		final String[] asked = { Manifest.permission.BLUETOOTH_CONNECT };
		known(app, asked);
		// 819 is the request code, and below it is also the notification's id.
		Permissions.requestPermissions(service, service, 819, asked);
		// a second request waiting at the same time keeps its own notification
		known(app, Manifest.permission.BLUETOOTH_SCAN);
		// A different code and permission, so this request is kept apart from the first.
		Permissions.requestPermissions(service, service, 1092, new String[] { Manifest.permission.BLUETOOTH_SCAN });

		// The request waits in a notification that opens PermissionsActivity.
		final Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(819);
		// The notification's saved intent starts the screen the way a tap on it would.
		final ActivityController<PermissionsActivity> screen = Robolectric.buildActivity(PermissionsActivity.class,
				shadowOf(n.contentIntent).getSavedIntent()).setup();
		final ShadowActivity shadow = shadowOf(screen.get());

		// The prompt asks for what is missing; the user grants it.
		assertArrayEquals(asked, shadow.getLastRequestedPermission().requestedPermissions);
		// The app is granted the permission, as the system does before answering.
		shadowOf(app).grantPermissions(asked);
		screen.get().onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode, asked,
				new int[] { PackageManager.PERMISSION_GRANTED });
		// Ending the screen and idling the looper lets the result reach the service.
		screen.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();

		// Only the first request is answered; the second still waits in its own notification.
		assertEquals(1, service.results.size());
		final AppSettings result = service.results.get(0);
		assertTrue(result.matchesRequest(819));
		assertTrue(result.hasFlag());
		assertTrue(result.allGranted());
	}
}
