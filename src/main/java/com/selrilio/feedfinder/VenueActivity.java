/*
 * Shows one venue: a header photo, four average-rating bars, the address, a photo strip with a
 * full-screen pager, and the list of reviews, which the user can like, share, report or delete.
 * onCreate wires the views and takes any cached Venue from VenueManager. onResume then either
 * builds a demo venue or calls get_venue, whose response stores the venue and calls draw_venue;
 * with fetch_images true, draw_venue calls get_venue_images to fill the strip and pager. The strip
 * and pager share gallery_images and gallery_fragment_items, which get_venue_images rebuilds and
 * the photo click handlers extend. When a get_venue, like, unlike, report or delete response
 * reports an invalid session, LoginActivity is opened, and onActivityResult finishes this activity
 * if that login is cancelled or fails.
 */
package com.selrilio.feedfinder;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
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
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SwipeRefreshLayout.OnRefreshListener so that the pull-to-refresh gesture on
 * venue_refresh, registered in onCreate, calls onRefresh.
 */
public class VenueActivity extends FragmentActivity implements SwipeRefreshLayout.OnRefreshListener {
	/* Declare fields */
	private static int SUBMIT_REVIEW = 102;
	/**
	 * Result code, not a request code, set when the user leaves through the home button, with the
	 * venue id as extra. SUBMIT_REVIEW (102) is the request code used for ReviewActivity and for
	 * ProfileActivity; whenever either returns, onActivityResult calls get_venue again.
	 */
	private static int OPEN_VENUE = 103;
	/**
	 * Holds parsed venues: getVenueById reads from it, and get_venue's response adds to it through
	 * addVenueFromJSON and addVenueReviewsFromJSON.
	 */
	private VenueManager venue_manager = new VenueManager();
	/**
	 * The venue currently drawn. draw_venue, the click handlers and shareSub all read it, so it
	 * must be non-null before any of them runs. get_venue replaces it only under the conditions
	 * described there.
	 */
	public Venue venue;
	/**
	 * Id from the launching intent's "id" extra. get_venue_images, report_review, delete_review,
	 * onRefresh and the share button use this field, while onResume's cached branch uses
	 * venue.getId().
	 */
	private Integer venue_id;
	private SmartImageView venue_header_image;
	private SmartImageView venue_header_placeholder_image;
	private TextView venue_name;
	private TextView venue_address;
	private LinearLayout rating_bars_wrapper;
	private LinearLayout no_reviews_wrapper;
	private LinearLayout reviews_wrapper;
	private TextView venue_no_reviews_header;
	private Button submit_review;
	private RatingBar q1;
	private RatingBar q2;
	private RatingBar q3;
	private RatingBar q4;
	private Api api;
	private SharedPreferences sharedPreferences;
	private ProgressBar loading_reviews;
	private SwipeRefreshLayout refresh_layout;
	private GestureDetector gestureDetector = null;
	int currPosition, prevPosition;
	/**
	 * Numeric id of the signed-in user, parsed once in onCreate. ReviewClickHandler compares it
	 * with a review author's id to choose between the delete and report menu items.
	 */
	private int user_id;
	private HorizontalScrollView venue_gallery;
	private LinearLayout venue_gallery_container;
	private ViewPager venue_gallery_pager;
	private PagerAdapter gallery_pager_adapter;
	/**
	 * True while the full-screen pager is shown. The photo click handlers set it, and
	 * onBackPressed clears it, hiding the pager instead of finishing.
	 */
	private boolean gallery_open = false;
	/**
	 * ImageViews of the thumbnail strip, in the same order as venue_gallery_container's children.
	 * getVisibleViews scans this list to find which thumbnails are on screen.
	 */
	ArrayList<View> gallery_images = new ArrayList<View>();
	/**
	 * Pages of the full-screen pager. get_venue_images rebuilds this list and reverses it in
	 * right-to-left mode, and the photo click handlers may append to it. It can therefore hold
	 * more items than gallery_images, and in a different order.
	 */
	private List<GalleryItemFragment> gallery_fragment_items = new ArrayList<GalleryItemFragment>();
	private Boolean is_RTL = false;
	private Tracker tracker;
	private Boolean share_dialog_visible = false;
	/**
	 * Holds the last share dialog built by shareSub.
	 */
	private AlertDialog share_alert = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_venue);

		// Obtain the Google Analytics AppTracker
	    MyApplication application = (MyApplication) getApplication();
	    // Analytics tracker used by ProfileClickHandler and the share dialog to send click events.
	    tracker = application.getTracker(MyApplication.TrackerName.APP_TRACKER);
		
		// If not passed through the intent exit the activity
		venue_id = getIntent().getExtras().getInt("id");
		if (venue_id == null) {
			Toast.makeText(
					this,
					getApplicationContext().getResources()
							.getString(R.string.toast_general_error), Toast.LENGTH_LONG).show();
			this.finish();
		}
		// Returns the cached venue for this id, or null when none is cached. onResume branches on
		// that null: it draws at once when a cached venue exists, and otherwise waits for the
		// server.
		venue = venue_manager.getVenueById(venue_id);
		
		// Determine if the app is running in a right-to-left language
		is_RTL = getResources().getBoolean(R.bool.is_right_to_left);
		
		api = new Api(getApplicationContext());

		sharedPreferences = getApplicationContext().getSharedPreferences(
				this.getResources().getString(R.string.shared_preferences_identifier),
				Context.MODE_PRIVATE);
		
		// The id is stored as a string. The default "0" keeps parseInt working when no user is
		// stored, but a non-numeric stored value would throw NumberFormatException here.
		user_id = Integer.parseInt(sharedPreferences.getString("user_id", "0"));

		// Photo gallery section
		venue_gallery = (HorizontalScrollView) findViewById(R.id.venue_gallery);
		venue_gallery_container = (LinearLayout) findViewById(R.id.venue_gallery_container);

		// Touches on the strip go to this detector. GalleryGestureHandler only defers to the
		// default listener.
		gestureDetector = new GestureDetector(getApplicationContext(),
				new GalleryGestureHandler());

		venue_gallery.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// When the detector returns false, the HorizontalScrollView's own onTouchEvent
				// still runs, so normal scrolling of the strip keeps working.
				return gestureDetector.onTouchEvent(event);
			}
		});
		
		venue_gallery_pager = (ViewPager) findViewById(R.id.venue_gallery_pager);
		// The first argument true makes the pager draw its pages in reverse order while the
		// transformer animates page changes.
		venue_gallery_pager.setPageTransformer(true, new ZoomOutPageTransformer());
		// The same list object that get_venue_images and the photo click handlers change is passed
		// here. Each of those calls notifyDataSetChanged after changing it.
		gallery_pager_adapter = new GalleryPagerAdapter(
                getSupportFragmentManager(), gallery_fragment_items);
		venue_gallery_pager.setAdapter(gallery_pager_adapter);

		refresh_layout = (SwipeRefreshLayout) findViewById(R.id.venue_refresh);
		refresh_layout.setOnRefreshListener(this);

		// Venue Header Image
		venue_header_image = (SmartImageView) findViewById(R.id.venue_header_image);
		// The multiply filter scales each colour channel by 123/255, about 0.48, so the header
		// photo is shown at roughly half brightness. The placeholder below gets the same filter,
		// so both look alike.
		venue_header_image.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
		
		venue_header_placeholder_image = (SmartImageView) findViewById(R.id.venue_header_placeholder_image);
		venue_header_placeholder_image.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);

		// Define the other page elements
		venue_name = (TextView) findViewById(R.id.venue_name);
		venue_address = (TextView) findViewById(R.id.venue_address);
		submit_review = (Button) findViewById(R.id.venue_submit_review);

		rating_bars_wrapper = (LinearLayout) findViewById(R.id.venue_rating_bars_wrapper);
		// The bars and the no-reviews header stay hidden until draw_venue or get_venue's response
		// decides what to show. The spinner stays visible until a response or error arrives.
		rating_bars_wrapper.setVisibility(View.GONE);
		
		no_reviews_wrapper = (LinearLayout) findViewById(R.id.venue_no_reviews);
		
		reviews_wrapper = (LinearLayout) findViewById(R.id.venue_reviews_wrapper);
		
		venue_no_reviews_header = (TextView) findViewById(R.id.venue_no_reviews_header);
		venue_no_reviews_header.setVisibility(View.GONE);
		
		loading_reviews = (ProgressBar) findViewById(R.id.venue_loading_reviews);
		loading_reviews.setVisibility(View.VISIBLE);

		q1 = (RatingBar) findViewById(R.id.venue_q1_ratingbar);
		LayerDrawable q1_stars = (LayerDrawable) q1.getProgressDrawable();
		// In the standard RatingBar drawable, layer 2 is the progress (filled stars) layer, so
		// only the filled part takes the star colour. The same is done for q2 to q4 and for each
		// review's bar.
		q1_stars.getDrawable(2).setColorFilter(
				getResources().getColor(R.color.star), PorterDuff.Mode.SRC_ATOP);

		q2 = (RatingBar) findViewById(R.id.venue_q2_ratingbar);
		LayerDrawable q2_stars = (LayerDrawable) q2.getProgressDrawable();
		q2_stars.getDrawable(2).setColorFilter(
				getResources().getColor(R.color.star), PorterDuff.Mode.SRC_ATOP);

		q3 = (RatingBar) findViewById(R.id.venue_q3_ratingbar);
		LayerDrawable q3_stars = (LayerDrawable) q3.getProgressDrawable();
		q3_stars.getDrawable(2).setColorFilter(
				getResources().getColor(R.color.star), PorterDuff.Mode.SRC_ATOP);

		q4 = (RatingBar) findViewById(R.id.venue_q4_ratingbar);
		LayerDrawable q4_stars = (LayerDrawable) q4.getProgressDrawable();
		q4_stars.getDrawable(2).setColorFilter(
				getResources().getColor(R.color.star), PorterDuff.Mode.SRC_ATOP);
		
		Button btn_share_venue = (Button) findViewById(R.id.venue_share_btn);
		btn_share_venue.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Shares the whole venue: type "venue" with no Review, so shareSub builds its text
		    	// from the venue's averages.
		    	getShareLink(venue_id,"venue",null);
		    }
		});

	}

	@Override
	public void onResume() {
		super.onResume();

		/* IF IN DEMO MODE */
		if (MyApplication.isInDebugMode() == true) {
			// Demo mode draws a fixed local venue and never calls the server. The spinner is
			// hidden because no response will arrive to hide it.
			loading_reviews.setVisibility(View.GONE);

			List<Review> venue_reviews = new ArrayList<Review>();

			/* Get the current date and create a date for 2 hours ago */
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());

			// Timestamps are set two hours in the past, in the same "yyyy-MM-dd HH:mm:ss" pattern
			// that draw_venue parses. The demo reviews therefore show a relative time such as "2
			// hours ago".
			cal.add(Calendar.HOUR, -2);
			Date dt = cal.getTime();
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			String currentTime = sdf.format(dt);

			// Builds exactly two reviews, each with 4 in all four scores. Review 0 is marked liked
			// and review 1 is not; each takes its text and username from its own string resources.
			for (int r = 0; r < 2; r++) {
				Integer review_id = r;
				String q1 = "4";
				String q2 = "4";
				String q3 = "4";
				String q4 = "4";
				String review_text = "";
				Boolean review_liked = true;
				String username = "";

				switch (r) {
				case 0:
					review_text = MyApplication
							.getAppContext()
							.getResources()
							.getString(R.string.demo_reviewer_1_review_text);
					username = MyApplication.getAppContext().getResources()
							.getString(R.string.demo_reviewer_1_username);
					break;

				case 1:
					review_text = MyApplication
							.getAppContext()
							.getResources()
							.getString(R.string.demo_reviewer_2_review_text);
					review_liked = false;
					username = MyApplication.getAppContext().getResources()
							.getString(R.string.demo_reviewer_2_username);
					break;
				}

				Integer user_id = 0;
				String fullname = "";
				String user_photo = "";
				User user = new User(user_id, username, fullname, user_photo);

				String review_created = currentTime;
				Integer review_venue_id = 1;
				Integer like_count = 1;
				Boolean review_is_deleted = false;
				List<ReviewPhoto> review_photos = new ArrayList<ReviewPhoto>();

				venue_reviews
						.add(new Review(review_id, q1, q2, q3, q4,
								review_text, user, review_created,
								review_liked, review_venue_id, like_count,
								review_photos, review_is_deleted));
			}

			List<Category> venue_categories = new ArrayList<Category>();
			venue = new Venue(
					1,
					"",
					MyApplication.getAppContext().getResources()
							.getString(R.string.demo_venue_name),
					54.0000,
					-1.6000,
					MyApplication.getAppContext().getResources()
							.getString(R.string.demo_venue_address),
					MyApplication.getAppContext().getResources()
							.getString(R.string.demo_venue_city), "",
					MyApplication.getAppContext().getResources()
							.getString(R.string.demo_venue_postcode),
					MyApplication.getAppContext().getResources()
							.getString(R.string.demo_venue_country),
					venue_categories, venue_reviews, "4.0", "4.5", "3.5",
					"3.0", "5.0", 0);
															
			// false skips get_venue_images, so demo mode shows no gallery and no random header
			// photo.
			draw_venue(false);
		} else {
			/*
			 * If the venue is null get it from the server, otherwise use the
			 * venue we have
			 */
			if (venue == null) {
				// With no cached venue, nothing is drawn until get_venue's response, which assigns
				// venue and calls draw_venue.
				get_venue(venue_id);
			} else {
				// A cached venue is drawn at once, with images, and then refreshed from the
				// server. The response redraws only if the server has more reviews or a
				// pull-to-refresh is running.
				draw_venue(true);
				get_venue(venue.getId());
			}
		}
	}

	/**
	 * Fetches /venue with the session parameters. On success it stores the venue and its reviews
	 * in venue_manager and may redraw. On an invalid session it re-logs in with the stored email
	 * and password, then calls itself again. Other failures toast each server error and redraw the
	 * current venue.
	 */
	public void get_venue(final Integer venue_id) {
		JSONObject params = new JSONObject();
		try {
			params.put("api_key", api.api_key);
			params.put("user_id", sharedPreferences.getString("user_id", ""));
			params.put("session_key",
					sharedPreferences.getString("session_key", ""));
			params.put("venue_id", venue_id);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		api.get("/venue", params, this.getApplicationContext(),
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							// Hidden on every parsed response, whether it succeeded or not.
							loading_reviews.setVisibility(View.GONE);
							JSONObject meta = response
									.getJSONObject("meta");
							// success, session_valid and the other meta values are compared as the
							// strings "true" and "false", not as JSON booleans.
							if (meta.getString("success").equals("true")) {
								Venue updated_venue = venue_manager
										.addVenueFromJSON(response
												.getJSONObject("data"));
								venue_manager.addVenueReviewsFromJSON(
										response.getJSONObject("data")
												.getJSONArray("Review"),
										updated_venue.getId());
								
								// Replacement rule: with 3 cached reviews and 3 from the server,
								// the screen is left alone unless a refresh is in progress; with 4
								// from the server, the venue is swapped and redrawn. The spinner
								// is stopped in the same branch.
								if (venue != null) { 
									if ((venue.getReviews().size() < updated_venue
											.getReviews().size())|| refresh_layout.isRefreshing()) {
										refresh_layout.setRefreshing(false);
										venue = updated_venue;
										draw_venue(true);
									}
								} else {
									venue = updated_venue;
									draw_venue(true);
								}
								
								// Checked after any replacement, so the header reflects whichever
								// venue is now current.
								if (venue.getReviews().size() == 0) {
									venue_no_reviews_header.setVisibility(View.VISIBLE);
								}
								else {
									venue_no_reviews_header.setVisibility(View.GONE);
								}

							} else {
								if (meta.getString("session_valid").equals(
										"false")) {
									final String email = sharedPreferences
											.getString("email", "");
									final String password = sharedPreferences
											.getString("password", "");

									// Without both stored credentials a silent re-login is
									// impossible, so the user is sent to LoginActivity.
									// onActivityResult finishes this activity unless that returns
									// success.
									if (TextUtils.isEmpty(email)
											|| TextUtils.isEmpty(password)) {
										Toast.makeText(
												VenueActivity.this,
												getApplicationContext()
														.getResources()
														.getString(
																R.string.toast_session_timeout_error),
												Toast.LENGTH_LONG).show();
										Intent i = new Intent(
												getApplicationContext(),
												LoginActivity.class);
										startActivityForResult(i, Api.LOGIN_REQUEST);
									} else {
										JSONObject params = new JSONObject();
										try {
											params.put("email", email);
											params.put(
													"password",
													password);
											params.put("api_key",
													api.api_key);
										} catch (JSONException e) {
											e.printStackTrace();
										}

										// Silent re-login with the stored credentials. A refused
										// login falls back to LoginActivity with session_timeout
										// set; an accepted one stores the returned user fields and
										// retries get_venue.
										api.post(
												"/auth/login",
												params,
												getApplicationContext(),
												new Response.Listener<JSONObject>() {

													@Override
													public void onResponse(
															JSONObject response) {
														try {
															if (response
																	.getJSONObject(
																			"meta")
																	.getString(
																			"success")
																	.equals("false")) {
																Toast.makeText(
																		VenueActivity.this,
																		getApplicationContext()
																				.getResources()
																				.getString(
																						R.string.toast_session_timeout_error),
																		Toast.LENGTH_LONG)
																		.show();
																Intent i = new Intent(
																		getApplicationContext(),
																		LoginActivity.class);
																i.putExtra(
																		"session_timeout",
																		true);
																startActivityForResult(
																		i, Api.LOGIN_REQUEST);
															} else {
																// Each field is written with its own commit. The new
																// session_key must be saved before the retry on the
																// last line, because get_venue reads it from
																// sharedPreferences.
																sharedPreferences
																		.edit()
																		.putString(
																				"user_id",
																				response.getJSONObject(
																						"data")
																						.getJSONObject(
																								"User")
																						.getString(
																								"id"))
																		.commit();
																sharedPreferences
																		.edit()
																		.putString(
																				"email",
																				email)
																		.commit();
																sharedPreferences
																		.edit()
																		.putString(
																				"password",
																				password)
																		.commit();

																sharedPreferences
																		.edit()
																		.putString(
																				"fullname",
																				response.getJSONObject(
																						"data")
																						.getJSONObject(
																								"User")
																						.getString(
																								"fullname"))
																		.commit();

																sharedPreferences
																		.edit()
																		.putString(
																				"username",
																				response.getJSONObject(
																						"data")
																						.getJSONObject(
																								"User")
																						.getString(
																								"username"))
																		.commit();

																sharedPreferences
																		.edit()
																		.putString(
																				"photo",
																				response.getJSONObject(
																						"data")
																						.getJSONObject(
																								"User")
																						.getString(
																								"photo"))
																		.commit();

																sharedPreferences
																		.edit()
																		.putString(
																				"username",
																				response.getJSONObject(
																						"data")
																						.getJSONObject(
																								"User")
																						.getString(
																								"username"))
																		.commit();
																
																sharedPreferences
																		.edit()
																		.putString(
																				"session_key",
																				response.getJSONObject(
																						"data")
																						.getJSONObject(
																								"User")
																						.getString(
																								"session_key"))
																		.commit();

																// Retries with the same id this request was made
																// for.
																get_venue(venue_id);

															}
														} catch (Exception e) {
															Log.v("login", e
																	.toString());
														}
													}
												},

												new Response.ErrorListener() {
													@Override
													public void onErrorResponse(
															VolleyError error) {
														Log.v("request",
																error.toString());
														// ServerError gets the server message; any other
														// Volley error gets the connection message.
														Toast.makeText(VenueActivity.this, getString(error instanceof ServerError ? R.string.network_error_server : R.string.network_error_connection), Toast.LENGTH_SHORT).show();
													}
												});
									}

								} else {
									// error
									JSONArray errors = response
											.getJSONArray("errors");
									for (int i = 0; i < errors.length(); i++) {
										Toast.makeText(VenueActivity.this,
												errors.get(i).toString(),
												Toast.LENGTH_SHORT).show();
									}
									// After showing each server error as a toast, the current
									// venue is drawn again with images.
									draw_venue(true);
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
						// NetworkError and TimeoutError both show the connection message and
						// ServerError the server message. Other Volley error types show no toast,
						// but every error hides the spinner.
						if (error instanceof NetworkError) {
							Toast.makeText(
									VenueActivity.this,
									getApplicationContext().getResources()
											.getString(
													R.string.network_error_connection),
									Toast.LENGTH_SHORT).show();
						} else if (error instanceof ServerError) {
							Toast.makeText(
									VenueActivity.this,
									getApplicationContext().getResources()
											.getString(
													R.string.network_error_server),
									Toast.LENGTH_SHORT).show();
						} else if (error instanceof TimeoutError) {
							Toast.makeText(
									VenueActivity.this,
									getApplicationContext().getResources()
											.getString(
													R.string.network_error_connection),
									Toast.LENGTH_SHORT).show();
						}
						loading_reviews.setVisibility(View.GONE);
					}

				});
	};

	/**
	 * Fills every view from venue and rebuilds the review list from scratch. It is called for the
	 * demo venue, after each accepted response, and after a failed get_venue. With fetch_images
	 * true it ends by requesting the gallery photos.
	 */
	@SuppressLint("NewApi")
	public void draw_venue(Boolean fetch_images) {
		/* Define the page elements */
		LinearLayout venue_rating_bars_wrapper = (LinearLayout) findViewById(R.id.venue_rating_bars_wrapper);
		// This is the same view as the rating_bars_wrapper field. It is hidden here and shown
		// again below only when a first-question average is present.
		venue_rating_bars_wrapper.setVisibility(View.GONE);

		/* Define the submit review button and add a listener to it */
		submit_review.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						ReviewActivity.class);
				i.putExtra("id", venue.getId());
				i.putExtra("venue_name", venue.getName());
				startActivityForResult(i, SUBMIT_REVIEW);
			}
		});

		venue.getFoursquareId().length();

		/* Rating bars */

		if (venue.getQ1Average() != "null") {
			rating_bars_wrapper.setVisibility(View.VISIBLE);
			q1.setRating(Float.parseFloat(venue.getQ1Average()));
		}

		if (venue.getQ2Average() != "null") {
			q2.setRating(Float.parseFloat(venue.getQ2Average()));
		}

		if (venue.getQ3Average() != "null") {
			q3.setRating(Float.parseFloat(venue.getQ3Average()));
		}

		if (venue.getQ4Average() != "null") {
			q4.setRating(Float.parseFloat(venue.getQ4Average()));
		}
		
		
		// With no reviews, the rating bars are hidden even if averages were set above, and the
		// no-reviews block is shown instead.
		if (venue.getReviews().size() == 0) {
			rating_bars_wrapper.setVisibility(View.GONE);
			no_reviews_wrapper.setVisibility(View.VISIBLE);
		}
		else {
			no_reviews_wrapper.setVisibility(View.GONE);
		}

		/* Name, address and map link */
		venue_name.setText(venue.getName());

		// getActionBar needs API 11, hence the version check and the NewApi suppression on this
		// method.
		if (Build.VERSION.SDK_INT >= 11) {
			ActionBar ab = getActionBar();
			ab.setTitle(venue.getName());
		}

		// An empty formatted address leaves only the map link text. Otherwise the link text goes
		// on a second line under the address.
		String location = venue.getFormattedAddress();
		if (location.length() > 0) {
			venue_address.setText(location + "\n(Show on Map)");
		} else {
			venue_address.setText("(Show on Map)");
		}
		venue_address.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns RESULT_OK with venue_id_to_show to the caller and closes this screen.
				setResult(RESULT_OK,
						new Intent().putExtra("venue_id_to_show", venue.getId()));
				finish();
			}
		});
		
		Animation animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);
		venue_rating_bars_wrapper.startAnimation(animationFadeIn);

		/* Reviews */
		reviews_wrapper.removeAllViews();
		for (int i = 0; i < venue.getReviews().size(); i++) {

			View review_layout = this.getLayoutInflater().inflate(
					R.layout.activity_venue_review, reviews_wrapper, false);

			TextView review_username = (TextView) review_layout
					.findViewById(R.id.venue_review_username);
			review_username.setText(venue.getReviews().get(i).getUser()
					.getUsername());

			ImageView like_btn = (ImageView) review_layout
					.findViewById(R.id.venue_review_like);

			ImageView options_btn = (ImageView) review_layout
					.findViewById(R.id.venue_review_more);

			ImageView share_btn = (ImageView) review_layout
					.findViewById(R.id.venue_review_share);

			// Each handler holds its own Review and row view, so a click acts on that row's
			// review, not on the loop index.
			share_btn
					.setOnClickListener(new ReviewClickHandler(venue.getReviews()
							.get(i), Review.Action.SHARE, review_layout));

			options_btn
					.setOnClickListener(new ReviewClickHandler(venue.getReviews()
							.get(i), Review.Action.OPTIONS, review_layout));

			like_btn.setOnClickListener(new likeClickHandler(review_layout,
					like_btn, venue.getReviews().get(i)));

			// Only the liked state sets an icon here. Rows that are not liked keep the layout's
			// own image.
			if (venue.getReviews().get(i).get_liked() == true) {
				like_btn.setImageResource(R.drawable.liked);
			}

			TextView like_count = (TextView) review_layout
					.findViewById(R.id.venue_review_like_count);
			// The count chooses the plural form and is also formatted into the text. For example,
			// 1 and 3 pick different forms of the same plural resource.
			like_count.setText(this.getResources().getQuantityString(
					R.plurals.venue_review_likes_count,
					venue.getReviews().get(i).getLikeCount(),
					venue.getReviews().get(i).getLikeCount()));

			/* Listen for clicks on user profile */
			review_username.setOnClickListener(new ProfileClickHandler(venue
					.getReviews().get(i).getUser().getId()));

			/* Rating Bar */
			RatingBar review_rating = (RatingBar) review_layout
					.findViewById(R.id.venue_review_rating);
			LayerDrawable stars = (LayerDrawable) review_rating
					.getProgressDrawable();
			stars.getDrawable(2).setColorFilter(
					getResources().getColor(R.color.star),
					PorterDuff.Mode.SRC_ATOP);

			// The four scores are averaged and rounded to the nearest half star: round(sum/2)/2
			// equals the average rounded to 0.5. Example: 4, 4, 4 and 3 sum to 15, 15/2 = 7.5
			// rounds to 8, and 8/2 gives 4.0 stars. With a sum of 14, 7.0 gives 3.5.
			double d = Double.parseDouble(venue.getReviews().get(i).getQ1())
					+ Double.parseDouble(venue.getReviews().get(i).getQ2())
					+ Double.parseDouble(venue.getReviews().get(i).getQ3());
			float avg_stars_float = (float) Math.round((d + Double
					.parseDouble(venue.getReviews().get(i).getQ4())) / 2) / 2;
			review_rating.setMax(5);
			review_rating.setStepSize(0.5f);
			review_rating.setRating(avg_stars_float);

			/* Review Text */
			TextView review_text = (TextView) review_layout
					.findViewById(R.id.venue_review_text);
			if (venue.getReviews().get(i).get_review_text() != "null") {
				review_text.setText(venue.getReviews().get(i)
						.get_review_text());
			} else {
				review_text.setText("");
			}

			/* Timestamp */
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String date_string = "";
			try {
				Date date = df.parse(venue.getReviews().get(i).get_created());
				Calendar rightNow = Calendar.getInstance();
				date_string = DateUtils.getRelativeTimeSpanString(
						date.getTime(), rightNow.getTimeInMillis(),
						DateUtils.FORMAT_ABBREV_RELATIVE).toString();
				TextView review_timestamp = (TextView) review_layout
						.findViewById(R.id.venue_review_timestamp);
				review_timestamp.setText(date_string);

			} catch (ParseException e) {
				e.printStackTrace();
			}

			/* Photo */
			ImageView review_photo = (ImageView) review_layout
					.findViewById(R.id.venue_review_photo);

			// Only the first photo's thumbnail is shown. ReviewPhotoClickHandler opens that same
			// first photo in the pager.
			if (venue.getReviews().get(i).getPhotos().size() > 0) {
				review_photo.setVisibility(View.VISIBLE);
				Picasso.with(this)
						.load((venue.getReviews().get(i).getPhotos().get(0))
								.getThumbUrl()).into(review_photo);
				review_photo
						.setOnClickListener(new ReviewPhotoClickHandler(venue
								.getReviews().get(i)));
			}

			// TableLayout.LayoutParams extends LinearLayout.LayoutParams, so it is accepted by
			// this LinearLayout and gives full width with wrapped height.
			reviews_wrapper.addView(review_layout, new TableLayout.LayoutParams(
					TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

		}
		
		if(!venue.getFoursquareId().equals("null")){
			ImageView foursquare_venue_logo = (ImageView) findViewById(R.id.venue_foursquare_logo);
			foursquare_venue_logo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty id makes the logo do nothing when clicked. Otherwise the id is
					// passed to BrowserActivity.
					if (!venue.getFoursquareId().equals("")) {
						Intent i = new Intent(VenueActivity.this,
								BrowserActivity.class);
						i.putExtra("foursquare_id", venue.getFoursquareId());
						startActivity(i);
					}
				}
			});
		}
			
		if (fetch_images) {
			get_venue_images();
		}

	}

	/**
	 * Fetches /venue_photos for the venue_id field. For a non-empty result it rebuilds the
	 * thumbnail strip and the pager pages, and sets a random photo as the header. An empty array
	 * or a request error leaves the current gallery and header as they were.
	 */
	public void get_venue_images() {
		JSONObject params = new JSONObject();
		try {
			params.put("api_key", api.api_key);
			params.put("user_id", sharedPreferences.getString("user_id", ""));
			params.put("session_key",
					sharedPreferences.getString("session_key", ""));
			params.put("venue_id", venue_id);
		} catch (Exception e) {
			Log.e("request", e.toString());
		}

		api.get("/venue_photos", params, getApplicationContext(),
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONArray json_photo_array = response
									.getJSONArray("data");
							if (json_photo_array.length() > 0) {
								venue_gallery.setVisibility(View.VISIBLE);

								// Both lists and the strip are cleared before refilling, so
								// repeated fetches do not duplicate photos. Setting the adapter
								// again makes the pager drop the pages it built for the old list.
								gallery_fragment_items.clear();
								gallery_images.clear();
								venue_gallery_pager.setAdapter(gallery_pager_adapter);
								venue_gallery_container.removeAllViews();

								// Each entry is parsed inside its own try: a malformed photo is
								// logged and skipped, and the rest are still added.
								for (int i = 0; i < json_photo_array.length(); i++) {
									try {
										JSONObject photo_json_obj = json_photo_array
												.getJSONObject(i);
										JSONObject photo_json = photo_json_obj
												.getJSONObject("Photo");
										JSONObject photo_url_obj = photo_json
												.getJSONObject("url");
										String photo_url = photo_url_obj
												.getString("small");

										View gallery_item = getLayoutInflater()
												.inflate(
														R.layout.gallery_item,
														venue_gallery_container,
														false);

										ImageView photo = (ImageView) gallery_item
												.findViewById(R.id.gallery_item_imageview);
										
										GalleryItemFragment galleryItemFragment = null;
										
										// Boolean.valueOf gives true only for the string "true",
										// ignoring case; any other flag value gives false.
										ReviewPhoto review_photo = new ReviewPhoto(
												photo_json.getString("id"),
												photo_json.getString("filename"),
												Boolean.valueOf(photo_json.getString("flag")),
												photo_json.getString("created"),
												false,
												photo_json.getJSONObject("url").getString("thumb"),
												photo_json.getJSONObject("url").getString("small"),
												photo_json.getJSONObject("url").getString("medium"),
												photo_json.getJSONObject("url").getString("large")
										);
										
										// A missing "foursquare" key and any value other than 1
										// both leave the logo hidden and the photo not marked.
										if (photo_json.has("foursquare")) {
											if (photo_json.getInt("foursquare") == 1) {
												((ImageView) gallery_item
												.findViewById(R.id.gallery_item_foursquare_logo))
												.setVisibility(View.VISIBLE);											
												review_photo.setIsFoursquare(true);
											}
										}
										galleryItemFragment = GalleryItemFragment
												.newInstance(review_photo);
										
										// Page and thumbnail are added in the same step, so the
										// two lists stay in step until the right-to-left reversal
										// below.
										gallery_fragment_items.add(galleryItemFragment);

										Picasso.with(VenueActivity.this).load(photo_url)
												.into(photo);

										venue_gallery_container
												.addView(gallery_item);
										gallery_images.add(photo);

										// The handler holds the photo itself rather than an index.
										// It finds the right page by id even after the page list
										// is reversed.
										gallery_item
												.setOnClickListener(new GalleryPhotoClickHandler(
														review_photo));

									} catch (Exception e) {
										Log.v("Fs images", e.toString());
									}

								}
								
								// If the app is running in right-to-left mode reverse the order of the gallery items
								if (is_RTL) {
								    // Only the pager pages are reversed, so in right-to-left mode
								    // swiping runs the other way. The thumbnail strip keeps server
								    // order.
								    Collections.reverse(gallery_fragment_items);
								}

								// Tells the pager that the shared list changed.
								gallery_pager_adapter.notifyDataSetChanged();

								// Get a random number for the image header
								Random r = new Random();

								// Display a random image of the fetched set
								int position = r
										.nextInt(json_photo_array.length());
								JSONObject photo_json_obj = json_photo_array
										.getJSONObject(position);
								JSONObject photo_json = photo_json_obj
										.getJSONObject("Photo");
								JSONObject photo_url_obj = photo_json
										.getJSONObject("url");
								String photo_url = photo_url_obj
										.getString("medium");

								// The header uses the "medium" size, while the thumbnails use
								// "small".
								venue_header_image.setImageUrl(photo_url);
								venue_header_image.setVisibility(View.VISIBLE);
								
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.v("request", error.toString());
					}
				});
	}

	/**
	 * Handles the login screen, and returns from ReviewActivity or ProfileActivity, which both use
	 * SUBMIT_REVIEW.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// User returns from the login view
		if (requestCode == Api.LOGIN_REQUEST) {
			// Was cancelled
			if (intent == null) {
				// A missing result intent, or success false, closes this screen, so an
				// unauthenticated user never stays on it.
				finish();
			} else if (intent != null) {
				Boolean success = intent.getExtras().getBoolean("success",
						false);
				if (success == false) {
					finish();
				}
			}
		}

		if (requestCode == SUBMIT_REVIEW) {
			// The venue is always refetched, so a new or changed review appears after redraw.
			get_venue(venue_id);

			if (intent != null) {
				Boolean review_added = intent.getExtras().getBoolean(
						"review_added", false);
				if (review_added == true) {
					// After 500 ms, scrolls to the bottom wrapper. Its top position is read when
					// the runnable runs, not when it is posted.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							ScrollView main_view = (ScrollView) findViewById(R.id.venue_scroll_view);
							main_view
									.smoothScrollTo(
											0,
											((LinearLayout) findViewById(R.id.venue_bottom_wrapper))
													.getTop());
						}
					}, 500L);
				}
			}

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			Intent returnIntent = new Intent();
			returnIntent.putExtra("venue_id", venue_id);
			// Returns OPEN_VENUE with venue_id to the caller, unlike the address link, which
			// returns RESULT_OK with venue_id_to_show.
			setResult(OPEN_VENUE, returnIntent);
			finish();
			return true;
			
		case R.id.menu_item_share_venue:
	    	getShareLink(venue_id,"venue",null);
			return true;
		}


		return super.onOptionsItemSelected(item);

	}

	/**
	 * Per-row click handler for the share and options buttons. SHARE asks the server for a link of
	 * type "review"; OPTIONS opens a popup whose items depend on who wrote the review.
	 */
	public class ReviewClickHandler implements OnClickListener {

		private Review review;
		private View review_layout;
		private Review.Action action;

		public ReviewClickHandler(Review review, Review.Action action,
				View review_layout) {
			this.review = review;
			this.action = action;
			this.review_layout = review_layout;
		}

		@Override
		public void onClick(View v) {

			if (action == Review.Action.SHARE) {
				getShareLink(review.get_id(),"review",review);
			} else if (action == Review.Action.OPTIONS) {
				ImageView options_btn = (ImageView) review_layout
						.findViewById(R.id.venue_review_more);
				// Creating the instance of PopupMenu
				PopupMenu popup = new PopupMenu(VenueActivity.this, options_btn);
				// Inflating the Popup using xml file
				popup.getMenuInflater().inflate(R.menu.menu_review_popup,
						popup.getMenu());

				// The user's own review offers delete only; anyone else's offers report only.
				if (review.getUser().getId() == user_id) {
					popup.getMenu().findItem(R.id.menu_review_popup_delete)
							.setVisible(true);
					popup.getMenu().findItem(R.id.menu_review_popup_report)
							.setVisible(false);
				} else {
					popup.getMenu().findItem(R.id.menu_review_popup_delete)
							.setVisible(false);
					popup.getMenu().findItem(R.id.menu_review_popup_report)
							.setVisible(true);
				}

				// registering popup with OnMenuItemClickListener
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						// Report asks for free text in an EditText dialog. The text is sent only
						// when the confirm button is pressed; cancel does nothing.
						if (item.getItemId() == R.id.menu_review_popup_report) {
							final EditText input = new EditText(
									VenueActivity.this);
							new AlertDialog.Builder(VenueActivity.this)
									.setTitle(
											getApplicationContext()
													.getResources()
													.getString(
															R.string.venue_review_report_dialog_header))
									.setMessage(
											getApplicationContext()
													.getResources()
													.getString(
															R.string.venue_review_report_dialog_message))
									.setView(input)
									.setPositiveButton(
											getApplicationContext()
													.getResources()
													.getString(
															R.string.venue_review_report_dialog_confirm),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													Editable value = input
															.getText();
													// The toast below shows at once, without waiting for
													// the request. report_review's success handler shows
													// the same string again when the server accepts.
													report_review(review,
															value.toString());

													Toast.makeText(
															VenueActivity.this,
															getApplicationContext()
																	.getResources()
																	.getString(
																			R.string.venue_review_reported_toast),
															Toast.LENGTH_SHORT)
															.show();
												}
											})
									.setNegativeButton(
											getApplicationContext()
													.getResources()
													.getString(
															R.string.venue_review_report_dialog_cancel),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
												}
											}).show();
						}

						if (item.getItemId() == R.id.menu_review_popup_delete) {
							new AlertDialog.Builder(VenueActivity.this)
									.setTitle(
											getApplicationContext()
													.getResources()
													.getString(
															R.string.venue_review_delete_dialog_header))
									.setMessage(
											getApplicationContext()
													.getResources()
													.getString(
															R.string.venue_review_delete_dialog_message))
									.setPositiveButton(
											getApplicationContext()
													.getResources()
													.getString(
															R.string.venue_review_delete_dialog_confirm),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													// The row is hidden only when the server confirms
													// the deletion. The toast below shows right away.
													delete_review(
															review,
															review_layout);
													Toast.makeText(
															VenueActivity.this,
															getApplicationContext()
																	.getResources()
																	.getString(
																			R.string.venue_review_deleted_toast),
															Toast.LENGTH_SHORT)
															.show();
												}

											})
									.setNegativeButton(
											getApplicationContext()
													.getResources()
													.getString(
															R.string.venue_review_delete_dialog_cancel),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
												}
											}).show();
						}

						return true;
					}
				});

				popup.show();
			}
		}
	}

	/**
	 * Toggles a review's like. The icon, the Review's liked flag and its count change at once on
	 * the client, independent of how like_review or unlike_review's request turns out.
	 */
	public class likeClickHandler implements OnClickListener {

		Review review;
		View review_layout;
		ImageView like_imageview;

		public likeClickHandler(View review_layout,
				ImageView like_imageview, Review review) {
			this.review = review;
			this.review_layout = review_layout;
			this.like_imageview = like_imageview;
		}

		@Override
		public void onClick(View v) {
			// Example: a liked review with 5 likes shows the plain icon, is marked not liked, and
			// drops to 4. A second tap goes back to liked and 5.
			if (review.get_liked() == true) {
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
			// The count text is looked up from the row's layout, so only that row's label changes.
			TextView review_like_count = (TextView) review_layout
					.findViewById(R.id.venue_review_like_count);
			review_like_count.setText(getResources().getQuantityString(
					R.plurals.venue_review_likes_count,
					review.getLikeCount(),
					review.getLikeCount()));
		}

	}

	/**
	 * Opens a review author's profile and records an analytics event first.
	 */
	public class ProfileClickHandler implements OnClickListener {

		private Integer profile_id;

		public ProfileClickHandler(Integer user_id) {
			this.profile_id = user_id;
		}

		@Override
		public void onClick(View v) {
			
			tracker.send(new HitBuilders.EventBuilder()
	         .setCategory(getResources().getString(R.string.tracker_venue_profile_category))
	         .setAction(getResources().getString(R.string.tracker_venue_profile_menu_action))
	         .setLabel(getResources().getString(R.string.tracker_venue_profile_menu_label))
	         .build());
			
			Intent i = new Intent(getApplicationContext(), ProfileActivity.class);
			i.putExtra("profile_id", this.profile_id);
			// It uses the SUBMIT_REVIEW request code, so coming back from the profile also
			// triggers get_venue in onActivityResult.
			VenueActivity.this.startActivityForResult(i, SUBMIT_REVIEW);
		}

	}

	/**
	 * Posts /like with the session parameters, the review and venue ids, and the author's id as
	 * receiver_id. A success response changes nothing, because the click handler already updated
	 * the row.
	 */
	public void like_review(Review review) {
		JSONObject params = new JSONObject();
		try {
			params.put("api_key", api.api_key);
			params.put("user_id", sharedPreferences.getString("user_id", ""));
			params.put("session_key",
					sharedPreferences.getString("session_key", ""));
			params.put("review_id", review.get_id());
			params.put("receiver_id", review.getUser().getId());
			params.put("venue_id", review.getVenueId());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		api.post("/like", params, this.getApplicationContext(),
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject meta = response.getJSONObject("meta");
							if (meta.getString("success").equals("true")) {

							} else {
								// An expired session sends the user to LoginActivity with
								// session_timeout. Other failures toast each server error message.
								if (meta.getString("session_valid").equals(
										"false")) {
									Toast.makeText(
											VenueActivity.this,
											getApplicationContext().getResources().getString(R.string.toast_session_timeout_error),
											Toast.LENGTH_LONG).show();
									Intent i = new Intent(getApplicationContext(),LoginActivity.class);
									i.putExtra("session_timeout",true);
									startActivityForResult(i, Api.LOGIN_REQUEST);
								} else {
									JSONArray errors = response
											.getJSONArray("errors");
									for (int i = 0; i < errors.length(); i++) {
										Toast.makeText(VenueActivity.this,
												errors.get(i).toString(),
												Toast.LENGTH_SHORT).show();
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
	};

	/**
	 * Same request shape as like_review, posted to /unlike, without receiver_id.
	 */
	public void unlike_review(Review review) {
		JSONObject params = new JSONObject();
		try {
			params.put("api_key", api.api_key);
			params.put("user_id", sharedPreferences.getString("user_id", ""));
			params.put("session_key",
					sharedPreferences.getString("session_key", ""));
			params.put("review_id", review.get_id());
			params.put("venue_id", review.getVenueId());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		api.post("/unlike", params, getApplicationContext(),
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject meta = response.getJSONObject("meta");
							if (meta.getString("success").equals("true")) {

							} else {
								if (meta.getString("session_valid").equals(
										"false")) {
									Toast.makeText(
											VenueActivity.this,
											getApplicationContext().getResources().getString(R.string.toast_session_timeout_error),
											Toast.LENGTH_LONG).show();
									Intent i = new Intent(getApplicationContext(),LoginActivity.class);
									i.putExtra("session_timeout",true);
									startActivityForResult(i, Api.LOGIN_REQUEST);
								} else {
									JSONArray errors = response
											.getJSONArray("errors");
									for (int i = 0; i < errors.length(); i++) {
										Toast.makeText(VenueActivity.this,
												errors.get(i).toString(),
												Toast.LENGTH_SHORT).show();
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
	};

	/**
	 * Posts /report with the user's text. Unlike the other requests, review_id and venue_id are
	 * sent as strings.
	 */
	public void report_review(Review review, String report_text) {
		JSONObject params = new JSONObject();
		try {
			params.put("api_key", api.api_key);
			params.put("user_id", sharedPreferences.getString("user_id", ""));
			params.put("session_key",
					sharedPreferences.getString("session_key", ""));
			params.put("review_id", review.get_id().toString());
			params.put("report_text", report_text);
			params.put("venue_id", venue_id.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		api.post("/report", params, getApplicationContext(),
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject meta = response.getJSONObject("meta");
							if (meta.getString("success").equals("true")) {
								Toast.makeText(
										VenueActivity.this,
										getApplicationContext()
												.getResources()
												.getString(
														R.string.venue_review_reported_toast),
										Toast.LENGTH_LONG).show();

							} else {
								if (meta.getString("session_valid").equals(
										"false")) {
									Toast.makeText(
											VenueActivity.this,
											getApplicationContext().getResources().getString(R.string.toast_session_timeout_error),
											Toast.LENGTH_LONG).show();
									Intent i = new Intent(getApplicationContext(),LoginActivity.class);
									i.putExtra("session_timeout",true);
									startActivityForResult(i, Api.LOGIN_REQUEST);
								} else {
									JSONArray errors = response
											.getJSONArray("errors");
									for (int i = 0; i < errors.length(); i++) {
										Toast.makeText(VenueActivity.this,
												errors.get(i).toString(),
												Toast.LENGTH_SHORT).show();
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
	};

	/* RUN REQUEST TO DELETE REVIEW */
	public void delete_review(Review review, final View review_view) {
		// Posts /delete for the review. On success only the given row view is hidden; the review
		// stays in venue until the next fetch replaces it.
		JSONObject params = new JSONObject();
		try {
			params.put("api_key", api.api_key);
			params.put("user_id", sharedPreferences.getString("user_id", ""));
			params.put("session_key",
					sharedPreferences.getString("session_key", ""));
			params.put("review_id", review.get_id());
			params.put("venue_id", venue_id);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		api.post("/delete", params, this.getApplicationContext(),
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject meta = response.getJSONObject("meta");
							if (meta.getString("success").equals("true")) {
								review_view.setVisibility(View.GONE);

							} else {
								if (meta.getString("session_valid").equals(
										"false")) {
									Toast.makeText(
											VenueActivity.this,
											getApplicationContext().getResources().getString(R.string.toast_session_timeout_error),
											Toast.LENGTH_LONG).show();
									Intent i = new Intent(getApplicationContext(),LoginActivity.class);
									i.putExtra("session_timeout",true);
									startActivityForResult(i, Api.LOGIN_REQUEST);
								} else {
									JSONArray errors = response
											.getJSONArray("errors");
									for (int i = 0; i < errors.length(); i++) {
										Toast.makeText(VenueActivity.this,
												errors.get(i).toString(),
												Toast.LENGTH_SHORT).show();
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
						// Same error-to-message mapping as get_venue's error listener, without the
						// spinner step.
						if (error instanceof NetworkError) {
							Toast.makeText(
									VenueActivity.this,
									getApplicationContext().getResources()
											.getString(
													R.string.network_error_connection),
									Toast.LENGTH_SHORT).show();
						} else if (error instanceof ServerError) {
							Toast.makeText(
									VenueActivity.this,
									getApplicationContext().getResources()
											.getString(
													R.string.network_error_server),
									Toast.LENGTH_SHORT).show();
						} else if (error instanceof TimeoutError) {
							Toast.makeText(
									VenueActivity.this,
									getApplicationContext().getResources()
											.getString(
													R.string.network_error_connection),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Adds nothing to the default context menu.
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public void onRefresh() {

		// The refetch redraws and stops the spinner if it answers while refreshing. The delayed
		// task below stops the spinner after 5000 ms in any case, so a failed request does not
		// leave it spinning.
		get_venue(venue_id);

		// Stops the loading icon to spin.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				refresh_layout.setRefreshing(false);
			}
		}, 5000L);

	}

	/**
	 * Returns the index in gallery_images of the first on-screen thumbnail for "left", or of the
	 * second on-screen one for "right". Example: with thumbnails 2, 3 and 4 on screen, "left"
	 * gives 2 and "right" gives 3. With only 5 on screen, "right" gives 5. With none on screen, or
	 * any other direction, it gives 0.
	 */
	public int getVisibleViews(String direction) {
		Rect hitRect = new Rect();

		int rightCounter = 0;
		int position = 0;
		for (int i = 0; i < gallery_images.size(); i++) {

			// getLocalVisibleRect returns true when any part of the view is on screen, so a partly
			// shown thumbnail counts as visible.
			if (gallery_images.get(i).getLocalVisibleRect(hitRect)) {

				if (direction.equals("left")) {
					position = i;
					break;
				} else if (direction.equals("right")) {
					rightCounter++;
					position = i;
					if (rightCounter == 2) {
						break;
					}
				}

			}
		}
		return position;
	}

	/**
	 * Opens the pager at the clicked strip photo, found by photo id so that right-to-left reversal
	 * does not matter. If no page matches, one is appended and opened.
	 */
	public class GalleryPhotoClickHandler implements OnClickListener {

		ReviewPhoto review_photo;

		public GalleryPhotoClickHandler(
				ReviewPhoto review_photo) {
			this.review_photo = review_photo;
		}

		@Override
		public void onClick(View v) {

			int open_to_position = 0;
			Boolean found = false;
			for (int i = 0; i < gallery_pager_adapter.getCount(); i++) {
				if (review_photo.getId()
						.equals(gallery_fragment_items.get(i).getReviewPhoto()
								.getId())) {
					open_to_position = i;
					found = true;
					break;
				}
			}

			// An appended page goes at the end, so its index is getCount() - 1 after the adapter
			// is notified. For example, 6 pages become 7 and index 6 opens.
			if (!found) {
				GalleryItemFragment galleryItemFragment = GalleryItemFragment
						.newInstance(review_photo);
				gallery_fragment_items.add(galleryItemFragment);
				gallery_pager_adapter.notifyDataSetChanged();
				open_to_position = gallery_pager_adapter.getCount() - 1;
			}

			venue_gallery_pager.setCurrentItem(open_to_position);
			gallery_open = true;
			venue_gallery_pager.setVisibility(View.VISIBLE);

		}

	}

	/**
	 * Opens the pager at a review's first photo. That photo may not be among the venue gallery
	 * photos; if no page has the same id, a page is appended for it.
	 */
	public class ReviewPhotoClickHandler implements OnClickListener {

		Review review;

		public ReviewPhotoClickHandler(Review review) {
			this.review = review;
		}

		@Override
		public void onClick(View v) {

			int open_to_position = 0;
			Boolean found = false;
			for (int i = 0; i < gallery_pager_adapter.getCount(); i++) {
				if (review.getPhotos().get(0).getId()
						.equals(gallery_fragment_items.get(i).getReviewPhoto()
								.getId())) {
					open_to_position = i;
					found = true;
					break;
				}
			}

			if (!found) {
				GalleryItemFragment galleryItemFragment = GalleryItemFragment
						.newInstance(review.getPhotos().get(0));
				gallery_fragment_items.add(galleryItemFragment);
				gallery_pager_adapter.notifyDataSetChanged();
				open_to_position = gallery_pager_adapter.getCount() - 1;
			}

			venue_gallery_pager.setCurrentItem(open_to_position);
			gallery_open = true;
			venue_gallery_pager.setVisibility(View.VISIBLE);

		}

	}

	class GalleryGestureHandler extends GestureDetector.SimpleOnGestureListener {

		public GalleryGestureHandler() {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			// Passes the fling to the default listener without handling it.
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the open pager first; only a second back finishes the activity.
		if (gallery_open) {
			venue_gallery_pager.setVisibility(View.GONE);
			gallery_open = false;
		} else {
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_share_venue, menu);
		return true;
	}
	
	/**
	 * Asks /share for a link to the venue or review, sending user_id, content_id, share_type,
	 * app_identifier and api_key. A success opens the share chooser with the link; a server
	 * failure opens it with an empty link. A network, server or timeout error only shows a toast,
	 * and no dialog appears.
	 */
	public void getShareLink(Integer content_id, final String share_type, final Review review) {
		/* Need to request link from server and show dialog once we have the link */
		
		JSONObject params = new JSONObject();
		try {
			params.put("user_id", sharedPreferences.getString("user_id", ""));
			params.put("content_id",content_id);
			params.put("app_identifier", getApplicationContext().getResources().getString(R.string.app_identifier));
			params.put("share_type",share_type);
			params.put("api_key", api.api_key);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		api.getDirect("/share", params, getApplicationContext(), new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					JSONObject meta = response.getJSONObject("meta");
					
					if(meta.getString("success").equals("true")){
						JSONObject data = response.getJSONObject("data");
						// Got a link back show the share dialog
						shareSub(data.getString("share_link"),share_type,review);
					}
					else{
						// If share link couldn't be obtained show share dialog with no link
						shareSub("",share_type,review);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}			
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("request", error.toString());
				if (error instanceof NetworkError) {
					Toast.makeText(
							VenueActivity.this,
							getApplicationContext().getResources()
									.getString(
											R.string.network_error_connection),
							Toast.LENGTH_SHORT).show();
				} else if (error instanceof ServerError) {
					Toast.makeText(
							VenueActivity.this,
							getApplicationContext().getResources()
									.getString(
											R.string.network_error_server),
							Toast.LENGTH_SHORT).show();
				} else if (error instanceof TimeoutError) {
					Toast.makeText(
							VenueActivity.this,
							getApplicationContext().getResources()
									.getString(
											R.string.network_error_connection),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Builds the share text and a chooser dialog. It lists every activity that accepts a
	 * plain-text ACTION_SEND, and the chosen app's package is both logged to analytics and used to
	 * target the intent.
	 */
	private void shareSub(String share_link,String share_type,Review review){
		String review_text = "";
		double avg_stars;
		String avg_review_score = "";
		if(share_type=="review"){
			// The average of the four scores, shown to one decimal out of 5. Example: 4, 4, 4 and
			// 3 give 15/4 = 3.75, shown as "3.8/5". String.format uses the default locale, so the
			// decimal separator may be a comma.
			avg_stars = (Double.parseDouble(review.getQ1())+Double.parseDouble(review.getQ2())+Double.parseDouble(review.getQ3())+Double.parseDouble(review.getQ4()))/4;
			avg_review_score = String.format("%.1f", avg_stars)+"/"+String.valueOf(5);
			review_text = " "+review.get_review_text();
		}
		else if(!"null".equals(venue.getQ1Average())){
			avg_stars = (Double.parseDouble(venue.getQ1Average())+Double.parseDouble(venue.getQ2Average())+Double.parseDouble(venue.getQ3Average())+Double.parseDouble(venue.getQ4Average()))/4;
			avg_review_score = String.format("%.1f", avg_stars)+"/"+String.valueOf(5);
		}
		
		String venue_name = venue.getName();
		// Hashtags come from preferences and default to empty, which leaves a trailing space.
		String hash_tags = sharedPreferences.getString("share_hashtags", "");
		
		final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		
		String shareBody = avg_review_score+" "+venue_name+review_text+" "+share_link+" "+hash_tags;
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getApplicationContext().getResources().getString(R.string.app_name));
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		
		final List<ResolveInfo> activities = getPackageManager().queryIntentActivities(sharingIntent, 0);

		List<String> appNames = new ArrayList<String>();
		List<Drawable> icons = new ArrayList<Drawable>();
		
		// appNames and icons are filled in the same order as activities, so the dialog's item
		// index selects the matching ResolveInfo.
		for(ResolveInfo info : activities){
			appNames.add(info.loadLabel(getPackageManager()).toString());
			icons.add(info.loadIcon(getPackageManager()));			
		}
		
		final ListAdapter share_adapter = new ShareDialogListViewAdapter(VenueActivity.this,appNames,icons);
		 final String share_type_final = share_type;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(VenueActivity.this);
		builder.setTitle(getApplicationContext().getResources().getString(R.string.share));
		builder.setAdapter(share_adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {				
				ResolveInfo info = activities.get(item);
				if (share_type_final == "review") {
					tracker.send(new HitBuilders.EventBuilder()
		         	.setCategory(getResources().getString(R.string.tracker_venue_review_share_button_category))
		         	.setAction(getResources().getString(R.string.tracker_venue_review_share_button_action))
		         	.setLabel(info.activityInfo.packageName)
		         	.build());
				}
				else {
					tracker.send(new HitBuilders.EventBuilder()
		         	.setCategory(getResources().getString(R.string.tracker_venue_share_button_category))
		         	.setAction(getResources().getString(R.string.tracker_venue_share_button_action))
		         	.setLabel(info.activityInfo.packageName)
		         	.build());
				}
				
				// Restricting the intent to the chosen package sends it straight to that app, with
				// no system chooser shown.
				sharingIntent.setPackage(info.activityInfo.packageName);
				startActivity(sharingIntent);
			}
		});
		
		share_alert = builder.create();
		share_alert.show();	

	}

}
