/*
 * Checks PpiAdItemList against the stub server and against hand-built items. It covers fetching
 * the ad list and its header, summing points, listing rewards after a join and an attendance, and
 * the rules refresh uses to drop items. Each test starts a fresh server, while item builds single
 * records without one.
 */
package com.tnkfactory.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.ixvofen.naswall.StubHost;
import com.tnkfactory.framework.vo.ValueObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adstub.AdServerStub;

@RunWith(RobolectricTestRunner.class)
public class PpiAdItemListTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AdServerStub server;

    @Before
    public void setUp() throws Exception {
        server = StubHost.start("stubs/ads.json", "ad-id-1", false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * App ids joined by spaces, for example "101 102"; an empty list gives an empty string.
     */
    static String ids(PpiAdItemList list) {
        StringBuilder ids = new StringBuilder();
        for (PpiAdItem item : list) {
            ids.append(item.getAppId()).append(' ');
        }
        return ids.toString().trim();
    }

    static PpiAdItem item(Object... fields) throws Exception {
        // Defaults are app id 1, 10 points and unit P; the pairs override them, and a null value
        // removes the key, as org.json's put does.
        JSONObject record = new JSONObject().put("app_id", 1).put("pnt_amt", 10).put("pnt_unit", "P");
        for (int i = 0; i < fields.length; i += 2) {
            record.put((String) fields[i], fields[i + 1]);
        }
        return new PpiAdItem(new ValueObject(record));
    }

    @Test
    public void adItemListHoldsTheServersItemsInsideTheirWindowAndTheHeader() {
        PpiAdItemList list = PpiAdItemList.getAdItemList(app);
        assertEquals("101 102", ids(list));
        assertEquals("오늘의 추천 앱", list.getHeaderMessage());
        assertEquals("Run Tracker", list.get(1).getTitle());
        assertEquals("101 102", ids(PpiAdItemList.getAdItemList(app, 7)));
        assertEquals("101 102", ids(PpiAdItemList.getAdItemList(app, 7, 2)));

        // With the server down the result is an empty list, not an exception.
        server.stop();
        assertTrue(PpiAdItemList.getAdItemList(app).isEmpty());
    }

    @Test
    public void earnPointsSumTheListsPoints() {
        // 170 is the expected total of the points of the stub's items.
        assertEquals(170, PpiAdItemList.getEarnPoints(app));
    }

    @Test
    public void rewardListHoldsTheRewardedItems() {
        PpiAdItem runTracker = PpiAdItemList.getAdItemList(app).get(1);
        // Nothing is rewarded before the join; once requestJoin and requestRewardForAttend both
        // return 0, Run Tracker appears with a completion time.
        assertEquals(0, PpiAdItemList.getRewardList(app).size());
        assertEquals(0, runTracker.requestJoin(app));
        assertEquals(0, runTracker.requestRewardForAttend(app));

        PpiAdItemList rewards = PpiAdItemList.getRewardList(app);
        assertEquals("102", ids(rewards));
        assertTrue(rewards.get(0).getCompleteDateTime() > 0);
    }

    @Test
    public void refreshDropsWhatTheFilterRulesDrop() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.x.installed";
        shadowOf(app.getPackageManager()).installPackage(info);
        // Stores clicks for ids 2, 3 and 8, the last one tied to the installed package.
        ClickStore.save(app, 2, true, "market://x", null);
        ClickStore.save(app, 3, false, "market://x", null);
        ClickStore.save(app, 8, false, "market://x", "com.x.installed");

        // Expected result: 0 (app id 0), 2 (click stored with true), 4 (zero points), 5 (no unit),
        // 6 (installed, no_inst Y, no click) and 9 (an end_dt already passed) are dropped, leaving
        // 3, 7 and 8.
        PpiAdItemList list = new PpiAdItemList();
        list.add(item("app_id", 0));
        list.add(item("app_id", 2));
        list.add(item("app_id", 3, "actn_id", 1));
        list.add(item("app_id", 4, "pnt_amt", 0));
        list.add(item("app_id", 5, "pnt_unit", null));
        list.add(item("app_id", 6, "app_pkg", "com.x.installed", "no_inst", "Y"));
        list.add(item("app_id", 7, "app_pkg", "com.x.installed"));
        list.add(item("app_id", 8, "app_pkg", "com.x.installed", "no_inst", "Y"));
        list.add(item("app_id", 9, "end_dt", "20200101"));
        list.refresh(app);

        assertEquals("3 7 8", ids(list));
        // 7 has no stored click, so clickValid is false; 8 has one saved with its package, so it
        // is true.
        assertFalse(list.get(1).clickValid);
        assertTrue(list.get(2).clickValid);
    }
}
