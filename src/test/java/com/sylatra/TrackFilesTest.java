/*
 * Drives the track features end to end under Robolectric: GPX documents are built in memory,
 * written to the cache directory or served through content URIs, and imported, and then the track
 * list screen is worked by tapping rows, dialog items and buttons. Where the app starts another
 * activity for a result, the test builds that activity from the recorded intent, answers it, and
 * hands its result back with receiveResult, so those steps must run in that order. Asynchronous
 * work is awaited with waitUntil, and results are checked in the track files, toasts, singletons
 * such as TrackManager.instance, TrackingPrefs.instance and AppState.INSTANCE, and the fake
 * server's store.
 */
package com.sylatra;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import replacement.server.Store;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Renaming and deleting tracks, export to KML/GPX files, sending and sharing a
 * track, GPX import, tracking settings, track statistics, photos during a track and the tracks
 * web portal session.
 */
public class TrackFilesTest extends AppTest {

    /** A GPX document with one track through the {lat, lon, ele} points, one a minute. */
    private static String gpx(String name, long start, double[]... points) {
        // The name goes into the XML as given, without escaping, so test names must not contain
        // markup characters.
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>" + name + "</name><trkseg>");
        for (int i = 0; i < points.length; i++) {
            // Locale.US keeps a dot as the decimal separator whatever the default locale is.
            // Coordinates keep six decimals and elevation is rounded to whole metres; point i is
            // timed at start plus i minutes.
            s.append(String.format(Locale.US, "<trkpt lat=\"%.6f\" lon=\"%.6f\"><ele>%.0f</ele><time>%s</time></trkpt>",
                    points[i][0], points[i][1], points[i][2], TrackExporter.formatTimestamp(start + i * 60000L)));
        }
        return s.append("</trkseg></trk></gpx>").toString();
    }

    /** n points walking north-east from lat, lon. */
    private static String gpx(String name, double lat, double lon, int n, long start) {
        double[][] points = new double[n][];
        // Each step adds 0.0005 degrees to both latitude and longitude and 10 m to the elevation.
        // With n = 8 from 46.5, 8.0, the last point is 46.5035, 8.0035 at 1070 m, which is the KML
        // coordinate checked in the export test.
        for (int i = 0; i < n; i++) points[i] = new double[] {lat + i * 0.0005, lon + i * 0.0005, 1000 + 10 * i};
        return gpx(name, start, points);
    }

    private static File file(String name, String content) throws Exception {
        // The file sits in the app's cache directory and is overwritten if a file of that name
        // already exists.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    /** A track made as the app makes it from a GPX file. */
    private static Track importTrack(String fileName, String name, int points, long start) throws Exception {
        // The n -> true filter accepts every track, and only the first track of the document is
        // returned.
        return GpxImporter.importFile(file(fileName, gpx(name, 46.5, 8.0, points, start)), n -> true).get(0);
    }

    /** The options menu as the action bar shows it. */
    private static Menu menu(Activity a) {
        // The menu is read from the appcompat action bar toolbar, so items show the enabled state
        // the screen has set.
        return ((Toolbar) a.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    private static ListView list(Activity a) {
        return a.findViewById(android.R.id.list);
    }

    private static String text(View v) {
        // TextView is tested first, so subclasses such as EditText and Button give their own text
        // instead of being searched as groups.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder s = new StringBuilder();
        // Leaves that are neither text views nor groups add an empty string; children are joined
        // with spaces, so a label split across two views can still match.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(text(((ViewGroup) v).getChildAt(i))).append(' ');
        return s.toString();
    }

    /** The position of the row showing label, or -1. */
    private static int row(ListView list, String label) {
        // Each row is inflated afresh with a null convertView, so rows that are scrolled out of
        // view are still found.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The match is a case-sensitive substring and the first matching row wins, so "Lake
            // loop" does not match a row showing "Morning lake loop".
            if (text(list.getAdapter().getView(i, null, list)).contains(label)) return i;
        }
        return -1;
    }

    /** Taps the row showing label in a list (a track list or the latest dialog's list). */
    private static void tap(ListView list, String label) {
        int i = row(list, label);
        assertTrue("no row " + label, i >= 0);
        // The click passes a freshly built row view, the position and the adapter's item id, as a
        // real list click would.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
    }

    /** Waits for a toast starting with this text. */
    private static void toast(String text) throws Exception {
        try {
            // String.valueOf turns a missing toast into "null", so the check fails rather than
            // throwing. A match by prefix lets toasts that append details pass.
            waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(text));
        } catch (AssertionError e) {
            // This assertion turns a timeout into a failure message that shows the expected text
            // next to the actual toast.
            assertEquals(text, ShadowToast.getTextOfLatestToast());
        }
    }

    private static AlertDialog dialog() {
        // The cast expects an appcompat AlertDialog; any other dialog as the latest one would
        // throw ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(String item) {
        tap(dialog().getListView(), item);
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        // Idling the main looper runs the work the click posted, such as dismissing the dialog and
        // its listener, before the caller checks anything.
        ShadowLooper.idleMainLooper();
    }

    private static TrackingActivity trackList(int count) throws Exception {
        // setup() takes the activity through create, start and resume; the track list fills
        // asynchronously, so the caller gives the number of rows to wait for.
        TrackingActivity a = Robolectric.buildActivity(TrackingActivity.class).setup().get();
        waitUntil(() -> list(a).getAdapter().getCount() == count);
        return a;
    }

    @Test
    public void j33_renameDeleteTracks() throws Exception {
        // Two tracks with different start times, so both rows are present and each can be told
        // apart by its label.
        Track first = importTrack("first.gpx", "Lake loop", 5, 1600000000000L);
        importTrack("second.gpx", "Ridge walk", 5, 1500000000000L);
        TrackingActivity a = trackList(2);
        // Delete all is checked as enabled while tracks exist so that its disabled state at the
        // end is a change.
        assertTrue(menu(a).findItem(R.id.delete_all).isEnabled());

        // rename: an empty name is ignored, a new one is stored in the track's file
        tap(list(a), "Lake loop");
        choose(a.getString(R.string.select_change_track_name));
        EditText name = dialog().findViewById(R.id.track_name);
        // An empty name is submitted first; the track's name must stay unchanged.
        name.setText("");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Lake loop", first.name);
        tap(list(a), "Lake loop");
        choose(a.getString(R.string.select_change_track_name));
        name = dialog().findViewById(R.id.track_name);
        name.setText("Morning lake loop");
        press(AlertDialog.BUTTON_POSITIVE);
        // The new name is read back from the track's own database file instead of the list,
        // showing that the rename was persisted.
        TrackDatabase db = new TrackDatabase(first.getFile());
        db.openDatabase();
        assertEquals("Morning lake loop", db.readTrackInfo().name);
        db.close();
        // The list refreshes asynchronously, so the new label is waited for.
        waitUntil(() -> row(list(a), "Morning lake loop") >= 0);

        // delete one after confirming
        tap(list(a), "Ridge walk");
        choose(a.getString(R.string.select_delete_track));
        press(AlertDialog.BUTTON_POSITIVE);
        // The confirming button press on the delete dialog removes only the tapped track, leaving
        // one row.
        waitUntil(() -> list(a).getAdapter().getCount() == 1);

        // delete all after confirming; then export all and delete all are disabled
        shadowOf(a).clickMenuItem(R.id.delete_all);
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> list(a).getAdapter().getCount() == 0);
        // After delete all, the first track's file is gone and no .db file remains in the tracks
        // data directory.
        assertFalse(first.getFile().exists());
        assertEquals(0, AppDirectories.INSTANCE.getTracksDataDir().listFiles((d, n) -> n.endsWith(".db")).length);
        assertFalse(menu(a).findItem(R.id.delete_all).isEnabled());
        // With no tracks left, both the export-all and delete-all menu items are disabled.
        assertFalse(menu(a).findItem(R.id.export_all).isEnabled());
    }

    /** Exports the track through the track menu, the format dialog and the save-as screen to dest. */
    private static Intent export(TrackingActivity a, String track, String format, File dest) {
        // The track menu, then the format list, are dialogs chosen by label; the order of the
        // three calls follows the screens.
        tap(list(a), track);
        choose(a.getString(R.string.select_export_to_file));
        choose(format);
        // The tracking screen starts the export activity for a result; its recorded intent is used
        // to build that activity here.
        Intent save = shadowOf(a).getNextStartedActivityForResult().intent;
        TrackExportActivity e = Robolectric.buildActivity(TrackExportActivity.class, save).setup().get();
        Intent create = shadowOf(e).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The create-document request is answered with a plain file URI for dest, standing where
        // the system's document picker would answer.
        shadowOf(e).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dest)));
        assertTrue(e.isFinishing());
        // The export activity's result code and data are handed back to the tracking screen,
        // completing the round trip.
        shadowOf(a).receiveResult(save, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
        return create;
    }

    /** A track exported to GPX and KML, and the GPX imported back. */
    @Test
    public void j34_exportTrackToFiles() throws Exception {
        // Point times start here, so the export title and KML begin time derive from this value.
        long start = 1600000000000L;
        // A waypoint named Hut at start plus 150000 ms, two and a half minutes in, is inserted
        // before the track so that export and re-import carry it.
        String doc = gpx("Lake loop", 46.5, 8.0, 8, start).replace("<trk>",
                "<wpt lat=\"46.501\" lon=\"8.001\"><ele>1020</ele><time>" + TrackExporter.formatTimestamp(start + 150000) + "</time><name>Hut</name></wpt><trk>");
        Track track = GpxImporter.importFile(file("lake.gpx", doc), n -> true).get(0);
        TrackingActivity a = trackList(1);

        File gpx = new File(a.getCacheDir(), "export.gpx");
        Intent create = export(a, "Lake loop", a.getString(R.string.select_track_export_format_gpx), gpx);
        // SimpleDateFormat uses the default time zone, so the expected title is formatted the same
        // way as the app's file name, followed by the track name.
        String title = new java.text.SimpleDateFormat("yyyy-MM-dd HH.mm", Locale.US).format(start) + ", Lake loop";
        assertEquals(title + ".gpx", create.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("application/gpx+xml", create.getType());
        // The first export must end with the exported toast.
        toast(a.getString(R.string.toast_track_exported));

        File kml = new File(a.getCacheDir(), "export.kml");
        create = export(a, "Lake loop", a.getString(R.string.select_track_export_format_kml), kml);
        assertEquals(title + ".kml", create.getStringExtra(Intent.EXTRA_TITLE));
        // The toast check looks at the latest toast, so it is reset here; otherwise the toast from
        // the GPX export would satisfy the check at once.
        ShadowToast.reset();
        toast(a.getString(R.string.toast_track_exported));
        String k = new String(java.nio.file.Files.readAllBytes(kml.toPath()), StandardCharsets.UTF_8);
        // Splitting on the coordinate tag gives one more piece than there are tags, so the count
        // minus one must equal the track's point count.
        assertEquals(track.getPoints().size(), k.split("<gx:coord>").length - 1);
        // KML writes longitude before latitude, so the last of the eight points, 46.5035 north and
        // 8.0035 east, appears as "8.0035 46.5035".
        assertTrue(k.contains("<gx:coord>8.0035 46.5035</gx:coord>"));
        assertTrue(k.contains("Hut"));
        assertTrue(k.contains("<begin>" + TrackExporter.formatTimestamp(start) + "</begin>"));

        // all tracks into a folder the user picks (no documents provider runs under Robolectric,
        // so the picked folder is handed on as a plain folder)
        shadowOf(a).clickMenuItem(R.id.export_all);
        // Export all first asks for a folder through the open-document-tree picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        File folder = new File(a.getCacheDir(), "Tracks");
        folder.mkdirs();
        // The picked folder is passed straight to exportToDocument as a file-backed DocumentFile,
        // then the format is chosen in the dialog that follows.
        TrackDialogs.exportToDocument(a, androidx.documentfile.provider.DocumentFile.fromFile(folder));
        choose(a.getString(R.string.select_track_export_format_kml));
        toast(a.getString(R.string.toast_saved_to, "Tracks"));
        // (a plain folder adds the type's extension to the name the app gives, a provider does not)
        File[] saved = folder.listFiles();
        // Only the one track exists, so exactly one file is expected in the folder.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith(title + ".kml"));
        // The folder export must write the same KML bytes as the single-track export.
        assertEquals(k, new String(java.nio.file.Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8));

        // the GPX file imported back gives the same track
        shadowOf(a).clickMenuItem(R.id.import_all);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // The GPX exported earlier is picked as the file to import.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gpx)));
        waitUntil(() -> list(a).getAdapter().getCount() == 2);
        // The imported track's database is named after the source file plus ".db", so export.gpx
        // becomes export.gpx.db in the tracks data directory.
        Track back = TrackManager.instance.getTracks().findByFile(new File(AppDirectories.INSTANCE.getTracksDataDir(), "export.gpx.db"));
        assertEquals("Lake loop", back.name);
        String g = new String(java.nio.file.Files.readAllBytes(gpx.toPath()), StandardCharsets.UTF_8);
        // The point count is taken from the exported file by counting "<trkpt " occurrences, minus
        // one for the leading piece.
        assertEquals(g.split("<trkpt ").length - 1, back.getPointCount());
        // The waypoint's name is written as CDATA in the GPX export.
        assertTrue(g.contains("<![CDATA[Hut]]>"));
        assertEquals(track.startTime, back.startTime);
        assertEquals(track.endTime, back.endTime);
        // Distance is allowed one metre of difference after the round trip through rounded
        // coordinates.
        assertEquals(track.distance, back.distance, 1);
        // The Hut waypoint comes back as an event of type 1 with its title intact.
        assertEquals("Hut", back.getEvents().stream().filter(e -> e.type == 1).findFirst().get().title);

        // mistake: a place that cannot be written to gives an error, not "exported"
        ShadowToast.reset();
        // The destination lies in a folder that does not exist, so writing must fail.
        export(a, "Lake loop", a.getString(R.string.select_track_export_format_gpx), new File(a.getCacheDir(), "missing/x.gpx"));
        // Toasts were reset above, so any toast seen here comes from this export, and it must not
        // be the success text.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(a.getString(R.string.toast_track_exported).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static Intent sent(Activity a) throws Exception {
        // The share flow starts its activity asynchronously, so the test waits until one is
        // recorded before taking it.
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The app wraps its send intent in a chooser; the wrapped intent is returned for checking.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void j35_sendAndShareTrack() throws Exception {
        importTrack("lake.gpx", "Lake loop", 8, 1600000000000L);
        TrackingActivity a = trackList(1);

        // send the file: written as GPX beside the tracks and attached through the file provider
        tap(list(a), "Lake loop");
        choose(a.getString(R.string.select_send_track));
        choose(a.getString(R.string.select_track_export_format_gpx));
        Intent send = sent(a);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/gpx+xml", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The attachment is served by the app's own content authority, and its path ends with the
        // export name, ", Lake loop.gpx".
        assertEquals("com.sylatra", stream.getAuthority());
        assertTrue(stream.getPath().endsWith(", Lake loop.gpx"));
        // The attached document is read back through the content resolver, the way a receiving app
        // would read it.
        String g = FileUtils.readAll(a.getContentResolver().openInputStream(stream));
        assertTrue(g.contains("<![CDATA[Lake loop]]>"));

        // share a link: the GPX file goes to the tracks portal, the link names it
        tap(list(a), "Lake loop");
        choose(a.getString(R.string.select_share_track));
        send = sent(a);
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The portal id is the text after "track=", which is six characters long, so the link must
        // end with the id.
        String id = text.substring(text.indexOf("track=") + 6).trim();
        assertTrue(text.contains("Lake loop"));
        // The portal's stored copy must equal the GPX file that was sent by the first flow.
        assertEquals(g, new String(server.store().files.get("/tracks/" + id), StandardCharsets.UTF_8));

        // mistake: the portal refuses the upload; an error shows and nothing is shared
        String portal = System.getProperty("sylatra.portal");
        System.setProperty("sylatra.portal", portal + "/closed");
        try {
            tap(list(a), "Lake loop");
            choose(a.getString(R.string.select_share_track));
            toast("Bad response 404");
            // After the refusal, no chooser may have been started.
            assertEquals(null, shadowOf(a).getNextStartedActivity());
        } finally {
            // The address is restored in finally so that a failure here does not break later tests
            // that use the portal.
            System.setProperty("sylatra.portal", portal);
        }
    }

    @Test
    public void j36_importGpxTracks() throws Exception {
        TrackingActivity a = trackList(0);
        shadowOf(a).clickMenuItem(R.id.import_all);
        // Import asks the system picker for documents and allows several to be chosen at once.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Uri walk = picked("walk", gpx("Walk", 46.5, 8.0, 6, 1600000000000L));
        Uri ride = picked("ride", gpx("Ride", 47.0, 9.0, 4, 1600100000000L));
        Intent data = new Intent();
        // Two picks arrive as ClipData items, as the picker returns a multiple selection; the clip
        // label is empty.
        data.setClipData(android.content.ClipData.newRawUri("", walk));
        data.getClipData().addItem(new android.content.ClipData.Item(ride));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, data);
        waitUntil(() -> list(a).getAdapter().getCount() == 2);
        // The toast uses the plural resource with a count of two.
        assertEquals(a.getResources().getQuantityString(R.plurals.toast_n_tracks_imported, 2, 2), ShadowToast.getTextOfLatestToast());

        // mistakes: a file that is not GPX, a GPX file without tracks
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked("bad", "<gpx><trk><trkseg><trkpt lat=\"x\"")));
        toast(a.getString(R.string.error_track_parse_failed));
        // A GPX holding only a waypoint has no tracks to import.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked("empty", "<gpx><wpt lat=\"1\" lon=\"2\"/></gpx>")));
        toast(a.getString(R.string.toast_no_tracks_imported));
        // Neither failed import may add rows.
        assertEquals(2, list(a).getAdapter().getCount());

        // a GPX file opened from another app is imported and shown on the map
        MapRepository.INSTANCE.setActiveMap("online");
        Uri shared = picked("shared", gpx("Shared hike", 46.6, 8.1, 5, 1600200000000L));
        // Opening a GPX URI with ACTION_VIEW on the map screen imports it, as another app handing
        // over the file would.
        MapViewActivity m = Robolectric.buildActivity(MapViewActivity.class, new Intent(Intent.ACTION_VIEW, shared)).setup().get();
        toast(a.getResources().getQuantityString(R.plurals.toast_n_tracks_imported, 1, 1));
        // The imported track is the one most recently stopped, which is how the map screen gets it
        // to show.
        waitUntil(() -> TrackManager.instance.getLastStoppedTrack() != null);
        assertEquals("Shared hike", TrackManager.instance.getLastStoppedTrack().name);
        assertEquals(3, TrackManager.instance.getTracks().size());
        // The five points run from latitude 46.6 to 46.602 in steps of 0.0005, so 46.601 is their
        // midpoint, and the map must come within 0.01 of it.
        waitUntil(() -> Math.abs(googleView(m.getWindow().getDecorView()).getMap().e().target.latitude - 46.601) < 0.01);
    }

    /** GpxImporter: times with fractions and zones, segments, the document name, a second import. */
    @Test
    public void gpxImportRules() throws Exception {
        // Each point uses a different time form: fraction with a positive offset, UTC, negative
        // offset, and no zone; the first point also carries a heart-rate extension, and the track
        // has two segments.
        String doc = "<gpx><metadata><name>Day out</name></metadata><trk><trkseg>"
                + "<trkpt lat=\"46.5\" lon=\"8\"><time>2020-09-13T14:26:40.250+02:00</time></trkpt>"
                + "<trkpt lat=\"46.501\" lon=\"8\"><time>2020-09-13T12:27:40Z</time><extensions><gpxtpx:hr>120</gpxtpx:hr></extensions></trkpt>"
                + "</trkseg><trkseg>"
                + "<trkpt lat=\"46.51\" lon=\"8\"><time>2020-09-13T07:58:40-05:30</time></trkpt>"
                + "<trkpt lat=\"46.511\" lon=\"8\"><time>2020-09-13T13:39:40</time></trkpt>"
                + "</trkseg></trk></gpx>";
        File f = file("day.gpx", doc);
        Track t = GpxImporter.importFile(f, n -> true).get(0);
        // The track has no name of its own, so the name in the metadata is used.
        assertEquals("Day out", t.name);
        java.util.List<TrackPoint> p = t.getPoints();
        // With the +02:00 offset removed, the first time is 12:26:40.250 UTC, which is
        // 1600000000250 ms, so fractions of a second are kept.
        assertEquals(1600000000250L, p.get(0).getTime());
        // The second point is 12:27:40 UTC, one minute after the first, giving 1600000060000.
        assertEquals(1600000060000L, p.get(1).getTime());
        assertEquals(120, p.get(1).heartRate);
        // The -05:30 offset adds five and a half hours: 07:58:40 becomes 13:28:40 UTC, 3720 s
        // after the first point.
        assertEquals(1600003720000L, p.get(2).getTime());
        assertTrue(p.get(2) instanceof GpsLocation);
        // The last point has no zone and comes out as 13:39:40 UTC, 4380 s after the first, so a
        // zoneless time is read as UTC, and the track's end is that time.
        assertEquals(1600004380000L, t.endTime);
        // the gap between the segments is not walked
        assertEquals(2 * 111.2, t.distance, 1);

        // A second import of the same file must be refused with the already-exists message from
        // ServerException.
        try {
            GpxImporter.importFile(f, n -> true);
            fail();
        } catch (ServerException e) {
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_track_already_exists), e.getMessage());
        }
    }

    @Test
    public void j37_trackingSettings() throws Exception {
        TrackingActivity t = trackList(0);
        shadowOf(t).clickMenuItem(R.id.tracking_settings);
        // The settings screen is built from the intent the track list started.
        TrackingSettingsActivity a = Robolectric.buildActivity(TrackingSettingsActivity.class, shadowOf(t).getNextStartedActivity()).setup().get();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.settings_container);

        // the distance between points, picked from its list
        Preference distance = f.findPreference("update_track_distance");
        // Clicking a list preference opens a dialog, so the looper is idled before an item is
        // chosen and again afterwards to apply it.
        distance.performClick();
        ShadowLooper.idleMainLooper();
        choose("10 meters");
        ShadowLooper.idleMainLooper();
        assertEquals(10, TrackingPrefs.instance.getTrackDistance());
        // The summary shows the chosen entry's label.
        assertEquals("10 meters", distance.getSummary().toString());

        // autostop at location 1, a point entered on the map of SelectPlaceActivity
        f.findPreference("1").performClick();
        // The autostop preference, keyed "1", starts the place picker for a result.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        SelectPlaceActivity p = Robolectric.buildActivity(SelectPlaceActivity.class, pick).setup().get();
        // The location menu item opens a dialog for typing latitude and longitude.
        shadowOf(p).clickMenuItem(R.id.location);
        ShadowLooper.idleMainLooper();
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.lat)).setText("91");      // mistake: beyond the map's latitudes
        ((EditText) d.findViewById(R.id.lon)).setText("8.25");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A latitude of 91 is refused with a toast and the dialog stays open, so it can be
        // corrected in place.
        assertEquals(p.getString(R.string.toast_invalid_lat), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        ((EditText) d.findViewById(R.id.lat)).setText("46.5");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(d.isShowing());
        p.findViewById(R.id.select).performClick();
        assertTrue(p.isFinishing());
        // The picker's result is handed back to the settings screen, which stores the point in
        // TrackingPrefs.
        shadowOf(a).receiveResult(pick, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        assertEquals(46.5, TrackingPrefs.instance.getAutostopLocation1().getLatitude(), 1e-4);
        assertEquals(8.25, TrackingPrefs.instance.getAutostopLocation1().getLongitude(), 1e-4);
        assertTrue(f.findPreference("1").getSummary().toString().startsWith("46.5"));

        // show photos: a denied media permission leaves the box unchecked
        CheckBoxPreference photos = null;
        // The photos box is found by its title among the top-level preferences of the screen.
        for (int i = 0; i < f.getPreferenceScreen().getPreferenceCount(); i++)
            if (a.getString(R.string.pref_title_track_show_photos).equals(String.valueOf(f.getPreferenceScreen().getPreference(i).getTitle())))
                photos = (CheckBoxPreference) f.getPreferenceScreen().getPreference(i);
        photos.performClick();
        ShadowLooper.idleMainLooper();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Checking the box asks for the media permission held in CameraPhotoLoadTask.
        assertEquals(CameraPhotoLoadTask.storagePermission, asked.requestedPermissions[0]);
        // -1 is PackageManager.PERMISSION_DENIED; the denial must leave the box unchecked.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1});
        ShadowLooper.idleMainLooper();
        assertFalse(photos.isChecked());
        // turned off before, then granted: the setting is on again
        AppState.INSTANCE.getUserInfo().setTrackingShowPhotos(false);
        photos.performClick();
        ShadowLooper.idleMainLooper();
        asked = shadowOf(a).getLastRequestedPermission();
        // 0 is PackageManager.PERMISSION_GRANTED.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0});
        ShadowLooper.idleMainLooper();
        assertTrue(AppState.INSTANCE.getUserInfo().isTrackingShowPhotos());
    }

    /**
     * Adds a way to the fake server's OSM data with one tag and a name; only latitude and
     * longitude of each node are copied, and elevation is dropped.
     */
    private static void osmWay(long id, String key, String value, String name, double[][] nodes) {
        Store.OsmWay w = new Store.OsmWay();
        w.id = id;
        w.tags.put(key, value);
        w.tags.put("name", name);
        for (double[] n : nodes) w.nodes.add(new double[] {n[0], n[1]});
        server.store().osmWays.add(w);
    }

    /** Installs a ski map from the server catalogue, as the map details screen does. */
    private static void installSkiMap(String name, double lat, double lon) throws Exception {
        // A new entry in the fake server's map catalogue, sized 600 by 400, centred on the given
        // point.
        Store.MapEntry m = server.store().newMap();
        m.attrs.put("name", name);
        m.attrs.put("lat", Double.toString(lat));
        m.attrs.put("lon", Double.toString(lon));
        m.attrs.put("sizex", "600");
        m.attrs.put("sizey", "400");
        m.attrs.put("mt", "1");
        ServerMapsActivity c = Robolectric.buildActivity(ServerMapsActivity.class).setup().get();
        // The catalogue loads asynchronously; the first row is then clicked, with no view passed.
        waitUntil(() -> list(c).getAdapter().getCount() > 0);
        list(c).performItemClick(null, 0, 0);
        // The details screen is built from the intent the catalogue screen started.
        MapInfoActivity i = Robolectric.buildActivity(MapInfoActivity.class, shadowOf(c).getNextStartedActivity()).setup().get();
        tap(i.findViewById(R.id.commands), i.getString(R.string.select_install_map));
        // The install is asynchronous, so the toast naming the map is what the test waits for.
        toast(i.getString(R.string.toast_map_installed, name));
    }

    @Test
    public void j38_trackStatistics() throws Exception {
        // up a chair lift, then down a piste
        double[][] up = new double[10][], down = new double[10][];
        // The way up runs north from 46.500 to 46.509 at longitude 8.000, climbing 40 m per point
        // from 1500 to 1860 m; the way down runs back south at 8.002 from 1860 to 1500 m.
        for (int i = 0; i < 10; i++) {
            up[i] = new double[] {46.500 + i * 0.001, 8.000, 1500 + 40 * i};
            down[i] = new double[] {46.509 - i * 0.001, 8.002, 1860 - 40 * i};
        }
        osmWay(1, "aerialway", "chair_lift", "Summit Express", up);
        osmWay(2, "piste:type", "downhill", "Blue Valley", down);
        // The track is the way up followed by the way down, twenty points one minute apart.
        double[][] all = java.util.stream.Stream.concat(java.util.Arrays.stream(up), java.util.Arrays.stream(down)).toArray(double[][]::new);
        Track track = GpxImporter.importFile(file("ski.gpx", gpx("Ski day", 1600000000000L, all)), n -> true).get(0);
        // The map is centred at 46.505, 8.001, between the two ways.
        installSkiMap("Snow Peak", 46.505, 8.001);

        TrackingActivity t = trackList(1);
        tap(list(t), "Ski day");
        choose(t.getString(R.string.select_track_stats));
        TrackStatsActivity a = Robolectric.buildActivity(TrackStatsActivity.class, shadowOf(t).getNextStartedActivity()).setup().get();
        // Either outcome ends the wait: the progress view hides after loading, or the screen
        // finishes.
        waitUntil(() -> a.findViewById(R.id.progress_view).getVisibility() == View.GONE || a.isFinishing());
        assertFalse(a.isFinishing());
        assertEquals("file:///android_asset/track_analysis.html", shadowOf((android.webkit.WebView) a.findViewById(R.id.web_view)).getLastLoadedUrl());
        // the lift ride and the run are told apart with the OSM data, and kept beside the track
        SkiTrackStats stats = new SkiTrackStats();
        // The statistics are read back from the file kept beside the track.
        stats.load(track.getStatsFile(), "");
        assertEquals("Summit Express", stats.lifts.get(0).name);
        // The lift was ridden once, and there is a single run.
        assertEquals(1, stats.lifts.get(0).count);
        assertEquals("Blue Valley", stats.runs.get(0).name);
        assertEquals(1, stats.runs.size());

        // mistake: a track of one point has no statistics
        Track single = importTrack("one.gpx", "Single", 1, 1600000000000L);
        // The statistics screen is opened directly with the file and name extras, without the
        // track menu.
        TrackStatsActivity b = Robolectric.buildActivity(TrackStatsActivity.class, new Intent(t, TrackStatsActivity.class)
                .putExtra("file", single.getFile().getAbsolutePath()).putExtra("name", single.name)).setup().get();
        // One point gives no statistics: an empty-track toast and the screen closes.
        toast(b.getString(R.string.toast_track_empty));
        assertTrue(b.isFinishing());
    }

    /**
     * Searches the view tree depth first and returns the first ActivityMapView, or null when there
     * is none.
     */
    private static ActivityMapView googleView(View v) {
        if (v instanceof ActivityMapView) return (ActivityMapView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ActivityMapView found = googleView(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void j39_photosDuringTrack() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted up front so that starting a track does not stop for that
        // permission.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        MapRepository.INSTANCE.setActiveMap("online");
        ActivityController<MapViewActivity> c = Robolectric.buildActivity(MapViewActivity.class).setup();
        MapViewActivity m = c.get();

        // starting a track asks whether photos go on it; yes asks for the media permission
        m.onMenuItemSelected(R.id.start_tracking);
        // Tracking starts at once; the photos question is asked in a dialog afterwards.
        assertTrue(TrackManager.instance.isTracking());
        assertEquals(m.getString(R.string.track_photos_question), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(m).getLastRequestedPermission();
        // The media permission request is made with request code 48, and the answers below use the
        // same code.
        assertEquals(48, asked.requestCode);
        shadowOf(app).grantPermissions(CameraPhotoLoadTask.storagePermission);
        // The grant is recorded in the shadow application before the result arrives, so a later
        // check of the permission agrees with it.
        m.onRequestPermissionsResult(48, asked.requestedPermissions, new int[] {0});
        c.pause().resume();   // the system's permission dialog covered the map

        // a photo taken while recording goes on the map where the user is
        Location here = new Location("gps");
        here.setLatitude(46.52);
        here.setLongitude(8.03);
        here.setTime(System.currentTimeMillis());
        // The current location is set in AppState so that a photo taken now is placed there.
        AppState.INSTANCE.updateCurLocation(here);
        // the camera's new image in the media store, which announces it
        android.content.ContentValues shot = new android.content.ContentValues();
        shot.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_0007.jpg");
        shot.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        shot.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera/");
        // the media store's bucket is the hash of the camera folder; the app fixed that folder when
        // it first ran in this JVM, and Robolectric gives each test its own storage directory
        java.lang.reflect.Field folder = CameraPhotoLoadTask.class.getDeclaredField("cameraDirectory");
        folder.setAccessible(true);
        // The bucket id is the hash of the lower-cased camera folder, read from
        // CameraPhotoLoadTask's private field by reflection, because the folder is fixed for the
        // whole JVM.
        shot.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(((String) folder.get(null)).toLowerCase().hashCode()));
        shot.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        shot.put(MediaStore.Images.Media.ORIENTATION, 0);
        Uri image = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shot);
        // Inserting alone does not tell observers; the change is announced explicitly.
        app.getContentResolver().notifyChange(image, null);
        v3.GoogleMapHandle map = googleView(m.getWindow().getDecorView()).getMap();
        // The marker appears asynchronously at the user's position, 46.52, 8.03.
        waitUntil(() -> map.markers.stream().anyMatch(k -> k.position.latitude == 46.52 && k.position.longitude == 8.03));
        x3.Marker photo = map.markers.stream().filter(k -> k.position.latitude == 46.52).findFirst().get();
        map.infoWindowClickListener.onInfoWindowClick(photo);
        Intent view = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Clicking the marker's info window opens the same media store image, compared by its id.
        assertEquals(ContentUris.parseId(image), ContentUris.parseId(view.getData()));

        // mistake: the media permission is refused at the next start, which turns track photos off
        m.onMenuItemSelected(R.id.stop_tracking);
        // Tracking is stopped so that the next start asks the photos question again.
        assertFalse(TrackManager.instance.isTracking());
        shadowOf(app).denyPermissions(CameraPhotoLoadTask.storagePermission);
        m.onMenuItemSelected(R.id.start_tracking);
        ShadowLooper.idleMainLooper();
        asked = shadowOf(m).getLastRequestedPermission();
        // The denial, -1, arrives for request code 48 and turns the track photos setting off.
        m.onRequestPermissionsResult(48, asked.requestedPermissions, new int[] {-1});
        assertFalse(AppState.INSTANCE.getUserInfo().isTrackingShowPhotos());
    }

    /** Runs the service the app last started, as the system would. */
    private static void runStartedService(Class<? extends android.app.Service> type) {
        // Takes the next service intent the app started and checks that it is for the expected
        // class.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The service is created and sent one start command, with flags 0 and start id 1.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    @Test
    public void j40_webSession() throws Exception {
        importTrack("lake.gpx", "Lake loop", 5, 1600000000000L);
        // A session is opened on the fake portal; its id is what the connect link carries.
        Store.PortalSession portal = server.openPortalSession();

        // the portal's QR code link opens the web session screen, which connects and sends the track list
        WebSessionActivity w = Robolectric.buildActivity(WebSessionActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.tracks-portal.example/mytracks/connect?session_id=" + portal.id))).setup().get();
        // The connect screen starts the session service, which must be run by hand here.
        runStartedService(WebSessionService.class);
        // The session counts as connected once the portal has the track list and the manager holds
        // the session.
        waitUntil(() -> portal.tracksXml != null && WebSessionManager.INSTANCE.hasSession());
        assertTrue(portal.connected);
        assertEquals(portal.id, WebSessionManager.INSTANCE.getSessionId());
        assertTrue(new String(portal.tracksXml, StandardCharsets.UTF_8).contains("Lake loop"));
        // The debug output logs each step; the track list send must report OK.
        waitUntil(() -> ((TextView) w.findViewById(R.id.debug_output)).getText().toString().contains("sending track list... OK"));
        assertEquals(View.VISIBLE, w.findViewById(R.id.disconnect).getVisibility());

        // the track list shows the connection and checks it with the portal
        TrackingActivity t = trackList(1);
        TextView status = t.findViewById(R.id.web_session_info);
        // A new track list screen shows the live connection and a disconnect button.
        assertEquals(t.getString(R.string.web_connected), status.getText().toString());
        assertEquals(View.VISIBLE, t.findViewById(R.id.disconnect).getVisibility());

        // disconnect from the track list
        t.findViewById(R.id.disconnect).performClick();
        // Disconnect starts the session service again, which must be run for the portal to see the
        // abort.
        runStartedService(WebSessionService.class);
        waitUntil(() -> portal.aborted && !WebSessionManager.INSTANCE.hasSession());
        waitUntil(() -> t.findViewById(R.id.disconnect).getVisibility() == View.GONE);
        // Once disconnected, the status returns to the connect instruction.
        assertEquals(t.getString(R.string.web_connect_instruction), status.getText().toString());

        // mistake: a push to refresh a session that is not the phone's gets it disconnected, not synced
        Store.PortalSession other = server.openPortalSession();
        com.google.firebase.messaging.FirebaseMessaging.l().deliver(t, "portal",
                java.util.Collections.singletonMap("websession", "session=" + other.id + "&action=refresh&version=3"));
        // The push is handled by the messaging service, which then starts the session service;
        // both are run in that order.
        runStartedService(FcmService.class);
        runStartedService(WebSessionService.class);
        // The foreign session is aborted, receives no track list, and the phone stays without a
        // session.
        waitUntil(() -> other.aborted);
        assertEquals(null, other.tracksXml);
        assertFalse(WebSessionManager.INSTANCE.hasSession());
    }

    private static Uri picked(String id, String content) {
        // A content URI under the external storage documents authority, as the system picker
        // returns.
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/" + id);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        return uri;
    }
}
