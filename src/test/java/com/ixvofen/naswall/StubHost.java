/*
 * Shared set-up for the Robolectric tests and the start. start wires requests to a stub ad server
 * and a stub ad-id service, and waitFor lets asynchronous callbacks arrive.
 */
package com.ixvofen.naswall;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import adstub.AdServerStub;
import adstub.AdvertisingIdServiceStub;

/** The host's part for the start and the tests: the stand-ins, and waiting for worker threads. */
public final class StubHost {

    /**
     * Starts the ad-server stand-in, points "ads.server" at it and registers the ad-id service. It
     * also gives the device an ANDROID_ID, which every real device has and Robolectric's lacks.
     */
    public static AdServerStub start(String dataPath, String advertisingId, boolean isLimitAdTracking) throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        AdServerStub server = new AdServerStub(dataPath);
        // Must run before any request reads the property; every later request in the JVM goes to
        // this server until another start changes it.
        System.setProperty("ads.server", server.getAddress());
        AdvertisingIdServiceStub.register(RuntimeEnvironment.getApplication(), advertisingId, isLimitAdTracking);
        return server;
    }

    /** Runs the main looper until done holds, for at most 20 seconds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        // The condition is checked first, so a wait whose condition already holds returns without
        // running the looper.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Results posted to the main thread are delivered only when its paused looper is
            // idled; the sleep then gives worker threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
