/*
 * Records ad clicks in one private preferences file, with four keys per app id, each built as a
 * prefix plus the id. save writes all four at once and getLastClickTime reads the time key.
 * getClickedAppIds scans every key for the flag prefix.
 */
package com.tnkfactory.ad;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The clicks on ad items, kept in SharedPreferences by app id: time, flag, market url and package.
 */
final class ClickStore {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ppi_ad_clicks", Context.MODE_PRIVATE);
    }

    static void save(Context context, long appId, boolean flag, String url, String appPackage) {
        // commit writes synchronously, so the click is stored before save returns, at the cost of
        // blocking the calling thread.
        prefs(context).edit()
                .putLong("time_" + appId, System.currentTimeMillis())
                .putBoolean("flag_" + appId, flag)
                .putString("url_" + appId, url)
                .putString("pkg_" + appId, appPackage)
                .commit();
    }

    /** The time of the app's last click, 0 when none. */
    static long getLastClickTime(Context context, long appId) {
        return prefs(context).getLong("time_" + appId, 0);
    }

    /** The app ids saved with the flag set. */
    static Set<Long> getClickedAppIds(Context context) {
        Set<Long> appIds = new HashSet<Long>();
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            if (entry.getKey().startsWith("flag_") && Boolean.TRUE.equals(entry.getValue())) {
                // substring(5) drops the five-character "flag_" prefix, so the key "flag_42"
                // yields 42.
                appIds.add(Long.parseLong(entry.getKey().substring(5)));
            }
        }
        return appIds;
    }
}
