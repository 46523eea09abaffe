package it.medieval.blueftp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (not a test): AMain on the folder named by -Dstart.dir, given as the home
 * folder setting; prints what the pane lists and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/** Lets the pane's task finish. */
	static void settle(final AMain main) throws InterruptedException {
		do {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		} while (main.isBusy(0));
	}

	private static ActivityController<AMain> controller;

	/** Destroys the last AMain started, so its stream server frees the port. */
	public static void stop() {
		if (controller != null) controller.destroy();
		controller = null;
	}

	static AMain start(final String home) throws InterruptedException {
		stop();
		Settings2.applySettings(RuntimeEnvironment.getApplication());
		Settings2.putString("home_local", home);
		controller = Robolectric.buildActivity(AMain.class).setup();
		settle(controller.get());
		return controller.get();
	}

	static String names(final AMain main) {
		final ListAdapter adapter = ((android.widget.GridView) main.findViewById(R.id.main_id_files)).getAdapter();
		final StringBuilder names = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++)
			names.append(i > 0 ? " " : "").append(adapter.getItem(i));
		return names.toString();
	}

	@Test
	public void start() throws Exception {
		final AMain main = start(new File(System.getProperty("start.dir", ".")).getAbsolutePath());
		System.out.println(main.getTitle() + ": " + names(main));

		final View root = main.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		final Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/start.png");
	}
}
