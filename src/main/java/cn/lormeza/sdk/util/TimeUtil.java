package cn.lormeza.sdk.util;

import android.content.Context;

import cn.lormeza.sdk.api.WizSDK;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time text. The server and the databases use the SQL form "yyyy-MM-dd HH:mm:ss" in
 * local time.
 */
public class TimeUtil {

    public static final String SQL_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String DAY_PATTERN = "yyyy-MM-dd";

    public static String getStringByDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    public static String getDateLong2String(long millis, String pattern) {
        return getStringByDate(new Date(millis), pattern);
    }

    public static String getCurrentString(String pattern) {
        return getStringByDate(new Date(), pattern);
    }

    public static String getStringByDateWithSqlPattern(Date date) {
        return getStringByDate(date, SQL_PATTERN);
    }

    public static String getSQLDateTimeString(Date date) {
        return getStringByDate(date, SQL_PATTERN);
    }

    public static String getSQLDateTimeString(Date date, String pattern) {
        return getStringByDate(date, pattern);
    }

    public static String getStringTimeByDateTimeString(Date date, String pattern) {
        return getStringByDate(date, pattern);
    }

    public static String getCurrentSQLDateTimeString() {
        return getCurrentString(SQL_PATTERN);
    }

    public static String getCurrentStringWithSqlPattern() {
        return getCurrentString(SQL_PATTERN);
    }

    /**
     * Server times in epoch milliseconds, shown in the SQL form.
     */
    public static String server2display(long millis) {
        return getDateLong2String(millis, SQL_PATTERN);
    }

    /**
     * Parses the SQL form; a text with only the day part is read as that day's midnight. Text
     * that is neither (null or empty included) gives the epoch, 1970-01-01 UTC.
     */
    public static Date getDateByStringWithSqlPattern(String s) {
        if (s != null) {
            for (String pattern : new String[] {SQL_PATTERN, DAY_PATTERN}) {
                try {
                    return new SimpleDateFormat(pattern, Locale.US).parse(s.trim());
                } catch (ParseException e) {
                    // try the next form
                }
            }
        }
        return new Date(0);
    }

    public static Date getDateFromSqlDateTimeString(String s) {
        return getDateByStringWithSqlPattern(s);
    }

    /**
     * UTC with milliseconds, e.g. "2024-05-01T08:30:00.000Z".
     */
    public static String toIso8601StringWithMilliseconds(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Now, to the millisecond and without separators, e.g. "20240501083000123"; used for new file
     * names.
     */
    public static String getCurrentDateTimeForMSString() {
        return getCurrentString("yyyyMMddHHmmssSSS");
    }

    /**
     * Today as "yyyy-MM-dd".
     */
    public static String getCurrentDayTimeString() {
        return getCurrentDayTimeString(new Date());
    }

    public static String getCurrentDayTimeString(Date date) {
        return getStringByDate(date, DAY_PATTERN);
    }

    /**
     * The time of day ("HH:mm:ss") of a SQL date-time text; text that does not parse is returned
     * as it is.
     */
    public static String getCurrentTimeString(String sqlDateTime) {
        return reformatSqlDateTime(sqlDateTime, "HH:mm:ss");
    }

    /**
     * Month, day and time ("MM-dd HH:mm:ss") of a SQL date-time text; text that does not parse is
     * returned as it is.
     */
    public static String getCurrentMdHmsTimeString(String sqlDateTime) {
        return reformatSqlDateTime(sqlDateTime, "MM-dd HH:mm:ss");
    }

    private static String reformatSqlDateTime(String sqlDateTime, String pattern) {
        try {
            Date date = new SimpleDateFormat(SQL_PATTERN, Locale.US).parse(sqlDateTime.trim());
            return getStringByDate(date, pattern);
        } catch (ParseException e) {
            return sqlDateTime;
        }
    }

    /**
     * The weekday's name in the device language, e.g. "Monday".
     */
    public static String getWeekday() {
        return new SimpleDateFormat("EEEE", Locale.getDefault()).format(new Date());
    }

    /**
     * Now, with the date and time formats chosen in the device settings.
     */
    public static String getCurrentDateTimeByAndroidSetting(Context ctx) {
        Date now = new Date();
        return android.text.format.DateFormat.getDateFormat(ctx).format(now) + " "
                + android.text.format.DateFormat.getTimeFormat(ctx).format(now);
    }

    public static String getCurrentDateTimeByAndroidSetting() {
        return getCurrentDateTimeByAndroidSetting(WizSDK.getApplicationContext());
    }
}
