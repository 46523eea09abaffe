/*
 * install registers a package with the shadow package manager, with its source pointing at an
 * empty file in the temporary folder. picksTwoApps opens the picker from AMain, changes the
 * selection through the options menu and list clicks, and follows the result through AMain into
 * ASend. The final check reads the transfer that ASend registered and compares its file paths with
 * the two APKs installed.
 */
package it.medieval.blueftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.Menu;
import android.widget.ListView;

import java.io.File;

import app.filesystem.FileItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The app picker over three installed apps: pick two, the result carries their APK paths. */
@RunWith(RobolectricTestRunner.class)
public class AAppPickerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private AAppPicker picker;
	private Menu menu;

	private String install(final String pkg, final String label, final int flags) throws Exception {
		final File apk = tmp.newFile(pkg + ".apk");
		final PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.sourceDir = apk.getPath();
		pi.applicationInfo.nonLocalizedLabel = label;
		// FLAG_SYSTEM marks Gamma as a system app, which the user-apps filter hides.
		pi.applicationInfo.flags = flags;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
		return apk.getPath();
	}

	/** Waits for the background load: the progress dialog closes when the list is filled. */
	private static void settle() throws Exception {
		Start.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	private void click(final String label) {
		Start.click((ListView) picker.findViewById(R.id.application_picker_id_list), label);
	}

	private void menu(final int index) {
		picker.onOptionsItemSelected(menu.getItem(index));
	}

	@Test
	public void picksTwoApps() throws Exception {
		final String a = install("org.example.alpha", "Alpha", 0);
		final String b = install("org.example.beta", "Beta", 0);
		install("org.example.gamma", "Gamma", ApplicationInfo.FLAG_SYSTEM);

		final AMain main = Start.start(tmp.newFolder().getPath());
		shadowOf(main).clickMenuItem(AMain.SEND_APPS);
		final Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		// The picker is built from the exact intent AMain asked for, so its result can be handed
		// back against that request.
		picker = Robolectric.buildActivity(AAppPicker.class, request).setup().get();
		settle();
		menu = new RoboMenu(picker);
		picker.onCreateOptionsMenu(menu);
		// the three and this app itself (a user app)
		assertEquals("0 of 4 apps selected", picker.getTitle().toString());
		menu(0); // all
		assertEquals("4 of 4 apps selected", picker.getTitle().toString());
		menu(1); // none
		assertEquals("0 of 4 apps selected", picker.getTitle().toString());
		// With nothing selected, the confirm button is off.
		assertFalse(picker.findViewById(R.id.bb_button1).isEnabled());
		menu(2); // invert
		// Invert after none selects all four; clicking Gamma and this app deselects them, leaving
		// Alpha and Beta.
		click("Gamma");
		click(picker.getString(R.string.app_name));
		assertEquals("2 of 4 apps selected", picker.getTitle().toString());
		menu(3); // user apps only
		settle();
		// Gamma is hidden by the filter, so the count drops to three while Alpha and Beta stay
		// selected.
		assertEquals("2 of 3 apps selected", picker.getTitle().toString());
		menu(3); // all apps again
		settle();
		// The same menu item turns the filter off again, and the selection survives both reloads.
		assertEquals("2 of 4 apps selected", picker.getTitle().toString());

		picker.findViewById(R.id.bb_button1).performClick();
		shadowOf(main).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// ASend, as started by AMain, collects the two APK files once its permissions are granted
		final ASend send = Robolectric.buildActivity(ASend.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();
		final String[] asked = shadowOf(send).getLastRequestedPermission().requestedPermissions;
		// An all-zero result array means every permission was granted, since PERMISSION_GRANTED is
		// 0.
		send.onRequestPermissionsResult(4098, asked, new int[asked.length]);
		final StringBuilder files = new StringBuilder();
		for (final FileItem f : TransferRegistry.get(12816).getItems())
			files.append(new File(f.copyPath().toString(), f.getName())).append(' ');
		// Expected in the order Alpha, Beta, each path followed by a space.
		assertEquals(a + " " + b + " ", files.toString());
	}
}
