package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the AdSense-for-apps SDK's ad view, which no registry serves, and no ad service is
 * called: it shows a plain placeholder that carries the keyword of the last AdSenseSpec shown.
 */
public class GoogleAdView extends TextView {

	public GoogleAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(255, 221, 85));
		setTextColor(Color.BLACK);
	}

	public void setAutoRefreshSeconds(int seconds) {
	}

	public void showAds(AdSenseSpec spec) {
		setText("Ad: " + spec.getKeywords());
	}
}
