/*
 * Drives the app under Robolectric through four flows: a paired watch exchanging tracking
 * messages, heart rates and a recorded track with the app; weather for the map's centre; news
 * around a place; and the help link on the tracking screen. Every screen is opened through start,
 * which puts its controller in the static opened list, and closeScreens closes them all after each
 * test. Server data is added to server.store() under the store's lock before the screen that shows
 * it is opened. Results that do not appear at once are polled with waitUntil.
 */
package com.sylatra;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import e4.MessageClient;
import replacement.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Wear companion, weather for the map centre, the news screen and the help pages. */
public class WearWeatherTest extends AppTest {
    /**
     * The Robolectric application, used for permissions, system services, cache files, assets and
     * string resources.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Static so the static start helper can record controllers; it is emptied after every test.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Screens left open would keep observing the singletons in the next test. */
    @After
    public void closeScreens() {
        for (ActivityController<?> screen : opened) screen.close();
        opened.clear();
    }

    @Test
    public void j70_wearCompanion() throws Exception {
        // The app's start put the friends and settings data items for the watch.
        assertNotNull(dataItem("/sylatra/friends"));
        assertNotNull(dataItem("/sylatra/settings"));
        // Set before openMap because the map screen is created inside that call.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(context.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MapViewActivity map = openMap("online");
        // Its sent list keeps each message in order; the asserts below read its first and newest
        // entries.
        MessageClient messages = e4.w_2.c(context);

        // No watch paired: tracking starts and stops without a message.
        map.onMenuItemSelected(R.id.start_tracking);
        map.onMenuItemSelected(R.id.stop_tracking);
        assertTrue(messages.sent.isEmpty());

        // After this, the same start and stop are expected to produce messages addressed to
        // watch-1.
        e4.w_2.addNode(new e4.s_2("watch-1", "Watch", true));
        map.onMenuItemSelected(R.id.start_tracking);
        // Only membership is checked for the start path, while stop must be the newest entry.
        assertTrue(sentPaths(messages).contains("/sylatra/track/start"));
        map.onMenuItemSelected(R.id.stop_tracking);
        assertEquals("/sylatra/track/stop", messages.sent.get(messages.sent.size() - 1).path);
        // The list was empty at the previous assert, so entry 0 is the first message sent after
        // pairing.
        assertEquals("watch-1", messages.sent.get(0).nodeId);

        // Heart rate from the watch: 72 is kept, 5 is not a heart rate.
        WearListenerService listener = Robolectric.buildService(WearListenerService.class).create().get();
        // The rate travels as four little-endian bytes: 72 becomes 0x48, 0x00, 0x00, 0x00.
        listener.onMessageReceived(new MessageEvent("/sylatra/heartrate", littleEndian(72)));
        listener.onMessageReceived(new MessageEvent("/sylatra/heartrate", littleEndian(5)));
        // The value 72 must survive the second message, so a rejected rate leaves the count as it
        // was.
        assertEquals(72, ValueHolder.DEFAULT.getCount());

        // A track recorded on the watch arrives as a data item.
        File recorded = new File(context.getCacheDir(), "watch.db");
        TrackDatabase db = new TrackDatabase(recorded);
        db.createDatabase();
        Track track = new Track(recorded);
        track.name = "Watch run";
        db.writeTrackInfo(track);
        db.close();
        e4.u_2 put = e4.u_2.b("/sylatra/track/1");
        // The import names the file by this key, not by the cache file's name: the assert below
        // looks up 20240601_watch.db in the tracks directory.
        put.c().putString("trackFileName", "20240601_watch.db");
        put.c().f("trackData", Asset.J0(Files.readAllBytes(recorded.toPath())));
        e4.k_2 item = (e4.k_2) d4.k_2.a(e4.w_2.b(context).C(put.a()));
        // No waitUntil follows, so the import, the notification and the removal of the data item
        // must all be done by the time onDataChanged returns.
        listener.onDataChanged(new DataEventBuffer(Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item))));
        File imported = new File(AppDirectories.INSTANCE.getTracksDataDir(), "20240601_watch.db");
        assertEquals("Watch run", TrackManager.instance.getTracks().findByFile(imported).name);
        assertNotNull(shadowOf(context.getSystemService(NotificationManager.class)).getNotification(6));
        assertNull(dataItem("/sylatra/track/1"));
    }

    @Test
    public void j71_weatherForMapCentre() throws Exception {
        // No map yet, so no centre: no weather.
        MapViewActivity empty = openMap("");
        empty.onMenuItemSelected(R.id.weather);
        assertEquals(context.getString(R.string.toast_no_weather), ShadowToast.getTextOfLatestToast());

        Store.Place harbour = new Store.Place();
        harbour.name = "Harbour Town";
        harbour.lat = 45.5;
        harbour.lon = 13.6;
        // The place is added inside the store's lock and before the map opens.
        synchronized (server.store()) {
            server.store().places.add(harbour);
        }
        MapViewActivity map = openMap("online");
        // The centre, 45.51/13.61, is 0.01° off Harbour Town in each direction, and the title
        // asserted below is that place's name.
        findGoogleView(map.getWindow().getDecorView()).getMap().m(v3.CameraUpdateFactory.c(new LatLng(45.51, 13.61), 12));
        map.onMenuItemSelected(R.id.weather);
        // A one-element array, because the lambda can only assign into an effectively final
        // holder.
        Intent[] shown = new Intent[1];
        waitUntil(() -> (shown[0] = lastStarted(map)) != null);
        // start also checks that the polled intent really targets WeatherActivity.
        WeatherActivity weather = start(WeatherActivity.class, shown[0]).get();
        assertEquals("Harbour Town", weather.getSupportActionBar().getTitle().toString());
        // Fahrenheit in the US, then Celsius from the menu.
        String fahrenheit = text(weather, R.id.current_day_temperature);
        assertTrue(fahrenheit, fahrenheit.matches("-?\\d+°F"));
        weather.onOptionsItemSelected(new RoboMenuItem(R.id.celsius));
        String celsius = text(weather, R.id.current_day_temperature);
        assertTrue(celsius, celsius.matches("-?\\d+°C"));
        int f = Integer.parseInt(fahrenheit.replace("°F", "")), c = Integer.parseInt(celsius.replace("°C", ""));
        // Each shown value is rounded to a whole degree. Half a degree Celsius of rounding is 0.9
        // °F, plus 0.5 °F of its own, 1.4 in all. Example: c = 20 gives 20*9/5.0+32 = 68, so f may
        // be 67 to 69.
        assertTrue(fahrenheit + " " + celsius, Math.abs(c * 9 / 5.0 + 32 - f) <= 1.5);
        // Five days of forecast, each after a divider.
        assertEquals(11, ((LinearLayout) weather.findViewById(R.id.forecast)).getChildCount());
        // Up closes the forecast
        shadowOf(weather).clickMenuItem(android.R.id.home);
        assertTrue(weather.isFinishing());
    }

    /** NewsActivity has no caller in the app: it is opened as one would open it, with a place to search. */
    @Test
    public void news_aroundPlace() throws Exception {
        Store.Tweet tweet = new Store.Tweet();
        tweet.id = "9001";
        tweet.text = "Harbour Town regatta starts at noon";
        tweet.screenName = "harbourtown";
        tweet.lat = 45.5;
        tweet.lon = 13.6;
        tweet.time = System.currentTimeMillis();
        synchronized (server.store()) {
            server.store().tweets.add(tweet);
        }
        // No place to search around: no news.
        NewsActivity.newsList = new TweetList();
        NewsActivity empty = start(NewsActivity.class, new Intent(context, NewsActivity.class)).get();
        shadowOf(empty).clickMenuItem(R.id.refresh);
        assertEquals(context.getString(R.string.toast_no_news), ShadowToast.getTextOfLatestToast());

        Location harbour = new Location("");
        harbour.setLatitude(45.51);
        harbour.setLongitude(13.61);
        // The tweet's point, 45.5/13.6, is 0.01° off this search centre in each direction.
        NewsActivity.sourceKey = new MapInfo("mymap7", "Harbour Town");
        NewsActivity.newsList = new TweetList(harbour, 5000, "Harbour Town");
        NewsActivity news = start(NewsActivity.class, new Intent(context, NewsActivity.class)).get();
        shadowOf(news).clickMenuItem(R.id.refresh);
        // Polled until exactly one row is listed, the one tweet in the store.
        waitUntil(() -> news.getListView().getCount() == 1);
        // A null convertView makes the adapter build a new row rather than reuse one.
        View row = news.getListView().getAdapter().getView(0, null, news.getListView());
        assertEquals(tweet.text, ((TextView) row.findViewById(R.id.body)).getText().toString());
    }

    @Test
    public void j72_helpPages() throws Exception {
        MapViewActivity map = openMap("online");
        map.onMenuItemSelected(R.id.tracking);
        TrackingActivity tracks = start(TrackingActivity.class, lastStarted(map)).get();
        shadowOf(tracks).clickMenuItem(R.id.help);
        HelpActivity help = start(HelpActivity.class, lastStarted(tracks)).get();
        String url = shadowOf((WebView) help.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertEquals("file:///android_asset/tracking.htm", url);
        // Opening the asset throws if tracking.htm is not packaged, so the loaded URL names a file
        // that exists.
        context.getAssets().open("tracking.htm").close();
    }

    /**
     * Keeps the order of messages.sent, so duplicates and send order are preserved.
     */
    private static List<String> sentPaths(MessageClient messages) {
        List<String> paths = new ArrayList<>();
        for (MessageClient.Sent sent : messages.sent) paths.add(sent.path);
        return paths;
    }

    private static byte[] littleEndian(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    /**
     * Compares only the URI path and returns the first match in the map's iteration order, or null
     * when no item has that path.
     */
    private static e4.k_2 dataItem(String path) {
        for (e4.k_2 item : e4.w_2.b(null).items.values()) {
            if (path.equals(item.getUri().getPath())) return item;
        }
        return null;
    }

    /**
     * Depth-first search from the given view: the first ActivityMapView found wins, and null means
     * the tree has none.
     */
    private static ActivityMapView findGoogleView(View v) {
        if (v instanceof ActivityMapView) return (ActivityMapView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ActivityMapView found = findGoogleView(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The active map is set first because the screen reads it while it is being created.
     */
    private MapViewActivity openMap(String mapId) {
        MapRepository.INSTANCE.setActiveMap(mapId);
        return start(MapViewActivity.class, new Intent(context, MapViewActivity.class)).get();
    }

    /**
     * The controller joins opened before setup, so closeScreens still closes it if setup throws.
     */
    private static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // Fails when the intent names another screen; an intent without a component throws a
        // NullPointerException here.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        opened.add(controller);
        return controller.setup();
    }
}
