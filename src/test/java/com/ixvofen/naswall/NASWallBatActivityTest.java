/*
 * Drives NASWallBatActivity under Robolectric against the stub ad server. One test waits for the
 * ad list to render, clicks an ad and expects a VIEW intent for its join URL. The other launches
 * with an app key the server does not serve and expects the error code in the status line. setUp
 * gives each test a fresh server and tearDown stops it.
 */
package com.ixvofen.naswall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adstub.AdServerStub;

@RunWith(RobolectricTestRunner.class)
public class NASWallBatActivityTest {

    private AdServerStub server;

    @Before
    public void setUp() throws Exception {
        server = StubHost.start("stubs/ads.json", "ad-id-1", false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private NASWallBatActivity launch(String appKey) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NASWallBatActivity.class)
                .putExtra("appKey", appKey).putExtra("userId", "user-1").putExtra("sex", "SEX_MALE");
        return Robolectric.buildActivity(NASWallBatActivity.class, intent).setup().get();
    }

    private static LinearLayout root(NASWallBatActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Depends on the activity's layout: a ScrollView holding a LinearLayout whose child 0 is
        // the status text and whose child 1 is the ad list.
        return (LinearLayout) ((ScrollView) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void listsTheAdsAndOpensTheJoinedAdsUrl() throws Exception {
        NASWallBatActivity activity = launch("demo-app-key");
        final LinearLayout ads = (LinearLayout) root(activity).getChildAt(1);
        // Ads arrive from another thread, so the test polls while pumping the main looper until
        // three rows exist.
        StubHost.waitFor(() -> ads.getChildCount() == 3);
        assertEquals("Chess Pro\n다운로드 후 실행하세요.\n300 포인트 | $1.99", ((TextView) ads.getChildAt(1)).getText().toString());

        ads.getChildAt(2).performClick();
        final Intent[] opened = new Intent[1];
        // Other started activities are skipped; only the first ACTION_VIEW intent is kept, which
        // the click on row 2 should produce.
        StubHost.waitFor(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
                opened[0] = next;
            }
            return opened[0] != null;
        });
        assertEquals("https://www.example.com/shop/signup", opened[0].getDataString());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsTheErrorCodeForAnAppKeyTheServerDoesNotServe() throws Exception {
        NASWallBatActivity activity = launch("unknown-key");
        final TextView status = (TextView) root(activity).getChildAt(0);
        StubHost.waitFor(() -> status.getText().length() > 0);
        assertEquals("Error -99903", status.getText().toString());
    }
}
