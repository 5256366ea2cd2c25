/*
 * Static helpers shared by both packages: encoding query values for request URLs and asking the
 * PackageManager whether an app is installed.
 */
package com.ixvofen.naswall;

import android.content.Context;
import android.content.pm.PackageManager;

import java.net.URLEncoder;

public final class AppUtils {

    /** URL-encodes a query value; null gives "". */
    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Asks for the package's info with no flags. Only NameNotFoundException is caught and mapped
     * to false, so any other exception propagates to the caller.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
