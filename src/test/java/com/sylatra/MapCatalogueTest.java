package com.sylatra;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import replacement.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server map catalogue, installing, updating, uninstalling and reporting maps,
 * the my-maps list and offline maps of an online map area.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the jobs share the catalogue and the installed maps
public class MapCatalogueTest extends AppTest {
    private static Store.MapEntry alpine, pine, broken, river, quarry, quay2, summit;

    /** The catalogue is fetched once per two minutes, so every test's maps are on the server from the start. */
    @BeforeClass
    public static void seedCatalogue() {
        alpine = serverMap("Alpine Lake", 46.5, 8.0);
        serverMap("Bear Valley", 38.4, -120.0);
        serverMap("Coastal Trail", 46.6, 8.1);
        serverMap("Deleted Map", 10, 10).attrs.put("state", "D");
        pine = serverMap("Pine Ridge", 46.0, 7.0);
        pine.points.add(Map.of("x", "10", "y", "10", "lat", "46.01", "lon", "6.99", "weight", "1", "acc", "5", "userid", "2"));
        pine.points.add(Map.of("x", "590", "y", "390", "lat", "45.99", "lon", "7.01", "weight", "1", "acc", "5", "userid", "2"));
        broken = serverMap("Broken Map", 45.0, 7.0);
        broken.attrs.put("url", server.baseUrl() + "/usermaps/nothing-here.jpg");
        river = serverMap("River Bend", 47.0, 9.0);
        quarry = serverMap("Old Quarry", 47.5, 9.5);
        quay2 = serverMap("Quay 2024", 48.0, 10.0);
        serverMap("Quay", 48.0, 10.0).attrs.put("uid", quay2.id);
        summit = serverMap("Summit Peak", 46.2, 7.5);
        summit.attrs.putAll(Map.of("tile", "256", "ele", "1", "sizex", "1000", "sizey", "700"));
    }

    private static Store.MapEntry serverMap(String name, double lat, double lon) {
        Store.MapEntry m = server.store().newMap();
        m.attrs.put("name", name);
        m.attrs.put("descr", name + " map");
        m.attrs.put("lat", Double.toString(lat));
        m.attrs.put("lon", Double.toString(lon));
        m.attrs.put("sizex", "600");
        m.attrs.put("sizey", "400");
        m.attrs.put("hashcode", "h" + m.id);
        return m;
    }

    private static ListView list(Activity a) {
        return a.findViewById(android.R.id.list);
    }

    private static int row(ListView l, String text) {
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            Object item = l.getAdapter().getItem(i);
            if (text.equals(item instanceof MapInfo ? ((MapInfo) item).getName() : item.toString())) return i;
        }
        return -1;
    }

    /** Opens the catalogue and taps the map with this name, as the user does; returns the details screen. */
    private static MapInfoActivity openFromCatalogue(String name) throws Exception {
        ServerMapsActivity a = Robolectric.buildActivity(ServerMapsActivity.class).setup().get();
        waitUntil(() -> row(list(a), name) >= 0);
        list(a).performItemClick(null, row(list(a), name), 0);
        return Robolectric.buildActivity(MapInfoActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    /** Opens my maps and taps the map with this name; returns the details screen. */
    private static MapInfoActivity openFromMyMaps(String name) {
        MyMapsActivity a = Robolectric.buildActivity(MyMapsActivity.class).setup().get();
        list(a).performItemClick(null, row(list(a), name), 0);
        return Robolectric.buildActivity(MapInfoActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    /** Installs a catalogue map through its details screen. */
    private static MapInfo install(String name) throws Exception {
        MapInfoActivity a = openFromCatalogue(name);
        command(a, a.getString(R.string.select_install_map));
        String installed = a.getString(R.string.toast_map_installed, name);
        waitUntil(() -> installed.equals(ShadowToast.getTextOfLatestToast()));
        return MapInfoActivity.currentMap;
    }

    /** Taps the command with this label on the map details screen. */
    private static void command(MapInfoActivity a, String label) {
        ListView commands = a.findViewById(R.id.commands);
        int i = row(commands, label);
        assertTrue("no command " + label + " in " + commands(a), i >= 0);
        commands.performItemClick(null, i, 0);
    }

    private static String commands(MapInfoActivity a) {
        ListView commands = a.findViewById(R.id.commands);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < commands.getAdapter().getCount(); i++) b.append(commands.getAdapter().getItem(i)).append(';');
        return b.toString();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Gives a map view a GL context that draws nothing and a size, as a window surface would. */
    private static void surface(com.veltazo.GlSurfaceBase view, int w, int h) {
        view.attachGl((GL11) Proxy.newProxyInstance(MapCatalogueTest.class.getClassLoader(), new Class<?>[] {GL11.class, GL11Ext.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null));
        view.surfaceChanged(view.getHolder(), 0, w, h);
    }

    private static void answer(int button) {
        latestDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void j10_browseAndSearchCatalogue() throws Exception {
        ServerMapsActivity a = Robolectric.buildActivity(ServerMapsActivity.class).setup().get();
        waitUntil(() -> list(a).getAdapter().getCount() == 10);
        assertEquals(-1, row(list(a), "Deleted Map"));

        // search: terms match words of the name or description, whatever their case
        Menu menu = ((Toolbar) a.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        SearchView search = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        search.setQuery("LAKE", true);
        waitUntil(() -> list(a).getAdapter().getCount() == 1);
        assertEquals(0, row(list(a), "Alpine Lake"));
        // mistake: a query that no map matches leaves the list empty
        search.setQuery("volcano", true);
        waitUntil(() -> list(a).getAdapter().getCount() == 0);
        search.setQuery("", true);
        waitUntil(() -> list(a).getAdapter().getCount() == 10);

        // sorted by distance from the user
        Location here = new Location("gps");
        here.setLatitude(38.5);
        here.setLongitude(-120.1);
        AppState.INSTANCE.updateCurLocation(here);
        shadowOf(a).clickMenuItem(R.id.sort_by_distance);
        assertEquals(0, row(list(a), "Bear Valley"));
        View bearRow = list(a).getAdapter().getView(0, null, list(a));
        float[] metres = new float[1];
        Location.distanceBetween(38.4, -120.0, 38.5, -120.1, metres);
        assertEquals(AppState.INSTANCE.getUserInfo().formatDistance(metres[0]), ((TextView) bearRow.findViewById(R.id.distance)).getText().toString());

        // the map of maps: near maps share one pin; the balloon of a single map opens its details
        shadowOf(a).clickMenuItem(R.id.show_map);
        ShadowLooper.idleMainLooper();
        v3.GoogleMapHandle map = ((ActivityMapView) ((ViewGroup) a.findViewById(R.id.map_holder)).getChildAt(0)).getMap();
        assertTrue(map.markers.size() > 1 && map.markers.size() < 9);
        x3.Marker bear = map.markers.stream().filter(m -> m.position.latitude == 38.4).findFirst().get();
        map.infoWindowClickListener.onInfoWindowClick(bear);
        assertEquals("Map (no search)", shadowOf(a).getNextStartedActivity().getStringExtra("tag"));
        assertEquals("Bear Valley", MapInfoActivity.currentMap.getName());
        shadowOf(a).clickMenuItem(R.id.show_map);

        // a tap on a row opens the map's details; "view map" there closes the catalogue with result 1
        list(a).performItemClick(null, 0, 0);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(MapInfoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Bear Valley", MapInfoActivity.currentMap.getName());
        shadowOf(a).receiveResult(started, 1, null);
        assertTrue(a.isFinishing());
        assertEquals(1, shadowOf(a).getResultCode());
    }

    @Test
    public void j11_installAndOpenMap() throws Exception {
        // mistake: a map whose image the server lacks fails; the command becomes a retry and a report is offered
        MapInfoActivity b = openFromCatalogue("Broken Map");
        command(b, b.getString(R.string.select_install_map));
        waitUntil(() -> commands(b).contains(b.getString(R.string.select_retry_installation)));
        assertTrue(commands(b).contains(b.getString(R.string.select_report_map_problem)));
        assertNull(MapRepository.INSTANCE.getMyMaps().findById(broken.id));

        MapInfoActivity a = openFromCatalogue("Pine Ridge");
        command(a, a.getString(R.string.select_install_map));
        String installed = a.getString(R.string.toast_map_installed, "Pine Ridge");
        waitUntil(() -> installed.equals(ShadowToast.getTextOfLatestToast()));
        MapInfo map = MapRepository.INSTANCE.getMyMaps().findById(pine.id);
        assertNotNull(map);
        assertTrue(map.getMapFile().exists());
        assertEquals(2, map.getPoints().size());
        assertTrue(map.getTileDir().list().length > 0);
        assertEquals(pine.id, MapRepository.INSTANCE.getActiveMap());

        // "View map" hands the map back to the caller with result 1
        command(a, a.getString(R.string.select_view_map));
        assertTrue(a.isFinishing());
        assertEquals(1, shadowOf(a).getResultCode());

        // a tiled map comes as the server's tile pack, with its elevation file
        MapInfo tiled = install("Summit Peak");
        com.veltazo.TileSource tiles = tiled.createTileSource();
        assertTrue(tiles instanceof ZipTileServer);
        assertEquals(1000, tiles.width);
        assertEquals(2, tiles.getMaxZoom());
        assertTrue(tiled.hasElevation());
        assertTrue(new File(tiled.getElevationPath()).length() > 0);
    }

    @Test
    public void j12_updateMap() throws Exception {
        MapInfo map = install("River Bend");
        String oldHash = river.attrs.get("hashcode");
        river.attrs.put("hashcode", "new-picture");

        // the map screen checks the installed maps against the server when it resumes
        Robolectric.buildActivity(MapViewActivity.class).setup();
        waitUntil(() -> map.getInfo().pendingTag != null);
        MapInfoActivity a = openFromMyMaps("River Bend");
        assertEquals(oldHash, map.getInfo().hashCode);
        command(a, a.getString(R.string.select_get_map_update));
        String installed = a.getString(R.string.toast_map_installed, "River Bend");
        ShadowToast.reset();
        waitUntil(() -> installed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("new-picture", map.getInfo().hashCode);
        assertFalse(commands(a).contains(a.getString(R.string.select_get_map_update)));
        assertTrue(map.getMapFile().exists());

        // a map the server has replaced by a newer one (its uid) offers to install that one
        install("Quay");
        MapInfoActivity q = openFromMyMaps("Quay");
        command(q, q.getString(R.string.select_install_new_version));
        assertTrue(q.isFinishing());
        Robolectric.buildActivity(MapInfoActivity.class, shadowOf(q).getNextStartedActivity()).setup();
        String installed2 = q.getString(R.string.toast_map_installed, "Quay 2024");
        waitUntil(() -> installed2.equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(MapRepository.INSTANCE.getMyMaps().findById(quay2.id));
    }

    @Test
    public void j13_uninstallMap() throws Exception {
        MapInfo map = install("Old Quarry");
        MapInfoActivity a = openFromMyMaps("Old Quarry");

        // mistake: answering No keeps the map
        command(a, a.getString(R.string.select_uninstall_map));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(MapRepository.INSTANCE.getMyMaps().findById(quarry.id));

        command(a, a.getString(R.string.select_uninstall_map));
        assertEquals(a.getString(R.string.message_confirm_uninstall, "Old Quarry"), ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.toast_map_uninstalled, "Old Quarry"), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertNull(MapRepository.INSTANCE.getMyMaps().findById(quarry.id));
        assertFalse(map.getMapFile().exists());
        assertFalse(map.getTileDir().exists());
    }

    @Test
    public void j14_reportProblemAndRequestMap() throws Exception {
        // an installed map offers the problems of a finished map
        install("Coastal Trail");
        MapInfoActivity a = openFromMyMaps("Coastal Trail");
        command(a, a.getString(R.string.select_report_map_problem));
        ListView problems = latestDialog().getListView();
        assertEquals(4, problems.getAdapter().getCount());
        problems.performItemClick(null, row(problems, a.getString(R.string.select_map_problem_is_outdated)), 0);
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String id = MapInfoActivity.currentMap.getId();
        assertEquals(a.getString(R.string.map_number_x_problem, id), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Map: Coastal Trail (" + id + ")") && text.contains("LogID: ")
                && text.contains(a.getString(R.string.select_map_problem_is_outdated)));
        assertTrue(a.isFinishing());

        // a failed install offers the download problems
        MapInfoActivity b = openFromCatalogue("Broken Map");
        command(b, b.getString(R.string.select_install_map));
        waitUntil(() -> commands(b).contains(b.getString(R.string.select_report_map_problem)));
        command(b, b.getString(R.string.select_report_map_problem));
        assertEquals(0, row(latestDialog().getListView(), b.getString(R.string.select_map_problem_cannot_download_map)));

        // my maps: "Request map" writes to the support address
        MyMapsActivity m = Robolectric.buildActivity(MyMapsActivity.class).setup().get();
        m.findViewById(R.id.request_map).performClick();
        Intent request = shadowOf(m).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + m.getString(R.string.support_email), request.getDataString());
        assertEquals(m.getString(R.string.email_subject_map_request), request.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void j15_myMapsList() throws Exception {
        install("Alpine Lake");

        // a tap opens the details (request 9); "view map" there closes the list
        MyMapsActivity a = Robolectric.buildActivity(MyMapsActivity.class).setup().get();
        assertEquals(0, row(list(a), OnlineMapSource.INSTANCE.getName()));
        list(a).performItemClick(null, row(list(a), "Alpine Lake"), 0);
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(MapInfoActivity.class.getName(), details.getComponent().getClassName());
        shadowOf(a).receiveResult(details, 1, null);
        assertTrue(a.isFinishing());

        // pick mode returns the id of the tapped map
        MyMapsActivity pick = Robolectric.buildActivity(MyMapsActivity.class, new Intent(Intent.ACTION_PICK)).setup().get();
        list(pick).performItemClick(null, row(list(pick), "Alpine Lake"), 0);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals(alpine.id, shadowOf(pick).getResultIntent().getStringExtra("id"));

        // the launcher's shortcut picker gets a link that opens the map's details
        MyMapsActivity sc = Robolectric.buildActivity(MyMapsActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        list(sc).performItemClick(null, row(list(sc), "Alpine Lake"), 0);
        Intent shortcut = shadowOf(sc).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("Alpine Lake", shadowOf(sc).getResultIntent().getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals(MapInfoActivity.class.getName(), sc.getPackageManager().resolveActivity(shortcut, 0).activityInfo.name);
        assertEquals(alpine.id, shortcut.getData().getQueryParameter("map"));

        // "create map" opens the new-map screen, the menu's add item the catalogue
        MyMapsActivity c = Robolectric.buildActivity(MyMapsActivity.class).setup().get();
        c.findViewById(R.id.create_map).performClick();
        assertEquals(StartNewMapActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
        shadowOf(c).clickMenuItem(R.id.add_map);
        assertEquals(ServerMapsActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps "download map area" in the drawer header. */
    private static void downloadAreaFromDrawer(MapViewActivity a) {
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) a.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.download_tiles).performClick();
        drawer.closeDrawer(GravityCompat.START, false); // the end of the closing animation, which Robolectric does not draw
        ShadowLooper.idleMainLooper();
    }

    /** Taps "Start" in crop mode and names the map; returns the details screen's intent. */
    private static Intent startAndName(ActivityController<MapViewActivity> c, String name) {
        MapViewActivity a = c.get();
        a.findViewById(R.id.start_download_tiles).performClick();
        Intent nameIntent = shadowOf(a).getNextStartedActivity();
        assertTrue(nameIntent.getBooleanExtra("online", false));
        MapNameActivity n = Robolectric.buildActivity(MapNameActivity.class, nameIntent).setup().get();
        // mistake: an empty name is refused
        ((EditText) n.findViewById(R.id.name)).setText("");
        n.findViewById(R.id.ok).performClick();
        assertEquals(n.getString(R.string.toast_map_name_must_be_specified), ShadowToast.getTextOfLatestToast());
        assertFalse(n.isFinishing());
        ((EditText) n.findViewById(R.id.name)).setText(name);
        n.findViewById(R.id.ok).performClick();
        shadowOf(a).receiveResult(nameIntent, shadowOf(n).getResultCode(), shadowOf(n).getResultIntent());
        c.pause();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void j16_downloadOnlineMapArea() throws Exception {
        ActivityController<MapViewActivity> c = Robolectric.buildActivity(MapViewActivity.class).setup();
        MapViewActivity a = c.get();
        waitUntil(() -> OnlineMapSource.findMapType(101) != null);

        // from a Google map type, a downloadable online map type is chosen first
        downloadAreaFromDrawer(a);
        ListView types = latestDialog().getListView();
        assertEquals(1, types.getAdapter().getCount()); // the grid type has no download limit
        assertTrue(types.getAdapter().getItem(0).toString().startsWith("Terrain (replacement)"));
        types.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        surface(a.findViewById(R.id.pictureview), 480, 800);
        ShadowLooper.idleMainLooper();

        // crop mode shows the size and the deepest zoom level of the area
        assertEquals(View.VISIBLE, a.findViewById(R.id.footer_download_tiles).getVisibility());
        assertEquals(a.getString(R.string.lbl_download_info, "0.31", 2),
                ((TextView) a.findViewById(R.id.download_tiles_info)).getText().toString());

        // mistake: Back while the tiles download asks first; Yes cancels and the new map is dropped
        Intent details = startAndName(c, "Cancelled Area");
        MapInfo cancelled;
        synchronized (server.store()) { // holds the tile server, so the download is still running
            MapInfoActivity d = Robolectric.buildActivity(MapInfoActivity.class, details).setup().get();
            cancelled = MapInfoActivity.currentMap;
            waitUntil(() -> cancelled.getInfo().status == 1 && cancelled.getTileDir().exists());
            d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals(d.getString(R.string.message_confirm_cancel), ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
            answer(DialogInterface.BUTTON_POSITIVE);
            assertTrue(d.isFinishing());
        }
        waitUntil(() -> !cancelled.getTileDir().exists()); // the task ends after the cancelled download
        assertEquals(a.getString(R.string.toast_map_download_cancelled), ShadowToast.getTextOfLatestToast());
        assertFalse(cancelled.getMapFile().exists());
        c.resume();

        // again, now on the downloadable online map: straight to crop mode; one tile fails once
        int[] calls = {0};
        server.handle("/tiles/terrain/2/1/1.png", ex -> {
            ex.getResponseHeaders().set("Location", "/mapsite./tiles/terrain/2/1/1.png");
            ex.sendResponseHeaders(calls[0]++ == 0 ? 500 : 302, -1);
            ex.close();
        });
        downloadAreaFromDrawer(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.footer_download_tiles).getVisibility());
        MapInfoActivity d = Robolectric.buildActivity(MapInfoActivity.class, startAndName(c, "World Terrain")).setup().get();
        waitUntil(() -> commands(d).contains(d.getString(R.string.select_resume_download)));
        d.finish();
        c.resume(); // back on the map screen, which picks up the new map and shows it
        assertEquals("World Terrain", ((TextView) a.findViewById(R.id.title)).getText().toString());

        // "Resume download" on the partly loaded map fetches the rest
        MapInfoActivity r = openFromMyMaps("World Terrain");
        command(r, r.getString(R.string.select_resume_download));
        String installed = r.getString(R.string.toast_map_installed, "World Terrain");
        waitUntil(() -> installed.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(r.isFinishing());
        MyMapsActivity my = Robolectric.buildActivity(MyMapsActivity.class).setup().get();
        MapInfo map = (MapInfo) list(my).getAdapter().getItem(row(list(my), "World Terrain"));
        assertEquals(1, MapRepository.INSTANCE.getMyMaps().stream().filter(m -> m.getName().equals("World Terrain")).count());
        assertTrue(map.isOffline());
        assertEquals(100, map.getInfo().percentLoaded);
        assertTrue(new File(map.getTileDir(), "2/1/1.p").exists());
    }
}
