/*
 * Opens the review screen for one venue as a logged-in user, fills its rating bars and text, and
 * checks both the next screen's extras and what the backend stored for that venue. Native graphics
 * mode makes the picked photo a real encoded PNG. The submitted screen is built straight from a
 * crafted intent, and the last test calls Api's multipart post with no screen, collecting the
 * reply through a callback.
 */
package com.selrilio.feedfinder;

import static com.selrilio.feedfinder.TestSupport.API_KEY;
import static com.selrilio.feedfinder.TestSupport.idleUntil;
import static com.selrilio.feedfinder.TestSupport.installShareTarget;
import static com.selrilio.feedfinder.TestSupport.logIn;
import static com.selrilio.feedfinder.TestSupport.prefs;
import static com.selrilio.feedfinder.TestSupport.shareWithFirstApp;
import static com.selrilio.feedfinder.TestSupport.venueOnServer;
import static com.selrilio.feedfinder.VenueTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Writing a review (ratings, text, photo), the review-submitted screen, and Api's multipart post. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReviewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final TestRule backend = TestSupport.backend();

    @Before
    public void setUp() throws Exception {
        // Every test starts logged in, so one that needs an expired session overwrites the key
        // afterwards.
        logIn("alice@example.com", "alice-pass");
    }

    private ReviewActivity open() {
        Intent intent = new Intent(app, ReviewActivity.class).putExtra("id", 3).putExtra("venue_name", "Bigg Market Tavern");
        return Robolectric.buildActivity(ReviewActivity.class, intent).setup().get();
    }

    private static void rate(ReviewActivity review, float... stars) {
        // Sets only as many bars as values are given, in question order; a rating of 0 leaves that
        // question unrated.
        int[] bars = {R.id.review_q1_ratingbar, R.id.review_q2_ratingbar, R.id.review_q3_ratingbar, R.id.review_q4_ratingbar};
        for (int i = 0; i < stars.length; i++) ((RatingBar) review.findViewById(bars[i])).setRating(stars[i]);
    }

    private File photo() throws Exception {
        // Writes a 200 by 100 solid-colour PNG to the cache dir; every call overwrites the same
        // file.
        File file = new File(app.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 60));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void reviewWithAGalleryPhotoIsUploadedAndOpensTheSubmittedScreen() throws Exception {
        ReviewActivity review = open();
        assertEquals("Bigg Market Tavern", text(review, R.id.review_venue_name));
        assertEquals("Bigg Market Tavern", review.getActionBar().getTitle());
        review.findViewById(R.id.review_photo_container).performClick();
        Intent chooser = shadowOf(review).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's result is delivered by hand with the file's URI as data, and the photo
        // hint then hides.
        shadowOf(review).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        assertEquals(View.GONE, review.findViewById(R.id.review_photo_text).getVisibility());

        rate(review, 4, 4, 4, 4.5f);
        ((TextView) review.findViewById(R.id.review_review_text)).setText("Proper pub, good ale.");
        review.findViewById(R.id.review_submit).performClick();
        idleUntil(() -> shadowOf(review).peekNextStartedActivity() != null);
        Intent submitted = shadowOf(review).getNextStartedActivity();
        assertEquals(ReviewSubmittedActivity.class.getName(), submitted.getComponent().getClassName());
        // The rating passed on is the mean of the four answers: (4 + 4 + 4 + 4.5) / 4 = 4.125.
        assertEquals(4.125f, submitted.getFloatExtra("rating", 0), 0.001);
        assertEquals("http://localhost:8765/s/review/4", submitted.getStringExtra("share_link"));
        JSONObject posted = venueOnServer(3).getJSONArray("Review").getJSONObject(0);
        assertEquals("Proper pub, good ale.", posted.getJSONObject("Review").getString("review_text"));
        // Follows the stored photo's thumbnail URL; its bytes start with the JPEG start-of-image
        // marker FF D8 even though a PNG was picked.
        String thumb = posted.getJSONArray("Photo").getJSONObject(0).getJSONObject("url").getString("thumb");
        try (java.io.InputStream in = new java.net.URL(thumb).openStream()) {
            byte[] jpeg = in.readAllBytes();
            assertTrue(jpeg.length > 100 && (jpeg[0] & 0xff) == 0xFF && (jpeg[1] & 0xff) == 0xD8);
        }
        VenueActivity venue = VenueTest.open(3);
        android.view.ViewGroup strip = venue.findViewById(R.id.venue_gallery_container);
        // The venue page's gallery strip then shows the one uploaded photo.
        idleUntil(() -> strip.getChildCount() == 1);
    }

    @Test
    public void emptyTextIsRefusedAndUnratedQuestionsAskFirst() throws Exception {
        ReviewActivity review = open();
        rate(review, 4, 4, 4, 4);
        review.findViewById(R.id.review_submit).performClick();
        // A review with every question rated but no text is refused with its own dialog.
        assertEquals("Your review is empty", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        rate(review, 3, 0, 5, 0);
        ((TextView) review.findViewById(R.id.review_review_text)).setText("Quiet on a Monday.");
        review.findViewById(R.id.review_submit).performClick();
        AlertDialog unrated = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Some questions are not rated", shadowOf(unrated).getTitle().toString());
        // Nothing reaches the server until the unrated warning is confirmed.
        assertEquals(0, venueOnServer(3).getJSONArray("Review").length());
        unrated.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shadowOf(review).peekNextStartedActivity() != null);
        // Unrated questions count as 0 in the mean: (3 + 0 + 5 + 0) / 4 = 2.0, not the 4.0 the two
        // rated ones alone give.
        assertEquals(2.0f, shadowOf(review).getNextStartedActivity().getFloatExtra("rating", 0), 0.001);
    }

    @Test
    public void expiredSessionIsRenewedAndAnHttpFailureReturnsToTheVenue() throws Exception {
        prefs().edit().putString("session_key", "expired").commit();
        ReviewActivity review = open();
        rate(review, 5, 5, 5, 5);
        ((TextView) review.findViewById(R.id.review_review_text)).setText("Superb.");
        review.findViewById(R.id.review_submit).performClick();
        idleUntil(() -> shadowOf(review).peekNextStartedActivity() != null);
        // Even with an expired key the submit reaches the submitted screen, so the key is renewed
        // on the way.
        assertEquals(ReviewSubmittedActivity.class.getName(), shadowOf(review).getNextStartedActivity().getComponent().getClassName());

        TestSupport.stopBackend();
        ReviewActivity offline = open();
        rate(offline, 5, 5, 5, 5);
        ((TextView) offline.findViewById(R.id.review_review_text)).setText("Superb.");
        offline.findViewById(R.id.review_submit).performClick();
        // With the backend stopped the request fails, and the screen returns to the venue it was
        // reviewing, id 3.
        idleUntil(() -> shadowOf(offline).peekNextStartedActivity() != null);
        Intent venue = shadowOf(offline).getNextStartedActivity();
        assertEquals(VenueActivity.class.getName(), venue.getComponent().getClassName());
        assertEquals(3, venue.getIntExtra("id", 0));
    }

    @Test
    public void reviewSubmittedSharesTheRatingAndGoesBackToTheVenue() throws Exception {
        installShareTarget();
        Intent intent = new Intent(app, ReviewSubmittedActivity.class).putExtra("id", 3).putExtra("venue_name", "Bigg Market Tavern")
                .putExtra("rating", 4.0f).putExtra("share_link", "http://localhost:8765/s/review/4").putExtra("is_new_venue", true);
        ReviewSubmittedActivity submitted = Robolectric.buildActivity(ReviewSubmittedActivity.class, intent).setup().get();
        submitted.findViewById(R.id.review_submitted_confirm).performClick();
        shareWithFirstApp();
        // This share text holds no review text, only rating, venue name, link and hashtags.
        assertEquals("4.0/5 Bigg Market Tavern http://localhost:8765/s/review/4 #venuereviews",
                shadowOf(submitted).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Continue", text(submitted, R.id.review_submitted_cancel));
        submitted.findViewById(R.id.review_submitted_cancel).performClick();
        Intent venue = shadowOf(submitted).getNextStartedActivity();
        assertEquals(VenueActivity.class.getName(), venue.getComponent().getClassName());
        assertTrue(venue.getBooleanExtra("review_added", false));

        // putExtra changes the same intent object, so the second screen is built with is_new_venue
        // false.
        ReviewSubmittedActivity existing = Robolectric.buildActivity(ReviewSubmittedActivity.class, intent.putExtra("is_new_venue", false)).setup().get();
        existing.findViewById(R.id.review_submitted_cancel).performClick();
        assertNull(shadowOf(existing).getNextStartedActivity());
        assertEquals(102, shadowOf(existing).getResultCode());
        assertEquals(3, shadowOf(existing).getResultIntent().getIntExtra("id", 0));
    }

    @Test
    public void multipartPostSendsFieldsAndPhotoAndHandsOnTheJsonReply() throws Exception {
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("venue_id", "2");
        fields.put("user_id", prefs().getString("user_id", ""));
        fields.put("session_key", prefs().getString("session_key", ""));
        fields.put("api_key", API_KEY);
        fields.put("review_text", "Sent in parts.");
        for (String q : new String[] {"q1", "q2", "q3", "q4"}) fields.put(q, "3");
        // A one-element array lets the lambda store the reply, since captured locals must be
        // effectively final.
        JSONObject[] reply = new JSONObject[1];
        // The error callback ignores failures, so a failed post leaves reply empty and the wait
        // below never holds.
        new Api(app).postMultipart("/review", fields, photo(), app, response -> reply[0] = response, error -> { });
        idleUntil(() -> reply[0] != null);
        // getString reads the flag as text, so the check passes whether the reply sends true as a
        // boolean or as a string.
        assertEquals("true", reply[0].getJSONObject("meta").getString("success"));
        assertEquals("Sent in parts.", reply[0].getJSONObject("data").getJSONObject("Review").getString("review_text"));
        JSONObject held = venueOnServer(2).getJSONArray("Review").getJSONObject(0);
        assertEquals("Sent in parts.", held.getJSONObject("Review").getString("review_text"));
        assertEquals(1, held.getJSONArray("Photo").length());
    }
}
