/*
 * Robolectric tests that run PpiAdItem against a live AdServerStub read from stubs/ads.json.
 * Before each test, setUp starts the server and loads the list fresh, so wordQuest and runTracker
 * are its first two records in data-file order. tearDown stops the server, which drops the click,
 * join and reward times the stub keeps in memory. Two tests stop the server partway through to
 * check what happens when the network fails.
 */
package com.tnkfactory.ad;

import static com.tnkfactory.ad.PpiAdItemListTest.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ixvofen.naswall.StubHost;
import com.tnkfactory.framework.vo.ValueObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import adstub.AdServerStub;

@RunWith(RobolectricTestRunner.class)
public class PpiAdItemTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AdServerStub server;
    private PpiAdItem wordQuest;
    private PpiAdItem runTracker;

    @Before
    public void setUp() throws Exception {
        // Every test gets a new server, so no event recorded by one test carries over into the
        // next.
        server = StubHost.start("stubs/ads.json", "ad-id-1", false);
        PpiAdItemList list = PpiAdItemList.getAdItemList(app);
        wordQuest = list.get(0);
        runTracker = list.get(1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void gotoMarketOpensTheMarketAndRecordsTheClick() throws Exception {
        assertEquals("market://details?id=com.example.wordquest", wordQuest.getMarketUrl());
        assertFalse(wordQuest.hasValidClick(app));
        assertFalse(wordQuest.isInstalled(app));

        // A passing click must fire the market Intent and also make hasValidClick true, where
        // before it was false.
        assertTrue(wordQuest.gotoMarket(app, null));
        assertEquals("market://details?id=com.example.wordquest", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(wordQuest.hasValidClick(app));
        assertEquals("a clicked action-type-0 item leaves the list", "102", PpiAdItemListTest.ids(PpiAdItemList.getAdItemList(app)));

        runTracker.webviewYn = "Y";
        FrameLayout adView = new FrameLayout(app);
        // With webviewYn set to "Y" and a container given, the item puts a WebView into that
        // container as its first child.
        assertTrue(runTracker.gotoMarket(app, adView, null));
        assertTrue(adView.getChildAt(0) instanceof WebView);
        // wordQuest has left the list, so index 0 is now runTracker; the stub reports a clck_dt
        // only once it has recorded a click for that app id.
        assertTrue(PpiAdItemList.getAdItemList(app).get(0).getLastClickDateTime() > 0);

        // A one-element array lets the lambda set a flag, because a local captured by a lambda
        // must be effectively final.
        final boolean[] failed = new boolean[1];
        assertFalse(item("app_id", 999, "app_pkg", "com.x.unknown").gotoMarket(app, null, () -> failed[0] = true));
        assertTrue(failed[0]);
    }

    @Test
    public void campaignRequestsReturnTheServersResultCodes() throws Exception {
        // The stub answers ret 1 for any app_id missing from its data, which is why item 999 gets
        // 1 while runTracker gets 0.
        assertEquals(0, runTracker.requestInfo(app, 5));
        assertEquals(1, item("app_id", 999).requestInfo(app, 5));
        // An install reward needs a recorded click and a video reward needs a recorded join, so
        // both give 4 until those events exist.
        assertEquals(4, runTracker.requestRewardForInstall(app));
        assertEquals(MessageStrings.getInstance().message4, runTracker.getErrorMessage());
        assertEquals(4, runTracker.requestRewardForVideoView(app));
        assertEquals(0, runTracker.requestJoin(app));
        assertEquals(0, runTracker.requestRewardForVideoView(app));
        assertEquals(0, runTracker.requestRewardForAttend(app));
        // A second reward of the same kind finds the first one already recorded and gets 3.
        assertEquals(3, runTracker.requestRewardForAttend(app));
        assertTrue(runTracker.gotoMarket(app, null));
        // Only after gotoMarket has recorded the click does the install reward go through, and the
        // error message then clears to null.
        assertEquals(0, runTracker.requestRewardForInstall(app));
        assertNull(runTracker.getErrorMessage());

        server.stop();
        // Once the server is down, the call gives -1 rather than any server code, and the message
        // becomes fallbackMessage.
        assertEquals(-1, runTracker.requestJoin(app));
        assertEquals(MessageStrings.getInstance().fallbackMessage, runTracker.getErrorMessage());
    }

    @Test
    public void errorMessageFollowsTheCode() throws Exception {
        MessageStrings strings = MessageStrings.getInstance();
        PpiAdItem item = item();
        // Codes 2 and 9 share defaultMessage, and the other codes each map to their own string.
        int[] codes = {2, 9, 1, 3, 4, 5, 6, 10};
        String[] messages = {strings.defaultMessage, strings.defaultMessage, strings.message1, strings.message3,
                strings.message4, strings.message5, strings.message6, strings.message10};
        for (int i = 0; i < codes.length; i++) {
            item.errorCode = codes[i];
            assertEquals(messages[i], item.getErrorMessage());
        }
        item.errorCode = 11;
        item.leftHour = "3";
        // Code 11 puts leftHour into its text, so here a 3 shows up as the hour count.
        assertEquals("3시간 후에 다시 참여할 수 있습니다.", item.getErrorMessage());
        item.errorCode = 77;
        item.errorMessage = "sent with the item";
        assertEquals("sent with the item", item.getErrorMessage());
        // An appId of 0 gives defaultMessage even though an errorMessage is set.
        item.appId = 0;
        assertEquals(strings.defaultMessage, item.getErrorMessage());
    }

    @Test
    public void featuredImageIsTheServedImageKeptUntilItIsStale() throws Exception {
        Bitmap image = wordQuest.loadFeaturedImage(app);
        assertEquals(8, image.getWidth());
        assertEquals(4, image.getHeight());
        // Every request to the stub's image path returns an 8x4 PNG, so a null here shows that
        // runTracker never asks for an image.
        assertNull(runTracker.loadFeaturedImage(app));

        server.stop();
        assertEquals(8, wordQuest.loadFeaturedImage(app).getWidth());
        // Setting the update time one hour (3600000 ms) ahead makes the kept copy older than the
        // item's image. With the server stopped, nothing can replace it, so the result is null.
        wordQuest.imageUpdateMillis = System.currentTimeMillis() + 3600000;
        assertNull("a newer update time makes the kept copy stale", wordQuest.loadFeaturedImage(app));
    }

    @Test
    public void parcelCarriesTheItemWhole() throws Exception {
        wordQuest.setExtraValue(42);
        wordQuest.errorCode = 11;
        wordQuest.leftHour = "2";
        Parcel parcel = Parcel.obtain();
        wordQuest.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at its end, so it must be rewound before the
        // CREATOR reads it back.
        parcel.setDataPosition(0);
        PpiAdItem copy = PpiAdItem.CREATOR.createFromParcel(parcel);

        for (Field field : AdItem.class.getDeclaredFields()) {
            // campaignItems and clickValid are left out of the field-by-field check, and every
            // other AdItem field must survive the parcel round trip.
            if (!field.getName().equals("campaignItems") && !field.getName().equals("clickValid")) {
                assertEquals(field.getName(), field.get(wordQuest), field.get(copy));
            }
        }
        assertEquals(wordQuest.getData(), copy.getData());
        assertEquals(wordQuest.getData(), new PpiAdItem(wordQuest).getData());
    }

    @Test
    public void dataIsTheServerStyleMap() throws Exception {
        Map<String, Object> data = wordQuest.getData();
        assertEquals("Word Quest", data.get("app_nm"));
        // The expected value is a Long, and equals is type-sensitive, so an Integer 50 would fail
        // this check.
        assertEquals(50L, data.get("pnt_amt"));
        assertEquals("Open the app once", data.get("user_desc"));
        // Turning the map into JSON, then into a ValueObject, then into a new item must give back
        // an equal map.
        assertEquals(data, new PpiAdItem(new ValueObject(new JSONObject(data))).getData());
    }

    @Test
    public void availabilityWindowAndClickExpiry() throws Exception {
        Date now = new Date();
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Empty or null limits with hours 0 and 0 mean no window at all. A start date in the
        // future, an end date in the past, or an hour range that leaves out the current hour each
        // makes the ad unavailable.
        assertTrue(PackageChecker.isAvailable(app, "", null, null, "", 0, 0));
        assertTrue(PackageChecker.isAvailable(app, today, today, "0000", "2359", hour, hour + 1));
        assertFalse(PackageChecker.isAvailable(app, "29991231", "", "", "", 0, 0));
        assertFalse(PackageChecker.isAvailable(app, "", "20200101", "", "", 0, 0));
        assertFalse(PackageChecker.isAvailable(app, "", "", "", "", hour + 1, hour + 2));

        PpiAdItem item = item("app_id", 5, "clck_exp_hr", 24);
        ClickStore.save(app, 5, false, "market://x", null);
        assertTrue(item.hasValidClick(app));
        // The click time is written straight into the preferences as 25 hours ago, one hour past
        // the 24-hour expiry.
        app.getSharedPreferences("ppi_ad_clicks", 0).edit()
                .putLong("time_5", System.currentTimeMillis() - 25 * 3600000L).commit();
        assertFalse(item.hasValidClick(app));
        // An expiry of 0 turns off the age check, so even the 25-hour-old click counts as valid.
        item.clickExpireHours = 0;
        assertTrue("with no expiry any click stays valid", item.hasValidClick(app));
    }
}
