/*
 * Drives the home screen under Robolectric and reads the map fragment's view as text, one line per
 * child, so marker titles, addresses and the centre can be checked as plain strings. A shadow
 * replaces the platform geocoder, so place search answers from a list each test sets. The search
 * box's delay is stepped through by advancing the main looper clock. Each test enters through
 * openHome, which waits for the first venues; the marker test logs in partway and hands the venue
 * screen's result back to home by hand.
 */
package com.selrilio.feedfinder;

import static com.selrilio.feedfinder.TestSupport.idleUntil;
import static com.selrilio.feedfinder.TestSupport.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The home map: venues as markers, place search, opening a venue and showing it on the map. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeTest.HostGeocoder.class)
public class HomeTest {

    /** Plays the device's geocoding service: it answers with the places the test sets. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * Static so a test can set it without the shadow instance; every query gets this same list
         * back, whatever the name or maxResults.
         */
        static List<Address> places = new ArrayList<Address>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            return places;
        }
    }

    @Rule
    public final TestRule backend = TestSupport.backend();

    /**
     * Casts every child of the map fragment's root view to TextView and joins their texts, each
     * followed by a newline, so a child that is not a TextView makes this throw
     * ClassCastException. One child's text may itself span lines, as a venue title with its
     * indented address does.
     */
    static String mapText(HomeActivity home) {
        ViewGroup panel = (ViewGroup) home.getSupportFragmentManager().findFragmentById(R.id.home_map).getView();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < panel.getChildCount(); i++) {
            text.append(((TextView) panel.getChildAt(i)).getText()).append('\n');
        }
        return text.toString();
    }

    /**
     * Starts at the second child, so the first is never clicked, and clicks every later child
     * whose text contains the title, not only the first match.
     */
    static void tapMarker(HomeActivity home, String title) {
        ViewGroup panel = (ViewGroup) home.getSupportFragmentManager().findFragmentById(R.id.home_map).getView();
        for (int i = 1; i < panel.getChildCount(); i++) {
            if (((TextView) panel.getChildAt(i)).getText().toString().contains(title)) panel.getChildAt(i).performClick();
        }
    }

    static HomeActivity openHome() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // Waiting for a venue from the first load keeps later assertions from reading an empty
        // map.
        idleUntil(() -> mapText(home).contains("Grey Street Cafe"));
        return home;
    }

    /**
     * Address lines go in at indices 0, 1, 2 and so on; feature may be empty or null to exercise
     * how search rows fall back.
     */
    private static Address place(String feature, double lat, double lng, String... lines) {
        Address address = new Address(Locale.UK);
        address.setFeatureName(feature);
        for (int i = 0; i < lines.length; i++) address.setAddressLine(i, lines[i]);
        address.setLatitude(lat);
        address.setLongitude(lng);
        return address;
    }

    private static void type(HomeActivity home, String text) {
        DelayAutoCompleteTextView search = home.findViewById(R.id.home_search);
        search.setText(text);
        // Advances the main looper's clock by 600 ms, so callbacks the search box posted with a
        // delay up to that long run without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void homeMapShowsTheVenuesAroundItsCentreAsMarkers() throws Exception {
        HomeActivity home = openHome();
        String map = mapText(home);
        assertTrue(map.contains("Map centre 54.9783, -1.6178"));
        assertTrue(map.contains("Grey Street Cafe\n    12 Grey Street, Newcastle upon Tyne"));
        assertTrue(map.contains("Quayside Kitchen") && map.contains("Bigg Market Tavern"));
        // This venue only appears once the map moves to the searched place, so its absence shows
        // home lists venues near its centre rather than all of them.
        assertFalse(map.contains("Corn Exchange Deli"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_map_container).getVisibility());
    }

    @Test
    public void placeSearchListsGeocoderPlacesAndPickingOneMovesTheMapAndReloadsVenues() throws Exception {
        HomeActivity home = openHome();
        // The rows below show the header falls back to the first address line when the feature is
        // empty or null, and the row text is the lines after the first joined by a comma, e.g.
        // West Yorkshire and UK give West Yorkshire, UK.
        HostGeocoder.places = List.of(place("Leeds", 53.796, -1.545, "Leeds", "West Yorkshire", "UK"),
                place("", 53.80, -1.55, "Leeds Station", "New Station St"), place(null, 53.79, -1.54, "Leeds Minster"));
        type(home, "Leeds");
        DelayAutoCompleteTextView search = home.findViewById(R.id.home_search);
        ListAdapter rows = search.getAdapter();
        idleUntil(() -> rows.getCount() == 3);
        View first = rows.getView(0, null, null);
        assertEquals("Leeds", ((TextView) first.findViewById(R.id.geo_search_result_header)).getText().toString());
        assertEquals("West Yorkshire, UK", ((TextView) first.findViewById(R.id.geo_search_result_text)).getText().toString());
        View second = rows.getView(1, null, null);
        assertEquals("Leeds Station", ((TextView) second.findViewById(R.id.geo_search_result_header)).getText().toString());
        assertEquals("New Station St", ((TextView) second.findViewById(R.id.geo_search_result_text)).getText().toString());
        assertEquals("Leeds Minster", ((TextView) rows.getView(2, null, null).findViewById(R.id.geo_search_result_header)).getText().toString());

        // Calls the item listener directly, as a pick would, with the first row and no parent
        // view.
        search.getOnItemClickListener().onItemClick(null, first, 0, 0);
        idleUntil(() -> mapText(home).contains("Corn Exchange Deli"));
        // The picked place's 53.796, -1.545 shows with four decimals as 53.7960, -1.5450, and
        // venues from the first centre are gone after the reload.
        assertTrue(mapText(home).contains("Map centre 53.7960, -1.5450"));
        assertFalse(mapText(home).contains("Grey Street Cafe"));
    }

    @Test
    public void placeSearchWithNoPlaceShowsTheNotFoundToast() throws Exception {
        HomeActivity home = openHome();
        HostGeocoder.places = new ArrayList<Address>();
        type(home, "Atlantis");
        idleUntil(() -> "No results found for \"Atlantis\"".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void markerOpensLoginWhenLoggedOutElseTheVenueWhoseShowOnMapCentresIt() throws Exception {
        HomeActivity home = openHome();
        tapMarker(home, "Grey Street Cafe");
        // Logged out, the marker opens login carrying the venue's id, which LoginTest shows is
        // used to open that venue once logged in.
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(1, login.getIntExtra("id", 0));

        logIn("alice@example.com", "alice-pass");
        tapMarker(home, "Quayside Kitchen");
        ShadowActivity.IntentForResult opened = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(VenueActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(2, opened.intent.getIntExtra("id", 0));

        VenueActivity venue = Robolectric.buildActivity(VenueActivity.class, opened.intent).setup().get();
        venue.findViewById(R.id.venue_address).performClick();
        assertTrue(venue.isFinishing());
        // Robolectric does not pass results between separately built activities, so the venue's
        // result code and intent are delivered to home by hand.
        shadowOf(home).receiveResult(opened.intent, shadowOf(venue).getResultCode(), shadowOf(venue).getResultIntent());
        // The returned venue recentres home on its position at zoom 16, and the triangle prefix
        // marks that venue's marker.
        assertTrue(mapText(home).contains("Map centre 54.9685, -1.6040  zoom 16"));
        assertTrue(mapText(home).contains("\u25B6 Quayside Kitchen"));
    }
}
