/*
 * Exercises the NASWallUser calls against the stub ad server and the stub advertising-id service.
 * It covers listing and filtering ads, joining them, descriptions, points and purchases, the
 * install check, and the device identity and init URL the class builds. Listener callbacks arrive
 * asynchronously, so a Recorder turns each one into a line of text, and tests read those lines in
 * order through Recorder.next. Tests that need other ads rewrite the data file and restart the
 * server through serve. setUp clears NASWallUser's static caches so values from one test do not
 * carry into the next.
 */
package com.ixvofen.naswall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import adstub.AdServerStub;
import adstub.AdvertisingIdServiceStub;

@RunWith(RobolectricTestRunner.class)
public class NASWallUserTest {

    /**
     * App key whose offer-wall entry in stubs/ads.json the serve and ad helpers read and rewrite.
     */
    private static final String KEY = "demo-app-key";

    private final Application app = RuntimeEnvironment.getApplication();
    private AdServerStub server;
    private final Recorder recorder = new Recorder();

    /** Records every callback as one line of text. */
    static class Recorder implements NASWall.OnAdListListener, NASWall.OnJoinAdListener,
            NASWall.OnAdDescriptionListener, NASWall.OnUserPointListener, NASWall.OnPurchaseItemListener,
            DeviceCheck.OnDeviceCheckListener {
        /**
         * Callbacks append in arrival order and next consumes from the front, so each test asserts
         * events in the order they occurred.
         */
        final List<String> events = new ArrayList<String>();
        ArrayList<NASWallAdInfo> ads;

        /**
         * Waits, up to StubHost's 20-second limit, for at least one event, then removes and
         * returns the oldest.
         */
        String next() throws InterruptedException {
            StubHost.waitFor(() -> !events.isEmpty());
            return events.remove(0);
        }

        /**
         * Every error callback records the same "error N" text, so assertions check the code
         * whichever listener reported it.
         */
        public void OnSuccess(ArrayList<NASWallAdInfo> adList) { ads = adList; events.add("list"); }
        public void OnError(int errorCode) { events.add("error " + errorCode); }
        public void OnSuccess(NASWallAdInfo adInfo, String text) { events.add("ok " + text); }
        public void OnError(NASWallAdInfo adInfo, int errorCode) { events.add("error " + errorCode); }
        public void OnComplete(NASWallAdInfo adInfo) { events.add("complete"); }
        public void OnSuccess(String userKey, int point, String unit) { events.add(point + " " + unit); }
        public void OnError(String userKey, int errorCode) { events.add("error " + errorCode); }
        public void OnSuccess(String userKey, String adKey, int adCount, int point, String unit) { events.add(point + " " + unit); }
        public void OnNotEnoughPoint(String userKey, String adKey, int adCount) { events.add("not enough"); }
        public void OnError(String userKey, String adKey, int adCount, int errorCode) { events.add("error " + errorCode); }
        public void onChecked(boolean isLimitedAdTracking) { events.add("checked " + isLimitedAdTracking); }
        public void onFailed() { events.add("failed"); }
    }

    @Before
    public void setUp() throws Exception {
        // JUnit does not reset static fields between tests; nulling them makes each test compute
        // the device id, MAC, user agent and request state again.
        NASWallUser.deviceId = null;
        NASWallUser.encodedDeviceId = null;
        NASWallUser.wifiMac = null;
        NASWallUser.userAgent = null;
        NASWallUser.currentRequest = null;
        server = StubHost.start("stubs/ads.json", "ad-id-1", false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Restarts the server with the shipped data file's offer-wall ads replaced by ads. */
    private void serve(JSONObject... ads) throws Exception {
        // The old server is stopped first; StubHost.start then points the ads.server property at
        // the new one.
        server.stop();
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/ads.json").toPath()), StandardCharsets.UTF_8));
        // Only KEY's ads array is replaced; the rest of the data file stays as shipped.
        data.getJSONObject("offerwall").getJSONObject(KEY).put("ads", new JSONArray(ads));
        File file = File.createTempFile("ads", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        server = StubHost.start(file.getPath(), "ad-id-1", false);
    }

    /** The shipped Puzzle Land ad (type 1, charge type 11, run check on) under key, with fields replaced. */
    private static JSONObject ad(String key, Object... fields) throws Exception {
        // The file is reread on every call, so each returned ad is a separate object and edits
        // never leak between ads.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/ads.json").toPath()), StandardCharsets.UTF_8));
        JSONObject ad = data.getJSONObject("offerwall").getJSONObject(KEY).getJSONArray("ads").getJSONObject(0);
        ad.put("AD_KEY", key);
        // fields are name/value pairs: ad("x", "PRICE", 1990) sets AD_KEY to x and PRICE to 1990
        // on the copy.
        for (int i = 0; i < fields.length; i += 2) {
            ad.put((String) fields[i], fields[i + 1]);
        }
        return ad;
    }

    /**
     * Besides the package, this registers a main activity with a MAIN/LAUNCHER filter, which the
     * join test expects to be started once the app is installed.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private ArrayList<NASWallAdInfo> adList(String appKey) throws Exception {
        // The assertion fails if the first recorded event is an error rather than the list.
        NASWallUser.requestAdList(app, appKey, false, "user-1", "", 0, NASWall.SEX.SEX_ALL, false, recorder);
        assertEquals("list", recorder.next());
        return recorder.ads;
    }

    private static String keys(List<NASWallAdInfo> ads) {
        StringBuilder keys = new StringBuilder();
        for (NASWallAdInfo ad : ads) {
            // One line per ad, for example "paid NO_JOIN 다운로드 후 실행하세요. $1.99", with " run"
            // appended when the app-run check is set.
            keys.append(ad.getAdKey()).append(' ').append(ad.getJoinStatus()).append(' ').append(ad.getAdTypeName())
                    .append(' ').append(ad.getPriceText()).append(ad.isAppRunChecked() ? " run" : "").append('\n');
        }
        return keys.toString();
    }

    @Test
    public void adListKeepsAdsByTheirPackagesAndTheInstalledType11And12Rule() throws Exception {
        // Expected first list: any-installed stays since one of its packages is installed,
        // none-installed and not-wanted-installed are dropped, type11-joined is dropped while
        // type11-over-cap and type12-joined stay, and type1-installed, whose package is installed,
        // is dropped.
        install("com.x.installed");
        install("com.x.app");
        serve(ad("any-installed", "INSTALLED_PACKAGE_NAME", "com.x.missing,com.x.installed"),
                ad("none-installed", "INSTALLED_PACKAGE_NAME", "com.x.missing"),
                ad("not-wanted-installed", "NOT_INSTALLED_PACKAGE_NAME", "com.x.missing,com.x.installed"),
                ad("type11-joined", "PACKAGE_ID", "com.x.app", "AD_JOIN_STATUS_ID", 1),
                ad("type11-over-cap", "PACKAGE_ID", "com.x.app", "AD_JOIN_STATUS_ID", 1, "IS_OVER_CHARGE_LIMIT_TIME", true),
                ad("type12-joined", "PACKAGE_ID", "com.x.app", "AD_JOIN_STATUS_ID", 1, "AD_TYPE_CHARGE_ID", 12),
                ad("type1-installed", "PACKAGE_ID", "com.x.app", "AD_TYPE_CHARGE_ID", 1));

        assertEquals("any-installed NO_JOIN 다운로드 후 실행하세요. 무료\n"
                + "type11-over-cap NO_JOIN 다운로드 후 실행하세요. 무료\n"
                + "type12-joined JOIN 다운로드 후 실행하세요. 무료\n", keys(adList(KEY)));
        // the dropped type-11 ad reported its click, so the server now counts its app as run
        assertEquals("type11-joined JOIN 다운로드 후 실행하세요. 무료 run", keys(adList(KEY).subList(1, 2)).trim());
    }

    @Test
    public void adListWritesPriceAndTypeTextsAndMapsJoinStatus() throws Exception {
        // Expected rendering: PRICE 1990 shows as $1.99 by default, but as the raw 1990 with
        // MARKET_ID 2, where CHARGE_TEXT replaces the type text. Join status ids 2 and 7 map to
        // COMPLETE and JOIN. AD_TYPE_ID 5 shows OFFER_WALL_DISPLAY_PRICE, and AD_TYPE_ID 3 joins
        // the type and charge names and shows 무료 despite its price.
        serve(ad("paid", "PRICE", 1990),
                ad("other-market", "PRICE", 1990, "MARKET_ID", 2, "AD_JOIN_STATUS_ID", 2, "CHARGE_TEXT", "Sign up"),
                ad("video", "AD_TYPE_ID", 5, "OFFER_WALL_DISPLAY_PRICE", "500원", "AD_JOIN_STATUS_ID", 7),
                ad("action", "AD_TYPE_ID", 3, "AD_TYPE_NAME", "참여형", "AD_TYPE_CHARGE_NAME", "구독", "PRICE", 1990));

        assertEquals("paid NO_JOIN 다운로드 후 실행하세요. $1.99\n"
                + "other-market COMPLETE Sign up 1990\n"
                + "video JOIN 보기 500원\n"
                + "action NO_JOIN 참여형 구독 무료\n", keys(adList(KEY)));
    }

    @Test
    public void adListReportsEachFailureByItsCode() throws Exception {
        // An ad without TITLE is expected to make the list request report -99901.
        JSONObject broken = ad("broken");
        broken.remove("TITLE");
        serve(broken);
        NASWallUser.requestAdList(app, KEY, false, null, "", 0, NASWall.SEX.SEX_FEMALE, true, recorder);
        assertEquals("error -99901", recorder.next());

        // With the server down the code becomes -99904.
        server.stop();
        NASWallUser.requestAdList(app, KEY, false, null, "", 0, NASWall.SEX.SEX_FEMALE, true, recorder);
        assertEquals("error -99904", recorder.next());

        // The server is still down here, yet -99905 is expected, so a failed advertising-id lookup
        // is reported ahead of the network failure.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        NASWallUser.requestAdList(app, KEY, false, null, "", 0, NASWall.SEX.SEX_FEMALE, true, recorder);
        assertEquals("error -99905", recorder.next());
    }

    @Test
    public void joinAdJoinsThroughTheServer() throws Exception {
        ArrayList<NASWallAdInfo> ads = adList(KEY);

        // ads.get(2) is the sign-up ad; joining it reports the URL, then complete, and sets JOIN
        // on the same object.
        NASWallUser.joinAd(app, KEY, ads.get(2), recorder);
        assertEquals("ok https://www.example.com/shop/signup", recorder.next());
        assertEquals("complete", recorder.next());
        assertEquals(NASWallAdInfo.JoinStatus.JOIN, ads.get(2).getJoinStatus());
        assertFalse(NASWallUser.isInstallCheckDone(app));

        // The overload with the extra "data" argument joins the type-11 Puzzle ad, which yields
        // its market URL and sets the flag.
        NASWallUser.joinAd(app, KEY, ads.get(0), "data", recorder);
        assertEquals("ok market://details?id=com.example.puzzle", recorder.next());
        assertEquals("complete", recorder.next());
        assertTrue("a type-11 join arms the install check", NASWallUser.isInstallCheckDone(app));

        // An ad copied from ad-chess under the key "nope" is refused with -1, and complete still
        // follows the error.
        NASWallUser.joinAd(app, KEY, ad(adList(KEY), "ad-chess", "nope"), recorder);
        assertEquals("error -1", recorder.next());
        assertEquals("complete", recorder.next());
    }

    /**
     * Copies the named ad under newKey, or returns null when no ad has that key.
     */
    private static NASWallAdInfo ad(List<NASWallAdInfo> ads, String key, String newKey) {
        for (NASWallAdInfo ad : ads) {
            if (ad.getAdKey().equals(key)) {
                return new NASWallAdInfo(0, newKey, ad.getPackageName(), ad.getTitle(), "", ad.getAdTypeName(), "",
                        ad.getPriceText(), ad.getAdType(), ad.getReward(), ad.getRewardUnit(), ad.getJoinStatus(),
                        true, false, false, 0, 0, 0);
            }
        }
        return null;
    }

    @Test
    public void joinAdLaunchesAnInstalledJoinedType11OrTimeChargedAd() throws Exception {
        // The first join only records the market URL and complete, which the two next calls
        // discard; the app is then installed.
        NASWallAdInfo puzzle = adList(KEY).get(0);
        NASWallUser.joinAd(app, KEY, puzzle, recorder);
        recorder.next();
        recorder.next();
        install("com.example.puzzle");

        NASWallUser.joinAd(app, KEY, puzzle, recorder);
        // Read without waiting: once the app is installed, the join must have recorded complete by
        // the time joinAd returns, and it starts the app instead of reporting a URL.
        assertEquals("complete", recorder.events.remove(0));
        assertEquals("com.example.puzzle", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // its click reached the server, which now counts the app as run, so the list keeps the ad
        assertEquals("ad-puzzle JOIN 다운로드 후 실행하세요. 무료 run\n", keys(adList(KEY).subList(0, 1)));

        // A JOIN ad built directly for the same installed package; it too should record complete
        // at once and start the app.
        NASWallAdInfo timed = new NASWallAdInfo(1, "ad-puzzle", "com.example.puzzle", "", "", "", "", "",
                1, 100, "포인트", NASWallAdInfo.JoinStatus.JOIN, true, false, false, 2, 0, 5);
        NASWallUser.joinAd(app, KEY, timed, recorder);
        assertEquals("complete", recorder.events.remove(0));
        assertEquals("com.example.puzzle", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void adDescriptionComesFromTheServer() throws Exception {
        ArrayList<NASWallAdInfo> ads = adList(KEY);
        NASWallUser.requestAdDescription(app, KEY, ads.get(0), recorder);
        assertEquals("ok Install Puzzle Land and open it once.", recorder.next());
    }

    @Test
    public void userPointsAreTheServersBalance() throws Exception {
        // The stub reports 500 포인트 for user-1; an app key it does not know gives -1.
        NASWallUser.requestUserPoint(app, KEY, "user-1", recorder);
        assertEquals("500 포인트", recorder.next());
        NASWallUser.requestUserPoint(app, "unknown-key", "user-1", recorder);
        assertEquals("error -1", recorder.next());
    }

    @Test
    public void purchaseItemSpendsPointsOrSaysTheyAreNotEnough() throws Exception {
        // The first purchase leaves 200; the same purchase again is expected to be not enough, and
        // an unknown item gives -1.
        NASWallUser.purchaseItem(app, KEY, "user-1", "coffee", 1, recorder);
        assertEquals("200 포인트", recorder.next());
        NASWallUser.purchaseItem(app, KEY, "user-1", "coffee", 1, recorder);
        assertEquals("not enough", recorder.next());
        NASWallUser.purchaseItem(app, KEY, "user-1", "no-such-item", 1, recorder);
        assertEquals("error -1", recorder.next());
    }

    @Test
    public void installCheckConvertsInstalledJoinedAdsAndClearsTheFlag() throws Exception {
        ArrayList<NASWallAdInfo> ads = adList(KEY);
        // No type-11 join has set the flag yet, so the check is expected not to start a request.
        NASWallUser.requestInstallCheck(app, KEY, false);
        assertNull("the check waits for the flag", NASWallUser.currentRequest);

        NASWallUser.joinAd(app, KEY, ads.get(0), recorder);
        NASWallUser.joinAd(app, KEY, ads.get(1), recorder);
        // Two events, the URL and then complete, for each of the two joins.
        recorder.next();
        recorder.next();
        recorder.next();
        recorder.next();
        assertTrue(NASWallUser.isInstallCheckDone(app));
        // a check whose list request fails lets the next one run
        System.setProperty("ads.server", "http://127.0.0.1:1");
        NASWallUser.requestInstallCheck(app, KEY, false);
        StubHost.waitFor(() -> NASWallUser.currentRequest == null);
        System.setProperty("ads.server", server.getAddress());

        // Only Puzzle is installed, so the flag is expected to stay; installing Chess as well lets
        // the check clear it.
        install("com.example.puzzle");
        NASWallUser.requestInstallCheck(app, KEY, false);
        StubHost.waitFor(() -> NASWallUser.currentRequest == null);
        assertTrue("chess is not installed, so the flag stays", NASWallUser.isInstallCheckDone(app));

        install("com.example.chess");
        NASWallUser.requestInstallCheck(app, KEY, false);
        StubHost.waitFor(() -> NASWallUser.currentRequest == null);
        assertFalse(NASWallUser.isInstallCheckDone(app));
        // After the packages are removed, the list is polled until the server reports both ads
        // COMPLETE, since that update may arrive after the check ends.
        shadowOf(app.getPackageManager()).removePackage("com.example.puzzle");
        shadowOf(app.getPackageManager()).removePackage("com.example.chess");
        StubHost.waitFor(() -> {
            try {
                String list = keys(adList(KEY));
                return list.contains("ad-puzzle COMPLETE") && list.contains("ad-chess COMPLETE");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void advertisingIdAndItsLimitFlagComeFromPlayServices() throws Exception {
        // Re-registers the ad-id service with a new id and the limit flag set, replacing the one
        // from setUp.
        AdvertisingIdServiceStub.register(app, "ad-id-2", true);
        NASWallUser.fetchAdvertisingId(app, () -> recorder.events.add("fetched"));
        assertEquals("fetched", recorder.next());
        // getUserAgent is expected to return the fetched advertising id.
        assertEquals("ad-id-2", NASWallUser.getUserAgent(app));

        DeviceCheck.check(app, recorder);
        assertEquals("checked true", recorder.next());
    }

    @Test
    public void deviceIdentityComesFromTheDevice() throws Exception {
        // Grants phone-state permission and sets the device id, MAC and two Google accounts that
        // the identity calls read.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        shadowOf(app.getSystemService(android.net.wifi.WifiManager.class).getConnectionInfo()).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf(AccountManager.get(app)).addAccount(new Account("jane@example.com", "com.google"));
        shadowOf(AccountManager.get(app)).addAccount(new Account("not-an-email", "com.google"));

        // sha1Hex gives lowercase hex, here the known digest of "abc"; null gives an empty string.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", NASWallUser.sha1Hex("abc"));
        assertEquals("", NASWallUser.sha1Hex(null));
        String hash = NASWallUser.getDeviceHash(app);
        // %032x restores the leading zeros that BigInteger drops, so the MD5 hex of the device id
        // is always 32 characters.
        assertEquals(String.format("%032x", new java.math.BigInteger(1,
                java.security.MessageDigest.getInstance("MD5").digest("356938035643809".getBytes()))), hash);
        assertEquals(Base64.encodeToString("aa:bb:cc:dd:ee:ff".getBytes(), Base64.NO_WRAP), NASWallUser.getWifiMac(app));
        assertEquals(Base64.encodeToString("356938035643809".getBytes(), Base64.NO_WRAP), NASWallUser.getEncodedDeviceId(app));
        // Only the account name that looks like an email is hashed; "not-an-email" is left out.
        assertEquals(NASWallUser.sha1Hex("jane@example.com"), NASWallUser.getAccountEmails(app));
        assertEquals(hash, NASWallUser.getUniqueKey(app));
        assertEquals("", NASWallUser.getWifiSsid(app));
    }

    @Test
    public void initUrlCarriesTheBatterySnapshotAndTheTargeting() throws Exception {
        NASWallUser.setUserAgent("ad-id-1");
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 305)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD));
        // The receiver reads the sticky battery intent; polling until the temperature is 305 makes
        // sure the snapshot exists before the URL is built.
        NASWallUser.registerBatteryReceiver(app);
        StubHost.waitFor(() -> NASWallUser.getBatteryTemperature() == 305);

        String url = NASWallUser.buildInitUrlForSex(app, KEY, true, null, "ud", 20, NASWall.SEX.SEX_FEMALE, true);
        assertTrue(url, url.startsWith("https://www.offerwall.example/nas/ow/init_10.asp?sdkv=14&app=1&os=a&tm=1&"));
        assertTrue(url, url.contains("&ap=demo-app-key&u=" + NASWallUser.getDeviceHash(app) + "&"));
        // gaid is expected to be the Base64 of the ANDROID_ID that StubHost.start stored, not the
        // advertising id.
        assertTrue(url, url.contains("&ua=ad-id-1&gaid=" + Base64.encodeToString("9774d56d682e549c".getBytes(), Base64.NO_WRAP)));
        // bat_health=2 is BATTERY_HEALTH_GOOD; ta carries the age argument 20, and ts carries the
        // sex, 2 for female here and 1 for male below.
        assertTrue(url, url.contains("&uid=&ud=ud&isr=0&isb=1&ta=20&ts=2&bat_tech=Li-ion&bat_temp=305&bat_health=2&"));
        assertTrue(url, url.endsWith("&app_pkg=com.ixvofen.naswall"));
        assertTrue(NASWallUser.buildInitUrlForSex(app, KEY, false, "u", "", 0, NASWall.SEX.SEX_MALE, false).contains("&ts=1&"));
    }
}
