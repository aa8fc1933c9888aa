/*
 * A started service makes one setup request when it is created and stops itself once the request
 * ends. onCreate builds the API helper and preferences, then calls setup, which sends the stored
 * user id, session key, app identifier and API key. A successful reply stores the share hashtags
 * and compares the server's latest version with the app's own. A survey url opens SurveyActivity
 * carrying the update flag; without one, a version mismatch alone opens UpdateActivity. Both
 * callbacks call stopSelf on every path.
 */
package com.selrilio.feedfinder;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.NetworkError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Fetches setup data (share hashtags, latest app version, survey) from the server.
 * 
 */

public class SetupService extends Service {
	
	private Api api;
	private SharedPreferences sharedPreferences;
	
    
    public SetupService() {
    }
    
    @Override
    public void onCreate() {
    	api = new Api(getApplicationContext());
		sharedPreferences = getApplicationContext().getSharedPreferences(getResources().getString(R.string.shared_preferences_identifier), Context.MODE_PRIVATE);
    	setup();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }
       
    public void setup(){		
		JSONObject params = new JSONObject();
		try {
			final String identifier = getApplicationContext().getResources().getString(R.string.app_identifier);
			// Missing login data is sent as empty strings instead of stopping the request.
			params.put("user_id", this.sharedPreferences.getString("user_id", ""));
			params.put("session_key", this.sharedPreferences.getString("session_key", ""));
			params.put("identifier", identifier);
			params.put("api_key", this.api.api_key);
			
			this.api.getDirect("/" + identifier + "/setup", params, getApplicationContext(), new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try {
						// Success is compared against the string "true". Any other reply skips all
						// updates but still reaches stopSelf below.
						if (response.getJSONObject("meta").getString("success").equals("true")) {
							JSONObject data = response.getJSONObject("data");
							
							String app_version = getApplicationContext().getResources().getString(R.string.app_version);
							
							// commit writes the value synchronously. ReviewSubmittedActivity reads
							// this key when it builds the shared text.
							SetupService.this.sharedPreferences.edit().putString("share_hashtags", data.getString("share_hashtags")).commit();
							
							Boolean show_update_message = false;
							
							// Any difference counts, not only a newer version: with the app at
							// "1.2", a server value of "1.3" or "1.1" both set the flag.
							if  (!data.getString("android_latest_version").equals(app_version) ) {
								show_update_message = true;
							}
							
							// The survey takes precedence over the update screen. It receives the
							// flag and both versions so that it can open the update screen itself
							// after the survey.
							if (data.has("survey_url")) {
								String survey_url = data.getString("survey_url");
								Intent i = new Intent(getApplicationContext(), SurveyActivity.class);
								i.putExtra("survey_url", survey_url);
								i.putExtra("show_update_message", show_update_message);
								i.putExtra("current_version", app_version);
								i.putExtra("latest_version", data.getString("android_latest_version"));
								// A service has no activity task of its own, so starting an
								// activity from it needs FLAG_ACTIVITY_NEW_TASK.
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(i);
							} 
							else if (show_update_message) {
								Intent i = new Intent(getApplicationContext(), UpdateActivity.class);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								i.putExtra("current_version", app_version);
								i.putExtra("latest_version", data.getString("android_latest_version"));
								startActivity(i);
							}

						}
						SetupService.this.stopSelf();
					} catch (JSONException e) {
						e.printStackTrace();
						SetupService.this.stopSelf();
					}
				}
			}, new Response.ErrorListener() {
		        @Override
		        public void onErrorResponse(VolleyError error) {
					// The error is logged under the tag "request" before the service stops.
					Log.e("request", error.toString());
					SetupService.this.stopSelf();
		        	if (error instanceof NetworkError) {
		         	}
		         	else if (error instanceof ServerError) {
		         }
		         else if (error instanceof TimeoutError) {
		         }
			}});		
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
	
}
