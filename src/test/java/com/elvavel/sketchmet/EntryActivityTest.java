/*
 * Drives the launch screen through LaunchApp.launch, which starts the manifest's launcher activity
 * anew on each call. It checks what the screen shows and what its buttons start. Started
 * activities are read back as intents from the launching activity's shadow. Launches within a test
 * share the stored count that InternalDBAdapter reads, and the rating dialog depends on that
 * count.
 */
package com.elvavel.sketchmet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

	@Test
	public void launcherOpensTheEffectChoice() throws Exception {
		Activity entry = LaunchApp.launch();
		assertTrue(entry instanceof EntryActivity);
		assertEquals("Sketch", ((Button) entry.findViewById(R.id.sketch_b)).getText());
		assertEquals("Crayon", ((Button) entry.findViewById(R.id.crayon_b)).getText());
		assertEquals("Oil paint", ((Button) entry.findViewById(R.id.oil_b)).getText());
		assertTrue(entry.findViewById(R.id.more_b).isShown());
		assertTrue(entry.findViewById(R.id.bt_ad).isShown());
		assertAdShown(entry.findViewById(R.id.ad_area));
	}

	@Test
	public void tenthLaunchAsksOnceForARating() throws Exception {
		// The first launch gives the adapter its context and leaves the stored count at 0.
		InternalDBAdapter counter = new InternalDBAdapter(LaunchApp.launch());
		assertEquals(0, counter.checkDataExist());
		for (int launch = 2; launch <= 11; launch++) {
			Activity entry = LaunchApp.launch();
			// The count stays one behind the launch number and stops at 9: launch 2 reads 1, and
			// launches 10 and 11 both read 9.
			assertEquals(Math.min(launch - 1, 9), counter.checkDataExist());
			// getShownDialogs keeps every dialog shown in this test, so a size still 1 at launch
			// 11 means launch 10 asked and launch 11 did not ask again.
			assertEquals(launch < 10 ? 0 : 1, ShadowDialog.getShownDialogs().size());
			if (launch == 10) {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				Intent market = shadowOf(entry).getNextStartedActivity();
				assertEquals(Intent.ACTION_VIEW, market.getAction());
				assertEquals(entry.getString(R.string.dearuser_appurl), market.getDataString());
			}
		}
	}

	@Test
	public void skipOnlyClosesTheRatingDialog() throws Exception {
		InternalDBAdapter counter = new InternalDBAdapter(LaunchApp.launch());
		// Presets the stored count so that a single launch brings up the rating dialog.
		counter.updateData(7);
		Activity entry = LaunchApp.launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(entry).getNextStartedActivity());
		assertEquals(9, counter.checkDataExist());
	}

	@Test
	public void effectButtonsStartMainActivityWithTheirType() throws Exception {
		Activity entry = LaunchApp.launch();
		// The order of the buttons fixes the expected ACTION_TYPE extra: sketch 1, crayon 2, oil
		// 3.
		int[] buttons = { R.id.sketch_b, R.id.crayon_b, R.id.oil_b };
		for (int i = 0; i < buttons.length; i++) {
			entry.findViewById(buttons[i]).performClick();
			// getNextStartedActivity takes the intent off the queue, so each pass reads only the
			// intent from its own click.
			Intent intent = shadowOf(entry).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(i + 1, intent.getIntExtra(MainActivity.ACTION_TYPE, 0));
		}
	}

	@Test
	public void moreButtonLoadsTheMoreAppsPage() throws Exception {
		Activity entry = LaunchApp.launch();
		entry.findViewById(R.id.more_b).performClick();
		Intent intent = shadowOf(entry).getNextStartedActivity();
		// Builds More from the captured intent, so the page checked is the one the button actually
		// opens.
		More more = Robolectric.buildActivity(More.class, intent).setup().get();
		WebView web = (WebView) more.findViewById(R.id.More_webView);
		assertEquals("https://market.android.com/search?q=pub:Example%20Studio",
				shadowOf(web).getLastLoadedUrl());
		ProgressBar progress = (ProgressBar) more.findViewById(R.id.More_pb);
		// Calls the chrome client directly to feed progress values: 40 keeps the bar visible, and
		// 100 hides it.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertEquals(40, progress.getProgress());
		assertEquals(View.VISIBLE, progress.getVisibility());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void adButtonViewsThePromotedApp() throws Exception {
		Activity entry = LaunchApp.launch();
		entry.findViewById(R.id.bt_ad).performClick();
		Intent intent = shadowOf(entry).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getDataString().startsWith("https://market.android.com/details?id=com.northpark.labelplus"));
	}

	@Test
	public void mainScreenShowsOneAdInOneOfItsSlots() throws Exception {
		// Every child of the four ad slots must be a shown ad, and all four slots together must
		// hold exactly one.
		MainActivity main = UserSteps.openEffect(R.id.sketch_b);
		int ads = 0;
		for (int slot : new int[] { R.id.ad_layout_1, R.id.ad_layout_2, R.id.ad_layout_3, R.id.ad_layout_4 }) {
			ViewGroup layout = (ViewGroup) main.findViewById(slot);
			for (int i = 0; i < layout.getChildCount(); i++, ads++)
				assertAdShown(layout.getChildAt(i));
		}
		assertEquals(1, ads);
	}

	private static void assertAdShown(View ad) {
		assertTrue(ad.isShown());
		String text = ((TextView) ad).getText().toString();
		// The keyword is whatever follows the first space of the ad text, and it must be one of
		// AdManager.KEYWORDS; the whole text is the failure message.
		assertTrue(text, Arrays.asList(AdManager.KEYWORDS).contains(text.substring(text.indexOf(' ') + 1)));
	}
}
