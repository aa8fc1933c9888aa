/*
 * Lets the user place a venue by panning the map under a fixed pin. onCreate reads venue_name,
 * latitude, longitude and zoom_level from the starting intent and moves the camera there. Done
 * sends the camera target and the same name to AddVenuePreviewActivity with can_edit_name true,
 * then finishes this screen.
 */
package com.selrilio.feedfinder;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

/**
 * Places a venue by hand: the pin marks the map centre, and done hands that spot to the preview.
 */
public class LocationPickerActivity extends FragmentActivity {
	private GoogleMap map;
	private String venue_name;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_picker);

		// getExtras returns null when no extras were passed, so every caller must supply them.
		Bundle intent_bundle = getIntent().getExtras();
		venue_name = intent_bundle.getString("venue_name");
		map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.location_picker_map)).getMap();
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(intent_bundle.getDouble("latitude"), intent_bundle.getDouble("longitude")), intent_bundle.getFloat("zoom_level")));

		((Button) findViewById(R.id.location_picker_done)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LatLng centre = map.getCameraPosition().target;
				Intent i = new Intent(getApplicationContext(), AddVenuePreviewActivity.class);
				i.putExtra("venue_name", venue_name);
				// Coordinates are passed as doubles here, unlike the strings HomeActivity sends.
				i.putExtra("latitude", centre.latitude);
				i.putExtra("longitude", centre.longitude);
				i.putExtra("can_edit_name", true);
				startActivity(i);
				// Finishing takes the picker off the back stack, so going back from the preview
				// skips it.
				finish();
			}
		});
	}
}
