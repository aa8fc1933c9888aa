/*
 * Displays a survey web page, with JavaScript enabled, whose url comes from the intent. When a
 * loaded page's url contains "formResponse", the screen closes, first opening the update screen if
 * the caller flagged a version mismatch. The skip menu item closes the screen without that step.
 */
package com.selrilio.feedfinder;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class SurveyActivity extends ActionBarActivity {
	public ProgressBar survey_progressbar;
	public String current_version;
	public String latest_version;
	public Boolean show_update_message;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setProgressBarIndeterminateVisibility(true); 
		setContentView(R.layout.activity_survey);
		// get webview
		WebView webview = (WebView) findViewById(R.id.survey_webview);
		
		// get survey url from the extras in intent
		Bundle intent_bundle = getIntent().getExtras();
		// The null default means a missing url leaves the web view blank.
		String survey_url = intent_bundle.getString("survey_url", null);
		this.current_version = intent_bundle.getString("current_version", "");
		this.latest_version = intent_bundle.getString("latest_version", "");
		this.show_update_message = intent_bundle.getBoolean("show_update_message", false);


		if (survey_url != null) {
			try {
				webview.getSettings().setJavaScriptEnabled(true);
				
				webview.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view,String url)  {
						// onPageFinished runs for every page load, so only a page whose url
						// carries this marker ends the screen.
						if (url.contains("formResponse")) {
							if (show_update_message) {
								Intent i = new Intent(getApplicationContext(), UpdateActivity.class);
								i.putExtra("current_version", current_version);
								i.putExtra("latest_version", latest_version);
								// The versions are passed on so the update screen can show them.
								startActivity(i);
							}
							finish();
						}
						
					}
				});
				
				webview.loadUrl(survey_url);
			} catch (Exception e) {
				Log.e("Survey", e.toString());
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_survey, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_survey_skip:
			// Skipping does not open the update screen, even when show_update_message is true.
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
