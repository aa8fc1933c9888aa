package com.selrilio.feedfinder;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps followed links inside the same WebView.
 */
public class MyWebViewClient extends WebViewClient {
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}
}
