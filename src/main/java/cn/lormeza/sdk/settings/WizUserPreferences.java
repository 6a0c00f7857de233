/*
 * Keeps per-user flags and a list of recently chosen share-target activities in preferences named
 * after the user id. The two tip flags are only ever set to true, so once marked they read back as
 * shown. The share list is stored as one '*'-joined string, most recent first. All writes use
 * apply, so they persist asynchronously.
 */
package cn.lormeza.sdk.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import cn.lormeza.sdk.util.PreferenceUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.util.ArrayList;

public class WizUserPreferences {

    private static final String ACCOUNT_SHARE_LINK_APP_KEY = "account_share_link_app";
    private static final String SHOW_SHARE_COPY_INNER_LINK_TIP = "show_share_copy_inner_link_tip";
    private static final String SHOW_START_SYNC_NOTE_DATA_TIP = "show_start_sync_note_data_tip";

    public static void setShowSyncNoteDataTip(Context context, String userId) {
        SharedPreferences.Editor editor = getUserSharedPreferencesEditor(context, userId);
        editor.putBoolean(SHOW_START_SYNC_NOTE_DATA_TIP, true);
        editor.apply();
    }

    public static boolean hasShowSyncNoteDataTip(Context context, String userId) {
        return getUserSharedPreferences(context, userId).getBoolean(SHOW_START_SYNC_NOTE_DATA_TIP, false);
    }

    public static void setShowShareCopyInnerLinkTip(Context context, String userId) {
        SharedPreferences.Editor editor = getUserSharedPreferencesEditor(context, userId);
        editor.putBoolean(SHOW_SHARE_COPY_INNER_LINK_TIP, true);
        editor.apply();
    }

    public static boolean hasShowShareCopyInnerLinkTip(Context context, String userId) {
        return getUserSharedPreferences(context, userId).getBoolean(SHOW_SHARE_COPY_INNER_LINK_TIP, false);
    }

    /**
     * The list is parsed from the single stored string using '*' as the separator, with an empty
     * string passed through when nothing has been saved.
     */
    public static ArrayList<String> getAccountShareLinkAppAppActivityInfoName(Context context, String userId) {
        String names = getUserSharedPreferences(context, userId).getString(ACCOUNT_SHARE_LINK_APP_KEY, "");
        return WizMisc.string2ArrayList(names, '*');
    }

    public static void addAccountShareLinkAppActivityInfoName(Context context, String userId, ResolveInfo info) {
        String name = info.activityInfo.name;
        // Activities whose class name contains any of these three package prefixes are never
        // recorded.
        if (!name.contains("com.tencent.mm") && !name.contains("com.sina.weibo") && !name.contains("cn.lormeza.note")) {
            ArrayList<String> names = getAccountShareLinkAppAppActivityInfoName(context, userId);
            // Removing before inserting at index 0 moves an existing entry to the front instead of
            // duplicating it; for example, [B, A] plus A becomes [A, B].
            names.remove(name);
            names.add(0, name);
            // The names are joined back with the same '*' separator used when reading, so the
            // stored order is preserved.
            String newNames = WizMisc.stringArray2Strings(names, '*');
            SharedPreferences.Editor editor = getUserSharedPreferencesEditor(context, userId);
            editor.putString(ACCOUNT_SHARE_LINK_APP_KEY, newNames);
            editor.apply();
        }
    }

    /**
     * Each user id gets its own preference name; for example, "u1" maps to "u1_preferences".
     */
    private static String getPreferenceName(String userId) {
        return userId + "_preferences";
    }

    private static SharedPreferences.Editor getUserSharedPreferencesEditor(Context context, String userId) {
        return PreferenceUtil.getSharedPreferencesEditor(context, getPreferenceName(userId));
    }

    private static SharedPreferences getUserSharedPreferences(Context context, String userId) {
        return PreferenceUtil.getSharedPreferences(context, getPreferenceName(userId));
    }
}
