/*
 * Static helpers read device and app facts from an Android Context: the gap in calendar days
 * between two instants, the screen diagonal, private preferences, the app's version, and whether
 * the device counts as a tablet. Both version getters go through getPackageInfo and give null when
 * it fails. isTablet reads the smallest-width setting only on API levels that have it.
 */
package cn.lormeza.analytics.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.math.BigDecimal;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class AnalyticsUtil {
    /**
     * Counts calendar days in the default time zone. Both instants are cut to their date first, so
     * 23:59 to 00:01 the next day gives 1, not 0. The result is negative when end is before start.
     */
    public static int calculateDaysBetweenTwoDate(long startMilliseconds, long endMilliseconds) {
        DateTime startDateTime = new DateTime(startMilliseconds);
        LocalDate startDate = startDateTime.toLocalDate();
        DateTime endDateTime = new DateTime(endMilliseconds);
        LocalDate endDate = endDateTime.toLocalDate();
        return Days.daysBetween(startDate, endDate).getDays();
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * Looks up this app's own package. On NameNotFoundException the trace is printed and null is
     * returned, which getVersionCode and getVersionName pass on as null.
     */
    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * Pixel sizes divided by densityDpi give inches, and Pythagoras gives the diagonal, rounded
     * half-up to one decimal. Example: 1080x1920 at 480 dpi gives 2.25 and 4.0, and sqrt(21.0625)
     * ≈ 4.589 becomes 4.6.
     */
    public static double getScreenSize(Context context) {
        DisplayMetrics dm = getDisplayMetrics(context);
        double x = Math.pow((double) dm.widthPixels / dm.densityDpi, 2);
        double y = Math.pow((double) dm.heightPixels / dm.densityDpi, 2);
        double value = Math.sqrt(x + y);
        return new BigDecimal(value).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public static SharedPreferences getSharedPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private static int getSmallestScreenWidthDp(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp;
    }

    public static Integer getVersionCode(Context context) {
        PackageInfo pi = getPackageInfo(context);
        return pi == null ? null : pi.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo pi = getPackageInfo(context);
        return pi == null ? null : pi.versionName;
    }

    /**
     * SDK_INT is checked first, so older devices never read smallestScreenWidthDp, which that API
     * level added. A smallest width of 600 dp or more counts as a tablet.
     */
    public static boolean isTablet(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && getSmallestScreenWidthDp(context) >= 600;
    }
}
