/*
 * One Robolectric test of APermission opened with a callback intent. The "all" button must request
 * the three permission groups in one request; the test grants them, feeds the result back, and
 * then expects the all-granted icon, RESULT_OK, a finishing screen and the callback intent
 * broadcast with its EXTRA_CALLBACK flag set to true.
 */
package it.medieval.blueftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Granting every permission from APermission, opened by the widget with its tap to resend. */
@RunWith(RobolectricTestRunner.class)
public class APermissionTest
{
	@Test
	public void grantsAll()
	{
		final Application app = RuntimeEnvironment.getApplication();
		// flatten joins the three groups into one array; the request below must list them in this
		// same order.
		final String[] all = Permissions.flatten(Permissions.PERMISSIONS_FS, Permissions.PERMISSIONS_BT, Permissions.PERMISSIONS_SN);
		PermissionsTest.known(app, all);
		final Intent tap = new Intent("tap");
		final ActivityController<APermission> screen = Robolectric.buildActivity(APermission.class,
				new Intent(app, APermission.class).putExtra("it.medieval.permission.EXTRA_CALLBACK", tap)).setup();
		final ShadowActivity shadow = shadowOf(screen.get());
		// Before granting, the all-granted icon is hidden.
		assertEquals(View.INVISIBLE, screen.get().findViewById(R.id.aperm_all_icon).getVisibility());

		screen.get().findViewById(R.id.aperm_all_button).performClick();
		assertEquals(Arrays.asList(all), Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions));
		// Robolectric does not answer a permission request by itself, so the test grants the
		// permissions on the application and then calls onRequestPermissionsResult with the code
		// of the last request.
		shadowOf(app).grantPermissions(all);
		final int[] granted = new int[all.length];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		screen.get().onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode, all, granted);
		screen.pause();

		assertEquals(View.VISIBLE, screen.get().findViewById(R.id.aperm_all_icon).getVisibility());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertTrue(screen.get().isFinishing());
		// The callback is expected as the first broadcast the application sent.
		final Intent resent = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("tap", resent.getAction());
		assertTrue(resent.getBooleanExtra("it.medieval.permission.EXTRA_CALLBACK", false));
	}
}
