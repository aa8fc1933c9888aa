/*
 * Shows a non-interactive map preview of a venue and submits it to the backend's /add_venue
 * endpoint. onCreate reads the venue fields from the intent and decides whether the name is a
 * fixed label or an editable field. The Done button and the action-bar item both check that the
 * name is not empty before calling post_venue. post_venue sends the stored user_id and
 * session_key; on success it opens ReviewActivity for the new venue id. On an expired session it
 * either logs in again with the saved email and password and retries, or opens LoginActivity for a
 * result. For other failures it toasts each server error message. onActivityResult resumes posting
 * after a successful login or closes the screen.
 */
package com.selrilio.feedfinder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddVenuePreviewActivity extends FragmentActivity {

	private TextView venue_name_txt;
	private EditText venue_name_edit_text;
	private GoogleMap map;
	private Button done_btn;
	private Api api;
	private SharedPreferences sharedPreferences;

	/**
	 * Request code that onActivityResult answers by opening VenueActivity with the id taken from
	 * the returned extras.
	 */
	private static int SUBMIT_REVIEW = 102;
	private String name;
	private String foursquare_id;
	private double latitude;
	private double longitude;
	private String address;
	/**
	 * Set from can_edit_name; when true the edit text is shown, and Done takes the name from it
	 * instead of the name extra.
	 */
	private Boolean show_venue_name_edittext = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is caught and ignored, so a failure partway leaves later
		// steps, such as the Done listener, unset.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_add_venue_preview);
			this.api = new Api(getApplicationContext());
			this.sharedPreferences = getApplicationContext().getSharedPreferences(getResources().getString(R.string.shared_preferences_identifier), Context.MODE_PRIVATE);
			
			Bundle intent_bundle 					= getIntent().getExtras();
			// Null unless the launcher supplied venue_name, in which case the edit text stays
			// empty.
			String venue_name 						= intent_bundle.getString("venue_name");
			
			// UI Objects
			this.venue_name_txt 					= (TextView) findViewById(R.id.add_venue_preview_venue_name);
			this.venue_name_edit_text 				= (EditText) findViewById(R.id.add_venue_preview_venue_name_edittext);
			this.done_btn							= (Button) findViewById(R.id.add_venue_preview_done_btn);
			
			// Venue details passed in.
			this.name 								= intent_bundle.getString("name");
			this.foursquare_id 						= intent_bundle.getString("foursquare_id");
			this.latitude 							= intent_bundle.getDouble("latitude");
			this.longitude 							= intent_bundle.getDouble("longitude");
			this.address 							= intent_bundle.getString("address");
			// Defaults to false, so without the extra the name is fixed to the name extra and
			// cannot be changed.
			this.show_venue_name_edittext 			= intent_bundle.getBoolean("can_edit_name", false);
			
			if (this.show_venue_name_edittext) {
				this.venue_name_edit_text.setVisibility(View.VISIBLE);
				this.venue_name_txt.setVisibility(View.GONE);
			} else {
				this.venue_name_edit_text.setVisibility(View.GONE);
				this.venue_name_txt.setVisibility(View.VISIBLE);
			}
			
			// Set venue name text view.
			this.venue_name_txt.setText(this.name);
			
			// Prefill venue name edit text if a name was passed in.
			if (venue_name != null) {
				 this.venue_name_edit_text.setText(venue_name);
				 // Puts the cursor after the prefilled text, for example at position 4 for "Cafe",
				 // so typing continues the name.
				 int position = this.venue_name_edit_text.length();
				 this.venue_name_edit_text.setSelection(position);
			}
					
			// The map may not be ready yet; onResume calls this again, and the null check keeps
			// repeated calls from redoing the setup.
			setUpMapIfNeeded();
			
			//----------------------
			// Done button
			//----------------------
			this.done_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// When the name is editable, the field's current text replaces name on every
					// press, so the last edit is the one posted.
					if (show_venue_name_edittext) {
						name = venue_name_edit_text.getText().toString();
					}
					
					// An empty name shows a centred toast and nothing is posted.
					if (name.length() > 0) {
						post_venue();
					} else {
						Toast toast_error_msg = Toast.makeText(AddVenuePreviewActivity.this, getString(R.string.add_venue_preview_venue_name_validation_length_text), Toast.LENGTH_SHORT);
						toast_error_msg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast_error_msg.show();
					}
				}
			});
		} catch (Exception e) {}
	}

	@Override
	public void onResume() {
		super.onResume();
		setUpMapIfNeeded();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_add_venue, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{	
		switch(item.getItemId())
		{ 
			// Same rules as the Done button: refresh the name from the field if editable, then
			// post only a non-empty name.
			case R.id.add_venue_preview_done:
				if (show_venue_name_edittext) {
					name = venue_name_edit_text.getText().toString();
				}
				
				if (name.length() > 0) {
					post_venue();
				} else {
					Toast toast_error_msg = Toast.makeText(AddVenuePreviewActivity.this, getString(R.string.add_venue_preview_venue_name_validation_length_text), Toast.LENGTH_SHORT);
					toast_error_msg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast_error_msg.show();
				}
				return true; 
			default:
				return super.onOptionsItemSelected(item); 
		}    
	}

	/**
	 * getMap can return null while the fragment is not ready, which leaves map null so the next
	 * call tries again; any exception is ignored. Once the map exists, gestures and zoom controls
	 * are turned off and the camera is fixed at zoom 16 on the venue. The marker's info window is
	 * opened so the name and address show without a tap.
	 */
	private void setUpMapIfNeeded() {
		try {
			if (this.map == null) {
				this.map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.add_venue_preview_map)).getMap();
				if (this.map != null) {
					this.map.getUiSettings().setAllGesturesEnabled(false);
					this.map.getUiSettings().setZoomControlsEnabled(false);
					this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(this.latitude, this.longitude), 16F));
					Marker m = this.map.addMarker(new MarkerOptions().position(new LatLng(this.latitude, this.longitude)).title(this.name).snippet(this.address).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker)));
					m.showInfoWindow();
				}
			}
		} catch (Exception e) {}
	}
	
	private void post_venue() {
		JSONObject params = new JSONObject();
		try {
			// The credentials default to empty strings when absent, and the request is still sent;
			// the server's session_valid flag then decides the path.
			params.put("api_key", 		api.api_key);
			params.put("user_id", 		sharedPreferences.getString("user_id", ""));
			params.put("session_key", 	sharedPreferences.getString("session_key", ""));
			// Coordinates are sent as strings, not JSON numbers.
			params.put("latitude", 		String.valueOf(this.latitude));
			params.put("longitude", 	String.valueOf(this.longitude));
			params.put("name", 			this.name);
			params.put("foursquare_id", this.foursquare_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		api.post("/add_venue", params, getApplicationContext(), new Response.Listener<JSONObject>() {
			
			@Override
	      public void onResponse(JSONObject response) {
				try {
					JSONObject meta = response.getJSONObject("meta");
					
					// The success and session_valid flags are compared as the strings "true" and
					// "false", so the server must send them in that form.
					if (meta.getString("success").equals("true")) {
						// The new venue record sits under data.Venue; its id and name go to
						// ReviewActivity along with is_new_venue set to true.
						JSONObject venue = response.getJSONObject("data").getJSONObject("Venue");
						Toast.makeText(AddVenuePreviewActivity.this, getString(R.string.venue_add_preview_complete_msg), Toast.LENGTH_SHORT).show();
						finish();
						Intent i = new Intent(getApplicationContext(), ReviewActivity.class); // Open review page with correct venue id.
				        i.putExtra("id", venue.getInt("id"));
				        i.putExtra("is_new_venue", true);
				        i.putExtra("venue_name", venue.getString("name"));
				        startActivity(i);
					} else {
						if (meta.getString("session_valid").equals("false")) { // If session key timed out.
							String email = sharedPreferences.getString("email", "");
							String password = sharedPreferences.getString("password", "");

							// With no stored credentials the user has to log in by hand; the
							// result comes back through onActivityResult under Api.LOGIN_REQUEST.
							if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) { //If email address or password is blank.
								Toast.makeText(AddVenuePreviewActivity.this, getApplicationContext().getResources().getString(R.string.toast_session_timeout_error), Toast.LENGTH_LONG).show();
								Intent i = new Intent(getApplicationContext(), LoginActivity.class);
						        startActivityForResult(i, Api.LOGIN_REQUEST);
							} else {
								// Try to get a new session key.
								JSONObject params = new JSONObject();
								try {
									params.put("email", 	email);
									params.put("password", 	password);
									params.put("api_key", 	api.api_key);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
								// Silent re-login with the saved credentials; on success the fresh
								// session is stored and the venue is posted again.
								api.post("/auth/login", params, getApplicationContext(), new Response.Listener<JSONObject>() {
									
									@Override
							      public void onResponse(JSONObject response) {
										try {
											JSONObject status = response.getJSONObject("meta");
											if (status.getString("success").equals("false")) {
												Toast.makeText(AddVenuePreviewActivity.this, getApplicationContext().getResources().getString(R.string.toast_session_timeout_error), Toast.LENGTH_LONG).show();
												Intent i = new Intent(getApplicationContext(), LoginActivity.class); // Open login page.
											    i.putExtra("session_timeout", true);
										        startActivityForResult(i, Api.LOGIN_REQUEST);
											} else {	
										        // Each value is committed separately, and
										        // session_key is written before post_venue runs, so
										        // the retry reads the new key.
										        sharedPreferences.edit().putString("user_id", 	response.getJSONObject("data").getJSONObject("User").getString("id")).commit();
										        sharedPreferences.edit().putString("email", 	email).commit();
										        sharedPreferences.edit().putString("password",	password).commit();
										        sharedPreferences.edit().putString("fullname", 	response.getJSONObject("data").getJSONObject("User").getString("fullname")).commit();
										        sharedPreferences.edit().putString("username", 	response.getJSONObject("data").getJSONObject("User").getString("username")).commit();
										        sharedPreferences.edit().putString("photo", 	response.getJSONObject("data").getJSONObject("User").getString("photo")).commit();
										        sharedPreferences.edit().putString("username", 	response.getJSONObject("data").getJSONObject("User").getString("username")).commit();
										        sharedPreferences.edit().putString("session_key", response.getJSONObject("data").getJSONObject("User").getString("session_key")).commit();
										        // If the server still reports an invalid session,
										        // this same re-login path runs again.
										        post_venue();
											}
										} catch (Exception e) {
											Log.v("login", e.toString());
										}
									}
								}, new Response.ErrorListener() {
									
									@Override
							      public void onErrorResponse(VolleyError error) {
										Log.v("request", error.toString());
										// Server errors show the server message; every other error
										// shows the connection message.
										Toast.makeText(AddVenuePreviewActivity.this, getString(error instanceof ServerError ? R.string.network_error_server : R.string.network_error_connection), Toast.LENGTH_SHORT).show();
									}
								});
							}
						} else {
							// Any failure not caused by an expired session is expected to come
							// with an errors array, and each entry becomes its own toast.
							JSONArray errors = response.getJSONArray("errors");
							for (int i = 0; i < errors.length(); ++i) {
								Toast toast_error_msg = Toast.makeText(AddVenuePreviewActivity.this, errors.get(i).toString(), Toast.LENGTH_SHORT);
			                    toast_error_msg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			                    toast_error_msg.show();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			
			@Override
	      public void onErrorResponse(VolleyError error) {
				Log.e("request", error.toString());
				
				// Error handling.
      	      if (error instanceof NetworkError) {
      	      		Toast.makeText(AddVenuePreviewActivity.this, getApplicationContext().getResources().getString(R.string.network_error_connection), Toast.LENGTH_SHORT).show();
      	      } else if (error instanceof ServerError) {
      	      		Toast.makeText(AddVenuePreviewActivity.this, getApplicationContext().getResources().getString(R.string.network_error_server), Toast.LENGTH_SHORT).show();
      	      } else if (error instanceof TimeoutError) {
      	    	  	Toast.makeText(AddVenuePreviewActivity.this, getApplicationContext().getResources().getString(R.string.network_error_connection), Toast.LENGTH_SHORT).show();
      	      }
			}
		});
	}
	
	  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      if (requestCode == Api.LOGIN_REQUEST) {
      		// Returning from the login page.
	    	  	if (intent == null) { // If they click back don't reopen login page, just close this page.
				finish();
	    	  	} else {
			    	// A missing or false success flag closes the page; true posts again with the
			    	// session that the login page stored.
			    	Boolean success = intent.getExtras().getBoolean("success", false);
			  		if (!success) {
			  			finish();
			  		} else {
			  			this.post_venue();
			  		}
	    	  	}
      } if (requestCode == SUBMIT_REVIEW)  {
    	  	// Assumes the returned intent carries extras with an int id; that id selects the venue
    	  	// to open.
    	  	Bundle intent_bundle = intent.getExtras();
    	  	Intent i = new Intent(getApplicationContext(), VenueActivity.class); // Open venue with correct venue id.
    		i.putExtra("id", intent_bundle.getInt("id"));
    		startActivity(i);
      }
  }
}
