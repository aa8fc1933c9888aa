/*
 * Checks the rules the app's screens rest on, under Robolectric. Api joins paths onto its base
 * URLs, sends get, post, getDirect and multipart requests to the local backend, hashes passwords
 * with SHA-1 and builds a User-Agent from Build fields and screen size. Venue formats its address,
 * and VenueManager turns venue JSON into cached objects. Tests that need the network start the
 * backend themselves, and tearDown stops it after every test. Each request's reply lands on the
 * main looper, which reply() pumps until the success listener has fired.
 */
package com.selrilio.feedfinder;

import static com.selrilio.feedfinder.TestSupport.API_KEY;
import static com.selrilio.feedfinder.TestSupport.idleUntil;
import static com.selrilio.feedfinder.TestSupport.logIn;
import static com.selrilio.feedfinder.TestSupport.startBackend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/** The rules the jobs rest on: Api's URLs and helpers, Venue's address, VenueManager's parsing. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own Api built on the
     * application context.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Api api = new Api(app);

    @After
    public void tearDown() {
        // stopBackend returns at once when no process is running, so tests that never start the
        // backend pass through here unharmed.
        TestSupport.stopBackend();
    }

    /**
     * The Api methods take different extra arguments, so each call site wraps one in a lambda of
     * this shape and reply() handles all four alike.
     */
    private interface Call {
        void send(com.android.volley.Response.Listener<JSONObject> listener);
    }

    /**
     * A lambda cannot assign a local variable, so the reply goes into a one-element array.
     * idleUntil fails after ten seconds if the listener never fires, for example when the request
     * ends in an error rather than a reply.
     */
    private static JSONObject reply(Call call) throws Exception {
        JSONObject[] reply = new JSONObject[1];
        call.send(response -> reply[0] = response);
        idleUntil(() -> reply[0] != null);
        return reply[0];
    }

    @Test
    public void apiPutsAuthPathsUnderTheApiUrlOthersUnderTheAppEncodesQueryStringsAndReadsMultipartReplies() throws Exception {
        startBackend();
        // A relative path is joined to the app's API base and gains a trailing slash, so "/venues"
        // ends in "feedfinder/venues/".
        assertEquals("http://localhost:8765/api/android/feedfinder/venues/", api.getAbsoluteUrl("/venues", app));
        // The password sent is the SHA-1 of the plain password followed by client_secret, the same
        // form TestSupport.logIn builds by hand.
        JSONObject login = new JSONObject().put("email", "carol@example.com").put("api_key", API_KEY)
                .put("password", Api.sha1("carol-pass" + api.client_secret));
        JSONObject loggedIn = reply(l -> api.post("/auth/login", login, app, l, null));
        assertEquals("carol", loggedIn.getJSONObject("data").getJSONObject("User").getString("username"));
        // Without user_id and session_key the backend still replies normally, with session_valid
        // set to the text "false" in meta. The success listener therefore fires, and callers must
        // read that flag.
        JSONObject noSession = new JSONObject().put("api_key", API_KEY);
        JSONObject like = reply(l -> api.post("/like", noSession, app, l, null));
        assertEquals("false", like.getJSONObject("meta").getString("session_valid"));

        JSONObject near = new JSONObject().put("lat", "53.79").put("lng", "-1.54").put("api_key", API_KEY);
        JSONObject venues = reply(l -> api.get("/venues", near, app, l, null));
        assertEquals("Corn Exchange Deli", venues.getJSONArray("data").getJSONObject(0).getJSONObject("Venue").getString("name"));
        JSONObject share = new JSONObject().put("content_id", 4).put("share_type", "venue list").put("api_key", API_KEY);
        // share_type holds a space, and it reaches the backend intact only if getDirect encodes
        // the query string. The link in the reply carries it back unencoded.
        JSONObject link = reply(l -> api.getDirect("/share", share, app, l, null));
        assertEquals("http://localhost:8765/s/venue list/4", link.getJSONObject("data").getString("share_link"));

        JSONObject carol = loggedIn.getJSONObject("data").getJSONObject("User");
        // Map.of accepts at most ten pairs and this uses nine. The user_id and session_key come
        // from the login reply, so the review is posted as the user who just logged in.
        Map<String, String> review = Map.of("venue_id", "4", "api_key", API_KEY, "review_text", "Fine.", "user_id", carol.getString("id"),
                "session_key", carol.getString("session_key"), "q1", "4", "q2", "4", "q3", "4", "q4", "4");
        // Three bytes are enough, because the upload only needs a real file for its file part.
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        JSONObject posted = reply(l -> api.postMultipart("/review", review, photo, app, l, null));
        assertEquals("Fine.", posted.getJSONObject("data").getJSONObject("Review").getString("review_text"));
    }

    @Test
    public void sha1IsFortyLowerCaseHexDigitsKeepingLeadingZeros() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Api.sha1("abc"));
        // This digest starts with two zero digits. A hex conversion that dropped leading zeros
        // would give 38 characters and fail here.
        assertEquals("00ddc02e237c742dac8c0d64f6631dedcb9db248", Api.sha1("x148"));
    }

    @Test
    public void userAgentNamesAppVersionFormFactorAndaCapitalisedDevice() {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G930F");
        String density = String.valueOf(app.getResources().getDisplayMetrics().density);
        // Lower-case "samsung" becomes "Samsung" with the model after it. The density is
        // String.valueOf of the float, so it reads like "1.0" and not "1".
        assertEquals("Venue Reviews/1.0 (Phone; Android " + Build.VERSION.RELEASE + "; Samsung SM-G930F; " + density + ")", Api.getUserAgent());
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Acme x1 pro");
        // When the model already starts with the manufacturer, only the model is used, with each
        // word capitalised, so the name is not doubled.
        assertEquals("Acme X1 Pro", Api.getDeviceName());
        ShadowBuild.setManufacturer("htc");
        ShadowBuild.setModel("one m8");
        // Here the manufacturer comes out fully upper case and the model is kept as given.
        assertEquals("HTC one m8", Api.getDeviceName());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void userAgentCallsALargeScreenATablet() {
        assertTrue(Api.getUserAgent().contains("(Tablet; Android"));
    }

    /**
     * Only the address and city vary between the cases below. The rest are placeholder ids, zeros,
     * nulls and empty lists.
     */
    private static Venue venueAt(String address, String city) {
        return new Venue(1, "f", "n", 0, 0, address, city, null, null, null, new ArrayList<Category>(),
                new ArrayList<Review>(), null, null, null, null, null, 0);
    }

    @Test
    public void formattedAddressAddsTheCityOnlyToShortAddressesAndHidesNulls() {
        // A short address gains ", Leeds" and a null city adds nothing. An address that already
        // holds a comma keeps its own text, and both the text "null" and a real null give the
        // empty string.
        assertEquals("1 High St, Leeds", venueAt("1 High St", "Leeds").getFormattedAddress());
        assertEquals("1 High St", venueAt("1 High St", null).getFormattedAddress());
        assertEquals("Unit 4, Riverside Park", venueAt("Unit 4, Riverside Park", "Leeds").getFormattedAddress());
        assertEquals("", venueAt("null", "Leeds").getFormattedAddress());
        assertEquals("", venueAt(null, "Leeds").getFormattedAddress());
    }

    @Test
    public void venueManagerReadsJsonNullsAsTheTextNullAndARefreshReplacesTheStoredVenue() throws Exception {
        startBackend();
        logIn("alice@example.com", "alice-pass");
        VenueManager manager = new VenueManager();
        Venue unrated = manager.addVenueFromJSON(TestSupport.venueOnServer(3));
        // assertSame against the literal "null" shows that fields with no value hold the text
        // "null", not Java null. Callers must therefore test for that text, as getFormattedAddress
        // does.
        assertSame("null", unrated.getQ1Average());
        assertSame("null", unrated.getFoursquareId());

        JSONObject data = TestSupport.venueOnServer(1);
        Venue first = manager.addVenueFromJSON(data);
        // Reviews are attached to the venue with this id that is already stored, so this call must
        // come after addVenueFromJSON.
        manager.addVenueReviewsFromJSON(data.getJSONArray("Review"), 1);
        Review bob = first.getReviews().get(1);
        assertEquals("bob", bob.getUser().getUsername());
        // get_liked reflects the logged-in user, because venueOnServer sends that user's saved
        // session.
        assertTrue(bob.get_liked());
        assertEquals(1, (int) bob.getLikeCount());
        assertFalse(bob.getIsDeleted());
        assertTrue(bob.getPhotos().get(0).getThumbUrl().endsWith("/photos/1/thumb"));
        assertEquals("3.75", first.getQ1Average());

        // Adding the same id again builds a new Venue and replaces the cached entry. A fresh
        // VenueManager sees the replacement, so the cache is shared, not per instance. The old
        // object keeps its two reviews, while the new one stays empty until reviews are added
        // again.
        Venue refreshed = manager.addVenueFromJSON(TestSupport.venueOnServer(1));
        assertNotSame(first, refreshed);
        assertSame(refreshed, new VenueManager().getVenueById(1));
        assertEquals(2, first.getReviews().size());
        assertEquals(0, refreshed.getReviews().size());
    }
}
