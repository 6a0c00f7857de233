/*
 * Collects usage facts about the app and sends them once a day to an analytics endpoint.
 * increaseUseDaysIfNeed keeps a day counter in the analytics SharedPreferences, and getUseDays
 * reads it back. reportToServer gathers the channel, account type, group membership, usage days,
 * sign-up age and sync settings (via initSettings) into one params map. It then hands that map to
 * Analytics.reportToServer with a listener that decides whether the upload succeeded.
 */
package cn.lormeza.sdk.analytics;

import cn.lormeza.analytics.Analytics;
import cn.lormeza.analytics.AnalyticsLocalStorageManager;
import cn.lormeza.analytics.util.AnalyticsUtil;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.lormeza.sdk.api.WizLogger;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.TimeUtil;
import com.meituan.android.walle.WalleChannelReader;
import cn.lormeza.sdk.api.WizApiUrl2;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WizNoteAnalyticsHelper {

    private static final String KEY_USE_DAYS = "use_days";// 使用天数
    private static final String KEY_USE_DAYS_RECORDED = "use_days_recorded";// 上次记录的天数

    /**
     * Returns 0 until increaseUseDaysIfNeed has stored a count.
     */
    public static int getUseDays(Context context) {
        SharedPreferences preferences = AnalyticsLocalStorageManager.getAnalyticsBasicSharedPreferences(context);
        int useDays = preferences.getInt(KEY_USE_DAYS, 0);
        return useDays;
    }

    /**
     * 如果今天是第一次打开为知应用，使用天数+1
     */
    public static void increaseUseDaysIfNeed() {
        Context context = Analytics.getInstance().getContext();
        SharedPreferences preferences = AnalyticsLocalStorageManager.getAnalyticsBasicSharedPreferences(context);
        int thisdayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);//一年中的第多少天
        // The default of -1 can never equal a DAY_OF_YEAR value, which runs from 1 to 366, so the
        // very first call always counts a day.
        int lastRecordedDay = preferences.getInt(KEY_USE_DAYS_RECORDED, -1);
        // Only the day-of-year number is compared, not the year. Any number of calls on the same
        // day therefore add one day in total.
        if (thisdayOfYear != lastRecordedDay) {
            int useDays = getUseDays(context);
            useDays++;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(KEY_USE_DAYS, useDays);
            editor.putInt(KEY_USE_DAYS_RECORDED, thisdayOfYear);
            // apply() writes both keys together in the background, so the counter and its recorded
            // day are saved as a pair.
            editor.apply();
        }
    }

    /**
     * Adds a nested "settings" map to params. It holds the personal and group offline modes as
     * strings, the two sub-folder and sub-tag display flags, and whether any custom offline
     * locations exist.
     */
    private static void initSettings(Context context, Map<String, Object> params, WizDatabase db) {
        Map<String, Object> settings = new HashMap<>();

        WizSystemSettings.DownloadDataType downloadDataType = WizSystemSettings.getPersonalDownLoadDataType(context);
        // Stays an empty string if the download type matches none of the four cases below.
        String personalOffline = "";
        switch (downloadDataType) {
            case DOWNLOAD_NULL:
                personalOffline = "TitleOnly";
                break;
            case DOWNLOAD_A_WEEK:
                personalOffline = "Week";
                break;
            case DOWNLOAD_A_MONTH:
                personalOffline = "Month";
                break;
            case DOWNLOAD_ALL:
                personalOffline = "All";
                break;
        }
        settings.put("PersonalOffline", personalOffline);

        downloadDataType = WizSystemSettings.getGroupDownLoadDataType(context);
        String groupOffline = "";
        switch (downloadDataType) {
            case DOWNLOAD_NULL:
                groupOffline = "TitleOnly";
                break;
            case DOWNLOAD_A_WEEK:
                groupOffline = "Week";
                break;
            case DOWNLOAD_A_MONTH:
                groupOffline = "Month";
                break;
            case DOWNLOAD_ALL:
                groupOffline = "All";
                break;
        }
        settings.put("GroupOffline", groupOffline);

        boolean displaySubFolderNotes = WizSystemSettings.isIncludeChildrenFolderNotes(context);
        boolean displaySubTagNotes = WizSystemSettings.isIncludeChildrenTagNotes(context);
        settings.put("DisplaySubFolderNotes", displaySubFolderNotes);
        settings.put("DisplaySubTagNotes", displaySubTagNotes);

        // This is true when the database returns at least one offline location.
        boolean getCustomOfflineFolders = db.getAllOfflineLocations().size() > 0;
        settings.put("CustomOfflineFolders", getCustomOfflineFolders);

        params.put("settings", settings);
    }

    /**
     * Runs at most once per day. It exits early when WizLogger says to skip reporting, or when
     * Analytics reports that today's upload has already happened.
     */
    public static void reportToServer() {
        Context context = Analytics.getInstance().getContext();
        if (WizLogger.ignoreReport(context)) {
            return;
        }
        if (Analytics.getInstance().isTodayUploaded()) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        String channel = WalleChannelReader.getChannel(context);
        params.put("channel", channel);
        String userId = WizAccountSettings.getUserId(context);
        boolean isAnonymous = WizDatabase.isAnonymousUserId(userId);
        params.put("isAnonymous", isAnonymous);

        boolean hasPersonalGroup = false;
        boolean isBiz = false;
        WizDatabase db = WizDatabase.getDb(context, userId, "");
        // A group that is personal is counted only as personal, because continue skips the
        // business check. For example, a list with one personal and one business group sets both
        // flags to true.
        for (WizObject.WizKb kb : db.getAllGroups()) {
            if (kb.isPersonalKb()) {
                hasPersonalGroup = true;
                continue;
            }
            if (kb.isBizGroupKb()) {
                isBiz = true;
                continue;
            }
        }
        params.put("hasPersonalGroup", hasPersonalGroup);
        params.put("isBiz", isBiz);
        int useDays = getUseDays(context);
        params.put("useDays", useDays);
        // With no stored server address, signUpDays counts from the account's dateCreated.
        // Otherwise it counts from the app install time. In both cases one is added to the day
        // difference.
        String address = WizSystemSettings.getServerAddress(WizAccountSettings.getUserId(context), "");
        if (TextUtils.isEmpty(address)) {
            Date registerDate = TimeUtil.getDateFromSqlDateTimeString(db.getUserInfo().dateCreated);
            params.put("signUpDays",
                    AnalyticsUtil.calculateDaysBetweenTwoDate(registerDate.getTime(), System.currentTimeMillis()) + 1);
        } else {
            long installTime = AnalyticsLocalStorageManager.getInstallTime(context);
            params.put("signUpDays",
                    AnalyticsUtil.calculateDaysBetweenTwoDate(installTime, System.currentTimeMillis()) + 1);
        }
        // This must run after db is opened, because initSettings reads offline locations from it.
        initSettings(context, params, db);
        try {
            Analytics.getInstance().reportToServer(WizApiUrl2.getInstance().getAnalytics(), new Analytics.OnGetResultListener() {
                @Override
                public boolean handleResult(String result) {
                    // The upload counts as a success only when the response is JSON with
                    // return_code 200. Unparseable text or a missing return_code throws
                    // JSONException, which is printed, and false is returned.
                    try {
                        JSONObject response = new JSONObject(result);
                        int code = response.getInt("return_code");
                        if (code == 200) {
                            return true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            }, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
