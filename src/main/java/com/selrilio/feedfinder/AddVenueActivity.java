/*
 * Lets the user find a venue through an autocomplete field whose search is biased toward the
 * position passed in, then hands off to either the preview screen or the location picker. onCreate
 * reads latitude and longitude as strings and the zoom level as a float from the launching intent.
 * It then connects the field to the adapter, the progress bar and the clear button. Picking a
 * suggestion sends an analytics event and opens AddVenuePreviewActivity with the venue's details
 * and name editing turned off. The "not found" button opens LocationPickerActivity with the typed
 * text and the original position and zoom. Both paths finish this activity after starting the next
 * one.
 */
package com.selrilio.feedfinder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;

public class AddVenueActivity extends Activity {
	
		/**
		 * Minimum number of typed characters before the field asks the adapter for suggestions;
		 * handed to setThreshold in onCreate.
		 */
		private Integer THRESHOLD = 2;
		private ImageView foursquare_autocomplete_clear;
		private FoursquareAutoCompleteTextView foursquare_autocomplete;
		private FoursquareAutoCompleteAdapter foursquare_adapter;
		private ProgressBar foursquare_search_progress_bar;
		private Button location_picker_btn;
		private Tracker tracker;
		/**
		 * Filled by parsing the string extras in onCreate, then used twice: to bias the search and
		 * to forward the position to the location picker.
		 */
		private Double latitude;
		private Double longitude;
		private Float zoom_level;
		
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_venue);
        
        // Initialize Google Analytics Tracker
      	tracker = ((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);

        // UI elements.
        location_picker_btn 					= (Button) findViewById(R.id.add_venue_not_found);
        foursquare_autocomplete_clear 			= (ImageView) findViewById(R.id.add_venue_foursquare_autocomplete_clear);
    	foursquare_search_progress_bar 			= (ProgressBar) findViewById(R.id.add_venue_foursquare_loading_indicator);
    	foursquare_autocomplete 				= (FoursquareAutoCompleteTextView) findViewById(R.id.add_venue_foursquare_autocomplete);
    	
    	// In case we need to clear the edittext field.
    	foursquare_autocomplete_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	foursquare_autocomplete.setText("");
                foursquare_autocomplete_clear.setVisibility(View.GONE);
            }
        });
    	
    	// Get the position and zoom level passed in.
    	Bundle intent_bundle 		= getIntent().getExtras();
    	// The extras must hold latitude and longitude as numeric strings; a missing or non-numeric
    	// value makes parseDouble throw and onCreate stops here.
    	this.latitude 				= Double.parseDouble(intent_bundle.getString("latitude"));
    	this.longitude 				= Double.parseDouble(intent_bundle.getString("longitude"));
    	// getFloat returns 0 when zoom_level is absent, and that 0 is what gets forwarded to the
    	// location picker.
    	this.zoom_level 			= intent_bundle.getFloat("zoom_level");
    
        // Prepare FourSquare search adapter
    	this.foursquare_adapter = new FoursquareAutoCompleteAdapter(this);
    	this.foursquare_adapter.setPosition(new LatLng(this.latitude, this.longitude)); // Provide current position for biasing the search results.
    	
    	// Setup adapter.
    	this.foursquare_autocomplete.setThreshold(this.THRESHOLD); // batch search after 2 search characters.
    	this.foursquare_autocomplete.setAdapter(this.foursquare_adapter);
		this.foursquare_autocomplete.setLoadingIndicator(foursquare_search_progress_bar);
		this.foursquare_autocomplete.setClearBtn(foursquare_autocomplete_clear);
    	this.foursquare_autocomplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				// The adapter item at the clicked position is cast to FoursquareResult, so the
				// adapter must only hold that type.
				FoursquareResult search_result 	= (FoursquareResult) l.getAdapter().getItem(position); // Clicked result.
				
				// Analytics - On foursquare search result click.
        		tracker.send(new HitBuilders.EventBuilder()
                .setCategory(AddVenueActivity.this.getResources().getString(R.string.tracker_foursquare_search_category))
                .setAction(AddVenueActivity.this.getResources().getString(R.string.tracker_foursquare_search_action))              
                .setLabel(AddVenueActivity.this.foursquare_autocomplete.getQuery())
                .build());

				Intent i 						= new Intent(getApplicationContext(), AddVenuePreviewActivity.class);
				i.putExtra("name", search_result.getName());
				i.putExtra("foursquare_id", search_result.getFoursquareId());
				i.putExtra("latitude", search_result.getPosition().latitude);
				i.putExtra("longitude", search_result.getPosition().longitude);
				// Only the second element of the result's address array is forwarded; the preview
				// shows it as the marker snippet.
				i.putExtra("address", search_result.getAddress()[1]);
				// The preview reads can_edit_name to choose between a fixed label and an editable
				// name field, so a Foursquare name stays fixed.
				i.putExtra("can_edit_name", false); // If you choose from foursquare result venue name can't be edited, otherwise it can.
				startActivity(i);
				finish();
			}
		});
    	
    	// Location picker.
    	this.location_picker_btn.setOnClickListener(new View.OnClickListener() {
  		  public void onClick(View v) {
  			  Intent i = new Intent(getApplicationContext(), LocationPickerActivity.class);
  			  // Whatever the user typed goes along as venue_name, so the picker can start from the
  			  // name the search did not find.
  			  i.putExtra("venue_name", foursquare_autocomplete.getText().toString());
  			  // Unlike the string extras this activity received, these are put as Double and Float
  			  // values.
  			  i.putExtra("latitude", latitude);
  			  i.putExtra("longitude", longitude);
  			  i.putExtra("zoom_level", zoom_level);
			  startActivity(i);
			  finish();
  		  }
  		});
    }
}
