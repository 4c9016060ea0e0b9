/*
 * Serves as the launch screen. Three filter buttons open MainActivity with different ACTION_TYPE
 * extras, one button opens More and one opens a store page. It also shows an ad banner and keeps a
 * launch counter through InternalDBAdapter. The counter shows a one-time dialog that offers to
 * open an app page.
 */
package com.elvavel.sketchmet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.ads.GoogleAdView;

public class EntryActivity extends Activity implements View.OnClickListener {

	private Button sketchButton, crayonButton, oilButton, bt_ad;

	private ImageButton moreButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window flags and requestWindowFeature are set before setContentView, because Android
		// rejects feature requests made after content is added.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // Hide title bar.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.entry);
		sketchButton = (Button) findViewById(R.id.sketch_b);
		crayonButton = (Button) findViewById(R.id.crayon_b);
		oilButton = (Button) findViewById(R.id.oil_b);
		moreButton = (ImageButton) findViewById(R.id.more_b);
		bt_ad = (Button) findViewById(R.id.bt_ad);

		sketchButton.setOnClickListener(this);
		crayonButton.setOnClickListener(this);
		oilButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		bt_ad.setOnClickListener(this);

		// Passing false means the banner sits at the top, so AdManager makes it expand downward.
		AdManager.show((GoogleAdView) findViewById(R.id.ad_area), false);
		
		InternalDBAdapter db = new InternalDBAdapter(this);
		// The code is -1 on the first launch, which inserts 0. After that, launch n reads n-2 and
		// stores n-1. The tenth launch reads 8, shows the dialog and stores 9. Any value above 8
		// changes nothing, so the dialog appears once.
		int code = db.checkDataExist();

		if (code == -1) {
			db.insertData();
		} else if (code >= 0 && code < 8) {
			db.updateData(code);
		} else if (code == 8) {
			showDialog();
			db.updateData(code);
		}
	}

	@Override
	public void onClick(View v) {
		// One intent is built for every click, but only the three filter cases send it. The other
		// cases build their own.
		Intent intent = new Intent(EntryActivity.this, MainActivity.class);
		switch (v.getId()) {
		case R.id.sketch_b:
			intent.putExtra(MainActivity.ACTION_TYPE, MainActivity.ACTION_SKETCH);
			startActivity(intent);
			break;
		case R.id.crayon_b:
			intent.putExtra(MainActivity.ACTION_TYPE, MainActivity.ACTION_CRAYON);
			startActivity(intent);
			break;
		case R.id.oil_b:
			intent.putExtra(MainActivity.ACTION_TYPE, MainActivity.ACTION_OILPAINT);
			startActivity(intent);
			break;
		case R.id.more_b:
			Intent moreIntent = new Intent();
			moreIntent.setClass(EntryActivity.this, More.class);
			startActivity(moreIntent);
			break;
		case R.id.bt_ad:
			// Opens the store listing in whichever app handles ACTION_VIEW for that web address.
			Intent ad_intent = new Intent(Intent.ACTION_VIEW);
			ad_intent
					.setData(Uri
							.parse("https://market.android.com/details?id=com.northpark.labelplus&feature=search_result"));
			startActivity(ad_intent);

			break;
		}
	}

	/**
	 * The positive button opens the address held in the dearuser_appurl string resource. The
	 * negative button only dismisses the dialog.
	 */
	private void showDialog() {
		new AlertDialog.Builder(EntryActivity.this)
				.setTitle(R.string.dearuser_title)
				.setMessage(R.string.dearuser_content)
				.setPositiveButton(R.string.dearuser_OK,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Uri uri = Uri
										.parse(getResources()
												.getString(
														R.string.dearuser_appurl));
								startActivity(new Intent(
										Intent.ACTION_VIEW, uri));
							}
						})
				.setNegativeButton(R.string.dearuser_skip,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).create().show();
	}
}
