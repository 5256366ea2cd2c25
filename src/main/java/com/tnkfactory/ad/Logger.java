/*
 * Sends debug messages to Logcat under the tag "PpiAd".
 */
package com.tnkfactory.ad;

import android.util.Log;

final class Logger {

    static void debug(String message) {
        Log.d("PpiAd", message);
    }
}
