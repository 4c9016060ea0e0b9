/*
 * Checks the main screen's buttons and back key against the files, toasts and intents they
 * produce. Each test opens an effect and picks a 64 x 48 gallery picture through UserSteps. Saves
 * land in the sketchmepro folder on external storage, which is mounted before each test. savedFile
 * reads that folder back to check the count, type and size of the JPEGs. Dialog answers are
 * clicked and then followed by idling the main looper and waiting for the worker threads, so
 * results are read only after processing ends.
 */
package com.elvavel.sketchmet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The main screen's buttons and back key. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The save toast names this folder as /sdcard/sketchmepro.
	 */
	private final File saved = new File(Environment.getExternalStorageDirectory(), "sketchmepro");

	@Before
	public void mountExternalStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void switchEffectReprocessesWithItsStoredRadius() throws Exception {
		MainActivity main = UserSteps.effectOnPicture(R.id.sketch_b);
		// Stores 3 under SP_CORLOR_SKETCH. After switching to crayon the radius must be 3, so the
		// test expects the crayon choice to read this key.
		main.getPreferences(Context.MODE_PRIVATE).edit().putInt("SP_CORLOR_SKETCH", 3).commit();
		UserSteps.press(main, R.id.bt_handle);
		// bt_handle opens a choice dialog in which second_text is the crayon entry.
		TextView crayon = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.second_text);
		assertEquals(main.getString(R.string.crayon_choice), crayon.getText());
		crayon.performClick();
		UserSteps.waitForProcessing();
		assertEquals(3, main.radius);
		float[] hsv = new float[3];
		Color.colorToHSV(UserSteps.shown(main).getPixel(16, 24), hsv);
		// A saturation above 0.5 at the disc's edge shows a coloured result, not the grey sketch.
		assertTrue(hsv[1] > 0.5f);
	}

	@Test
	public void settingStoresTheRadiusOfTheCurrentEffect() throws Exception {
		MainActivity main = UserSteps.effectOnPicture(R.id.crayon_b);
		Bitmap before = UserSteps.shown(main);
		SeekBar bar = openSetting(main);
		// The bar shows the radius minus one: progress 9 means radius 10 when OK is pressed
		// without a change, and progress 4 gives radius 5.
		assertEquals(9, bar.getProgress());
		clickAndWait(DialogInterface.BUTTON_POSITIVE);
		assertEquals(10, main.radius);
		// OK reprocesses the picture, so a new bitmap replaces the one shown.
		assertNotSame(before, UserSteps.shown(main));

		openSetting(main).setProgress(4);
		clickAndWait(DialogInterface.BUTTON_POSITIVE);
		assertEquals(5, main.radius);
		openSetting(main).setProgress(20);
		// Cancel keeps radius 5 even though the bar was moved to 20.
		clickAndWait(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(5, main.radius);
		// Crayon reopens with 5 while sketch still has 10, so each effect stores its own radius.
		assertEquals(5, UserSteps.openEffect(R.id.crayon_b).radius);
		assertEquals(10, UserSteps.openEffect(R.id.sketch_b).radius);
	}

	private static SeekBar openSetting(MainActivity main) {
		UserSteps.press(main, R.id.bt_setting);
		return (SeekBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.seekBar);
	}

	private static void clickAndWait(int button) throws InterruptedException {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		UserSteps.waitForProcessing();
	}

	@Test
	public void saveWritesTheResultOnce() throws Exception {
		MainActivity main = UserSteps.openEffect(R.id.sketch_b);
		UserSteps.press(main, R.id.bt_save);
		// With no picture, save only shows a toast and creates no folder.
		assertEquals("No file to save!", ShadowToast.getTextOfLatestToast());
		assertFalse(saved.exists());

		UserSteps.pickPicture(main);
		UserSteps.press(main, R.id.bt_save);
		assertEquals("saved in /sdcard/sketchmepro", ShadowToast.getTextOfLatestToast());
		// Saving writes one 800 x 600 JPEG from the 64 x 48 pick.
		File jpeg = savedFile(1, 800, 600);
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast asks the media scanner to scan exactly the saved file.
		Intent scan = broadcasts.get(broadcasts.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(jpeg), scan.getData());

		UserSteps.press(main, R.id.bt_save);
		// Saving an unchanged result again gives only this toast.
		assertEquals("This picture has been saved.", ShadowToast.getTextOfLatestToast());
	}

	/** The newest of the JPEGs in sketchmepro/, checked for their count and its size. */
	private File savedFile(int count, int width, int height) {
		File[] files = saved.listFiles();
		Arrays.sort(files);
		assertEquals(count, files.length);
		BitmapFactory.Options size = new BitmapFactory.Options();
		// inJustDecodeBounds reads only the header, which fills in the MIME type and size without
		// decoding any pixels.
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(files[count - 1].getPath(), size);
		assertEquals("image/jpeg", size.outMimeType);
		assertEquals(width, size.outWidth);
		assertEquals(height, size.outHeight);
		return files[count - 1];
	}

	@Test
	public void rotateTurnsTheResultAndMarksItUnsaved() throws Exception {
		MainActivity main = UserSteps.effectOnPicture(R.id.sketch_b);
		UserSteps.press(main, R.id.bt_save);
		// Rotating after a save swaps width and height and makes the result savable again, so a
		// second file of 600 x 800 follows.
		UserSteps.press(main, R.id.bt_rotate);
		assertEquals(600, UserSteps.shown(main).getWidth());
		assertEquals(800, UserSteps.shown(main).getHeight());
		UserSteps.press(main, R.id.bt_save);
		assertEquals("saved in /sdcard/sketchmepro", ShadowToast.getTextOfLatestToast());
		savedFile(2, 600, 800);
	}

	@Test
	public void mailSavesThenOffersTheJpeg() throws Exception {
		MainActivity main = UserSteps.openEffect(R.id.sketch_b);
		UserSteps.press(main, R.id.bt_email);
		assertNull(shadowOf(main).getNextStartedActivity());

		UserSteps.pickPicture(main);
		UserSteps.press(main, R.id.bt_email);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps an ACTION_SEND intent whose stream is the uri of the JPEG that mailing
		// saved.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(savedFile(1, 800, 600)), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void homeFinishes() throws Exception {
		MainActivity main = UserSteps.openEffect(R.id.oil_b);
		UserSteps.press(main, R.id.bt_home);
		assertTrue(main.isFinishing());
	}

	@Test
	public void backAsksWhetherToSave() throws Exception {
		MainActivity main = UserSteps.effectOnPicture(R.id.sketch_b);
		// No finishes without writing a file; yes saves one 800 x 600 JPEG and then finishes.
		pressBackAndAnswer(main, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
		assertFalse(saved.exists());

		main = UserSteps.effectOnPicture(R.id.sketch_b);
		pressBackAndAnswer(main, DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		savedFile(1, 800, 600);
	}

	private static void pressBackAndAnswer(MainActivity main, int button) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		// Advances the main looper by 200 ms, so work that the answer posts with a delay up to
		// that length also runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	@Test
	public void aFileThatIsNoPictureRestoresTheBackground() throws Exception {
		// A file named .jpg that holds only text, so decoding it as a picture fails.
		File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "text.jpg");
		try (FileOutputStream out = new FileOutputStream(text)) {
			out.write("no picture".getBytes());
		}
		for (int effect : new int[] {R.id.crayon_b, R.id.oil_b}) {
			MainActivity main = UserSteps.openEffect(effect);
			// Clears earlier toasts, so the toast read below comes from this pick.
			ShadowToast.reset();
			UserSteps.pickFromGallery(main, text);
			assertEquals("Memory is not enough, please try small picture", ShadowToast.getTextOfLatestToast());
			// After the failed decode the progress dialog must be closed, the default background
			// must be back, and no image is shown.
			assertFalse(main.pd.isShowing());
			assertEquals(R.drawable.background, shadowOf(main.findViewById(R.id.main_view).getBackground()).getCreatedFromResId());
			assertNull(UserSteps.shown(main));
		}
	}
}
