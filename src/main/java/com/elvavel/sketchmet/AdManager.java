/*
 * Fills an ad view with a fixed client, channel and app identity plus one keyword picked at random
 * for each call, then starts ads that refresh every 180 seconds.
 */
package com.elvavel.sketchmet;

import android.view.View;

import com.google.ads.AdSenseSpec;
import com.google.ads.GoogleAdView;

import java.util.Random;

public class AdManager {
	public final static String CLIENT_ID = "YOUR_ADSENSE_CLIENT_ID";
	public final static String CHANNEL_ID = "YOUR_ADSENSE_CHANNEL_ID";
	public final static String COMPANY_NAME = "Example Studio";
	public final static String APP_NAME = "Sketch Me";
	public static final String[] KEYWORDS = new String[] { "Photo", "Effect",
		"filter", "Painting", "Camera", "lens", "art", "sketch", "pencil",
		"picture" };
	
	private static Random _randomSrc = new Random();
	
	/**
	 * The bottom flag tells where the view sits, and the ad expands the opposite way so it stays
	 * on screen. A null view does nothing.
	 */
	public static void show(GoogleAdView adView, boolean bottom) {
		if (adView != null) {
			adView.setVisibility(View.VISIBLE);
			
			// nextInt(KEYWORDS.length) returns 0 to 9, so the index is always in range.
			String keyword = KEYWORDS[_randomSrc.nextInt(KEYWORDS.length)];
			
			AdSenseSpec adSenseSpec = new AdSenseSpec(CLIENT_ID)
				.setCompanyName(COMPANY_NAME)
				.setAppName(APP_NAME)
				.setKeywords(keyword)
				.setAdType(AdSenseSpec.AdType.TEXT_IMAGE)
				.setChannel(CHANNEL_ID)
				.setExpandDirection(bottom ? AdSenseSpec.ExpandDirection.TOP : AdSenseSpec.ExpandDirection.BOTTOM);
			
			adSenseSpec.setAdTestEnabled(false);
			
			adView.setAutoRefreshSeconds(180);
			adView.showAds(adSenseSpec);
		}
	}
}
