package com.elvavel.sketchmet;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** What a user and the other apps do in the tests: launch, touch, pick a picture, wait. */
class UserSteps {

	/** Launches the app and presses one of the launch screen's effect buttons. */
	static MainActivity openEffect(int buttonId) throws Exception {
		Activity entry = LaunchApp.launch();
		entry.findViewById(buttonId).performClick();
		Intent intent = shadowOf(entry).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/** MainActivity's buttons act on ACTION_DOWN. */
	static void press(Activity activity, int id) {
		activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A white w x h picture with a green disc in its middle. */
	static Bitmap picture(int w, int h) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(Color.rgb(30, 160, 40));
		canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 3f, paint);
		return bitmap;
	}

	static File write(File file, Bitmap picture) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		return file;
	}

	/** bt_camera, then the gallery choice; the gallery hands back the uri of the picked file. */
	static void pickFromGallery(MainActivity activity, File file) throws InterruptedException {
		press(activity, R.id.bt_camera);
		ShadowDialog.getLatestDialog().findViewById(R.id.third_text).performClick();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		waitForProcessing();
	}

	/** Picks a 64 x 48 picture from the gallery. */
	static void pickPicture(MainActivity activity) throws Exception {
		pickFromGallery(activity, write(new File(activity.getCacheDir(), "in.jpg"), picture(64, 48)));
	}

	static MainActivity effectOnPicture(int buttonId) throws Exception {
		MainActivity activity = openEffect(buttonId);
		pickPicture(activity);
		return activity;
	}

	/** Waits for the app's worker threads to end, then hands their messages to the main looper. */
	static void waitForProcessing() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().startsWith(MainActivity.class.getName())) {
				thread.join(20000);
				assertFalse("processing timed out", thread.isAlive());
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Bitmap shown(MainActivity activity) {
		ImageView image = (ImageView) activity.findViewById(R.id.show_img);
		return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
	}
}
