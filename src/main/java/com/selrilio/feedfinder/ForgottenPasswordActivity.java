/*
 * Screen that asks the backend for a password reset. On create it prefills the email field with
 * the first account of type "com.google", if there is one. The submit button sends the field's
 * text through Api.post to "/auth/reset", which Api routes to the bare API root. A reply whose
 * meta.success is "false" shows each listed error as a toast. Any other reply hides the keyboard,
 * shows a confirmation and closes the screen.
 */
package com.selrilio.feedfinder;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgottenPasswordActivity extends Activity {
        private Api api;
        private AccountManager am;
        private Account[] accounts;
        private Button submit;
        private EditText email;
        private Boolean failed = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_forgottenpassword);

                this.api = new Api(this.getApplicationContext());
                submit = (Button) findViewById(R.id.forgotten_password_submit);
                email = (EditText) findViewById(R.id.forgotten_password_email_textview);

                am = AccountManager.get(this);
                // Only the first account is used; with none, the field stays empty for the user to
                // fill in.
                accounts = am.getAccountsByType("com.google");
                if (accounts.length > 0) {
                        email.setText(accounts[0].name);
                }

              
                // The field is read at click time, so edits made after the prefill are the ones
                // sent.
                submit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                send_forgotten_password(email.getText().toString());
                        }
                });
        }

        /**
         * Builds the JSON body from the email, the app_name resource and the API key. A
         * JSONException here is printed and the request is still sent with whatever keys were
         * already added.
         */
        public void send_forgotten_password(String email) {
                JSONObject params = new JSONObject();
                try {
                        params.put("email", email);
                        params.put("app_name", getString(R.string.app_name));
                        params.put("api_key", api.api_key);
                } catch (JSONException e) {
                        e.printStackTrace();
                }
                api.post("/auth/reset", params, getApplicationContext(), new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                                try {
                                        // Any success value other than the text "false" counts as
                                        // success. A reply without meta or success throws, and the
                                        // catch below only logs it, so the user sees no message.
                                        if (response.getJSONObject("meta").getString("success").equals("false")) {
                                                JSONArray errors = response.getJSONArray("errors");
                                                for (int i = 0; i < errors.length(); i++) {
                                                        Toast.makeText(getApplicationContext(), errors.get(i).toString(), Toast.LENGTH_SHORT).show();
                                                }
                                        } else {
                                                // The method's String email parameter hides the
                                                // EditText field of that name, so the view is looked
                                                // up by id to get its window token for hiding the
                                                // keyboard.
                                                EditText email_field = (EditText) findViewById(R.id.forgotten_password_email_textview);

                                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(email_field.getWindowToken(), 0);

                                                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.forgotten_password_submit_msg), Toast.LENGTH_LONG)
                                                                .show();
                                                // finish() runs only on success, so the screen stays
                                                // open after errors and the user can retry.
                                                ForgottenPasswordActivity.this.finish();

                                        }
                                } catch (Exception e) {
                                        Log.v("review", e.toString());
                                }
                        }
                }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                                Log.e("request", error.toString());
                                // NetworkError and TimeoutError show the same connection message,
                                // ServerError the server one. Any other error type only logs.
                                if (error instanceof NetworkError) {
                                        Toast.makeText(ForgottenPasswordActivity.this, getApplicationContext().getResources().getString(R.string.network_error_connection), Toast.LENGTH_SHORT).show();
                                } else if (error instanceof ServerError) {
                                        Toast.makeText(ForgottenPasswordActivity.this, getApplicationContext().getResources().getString(R.string.network_error_server), Toast.LENGTH_SHORT).show();
                                } else if (error instanceof TimeoutError) {
                                        Toast.makeText(ForgottenPasswordActivity.this, getApplicationContext().getResources().getString(R.string.network_error_connection), Toast.LENGTH_SHORT).show();
                                }
                        }
                });
        }
}
