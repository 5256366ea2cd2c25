/*
 * Starts the offer wall the way an app would and prints its screen, so the output is read rather
 * than asserted. It waits for any text at all, so an error line counts as much as a rendered list.
 * The server is stopped even when the wait times out.
 */
package com.ixvofen.naswall;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adstub.AdServerStub;

/**
 * The offer wall's start: does the host app's part under Robolectric. It runs the ad-server
 * stand-in with the ads data file (stubs/ads.json, or the one that -Dads.data names), launches
 * NASWallBatActivity with the README's extras and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferWallStart {

    @Test
    public void start() throws Exception {
        // The advertising id is fixed and limit tracking is off; only the data file and the app
        // key can be changed from the command line.
        AdServerStub server = StubHost.start(System.getProperty("ads.data", "stubs/ads.json"),
                "38400000-8cf0-11bd-b23e-10b96e40000d", false);
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), NASWallBatActivity.class)
                    .putExtra("appKey", System.getProperty("appKey", "demo-app-key"))
                    .putExtra("userId", "user-1")
                    .putExtra("sex", "SEX_ALL")
                    .putExtra("targetAge", 0);
            final NASWallBatActivity activity = Robolectric.buildActivity(NASWallBatActivity.class, intent).setup().get();
            final ViewGroup content = activity.findViewById(android.R.id.content);
            StubHost.waitFor(() -> !text(content).trim().isEmpty());
            System.out.println("=== NASWallBatActivity shows:\n" + text(content));
        } finally {
            server.stop();
        }
    }

    /**
     * Collects text depth-first: a TextView adds its text and a newline, a ViewGroup adds its
     * children's text in order, and any other view adds nothing.
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
