package com.vellatec;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import mp3.downloader.musicmobile.R;

/**
 * Shows the video page of the "VideoId" extra in a WebView.
 */
public class YoutubeActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// Keeps links inside this view instead of handing them to a browser.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getString(R.string.youtube_watch_url, getIntent().getStringExtra("VideoId")));
	}
}
