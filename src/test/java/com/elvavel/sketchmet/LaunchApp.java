package com.elvavel.sketchmet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command, not a test (surefire does not pick it up by its name): it starts the app as
 * a device's launcher does and writes a picture of its screen to target/launch-screen.png.
 * Run it with: mvn test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	/** The MAIN/LAUNCHER activity that the manifest names, started with the launcher's intent. */
	static Activity launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	@Test
	public void start() throws Exception {
		View screen = launch().getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File file = new File("target/launch-screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Launch screen written to " + file.getAbsolutePath());
	}
}
