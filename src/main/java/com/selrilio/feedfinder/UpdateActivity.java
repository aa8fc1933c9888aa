/*
 * Tells the user that the app version differs from the latest one and shows both versions passed
 * in the intent. Tapping the update button logs an analytics event and opens this app's store
 * listing. It tries the market scheme first and falls back to the web store page if no app handles
 * that scheme. The skip menu item logs its own event and closes the screen.
 */
package com.selrilio.feedfinder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class UpdateActivity extends Activity {
	private Tracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		LinearLayout update_btn = (LinearLayout) findViewById(R.id.update_button);
		this.tracker = ((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
		
		TextView version_msg = (TextView) findViewById(R.id.update_version);
		
		Bundle intent_bundle = getIntent().getExtras();
		
		// Missing extras default to empty strings, so the label below still builds.
		String current_version = intent_bundle.getString("current_version", "");
		String latest_version = intent_bundle.getString("latest_version", "");
		
		// For example, current "1.2" and latest "1.3" show "CV1.2 LV1.3".
		version_msg.setText("CV" + current_version + " LV" + latest_version);
		
		update_btn.setOnClickListener(new View.OnClickListener(){
		    @Override
		    public void onClick(View v) {
		    	
		    	// send tracker
		    	tracker.send(new HitBuilders.EventBuilder()
			    .setCategory( getResources().getString(R.string.tracker_update_btn_category))
			    .setAction(getResources().getString(R.string.tracker_update_btn_action) )
			    .setLabel("")
			    .build());
		    	
        		// The store listing is looked up by this app's own package name.
        		final String appPackageName = getPackageName();
        		try {
                    // startActivity throws ActivityNotFoundException when no app handles the
                    // market scheme, which moves control to the web fallback below.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        			finish();
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        			finish();
                }
		    }
		});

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
	    	// send tracker
	    	tracker.send(new HitBuilders.EventBuilder()
		    .setCategory( getResources().getString(R.string.tracker_update_menu_category))
		    .setAction(getResources().getString(R.string.tracker_update_menu_action) )
		    .setLabel( getResources().getString(R.string.tracker_update_menu_label))
		    .build());
			
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
