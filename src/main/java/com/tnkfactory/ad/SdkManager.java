/*
 * Sends GET requests to the ad server and parses each reply as JSON. One shared instance keeps the
 * app's package name and ANDROID_ID as an encoded query string. On first use, request fills that
 * string through init, appends it and the caller's params to the path, and hands the URL to fetch
 * for the blocking HTTP call.
 */
package com.tnkfactory.ad;

import android.content.Context;
import android.provider.Settings;

import com.ixvofen.naswall.HttpRequest;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The set-up the ad server requests share: the server's address and the app and device they are
 * sent for. Requests set it up themselves when init has not run.
 */
public final class SdkManager {

    /** The ad server. The "ads.server" system property points it elsewhere (see HttpRequest). */
    static final String SERVER_URL = "https://ppi.adserver.example";

    private static final SdkManager instance = new SdkManager();

    private String commonParams;

    public static SdkManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Both values are URL-encoded, and a missing ANDROID_ID becomes an empty dev value rather
        // than the text null.
        commonParams = "pkg=" + android.net.Uri.encode(context.getPackageName())
                + "&dev=" + android.net.Uri.encode((deviceId != null) ? deviceId : "");
    }

    /** GETs SERVER_URL + path with params and returns the JSON reply. Blocks. */
    JSONObject request(Context context, String path, String params) throws Exception {
        if (commonParams == null) {
            init(context);
        }
        return new JSONObject(new String(fetch(SERVER_URL + path + "?" + commonParams + "&" + params), "UTF-8"));
    }

    static byte[] fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(HttpRequest.serverUrl(url)).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // Integer division accepts any 2xx status: 204/100 is 2, while 404/100 is 4 and
            // throws.
            if (connection.getResponseCode() / 100 != 2) {
                throw new java.io.IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            return HttpRequest.readAll(connection.getInputStream());
        } finally {
            // Runs on success and on every throw, so no connection is left open.
            connection.disconnect();
        }
    }
}
