/*
 * Profiles are reached as users reach them, by opening a venue's reviews and clicking a reviewer's
 * name, then building the profile from the intent the venue started. Tests change state on the
 * backend, directly or through the profile's buttons, then call onRefresh and wait for the reviews
 * list to match. An expired session is made by overwriting the stored session key: deleting then
 * sends the user to login, while a refresh renews the key without a new screen.
 */
package com.selrilio.feedfinder;

import static com.selrilio.feedfinder.TestSupport.chooseFromPopup;
import static com.selrilio.feedfinder.TestSupport.idleUntil;
import static com.selrilio.feedfinder.TestSupport.installShareTarget;
import static com.selrilio.feedfinder.TestSupport.logIn;
import static com.selrilio.feedfinder.TestSupport.prefs;
import static com.selrilio.feedfinder.TestSupport.shareWithFirstApp;
import static com.selrilio.feedfinder.TestSupport.venueOnServer;
import static com.selrilio.feedfinder.VenueTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The profile: counts and reviews, with like, share and delete on them; an expired session renewed. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Rule
    public final TestRule backend = TestSupport.backend();

    /** Opens the profile as the venue page does, from the review's username. */
    static ProfileActivity openFromVenue(String username) throws Exception {
        VenueActivity venue = VenueTest.openWithReviews(1, 2);
        VenueTest.reviewBy(venue, username).findViewById(R.id.venue_review_username).performClick();
        // The venue starts the profile for a result, so its intent is taken from the for-result
        // queue.
        Intent intent = shadowOf(venue).getNextStartedActivityForResult().intent;
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // Waiting for a review row keeps tests from reading the list before it loads.
        idleUntil(() -> reviews(profile).getChildCount() > 0);
        return profile;
    }

    static LinearLayout reviews(ProfileActivity profile) {
        return profile.findViewById(R.id.profile_reviews_wrapper);
    }

    @Test
    public void profileShowsCountsAndReviewsAndItsLikeAndShareWork() throws Exception {
        logIn("alice@example.com", "alice-pass");
        installShareTarget();
        ProfileActivity profile = openFromVenue("bob");
        assertEquals("bob", text(profile, R.id.profile_username));
        assertEquals("1", text(profile, R.id.profile_review_count));
        assertEquals("1", text(profile, R.id.profile_likes_received_count));
        View review = reviews(profile).getChildAt(0);
        assertEquals("Lovely flat white and friendly staff.", text(review, R.id.venue_review_text));
        assertEquals("1 like", text(review, R.id.venue_review_like_count));

        review.findViewById(R.id.venue_review_like).performClick();
        // The view's count changes straight after the click, before the wait for the server's
        // count to reach 0.
        assertEquals("0 likes", text(review, R.id.venue_review_like_count));
        idleUntil(() -> VenueTest.likeCount(1) == 0);

        review.findViewById(R.id.venue_review_share).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shareWithFirstApp();
        // The shared text is the rating out of 5 with one decimal, the review text, venue name,
        // review link and hashtags.
        assertEquals("4.0/5 Lovely flat white and friendly staff. Grey Street Cafe http://localhost:8765/s/review/1 #venuereviews",
                shadowOf(profile).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        logIn("bob@example.com", "bob-pass");
        // Posts a second review straight to the backend as the second account, so the profile
        // shows it only after onRefresh.
        TestSupport.request("POST", "/api/android/feedfinder/review/", new JSONObject().put("api_key", TestSupport.API_KEY).put("user_id", "2")
                .put("session_key", prefs().getString("session_key", "")).put("venue_id", 2).put("review_text", "Good chips.")
                .put("q1", 3).put("q2", 3).put("q3", 3).put("q4", 3));
        profile.onRefresh();
        idleUntil(() -> reviews(profile).getChildCount() == 2);
        reviews(profile).getChildAt(0).findViewById(R.id.venue_review_share).performClick();
        // The first share's dialog is still the latest one, so a non-null check would pass at
        // once; waiting for one that is showing catches the new dialog.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shareWithFirstApp();
        // The new review is first in the list, and its link carries that review's id.
        assertEquals("3.0/5 Good chips. Quayside Kitchen http://localhost:8765/s/review/4 #venuereviews",
                shadowOf(profile).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ownProfileDeletesAReviewAndAnExpiredSessionIsRenewed() throws Exception {
        logIn("bob@example.com", "bob-pass");
        ProfileActivity profile = openFromVenue("bob");
        prefs().edit().putString("session_key", "expired").commit();
        View review = reviews(profile).getChildAt(0);
        review.findViewById(R.id.venue_review_more).performClick();
        chooseFromPopup("Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With the expired key, confirming the delete leads to login, started for a result.
        idleUntil(() -> shadowOf(profile).peekNextStartedActivityForResult() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(profile).getNextStartedActivityForResult().intent.getComponent().getClassName());

        logIn("bob@example.com", "bob-pass");
        review.findViewById(R.id.venue_review_more).performClick();
        chooseFromPopup("Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> review.getVisibility() == View.GONE);
        // Only the deleted review left the venue's list on the server; one remains.
        assertEquals(1, venueOnServer(1).getJSONArray("Review").length());

        prefs().edit().putString("session_key", "expired").commit();
        profile.onRefresh();
        // A refresh with an expired key renews it without opening login, then shows no reviews;
        // the wait needs both so the count comes from the renewed load.
        idleUntil(() -> !"expired".equals(prefs().getString("session_key", "")) && reviews(profile).getChildCount() == 0);
        assertNotEquals("expired", prefs().getString("session_key", ""));
        assertEquals("0", text(profile, R.id.profile_review_count));
    }
}
