/*
 * Tests the map's nearby-place search, the places list and its actions, adding, editing and
 * deleting a spot, and the my-places list, all on the online map under Robolectric. Places are
 * seeded in the replacement server's store and spots in local storage, and each test opens the map
 * centred and zoomed through openMap. Actions go through menu items, search intents, marker and
 * balloon clicks and dialogs, with waitUntil covering the asynchronous loads. A list's result
 * reaches the map by pausing the map's controller, delivering the result and resuming, after which
 * the camera position is checked.
 */
package com.sylatra;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import replacement.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The nearby places search, the places list and its actions, adding, editing and
 * deleting a spot, and the my-places list, on the online map against the replacement server.
 */
public class PlacesSpotsTest extends AppTest {
    /** The map centre of the searches: Zurich main station; Bern for the list. */
    private static final double LAT = 47.3779, LON = 8.5403, BERN_LAT = 46.9490, BERN_LON = 7.4390;

    /** The online map at the place, zoomed in to a few kilometres. */
    private static ActivityController<MapViewActivity> openMap(double lat, double lon) {
        // The active map is set before the activity is built, so MapViewActivity opens on the
        // online map.
        MapRepository.INSTANCE.setActiveMap("online");
        ActivityController<MapViewActivity> controller = Robolectric.buildActivity(MapViewActivity.class).setup();
        // The map is centred before zooming in; j41 reads the search radius from the zoomed view,
        // so changing the eleven clicks shifts the distances it relies on.
        moveTo(controller.get(), lat, lon);
        for (int i = 0; i < 11; i++) {
            controller.get().findViewById(R.id.zoom_in).performClick();
        }
        return controller;
    }

    private static v3.GoogleMapHandle map(Activity a) {
        return googleView(a.getWindow().getDecorView()).getMap();
    }

    private static ActivityMapView googleView(View v) {
        // Depth-first search of the view tree; returns the first ActivityMapView found, or null
        // when there is none.
        if (v instanceof ActivityMapView) return (ActivityMapView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ActivityMapView found = googleView(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void moveTo(Activity a, double lat, double lon) {
        // Centres the map by handing the target location to the map view's isOnScreen.
        googleView(a.getWindow().getDecorView()).isOnScreen(location(lat, lon));
    }

    private static Location location(double lat, double lon) {
        // A location with an empty provider name; only its latitude and longitude are used.
        Location l = new Location("");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    private static x3.Marker markerAt(Activity a, double lat, double lon) {
        // Matches both coordinates within 1e-6 degrees and returns the first marker found, or
        // null, which the tests use to assert absence.
        for (x3.Marker m : map(a).markers) {
            if (Math.abs(m.position.latitude - lat) < 1e-6 && Math.abs(m.position.longitude - lon) < 1e-6) return m;
        }
        return null;
    }

    /** Taps a map balloon as the user does. */
    private static void tapBalloon(Activity a, double lat, double lon) {
        x3.Marker marker = markerAt(a, lat, lon);
        // Asserting here makes a missing balloon fail clearly instead of passing null to the
        // listener.
        assertNotNull(marker);
        map(a).infoWindowClickListener.onInfoWindowClick(marker);
    }

    private static LatLng camera(Activity a) {
        return map(a).e().target;
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The dialog posts its click to the main looper, so idling it applies the click before the
        // next assertion.
        ShadowLooper.idleMainLooper();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Fails early when the intent targets a different activity than expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static MapMarker spotNamed(String name) {
        // A fresh SpotList is loaded from storage on each call, so the result shows what was
        // saved; the dialog's name field is stored as description.
        SpotList stored = new SpotList();
        stored.load();
        for (MapMarker s : stored) {
            if (name.equals(s.description)) return s;
        }
        return null;
    }

    @Test
    public void j41_nearbyPlacesSearch() throws Exception {
        Store store = server.store();
        // Cafe Rosa is tagged cafe and restaurant and Pizza Uno restaurant, so the food search
        // shows both; the museum-only place must stay off the map.
        store.addPlace("Cafe Rosa", LAT + 0.004, LON, "cafe", "restaurant");
        store.addPlace("Pizza Uno", LAT - 0.003, LON + 0.002, "restaurant");
        store.addPlace("Art Museum", LAT + 0.001, LON - 0.004, "museum");
        MapViewActivity map = openMap(LAT, LON).get();

        // mistake: a search that finds nothing says so and leaves the map without places
        map.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "volcano"));
        // The toast quotes the query, as in 'volcano'; the list button stays hidden while there
        // are no results.
        waitUntil(() -> map.getString(R.string.toast_no_places, "'volcano'").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, map.findViewById(R.id.list_places).getVisibility());

        map.onMenuItemSelected(R.id.places_food);
        waitUntil(() -> markerAt(map, LAT - 0.003, LON + 0.002) != null);
        assertNotNull(markerAt(map, LAT + 0.004, LON));
        assertNull(markerAt(map, LAT + 0.001, LON - 0.004));
        assertEquals(View.VISIBLE, map.findViewById(R.id.list_places).getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.clear_places).getVisibility());

        // a named search (the search key) finds by name
        map.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "museum"));
        // The named search replaces the earlier results: the museum appears and Cafe Rosa is gone.
        waitUntil(() -> markerAt(map, LAT + 0.001, LON - 0.004) != null);
        assertNull(markerAt(map, LAT + 0.004, LON));
        // The search results are kept in PlacesActivity.places, with Art Museum as the only and
        // first entry.
        assertEquals("Art Museum", PlacesActivity.places.get(0).name);

        // a place only the second search, at twice the radius, finds is shown too
        LatLng centre = camera(map);
        // Dividing by 111,320 metres per degree of latitude turns 1.5 radii into degrees: a 2,000
        // m radius gives about 0.027 degrees, beyond the first search but within twice the radius.
        double far = 1.5 * googleView(map.getWindow().getDecorView()).getRadius() / 111320.0;
        store.addPlace("Fondue Stube", centre.latitude + far, centre.longitude, "restaurant");
        map.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "fondue"));
        waitUntil(() -> markerAt(map, centre.latitude + far, centre.longitude) != null);
    }

    @Test
    public void j42_placesListAndActions() throws Exception {
        Store store = server.store();
        // Bistro Nord lies about 1 km north of the centre and Sushi Sued about 1.3 km south, so
        // Bistro Nord is nearer the map centre.
        Store.Place north = store.addPlace("Bistro Nord", BERN_LAT + 0.009, BERN_LON, "restaurant");
        Store.Place south = store.addPlace("Sushi Sued", BERN_LAT - 0.012, BERN_LON, "restaurant");
        south.phone = "+41 44 123 45 67";
        ActivityController<MapViewActivity> controller = openMap(BERN_LAT, BERN_LON);
        MapViewActivity map = controller.get();
        // the user stands 2 km south of the map centre: the list starts with the place nearest to them
        AppState.INSTANCE.updateCurLocation(location(BERN_LAT - 0.018, BERN_LON));
        // The query "s" matches both names; the wait is on Sushi Sued's marker.
        map.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "s"));
        waitUntil(() -> markerAt(map, BERN_LAT - 0.012, BERN_LON) != null);

        map.findViewById(R.id.list_places).performClick();
        Intent toList = shadowOf(map).getNextStartedActivity();
        PlacesActivity list = start(PlacesActivity.class, toList);
        ListView rows = list.getListView();
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Sushi Sued", ((Place) rows.getAdapter().getItem(0)).name);
        // Building the row's view triggers the detail load, which is awaited so that the phone
        // number is known before calling and sharing.
        rows.getAdapter().getView(0, null, rows);
        Place sued = (Place) rows.getAdapter().getItem(0);
        waitUntil(() -> sued.detailsLoaded);

        rows.performItemClick(null, 0, 0);
        pick(R.string.select_call_place);
        Intent dial = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI drops the spaces: "+41 44 123 45 67" becomes "tel:+41441234567".
        assertEquals("tel:+41441234567", dial.getDataString());
        rows.performItemClick(null, 0, 0);
        pick(R.string.select_share_place);
        // Sharing starts a chooser; the share intent itself sits in the chooser's EXTRA_INTENT.
        Intent share = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Sushi Sued", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("+41 44 123 45 67"));
        rows.performItemClick(null, 0, 0);
        pick(R.string.select_show_place_details);
        assertEquals(server.baseUrl() + "/places/" + south.id, shadowOf(list).getNextStartedActivity().getDataString());
        // meetings need an account: the prompt opens
        rows.performItemClick(null, 0, 0);
        pick(R.string.select_create_meeting_here);
        // No account is set up in this test, so creating a meeting opens the registration prompt.
        assertEquals(RegistrationPromptActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // show on map: result 5 with the place, and the map centres on it
        rows.performItemClick(null, 1, 1);
        pick(R.string.select_show_on_map);
        assertEquals(5, shadowOf(list).getResultCode());
        // Pausing and resuming around receiveResult mirrors the map lying in the background while
        // the list is open.
        controller.pause();
        shadowOf(map).receiveResult(toList, 5, shadowOf(list).getResultIntent());
        controller.resume();
        waitUntil(() -> Math.abs(camera(map).latitude - (BERN_LAT + 0.009)) < 1e-6);

        // the place balloon fetches the details first, then offers the same actions
        tapBalloon(map, BERN_LAT + 0.009, BERN_LON);
        // The balloon loads the place's details before its dialog appears, so the test waits for a
        // showing AlertDialog.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        pick(R.string.select_show_place_details);
        assertEquals(server.baseUrl() + "/places/" + north.id, shadowOf(map).getNextStartedActivity().getDataString());

        // Clearing removes the place markers and hides the list button.
        map.findViewById(R.id.clear_places).performClick();
        assertEquals(View.GONE, map.findViewById(R.id.list_places).getVisibility());
        assertNull(markerAt(map, BERN_LAT + 0.009, BERN_LON));
        // mistake: the list without a search closes at once
        PlacesActivity empty = start(PlacesActivity.class, toList);
        // Started again after the clear, the list has no places and finishes at once.
        assertTrue(empty.isFinishing());
    }

    @Test
    public void j43_addEditDeleteSpot() throws Exception {
        MapViewActivity map = openMap(LAT, LON).get();
        // long-press on the map: add a spot there
        map(map).mapLongClickListener.onMapClick(new LatLng(LAT + 0.02, LON + 0.01));
        pick(R.string.select_add_spot);
        SpotPlaceActivity add = start(SpotPlaceActivity.class, shadowOf(map).getNextStartedActivity());
        // mistake: a latitude beyond the map is refused and the dialog stays
        shadowOf(add).clickMenuItem(R.id.location);
        // The location menu item opens its dialog through the main looper, so the looper is idled
        // before the dialog is read.
        ShadowLooper.idleMainLooper();
        AlertDialog latLon = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) latLon.findViewById(R.id.lat)).setText("95");
        // A latitude of 95 lies outside -90 to 90, so a toast is shown and the dialog stays open.
        press(latLon, DialogInterface.BUTTON_POSITIVE);
        assertEquals(add.getString(R.string.toast_invalid_lat), ShadowToast.getTextOfLatestToast());
        assertTrue(latLon.isShowing());
        press(latLon, DialogInterface.BUTTON_NEGATIVE);

        add.findViewById(R.id.select).performClick();
        AlertDialog texts = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) texts.findViewById(R.id.name)).setText("Home");
        ((EditText) texts.findViewById(R.id.description)).setText("Front door");
        // The dialog's name becomes the spot's description and its description becomes its
        // category, as the asserts below check.
        press(texts, DialogInterface.BUTTON_POSITIVE);
        assertTrue(add.isFinishing());
        MapMarker home = spotNamed("Home");
        assertNotNull(home);
        assertEquals("Front door", home.category);
        assertEquals(LAT + 0.02, home.latitude, 1e-6);
        assertEquals(LON + 0.01, home.longitude, 1e-6);
        // The new spot's marker appears asynchronously at the long-pressed position.
        waitUntil(() -> markerAt(map, LAT + 0.02, LON + 0.01) != null);

        // edit from its balloon
        tapBalloon(map, LAT + 0.02, LON + 0.01);
        pick(R.string.select_edit_spot);
        SpotPlaceActivity edit = start(SpotPlaceActivity.class, shadowOf(map).getNextStartedActivity());
        edit.findViewById(R.id.select).performClick();
        texts = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Home", ((EditText) texts.findViewById(R.id.name)).getText().toString());
        ((EditText) texts.findViewById(R.id.name)).setText("Home sweet home");
        press(texts, DialogInterface.BUTTON_POSITIVE);
        assertNull(spotNamed("Home"));
        // The renamed spot keeps its id, so editing updates the stored spot rather than adding
        // one.
        assertEquals(home.id, spotNamed("Home sweet home").id);

        // delete from its balloon
        tapBalloon(map, LAT + 0.02, LON + 0.01);
        pick(R.string.select_delete_spot);
        // The delete toast names the spot, and the marker disappears only later, hence the wait.
        assertEquals(map.getString(R.string.toast_spot_deleted, "Home sweet home"), ShadowToast.getTextOfLatestToast());
        assertNull(spotNamed("Home sweet home"));
        waitUntil(() -> markerAt(map, LAT + 0.02, LON + 0.01) == null);
    }

    @Test
    public void j44_myPlacesList() throws Exception {
        // Spots are inserted straight into the shared holder, with note holding the map id online.
        SpotList spots = MapListHolder.INSTANCE.getSpots();
        for (String name : new String[] {"Far hut", "Near bench"}) {
            MapMarker spot = new MapMarker();
            spot.description = name;
            spot.category = "";
            spot.note = "online";
            // The far spot lies 0.3 degrees north, about 33 km, and the near one 0.01 degrees,
            // about 1.1 km.
            spot.latitude = name.startsWith("Far") ? LAT + 0.3 : LAT + 0.01;
            spot.longitude = LON;
            spots.insert(spot);
        }
        // Tells the observers about the direct inserts, which did not pass through the app.
        MapListHolder.INSTANCE.observers.dispatchChanged();
        // The user stands at the map centre, so sorting by distance puts Near bench first.
        AppState.INSTANCE.updateCurLocation(location(LAT, LON));
        ActivityController<MapViewActivity> controller = openMap(LAT, LON);
        MapViewActivity map = controller.get();

        map.onMenuItemSelected(R.id.my_places);
        Intent toSpots = shadowOf(map).getNextStartedActivity();
        // The list is opened for the current map's id, online.
        assertEquals("online", toSpots.getStringExtra("map_id"));
        SpotsActivity list = start(SpotsActivity.class, toSpots);
        ListView rows = list.getListView();
        // nearest first
        assertEquals("Near bench", ((MapMarker) rows.getAdapter().getItem(0)).description);

        // long-press: delete the far one
        assertEquals("Far hut", ((MapMarker) rows.getAdapter().getItem(1)).description);
        // A long press on row 1, Far hut, opens its menu; deleting removes it from storage and
        // from the list.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 1);
        pick(R.string.select_delete_spot);
        assertNull(spotNamed("Far hut"));
        assertEquals(1, rows.getAdapter().getCount());

        // a tap returns the spot, and the map centres on it
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        // A tap finishes the list with result code 9 and the spot in the result intent.
        assertEquals(9, shadowOf(list).getResultCode());
        controller.pause();
        shadowOf(map).receiveResult(toSpots, 9, shadowOf(list).getResultIntent());
        controller.resume();
        // After the result is delivered, the map centres on Near bench at LAT + 0.01.
        waitUntil(() -> Math.abs(camera(map).latitude - (LAT + 0.01)) < 1e-6);
    }
}
