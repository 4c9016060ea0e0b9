/*
 * Writes an 8 x 8 JPEG to the cache and scans its path with MediaScanner, checking that
 * completeScan is called back. The latch lets the test thread wait up to ten seconds for a
 * callback that may arrive on another thread.
 */
package com.elvavel.sketchmet;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaScannerTest {

	@Test
	public void scanCallsBackWhenTheFileIsScanned() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File file = UserSteps.write(new File(context.getCacheDir(), "scan.jpg"), UserSteps.picture(8, 8));
		final CountDownLatch completed = new CountDownLatch(1);
		new MediaScanner(context, new MediaScanner.ScanCallback() {
			public void completeScan() {
				completed.countDown();
			}
		}).scan(file.getPath());
		assertTrue(completed.await(10, TimeUnit.SECONDS));
	}
}
