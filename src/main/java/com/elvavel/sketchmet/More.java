package com.elvavel.sketchmet;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * Shows the maker's other apps on the market in a WebView; the progress bar follows the page's
 * loading and goes away once it is loaded.
 */
public class More extends Activity {

	private WebView webView;

	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // Hide title bar.
		setContentView(R.layout.more);
		webView = (WebView) findViewById(R.id.More_webView);
		progressBar = (ProgressBar) findViewById(R.id.More_pb);

		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
			}
		});
		webView.loadUrl("https://market.android.com/search?q=pub:"
				+ Uri.encode(AdManager.COMPANY_NAME));
	}
}
