package com.sylatra;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.veltazo.Tile;
import com.veltazo.TileSource;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import replacement.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Viewing maps on the main screen, switching, locating, links and update notices. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapViewingTest extends AppTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static long clock = System.currentTimeMillis();

    private static ActivityController<MapViewActivity> launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MapViewActivity.class, launch).setup();
    }

    private static SharedPreferences prefs() {
        return AppContext.instance.getPrefs();
    }

    /** A picture map made from an image, as MapCreationTask makes it: tiles, added, made active. */
    private static MapInfo pictureMap(String name) throws Exception {
        MapInfo map = new MapInfo("mymap" + System.nanoTime(), name);
        Bitmap image = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.rgb(200, 180, 120));
        try (FileOutputStream out = new FileOutputStream(map.getStoragePath())) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        map.generateTiles((step, percent) -> true);
        MapRepository.INSTANCE.addMap(map);
        MapRepository.INSTANCE.setActiveMap(map.getMapId());
        return map;
    }

    /** A 600x400 map in the server's catalogue, calibrated at its corners as the server draws it. */
    private static Store.MapEntry catalogueMap(String name, double lat, double lon) {
        Store.MapEntry m = server.store().newMap();
        m.attrs.put("name", name);
        m.attrs.put("lat", Double.toString(lat));
        m.attrs.put("lon", Double.toString(lon));
        m.attrs.put("sizex", "600");
        m.attrs.put("sizey", "400");
        m.attrs.put("hashcode", "md5-" + m.id);
        double k = 0.00005, kLon = k / Math.cos(Math.toRadians(lat));
        for (int[] c : new int[][] {{0, 0}, {600, 0}, {0, 400}, {600, 400}}) {
            Map<String, String> p = new LinkedHashMap<>();
            p.put("x", Integer.toString(c[0]));
            p.put("y", Integer.toString(c[1]));
            p.put("lat", Double.toString(lat + (200 - c[1]) * k));
            p.put("lon", Double.toString(lon + (c[0] - 300) * kLon));
            p.put("userid", "1");
            m.points.add(p);
        }
        return m;
    }

    /** Installs a catalogue map as MapInfoActivity's InstallMapTask does. */
    private static MapInfo install(Store.MapEntry m) throws Exception {
        MapInfo map = MapRepository.INSTANCE.fetchMapInfo(m.id);
        MapRepository.INSTANCE.createOfflineMap(map, null, (step, percent) -> true, "test");
        return map;
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A GPS fix as the system location service delivers it to the running screen. */
    private static void fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(10);
        l.setTime(clock += 1000);
        shadowOf(locationManager()).simulateLocation(l);
        u3.f_2.a(RuntimeEnvironment.getApplication()).setMockLocation(l);
        ShadowLooper.idleMainLooper();
    }

    private static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps the row of a list dialog whose label starts with the text. */
    private static void choose(Dialog dialog, String label) {
        ListView list = ((AlertDialog) dialog).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().startsWith(label)) {
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(label + " not offered");
    }

    private static String labels(Dialog dialog) {
        ListView list = ((AlertDialog) dialog).getListView();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) b.append(list.getAdapter().getItem(i)).append('|');
        return b.toString();
    }

    private static String started(MapViewActivity a) {
        Intent next = nextStarted(a);
        return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    @Test
    public void j1_openAppOnLastMap() throws Exception {
        // GPS off: the app asks to turn it on
        LocationManager lm = locationManager();
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<MapViewActivity> first = launch();
        MapViewActivity a = first.get();
        assertEquals(a.getString(locationui.string.prompt_enable_gps), message(ShadowDialog.getLatestDialog()));
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // no map yet: the empty view, no title, "restore backup" offered, no location button
        assertSame(a.findViewById(R.id.emptyview), a.mapView);
        assertEquals("", ((TextView) a.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.location).getVisibility());
        Menu drawer = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
        assertTrue(drawer.findItem(R.id.restore_backup).isVisible());
        assertFalse(drawer.findItem(R.id.tracking).isVisible());
        // Back without a map opens the online map
        a.onBackPressed();
        assertSame(OnlineMapSource.INSTANCE, a.currentMap);
        assertEquals("online", MapRepository.INSTANCE.getActiveMap());
        first.pause().stop().destroy();

        // a picture map made from an image: the next start opens on it, with the display settings
        MapInfo castle = pictureMap("Castle park");
        AppState.INSTANCE.getUserInfo().setShowZoomButtons(false);
        MapViewActivity b = launch().get();
        assertSame(castle, b.currentMap);
        assertSame(b.pictureView, b.mapView);
        assertSame(castle, b.pictureView.map);
        assertEquals("Castle park", ((TextView) b.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, b.findViewById(R.id.location).getVisibility());
        assertEquals(View.GONE, b.findViewById(R.id.zoom_controls).getVisibility());
        assertFalse(((NavigationView) b.findViewById(R.id.nav_view)).getMenu().findItem(R.id.restore_backup).isVisible());
        AppState.INSTANCE.getUserInfo().setShowZoomButtons(true);
    }

    /** The list of the maps popup the toolbar spinner opened. */
    private static ListView mapsPopupList() {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            ListView list = findList(root);
            if (list != null && list.getAdapter() instanceof MapListAdapter) return list;
        }
        throw new AssertionError("maps popup not shown");
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView l = findList(g.getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    /** Opens the maps popup and taps the row of the map with this id (null: the last row). */
    private static void pickFromSpinner(MapViewActivity a, String mapId) {
        a.findViewById(R.id.spinner).performClick();
        ShadowLooper.idleMainLooper();
        ListView list = mapsPopupList();
        MapListAdapter adapter = (MapListAdapter) list.getAdapter();
        int row = adapter.getCount() - 1;
        for (int i = 0; mapId != null && i < adapter.getCount() - 1; i++) {
            if (adapter.getItem(i).getMapId().equals(mapId)) row = i;
        }
        list.performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
    }

    /**
     * An offline map of a small area of the online map, downloaded from the tile server as
     * MapInfoActivity installs it; a failed download keeps the map with the tiles it got.
     */
    private static OfflineMapDownloader offlineMap(String name, double south, double west) {
        // the corners as the crop view hands them: min, then max
        UserMap area = OnlineMapSource.INSTANCE.createOfflineMap(west, south, west + 0.01, south + 0.01);
        area.name = name;
        OfflineMapDownloader map = new OfflineMapDownloader();
        map.setInfo(area);
        try {
            MapRepository.INSTANCE.createOfflineMap(map, null, (step, percent) -> true, "test");
        } catch (ServerException e) {
            assertTrue(map.getInfo().percentLoaded < 100);
        }
        return map;
    }

    @Test
    public void j2_switchMap() throws Exception {
        MapInfo castle = pictureMap("Castle park");
        MapInfo town = pictureMap("Old town");
        // offline maps of the tile server's terrain map (its tile source, as the online view has
        // made it): one complete, one whose download failed part way (no tiles past the date line)
        waitUntil(() -> OnlineMapSource.findMapType(101) != null);
        OnlineMapSource.INSTANCE.setMapType(101);
        OnlineMapSource.INSTANCE.createTileSource();
        OfflineMapDownloader valley = offlineMap("Valley", 46.51, 8.0);
        assertEquals(100, valley.getInfo().percentLoaded);
        OfflineMapDownloader ridge = offlineMap("Date line", 46.61, 179.995);
        assertTrue(ridge.getInfo().percentLoaded < 100);
        MapRepository.INSTANCE.setActiveMap(town.getMapId());

        MapViewActivity a = launch().get();
        assertSame(town, a.currentMap);
        pickFromSpinner(a, castle.getMapId());
        assertSame(castle, a.currentMap);
        assertTrue(prefs().getLong("used" + castle.getMapId(), 0) > 0);
        // an offline map still loading is refused; a complete one opens
        pickFromSpinner(a, ridge.getMapId());
        assertSame(castle, a.currentMap);
        pickFromSpinner(a, valley.getMapId());
        assertEquals(valley.getMapId(), a.currentMap.getMapId());
        assertSame(a.pictureView, a.mapView);
        // the last row opens the map catalogue
        pickFromSpinner(a, null);
        assertEquals(ServerMapsActivity.class.getName(), started(a));
    }

    @Test
    public void j3_locateMe() throws Exception {
        MapInfo castle = install(catalogueMap("Castle park", 46.50, 8.00));
        MapInfo lake = install(catalogueMap("Lake shore", 46.60, 8.20));
        MapRepository.INSTANCE.setActiveMap(castle.getMapId());
        ActivityController<MapViewActivity> c = launch();
        MapViewActivity a = c.get();
        assertSame(castle, a.currentMap);
        View locate = a.findViewById(R.id.location);

        // no permission: it is asked for; a permanent denial points to the settings
        locate.performClick();
        assertEquals(43, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(43, new String[] {FINE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(pub.devrel.easypermissions.AppSettingsDialogHolderActivity.class.getName(), started(a));
        // granted, but no fix yet
        grantLocation();
        a.onRequestPermissionsResult(43, new String[] {FINE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(a.getString(R.string.toast_no_location_available), ShadowToast.getTextOfLatestToast());
        c.pause().resume();

        // a fix on the map: the map is centred on it
        fix(46.5005, 8.001);
        locate.performClick();
        MapInfo.MapPoint p = new MapInfo.MapPoint(0, 0);
        assertTrue(castle.findNearest(46.5005, 8.001, p));
        assertEquals(p.x, castle.scaleX, 1);
        assertEquals(p.y, castle.scaleY, 1);
        // a fix on another map: a picker of the online map and the maps there
        fix(46.6001, 8.2001);
        locate.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertEquals(OnlineMapSource.INSTANCE + "|Lake shore|", labels(picker));
        choose(picker, "Lake shore");
        assertSame(lake, a.currentMap);
        // a fix on no map: the online map is offered
        fix(10, 10);
        locate.performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.message_would_you_like_to_see_online_map_instead_), message(offer));
        press(offer, AlertDialog.BUTTON_POSITIVE);
        assertSame(OnlineMapSource.INSTANCE, a.currentMap);
    }

    private static Menu optionsMenu(MapViewActivity a) {
        ShadowLooper.idleMainLooper();
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /** The screen the activity started last, passing over the system's permission requests. */
    private static Intent nextStarted(android.app.Activity a) {
        Intent next;
        do {
            next = shadowOf(a).getNextStartedActivity();
        } while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()));
        return next;
    }

    /** How many alert dialogs with this message have been shown. */
    private static long shown(String text) {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && text.equals(message(d))).count();
    }

    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void j4_onlineMapTypeAndLayers() throws Exception {
        MapViewActivity a = launch().get();
        a.onBackPressed();
        // the default online map is a Google type, shown by the Google view
        assertSame(a.googleMapView, a.mapView);
        Menu menu = optionsMenu(a);
        assertTrue(menu.findItem(R.id.map_layers).isVisible());
        assertFalse(menu.findItem(R.id.info).isVisible());

        // the tile server's types, chosen from the layers dialog, use the app's own tile engine
        waitUntil(() -> OnlineMapSource.findMapType(101) != null);
        shadowOf(a).clickMenuItem(R.id.map_layers);
        choose(ShadowDialog.getLatestDialog(), "Terrain (replacement)");
        assertEquals(101, prefs().getInt("online_map_type", 0));
        assertSame(a.pictureView, a.mapView);
        assertSame(OnlineMapSource.INSTANCE, a.currentMap);
        // the engine's tile source fetches the type's tiles from the tile server into its cache
        TileSource tiles = OnlineMapSource.INSTANCE.createTileSource();
        assertEquals(256 << 17, tiles.width);
        tiles.requestTile(new Tile(null, 67, 45, 10));
        File cached = new File(OnlineMapSource.INSTANCE.getTileDir(), OnlineMapSource.INSTANCE.tileFileName(67, 45, 10));
        assertEquals("t101z7x67y45.p", cached.getName());
        waitUntil(cached::exists);
        assertEquals(256, android.graphics.BitmapFactory.decodeFile(cached.getPath()).getWidth());

        // back to a Google type: the Google view again, remembered as the Google type
        shadowOf(a).clickMenuItem(R.id.map_layers);
        choose(ShadowDialog.getLatestDialog(), "Google Satellite");
        assertSame(a.googleMapView, a.mapView);
        assertEquals(2, prefs().getInt("gmap_type", 0));
    }

    @Test
    public void j5_perMapLinks() throws Exception {
        Store.MapEntry e = catalogueMap("Castle park", 46.50, 8.00);
        e.attrs.put("web", "www.castle.example");
        e.attrs.put("tw", "castlepark");
        e.attrs.put("ski", "https://ski.example/castle");
        e.attrs.put("mph", "+1 555-0100");
        e.attrs.put("ele", "1");
        MapInfo castle = install(e);
        Store.MapEntry bad = catalogueMap("Old mill", 46.40, 8.00);
        bad.attrs.put("web", "mill.example:port");
        MapInfo mill = install(bad);
        MapRepository.INSTANCE.setActiveMap(castle.getMapId());
        MapViewActivity a = launch().get();
        Menu menu = optionsMenu(a);
        for (int id : new int[] {R.id.info, R.id.map_options, R.id.call, R.id.website, R.id.news, R.id.ski_report, R.id.elevation}) {
            assertTrue(menu.findItem(id).isVisible());
        }
        assertFalse(menu.findItem(R.id.map_layers).isVisible());

        shadowOf(a).clickMenuItem(R.id.website);
        assertEquals("https://www.castle.example", nextStarted(a).getDataString());
        shadowOf(a).clickMenuItem(R.id.news);
        assertEquals("https://twitter.com/castlepark", nextStarted(a).getDataString());
        shadowOf(a).clickMenuItem(R.id.ski_report);
        assertEquals("https://ski.example/castle", nextStarted(a).getDataString());
        shadowOf(a).clickMenuItem(R.id.call);
        Intent dial = nextStarted(a);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
        shadowOf(a).clickMenuItem(R.id.elevation);
        assertTrue(castle.getInfo().elevationFlag);
        shadowOf(a).clickMenuItem(R.id.map_options);
        assertEquals(MapInfoActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertSame(castle, MapInfoActivity.currentMap);

        // a malformed web address hides the website item
        pickFromSpinner(a, mill.getMapId());
        assertFalse(optionsMenu(a).findItem(R.id.website).isVisible());
        assertFalse(optionsMenu(a).findItem(R.id.news).isVisible());
    }

    @Test
    public void j6_sendMyLocation() throws Exception {
        grantLocation();
        MapInfo castle = install(catalogueMap("Castle park", 46.50, 8.00));
        MapRepository.INSTANCE.setActiveMap("online");
        MapViewActivity a = launch().get();
        fix(46.5, 8.0);
        // the own position's balloon on the (Google) online map: "send location" opens a chooser
        v3.GoogleMapHandle map = a.googleMapView.getMap();
        x3.Marker me = map.markers.get(0);
        map.markerClickListener.onMarkerClick(me);
        map.infoWindowClickListener.onInfoWindowClick(me);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(labels(menu).contains(a.getString(R.string.menu_send_location)));
        choose(menu, a.getString(R.string.menu_send_location));
        Intent chooser = nextStarted(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://maps.google.com/?q=46.5,8.0("));

        // on a picture map the fix is off: nothing is sent, and the app says why
        pickFromSpinner(a, castle.getMapId());
        fix(46.0, 7.0);
        assertTrue(optionsMenu(a).findItem(R.id.send_location).isVisible());
        shadowOf(a).clickMenuItem(R.id.send_location);
        assertNull(nextStarted(a));
        assertEquals(a.getString(R.string.toast_you_are_not_on_current_map_nothing_to_send), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j7_mapBalloonsAndLongPress() throws Exception {
        MapInfo castle = install(catalogueMap("Castle park", 46.50, 8.00));
        MapRepository.INSTANCE.setActiveMap("online");
        MapViewActivity a = launch().get();
        // no location permission, so no own position: the location menu leaves out what needs one
        v3.GoogleMapHandle map = a.googleMapView.getMap();
        map.infoWindowClickListener.onInfoWindowClick(map.markers.get(0));
        Dialog menu = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.select_start_tracking) + "|", labels(menu));
        menu.dismiss();
        // a long press on the Google map: a meeting there needs an account
        map.mapLongClickListener.onMapClick(new LatLng(46.5, 8.0));
        Dialog longPress = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.select_add_spot) + "|" + a.getString(R.string.select_create_meeting_here) + "|", labels(longPress));
        choose(longPress, a.getString(R.string.select_create_meeting_here));
        assertEquals(RegistrationPromptActivity.class.getName(), nextStarted(a).getComponent().getClassName());

        // a long press on the picture map: a spot at the pressed point
        pickFromSpinner(a, castle.getMapId());
        View view = a.pictureView;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, java.util.concurrent.TimeUnit.MILLISECONDS);
        choose(ShadowDialog.getLatestDialog(), a.getString(R.string.select_add_spot));
        Intent spotIntent = nextStarted(a);
        assertEquals(SpotPlaceActivity.class.getName(), spotIntent.getComponent().getClassName());
        MapMarker spot = spotIntent.getParcelableExtra("spot");
        assertEquals(castle.getMapId(), spot.note);
        Location pressed = new Location("");
        assertTrue(castle.isInside(spot.scale, spot.rotation, pressed));
        assertEquals(pressed.getLatitude(), spot.latitude, 1e-9);
        assertEquals(pressed.getLongitude(), spot.longitude, 1e-9);
    }

    @Test
    public void j8_openMapByLinkOrShortcut() throws Exception {
        Store.MapEntry e = catalogueMap("Castle park", 46.50, 8.00);
        MapRepository.INSTANCE.setActiveMap("online");
        ActivityController<MapViewActivity> viewer = launch();
        viewer.pause();
        // a link to a map the user does not have: fetched from the server and, with install, installed
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("cloudmaps://app/?map=" + e.id)).putExtra("install", true);
        MapInfoActivity info = Robolectric.buildActivity(MapInfoActivity.class, link).setup().get();
        String installed = info.getString(R.string.toast_map_installed, "Castle park");
        waitUntil(() -> installed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(e.id, MapRepository.INSTANCE.getActiveMap());
        MapInfo castle = MapRepository.INSTANCE.getMyMaps().findById(e.id);
        assertNotNull(castle);
        // "View map" then opens the viewer
        ListView commands = info.findViewById(R.id.commands);
        assertEquals(info.getString(R.string.select_view_map), commands.getAdapter().getItem(0).toString());
        commands.performItemClick(null, 0, 0);
        Intent view = nextStarted(info);
        assertEquals(MapViewActivity.class.getName(), view.getComponent().getClassName());
        viewer.newIntent(view).resume();
        assertSame(castle, viewer.get().currentMap);

        // a home-screen shortcut to the map, made in the shortcut picker
        MyMapsActivity picker = Robolectric.buildActivity(MyMapsActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        ListView maps = picker.getListView();
        int row = -1;
        for (int i = 0; i < maps.getAdapter().getCount(); i++) {
            if (maps.getAdapter().getItem(i) == castle) row = i;
        }
        maps.performItemClick(null, row, row);
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("Castle park", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // it opens the owned map: made active, and the viewer opens on it
        MapRepository.INSTANCE.setActiveMap("online");
        MapInfoActivity viaShortcut = Robolectric.buildActivity(MapInfoActivity.class, shortcut).setup().get();
        assertTrue(viaShortcut.isFinishing());
        Intent main = nextStarted(viaShortcut);
        assertEquals(MapViewActivity.class.getName(), main.getComponent().getClassName());
        assertSame(castle, Robolectric.buildActivity(MapViewActivity.class, main).setup().get().currentMap);

        // a withdrawn map gives an error; an unknown id shows "incorrect map link"
        Store.MapEntry gone = catalogueMap("Gone", 46.0, 8.0);
        gone.attrs.put("state", "D");
        MapInfoActivity withdrawn = Robolectric.buildActivity(MapInfoActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("sylatra://app/?id=" + gone.id))).setup().get();
        String error = withdrawn.getString(R.string.error_cannot_load_map_data);
        waitUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        MapInfoActivity unknown = Robolectric.buildActivity(MapInfoActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("cloudmaps://app/?map=99999"))).setup().get();
        TextView label = unknown.findViewById(R.id.info);
        String incorrect = unknown.getString(R.string.lbl_incorrect_map_link);
        waitUntil(() -> incorrect.equals(label.getText().toString()));
    }

    @Test
    public void j9_mapUpdateNotice() throws Exception {
        Store.MapEntry old = catalogueMap("Castle park", 46.50, 8.00);
        MapInfo castle = install(old);
        Store.MapEntry newer = catalogueMap("Castle park 2", 46.50, 8.00);
        old.attrs.put("uid", newer.id);
        MapRepository.INSTANCE.setActiveMap(castle.getMapId());
        ActivityController<MapViewActivity> c = launch();
        MapViewActivity a = c.get();
        String notice = a.getString(R.string.message_1_map_update, "Castle park");
        waitUntil(() -> shown(notice) == 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent open = nextStarted(a);
        assertEquals(MapInfoActivity.class.getName(), open.getComponent().getClassName());
        // the info screen shows the new version, ready to install
        MapInfoActivity info = Robolectric.buildActivity(MapInfoActivity.class, open).setup().get();
        waitUntil(() -> "Castle park 2".equals(((TextView) info.findViewById(R.id.name)).getText().toString()));
        ListView commands = info.findViewById(R.id.commands);
        assertEquals(info.getString(R.string.select_install_map), commands.getAdapter().getItem(0).toString());
        // the notice is shown once: resuming the screen again does not repeat it
        c.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(1, shown(notice));

        // three minutes later two maps have updates: the list of maps to install opens
        MapInfo lake = install(catalogueMap("Lake shore", 46.60, 8.20));
        server.store().maps.get(lake.getId()).attrs.put("uid", catalogueMap("Lake shore 2", 46.6, 8.2).id);
        prefs().edit().putLong("last_my_maps_sync", 0).apply();
        c.pause().resume();
        String several = AppContext.instance.plurals.format(R.plurals.message_n_map_updates, 2, 2);
        waitUntil(() -> shown(several) == 1);
        press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent list = nextStarted(a);
        assertEquals(MyMapsActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("com.sylatra.intent.action.INSTALL_MAP", list.getAction());
    }
}
