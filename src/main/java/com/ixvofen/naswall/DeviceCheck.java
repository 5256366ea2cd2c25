/*
 * Runs device checks for the offer wall. check starts a worker thread that reads the
 * advertising-id limit flag through NASWallAdvertisingIdClient. It then posts the outcome through
 * a Handler on the main looper, so the listener gets exactly one call, always on the main thread.
 * isRooted is a separate synchronous test of the build tags and a fixed list of su paths.
 */
package com.ixvofen.naswall;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Checks the device before the ad list is requested: reads the advertising-id info off the main
 * thread and reports its limit flag on the main thread.
 */
public final class DeviceCheck {

    public interface OnDeviceCheckListener {
        void onChecked(boolean isLimitedAdTracking);

        void onFailed();
    }

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/system/app/Superuser.apk"
    };

    public static void check(final Context context, final OnDeviceCheckListener listener) {
        // Bound to the main looper explicitly, so check may be called from any thread and the
        // listener still runs on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final boolean isLimited = NASWallAdvertisingIdClient.getAdvertisingIdInfo(
                            context.getApplicationContext()).isLimitAdTrackingEnabled();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onChecked(isLimited);
                        }
                    });
                } catch (Exception e) {
                    // Any exception from the lookup ends here as onFailed, with no detail passed
                    // on. Examples are a missing Play services, the ten-second bind timeout or a
                    // reply that cannot be read.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailed();
                        }
                    });
                }
            }
        }).start();
    }

    /** True when the build is signed with test keys or an su binary is found. */
    public static boolean isRooted() {
        String tags = android.os.Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        // The loop returns at the first path that exists, so the order of SU_PATHS only changes
        // how many files are probed.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
