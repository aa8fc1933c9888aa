/*
 * Shows one user's profile: the header counts and the list of that user's non-deleted reviews,
 * fetched from the server's /user_profile endpoint and rebuilt on each load or pull-to-refresh.
 * Each review row gets a like toggle, a share button and an options popup, and these call back
 * into the activity's request methods for like, unlike, report, delete and share link. The
 * profile, report, delete, like and unlike requests all send the API key with the stored user_id
 * and session_key. Their responses share one shape: a meta object with success and session_valid
 * flags, plus an errors array that is shown as toasts. Sharing runs in two steps: getShareLink
 * stores the review in a field, and shareSub reads it back to build the text and a picker of apps.
 */
package com.selrilio.feedfinder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.image.SmartImageView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for a single profile page; it also serves as the SwipeRefreshLayout listener, so a pull
 * gesture calls onRefresh on this instance.
 */
public class ProfileActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * Request helper built on the application context; it supplies api_key and the get, getDirect
     * and post calls used by every network method below.
     */
    private Api api;
    /**
     * Private app preferences. They hold the session values (user_id, session_key), the stored
     * login (email, password), profile fields written after a re-login, and share_hashtags for
     * shared text.
     */
    private SharedPreferences sharedPreferences;
    private TextView username, reviews_left, likes_received;
    private LinearLayout reviews_wrapper;
    private Tracker tracker;
    /**
     * Id of the profile being shown, read once in onCreate. It is sent with the profile and like
     * requests and compared with the stored user_id to choose between delete and report in the
     * options menu.
     */
    private Integer profile_id;
    private SwipeRefreshLayout refresh_layout;
    /**
     * Parses review JSON into Review objects and is later asked for a Venue by id when building
     * the share text.
     */
    private VenueManager venue_manager = new VenueManager();
    /**
     * Set by getShareLink and read by shareSub once the share-link response arrives; it carries
     * the review across that asynchronous gap.
     */
    private Review selected_review = null;
    private View selected_review_view = null;
    private Boolean show_review_delete_menu_item = false;
    /**
     * Last share dialog created, kept so shareSub can avoid opening a second one while it is still
     * showing.
     */
    private AlertDialog share_alert = null;
    private SmartImageView profile_header;
    /**
     * Reloaded from R.anim.fadein each time a review row is added, and then started on the header
     * image.
     */
    private Animation animFadeIn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // The profile to show comes from the "profile_id" extra. Bundle.getInt returns 0 when the
        // key is absent, and the result is boxed into the Integer field.
        profile_id = getIntent().getExtras().getInt("profile_id");
        if(profile_id==null){
            Toast.makeText(this, "Oops there was a problem", Toast.LENGTH_LONG).show();
            finish();
        }

        MyApplication application = (MyApplication) getApplication();
        tracker = application.getTracker(MyApplication.TrackerName.APP_TRACKER);

        api = new Api(this.getApplicationContext());
        // The file name comes from a string resource, so every screen that reads that resource
        // shares these values.
        sharedPreferences = this.getApplicationContext().getSharedPreferences(getResources().getString(R.string.shared_preferences_identifier), Context.MODE_PRIVATE);

        refresh_layout = (SwipeRefreshLayout) findViewById(R.id.profile_refresh);
        refresh_layout.setOnRefreshListener(this);

        username = (TextView) findViewById(R.id.profile_username);
        reviews_left = (TextView) findViewById(R.id.profile_review_count);
        likes_received = (TextView) findViewById(R.id.profile_likes_received_count);
        reviews_wrapper = (LinearLayout) findViewById(R.id.profile_reviews_wrapper);
        profile_header = (SmartImageView) findViewById(R.id.profile_header);
        // MULTIPLY with a mid-grey scales each colour channel of the header image by about
        // 123/255, darkening it so overlaid text stays readable.
        profile_header.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
        // First load. Later loads come only from onRefresh or from the re-login retry inside
        // get_user_profile.
        get_user_profile(this.profile_id);
    }

    /**
     * Fetches the profile and rebuilds the review list in the response callback. Volley delivers
     * callbacks on the main thread, so views are touched there directly. If the server reports an
     * expired session, this method may call itself once more after a silent re-login.
     */
    public void get_user_profile(final Integer profile_id) {

        // A JSONException from put only prints a trace, so the request still goes out with
        // whatever fields were added before the failure.
        JSONObject params = new JSONObject();
        try {
            params.put("api_key", this.api.api_key);
            params.put("user_id", this.sharedPreferences.getString("user_id",""));
            params.put("session_key", this.sharedPreferences.getString("session_key",""));
            params.put("profile_id", profile_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.api.get("/user_profile", params, this.getApplicationContext(), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // The spinner is stopped as soon as any parsable response arrives, before the
                // success flag is checked. The network error path does not stop it; onRefresh's
                // delayed reset covers that case.
                refresh_layout.setRefreshing(false);

                try {
                    JSONObject meta = response.getJSONObject("meta");
                    if(meta.getString("success").equals("true")) {
                        // The old rows are removed before new ones are added, so a refresh
                        // replaces the list instead of appending duplicates.
                        reviews_wrapper.removeAllViews();

                        JSONObject data = response.getJSONObject("data");
                        JSONObject user = data.getJSONObject("User");
                        username.setText(user.getString("username"));
                        // The counts are shown as the raw strings sent by the server, with no
                        // number formatting.
                        reviews_left.setText(user.getString("reviews_posted_count"));
                        likes_received.setText(user.getString("likes_received_count"));

                        JSONArray reviews = data.getJSONArray("Review");
                        for(int i=0; i < reviews.length(); i++) {
                            JSONObject json_review = reviews.getJSONObject(i);
                            Review review = venue_manager.parseProfileJSONReview(json_review);

                            //Output review to feed
                            if(!review.getIsDeleted()) {
                                // Inflated with no parent, so the row's root layout params from
                                // XML are ignored; addView below supplies the width and height
                                // instead.
                                View review_layout = getLayoutInflater().inflate(R.layout.activity_venue_review, null);

                                TextView review_username = (TextView) review_layout.findViewById(R.id.venue_review_username);
                                // Every review on this page belongs to the profile owner, so the
                                // row shows the profile's username rather than a per-review name.
                                review_username.setText(user.getString("username"));

                                ImageView like_btn = (ImageView) review_layout.findViewById(R.id.venue_review_like);
                                ImageView options_btn = (ImageView) review_layout.findViewById(R.id.venue_review_more);
                                ImageView share_btn = (ImageView) review_layout.findViewById(R.id.venue_review_share);

                                // The handlers keep the same Review instance, so liked state and
                                // count changes made by one click are seen by the next click.
                                like_btn.setOnClickListener(new likeClickHandler(review_layout, like_btn, review));
                                share_btn.setOnClickListener(new ReviewClickHandler(review, Review.Action.SHARE, review_layout));
                                options_btn.setOnClickListener(new ReviewClickHandler(review, Review.Action.OPTIONS, review_layout));

                                // The layout's default icon is kept for unliked reviews. Only
                                // liked reviews swap in the filled icon here.
                                if (review.get_liked()) like_btn.setImageResource(R.drawable.liked);
                                TextView like_count = (TextView) review_layout.findViewById(R.id.venue_review_like_count);
                                // The quantity argument selects the plural form, and the same
                                // count fills the format placeholder, for example "1 like" versus
                                // "3 likes" depending on the resources.
                                like_count.setText(getResources().getQuantityString(R.plurals.venue_review_likes_count, review.getLikeCount(), review.getLikeCount()));

                                RatingBar review_rating = (RatingBar) review_layout.findViewById(R.id.venue_review_rating);

                                // tint the filled stars of review_rating
                                LayerDrawable stars = (LayerDrawable) review_rating.getProgressDrawable();
                                // In a RatingBar's LayerDrawable, layer 2 is the progress layer.
                                // Tinting only that layer leaves the empty star background
                                // unchanged.
                                stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.star), PorterDuff.Mode.SRC_ATOP);

                                // Averages the four question scores and rounds to the nearest half
                                // star: round(sum / 2) / 2 equals the average rounded to 0.5
                                // steps. Example: scores 3, 3, 4, 3 give a sum of 13; 13 / 2 =
                                // 6.5; Math.round gives 7; 7 / 2 = 3.5 stars. Each score string
                                // must parse as a double, or NumberFormatException is thrown.
                                float avg_stars_float = (float) Math.round((Double.parseDouble(review.getQ1()) + Double.parseDouble(review.getQ2()) + Double.parseDouble(review.getQ3()) + Double.parseDouble(review.getQ4())) / 2) / 2;
                                review_rating.setMax(5);
                                // A 0.5 step matches the half-star rounding above, so values like
                                // 3.5 are drawn exactly.
                                review_rating.setStepSize(0.5f);
                                review_rating.setRating(avg_stars_float);

                                TextView review_text = (TextView) review_layout.findViewById(R.id.venue_review_text);
                                // A review whose text is the literal string "null" is shown with
                                // an empty text view instead of that word.
                                if (!"null".equals(review.get_review_text())) {
                                    review_text.setText(review.get_review_text());
                                } else {
                                    review_text.setText("");
                                }

                                // The created time is parsed with this pattern in the device's
                                // default time zone. If parsing fails, the timestamp view keeps
                                // its layout default, and the row is still added below.
                                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date date = null;
                                try {
                                    date = df.parse(review.get_created());

                                    Calendar rightNow = Calendar.getInstance();
                                    // The result is an abbreviated phrase relative to the current
                                    // time, not an absolute date.
                                    String date_string = DateUtils.getRelativeTimeSpanString(date.getTime(), rightNow.getTimeInMillis(), DateUtils.FORMAT_ABBREV_RELATIVE).toString();

                                    TextView review_timestamp = (TextView) review_layout.findViewById(R.id.venue_review_timestamp);
                                    review_timestamp.setText(date_string);

                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                // TableLayout.LayoutParams is a subclass of
                                // LinearLayout.LayoutParams, so the LinearLayout wrapper accepts
                                // it. Each row fills the width and wraps its height.
                                reviews_wrapper.addView(review_layout, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

                                // This runs once per rendered review, restarting the fade each
                                // time. Because the header is only made visible here, it stays
                                // hidden when no non-deleted review is rendered.
                                animFadeIn = AnimationUtils.loadAnimation(ProfileActivity.this, R.anim.fadein);
                                profile_header.startAnimation(animFadeIn);
                                profile_header.setVisibility(View.VISIBLE);

                            }
                        }

                    } else {

                        // Only read when success is not "true". A missing session_valid key throws
                        // JSONException and ends in the catch at the bottom, with no toast.
                        String session_valid = meta.getString("session_valid");
                        if(session_valid.equals("false")) {

                            String email = sharedPreferences.getString("email", "");
                            String password = sharedPreferences.getString("password", "");

                            // With no stored credentials a silent re-login is impossible, so the
                            // user is sent to the login screen. The result comes back through
                            // startActivityForResult with Api.LOGIN_REQUEST.
                            if(TextUtils.isEmpty(email) || TextUtils.isEmpty(password) ) {
                                Toast.makeText(ProfileActivity.this, getApplicationContext().getResources().getString(R.string.toast_session_timeout_error), Toast.LENGTH_LONG).show();

                                Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                                startActivityForResult(i, Api.LOGIN_REQUEST);

                            }else{
                                // With stored credentials, the app logs in again in the background
                                // instead of interrupting the user.
                                JSONObject params = new JSONObject();
                                try {
                                    params.put("email", email);
                                    params.put("password", password);
                                    params.put("api_key", api.api_key);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                api.post("/auth/login", params, getApplicationContext(), new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        try{
                                            JSONObject meta = response.getJSONObject("meta");
                                            String result = meta.getString("success");

                                            // A rejected stored login opens the login screen with
                                            // session_timeout set, unlike the missing-credentials
                                            // branch above, which sets no extra.
                                            if(result.equals("false")){
                                                Toast.makeText(ProfileActivity.this, getApplicationContext().getResources().getString(R.string.toast_session_timeout_error), Toast.LENGTH_LONG).show();
                                                Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                                                i.putExtra("session_timeout", true);
                                                startActivityForResult(i, Api.LOGIN_REQUEST);
                                            }else{
                                                // Each value is written with its own commit, which
                                                // writes to disk synchronously. The new session_key
                                                // must be saved before the retry below, since
                                                // get_user_profile reads it from these preferences.
                                                sharedPreferences.edit().putString("user_id", response.getJSONObject("data").getJSONObject("User").getString("id")).commit();
                                                sharedPreferences.edit().putString("email", email).commit();
                                                sharedPreferences.edit().putString("password", password).commit();
                                                sharedPreferences.edit().putString("fullname", response.getJSONObject("data").getJSONObject("User").getString("fullname")).commit();
                                                sharedPreferences.edit().putString("username", response.getJSONObject("data").getJSONObject("User").getString("username")).commit();
                                                sharedPreferences.edit().putString("photo", response.getJSONObject("data").getJSONObject("User").getString("photo")).commit();
                                                sharedPreferences.edit().putString("username", response.getJSONObject("data").getJSONObject("User").getString("username")).commit();
                                                sharedPreferences.edit().putString("session_key", response.getJSONObject("data").getJSONObject("User").getString("session_key")).commit();

                                                // Retries the profile load with the fresh session;
                                                // on success this rebuilds the list like a normal
                                                // load.
                                                get_user_profile(profile_id);
                                            }

                                        }catch(Exception e){
                                            // Any failure here, including missing fields in the
                                            // login response, is only logged; nothing is shown to
                                            // the user.
                                            Log.v("login", e.toString());
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Log.v("request", error.toString());
                                        // Server errors get the server message; every other Volley
                                        // error type gets the connection message.
                                        Toast.makeText(ProfileActivity.this, getString(error instanceof ServerError ? R.string.network_error_server : R.string.network_error_connection), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } else {
                            // On a non-session failure, each entry of the errors array becomes its
                            // own short toast, shown in order.
                            JSONArray errors = response.getJSONArray("errors");
                            for(int i = 0; i < errors.length(); i++) {
                                Toast.makeText(ProfileActivity.this, errors.get(i).toString(), Toast.LENGTH_SHORT).show();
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

                // Network and timeout errors share the connection message. Error types other than
                // these three are only logged.
                if(error instanceof NetworkError) {
                    Toast.makeText(ProfileActivity.this, getApplicationContext().getResources().getString(R.string.network_error_connection), Toast.LENGTH_SHORT).show();
                } else if (error instanceof ServerError) {
                    Toast.makeText(ProfileActivity.this, getApplicationContext().getResources().getString(R.string.network_error_server), Toast.LENGTH_SHORT).show();
                } else if(error instanceof TimeoutError) {
                    Toast.makeText(ProfileActivity.this, getApplicationContext().getResources().getString(R.string.network_error_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Sends a report with the user's free text for one review. On success it shows the reported
     * toast, and an invalid session sends the user to the login screen. Transport errors are only
     * logged.
     */
    public void report_review(Review review, String report_text) {

        JSONObject params = new JSONObject();
        try {
            params.put("api_key", this.api.api_key);
            params.put("user_id", this.sharedPreferences.getString("user_id",""));
            params.put("session_key", this.sharedPreferences.getString("session_key",""));
            params.put("review_id", review.get_id());
            params.put("report_text",report_text);
            params.put("venue_id",review.getVenueId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.api.post("/report", params, this.getApplicationContext(), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    if(meta.getString("success").equals("true")) {
                        Toast.makeText(ProfileActivity.this, getApplicationContext().getResources().getString(R.string.venue_review_reported_toast), Toast.LENGTH_LONG).show();
                    } else {
                        String session_valid = meta.getString("session_valid");
                        if(session_valid.equals("false")) {
                            Toast.makeText(ProfileActivity.this, getApplicationContext().getResources().getString(R.string.toast_session_timeout_error), Toast.LENGTH_LONG).show();
                            Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                            i.putExtra("session_timeout", true);
                            startActivityForResult(i, Api.LOGIN_REQUEST);
                        } else {
                            JSONArray errors = response.getJSONArray("errors");
                            for(int i = 0; i < errors.length(); i++) {
                                Toast.makeText(ProfileActivity.this, errors.get(i).toString(), Toast.LENGTH_SHORT).show();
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
            }
        });
    }



    /**
     * Deletes one of the user's reviews and, on success, hides its row with GONE. The row stays in
     * the wrapper until the next reload, which skips reviews marked deleted.
     */
    public void delete_review(Review review, final View review_view) {

        JSONObject params = new JSONObject();
        try {
            params.put("api_key", this.api.api_key);
            params.put("user_id", this.sharedPreferences.getString("user_id",""));
            params.put("session_key", this.sharedPreferences.getString("session_key",""));
            params.put("review_id", review.get_id());
            params.put("venue_id", review.getVenueId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.api.post("/delete", params, this.getApplicationContext(), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    if(meta.getString("success").equals("true")) {
                        // GONE also removes the row's space, so the rows below move up at once.
                        review_view.setVisibility(View.GONE);
                    } else {
                        String session_valid = meta.getString("session_valid");
                        if(session_valid.equals("false")) {
                            Toast.makeText(ProfileActivity.this, getApplicationContext().getResources().getString(R.string.toast_session_timeout_error), Toast.LENGTH_LONG).show();
                            Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                            i.putExtra("session_timeout", true);
                            startActivityForResult(i, Api.LOGIN_REQUEST);
                        } else {
                            JSONArray errors = response.getJSONArray("errors");
                            for(int i = 0; i < errors.length(); i++) {
                                Toast.makeText(ProfileActivity.this, errors.get(i).toString(), Toast.LENGTH_SHORT).show();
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

                if(error instanceof NetworkError) {
                    Toast.makeText(ProfileActivity.this, getApplicationContext().getResources().getString(R.string.network_error_connection), Toast.LENGTH_SHORT).show();
                } else if (error instanceof ServerError) {
                    Toast.makeText(ProfileActivity.this, getApplicationContext().getResources().getString(R.string.network_error_server), Toast.LENGTH_SHORT).show();
                } else if(error instanceof TimeoutError) {
                    Toast.makeText(ProfileActivity.this, getApplicationContext().getResources().getString(R.string.network_error_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Records a like for a review. receiver_id is the profile owner, since every review on this
     * page is theirs. Success is silent, because the click handler has already updated the icon
     * and count.
     */
    public void like_review(Review review) {

        JSONObject params = new JSONObject();
        try {
            params.put("api_key", this.api.api_key);
            params.put("user_id", this.sharedPreferences.getString("user_id",""));
            params.put("session_key", this.sharedPreferences.getString("session_key",""));
            params.put("review_id", review.get_id());
            params.put("receiver_id", profile_id);
            params.put("venue_id", review.getVenueId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.api.post("/like", params, this.getApplicationContext(), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    // Only failures are handled: an expired session opens login, and other
                    // failures show the server's errors.
                    if(!meta.getString("success").equals("true")) {
                        String session_valid = meta.getString("session_valid");
                        if(session_valid.equals("false")) {

                            Toast.makeText(ProfileActivity.this, getApplicationContext().getResources().getString(R.string.toast_session_timeout_error), Toast.LENGTH_LONG).show();
                            Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                            i.putExtra("session_timeout", true);
                            startActivityForResult(i, Api.LOGIN_REQUEST);
                        } else {
                            JSONArray errors = response.getJSONArray("errors");
                            for(int i = 0; i < errors.length(); i++) {
                                Toast.makeText(ProfileActivity.this, errors.get(i).toString(), Toast.LENGTH_SHORT).show();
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
            }
        });
    }

    /**
     * Removes a like. It mirrors like_review but sends no receiver_id, and success is silent in
     * the same way.
     */
    public void unlike_review(Review review) {

        JSONObject params = new JSONObject();
        try {
            params.put("api_key", this.api.api_key);
            params.put("user_id", this.sharedPreferences.getString("user_id",""));
            params.put("session_key", this.sharedPreferences.getString("session_key",""));
            params.put("review_id", review.get_id());
            params.put("venue_id", review.getVenueId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.api.post("/unlike", params, this.getApplicationContext(), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    if(!meta.getString("success").equals("true")) {
                        String session_valid = meta.getString("session_valid");
                        if(session_valid.equals("false")) {

                            Toast.makeText(ProfileActivity.this, getApplicationContext().getResources().getString(R.string.toast_session_timeout_error), Toast.LENGTH_LONG).show();
                            Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                            i.putExtra("session_timeout", true);
                            startActivityForResult(i, Api.LOGIN_REQUEST);
                        } else {
                            JSONArray errors = response.getJSONArray("errors");
                            for(int i = 0; i < errors.length(); i++) {
                                Toast.makeText(ProfileActivity.this, errors.get(i).toString(), Toast.LENGTH_SHORT).show();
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
            }
        });
    }

    /*
     * Review click handlers
     */

    public class likeClickHandler implements View.OnClickListener {

        /**
         * The review, its like icon and its row are held so each click can update the model and
         * the views without searching again.
         */
        Review review;
        ImageView like_imageview;
        View review_layout;

        public likeClickHandler(View review_layout,ImageView like_imageview,Review review) {
            this.review = review;
            this.review_layout = review_layout;
            this.like_imageview = like_imageview;
        }

        @Override
        public void onClick(View v) {

            // Toggles optimistically: the icon, liked flag and count change at once, and the
            // request is sent in the background. A failed request leaves these local changes in
            // place. Example: a liked review with 3 likes becomes unliked with 2, and the label
            // updates to the plural form for 2.
            if (review.get_liked()) {
                like_imageview.setImageResource(R.drawable.like);
                review.set_liked(false);
                unlike_review(review);
                review.setLikeCount(review.getLikeCount() - 1);
            } else {
                like_imageview.setImageResource(R.drawable.liked);
                like_review(review);
                review.setLikeCount(review.getLikeCount() + 1);
                review.set_liked(true);
            }

            // The count label is looked up in this row's layout, so each handler only updates its
            // own review.
            TextView review_like_count = (TextView) review_layout.findViewById(R.id.venue_review_like_count);
            review_like_count.setText(getResources().getQuantityString(R.plurals.venue_review_likes_count, review.getLikeCount(), review.getLikeCount()));
        }

    }

    /**
     * Handles both the share and options buttons of a row, switching on the action given at
     * construction.
     */
    public class ReviewClickHandler implements View.OnClickListener {

        private Review review;
        private Review.Action action;
        private View review_layout;

        public ReviewClickHandler(Review review, Review.Action action, View review_layout) {
            this.review = review;
            this.action = action;
            this.review_layout = review_layout;
        }

        @Override
        public void onClick(View v) {

            if(action == Review.Action.SHARE) {
                // The review id is passed as content_id with share type "review"; the review
                // itself is kept for building the share text.
                getShareLink(review.get_id(), "review", review);
            } else if(action == Review.Action.OPTIONS) {

                ImageView options_btn = (ImageView) review_layout.findViewById(R.id.venue_review_more);
                // The popup is anchored to the row's own options button, so it opens next to the
                // tapped review.
                PopupMenu popup = new PopupMenu(ProfileActivity.this, options_btn);
                popup.getMenuInflater().inflate(R.menu.menu_review_popup, popup.getMenu());

                // Own profile: offer delete instead of report
                if (Integer.parseInt(sharedPreferences.getString("user_id", "0")) == profile_id) {
                    // The stored user_id is parsed to an int and compared with profile_id after
                    // unboxing. When they match, the viewer owns these reviews, so delete is
                    // offered instead of report.
                    popup.getMenu().findItem(R.id.menu_review_popup_delete).setVisible(true);
                    popup.getMenu().findItem(R.id.menu_review_popup_report).setVisible(false);
                } else {
                    popup.getMenu().findItem(R.id.menu_review_popup_delete).setVisible(false);
                    popup.getMenu().findItem(R.id.menu_review_popup_report).setVisible(true);
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        if (item.getItemId() == R.id.menu_review_popup_report) {
                            // The EditText is final so the dialog's button listener can read the
                            // typed reason when it is pressed.
                            final EditText input = new EditText(ProfileActivity.this);

                            new AlertDialog.Builder(ProfileActivity.this)
                                    .setTitle(getApplicationContext().getResources().getString(R.string.venue_review_report_dialog_header))
                                    .setMessage(getApplicationContext().getResources().getString(R.string.venue_review_report_dialog_message))
                                    .setView(input)
                                    .setPositiveButton(getApplicationContext().getResources().getString(R.string.venue_review_report_dialog_confirm), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            Editable value = input.getText();
                                            // The text may be empty; it is sent as is.
                                            report_review(review, value.toString());
                                            // This toast appears right away, whatever the outcome.
                                            // report_review shows its own toast if the server
                                            // confirms.
                                            Toast.makeText(ProfileActivity.this, getApplicationContext().getResources().getString(R.string.venue_review_reported_toast), Toast.LENGTH_SHORT).show();
                                        }
                                    }).setNegativeButton(getApplicationContext().getResources().getString(R.string.venue_review_report_dialog_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Do nothing.
                                }
                            }).show();

                        } else if (item.getItemId() == R.id.menu_review_popup_delete) {

                            new AlertDialog.Builder(ProfileActivity.this)
                                    .setTitle(getApplicationContext().getResources().getString(R.string.venue_review_delete_dialog_header))
                                    .setMessage(getApplicationContext().getResources().getString(R.string.venue_review_delete_dialog_message))
                                    .setPositiveButton(getApplicationContext().getResources().getString(R.string.venue_review_delete_dialog_confirm), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Passing the row lets delete_review hide it once the
                                            // server confirms. The toast on the next line appears
                                            // right away, before that reply.
                                            delete_review(review, review_layout);
                                            Toast.makeText(ProfileActivity.this, getApplicationContext().getResources().getString(R.string.venue_review_deleted_toast), Toast.LENGTH_SHORT).show();
                                        }
                                    }).setNegativeButton(getApplicationContext().getResources().getString(R.string.venue_review_delete_dialog_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Do nothing.
                                }
                            }).show();
                        }
                        // Returning true marks the click as handled for both items and for any
                        // other menu entries.
                        return true;
                    }
                });

                popup.show();
            }
        }
    }

    /*
     * Context menu handler
     */

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        // Only delegates to the default; this screen adds no context menu entries.
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * The pull gesture reloads the same profile; the list is cleared and rebuilt when the response
     * arrives.
     */
    @Override
    public void onRefresh() {
        get_user_profile(profile_id);

        // After 5000 ms the spinner is forced off whatever state it is in. This covers error
        // responses, which do not stop it themselves.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                refresh_layout.setRefreshing(false);
            }
        }, 5000);
    }

    /**
     * The first half of sharing: it stores the review for shareSub, then asks the server for a
     * link to the content. The request uses getDirect and sends user_id without session_key.
     */
    public void getShareLink(Integer content_id, final String share_type, final Review review) {

        selected_review = review;

        JSONObject params = new JSONObject();
        try {
            params.put("user_id", sharedPreferences.getString("user_id",""));
            params.put("content_id", content_id);
            params.put("app_identifier", getApplicationContext().getResources().getString(R.string.app_identifier));
            params.put("share_type", share_type);
            params.put("api_key", api.api_key);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        api.getDirect("/share", params, getApplicationContext(), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    if(meta.getString("success").equals("true")) {
                        JSONObject data = response.getJSONObject("data");
                        // On success, the server's share_link goes into the text. On a reported
                        // failure an empty link is used, so the picker still opens without a link.
                        shareSub(data.getString("share_link"));
                    } else {
                        shareSub("");
                    }
                } catch (JSONException e) {
                    // A malformed response only prints a trace, and no share dialog opens.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("request", error.toString());

                if(error instanceof NetworkError) {
                    Toast.makeText(ProfileActivity.this, getApplicationContext().getResources().getString(R.string.network_error_connection), Toast.LENGTH_SHORT).show();
                } else if (error instanceof ServerError) {
                    Toast.makeText(ProfileActivity.this, getApplicationContext().getResources().getString(R.string.network_error_server), Toast.LENGTH_SHORT).show();
                } else if(error instanceof TimeoutError) {
                    Toast.makeText(ProfileActivity.this, getApplicationContext().getResources().getString(R.string.network_error_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Builds the plain-text share body from selected_review and lets the user pick a target app
     * from a custom list. It must run after getShareLink has set selected_review.
     */
    private void shareSub(final String share_link) {

        // A plain mean of the four scores, unlike the half-star rounding in the list. Example:
        // scores 4, 3, 5, 4 give 16 / 4 = 4.0.
        double avg_stars = (Double.parseDouble(selected_review.getQ1()) + Double.parseDouble(selected_review.getQ2()) + Double.parseDouble(selected_review.getQ3()) + Double.parseDouble(selected_review.getQ4())) / 4;

        // One decimal in the default locale, so the separator may be a comma. The result is then
        // suffixed, for example "4.0/5".
        String avg_review_score = String.format("%.1f", avg_stars);
        avg_review_score = avg_review_score + "/" + String.valueOf(5);

        // The venue name comes from the same VenueManager that parsed the profile reviews.
        final Venue venue = venue_manager.getVenueById(selected_review.getVenueId());

        // Optional hashtags from preferences; when unset, an empty string is added at the end of
        // the text.
        String hash_tags = this.sharedPreferences.getString("share_hashtags", "");
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = avg_review_score + " " + selected_review.get_review_text() + " " + venue.getName() + " " + share_link + " " + hash_tags;

        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getApplicationContext().getResources().getString(R.string.app_name));
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

        // Lists every activity that accepts a plain-text ACTION_SEND with these extras. Names and
        // icons are added in the same order, so list index i in the dialog matches
        // activities.get(i).
        List<ResolveInfo> activities = getPackageManager().queryIntentActivities(sharingIntent, 0);
        List<String> appNames = new ArrayList<String>();
        List<Drawable> icons = new ArrayList<Drawable>();

        for (ResolveInfo info : activities) {
            appNames.add(info.loadLabel(getPackageManager()).toString());
            icons.add(info.loadIcon(getPackageManager()));
        }

        ListAdapter share_adapter = new ShareDialogListViewAdapter(this, appNames, icons);

        // If a share dialog is already showing, no second one opens, although the list and intent
        // above have already been built.
        if (share_alert == null || !share_alert.isShowing()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getApplicationContext().getResources().getString(R.string.share));
            builder.setAdapter(share_adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {

                    // The tapped position indexes straight into the resolved activities, relying
                    // on the index alignment above.
                    ResolveInfo info = activities.get(item);

                    // Records an analytics event whose label is the chosen app's package name.
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(getResources().getString(R.string.tracker_profile_share_button_category))
                            .setAction(getResources().getString(R.string.tracker_profile_share_button_action))
                            .setLabel(info.activityInfo.packageName)
                            .build());

                    // Setting the package sends the intent to the chosen app rather than showing
                    // the system chooser.
                    sharingIntent.setPackage(info.activityInfo.packageName);
                    startActivity(sharingIntent);
                }
            });

            share_alert = builder.create();
            share_alert.show();

        }
    }
}
