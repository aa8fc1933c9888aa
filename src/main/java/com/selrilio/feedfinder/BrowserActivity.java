/*
 * Shows a Foursquare venue page in a full-screen WebView with JavaScript and automatic image
 * loading turned on. The venue id comes from the "foursquare_id" intent extra. The app's
 * Foursquare client id, read through FoursquareApi, is sent as the ref query parameter, and both
 * values are percent-encoded. Page navigation is handed to MyWebViewClient.
 */
package com.selrilio.feedfinder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

@SuppressLint("SetJavaScriptEnabled")
public class BrowserActivity extends Activity {
        private FoursquareApi foursquare_api;
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                foursquare_api = new FoursquareApi(getApplicationContext());
                WebView browser = new WebView(this);
                browser.setWebViewClient(new MyWebViewClient());
                
                String foursquare_id = getIntent().getStringExtra("foursquare_id");
                Uri uri =  Uri.parse("https://foursquare.com/v/"+Uri.encode(foursquare_id)+"?ref="+Uri.encode(foursquare_api.client_id));
                
                browser.getSettings().setLoadsImagesAutomatically(true);
                browser.getSettings().setJavaScriptEnabled(true);
                browser.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
                browser.loadUrl(uri.toString());
                setContentView(browser);
        }
}
