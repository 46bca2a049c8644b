/*
 * Robolectric tests drive map creation from start to finish: a start screen takes an image from
 * the gallery picker, the camera or a document picker, a name screen's result is handed back by
 * hand, and an edit screen places anchors against an online map. The info and viewer screens then
 * rename a map, add an anchor from a GPS fix and upload the map. Helpers build stored picture maps
 * whose anchors follow the linear ground rule in lat and lon, so each expected pixel, distance and
 * deviation can be worked out by hand. Touch helpers assume a 600 x 800 surface, with the
 * picture's centre point at the surface centre (300, 400), where drags start. Each launch is
 * answered by taking the next start recorded on the activity's shadow, so an answer must come
 * after the click that caused it.
 */
package com.sylatra;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import replacement.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picture maps made from a gallery image, a photo or a PDF, renamed, calibrated and shared. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapCreationTest extends AppTest {

    /** FileProvider keeps the storage roots it saw first; each test here has its own storage. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // sCache is the static map in which FileProvider keeps the path strategy it built for each
        // authority; clearing it before each test makes the first getUriForFile build roots from
        // this test's directories.
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** A JPEG of the given size as the gallery would hand it. */
    private static byte[] jpeg(int w, int h) {
        // A single flat colour is enough, because the tests check only sizes, decoding and tiling,
        // never pixel content.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(40, 120, 60));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encoding at quality 90 gives real JPEG bytes, so the app's decoder and EXIF reader see a
        // valid image, just as with a gallery file.
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static Uri galleryImage(String name, byte[] data) {
        // The URI sits under the media store's images path, so it looks like gallery content, and
        // the name keeps URIs apart within one test.
        Uri uri = Uri.parse("content://media/external/images/media/" + name);
        // The shadow content resolver serves these bytes when the app opens the URI; nothing is
        // written to disk.
        shadowOf(AppContext.INSTANCE.context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(data));
        return uri;
    }

    /** Answers the launcher the activity started last, as the picker or the name screen would. */
    private static Intent answer(Activity activity, int code, Intent data) {
        // Taking the entry removes it, so two calls answer two separate launches, and the
        // assertion fails the test at once if the click launched nothing.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("nothing started", started);
        // The shadow matches the result to the request code under which this intent was started,
        // so the activity's own result handler runs.
        shadowOf(activity).receiveResult(started.intent, code, data);
        return started.intent;
    }

    /** Waits for the app to start the given screen and returns its intent. */
    private static Intent started(Activity activity, Class<?> screen) throws InterruptedException {
        // The one-slot array lets the polling lambda record its find, since a lambda can only
        // capture effectively final locals.
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            // Each poll drains every plain start recorded so far and keeps the last one for the
            // screen; starts of other screens are thrown away.
            for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A picture map 1000x800 px, stored by the app, with the given anchors (x, y, lat, lon). */
    private static MapInfo pictureMap(String name, double[]... anchors) throws Exception {
        // The id comes from the name's hash, so the same name always gives the same id and files
        // in each run.
        MapInfo map = new MapInfo("mymap" + Math.abs(name.hashCode()), name);
        // The picture file must be in place before generateTiles, which works from the map's
        // storage path.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(map.getStoragePath())) {
            out.write(jpeg(1000, 800));
        }
        // The progress callback answers true at every step, and tiling runs right here in the test
        // thread.
        map.generateTiles((step, percent) -> true);
        // A blank 200 x 200 thumbnail is enough for screens that expect one in the map's data
        // path; the upload test checks that a thumbnail file reaches the server.
        StartNewMapActivity.saveThumbnail(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888), map.getDataPath());
        // The anchors below go into this new cache through getPoints, so the map starts with
        // exactly the anchors given.
        map.setPoints(new TileCache());
        for (double[] a : anchors) map.getPoints().add(anchor(a[0], a[1], a[2], a[3]));
        // Registering the map lets activities find it later by the id passed in their intent.
        MapRepository.INSTANCE.addMap(map);
        return map;
    }

    private static AnchorPoint anchor(double x, double y, double lat, double lon) {
        AnchorPoint p = new AnchorPoint();
        p.planarX = x;
        p.planarY = y;
        p.lat = lat;
        p.lon = lon;
        p.local = true;
        return p;
    }

    /** Gives a map view a GL context that draws nothing and a size, as a window surface would. */
    private static void surface(com.veltazo.GlSurfaceBase view, int w, int h) {
        // Every GL call goes to a dynamic proxy that returns false for boolean results, 0 for int
        // results and null for all else, so drawing code runs without a real GPU.
        view.attachGl((javax.microedition.khronos.opengles.GL11) java.lang.reflect.Proxy.newProxyInstance(
                MapCreationTest.class.getClassLoader(), new Class<?>[] {javax.microedition.khronos.opengles.GL11.class, javax.microedition.khronos.opengles.GL11Ext.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? false
                        : method.getReturnType() == int.class ? 0 : null));
        // surfaceChanged gives the view its width and height; its zoom and centre, which the touch
        // helpers use, depend on that size.
        view.surfaceChanged(view.getHolder(), 0, w, h);
    }

    /** The ground the test pictures show: 1 px is about 1.1 m, north up. */
    private static double lat(double y) {
        // One pixel down is 1e-5 degrees of latitude, about 1.11 m; for example, row 800 gives
        // latitude 46.992.
        return 47.0 - y * 1e-5;
    }

    private static double lon(double x) {
        // One pixel right is 1.5e-5 degrees of longitude, about 1.14 m at latitude 47; for
        // example, column 1000 gives longitude 8.015.
        return 8.0 + x * 1.5e-5;
    }

    private static Location at(double lat, double lon, float accuracy) {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lon);
        // An accuracy of 0 is not set at all, so the location has no accuracy instead of a perfect
        // one.
        if (accuracy > 0) l.setAccuracy(accuracy);
        return l;
    }

    /** Drags the view with one finger by (dx, dy) pixels and lifts it without a fling. */
    private static void drag(View v, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // The finger goes down at (300, 400), the centre of the 600 x 800 surfaces these tests set
        // up.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 400, 0));
        // Twenty even steps 10 ms apart make a steady drag of 200 ms.
        for (int i = 1; i <= 20; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 300 + dx * i / 20, 400 + dy * i / 20, 0));
        }
        // The lift comes 1.8 s after the last move, so the gesture has no recent speed and no
        // fling carries the picture further.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 300 + dx, 400 + dy, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Drags the picture to (x, y) and the online map to the ground there, moved by (dx, dy) px. */
    private static void lineUp(MapPictureView picture, MapView online, double x, double y, double dx, double dy) {
        // Dragging by (centre - target) times zoom moves the target point under the screen centre;
        // for example, with centre x 500, target 200 and zoom 1, the picture moves 300 px right.
        drag(picture, (float) ((picture.getCenterX() - x) * picture.getZoom()), (float) ((picture.getCenterY() - y) * picture.getZoom()));
        // The ground is taken from the picture centre after the drag, not from x and y, so any
        // rounding in the drag lands in both views alike.
        online.isOnScreen(at(lat(picture.getCenterY() + dy), lon(picture.getCenterX() + dx), 0));
        ShadowLooper.idleMainLooper();
    }

    private static void tap(View v, double x, double y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) x, (float) y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, (float) x, (float) y, 0));
        // Advancing the looper clock by half a second runs callbacks that were posted with a
        // delay, not just those due at once.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String message() {
        // This reads the message view of whichever dialog opened last, so it must be called before
        // another dialog appears.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs what the button's handler posted, such as a follow-up dialog or toast,
        // before the test checks it.
        ShadowLooper.idleMainLooper();
    }

    private static String text(int id, Object... args) {
        // Arguments fill the resource's format placeholders, so expected texts match what the app
        // shows, with the map name in it.
        return AppContext.INSTANCE.context.getString(id, args);
    }

    /** Taps the command of the map screen's list that starts with the label. */
    private static void command(MapInfoActivity info, String label) {
        ListView list = info.findViewById(R.id.commands);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items match by prefix of their text, because a row may carry more text after the
            // label.
            if (list.getAdapter().getItem(i).toString().startsWith(label)) {
                // A click with a null view and id equal to position reaches the list's item-click
                // listener.
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Unlike choose, a missing command fails the test at once.
        throw new AssertionError(label + " not offered");
    }

    /** Taps the row of the latest list dialog that starts with the label; false if it is not offered. */
    private static boolean choose(String label) {
        // Only an AlertDialog built with items has this list; any other dialog opened last makes
        // this fail.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().startsWith(label)) {
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return true;
            }
        }
        return false;
    }

    private static void logIn() throws Exception {
        // The user exists on the server first, so the app's login with the same email and password
        // can succeed.
        Store.User me = server.store().addUser("mia@example.com", "pw1", "Mia", "Maker");
        UserInfo user = AppState.INSTANCE.getUserInfo();
        user.email = me.email;
        user.password = me.password;
        // Login runs before save, so the user info that gets stored is the logged-in one.
        AppState.INSTANCE.login();
        user.save();
    }

    /**
     * Static and only ever raised, so fix times rise by one second per fix across every test in
     * the class.
     */
    private static long clock = System.currentTimeMillis();

    /** A GPS fix at the ground of picture point (x, y), as the GPS provider delivers it. */
    private static void fix(double x, double y, float accuracy) {
        Location l = at(lat(y), lon(x), accuracy);
        // The provider is set to GPS, because the app may treat fixes by their source.
        l.setProvider(LocationManager.GPS_PROVIDER);
        l.setTime(clock += 1000);
        // Elapsed realtime is set to now, so the fix does not look stale beside the current clock.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow location manager hands the fix to the app's registered listeners, and idling
        // the looper lets them handle it.
        shadowOf((LocationManager) AppContext.INSTANCE.context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void j17_createMapFromGallery() throws Exception {
        // Each branch below starts from a click on the gallery button, and answer then takes that
        // click's picker launch.
        StartNewMapActivity start = Robolectric.buildActivity(StartNewMapActivity.class).setup().get();
        // The picker returns without an image: the code says so.
        start.findViewById(R.id.create_map_from_gallery).performClick();
        // An OK result with no data URI covers a picker that reports success but hands over no
        // image.
        Intent pick = answer(start, Activity.RESULT_OK, new Intent());
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertEquals(start.getString(R.string.toast_failed_to_pick_image), ShadowToast.getTextOfLatestToast());
        // An image that is gone by the time the app copies it.
        start.findViewById(R.id.create_map_from_gallery).performClick();
        // The URI is valid for the FileProvider, but no file exists there, so the failure comes
        // when the app copies it.
        answer(start, Activity.RESULT_OK, new Intent().setData(FileProvider.getUriForFile(start, "com.sylatra", new File(start.getExternalFilesDir(null), "gone.jpg"))));
        waitUntil(() -> text(R.string.toast_failed_to_copy_image).equals(ShadowToast.getTextOfLatestToast()));
        // A file that is no image.
        start.findViewById(R.id.create_map_from_gallery).performClick();
        // The bytes can be read, but they are not an image, so copying succeeds and decoding
        // fails.
        answer(start, Activity.RESULT_OK, new Intent().setData(galleryImage("6", "no picture".getBytes())));
        waitUntil(() -> text(R.string.toast_failed_create_map_image).equals(ShadowToast.getTextOfLatestToast()));

        // Then a real image from the gallery.
        start.findViewById(R.id.create_map_from_gallery).performClick();
        answer(start, Activity.RESULT_OK, new Intent().setData(galleryImage("7", jpeg(800, 600))));
        // Image handling runs in the background, so this waits until the name screen has been
        // launched; peek leaves it queued for the answer below.
        waitUntil(() -> shadowOf(start).peekNextStartedActivityForResult() != null);
        Intent nameIntent = shadowOf(start).peekNextStartedActivityForResult().intent;
        assertEquals(MapNameActivity.class.getName(), nameIntent.getComponent().getClassName());
        // The thumbnail passed to the name screen is decoded from its file to check its width.
        assertEquals(96, android.graphics.BitmapFactory.decodeFile(nameIntent.getStringExtra("thumb-file")).getWidth());

        MapNameActivity nameScreen = Robolectric.buildActivity(MapNameActivity.class, nameIntent).setup().get();
        nameScreen.findViewById(R.id.ok).performClick();
        assertEquals(nameScreen.getString(R.string.toast_map_name_must_be_specified), ShadowToast.getTextOfLatestToast());
        ((EditText) nameScreen.findViewById(R.id.name)).setText("Castle park");
        nameScreen.findViewById(R.id.ok).performClick();
        // A filled-in name closes the screen, and its result intent is then relayed to the start
        // screen by hand.
        assertTrue(nameScreen.isFinishing());
        answer(start, shadowOf(nameScreen).getResultCode(), shadowOf(nameScreen).getResultIntent());

        Intent edit = started(start, MapEditActivity.class);
        MapInfo map = MapRepository.INSTANCE.getMyMaps().findById(edit.getStringExtra("id"));
        assertEquals("Castle park", map.getName());
        // sizeX equals the gallery image's 800 px width.
        assertEquals(800, map.getInfo().sizeX);
        assertEquals(map.getMapId(), MapRepository.INSTANCE.getActiveMap());
        // Tile (3, 2, 0) is checked to show that tiles were written to disk before editing starts.
        assertTrue(new File(map.getTileDir(), map.tileFileName(3, 2, 0)).exists());
    }

    @Test
    public void j18_createMapFromCameraPhoto() throws Exception {
        StartNewMapActivity start = Robolectric.buildActivity(StartNewMapActivity.class).setup().get();
        // The camera ends without a photo.
        start.findViewById(R.id.create_map_from_camera).performClick();
        // A null result intent is normal for the camera, which writes to the output URI it was
        // given instead of returning data.
        Intent shot = answer(start, Activity.RESULT_OK, null);
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        Uri photo = shot.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The camera writes to a URI under the app's own FileProvider authority, so the test can
        // write the "photo" itself.
        assertEquals("com.sylatra", photo.getAuthority());
        assertEquals(text(R.string.toast_failed_to_pick_image), ShadowToast.getTextOfLatestToast());
        // The camera writes something that is no picture.
        start.findViewById(R.id.create_map_from_camera).performClick();
        // This write happens before the answer, which mimics a camera that stored garbage at the
        // output URI.
        try (java.io.OutputStream out = start.getContentResolver().openOutputStream(photo)) {
            out.write("no picture".getBytes());
        }
        answer(start, Activity.RESULT_OK, null);
        waitUntil(() -> text(R.string.toast_failed_create_map_image).equals(ShadowToast.getTextOfLatestToast()));
        // A photo taken upright, 800 x 600 pixels stored sideways as cameras store them.
        start.findViewById(R.id.create_map_from_camera).performClick();
        File camera = new File(start.getCacheDir(), "shot.jpg");
        java.nio.file.Files.write(camera.toPath(), jpeg(800, 600));
        // ExifInterface saves attributes to a file path, so the photo is built in the cache
        // directory and then copied to the output URI.
        ExifInterface exif = new ExifInterface(camera.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        try (java.io.OutputStream out = start.getContentResolver().openOutputStream(photo)) {
            out.write(java.nio.file.Files.readAllBytes(camera.toPath()));
        }
        answer(start, Activity.RESULT_OK, null);
        waitUntil(() -> shadowOf(start).peekNextStartedActivityForResult() != null);
        MapNameActivity nameScreen = Robolectric.buildActivity(MapNameActivity.class, shadowOf(start).peekNextStartedActivityForResult().intent).setup().get();
        ((EditText) nameScreen.findViewById(R.id.name)).setText("Trail board");
        nameScreen.findViewById(R.id.ok).performClick();
        answer(start, shadowOf(nameScreen).getResultCode(), shadowOf(nameScreen).getResultIntent());
        MapInfo map = MapRepository.INSTANCE.getMyMaps().findById(started(start, MapEditActivity.class).getStringExtra("id"));
        assertEquals("Trail board", map.getName());
        // The 800 x 600 pixels with a 90-degree rotation tag become a 600-wide, 800-tall map, so
        // the app applies the EXIF orientation.
        assertEquals(600, map.getInfo().sizeX);
        assertEquals(800, map.getInfo().sizeY);
    }

    /** PdfRenderer's native side does not run under Robolectric, so a PDF that opens goes no further here. */
    @Test
    public void j19_createMapFromPdf() throws Exception {
        StartNewMapActivity start = Robolectric.buildActivity(StartNewMapActivity.class).setup().get();
        start.findViewById(R.id.create_map_from_pdf).performClick();
        // The picker is left without a document: nothing happens.
        Intent open = answer(start, Activity.RESULT_CANCELED, null);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertTrue(open.hasCategory(Intent.CATEGORY_OPENABLE));
        assertNull(ShadowToast.getLatestToast());
        // A document that is gone by the time the app opens it.
        File doc = new File(start.getExternalFilesDir(null), "plan.pdf");
        start.findViewById(R.id.create_map_from_pdf).performClick();
        // The document URI is valid, but the file was never written.
        answer(start, Activity.RESULT_OK, new Intent().setData(FileProvider.getUriForFile(start, "com.sylatra", doc)));
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(text(R.string.toast_failed_to_copy_image), ShadowToast.getTextOfLatestToast());
        // After the failure, no name screen was launched.
        assertNull(shadowOf(start).peekNextStartedActivityForResult());
    }

    @Test
    public void j20_renameMap() throws Exception {
        MapInfo map = pictureMap("Old mill");
        MapInfoActivity info = Robolectric.buildActivity(MapInfoActivity.class, new Intent().putExtra("id", map.getMapId())).setup().get();
        // The command row opens the name screen for a result; its request code is checked as it
        // stands.
        command(info, text(R.string.select_change_map_name));
        ShadowActivity.IntentForResult naming = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(21, naming.requestCode);
        MapNameActivity nameScreen = Robolectric.buildActivity(MapNameActivity.class, naming.intent).setup().get();
        EditText name = nameScreen.findViewById(R.id.name);
        // The name screen starts with the current name filled in, and in rename mode it offers
        // cancel.
        assertEquals("Old mill", name.getText().toString());
        assertEquals(View.VISIBLE, nameScreen.findViewById(R.id.cancel).getVisibility());
        name.setText("");
        nameScreen.findViewById(R.id.ok).performClick();
        assertEquals(text(R.string.toast_map_name_must_be_specified), ShadowToast.getTextOfLatestToast());
        // An empty name leaves the screen open and only shows the toast.
        assertFalse(nameScreen.isFinishing());
        name.setText("Water mill");
        nameScreen.findViewById(R.id.ok).performClick();
        // The info screen gets the name screen's result through the recorded launch intent, so its
        // rename handler runs.
        shadowOf(info).receiveResult(naming.intent, shadowOf(nameScreen).getResultCode(), shadowOf(nameScreen).getResultIntent());
        assertEquals(text(R.string.toast_map_updated), ShadowToast.getTextOfLatestToast());
        assertTrue(info.isFinishing());
        MapInfo saved = new MapInfo();
        // Loading a fresh MapInfo from the map file shows the new name was written to disk, not
        // only changed in memory.
        saved.load(map.getMapFile());
        assertEquals("Water mill", saved.getName());
    }

    @Test
    public void j21_calibrateWithGpsAnchors() throws Exception {
        MapInfo map = pictureMap("Harbour");
        MapEditActivity edit = Robolectric.buildActivity(MapEditActivity.class, new Intent().putExtra("id", map.getMapId())).setup().get();
        assertEquals(text(R.string.message_map_creation_help), message());
        MapEditPictureView picture = edit.findViewById(R.id.pictureview);
        // The online map view is taken as the first child of its holder.
        MapView online = (MapView) ((ViewGroup) edit.findViewById(R.id.googleviewholder)).getChildAt(0);
        surface(picture, 600, 800);
        View add = edit.findViewById(R.id.add_anchor);
        // Adding before a look at the online map is refused.
        add.performClick();
        assertEquals(text(R.string.message_you_did_not_check_google_map_for_correct_anchor_position), message());
        edit.findViewById(R.id.switcher).performClick();

        // Four spots near the corners and one at the centre are each matched with their exact
        // ground, so every anchor agrees with the ground rule.
        for (double[] spot : new double[][] {{200, 150}, {800, 150}, {800, 650}, {200, 650}, {500, 400}}) {
            lineUp(picture, online, spot[0], spot[1], 0, 0);
            add.performClick();
        }
        assertEquals(text(R.string.toast_anchor_added), ShadowToast.getTextOfLatestToast());
        assertEquals(5, map.getPointCount());
        // Adding again at the same spot, the centre anchor (500, 400), finds that anchor already
        // there.
        add.performClick();
        assertEquals(text(R.string.message_the_same_anchor_already_exists), message());
        // An online spot 390 px away from where the anchors put it needs a yes; no adds nothing.
        lineUp(picture, online, 350, 300, 300, 250);
        add.performClick();
        assertEquals(text(R.string.message_this_anchor_seems_a_little_bit_off), message());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(5, map.getPointCount());

        // Select the anchor at (200, 150) with a tap, delete it, undo that.
        tap(picture, 300 + (200 - picture.getCenterX()) * picture.getZoom(), 400 + (150 - picture.getCenterY()) * picture.getZoom());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.delete_anchor).getVisibility());
        edit.findViewById(R.id.delete_anchor).performClick();
        assertEquals(text(R.string.toast_anchor_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(4, map.getPointCount());
        // Undo puts the deleted anchor back, so the count returns to five.
        shadowOf(edit).clickMenuItem(R.id.undo);
        assertEquals(5, map.getPointCount());
        // Move the anchor at the centre to (520, 420).
        tap(picture, 300 + (500 - picture.getCenterX()) * picture.getZoom(), 400 + (400 - picture.getCenterY()) * picture.getZoom());
        lineUp(picture, online, 520, 420, 0, 0);
        edit.findViewById(R.id.update_anchor).performClick();
        assertEquals(text(R.string.toast_anchor_position_changed), ShadowToast.getTextOfLatestToast());

        shadowOf(edit).clickMenuItem(R.id.save);
        assertEquals(text(R.string.toast_map_saved), ShadowToast.getTextOfLatestToast());
        MapInfo saved = new MapInfo();
        saved.load(map.getMapFile());
        assertEquals(5, saved.getPointCount());
        MapInfo.MapPoint p = new MapInfo.MapPoint(0, 0);
        // findNearest turns the ground of (520, 420) back into pixels through the saved anchors;
        // the 25 px tolerance allows for the fit and for drag rounding.
        assertTrue(saved.findNearest(lat(420), lon(520), p));
        assertEquals(520, p.x, 25);
        assertEquals(420, p.y, 25);
    }

    @Test
    public void j22_adjustMapPositionFromGps() throws Exception {
        // Five anchors exactly on the ground rule give a calibration whose expected pixel for any
        // fix is known.
        MapInfo map = pictureMap("Ridge", new double[] {0, 0, lat(0), lon(0)}, new double[] {1000, 0, lat(0), lon(1000)},
                new double[] {1000, 800, lat(800), lon(1000)}, new double[] {0, 800, lat(800), lon(0)}, new double[] {400, 300, lat(300), lon(400)});
        MapRepository.INSTANCE.setActiveMap(map.getMapId());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Clearing the user's stored location means the only position the app can have comes from
        // the fixes below.
        AppState.INSTANCE.getUserInfo().location = null;
        MapViewActivity viewer = Robolectric.buildActivity(MapViewActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        MapPictureView picture = viewer.findViewById(R.id.pictureview);
        surface(picture, 600, 800);
        // Without a fix the location menu does not offer the adjustment.
        BalloonUiUtils.showLocationMenu(viewer, picture, AppState.INSTANCE.getCurLocation(), map);
        assertFalse(choose(text(R.string.menu_adjust_location)));
        // A fix 100 m wide is refused.
        fix(150, 120, 100);
        BalloonUiUtils.showLocationMenu(viewer, picture, AppState.INSTANCE.getCurLocation(), map);
        assertTrue(choose(text(R.string.menu_adjust_location)));
        assertEquals(text(R.string.message_adjust_location), message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(text(R.string.toast_location_not_accurate), ShadowToast.getTextOfLatestToast());
        // The same spot at 10 m accuracy is accepted, and a cross appears with an add button.
        fix(150, 120, 10);
        BalloonUiUtils.showLocationMenu(viewer, picture, AppState.INSTANCE.getCurLocation(), map);
        choose(text(R.string.menu_adjust_location));
        View add = viewer.findViewById(R.id.add_anchor);
        assertTrue(add.isShown());
        // The cross on a spot 860 px from the fix: way off.
        drag(picture, (float) ((picture.getCenterX() - 850) * picture.getZoom()), (float) ((picture.getCenterY() - 620) * picture.getZoom()));
        add.performClick();
        assertEquals(text(R.string.toast_the_location_you_adding_is_way_off), ShadowToast.getTextOfLatestToast());
        // 390 px off: asks first; no keeps the map as it is.
        drag(picture, (float) ((picture.getCenterX() - 450) * picture.getZoom()), (float) ((picture.getCenterY() - 370) * picture.getZoom()));
        add.performClick();
        assertEquals(text(R.string.message_this_location_seems_a_little_bit_off), message());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(5, map.getPointCount());
        // The cross where the fix is.
        drag(picture, (float) ((picture.getCenterX() - 150) * picture.getZoom()), (float) ((picture.getCenterY() - 120) * picture.getZoom()));
        add.performClick();
        assertEquals(text(R.string.toast_location_updated), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isShown());
        MapInfo saved = new MapInfo();
        saved.load(map.getMapFile());
        assertEquals(6, saved.getPointCount());
    }

    @Test
    public void j23_shareOwnMap() throws Exception {
        MapInfo map = pictureMap("Lake trail", new double[] {100, 100, lat(100), lon(100)}, new double[] {900, 150, lat(150), lon(900)},
                new double[] {500, 700, lat(700), lon(500)});
        MapInfoActivity info = Robolectric.buildActivity(MapInfoActivity.class, new Intent().putExtra("id", map.getMapId())).setup().get();
        // Not registered: the app asks to register first.
        command(info, text(R.string.select_share_your_map_with_all_sylatra_users));
        assertEquals(RegistrationPromptActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        assertTrue(info.isFinishing());

        logIn();
        // A fresh info screen is needed because the first one has finished.
        info = Robolectric.buildActivity(MapInfoActivity.class, new Intent().putExtra("id", map.getMapId())).setup().get();
        command(info, text(R.string.select_share_your_map_with_all_sylatra_users));
        assertEquals(text(R.string.message_map_share_confirm, "Lake trail"), message());
        press(DialogInterface.BUTTON_POSITIVE);
        // Three anchors only: a warning about the quality first.
        assertEquals(text(R.string.message_map_navigation_quality_low), message());
        press(DialogInterface.BUTTON_POSITIVE);
        // The upload is asynchronous, so the test waits for the toast that names the map.
        waitUntil(() -> text(R.string.toast_map_uploaded, "Lake trail").equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(map.isUploaded());
        // The server's store keeps the map under its id, with the name, the state value shown and
        // all three anchors.
        Store.MapEntry shared = server.store().maps.get(map.getId());
        assertEquals("Lake trail", shared.attrs.get("name"));
        assertEquals("H", shared.attrs.get("state"));
        assertEquals(3, shared.points.size());
        // The picture and its thumbnail are each uploaded as separate files named after the map
        // id.
        assertTrue(server.store().files.keySet().stream().anyMatch(f -> f.endsWith("map" + map.getId() + ".jpg")));
        assertTrue(server.store().files.keySet().stream().anyMatch(f -> f.endsWith("map" + map.getId() + ".thumb.jpg")));
    }

    /** The calibration rule: a fit from anchors, the way back from pixels, and an anchor's deviation. */
    @Test
    public void tileCache_fitRoundTripAndDeviation() throws Exception {
        TileCache two = new TileCache();
        two.add(anchor(100, 100, lat(100), lon(100)));
        two.add(anchor(900, 700, lat(700), lon(900)));
        MapInfo.MapPoint p = new MapInfo.MapPoint(0, 0);
        // Two anchors: rotation and scale only.
        assertTrue(two.project(lat(300), lon(600), p));
        assertEquals(600, p.x, 20);
        assertEquals(300, p.y, 20);

        MapInfo map = pictureMap("Valley", new double[] {0, 0, lat(0), lon(0)}, new double[] {1000, 0, lat(0), lon(1000)},
                new double[] {1000, 800, lat(800), lon(1000)}, new double[] {0, 800, lat(800), lon(0)}, new double[] {400, 300, lat(300), lon(400)});
        assertTrue(map.findNearest(lat(600), lon(700), p));
        assertEquals(700, p.x, 1);
        assertEquals(600, p.y, 1);
        // Row 900 lies below the 800-row picture, so no point is found.
        assertFalse(map.findNearest(lat(900), lon(700), p));
        Location back = new Location("");
        // isInside does the reverse, from pixels to ground; the 5e-5 degree tolerance is about 5
        // px.
        assertTrue(map.isInside(700, 600, back));
        assertEquals(lat(600), back.getLatitude(), 5e-5);
        assertEquals(lon(700), back.getLongitude(), 5e-5);

        // An anchor that sits exactly on the fitted ground deviates by zero.
        assertEquals(0, map.distanceRatio(anchor(700, 600, lat(600), lon(700))), 0.01);
        // 300, 400 px off on a 1000 x 800 picture: 500 / 1281.
        assertEquals(0.39, map.distanceRatio(anchor(400, 200, lat(600), lon(700))), 0.01);
        // Fewer than five anchors give no deviation at all.
        map.getPoints().remove(map.getPoints().get(4));
        assertEquals(0, map.distanceRatio(anchor(400, 200, lat(600), lon(700))), 0);
    }
}
