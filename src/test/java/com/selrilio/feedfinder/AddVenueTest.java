/*
 * Drives the add-venue flow under Robolectric, with the backend rule from TestSupport around each
 * test. One test starts at the home screen and one at AddVenueActivity; they follow the intents
 * through the venue search and the location picker to the preview. The other two start at
 * AddVenuePreviewActivity and check that done adds the venue and opens ReviewActivity. The
 * HostFilter shadow makes filtering run on a background thread, so results arrive later and the
 * tests wait with idleUntil instead of reading the adapter right after typing.
 */
package com.selrilio.feedfinder;

import static com.selrilio.feedfinder.TestSupport.analyticsHits;
import static com.selrilio.feedfinder.TestSupport.idleUntil;
import static com.selrilio.feedfinder.TestSupport.logIn;
import static com.selrilio.feedfinder.TestSupport.prefs;
import static com.selrilio.feedfinder.VenueTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Filter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Adding a venue: from the home map, through a Foursquare search or placed by hand, then the preview. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AddVenueTest.HostFilter.class)
public class AddVenueTest {

    /** Plays the device's Filter: it filters on its own worker thread, as Android does, not on the main thread. */
    @Implements(Filter.class)
    public static class HostFilter {
        /**
         * The Filter instance this shadow is attached to.
         */
        @RealObject
        private Filter filter;

        @Implementation
        protected void filter(CharSequence constraint, Filter.FilterListener listener) {
            // Calls the real Filter.filter through the reflector's @Direct method, which bypasses
            // this shadow, so performFiltering runs on the Filter's own worker thread and
            // publishResults is posted back to the main looper.
            reflector(FilterReflector.class, filter).filter(constraint, listener);
        }
    }

    /**
     * Reflector view of Filter; its one method reaches the real, unshadowed filter implementation.
     */
    @ForType(Filter.class)
    interface FilterReflector {
        @Direct
        void filter(CharSequence constraint, Filter.FilterListener listener);
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * JUnit rule from TestSupport, applied around every test in this class.
     */
    @Rule
    public final TestRule backend = TestSupport.backend();

    /** Taps the home map's add-venue button, as the user does to start adding a venue. */
    private static Intent addVenueFromHome() throws Exception {
        // Opens HomeActivity through HomeTest's helper; the intent returned depends on whether a
        // session is stored at the time.
        HomeActivity home = HomeTest.openHome();
        home.findViewById(R.id.home_add_venue).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    private static void search(AddVenueActivity add, String text) {
        ((TextView) add.findViewById(R.id.add_venue_foursquare_autocomplete)).setText(text);
        // Runs the main-looper tasks due within the next 600 ms, so a delayed search posted by the
        // text change gets started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static String row(ListAdapter rows, int position, int id) {
        // Builds a fresh row with no convertView and no parent, then reads the text of one of its
        // TextViews by id.
        return ((TextView) rows.getView(position, null, null).findViewById(id)).getText().toString();
    }

    @Test
    public void foursquareSearchListsPlacesNearTheMapCentreAndPickingOneOpensThePreview() throws Exception {
        // Before logging in, the button opens LoginActivity, still carrying the map centre as a
        // string.
        Intent login = addVenueFromHome();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("54.9783", login.getStringExtra("latitude"));

        logIn("alice@example.com", "alice-pass");
        // After logIn the same tap opens AddVenueActivity and adds zoom_level.
        Intent intent = addVenueFromHome();
        assertEquals(14f, intent.getFloatExtra("zoom_level", 0), 0.01);
        AddVenueActivity add = Robolectric.buildActivity(AddVenueActivity.class, intent).setup().get();
        FoursquareAutoCompleteTextView box = add.findViewById(R.id.add_venue_foursquare_autocomplete);
        ListAdapter rows = box.getAdapter();
        // A one-letter query must leave the loading indicator hidden.
        search(add, "c");
        assertEquals(View.GONE, add.findViewById(R.id.add_venue_foursquare_loading_indicator).getVisibility());

        search(add, "kiosk");
        // The rows change only once the worker-thread filtering publishes, so the count is polled.
        idleUntil(() -> rows.getCount() == 1);
        assertEquals("Riverside Kiosk", row(rows, 0, R.id.geo_search_result_header));
        // This result has no second line, so its row shows an empty string.
        assertEquals("", row(rows, 0, R.id.geo_search_result_text));

        search(add, "coffee");
        idleUntil(() -> rows.getCount() == 2);
        assertEquals("Central Station Coffee", row(rows, 0, R.id.geo_search_result_header));
        assertEquals("Neville Street, Newcastle upon Tyne NE1 5DL, United Kingdom", row(rows, 0, R.id.geo_search_result_text));
        assertEquals("Jesmond Coffee House", row(rows, 1, R.id.geo_search_result_header));

        // The item-click listener is called directly, with a ListView holding the adapter as the
        // parent that a drop-down would pass.
        ListView dropDown = new ListView(add);
        dropDown.setAdapter(rows);
        box.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        // Picking a search result skips the location picker and goes straight to the preview with
        // the place's name, id and coordinates, with the name locked.
        Intent preview = shadowOf(add).getNextStartedActivity();
        assertEquals(AddVenuePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("Central Station Coffee", preview.getStringExtra("name"));
        assertEquals("fsq-central-station-coffee", preview.getStringExtra("foursquare_id"));
        assertEquals(54.9686, preview.getDoubleExtra("latitude", 0), 1e-9);
        assertFalse(preview.getBooleanExtra("can_edit_name", true));
        // Waits until an analytics hit carrying the search text has been recorded.
        idleUntil(() -> analyticsHits().contains("el=coffee"));
    }

    @Test
    public void notFoundOpensTheLocationPickerWhoseDonePlacesTheVenueByHand() throws Exception {
        // Coordinates go in as strings, the way HomeActivity sends them, and no login is done for
        // this path.
        Intent intent = new Intent(app, AddVenueActivity.class).putExtra("latitude", "54.97").putExtra("longitude", "-1.61").putExtra("zoom_level", 15f);
        AddVenueActivity add = Robolectric.buildActivity(AddVenueActivity.class, intent).setup().get();
        ((TextView) add.findViewById(R.id.add_venue_foursquare_autocomplete)).setText("Pop-up");
        // The not-found button passes whatever has been typed as the venue name.
        add.findViewById(R.id.add_venue_not_found).performClick();
        Intent picker = shadowOf(add).getNextStartedActivity();
        assertEquals(LocationPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("Pop-up", picker.getStringExtra("venue_name"));
        // The latitude string "54.97" reaches the picker as the double 54.97.
        assertEquals(54.97, picker.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(15f, picker.getFloatExtra("zoom_level", 0), 0.01);

        LocationPickerActivity place = Robolectric.buildActivity(LocationPickerActivity.class, picker).setup().get();
        // Done is pressed without panning, so the preview gets the coordinates the picker was
        // opened with.
        place.findViewById(R.id.location_picker_done).performClick();
        // The picker finishes itself after starting the preview.
        assertTrue(place.isFinishing());
        Intent preview = shadowOf(place).getNextStartedActivity();
        assertEquals(AddVenuePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("Pop-up", preview.getStringExtra("venue_name"));
        assertEquals(-1.61, preview.getDoubleExtra("longitude", 0), 1e-9);
        // A venue placed by hand keeps an editable name in the preview.
        assertTrue(preview.getBooleanExtra("can_edit_name", false));
    }

    @Test
    public void previewAddsTheVenueAndOpensItsReviewAndRefusesAnEmptyName() throws Exception {
        logIn("alice@example.com", "alice-pass");
        Intent intent = new Intent(app, AddVenuePreviewActivity.class).putExtra("venue_name", "Pop-up")
                .putExtra("latitude", 54.97).putExtra("longitude", -1.61).putExtra("can_edit_name", true);
        AddVenuePreviewActivity preview = Robolectric.buildActivity(AddVenuePreviewActivity.class, intent).setup().get();
        TextView name = preview.findViewById(R.id.add_venue_preview_venue_name_edittext);
        assertEquals("Pop-up", name.getText().toString());
        // Clearing the name and pressing done must show the enter-name toast.
        name.setText("");
        preview.findViewById(R.id.add_venue_preview_done_btn).performClick();
        assertEquals("Please enter the venue's name.", ShadowToast.getTextOfLatestToast());

        name.setText("Pop-up Bar");
        preview.findViewById(R.id.add_venue_preview_done_btn).performClick();
        // Adding the venue is asynchronous, so the test waits for a started activity before
        // reading it.
        idleUntil(() -> shadowOf(preview).peekNextStartedActivity() != null);
        Intent review = shadowOf(preview).getNextStartedActivity();
        assertEquals(ReviewActivity.class.getName(), review.getComponent().getClassName());
        // ReviewActivity gets the new venue's id, the edited name and is_new_venue set to true.
        assertEquals(5, review.getIntExtra("id", 0));
        assertEquals("Pop-up Bar", review.getStringExtra("venue_name"));
        assertTrue(review.getBooleanExtra("is_new_venue", false));
        // Queries the backend directly for venues near the same coordinates and expects the new
        // venue to come first.
        JSONArray near = TestSupport.request("GET", "/api/android/feedfinder/venues/?api_key=" + TestSupport.API_KEY + "&lat=54.97&lng=-1.61", null).getJSONArray("data");
        assertEquals("Pop-up Bar", near.getJSONObject(0).getJSONObject("Venue").getString("name"));
    }

    @Test
    public void previewMenuDoneRenewsAnExpiredSessionAndAddsTheFoursquareVenue() throws Exception {
        logIn("alice@example.com", "alice-pass");
        // Overwrites the stored session with the text "expired", so done has to renew it.
        prefs().edit().putString("session_key", "expired").commit();
        Intent intent = new Intent(app, AddVenuePreviewActivity.class).putExtra("name", "Central Station Coffee")
                .putExtra("foursquare_id", "fsq-central-station-coffee").putExtra("latitude", 54.9686).putExtra("longitude", -1.617)
                .putExtra("address", "Neville Street").putExtra("can_edit_name", false);
        AddVenuePreviewActivity preview = Robolectric.buildActivity(AddVenuePreviewActivity.class, intent).setup().get();
        assertEquals("Central Station Coffee", text(preview, R.id.add_venue_preview_venue_name));
        // This time done is triggered from the options menu instead of a button.
        shadowOf(preview).clickMenuItem(R.id.add_venue_preview_done);
        idleUntil(() -> shadowOf(preview).peekNextStartedActivity() != null);
        assertEquals("Central Station Coffee", shadowOf(preview).getNextStartedActivity().getStringExtra("venue_name"));
        // The stored key has been replaced by a renewed one.
        assertNotEquals("expired", prefs().getString("session_key", ""));
        // No second activity was started after the review screen, so the renewed request led to
        // only one hand-off.
        assertNull(shadowOf(preview).getNextStartedActivity());
    }
}
