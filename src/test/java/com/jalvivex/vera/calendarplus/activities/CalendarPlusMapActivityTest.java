/*
 * Robolectric tests of the map location picker and its round trip with the event editor. A
 * geocoder shadow answers every name and coordinate lookup with one fixed place, or with none
 * while its flag is set; setUp clears that flag. Each test starts the picker from the editor's
 * pick-location intent or from given coordinates. It then waits with settle for the background
 * lookups and checks the camera target, the result extras and what the editor shows after
 * receiving them.
 */
package com.jalvivex.vera.calendarplus.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.calendar.CalendarUtils;
import com.android.calendar.event.EditEventActivity;
import com.jalvivex.vera.calendarplus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;
import java.util.Locale;

import start.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor's location picker: a searched place handed back to the editor. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CalendarPlusMapActivityTest.OnePlace.class)
public class CalendarPlusMapActivityTest {

    /**
     * This runs before each test, so a test that set nowhere cannot affect the next one.
     */
    @Before
    public void setUp() throws Exception {
        Phone.setUp(null);
        OnePlace.nowhere = false;
    }

    /**
     * The phone's geocoding service, answering every search and reverse lookup with one place.
     * Robolectric's own geocoder shadow answers only the listener forms that the app does not call.
     */
    @Implements(Geocoder.class)
    public static class OnePlace {
        /** Set, the service knows no place. */
        static boolean nowhere;

        /**
         * Both overloads call the listener at once on the calling thread, with either an empty
         * list or the one place.
         */
        @Implementation
        protected void getFromLocationName(String name, int max, double lowerLeftLatitude, double lowerLeftLongitude,
                                           double upperRightLatitude, double upperRightLongitude,
                                           Geocoder.GeocodeListener listener) {
            listener.onGeocode(nowhere ? List.of() : List.of(place()));
        }

        @Implementation
        protected void getFromLocation(double latitude, double longitude, int max, Geocoder.GeocodeListener listener) {
            listener.onGeocode(nowhere ? List.of() : List.of(place()));
        }

        /**
         * A new Address is built on each call. Its 52.52 and 13.405 are what the tests expect on
         * the camera and, multiplied by 1,000,000, in the result extras.
         */
        private static Address place() {
            Address place = new Address(Locale.US);
            place.setAddressLine(0, "1 Main St");
            place.setAddressLine(1, "Springfield");
            place.setLatitude(52.52);
            place.setLongitude(13.405);
            return place;
        }
    }

    /** Runs the main looper until the activity's worker threads have handed back their work. */
    private static void settle(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of idling plus a 20 ms sleep, about 4 seconds. It stops early once
        // done holds, and a timeout does not fail here; the assertions after it catch that.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static CalendarPlusMapActivity start(Intent intent) {
        // setup runs the activity through create, start and resume, so its map and menu exist when
        // this returns.
        return Robolectric.buildActivity(CalendarPlusMapActivity.class, intent).setup().get();
    }

    @Test
    public void pickedPlaceGoesBackToTheEditor() throws Exception {
        // ACTION_INSERT opens the editor for a new event.
        EditEventActivity editor = Robolectric.buildActivity(EditEventActivity.class,
                new Intent(Intent.ACTION_INSERT)).setup().get();
        ((EditText) editor.findViewById(R.id.location)).setText("Main St 1");
        editor.findViewById(R.id.pick_location).performClick();
        // The pick button starts the picker for a result, and the typed location travels in the
        // "location" extra.
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals("Main St 1", request.intent.getStringExtra("location"));

        CalendarPlusMapActivity map = start(request.intent);
        // The picker geocodes the typed text, and the camera reaching the place's latitude shows
        // that the lookup has come back.
        settle(() -> map.googleMap.getCameraPosition().target.latitude == 52.52);
        assertEquals(13.405, map.googleMap.getCameraPosition().target.longitude, 1e-9);
        // attach ends the picker; the loop waits until the activity is finishing before its result
        // is read.
        shadowOf(map).clickMenuItem(R.id.attach);
        settle(map::isFinishing);

        Intent result = shadowOf(map).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        // The result carries microdegrees: 52.52 × 1,000,000 = 52520000 and 13.405 × 1,000,000 =
        // 13405000.
        assertEquals(52520000, result.getIntExtra("latitude", -1));
        assertEquals(13405000, result.getIntExtra("longitude", -1));
        // "path" must name a non-empty file, which the editor shows as its one attachment below.
        assertTrue(new File(result.getStringExtra("path")).length() > 0);
        // With this result, the editor replaces the typed text with the place's first address
        // line.
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals("1 Main St", ((EditText) editor.findViewById(R.id.location)).getText().toString());
        assertEquals(1, ((LinearLayout) editor.findViewById(R.id.attachments)).getChildCount());

        // A place the service does not know: the map returns no address and the typed text stays.
        OnePlace.nowhere = true;
        ((EditText) editor.findViewById(R.id.location)).setText("Nowhere-ville");
        editor.findViewById(R.id.pick_location).performClick();
        // The second pick starts a new picker from the editor's next request.
        CalendarPlusMapActivity unknown = start(shadowOf(editor).getNextStartedActivityForResult().intent);
        shadowOf(unknown).clickMenuItem(R.id.attach);
        settle(unknown::isFinishing);
        // The first request intent is reused as the request key for this second result.
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(unknown).getResultIntent());
        assertEquals("Nowhere-ville", ((EditText) editor.findViewById(R.id.location)).getText().toString());
    }

    /** Coordinates from the caller (microdegrees) place the map; a submitted search is kept as a recent search. */
    @Test
    public void callerCoordinatesAndRecentSearches() throws Exception {
        // 48856600 and 2352200 microdegrees divided by 1,000,000 give 48.8566 and 2.3522, the
        // camera target checked below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalendarPlusMapActivity.class)
                .putExtra("latitude", 48856600).putExtra("longitude", 2352200);
        CalendarPlusMapActivity map = start(intent);
        assertEquals(48.8566, map.googleMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(2.3522, map.googleMap.getCameraPosition().target.longitude, 1e-9);

        // Submitting both geocodes the text and saves it as a search, so the suggestions table
        // under the app's search authority is polled for it.
        map.onQueryTextSubmit("Springfield");
        Uri suggestions = Uri.parse("content://" + CalendarUtils.getSearchAuthority(map) + "/suggestions");
        // A one-element array lets the lambda store the query it found.
        String[] recent = {null};
        settle(() -> {
            // try-with-resources closes each poll's cursor. Only the first row is read.
            try (Cursor c = map.getContentResolver().query(suggestions, null, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    recent[0] = c.getString(c.getColumnIndexOrThrow("query"));
                }
            }
            // The saved search and the camera's move are awaited together because they finish
            // separately.
            return recent[0] != null && map.googleMap.getCameraPosition().target.latitude == 52.52;
        });
        assertEquals("Springfield", recent[0]);
        assertEquals(52.52, map.googleMap.getCameraPosition().target.latitude, 1e-9);
    }
}
