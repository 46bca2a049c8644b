package com.sylatra;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import replacement.server.ReplacementServer;

import static org.junit.Assert.assertTrue;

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
}
