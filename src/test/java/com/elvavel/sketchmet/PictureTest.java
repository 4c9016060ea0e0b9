/*
 * Feeds pictures to MainActivity as the camera and gallery would, then checks the sketch, crayon
 * and oil results pixel by pixel. The gallery tests pick a 64 x 48 white picture with a green disc
 * of radius 16 at its centre (32, 24). On the middle row the disc's edge is at x 16. The camera
 * test registers MediaProvider, so the camera's output uri can be written.
 */
package com.elvavel.sketchmet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;

/** Getting a picture, and the three effects on it. */
@RunWith(RobolectricTestRunner.class)
public class PictureTest {

	/** The device's media provider: a scanned file gets a content uri that opens that file. */
	public static class MediaProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			// Answers any call with a content uri under the media store's authority whose path is
			// the given path.
			out.putParcelable(Intent.EXTRA_STREAM, new Uri.Builder().scheme("content").authority(MediaStore.AUTHORITY).path(path).build());
			return out;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The uri's path is opened as a file path, so a uri made by call opens the file it was
			// made from.
			return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void cameraPictureIsProcessed() throws Exception {
		// Registers MediaProvider for the media store's authority, so content uris under it reach
		// its openFile.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		MainActivity main = UserSteps.openEffect(R.id.sketch_b);
		UserSteps.press(main, R.id.bt_camera);
		ShadowDialog.getLatestDialog().findViewById(R.id.second_text).performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
		Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap picture = UserSteps.picture(64, 48);
		// Plays the camera's part: it writes a JPEG to the uri the app asked for, then returns
		// RESULT_OK with no data intent.
		try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
		UserSteps.waitForProcessing();
		assertEquals(64, UserSteps.shown(main).getWidth());
		// Processing keeps the picture's width and closes the progress dialog when it ends.
		assertFalse(main.pd.isShowing());
	}

	@Test
	public void sketchIsGreyWithDarkOutlines() throws Exception {
		Bitmap sketch = UserSteps.shown(UserSteps.effectOnPicture(R.id.sketch_b)); // from the gallery
		assertEquals(48, sketch.getHeight());
		for (int x = 0; x < 64; x++) {
			int pixel = sketch.getPixel(x, 24);
			// Equal red, green and blue all along the middle row mean the sketch is grey.
			assertTrue(Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel));
		}
		assertTrue(Color.red(sketch.getPixel(2, 2)) > 230);
		// The background stays light, above 230, and the outline at the disc's edge is darker,
		// below 160.
		assertTrue(Color.red(sketch.getPixel(16, 24)) < 160); // the disc's edge
	}

	@Test
	public void crayonKeepsTheColours() throws Exception {
		Bitmap crayon = UserSteps.shown(UserSteps.effectOnPicture(R.id.crayon_b));
		float[] hsv = new float[3];
		Color.colorToHSV(crayon.getPixel(32, 24), hsv);
		// The hue stays within 15 of 130, both at the disc's centre and at its edge, and the
		// saturation above 0.5 keeps the green.
		assertEquals(130, hsv[0], 15);
		Color.colorToHSV(crayon.getPixel(16, 24), hsv); // the disc's edge
		assertEquals(130, hsv[0], 15);
		assertTrue(hsv[1] > 0.5f);
	}

	@Test
	public void oilPaintKeepsFlatAreasAndReportsProgress() throws Exception {
		MainActivity main = UserSteps.effectOnPicture(R.id.oil_b);
		Bitmap oil = UserSteps.shown(main);
		assertEquals(Color.WHITE, oil.getPixel(3, 3));
		float[] hsv = new float[3];
		Color.colorToHSV(oil.getPixel(32, 24), hsv);
		assertEquals(125, hsv[0], 15);
		// The progress maximum is the picture's height of 48 rows, the row count that oilPaint
		// reports first.
		assertEquals(48, main.pd.getMax());
		assertFalse(main.pd.isShowing());
	}
}
