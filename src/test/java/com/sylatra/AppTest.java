package com.sylatra;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import replacement.server.ReplacementServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the replacement server runs for each test class and the app's host
 * settings point at it before Robolectric creates MapApp from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static ReplacementServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ReplacementServer.startForApp();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds; background tasks run on their own threads
     * and post their results to it.
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Taps the row with this label in the latest action menu. */
    static void pick(int label) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String text = list.getContext().getString(label);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail("no menu item " + text);
    }

    /** The activity the screen started last; permission requests are skipped. */
    static Intent lastStarted(Activity activity) {
        Intent last = null;
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) last = i;
        }
        return last;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
