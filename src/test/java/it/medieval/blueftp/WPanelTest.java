/*
 * Robolectric tests that drive the home-screen widget by clicking buttons in its rendered view and
 * reading back which drawable each light image was built from. setUp registers the Bluetooth
 * layer's receiver before export-flag checks are turned on, grants the service permissions, starts
 * with the adapter off and creates one widget instance. tap and system stand in for the user and
 * for the OS answer to a request screen, and both run the main looper so the widget has redrawn
 * before an assertion. fourButtons goes through Bluetooth, discoverable, FTP and OPP in that
 * order, because each step relies on the adapter state the previous one left.
 */
package it.medieval.blueftp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.time.Duration;

import app.bluetooth2.BluetoothController;
import app.transfer.BaseService;

import it.medieval.blueftp.bluetooth_servers.ftp_server.FTP_Service;
import it.medieval.blueftp.bluetooth_servers.opp_server.OPP_Service;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSystemClock;

/** The home-screen widget: taps on its buttons and the lights that follow. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WPanelTest.WidgetManager.class)
public class WPanelTest
{
	/** Robolectric's widget manager lacks the update by provider, which WPanel uses. */
	@Implements(AppWidgetManager.class)
	public static class WidgetManager extends ShadowAppWidgetManager
	{
		/**
		 * Maps the provider-wide update onto the per-id overload: it looks up every widget id of
		 * the provider and gives each the same views, so the single widget created in setUp is
		 * updated.
		 */
		@Implementation
		protected void updateAppWidget(final ComponentName provider, final RemoteViews views)
		{
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private Application app;
	private BluetoothAdapter adapter;
	private ShadowAppWidgetManager widgets;
	/**
	 * Id of the one widget from setUp; light and tap fetch its view afresh on each call, so they
	 * see the latest update rather than a stale copy.
	 */
	private int widget;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// Refuse runtime receivers without an export flag as API 34 does. The Bluetooth layer's own
		// receiver hears system broadcasts only, which API 34 lets pass and Robolectric does not,
		// so it registers first.
		BluetoothController.register(app.getBaseContext());
		System.setProperty("robolectric.validateReceiverExportFlags", "true");
		PermissionsTest.known(app, Permissions.SERVICE_PERMISSIONS);
		shadowOf(app).grantPermissions(Permissions.SERVICE_PERMISSIONS);
		adapter = BluetoothAdapter.getDefaultAdapter();
		// With the adapter off, the Bluetooth light starts off and the discoverable light starts
		// at the null drawable.
		shadowOf(adapter).setEnabled(false);
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		widget = widgets.createWidget(WPanel.class, R.layout.widget_panel);
	}

	/**
	 * Returns the resource id that the light's drawable was created from, so assertions compare
	 * resources such as R.drawable.widget_led_on directly instead of drawable objects.
	 */
	private int light(final int id)
	{
		return shadowOf(((ImageView) widgets.getViewFor(widget).findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private void tap(final int id)
	{
		widgets.getViewFor(widget).findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Moves the clock 2 seconds forward, so the next tap falls at a later clock time than this
		// one.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
	}

	/** What the system does once the user has answered its request screen. */
	private void system(final String action, final String extra, final int value)
	{
		// Sends a broadcast with a single int extra and then runs the main looper, so registered
		// receivers and the widget redraw finish before the caller asserts.
		app.sendBroadcast(new Intent(action).putExtra(extra, value));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fourButtons()
	{
		assertEquals(R.drawable.widget_led_off, light(R.id.widget_img_blue));
		assertEquals(R.drawable.widget_led_null, light(R.id.widget_img_disc));

		// Bluetooth on: from API 33 through the system's request screen.
		tap(R.id.widget_btn_blue);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
		// The widget only opens the request screen, so the test switches the adapter on and sets
		// the connectable mode itself, as a user's approval would.
		adapter.enable();
		adapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
		system(BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
		assertEquals(R.drawable.widget_led_on, light(R.id.widget_img_blue));
		// Once Bluetooth is on but not discoverable, the discoverable light changes from the null
		// drawable to off.
		assertEquals(R.drawable.widget_led_off, light(R.id.widget_img_disc));

		// Discoverable on through the system, off again through the Bluetooth layer.
		tap(R.id.widget_btn_disc);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(app).getNextStartedActivity().getAction());
		adapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		system(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED, BluetoothAdapter.EXTRA_SCAN_MODE, adapter.getScanMode());
		assertEquals(R.drawable.widget_led_on, light(R.id.widget_img_disc));
		// The second tap opens no screen; the assertion below shows that the scan mode went back
		// to connectable with no further help from the test.
		tap(R.id.widget_btn_disc);
		system(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED, BluetoothAdapter.EXTRA_SCAN_MODE, adapter.getScanMode());
		assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE, adapter.getScanMode());
		assertEquals(R.drawable.widget_led_off, light(R.id.widget_img_disc));

		server(R.id.widget_btn_ftp, R.id.widget_img_ftp, FTP_Service.class);
		server(R.id.widget_btn_opp, R.id.widget_img_opp, OPP_Service.class);
	}

	/** A tap starts the server, a second tap stops it; the system runs and ends the service. */
	private void server(final int button, final int light, final Class<? extends BaseService> type)
	{
		assertEquals(R.drawable.widget_led_off, light(light));
		tap(button);
		// The tap only asks for the service to start, so the test builds the service from that
		// same intent and runs create plus one start command (flags 0, start id 1) itself.
		final Intent start = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), start.getComponent().getClassName());
		final ServiceController<? extends BaseService> service = Robolectric.buildService(type, start).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The light turns on only after the service has actually started and the looper has run.
		assertEquals(R.drawable.widget_led_on, light(light));

		tap(button);
		assertEquals(type.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// The stop request is only recorded, so the test destroys the service itself; the light
		// turns off once the looper delivers that.
		service.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.widget_led_off, light(light));
	}
}
