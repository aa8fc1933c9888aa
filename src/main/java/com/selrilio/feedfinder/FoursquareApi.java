/*
 * Sends GET requests to the Foursquare API through the shared Volley queue. Every URL carries the
 * client id, client secret and API version, all read from resources in the constructor. The
 * caller's params are appended as further query pairs. Responses and errors go straight to the
 * caller's listeners.
 */
package com.selrilio.feedfinder;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoursquareApi {
        private String BASE_URL;
        private String version = "20140324";
        public String client_id;
        private String client_secret;
        private static final String limit = "100";

        public FoursquareApi(Context context) {
                // API url
                this.BASE_URL = context.getResources().getString(R.string.foursquare_api_base_url);
                this.client_id = context.getResources().getString(R.string.foursquare_api_client_id);
                this.client_secret = context.getResources().getString(R.string.foursquare_api_client_secret);
                // Replaces the inline version default with the resource value.
                this.version = context.getResources().getString(R.string.foursquare_api_version);

        }

        /**
         * Example: base B and "/venues/search" give
         * "B/venues/search?client_id=...&client_secret=...&v=...", so the query is already open
         * and any further pairs are joined with &.
         */
        public String getAbsoluteUrl(String relativeUrl) {
                return this.BASE_URL + relativeUrl + "?client_id=" + this.client_id + "&client_secret=" + this.client_secret + "&v=" + this.version;
        }

        public void get(String url, JSONObject params, final Context context, Response.Listener<JSONObject> responseHandler, Response.ErrorListener errorHandler) {
                try {
                        VolleySingleton volley = VolleySingleton.getInstance(context);
                        RequestQueue queue = volley.getRequestQueue();
                        String request_url = getAbsoluteUrl(url);

                        JSONArray keys = params.names();
                        for (int i = 0; i < keys.length(); i++) {
                                // URLEncoder uses form encoding, so a space becomes "+" here
                                // rather than the %20 that Uri.encode gives in Api. Keys are
                                // appended without encoding.
                                request_url += "&" + keys.getString(i) + "=" + URLEncoder.encode(params.getString(keys.getString(i)), "UTF-8");
                        }

                        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, request_url, params, responseHandler, errorHandler);
                        queue.add(jsObjRequest);

                } catch (JSONException e) {
                        e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                }
        }

}
