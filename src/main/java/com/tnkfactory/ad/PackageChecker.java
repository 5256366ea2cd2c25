/*
 * Answers whether a package is installed, by delegating to AppUtils. It also answers whether the
 * current moment lies inside an ad's date, time and hour windows.
 */
package com.tnkfactory.ad;

import android.content.Context;

import com.ixvofen.naswall.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

final class PackageChecker {

    static boolean isPackageInstalled(Context context, String packageName) {
        return AppUtils.isPackageInstalled(context, packageName);
    }

    /**
     * True when now lies inside the item's window: its dates ("yyyyMMdd"), its daily times ("HHmm")
     * and its hours of the day, the end excluded. An empty bound is open, as are hours 0 to 0.
     */
    static boolean isAvailable(Context context, String startDate, String endDate, String startTime,
            String endTime, int startHour, int endHour) {
        Date now = new Date();
        // Both formats are fixed width with leading zeros, so string comparison orders them like
        // numbers: "0905" sorts before "1130".
        String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
        String time = new SimpleDateFormat("HHmm", Locale.US).format(now);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        if (!isEmpty(startDate) && date.compareTo(startDate) < 0) {
            return false;
        }
        // The date and time bounds include their end: a date equal to endDate still passes, and
        // only later dates fail.
        if (!isEmpty(endDate) && date.compareTo(endDate) > 0) {
            return false;
        }
        if (!isEmpty(startTime) && time.compareTo(startTime) < 0) {
            return false;
        }
        if (!isEmpty(endTime) && time.compareTo(endTime) > 0) {
            return false;
        }
        // Hours 0 and 0 mean no hour limit. Otherwise the end hour is excluded, so startHour 9 and
        // endHour 18 allow 9:00 through 17:59.
        return (startHour == 0 && endHour == 0) || (hour >= startHour && hour < endHour);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
