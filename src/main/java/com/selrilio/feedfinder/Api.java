/*
 * Builds request URLs for the app's own backend and queues JSON or multipart requests on the
 * shared Volley queue from VolleySingleton. Responses and errors go straight to the caller's
 * listeners. Base values come from string resources read in the constructor. Each request
 * overrides getHeaders to send only a user agent and the UI language. The path decides the URL
 * shape: three auth paths and every getDirect call use the bare API root, and other paths go under
 * the app type and identifier. Static helpers build the user agent from device data and hash text
 * with SHA-1.
 */
package com.selrilio.feedfinder;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Api {
        private static final int DEFAULT_TIMEOUT = 20 * 1000;
        public static final int LOGIN_REQUEST = 101;  
        private String url;
        public String BASE_URL;
        public String api_key;
        public String client_secret;

        /**
         * Reads the API root, base URL, key and client secret from resources once; the root stored
         * in url is the prefix both URL builders use.
         */
        public Api(Context context) {
                // API url
                this.url = context.getResources().getString(R.string.api_url);
                this.BASE_URL = context.getResources().getString(R.string.api_base_url);
                this.api_key = context.getResources().getString(R.string.api_key);
                this.client_secret = context.getResources().getString(R.string.api_client_secret);
        }

        /**
         * Sends a GET to an app-scoped URL with params as its query string. A JSONException while
         * reading params is printed and no request is queued; otherwise the outcome reaches only
         * responseHandler or errorHandler.
         */
        public void get(String url, JSONObject params, final Context context, Response.Listener<JSONObject> responseHandler, Response.ErrorListener errorHandler) {
                try {
                        VolleySingleton volley = VolleySingleton.getInstance(context);
                        RequestQueue queue = volley.getRequestQueue();
                        String request_url = getAbsoluteUrl(url, context);

                        // Each key adds "key=value&" with only the value percent-encoded, then the
                        // last character is cut, which drops the trailing &. Example: {q: "a b",
                        // page: "2"} on "/feeds" ends in "/feeds/?q=a%20b&page=2".
                        request_url += "?";
                        JSONArray keys = params.names();
                        for (int i = 0; i < keys.length(); i++) {
                                request_url += keys.getString(i) + "=" + Uri.encode(params.getString(keys.getString(i))) + "&";
                        }
                        request_url = request_url.substring(0, request_url.length() - 1);
                        Log.v("api_GET_request", request_url);
                        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, request_url, params, responseHandler, errorHandler) {
                                // Replaces the request's headers with just these two, read on each
                                // send, so the language follows the current locale.
                                @Override
                                public Map<String, String> getHeaders() {
                                        Map<String, String> headers = new HashMap<String, String>();
                                        headers.put("User-agent", getUserAgent());
                                        headers.put("Accept-Language", getLanguage());
                                        return headers;
                                }
                        };
                        queue.add(jsObjRequest);

                } catch (JSONException e) {
                        e.printStackTrace();
                }
        }

        /**
         * Same as get, but the path is joined straight to the API root by getAuthUrl, without app
         * type or identifier, and the URL is not logged.
         */
        public void getDirect(String url, JSONObject params, final Context context, Response.Listener<JSONObject> responseHandler, Response.ErrorListener errorHandler) {
                try {
                        VolleySingleton volley = VolleySingleton.getInstance(context);
                        RequestQueue queue = volley.getRequestQueue();
                        String request_url = getAuthUrl(url);

                        request_url += "?";
                        JSONArray keys = params.names();
                        for (int i = 0; i < keys.length(); i++) {
                                request_url += keys.getString(i) + "=" + Uri.encode(params.getString(keys.getString(i))) + "&";
                        }
                        request_url = request_url.substring(0, request_url.length() - 1);
                        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, request_url, params, responseHandler, errorHandler) {
                                @Override
                                public Map<String, String> getHeaders() {
                                        Map<String, String> headers = new HashMap<String, String>();
                                        headers.put("User-agent", getUserAgent());
                                        headers.put("Accept-Language", getLanguage());
                                        return headers;
                                }
                        };
                        queue.add(jsObjRequest);

                } catch (JSONException e) {
                        e.printStackTrace();
                }
        }

        /**
         * POSTs params as the JSON body. Only the exact strings /auth/login, /auth/reset and
         * /auth/register go to the bare root; any other path, including those with a trailing
         * slash, is app-scoped.
         */
        public void post(String url, JSONObject params, final Context context, Response.Listener<JSONObject> responseHandler, Response.ErrorListener errorHandler) {
                VolleySingleton volley = VolleySingleton.getInstance(context);
                RequestQueue queue = volley.getRequestQueue();
                String request_url;
                if (url.equals("/auth/login") || url.equals("/auth/reset") || url.equals("/auth/register")) {
                        request_url = getAuthUrl(url);
                } else {
                        request_url = getAbsoluteUrl(url, context);
                }
              
                JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, request_url, params, responseHandler, errorHandler) {
                        @Override
                        public Map<String, String> getHeaders() {
                                Map<String, String> headers = new HashMap<String, String>();
                                headers.put("User-agent", getUserAgent());
                                headers.put("Accept-Language", getLanguage());
                                Log.v("Language", getLanguage());
                                return headers;
                        }
                };
               
                queue.add(jsObjRequest);
        }

        /**
         * Multipart counterpart of post with the same URL routing; params and the photo file are
         * handed to MultiPartRequest to form the body.
         */
        public void postMultipart(String url, Map<String, String> params, File photo, final Context context, Response.Listener<JSONObject> responseHandler,
                        Response.ErrorListener errorHandler) {
                VolleySingleton volley = VolleySingleton.getInstance(context);
                RequestQueue queue = volley.getRequestQueue();
                String request_url;
                if (url.equals("/auth/login") || url.equals("/auth/reset") || url.equals("/auth/register")) {
                        request_url = getAuthUrl(url);
                } else {
                        request_url = getAbsoluteUrl(url, context);
                }

                MultiPartRequest jsObjRequest = new MultiPartRequest(Request.Method.POST, request_url, params, photo, responseHandler, errorHandler) {
                        @Override
                        public Map<String, String> getHeaders() {
                                Map<String, String> headers = new HashMap<String, String>();
                                headers.put("User-agent", getUserAgent());
                                headers.put("Accept-Language", getLanguage());
                                return headers;
                        }
                };

                queue.add(jsObjRequest);
        }

        /**
         * Example: with root R, "/auth/login" becomes "R/auth/login/"; a trailing slash is always
         * added.
         */
        private String getAuthUrl(String relativeUrl) {
                return this.url + relativeUrl + "/";
        }

        public String getAbsoluteUrl(String relativeUrl, Context context) {
                String app_identifier = context.getResources().getString(R.string.app_identifier);
                String app_type = context.getResources().getString(R.string.app_type);
                return this.url + "/" + app_type + "/" + app_identifier + relativeUrl + "/";
        }

        /**
         * Two-letter ISO code of the app context's current configuration locale, such as "en",
         * sent as Accept-Language.
         */
        public String getLanguage() {
                return MyApplication.getAppContext().getResources().getConfiguration().locale.getLanguage();
        }
        
        /**
         * Result looks like "Name/1.0 (Phone; Android 9; Xyz One; 2.0)". It joins the form-factor
         * flag from the isTablet resource, the OS release, getDeviceName and the display density.
         * Any exception is logged and an empty string is returned instead.
         */
        public static String getUserAgent() {
                        String user_agent = "";
                        try {
                                String is_tablet = "Phone";
                                if (MyApplication.resources.getBoolean(R.bool.isTablet)) {
                                        is_tablet = "Tablet";
                                }
                                String screen_density = String.valueOf(MyApplication.resources.getDisplayMetrics().density);
                                user_agent = MyApplication.resources.getString(R.string.app_name) + "/" + MyApplication.resources.getString(R.string.app_version) + " ("
                                                + is_tablet + "; Android " + Build.VERSION.RELEASE + "; " + getDeviceName() + "; " + screen_density + ")";
                        } catch (Exception e) {
                                Log.v("API", e.toString());
                        }
                        return user_agent;
        }

        /**
         * Returns the SHA-1 of text as lowercase hex, hashing the bytes in the platform default
         * charset.
         */
        public static String sha1(String text) {
                MessageDigest md = null;
                try {
                        md = MessageDigest.getInstance("SHA-1");
                } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                }
                md.reset();
                byte[] digest = md.digest(text.getBytes());
                // The 20-byte digest yields the pattern "%040X", so the positive BigInteger is
                // zero-padded to 40 hex digits and leading zero bytes are kept.
                String hexStr = String.format("%0" + digest.length * 2 + "X", new BigInteger(1, digest));
                return hexStr.toLowerCase(Locale.ENGLISH);
        }

        /**
         * A model that already starts with the manufacturer (case-sensitive) is only capitalized,
         * e.g. model "xyz one" gives "Xyz One". Otherwise the capitalized manufacturer is
         * prefixed, e.g. "xyz" and "One" give "Xyz One". One manufacturer, matched
         * case-insensitively, is always written as the fixed upper-case literal.
         */
        public static String getDeviceName() {
                String manufacturer = Build.MANUFACTURER;
                String model = Build.MODEL;
                if (model.startsWith(manufacturer)) {
                        return capitalize(model);
                } else if (manufacturer.equalsIgnoreCase("HTC")) {
                        return "HTC " + model;
                } else {
                        return capitalize(manufacturer) + " " + model;
                }
        }

        /**
         * Upper-cases the first letter of each whitespace-separated word and leaves all other
         * characters as they are; null or empty input is returned unchanged. Example: "xyz one"
         * gives "Xyz One". The flag stays set past non-letters, so the first letter after them is
         * the one raised.
         */
        private static String capitalize(String str) {
                if (TextUtils.isEmpty(str)) {
                        return str;
                }
                char[] arr = str.toCharArray();
                boolean capitalizeNext = true;
                String phrase = "";
                for (char c : arr) {
                        if (capitalizeNext && Character.isLetter(c)) {
                                phrase += Character.toUpperCase(c);
                                capitalizeNext = false;
                                continue;
                        } else if (Character.isWhitespace(c)) {
                                capitalizeNext = true;
                        }
                        phrase += c;
                }
                return phrase;
        }

}
