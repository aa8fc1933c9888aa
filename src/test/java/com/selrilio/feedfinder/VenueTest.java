/*
 * Drives VenueActivity and BrowserActivity under Robolectric against the local backend, which the
 * rule restarts from its seed around every test so that deletes and likes never carry over. Each
 * test first logs in through TestSupport, which saves the session in shared preferences for the
 * activity to read. It then opens a venue and pumps the main looper with idleUntil until the
 * asynchronous loads have drawn their views. Assertions check both the screen and, through
 * venueOnServer, what the backend now holds.
 */
package com.selrilio.feedfinder;

import static com.selrilio.feedfinder.TestSupport.chooseFromPopup;
import static com.selrilio.feedfinder.TestSupport.idleUntil;
import static com.selrilio.feedfinder.TestSupport.installShareTarget;
import static com.selrilio.feedfinder.TestSupport.logIn;
import static com.selrilio.feedfinder.TestSupport.prefs;
import static com.selrilio.feedfinder.TestSupport.shareWithFirstApp;
import static com.selrilio.feedfinder.TestSupport.venueOnServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The venue page: details, reviews, photos and gallery; like, report, delete, share; expired sessions; Foursquare page. */
@RunWith(RobolectricTestRunner.class)
public class VenueTest {

    /**
     * JUnit needs the rule field public. startBackend also empties VenueManager's static venue
     * map, so every test loads venues anew.
     */
    @Rule
    public final TestRule backend = TestSupport.backend();

    /**
     * setup() takes the activity through create, start and resume. The "id" extra chooses which
     * venue it loads.
     */
    static VenueActivity open(int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VenueActivity.class).putExtra("id", id);
        return Robolectric.buildActivity(VenueActivity.class, intent).setup().get();
    }

    static LinearLayout reviews(VenueActivity venue) {
        return venue.findViewById(R.id.venue_reviews_wrapper);
    }

    /**
     * Rows are matched by the username they show, so the search works whatever order the reviews
     * arrive in.
     */
    static View reviewBy(VenueActivity venue, String username) {
        for (int i = 0; i < reviews(venue).getChildCount(); i++) {
            View row = reviews(venue).getChildAt(i);
            if (((TextView) row.findViewById(R.id.venue_review_username)).getText().toString().equals(username)) return row;
        }
        throw new AssertionError("no review by " + username);
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Waiting on the count alone would not be enough. For a venue with no reviews, a count of 0
     * holds at once, so only the loading view turning GONE shows that loading has finished.
     */
    static VenueActivity openWithReviews(int id, int count) throws Exception {
        VenueActivity venue = open(id);
        idleUntil(() -> reviews(venue).getChildCount() == count && venue.findViewById(R.id.venue_loading_reviews).getVisibility() == View.GONE);
        return venue;
    }

    @Test
    public void venuePageShowsDetailsAveragesReviewsPhotoStripAndGallery() throws Exception {
        logIn("alice@example.com", "alice-pass");
        VenueActivity venue = openWithReviews(1, 2);
        assertEquals("Grey Street Cafe", text(venue, R.id.venue_name));
        // The formatted address is followed by a new line and a map prompt.
        assertEquals("12 Grey Street, Newcastle upon Tyne\n(Show on Map)", text(venue, R.id.venue_address));
        assertEquals(4.0f, ((RatingBar) venue.findViewById(R.id.venue_q1_ratingbar)).getRating(), 0.01);
        assertEquals(3.5f, ((RatingBar) venue.findViewById(R.id.venue_q4_ratingbar)).getRating(), 0.01);
        View carol = reviews(venue).getChildAt(0);
        assertEquals("carol", text(carol, R.id.venue_review_username));
        assertEquals("Nice spot, a bit pricey.", text(carol, R.id.venue_review_text));
        // The label is plural for 0 and singular for 1, as the other review's "1 like" shows.
        assertEquals("0 likes", text(carol, R.id.venue_review_like_count));
        assertEquals(3.5f, ((RatingBar) carol.findViewById(R.id.venue_review_rating)).getRating(), 0.01);
        View bob = reviewBy(venue, "bob");
        assertEquals("1 like", text(bob, R.id.venue_review_like_count));
        assertEquals(View.VISIBLE, bob.findViewById(R.id.venue_review_photo).getVisibility());
        assertFalse(text(bob, R.id.venue_review_timestamp).isEmpty());

        ViewGroup strip = venue.findViewById(R.id.venue_gallery_container);
        // The photo strip fills in asynchronously after the reviews, with one thumbnail here.
        idleUntil(() -> strip.getChildCount() == 1);
        assertEquals(View.VISIBLE, venue.findViewById(R.id.venue_header_image).getVisibility());
        strip.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, venue.findViewById(R.id.venue_gallery_pager).getVisibility());
        // With the gallery open, the state is saved and a second activity is rebuilt from it, so
        // restoring an open gallery must work. Back on the first activity then closes the gallery
        // instead of finishing.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Bundle saved = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(venue, saved);
        Robolectric.buildActivity(VenueActivity.class, venue.getIntent()).setup(saved);
        venue.onBackPressed();
        assertEquals(View.GONE, venue.findViewById(R.id.venue_gallery_pager).getVisibility());
        assertFalse(venue.isFinishing());

        // The logo opens BrowserActivity and passes the venue's external id as an extra.
        venue.findViewById(R.id.venue_foursquare_logo).performClick();
        Intent browser = shadowOf(venue).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("fsq-grey-street-cafe", browser.getStringExtra("foursquare_id"));

        VenueActivity empty = open(3);
        idleUntil(() -> empty.findViewById(R.id.venue_no_reviews_header).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.venue_no_reviews).getVisibility());
        assertEquals(0, reviews(empty).getChildCount());
    }

    @Test
    public void pullToRefreshRedrawsWithWhatTheBackendNowHolds() throws Exception {
        logIn("carol@example.com", "carol-pass");
        String carol = prefs().getString("session_key", "");
        logIn("alice@example.com", "alice-pass");
        VenueActivity venue = openWithReviews(1, 2);
        // The review is deleted directly on the backend using the other user's saved session, so
        // the open page is not told. Only the refresh can make it show one row.
        TestSupport.request("POST", "/api/android/feedfinder/delete/", new JSONObject().put("api_key", TestSupport.API_KEY)
                .put("user_id", "3").put("session_key", carol).put("review_id", 2).put("venue_id", 1));
        SwipeRefreshLayout refresh = venue.findViewById(R.id.venue_refresh);
        // onRefresh is called directly instead of by a swipe. Setting the spinner first lets the
        // test check that the activity turns it off.
        refresh.setRefreshing(true);
        venue.onRefresh();
        idleUntil(() -> reviews(venue).getChildCount() == 1);
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void likeAndUnlikeChangeTheIconAndCountAndTheBackendCountsThem() throws Exception {
        logIn("alice@example.com", "alice-pass");
        VenueActivity venue = openWithReviews(1, 2);
        View bob = reviewBy(venue, "bob");
        ImageView like = bob.findViewById(R.id.venue_review_like);
        like.performClick();
        assertEquals("0 likes", text(bob, R.id.venue_review_like_count));
        // The logged-in user already liked this review, so a tap unlikes it. The count and icon
        // change at once, before the backend replies, and idleUntil then waits for the backend's
        // count to follow.
        assertEquals(R.drawable.like, shadowOf(like.getDrawable()).getCreatedFromResId());
        idleUntil(() -> likeCount(1) == 0);

        like.performClick();
        assertEquals("1 like", text(bob, R.id.venue_review_like_count));
        assertEquals(R.drawable.liked, shadowOf(like.getDrawable()).getCreatedFromResId());
        idleUntil(() -> likeCount(1) == 1);
    }

    /**
     * Returns -1 when no review has this id. Checked exceptions become AssertionError so the
     * method can sit inside an idleUntil lambda.
     */
    static int likeCount(int reviewId) {
        try {
            JSONArray reviews = venueOnServer(1).getJSONArray("Review");
            for (int i = 0; i < reviews.length(); i++) {
                if (reviews.getJSONObject(i).getJSONObject("Review").getInt("id") == reviewId) {
                    return reviews.getJSONObject(i).getJSONObject("Review").getInt("like_count");
                }
            }
            return -1;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void reportAsksForAReasonAndDeleteRemovesOnesOwnReview() throws Exception {
        logIn("alice@example.com", "alice-pass");
        VenueActivity asAlice = openWithReviews(1, 2);
        reviewBy(asAlice, "carol").findViewById(R.id.venue_review_more).performClick();
        // The more button opens a popup menu, and chooseFromPopup taps the item with this title.
        chooseFromPopup("Report");
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(report).getView()).setText("Spam");
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The outcome of a report shows only as a toast.
        idleUntil(() -> "Thank you, the review has been reported.".equals(ShadowToast.getTextOfLatestToast()));

        // Logging in again replaces the saved session, and a newly opened activity reads the new
        // one.
        logIn("bob@example.com", "bob-pass");
        VenueActivity asBob = openWithReviews(1, 2);
        View own = reviewBy(asBob, "bob");
        own.findViewById(R.id.venue_review_more).performClick();
        chooseFromPopup("Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The deleted row is hidden, not removed, so the same view is still around to check.
        idleUntil(() -> own.getVisibility() == View.GONE);
        assertEquals(1, venueOnServer(1).getJSONArray("Review").length());
    }

    @Test
    public void shareVenueAndReviewSendTheRatingNameLinkAndHashtagsToThePickedApp() throws Exception {
        logIn("alice@example.com", "alice-pass");
        installShareTarget();
        VenueActivity venue = openWithReviews(1, 2);
        venue.findViewById(R.id.venue_share_btn).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shareWithFirstApp();
        Intent shared = shadowOf(venue).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("com.example.chat", shared.getPackage());
        // The text is the rating to one decimal, the venue name, the share link and the hashtags
        // that installShareTarget saved in preferences.
        assertEquals("3.6/5 Grey Street Cafe http://localhost:8765/s/venue/1 #venuereviews", shared.getStringExtra(Intent.EXTRA_TEXT));

        // Resetting makes the next wait find the new dialog, not the one already handled.
        ShadowAlertDialog.reset();
        reviewBy(venue, "carol").findViewById(R.id.venue_review_share).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shareWithFirstApp();
        assertEquals("3.3/5 Grey Street Cafe Nice spot, a bit pricey. http://localhost:8765/s/review/2 #venuereviews",
                shadowOf(venue).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        ShadowAlertDialog.reset();
        VenueActivity unreviewed = openWithReviews(3, 0);
        unreviewed.findViewById(R.id.venue_share_btn).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shareWithFirstApp();
        // An unreviewed venue has no rating, so the text starts with the space that would follow
        // it.
        assertEquals(" Bigg Market Tavern http://localhost:8765/s/venue/3 #venuereviews",
                shadowOf(unreviewed).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void expiredSessionLogsInAgainWithSavedCredentialsElseOpensLogin() throws Exception {
        logIn("alice@example.com", "alice-pass");
        // With the email and password still saved, an expired session is renewed silently and the
        // new key is stored.
        prefs().edit().putString("session_key", "expired").commit();
        openWithReviews(1, 2);
        assertNotEquals("expired", prefs().getString("session_key", ""));

        // Clearing the preferences removes the saved credentials, so the app cannot log in again.
        // Instead it toasts and opens LoginActivity for a result.
        prefs().edit().clear().putString("user_id", "1").putString("session_key", "expired").commit();
        VenueActivity venue = open(1);
        idleUntil(() -> shadowOf(venue).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult login = shadowOf(venue).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals("Your session has expired. Please log in again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void foursquarePageLoadsTheVenueAndKeepsLinksInTheWebView() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("foursquare_id", "fsq-grey-street-cafe");
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        // The WebView is the activity's only content, the first child of the content frame.
        WebView web = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        // The page address is built from the foursquare_id extra plus a fixed ref parameter.
        assertEquals("https://foursquare.com/v/fsq-grey-street-cafe?ref=feedfinder-foursquare-id", shadowOf(web).getLastLoadedUrl());
        // Returning true and loading the link itself keeps navigation inside this WebView instead
        // of handing it to another app.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://foursquare.com/v/fsq-grey-street-cafe/photos"));
        assertEquals("https://foursquare.com/v/fsq-grey-street-cafe/photos", shadowOf(web).getLastLoadedUrl());
    }
}
