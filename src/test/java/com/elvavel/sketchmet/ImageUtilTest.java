/*
 * Runs ImageUtil.oilPaint directly to check the messages it posts to a handler and its output on a
 * uniform picture. The handler copies each message because the looper recycles the original once
 * it has been handled. Idling the main looper delivers everything that oilPaint posted.
 */
package com.elvavel.sketchmet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {

	@Test
	public void oilPaintReportsMaxThenRisingRowsThenDone() {
		final List<Message> messages = new ArrayList<Message>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(Message.obtain(msg));
			}
		};
		// A 9 x 5 picture has 5 rows, so the first message must carry 5, and each row update lies
		// in 0..4 and rises strictly.
		ImageUtil.oilPaint(UserSteps.picture(9, 5), 2, 10, handler);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.SET_MAX_PROCESS, messages.get(0).what);
		assertEquals(5, messages.get(0).arg1);
		int row = -1;
		for (Message message : messages.subList(1, messages.size() - 1)) {
			assertEquals(MainActivity.CHANGE_PROCESS, message.what);
			assertTrue(message.arg1 > row && message.arg1 < 5);
			row = message.arg1;
		}
		assertEquals(MainActivity.HIDE_PROCESS, messages.get(messages.size() - 1).what);
		// More than three messages means at least two row updates between the maximum and the end.
		assertTrue(messages.size() > 3);
	}

	@Test
	public void oilPaintAtFullIntensityKeepsAWhitePicture() {
		Bitmap white = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
		white.eraseColor(Color.WHITE);
		Bitmap oil = ImageUtil.oilPaint(white, 2, 255, new Handler(Looper.getMainLooper()));
		assertEquals(Color.WHITE, oil.getPixel(2, 2));
	}
}
