/*
 * Signs a user in against the "/auth/login" endpoint and then routes them onward. onCreate wires
 * up the views, prefills the email from the device's first Google account, and passes the typed
 * credentials to auth_user when submit is pressed. auth_user posts the email, a SHA-1 digest of
 * the password plus the client secret, and the API key. If meta.success is "false" it toasts each
 * returned error. Otherwise it copies the user record into shared preferences and picks the next
 * screen from the extras this activity was launched with. Volley failures are toasted by error
 * type.
 */
package com.selrilio.feedfinder;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	private Api api;
	/**
	 * Assigned in auth_user just before the request is sent. The success listener writes through
	 * this field, so auth_user must run before any response arrives.
	 */
	SharedPreferences sharedPreferences;
	private TextView email, password, forgotten_password;
	private Button submit;
	private AccountManager am;
	private Account[] accounts;
	private Bundle intent_bundle;
	private Integer fail_count = 0;
	private Integer venue_id;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Any exception during setup is only logged, so a missing view leaves the screen partly
		// wired rather than crashing the activity.
		try {

			super.onCreate(savedInstanceState);
				setContentView(R.layout.activity_login);
		
			api = new Api(this.getApplicationContext());	
		
			submit = (Button) findViewById(R.id.login_submit);
			forgotten_password = (TextView) findViewById(R.id.login_forgot);
		
			email = (TextView) findViewById(R.id.login_email_textview);
			password = (TextView) findViewById(R.id.login_password_textview);	
			// The typeface is set explicitly and a password transformation is applied, so typed
			// characters are masked while the field keeps the default font.
			password.setTypeface(Typeface.DEFAULT);
			password.setTransformationMethod(new PasswordTransformationMethod());
			
			// Prefill the email field with the first Google account on the device.
			am = AccountManager.get(LoginActivity.this); 
			// Returns only accounts of the "com.google" type. An empty array skips the prefill and
			// leaves the email field as laid out.
			accounts = am.getAccountsByType("com.google");
			
			if(accounts.length > 0) email.setText(accounts[0].name);

					submit.setOnClickListener( new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Both fields are read at click time, so whatever the user last
								// edited is what gets sent.
								auth_user(email.getText().toString(), password.getText().toString());

							}
						} );
			
					forgotten_password.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								
								Intent intent = new Intent(LoginActivity.this, ForgottenPasswordActivity.class);
								startActivity(intent);
								
							}
						});

		}catch(Exception e) {
			Log.v("error", e.toString());
		}

    } // onCreate

	public void auth_user(final String email, final String password) {
		
		// Fetched here rather than in onCreate because the response listener below depends on this
		// field already being set.
		sharedPreferences = this.getApplicationContext().getSharedPreferences( getResources().getString(R.string.shared_preferences_identifier), Context.MODE_PRIVATE );
		
		JSONObject params = new JSONObject();
		try {
			params.put("email", email);
			params.put("password", Api.sha1(password + api.client_secret));
			params.put("api_key", api.api_key);
		} catch (JSONException e) {e.printStackTrace();}

        api.post("/auth/login", params, this.getApplicationContext(), new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {

            	try {
            		
                	// Any value other than the exact string "false" takes the success path. A
                	// response without a "meta" object throws, lands in the catch at the end, and
                	// is only logged.
                	if(response.getJSONObject("meta").getString("success").equals("false")) {
                		
                		JSONArray errors = response.getJSONArray("errors");
                		
						// Each error entry becomes its own short toast, centred vertically, so
						// three errors show three toasts one after another.
						for( int i = 0; i < errors.length(); i++ ) {
	    
                			Toast toast_error_msg = Toast.makeText(LoginActivity.this, errors.get(i).toString(), Toast.LENGTH_SHORT);
	                		toast_error_msg.setGravity(Gravity.CENTER_VERTICAL,0,0);
	                		toast_error_msg.show();
	                		
                		}
                		
            		} else { //success!
    
			        	Toast success_msg = Toast.makeText(LoginActivity.this.getApplicationContext(), getResources().getString(R.string.login_success_login_toast, response.getJSONObject("data").getJSONObject("User").getString("username")), Toast.LENGTH_LONG);
			        	success_msg.show();
	                	
	                	// Each key is saved in its own edit with a synchronous commit. If a later
	                	// getString throws on a missing field, the keys written before it stay
	                	// saved and the navigation below is skipped.
	                	sharedPreferences.edit().putString("user_id", response.getJSONObject("data").getJSONObject("User").getString("id")).commit();
	                	sharedPreferences.edit().putString("email", email).commit();
	                	sharedPreferences.edit().putString("password", Api.sha1(password + api.client_secret)).commit();
	                	sharedPreferences.edit().putString("fullname", response.getJSONObject("data").getJSONObject("User").getString("fullname")).commit();
	                	sharedPreferences.edit().putString("username", response.getJSONObject("data").getJSONObject("User").getString("username")).commit();
	                	sharedPreferences.edit().putString("photo", response.getJSONObject("data").getJSONObject("User").getString("photo")).commit();
	                	sharedPreferences.edit().putString("username", response.getJSONObject("data").getJSONObject("User").getString("username")).commit();
	                	sharedPreferences.edit().putString("session_key", response.getJSONObject("data").getJSONObject("User").getString("session_key")).commit();
        	
	                	Bundle intent_bundle = getIntent().getExtras();
	                	
	                	// With a "latitude" extra present, the activity just finishes and returns
	                	// to whoever launched it. With only an "id", it opens VenueActivity for
	                	// that venue id. getInt yields 0 when the key is absent.
	                	if (getIntent().hasExtra("id") || getIntent().hasExtra("latitude")) { 

	                		Integer venue_id = intent_bundle.getInt("id");
	                		String lat =  intent_bundle.getString("latitude");
	    					if(lat != null) {
					    		finish();
	    					} else {		
			                	Intent intent = new Intent(LoginActivity.this, VenueActivity.class);
			                	intent.putExtra("id", venue_id);
			                	LoginActivity.this.startActivity(intent);
								finish();
	                		}
	                	} else { 
	                		// A "session_timeout" extra means this screen was started for a
	                		// result. The caller receives success=true, with Api.LOGIN_REQUEST
	                		// passed as the result code.
	                		if (getIntent().hasExtra("session_timeout")) {
	                			Intent returnIntent = new Intent();
	                			returnIntent.putExtra("success",true);
	                			setResult(Api.LOGIN_REQUEST, returnIntent);
	                			finish();
	                		} else {
	                		
	                			// Launch the map screen.
			                	Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
			                	LoginActivity.this.startActivity(intent);
	                			finish();
	                		}
	                	}
            		}
            	} catch (Exception e) {
                	Log.v("login", e.toString());
                }
            	
            } // onResponse

        }, new Response.ErrorListener() { // volley error listener

        		@Override
                public void onErrorResponse(VolleyError error) {
	            	Log.e("request",error.toString());
	            	
	                if (error instanceof NetworkError) {
	                	
	        	        Toast fail_msg = Toast.makeText(LoginActivity.this, LoginActivity.this.getApplicationContext().getResources().getString(R.string.network_error_connection), Toast.LENGTH_SHORT);
	        	        fail_msg.show(); 
	
	                } else if (error instanceof ServerError) {
	                	
	        	      Toast fail_msg = Toast.makeText(LoginActivity.this, LoginActivity.this.getApplicationContext().getResources().getString(R.string.network_error_server), Toast.LENGTH_SHORT);
	        	      fail_msg.show(); 
	        	      
                    } else if (error instanceof TimeoutError) {
                    	
		        	     Toast fail_msg = Toast.makeText(LoginActivity.this, LoginActivity.this.getApplicationContext().getResources().getString(R.string.network_error_connection), Toast.LENGTH_SHORT);
		        	     fail_msg.show();     
                    }
                	
        		} 

        });

	}

}
