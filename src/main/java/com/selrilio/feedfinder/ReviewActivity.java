/*
 * Lets a user rate a venue on four star bars, write text and optionally attach a photo, then
 * uploads it all as a multipart POST to the /review endpoint. onCreate reads the venue from the
 * launching intent and wires the widgets, and the submit button checks the text and ratings before
 * calling post_review. openImageIntent opens an image chooser whose result onActivityResult scales
 * into user_photo, which post_review attaches as a JPEG. When the server reports a dead session,
 * post_review logs in again with stored credentials and reposts, or opens the login screen, whose
 * result reposts through onActivityResult. A successful post opens the submitted screen with the
 * average rating.
 */
package com.selrilio.feedfinder;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewActivity extends Activity {

	/**
	 * q1 to q4 hold the four star ratings; post_review sends their values as the q1 to q4 strings.
	 */
	private RatingBar q1;
	private RatingBar q2;
	private RatingBar q3;
	private RatingBar q4;
	private EditText review_text;
	private ImageView review_photo;
	private TextView review_photo_text;
	private TextView venue_name_text;
	private Button submit_review;
	private ProgressDialog progress;

	// result code returned when leaving via the home button
	private static int SUBMIT_REVIEW = 102;
	/**
	 * Read from the "id" extra, where getInt gives 0 if the extra is absent; it is sent as
	 * venue_id and also passed on to VenueActivity and the submitted screen.
	 */
	private Bundle intent_bundle;
	private Integer venue_id;
	private String venue_name;
	/**
	 * Forwarded unchanged to ReviewSubmittedActivity, and false when the launching intent omits
	 * it.
	 */
	private Boolean is_new_venue = false;
	private SharedPreferences sharedPreferences;
	// helper for API calls
	private Api api;
	/**
	 * Request code for the camera/gallery chooser. It must stay distinct from Api.LOGIN_REQUEST, which
	 * onActivityResult uses for the login screen.
	 */
	protected static final int REQUEST_FILE = 103;
	/**
	 * Set true only after onActivityResult scales a chosen image. It decides whether post_review
	 * writes and attaches the JPEG, whether the upload shows the progress dialog, and whether a
	 * tap on the photo area offers removal instead of opening the chooser.
	 */
	private Boolean user_added_photo = false;
	/**
	 * The scaled copy, longest side 960 px, that post_review uploads; the preview shows the
	 * unscaled bitmap instead.
	 */
	private Bitmap user_photo;
	private LinearLayout review_photo_container;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Every setup step runs inside this one try, so an exception such as an intent without
		// extras (getExtras then returns null) is only logged and the later fields stay unset.
		try {

			super.onCreate(savedInstanceState);

			setContentView(R.layout.activity_review);

			sharedPreferences = getApplicationContext()
					.getSharedPreferences(
							getResources().getString(
									R.string.shared_preferences_identifier),
							Activity.MODE_PRIVATE);

			api = new Api(getApplicationContext());

			intent_bundle = getIntent().getExtras();

			venue_id = intent_bundle.getInt("id");
			venue_name = intent_bundle.getString("venue_name");

			is_new_venue = intent_bundle.getBoolean("is_new_venue",
					false);

			review_photo_text = (TextView) findViewById(R.id.review_photo_text);

			venue_name_text = (TextView) findViewById(R.id.review_venue_name);
			venue_name_text.setText(venue_name);

			if (Build.VERSION.SDK_INT >= 11) {
				// action bar is only available from API 11
				ActionBar ab = getActionBar();
				ab.setTitle(venue_name);

			}

			review_text = (EditText) findViewById(R.id.review_review_text);

			review_photo = (ImageView) findViewById(R.id.review_photo);

			review_photo_container = (LinearLayout) findViewById(R.id.review_photo_container);

			review_photo_container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With a photo already chosen, a tap asks whether to remove it rather than
					// reopening the chooser.
					if (user_added_photo == true) {

						new AlertDialog.Builder(ReviewActivity.this)
								.setTitle(
										getApplicationContext().getResources()
												.getString(
														R.string.review_photo_dialog_header))
								.setMessage(
										getApplicationContext().getResources()
												.getString(
														R.string.review_photo_dialog_text))
								.setPositiveButton(
										getApplicationContext().getResources()
												.getString(
														R.string.review_photo_dialog_confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {

												// Converts 50 dp to pixels with rounding: at density
												// 2.0, 50 * 2 + 0.5 = 100.5, which truncates to 100
												// px for the placeholder icon.
												float scale = getApplicationContext()
														.getResources()
														.getDisplayMetrics().density;
												int pixels = (int) (50 * scale + 0.5f);

												LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
														LinearLayout.LayoutParams.WRAP_CONTENT,
														LinearLayout.LayoutParams.WRAP_CONTENT);
												// New wrap-content params replace the fill-parent
												// ones set when a photo was shown, and the fixed
												// pixel size is then written into them.
												review_photo
														.setLayoutParams(params);
												review_photo.getLayoutParams().height = pixels;
												review_photo.getLayoutParams().width = pixels;

												review_photo_text
														.setVisibility(View.VISIBLE);
												review_photo
														.setImageDrawable(getResources()
																.getDrawable(
																		R.drawable.ic_action_picture));
												// Clearing the flag keeps the removed photo out of
												// the next upload, although user_photo still
												// references the bitmap.
												user_added_photo = false;

											}
										})
								.setNegativeButton(
										getApplicationContext().getResources()
												.getString(
														R.string.review_photo_dialog_cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
											}
										}).show();

					} else {
						openImageIntent();
					}

				}
			});

			// Index 2 of the rating drawable is the filled-star progress layer, so SRC_ATOP tints
			// only the filled stars with R.color.star; the same is done for all four bars.
			q1 = (RatingBar) findViewById(R.id.review_q1_ratingbar);
			((LayerDrawable) q1.getProgressDrawable()).getDrawable(2)
					.setColorFilter(getResources().getColor(R.color.star),
							PorterDuff.Mode.SRC_ATOP);

			q2 = (RatingBar) findViewById(R.id.review_q2_ratingbar);
			((LayerDrawable) q2.getProgressDrawable()).getDrawable(2)
					.setColorFilter(getResources().getColor(R.color.star),
							PorterDuff.Mode.SRC_ATOP);

			q3 = (RatingBar) findViewById(R.id.review_q3_ratingbar);
			((LayerDrawable) q3.getProgressDrawable()).getDrawable(2)
					.setColorFilter(getResources().getColor(R.color.star),
							PorterDuff.Mode.SRC_ATOP);

			q4 = (RatingBar) findViewById(R.id.review_q4_ratingbar);
			((LayerDrawable) q4.getProgressDrawable()).getDrawable(2)
					.setColorFilter(getResources().getColor(R.color.star),
							PorterDuff.Mode.SRC_ATOP);

			submit_review = (Button) findViewById(R.id.review_submit);

			q4.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					return false;
				}

			});

			submit_review.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Empty text blocks submission outright; a missing rating only asks for
					// confirmation, and confirming posts the unrated bars as 0.
					if (review_text.getText().toString().length() > 0) {
						if (q1.getRating() > 0 && q2.getRating() > 0
								&& q3.getRating() > 0 && q4.getRating() > 0) {

							post_review(q1.getRating(), q2.getRating(),
									q3.getRating(), q4.getRating(), review_text
											.getText().toString());

						} else {

							AlertDialog.Builder builder = new AlertDialog.Builder(
									ReviewActivity.this);

							builder.setTitle(R.string.review_ratings_no_rated_header);
							builder.setMessage(R.string.review_ratings_no_rated_body);
							builder.setPositiveButton(
									R.string.positive_button_text,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialogInterface,
												int i) {

											post_review(q1.getRating(),
													q2.getRating(),
													q3.getRating(),
													q4.getRating(),
													review_text.getText()
															.toString());
										}

									});
							builder.setNegativeButton(
									R.string.negative_button_text,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialogInterface,
												int i) {

										}
									});

							builder.create().show();

						}
					} else {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								ReviewActivity.this);

						builder.setTitle(R.string.review_text_length_header);
						builder.setMessage(R.string.review_text_length_body);
						builder.setPositiveButton(R.string.ok_button_text,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface,
											int i) {

									}
								});

						builder.create().show();

					}

				}

			});

			// Touching any rating bar hides the keyboard opened for review_text; returning false
			// lets the bar still handle the touch and change its rating.
			q1.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							review_text.getWindowToken(), 0);
					return false;
				}
			});

			q2.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							review_text.getWindowToken(), 0);
					return false;
				}
			});

			q3.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							review_text.getWindowToken(), 0);
					return false;
				}
			});

			q4.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							review_text.getWindowToken(), 0);
					return false;
				}
			});

			// Created once here and reused by every post_review call, which sets its message,
			// style and maximum before each upload.
			progress = new ProgressDialog(this);

		} catch (Exception e) {
			Log.v("Review Error", e.toString());
		}

	}

	@Override
	public void onResume() {

		super.onResume();

		// In debug mode the form is filled with sample text and ratings on every resume, replacing
		// whatever the user typed.
		if (MyApplication.isInDebugMode()) {
			review_text.setText(MyApplication.getAppContext().getResources()
					.getString(R.string.demo_review_text));
			q1.setRating(4.5f);
			q2.setRating(3.5f);
			q3.setRating(5.0f);
			q4.setRating(4.0f);

		}

	}

	/**
	 * Takes the ratings as doubles so the re-login path can repost exactly the values of this
	 * call; Double.toString turns a 4.5f rating into "4.5". It can run more than once per
	 * submission: after a silent re-login or after a successful login result.
	 */
	public void post_review(double q1, double q2, double q3, double q4,
			String review_text) {

		RequestParams params = new RequestParams();
		// The timestamp gives each attempt its own cache file, named in the form
		// IMG_yyyyMMdd_HHmmss.jpg.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale
				.getDefault()).format(new Date());
		File user_photo_file = new File(getApplicationContext().getCacheDir(),
				"IMG_" + timeStamp + ".jpg");

		try {

			params.put("venue_id", venue_id);
			// Empty strings go out when no session is stored, and the server's session_valid flag
			// then drives the re-login branch in onSuccess.
			params.put("user_id", sharedPreferences.getString("user_id", ""));
			params.put("session_key",
					sharedPreferences.getString("session_key", ""));
			params.put("api_key", api.api_key);

			params.put("review_text", review_text);

			params.put("q1", Double.toString(q1));
			params.put("q2", Double.toString(q2));
			params.put("q3", Double.toString(q3));
			params.put("q4", Double.toString(q4));

			// The bitmap is written as JPEG at quality 100 and the stream is flushed and closed
			// before the file is added, so the upload reads a complete file.
			if (user_added_photo == true) {
				FileOutputStream fos = new FileOutputStream(user_photo_file);
				user_photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();

				params.put("photo", user_photo_file);
			}

		} catch (Exception e) {

			// A failure while building the params is only logged; the request still goes out with
			// whatever fields were added before it.
			Log.v("file upload error", "UH OH " + e);

		}

		progress.setMessage("Uploading review");

		// The horizontal style with a maximum of 100 matches the percentage computed in
		// onProgress.
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setMax(100);

		// Each call builds its own client, sending the app user agent and the device language
		// code, such as "en", as Accept-Language.
		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("User-agent", Api.getUserAgent());
		client.addHeader("Accept-Language", getApplicationContext().getResources().getConfiguration().locale.getLanguage());

		client.post(getApplicationContext(),
				api.getAbsoluteUrl("/review", getApplicationContext()), params,
				new AsyncHttpResponseHandler() {

					public void onProgress(int bytesWritten, int totalSize) {
						// Multiplies before dividing so integer division keeps precision: 512 of
						// 2048 bytes gives 512 * 100 / 2048 = 25.
						int progressPercentage = bytesWritten * 100 / totalSize;
						progress.setProgress(progressPercentage);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// A transport failure abandons the form and reopens VenueActivity for the
						// same venue id, dropping the typed review.
						progress.dismiss();
						finish();
						Intent i = new Intent(ReviewActivity.this,
								VenueActivity.class);
						i.putExtra("id", venue_id);

						startActivity(i);
					}

					@Override
					public void onStart() {
						// The progress dialog appears only for photo uploads, while the button is
						// disabled for every request until onFinish turns it back on.
						if (user_added_photo == true) {
							progress.show();
						}
						submit_review.setEnabled(false);

					}

					@Override
					public void onFinish() {
						// onFinish runs after either outcome and re-enables the button even if a
						// new screen has already been started.
						progress.dismiss();
						submit_review.setEnabled(true);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response_array) {

						try {

							JSONObject response = new JSONObject(new String(
									response_array, "UTF-8"));

							JSONObject meta = response.getJSONObject("meta");

							// success and session_valid are compared as the string "false"; any
							// other value is treated as true.
							if (meta.getString("success").equals("false")) {

								String session_valid = meta
										.getString("session_valid");

								// An invalid session is renewed; a valid one means the review
								// itself was rejected, and the server's errors array is shown.
								if (session_valid.equals("false")) {

									String email = sharedPreferences.getString(
											"email", "");

									String password = sharedPreferences
											.getString("password", "");

									// no details, take to login activity
									if (TextUtils.isEmpty(email)
											|| TextUtils.isEmpty(password)) {

										Toast.makeText(
												ReviewActivity.this,
												getApplicationContext()
														.getResources()
														.getString(
																R.string.toast_session_timeout_error),
												Toast.LENGTH_LONG).show();
										Intent i = new Intent(
												getApplicationContext(),
												LoginActivity.class);
										// The login result comes back through onActivityResult
										// under Api.LOGIN_REQUEST, which reposts the form if login
										// succeeded.
										startActivityForResult(i, Api.LOGIN_REQUEST);

									} else {

										// login with saved credentials

										// params
										JSONObject params = new JSONObject();

										try {
											params.put("email", email);
											// The stored password is already the SHA-1 of the
											// password with client_secret appended, which the
											// login sends.
											params.put(
													"password",
													password);
											params.put("api_key", api.api_key);
										} catch (JSONException e) {
											e.printStackTrace();
										}

										// Renews the session through Api.post with a JSON body; on
										// success the returned User fields are stored and the
										// review is posted again with the arguments of this call.
										api.post("/auth/login", params,
												getApplicationContext(),
												new Response.Listener<JSONObject>() {

													@Override
													public void onResponse(
															JSONObject response) {

														try {

															JSONObject meta = response
																	.getJSONObject("meta");

															// Stored credentials were rejected, so the login
															// screen opens instead, flagged as a session
															// timeout.
															if (meta.getString(
																	"success")
																	.equals("false")) {

																Toast.makeText(
																		ReviewActivity.this,

																		getApplicationContext()
																				.getResources()
																				.getString(
																						R.string.toast_session_timeout_error),
																		Toast.LENGTH_LONG)
																		.show();

																Intent i = new Intent(
																		getApplicationContext(),
																		LoginActivity.class);
																// session has
																// expired
																i.putExtra(
																		"session_timeout",
																		true);
																startActivityForResult(
																		i,
																		Api.LOGIN_REQUEST);

															} else {

																// Each field is committed in its own edit;
																// session_key has to be stored before post_review
																// reads it back from sharedPreferences.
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
																// post review
																// with new
																// session
																// creds
																post_review(q1,
																		q2,
																		q3,
																		q4,
																		review_text);

															} // success

														} catch (Exception e) {
															Log.v("login",
																	e.toString());
														}

													}
												},
												new Response.ErrorListener() {
													@Override
													public void onErrorResponse(
															VolleyError error) {
														Log.v("request",
																error.toString());
														// A ServerError means the server answered with an
														// error status; every other Volley error is reported
														// as a connection problem.
														Toast.makeText(ReviewActivity.this, getString(error instanceof ServerError ? R.string.network_error_server : R.string.network_error_connection), Toast.LENGTH_SHORT).show();
													}
												});

									}

								} else {

									JSONArray errors = response
											.getJSONArray("errors");

									// One toast per error string returned by the server.
									for (int i = 0; i < errors.length(); i++) {
										Toast.makeText(ReviewActivity.this,
												errors.get(i).toString(),
												Toast.LENGTH_SHORT).show();
									}

								}

							} else {

								JSONObject review = response.getJSONObject(
										"data").getJSONObject("Review");

								// The average passed on is taken from the ratings the server
								// echoes back: 4.5, 3.5, 5 and 4 give 17 / 4 = 4.25.
								Float q1 = Float.valueOf(review.getString("q1"));

								Float q2 = Float.valueOf(review.getString("q2"));

								Float q3 = Float.valueOf(review.getString("q3"));

								Float q4 = Float.valueOf(review.getString("q4"));

								Float rating = ((q1 + q2 + q3 + q4) / 4);

								Intent i = new Intent(ReviewActivity.this,
										ReviewSubmittedActivity.class);

								i.putExtra("id", venue_id);
								i.putExtra("venue_name", venue_name);
								i.putExtra("rating", rating);
								i.putExtra("share_link",
										review.getString("share_link"));
								i.putExtra("is_new_venue", is_new_venue);
								startActivity(i);

								// Finishing right after starting the submitted screen takes the
								// form off the back stack.
								finish();

							}

						} catch (Exception e) {
							Log.v("review", e.toString());
						}

					}
				});

	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// A null result, for example when the login screen is backed out of, or success false
		// abandons the review; success true reposts the current form values.
		if (requestCode == Api.LOGIN_REQUEST) {
			if (data == null) {

				finish();

			} else {

				Bundle intent_bundle = data.getExtras();

				Boolean success = intent_bundle.getBoolean(
						"success", false);

				if (success == true) {

					post_review(q1.getRating(), q2.getRating(), q3.getRating(),
							q4.getRating(), review_text.getText().toString());

				} else {
					finish();
				}

			}
		}

		// For the chooser result, a data URI means a gallery pick; otherwise the camera wrote to
		// the temp file that was passed as EXTRA_OUTPUT.
		if ((requestCode == REQUEST_FILE) && (resultCode == RESULT_OK)) {

			Bitmap output_bitmap = null;

			if (data != null) {

				try {

					// image picked from the gallery
					if (data.getData() != null) {

						output_bitmap = MediaStore.Images.Media.getBitmap(
								this.getContentResolver(), data.getData());

					} else {

						// fall back on taken from camera

						final File file = getTempFile(this);

						output_bitmap = MediaStore.Images.Media.getBitmap(
								this.getContentResolver(),
								Uri.fromFile(file));
					}

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			} else {

				final File file = getTempFile(this);

				try {

					output_bitmap = MediaStore.Images.Media.getBitmap(
							this.getContentResolver(), Uri.fromFile(file));

				} catch (FileNotFoundException e) {

					e.printStackTrace();

				} catch (IOException e) {

					e.printStackTrace();
				}
			}

			if (output_bitmap != null) {

				// Scales so the longer side is 960 px, keeping the aspect ratio in integer math:
				// 4000x3000 becomes 960 by 3000 * 960 / 4000 = 720, and a square image takes the
				// else branch to 960x960.
				int inWidth = output_bitmap.getWidth();

				int inHeight = output_bitmap.getHeight();
				int outWidth;
				int outHeight;

				if (inWidth > inHeight) {
					outWidth = 960;
					outHeight = (inHeight * 960) / inWidth;
				} else {
					outHeight = 960;
					outWidth = (inWidth * 960) / inHeight;
				}

				user_photo = Bitmap.createScaledBitmap(output_bitmap, outWidth,
						outHeight, true);

				user_added_photo = true;

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT);

				review_photo.setLayoutParams(params);

				review_photo.setImageResource(0);

				// The preview shows the full-size bitmap, while user_photo keeps the scaled one
				// for upload.
				review_photo.setImageBitmap(output_bitmap);

				review_photo_text.setVisibility(View.GONE);

			}

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {

		// The home button hands SUBMIT_REVIEW and the venue id back to the caller and closes the
		// form.
		case android.R.id.home:
			Intent returnIntent = new Intent();
			returnIntent.putExtra("venue_id", venue_id);
			setResult(SUBMIT_REVIEW, returnIntent);
			finish();
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Builds a chooser with the camera as its main intent, added only if some app handles capture,
	 * and the gallery picker as an extra choice; both return under REQUEST_FILE.
	 */
	private void openImageIntent() {

		Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);

		Intent cameraIntent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		// With no camera app, EXTRA_INTENT is left unset and only the picker is offered.
		if (cameraIntent.resolveActivity(getPackageManager()) != null) {
			// Determine the temporary file to use
			final File file = getTempFile(this);
			// camera writes the picture to the temporary file
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			chooserIntent.putExtra(Intent.EXTRA_INTENT, cameraIntent);
		}

		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		photoPickerIntent.setType("image/*");
		if (photoPickerIntent.resolveActivity(getPackageManager()) != null) {
			Intent[] intentArray = { photoPickerIntent };
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
		}

		startActivityForResult(chooserIntent, REQUEST_FILE);
	}

	/**
	 * Returns the same fixed path every time, image.tmp in a folder named after the package on
	 * external storage, creating the folder if needed. openImageIntent and onActivityResult
	 * therefore use the same camera file, and each capture overwrites the last.
	 */
	private File getTempFile(Context context) {

		final File path = new File(Environment.getExternalStorageDirectory(),
				context.getPackageName());

		if (!path.exists()) {
			path.mkdir();
		}

		return new File(path, "image.tmp");
	}

}
