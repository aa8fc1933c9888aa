/*
 * Shows the venues around the map centre as markers and hands off to the other screens. onCreate
 * moves the camera to a default spot read from resources, then wires the place search, the
 * info-window taps and the add-venue button, and finally calls load_venues. Each load_venues call
 * sends the current camera target to the /venues endpoint and replaces every marker and both
 * lookup maps. The first reply or error fades the loading view into the map. The two marker maps
 * link a tapped info window to its venue id, and link a venue id back to its marker when
 * VenueActivity asks to show one.
 */
package com.selrilio.feedfinder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The map screen: the venues around the map centre as markers, a place search and the add-venue
 * button.
 */
public class HomeActivity extends FragmentActivity {
	/**
	 * Request code passed to startActivityForResult when a venue is opened.
	 */
	private static int OPEN_VENUE = 103;
	private GoogleMap map;
	private Api api;
	private SharedPreferences sharedPreferences;
	private VenueManager venue_manager = new VenueManager();
	/**
	 * Maps a marker id to a venue id, for info-window taps; it is cleared and refilled together
	 * with venue_markers on each successful load.
	 */
	private HashMap<String, Integer> marker_venues = new HashMap<String, Integer>();
	/**
	 * Maps a venue id to the marker now drawn for it, so onActivityResult can open that marker's
	 * info window; it has no entry for venues outside the latest load.
	 */
	private HashMap<Integer, Marker> venue_markers = new HashMap<Integer, Marker>();
	private View loading_view;
	private View map_container;
	/**
	 * Set by the first finished or failed load, so the crossfade from the loading view runs only
	 * once.
	 */
	private Boolean map_shown = false;
	private DelayAutoCompleteTextView search;
	private GeoSearchAdapter geo_adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		api = new Api(getApplicationContext());
		sharedPreferences = getApplicationContext().getSharedPreferences(getResources().getString(R.string.shared_preferences_identifier), Context.MODE_PRIVATE);

		loading_view = findViewById(R.id.home_loading);
		map_container = findViewById(R.id.home_map_container);

		// Start on the default position kept in resources.
		map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.home_map)).getMap();
		// Latitude, longitude and zoom are kept as strings in resources and parsed here; a value
		// that is not a number throws NumberFormatException at startup.
		LatLng start = new LatLng(Double.parseDouble(getString(R.string.home_default_latitude)), Double.parseDouble(getString(R.string.home_default_longitude)));
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(start, Float.parseFloat(getString(R.string.home_default_zoom))));
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				// Looks up the tapped marker's venue id; markers are only added in load_venues,
				// which fills marker_venues for each one.
				open_venue(marker_venues.get(marker.getId()));
			}
		});

		// Place search.
		final ImageView search_clear = (ImageView) findViewById(R.id.home_search_clear);
		search = (DelayAutoCompleteTextView) findViewById(R.id.home_search);
		search.setLoadingIndicator((ProgressBar) findViewById(R.id.home_search_loading));
		search.setClearBtn(search_clear);
		geo_adapter = new GeoSearchAdapter(this);
		search.setAdapter(geo_adapter);
		search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The camera moves before load_venues so that the venue request uses the picked
				// place as its centre; the current zoom is kept.
				map.moveCamera(CameraUpdateFactory.newLatLng(geo_adapter.getItem(position).getLatLng()));
				load_venues();
			}
		});
		search_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search.setText("");
				search_clear.setVisibility(View.GONE);
			}
		});

		// Add venue at the map centre.
		((Button) findViewById(R.id.home_add_venue)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Takes the camera target at the moment of the tap, so the new venue starts where
				// the map is pointed.
				LatLng centre = map.getCameraPosition().target;
				Intent i;
				// Without a session the coordinates go to LoginActivity instead; only the
				// logged-in path also gets zoom_level as a float.
				if (is_logged_in()) {
					i = new Intent(HomeActivity.this, AddVenueActivity.class);
					i.putExtra("zoom_level", map.getCameraPosition().zoom);
				} else {
					i = new Intent(HomeActivity.this, LoginActivity.class);
				}
				// Coordinates travel as strings on both paths, e.g. a latitude of 51.5 is sent as
				// "51.5".
				i.putExtra("latitude", String.valueOf(centre.latitude));
				i.putExtra("longitude", String.valueOf(centre.longitude));
				startActivity(i);
			}
		});

		// The first load uses the default position, because moveCamera has already run above.
		load_venues();
	}

	private boolean is_logged_in() {
		// A missing key and an empty string both count as logged out.
		return !TextUtils.isEmpty(sharedPreferences.getString("session_key", ""));
	}

	private void open_venue(Integer venue_id) {
		if (is_logged_in()) {
			Intent i = new Intent(this, VenueActivity.class);
			i.putExtra("id", venue_id);
			// Opened for a result so that the venue screen's show-on-map choice comes back to
			// onActivityResult.
			startActivityForResult(i, OPEN_VENUE);
		} else {
			// When not logged in, the venue id still goes to LoginActivity, and no result is
			// awaited.
			Intent i = new Intent(this, LoginActivity.class);
			i.putExtra("id", venue_id);
			startActivity(i);
		}
	}

	/**
	 * Loads the venues around the map centre and puts a marker on each.
	 */
	public void load_venues() {
		// Reads the camera target at call time, so callers must move the camera before calling.
		LatLng centre = map.getCameraPosition().target;
		JSONObject params = new JSONObject();
		try {
			params.put("api_key", api.api_key);
			// Coordinates are sent as decimal strings; the api_key field comes from the Api
			// instance.
			params.put("lat", String.valueOf(centre.latitude));
			params.put("lng", String.valueOf(centre.longitude));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Both listeners end in show_map, so the loading view fades out whether the request
		// succeeds or fails.
		api.get("/venues", params, getApplicationContext(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// A reply without a data array throws before map.clear, so the old markers
					// stay on screen.
					JSONArray venues = response.getJSONArray("data");
					// The map and both lookup maps are emptied together, so no marker id can point
					// at a venue from an earlier load.
					map.clear();
					marker_venues.clear();
					venue_markers.clear();
					for (int i = 0; i < venues.length(); i++) {
						// Each venue is also stored in VenueManager's shared store, replacing any
						// earlier copy with the same id, so onActivityResult can find it by id
						// later.
						Venue venue = venue_manager.addVenueFromJSON(venues.getJSONObject(i));
						Marker marker = map.addMarker(new MarkerOptions().position(new LatLng(venue.getLat(), venue.getLng())).title(venue.getName()).snippet(venue.getFormattedAddress()).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker)));
						// A bad entry midway throws out of the loop and leaves the markers added
						// before it in place.
						marker_venues.put(marker.getId(), venue.getId());
						venue_markers.put(venue.getId(), marker);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				show_map();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("request", error.toString());
				// Connection failures and timeouts get one message and server errors another; any
				// other VolleyError is only logged.
				if (error instanceof NetworkError || error instanceof TimeoutError) {
					Toast.makeText(HomeActivity.this, getString(R.string.network_error_connection), Toast.LENGTH_SHORT).show();
				} else if (error instanceof ServerError) {
					Toast.makeText(HomeActivity.this, getString(R.string.network_error_server), Toast.LENGTH_SHORT).show();
				}
				show_map();
			}
		});
	}

	private void show_map() {
		// The map_shown guard stops later loads from restarting the crossfade.
		if (!map_shown) {
			map_shown = true;
			new Crossfader(loading_view, map_container, getResources().getInteger(android.R.integer.config_shortAnimTime)).start();
		}
	}

	/**
	 * VenueActivity's "Show on Map" hands back venue_id_to_show: centre the map on that venue.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The extra's presence is checked first, so the 0 default in getIntExtra is only a
		// formality.
		if (data != null && data.hasExtra("venue_id_to_show")) {
			// Searches VenueManager's static store, so a venue stored by any instance is found
			// even if it is not on the current map.
			Venue venue = venue_manager.getVenueById(data.getIntExtra("venue_id_to_show", 0));
			if (venue != null) {
				// Zoom 16 is fixed here, whatever the current zoom is.
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(venue.getLat(), venue.getLng()), 16F));
				Marker marker = venue_markers.get(venue.getId());
				// A marker exists only if the venue was in the latest load; otherwise the camera
				// moves and no info window opens.
				if (marker != null) {
					marker.showInfoWindow();
				}
			}
		}
	}

	/**
	 * Lists Geocoder places for the typed text. Filtering runs on the Filter's worker thread.
	 */
	private static class GeoSearchAdapter extends BaseAdapter implements Filterable {
		/**
		 * Upper bound on the addresses requested from Geocoder per query.
		 */
		private static final int MAX_RESULTS = 10;
		private Context context;
		private List<GeoSearchResult> results = new ArrayList<GeoSearchResult>();

		GeoSearchAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return results.size();
		}

		@Override
		public GeoSearchResult getItem(int index) {
			return results.get(index);
		}

		@Override
		public long getItemId(int position) {
			// Rows are identified by their position in the current results list.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				// Reuses convertView when one is given and inflates a new row only otherwise.
				row = LayoutInflater.from(context).inflate(R.layout.geo_search_result_item, parent, false);
			}
			// The header comes from element 0 of the result's address array and the second line
			// from element 1.
			String[] address = getItem(position).getAddress();
			((TextView) row.findViewById(R.id.geo_search_result_header)).setText(address[0]);
			((TextView) row.findViewById(R.id.geo_search_result_text)).setText(address[1]);
			return row;
		}

		@Override
		public Filter getFilter() {
			return new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// Runs on the Filter's worker thread, so the blocking Geocoder call is allowed
					// here.
					FilterResults filter_results = new FilterResults();
					List<GeoSearchResult> places = new ArrayList<GeoSearchResult>();
					// A null constraint gives an empty list and no lookup.
					if (constraint != null) {
						try {
							// Asks Geocoder for at most MAX_RESULTS matches for the typed text and
							// wraps each Address.
							for (Address address : new Geocoder(context).getFromLocationName(constraint.toString(), MAX_RESULTS)) {
								places.add(new GeoSearchResult(address));
							}
						} catch (IOException e) {
							// An IOException from the lookup happens before any result is added,
							// so the list published is empty.
							Log.v("geocoder", e.toString());
						}
					}
					filter_results.values = places;
					filter_results.count = places.size();
					return filter_results;
				}

				@Override
				@SuppressWarnings("unchecked")
				protected void publishResults(CharSequence constraint, FilterResults filter_results) {
					// publishResults runs on the main thread, so the adapter's list is only
					// replaced here and never from the worker thread.
					results = (List<GeoSearchResult>) filter_results.values;
					// An empty result calls notifyDataSetInvalidated instead of
					// notifyDataSetChanged.
					if (filter_results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}
			};
		}
	}
}
