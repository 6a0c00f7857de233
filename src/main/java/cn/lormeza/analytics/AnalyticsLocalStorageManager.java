/*
 * Persists analytics state in SharedPreferences through static helpers that Analytics calls.
 * Recording calls increment counters per action, per hour of day and per weekday, add duration
 * totals and counts, and capture the first ten actions that don't start with Init. Building a
 * report reads whole preference files and keeps those maps in static fields. setUploadSuccess
 * later subtracts those values from the current ones and marks the day as uploaded, plus the first
 * actions once ten exist. The snapshot must be taken by getAllActions and getAllDurations before
 * setUploadSuccess for the subtraction to apply; without one, the file is cleared.
 */
package cn.lormeza.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.lormeza.analytics.model.Duration;
import cn.lormeza.analytics.util.AnalyticsUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps analytics in three preference files. "basic" holds the guid, install time, last upload day
 * and first actions. The other two hold action counters and duration totals, and both have the
 * reported amounts taken off after each successful upload.
 */
public class AnalyticsLocalStorageManager {

    /**
     * The actions file is opened by its bare name, without this prefix, unlike the basic and
     * durations files.
     */
    private static final String PREFERENCE_BASE_NAME = "analytics_";
    private static final String PREFERENCE_BASIC_NAME = "basic";
    private static final String PREFERENCE_ACTIONS_NAME = "actions";
    private static final String PREFERENCE_DURATIONS_NAME = "durations";

    private static final String KEY_UPLOADED_DAYS = "uploaded_days"; // 纪录最新一次上传的日期
    private static final String KEY_ANALYTICS_FIRST_ACTIONS_UPLOADED = "first_actions_uploaded"; // 是否已经完成用户前 10 个行为的上传
    private static final String KEY_ANALYTICS_INSTALL_TIME = "install_time"; // 用户安装时间
    private static final String KEY_ANALYTICS_GUID = "guid"; // guid

    private static final String KEY_ANALYTICS_FIRST_ACTION_COUNT = "first_action_count"; // 已记录的首次行为个数
    private static final String KEY_ANALYTICS_FIRST_ACTION = "first_action";
    private static final String KEY_ACTION_COUNT_PREFIX = "action_count_"; // 行为
    /**
     * Hour and week counters share the actions file and the action_count_ prefix, so they sit
     * beside real actions, for example action_count_Hour14 and action_count_Week2.
     */
    private static final String KEY_ACTION_COUNT_HOUR_PREFIX = "Hour";
    private static final String KEY_ACTION_COUNT_WEEK_PREFIX = "Week";
    private static final String KEY_DURATION_COUNT_PREFIX = "duration_count_"; // 统计次数
    private static final String KEY_DURATION_TOTAL_TIME_PREFIX = "duration_total_time_"; // 时间段合计

    private static final int FIRST_ACTION_MAX_COUNT = 10;

    /**
     * Raw maps from the latest getAllActions and getAllDurations calls; setUploadSuccess subtracts
     * them and resets them to null.
     */
    private static Map<String, ?> sReportedActions;
    private static Map<String, ?> sReportedDurations;

    /**
     * One apply bumps three counters: the action's own, the current hour of day (0 to 23) and the
     * current day of week (1 to 7, with Sunday as 1 in Calendar).
     */
    public static synchronized void addAction(Context context, String action) {
        SharedPreferences sp = getAnalyticsActionsSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        String actionCountKey = getActionCountKey(action);
        editor.putInt(actionCountKey, sp.getInt(actionCountKey, 0) + 1);

        String hourKey = getHourKey();
        editor.putInt(hourKey, sp.getInt(hourKey, 0) + 1);

        String weekKey = getWeekKey();
        editor.putInt(weekKey, sp.getInt(weekKey, 0) + 1);

        editor.apply();
    }

    /**
     * Adds to the running total in milliseconds and counts one more sample, so the mean is total
     * divided by count.
     */
    public static synchronized void addDuration(Context context, String action, long time) {
        SharedPreferences sp = getAnalyticsDurationsSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        String durationTotalTimeKey = getDurationTotalTimeKey(action);
        String durationCountKey = getDurationCountKey(action);
        editor.putLong(durationTotalTimeKey, sp.getLong(durationTotalTimeKey, 0L) + time);
        editor.putInt(durationCountKey, sp.getInt(durationCountKey, 0) + 1);

        editor.apply();
    }

    private static String getActionCountKey(String action) {
        return KEY_ACTION_COUNT_PREFIX + action;
    }

    /**
     * Strips the prefix from every key, so hour and week counters come back as entries such as
     * Hour14 and Week2 next to action names. The raw map is kept as the snapshot to subtract after
     * a successful upload.
     */
    public static Map<String, Integer> getAllActions(Context context) {
        SharedPreferences sp = getAnalyticsActionsSharedPreferences(context);
        Map<String, Integer> actions = new HashMap<>();
        Map<String, ?> items = sp.getAll();
        sReportedActions = items;

        for (String key : items.keySet()) {
            // replaceFirst takes a regex; this prefix holds only literal characters.
            String action = key.replaceFirst(KEY_ACTION_COUNT_PREFIX, "");
            Integer count = (Integer) items.get(key);
            actions.put(action, count);
        }

        return actions;
    }

    /**
     * Builds one Duration per action from its total-time key and the matching count key; the loop
     * skips count keys themselves.
     */
    public static Map<String, Duration> getAllDurations(Context context) {
        SharedPreferences sp = getAnalyticsDurationsSharedPreferences(context);
        Map<String, Duration> durations = new HashMap<>();
        Map<String, ?> items = sp.getAll();
        sReportedDurations = items;

        for (String key : items.keySet()) {
            if (key.startsWith(KEY_DURATION_TOTAL_TIME_PREFIX)) {
                long totalTime = (Long) items.get(key);
                String action = key.replaceFirst(KEY_DURATION_TOTAL_TIME_PREFIX, "");
                int count = (Integer) items.get(getDurationCountKey(action));
                durations.put(action, new Duration(totalTime, count));
            }
        }

        return durations;
    }

    private static SharedPreferences getAnalyticsActionsSharedPreferences(Context context) {
        return AnalyticsUtil.getSharedPreferences(context, PREFERENCE_ACTIONS_NAME);
    }

    public static SharedPreferences getAnalyticsBasicSharedPreferences(Context context) {
        return getAnalyticsPreferenceSharedPreferences(context, PREFERENCE_BASIC_NAME);
    }

    private static SharedPreferences getAnalyticsDurationsSharedPreferences(Context context) {
        return getAnalyticsPreferenceSharedPreferences(context, PREFERENCE_DURATIONS_NAME);
    }

    private static SharedPreferences getAnalyticsPreferenceSharedPreferences(Context context, String name) {
        return AnalyticsUtil.getSharedPreferences(context, PREFERENCE_BASE_NAME + name);
    }

    private static String getDurationCountKey(String action) {
        return KEY_DURATION_COUNT_PREFIX + action;
    }

    private static String getDurationTotalTimeKey(String action) {
        return KEY_DURATION_TOTAL_TIME_PREFIX + action;
    }

    /**
     * Slot 1 has no number suffix, while other slots do: slot 1 is first_action and slot 3 is
     * first_action3. An unset slot gives an empty string.
     */
    private static String getFirstAction(Context context, int count) {
        SharedPreferences sp = getAnalyticsBasicSharedPreferences(context);

        if (count == 1) {
            return sp.getString(KEY_ANALYTICS_FIRST_ACTION, "");
        } else {
            return sp.getString(KEY_ANALYTICS_FIRST_ACTION + count, "");
        }
    }

    private static int getFirstActionCount(Context context) {
        return getAnalyticsBasicSharedPreferences(context).getInt(KEY_ANALYTICS_FIRST_ACTION_COUNT, 0);
    }

    /**
     * Sends nothing until ten first actions are stored and nothing after they are marked uploaded.
     * Otherwise the keys are firstAction, firstAction2 and so on up to firstAction10, since
     * setFirstAction never stores beyond slot 10.
     */
    public static Map<String, String> getFirstActionsForReportToServer(Context context) {
        Map<String, String> map = new HashMap<>();
        if (!isFirstActionsUploaded(context)) {
            int count = getFirstActionCount(context);
            if (count >= FIRST_ACTION_MAX_COUNT) {
                for (int i = 1; i <= count; i++) {
                    String action = getFirstAction(context, i);
                    if (i == 1) {
                        map.put("firstAction", action);
                    } else {
                        map.put("firstAction" + i, action);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Creates a random UUID on first use and stores it, so later calls return the same value.
     */
    public static String getGuid(Context context) {
        SharedPreferences sp = getAnalyticsBasicSharedPreferences(context);
        String guid = sp.getString(KEY_ANALYTICS_GUID, "");
        if (TextUtils.isEmpty(guid)) {
            guid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(KEY_ANALYTICS_GUID, guid);
            editor.apply();
        }

        return guid;
    }

    private static String getHourKey() {
        Calendar now = Calendar.getInstance();
        return getActionCountKey(KEY_ACTION_COUNT_HOUR_PREFIX + now.get(Calendar.HOUR_OF_DAY));
    }

    public static long getInstallTime(Context context) {
        return getAnalyticsBasicSharedPreferences(context).getLong(KEY_ANALYTICS_INSTALL_TIME, 0);
    }

    private static String getWeekKey() {
        Calendar now = Calendar.getInstance();
        return getActionCountKey(KEY_ACTION_COUNT_WEEK_PREFIX + now.get(Calendar.DAY_OF_WEEK));
    }

    private static boolean isFirstActionExists(Context context) {
        return !TextUtils.isEmpty(getFirstAction(context, 1));
    }

    private static boolean isFirstActionsUploaded(Context context) {
        return getAnalyticsBasicSharedPreferences(context).getBoolean(KEY_ANALYTICS_FIRST_ACTIONS_UPLOADED, false);
    }

    /**
     * Compares today's day-of-year number with the one stored at the last upload; the default of
     * -1 never matches, so nothing counts as uploaded before the first success.
     */
    public static boolean isTodayUploaded(Context context) {
        SharedPreferences basicSharedPreferences = getAnalyticsBasicSharedPreferences(context);
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.DAY_OF_YEAR) == basicSharedPreferences.getInt(KEY_UPLOADED_DAYS, -1);
    }

    /**
     * Writes only slots 1 to 10; for an 11th action the call does nothing and the count stays at
     * 10.
     */
    private static void setFirstAction(Context context, String action, int count) {
        if (count <= FIRST_ACTION_MAX_COUNT) {
            SharedPreferences sp = getAnalyticsBasicSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();

            if (count == 1) {
                editor.putString(KEY_ANALYTICS_FIRST_ACTION, action);
            } else {
                editor.putString(KEY_ANALYTICS_FIRST_ACTION + count, action);
            }

            editor.putInt(KEY_ANALYTICS_FIRST_ACTION_COUNT, count);
            editor.apply();
        }
    }

    /**
     * Actions whose names start with Init are never stored as first actions. For example, with a
     * stored count of 3, the action goes to slot 4 and the count becomes 4.
     */
    public static void setFirstActionIfNeed(Context context, String action) {
        if (!action.startsWith("Init")) {
            int firstActionCount = getFirstActionCount(context) + 1;

            // 计数为 0 但首个行为已存在时，从第 2 个开始记录
            if (firstActionCount == 1 && isFirstActionExists(context)) {
                firstActionCount++;
            }

            setFirstAction(context, action, firstActionCount);
        }
    }

    /**
     * Marks the first actions uploaded only when all ten were collected, which matches the case
     * where getFirstActionsForReportToServer includes them.
     */
    private static void setFirstActionUploadedIfNeed(Context context) {
        if (!isFirstActionsUploaded(context)) {
            if (getFirstActionCount(context) >= FIRST_ACTION_MAX_COUNT) {
                setFirstActionsUploaded(context);
            }
        }
    }

    private static void setFirstActionsUploaded(Context context) {
        SharedPreferences sp = getAnalyticsBasicSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_ANALYTICS_FIRST_ACTIONS_UPLOADED, true);
        editor.apply();
    }

    /**
     * A stored time of 0 means no install time has been written yet.
     */
    public static void setInstallTimeIfNeed(Context context) {
        SharedPreferences basicSharedPreferences = getAnalyticsBasicSharedPreferences(context);
        if (getInstallTime(context) == 0L) {
            SharedPreferences.Editor editor = basicSharedPreferences.edit();
            editor.putLong(KEY_ANALYTICS_INSTALL_TIME, System.currentTimeMillis());
            editor.apply();
        }
    }

    private static void setTodayUploaded(Context context) {
        SharedPreferences basicSharedPreferences = getAnalyticsBasicSharedPreferences(context);
        int now = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

        SharedPreferences.Editor editor = basicSharedPreferences.edit();
        editor.putInt(KEY_UPLOADED_DAYS, now);
        editor.apply();
    }

    /**
     * For each snapshot key, subtracts the reported value from the current one; a remainder of 0
     * or less removes the key. Keys created after the snapshot are left alone. For example, a
     * snapshot of 5 and a current value of 8 leave 3. A null snapshot means no report was built in
     * this process, and the whole file is cleared.
     */
    private static void removeReported(SharedPreferences sp, Map<String, ?> reported) {
        SharedPreferences.Editor editor = sp.edit();
        if (reported == null) {
            editor.clear();
        } else {
            Map<String, ?> current = sp.getAll();
            for (Map.Entry<String, ?> entry : reported.entrySet()) {
                String key = entry.getKey();
                Object value = current.get(key);
                if (value instanceof Long && entry.getValue() instanceof Long) {
                    long left = (Long) value - (Long) entry.getValue();
                    if (left > 0) {
                        editor.putLong(key, left);
                    } else {
                        editor.remove(key);
                    }
                } else if (value instanceof Integer && entry.getValue() instanceof Integer) {
                    int left = (Integer) value - (Integer) entry.getValue();
                    if (left > 0) {
                        editor.putInt(key, left);
                    } else {
                        editor.remove(key);
                    }
                } else if (value != null) {
                    editor.remove(key);
                }
            }
        }
        editor.apply();
    }

    /**
     * Called from the upload thread after the listener accepts the reply. It shares the class lock
     * with addAction and addDuration, so no increment lands between reading the current values and
     * applying the subtraction.
     */
    public static synchronized void setUploadSuccess(Context context) {
        setFirstActionUploadedIfNeed(context);
        setTodayUploaded(context);

        SharedPreferences sp = getAnalyticsDurationsSharedPreferences(context);
        // Takes off what the last report read, so records added since then go into the next report.
        removeReported(sp, sReportedDurations);
        sReportedDurations = null;

        sp = getAnalyticsActionsSharedPreferences(context);
        removeReported(sp, sReportedActions);
        sReportedActions = null;
    }
}
