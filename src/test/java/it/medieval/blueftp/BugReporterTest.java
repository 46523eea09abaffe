/*
 * Two Robolectric tests for error reporting. sendsReport points the report URL preference at a
 * local ReportServer, shows the BugReporter dialog for an exception and presses its positive
 * button. It then checks that the report received by the server carries the exception line and the
 * version section. dumpListsClosedFields dumps java.lang.Integer by name into a buffer.
 */
package it.medieval.blueftp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import report.ReportServer;
import util.ClassDumper;

/** An error report sent from the error dialog arrives at the report server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BugReporterTest
{
	@Test
	public void sendsReport() throws Exception
	{
		// Port 0 is passed, and the real port is read back through getListeningPort when the URL
		// is built, so the report URL always matches the port the server reports.
		final ReportServer server = new ReportServer(0);
		try
		{
			final Activity activity = Robolectric.setupActivity(Activity.class);
			Settings2.applySettings(activity);
			// commit() writes synchronously, so the new URL is stored before the dialog is shown
			// and the report is sent.
			PreferenceManager.getDefaultSharedPreferences(activity).edit()
					.putString("report_url", "http://localhost:" + server.getListeningPort() + "/android_report.php").commit();

			BugReporter.show(activity, new IllegalStateException("socket refused"));
			final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling the main looper runs the work that the button click posted. Without it the
			// report may never leave the process.
			shadowOf(Looper.getMainLooper()).idle();

			// poll returns null after 20 seconds with no report. report.contains then throws, so
			// the test fails instead of hanging.
			final String report = server.reports.poll(20, TimeUnit.SECONDS);
			assertTrue(report, report.contains("java.lang.IllegalStateException: socket refused"));
			assertTrue(report.contains("PROGRAM VERSION"));
			// Besides arriving at the server, the report must also be marked as sent in the
			// settings.
			Start.waitFor(Settings2::isReportSent);
		}
		finally
		{
			// Stopping in finally releases the port even when an assertion fails.
			server.stop();
		}
	}

	/** A field that cannot be opened (java.base is closed to the app) is listed without a value, and the dump goes on. */
	@Test
	public void dumpListsClosedFields()
	{
		final StringBuffer buf = new StringBuffer();
		ClassDumper.appendClassName(buf, "java.lang.Integer");
		assertTrue(buf.toString(), buf.toString().contains("java.lang.Integer.value") && buf.toString().contains("METHODS>"));
	}
}
