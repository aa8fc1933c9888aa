/*
 * Shows the screen reached after a review is posted and offers to share it or go back to the
 * venue. onCreate reads the venue id, name, rating, new-venue flag and share link from the
 * launching intent into fields that both button handlers use. The confirm button builds a
 * plain-text send intent and lists in a dialog the activities that can handle it. Picking one logs
 * an analytics event and launches that app. The cancel button leaves through goToVenue, which
 * either opens the venue screen or hands a result back to the caller.
 */
package com.selrilio.feedfinder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

public class ReviewSubmittedActivity extends Activity {
	private Button cancel_btn;
	private Button confirm_btn;
	
	private Integer venue_id;
	private String venue_name;
	private String rating;
	private Boolean is_new_venue;
	private String share_link;
	private SharedPreferences sharedPreferences;
	private Api api;
	private AlertDialog share_alert = null;
	
	private Tracker tracker;
	/**
	 * Result code given to setResult when the review is returned to the screen that started this
	 * one.
	 */
	private static int SUBMIT_REVIEW = 102;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_review_submitted);
		

		tracker = ((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
		
		cancel_btn = (Button) findViewById(R.id.review_submitted_cancel);
		confirm_btn = (Button) findViewById(R.id.review_submitted_confirm);
		// Get the message from the intent
		Bundle intent_bundle = getIntent().getExtras();
		
		venue_id = intent_bundle.getInt("id");
		venue_name = intent_bundle.getString("venue_name");
		// The rating arrives as a float and is kept in string form, so 4.5f becomes "4.5" in the
		// shared text.
		rating = String.valueOf(intent_bundle.getFloat("rating"));
		is_new_venue = intent_bundle.getBoolean("is_new_venue", false);
		share_link = intent_bundle.getString("share_link");
		
		// These are the same preferences the setup service writes "share_hashtags" into, which
		// shareSub reads later.
		sharedPreferences = getApplicationContext().getSharedPreferences(getResources().getString(R.string.shared_preferences_identifier), Context.MODE_PRIVATE);
		
		api = new Api(getApplicationContext());
			
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View v){
				goToVenue();
			}
		});
		
		confirm_btn.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View v){
				shareSub(share_link);
			}
		});
		
		
	}
	
	public void goToVenue(){
		Intent i = new Intent(this, VenueActivity.class);
		i.putExtra("id", this.venue_id);
		i.putExtra("review_added", true);
		// When is_new_venue is true, a fresh VenueActivity is started with these extras. Otherwise
		// the same intent goes back as result data under SUBMIT_REVIEW to the activity that
		// started this one for a result.
		if (is_new_venue){
			startActivity(i);
		}
		else {
			setResult(SUBMIT_REVIEW, i);
		}
		// Both branches end here, so this screen closes either way.
		finish();
	}
	
	private void shareSub(String share_link) {
		/*
		 * Get all sharable apps 
		 */ 
		
		String avg_review_score = String.valueOf(this.rating) + "/" + String.valueOf(5);		
		// If setup never stored hashtags, the empty default leaves a trailing space at the end of
		// the shared text.
		String hash_tags = sharedPreferences.getString("share_hashtags", "");
		
		final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		
		// For example, rating "4.5", name "Cafe", link L and hashtags "#x" give "4.5/5 Cafe L #x".
		String shareBody = avg_review_score + " " + venue_name + " " + share_link + " " + hash_tags;
		
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getApplicationContext().getResources().getString(R.string.app_name));
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,shareBody);
		
        // Names and icons are appended in the same order as this list, so dialog row n matches
        // activities.get(n), which the click handler relies on.
        final List<ResolveInfo> activities = getPackageManager().queryIntentActivities( sharingIntent, 0 );
        List<String> appNames = new ArrayList<String>();
        List<Drawable> appIcons = new ArrayList<Drawable>();
        
        for( ResolveInfo info : activities ){
        	appNames.add(info.loadLabel(getPackageManager()).toString());
        	appIcons.add(info.loadIcon(getPackageManager()));
        }
        
		ListAdapter share_adapter = new ShareDialogListViewAdapter(this, appNames, appIcons);
		
		/*
		 * Create AlertDialog
		 */
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getApplicationContext().getResources().getString(R.string.share));

		builder.setAdapter(share_adapter, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	ResolveInfo info = activities.get( item ) ; 
		    	
		    	// send tracker
				tracker.send(new HitBuilders.EventBuilder()
			    .setCategory( getResources().getString(R.string.tracker_review_submitted_share_button_category))
			    .setAction( getResources().getString(R.string.tracker_review_submitted_share_button_action) )
			    .setLabel(info.activityInfo.packageName)
			    .build());
		    	
		    	// launch the share sheet
	            sharingIntent.setPackage(info.activityInfo.packageName) ;
	            // The chosen package was set on the intent just above, so the text goes straight
	            // to that app rather than to a system chooser.
	            startActivity( sharingIntent );
	            
	            // Only the label changes after a share; the button still leaves through goToVenue.
	            cancel_btn.setText(R.string.review_submitted_venue_continue_button_text);
	            
		    }
		});
		share_alert = builder.create();
		share_alert.show(); 
	}
	

}
