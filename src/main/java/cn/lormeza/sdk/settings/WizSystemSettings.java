/*
 * Device-wide settings are read and written as typed values in the default SharedPreferences
 * through small private get/put helpers, one key per setting. Per-user values join a key prefix
 * with the user id or guid, and list-preference values are stored as index strings that parseIndex
 * turns back into enum constants or table entries, falling back to a default on bad input. Most
 * writes go through apply, which updates memory at once and writes to disk later; the signed-in
 * user, server binding, storage path, theme and download-type resets use commit, which writes
 * before returning. Certificate passwords for fingerprint entry are kept AES-encrypted under a key
 * derived from the user guid, and document cookies live in a preferences file of their own.
 */
package cn.lormeza.sdk.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizSDK;
import cn.lormeza.sdk.util.InputManagerUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.PreferenceUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Device-wide settings, kept in the default SharedPreferences, the same file the settings screens
 * (android.preference) write. Values that a CheckBoxPreference or ListPreference stores use that
 * preference's key, so the screen and the code read the same value. Per-user values add the user
 * id (or guid) to their key.
 */
public class WizSystemSettings {

    /** Key of the "auto adapt to phone screen" check box; the settings screens look it up by it. */
    public static final String mAutoAdaptToPhoneScreenCheckBox = "mAutoAdaptToPhoneScreenCheckBox";

    // keys that preference screens write
    private static final String KEY_PASSWORD_PROTECTION = "systemSettingsCheckBox";
    /**
     * Written by the fingerprint switch of the settings screen and read by isFingerPrintOpen;
     * renaming the text would make values already on the device unreachable, which holds for every
     * key in these two groups.
     */
    private static final String KEY_FINGER_PRINT_OPEN = "systemSettingsCheckBoxFinger";
    private static final String KEY_SHOW_TODAY_REMIND_ITEM = "showTodayRemindTaskItem";
    /**
     * Holds a HomePage ordinal as text, such as "1" for MESSAGES; getHomePagePreference turns it
     * back into the enum.
     */
    private static final String KEY_HOME_PAGE = "system_setting_default_page";
    /**
     * Both download-type keys hold a DownloadDataType ordinal as text, for example "2" for
     * DOWNLOAD_A_MONTH.
     */
    private static final String KEY_PERSONAL_DOWNLOAD_TYPE = "personalDownloadTypeListPreference";
    private static final String KEY_GROUP_DOWNLOAD_TYPE = "groupDownloadTypeListPreference";
    /**
     * Holds a pixel length as text, such as "1280", not an index.
     */
    private static final String KEY_UPLOAD_IMAGE_QUALITY = "uploadImageQualityListPreference";
    private static final String KEY_NOTIFICATIONS = "messages_settings_notifications";
    private static final String KEY_AT_ALERT = "messages_settings_at_alert";
    private static final String KEY_EDIT_ALERT = "messages_settings_edit_alert";
    private static final String KEY_COMMENT_ALERT = "messages_settings_comment_alert";
    private static final String KEY_RECEIVE_IN_WIFI = "messages_settings_receive_messages_in_wifi";
    private static final String KEY_RECEIVE_IN_MOBILE = "messages_settings_receive_messages_in_mobile_networks";
    /**
     * Holds a position in LOOP_INTERVAL_MINUTES as text, which getLoopIntervalTimeIndex parses and
     * bounds.
     */
    private static final String KEY_LOOP_INTERVAL_TIME = "messages_settings_loop_interval_time";
    /**
     * Read only, by isInviteNeedToReView; nothing in this class writes it.
     */
    private static final String KEY_INVITE_NEED_TO_REVIEW = "inviteLinkReView";

    // keys written only through this class
    private static final String KEY_DEFAULT_USER_ID = "default_user_id";
    /**
     * A prefix: the stored key is this text followed by the user id, so each user has an address
     * of their own.
     */
    private static final String KEY_SERVER_ADDRESS = "server_address_";
    private static final String KEY_EXTERNAL_STORAGE_PATH = "external_storage_path";
    private static final String KEY_DEFAULT_DIRECTORY = "default_directory";
    private static final String KEY_DEFAULT_TEMPLATE_ID = "default_template_id";
    private static final String KEY_TEMPLATE_JS_VERSION = "template_js_version";
    private static final String KEY_TEMPLATE_PAGE_VIEWED = "template_page_viewed";
    private static final String KEY_DOCUMENTS_SORT_TYPE = "documents_sort_type";
    private static final String KEY_VIEW_OPTION_SHOW_ABS = "view_option_show_abs";
    private static final String KEY_VIEW_OPTION_SHOW_PIC = "view_option_show_pic";
    private static final String KEY_INCLUDE_CHILDREN_FOLDER_NOTES = "include_children_folder_notes";
    private static final String KEY_INCLUDE_CHILDREN_TAG_NOTES = "include_children_tag_notes";
    private static final String KEY_RECENT_TOP_CATEGORY_EXPAND = "recent_top_category_expand";
    private static final String KEY_FOLDER_TOP_CATEGORY_EXPAND = "folder_top_category_expand";
    /**
     * This prefix and the next are followed by the user id; the time zone prefix after them is
     * followed by the user guid instead.
     */
    private static final String KEY_READ_HERE_DOC_GUID = "read_here_doc_guid_";
    private static final String KEY_LAST_SYNC_TIME = "last_sync_time_";
    private static final String KEY_TIME_ZONE = "time_zone_";
    private static final String KEY_THEME_INDEX = "theme_index";
    private static final String KEY_EDIT_NOTE_FONT_SIZE = "edit_note_font_size";
    private static final String KEY_EDIT_NOTE_LINE_SPACING = "edit_note_line_spacing";
    private static final String KEY_PERSONAL_DOWNLOAD_TYPE_ATT = "personal_download_type_att";
    private static final String KEY_GROUP_DOWNLOAD_TYPE_ATT = "group_download_type_att";
    private static final String KEY_WIFI_ONLY_DOWNLOAD_DATA = "wifi_only_download_data";
    private static final String KEY_UPLOAD_SIZE_LIMIT = "upload_size_limit";
    private static final String KEY_UPLOAD_SIZE_LIMIT_ALTERED = "upload_size_limit_altered";
    private static final String KEY_FEATURE_ALERTS_BEGIN_TIME = "feature_alerts_begin_time";
    private static final String KEY_FEATURE_ALERTS_END_TIME = "feature_alerts_end_time";
    private static final String KEY_INVITE_LINK_PERMISSION = "invite_link_permission";
    private static final String KEY_SYSTEM_PASSWORD = "system_password";
    private static final String KEY_STOP_PASSWORD_PROTECTION = "stop_password_protection";
    private static final String KEY_BACKGROUNDER_RUNNING = "backgrounder_running";
    /**
     * A per-user prefix; the flag key is the prefix plus the user id only, while the password key
     * below also carries the biz guid.
     */
    private static final String KEY_INPUT_CERT_BY_FINGER = "input_cert_by_finger_";
    /**
     * Completed by getCertPasswordKey as prefix + userId + "_" + bizGuid, so one user can keep one
     * password per group plus a personal one.
     */
    private static final String KEY_CERT_PASSWORD = "cert_password_";
    private static final String KEY_STATUS_BAR_CLIP = "status_bar_clip";
    private static final String KEY_STATUS_BAR_CREATE = "status_bar_create";
    private static final String KEY_SHOW_CREATE_PHOTO_NOTE = "show_create_photo_note";
    private static final String KEY_SHOW_CREATE_RECORD_NOTE = "show_create_record_note";
    private static final String KEY_SHOW_ACTION_VOICE_TO_TEXT = "show_action_voice_to_text";
    private static final String KEY_SHOW_CREATE_PAINTING_NOTE = "show_create_painting_note";
    private static final String KEY_SHOW_CREATE_OUTLINE_NOTE = "show_create_outline_note";
    private static final String KEY_SHOW_CREATE_COLLABORATION_NOTE = "show_create_collaboration_note";
    private static final String KEY_SHOW_CAMERA_FOR_COMPUTER = "show_camera_for_computer";
    private static final String KEY_LONG_CLICK_FLOATING = "long_click_floating_behavior";
    private static final String KEY_PURE_READ_ON = "pure_read_on";
    private static final String KEY_SHOWN_AUTO_PURE_READING_TIP = "shown_auto_pure_reading_tip";
    private static final String KEY_AUTO_OPEN_PDF = "auto_open_pdf";
    private static final String KEY_HIDE_FINISH_REMINDERS = "hide_finish_reminders";
    private static final String KEY_CLEARED_DIRTY_CACHE = "cleared_dirty_cache";
    /**
     * Holds a yyyy-MM-dd date from today(), compared as text with the current date.
     */
    private static final String KEY_CLEARED_DOCUMENT_CACHE_DATE = "cleared_document_cache_date";
    private static final String KEY_SHOW_PRIVACY_POLICY = "show_privacy_policy";
    private static final String KEY_SHOW_NOTIFICATION_TIP = "show_notification_tip";
    private static final String KEY_AVATAR_URL = "avatar_url";
    private static final String KEY_BROWSED_MEDALS = "browsed_medals";
    /**
     * This prefix and the next two are followed by a guide or ad name, giving one flag or date per
     * name.
     */
    private static final String KEY_CONTENT_GUIDE_USED = "content_guide_used_";
    private static final String KEY_SHOWED_AD = "showed_ad_";
    private static final String KEY_SHOWED_AD_DATE = "showed_ad_date_";
    private static final String KEY_AD_SHOWN_DATE = "ad_shown_date";
    /**
     * Followed by a feature name; the value is an int price.
     */
    private static final String KEY_ADVANCE_FEATURE_PRICE = "advance_feature_price_";
    private static final String KEY_RECENT_SD_FOLDER = "recent_sd_folder";
    private static final String KEY_UNZIP_SPEED = "unzip_speed";
    private static final String KEY_DECRYPT_AND_UNZIP_SPEED = "decrypt_and_unzip_speed";
    private static final String KEY_DEFAULT_ABS_IMG_LENGTH = "default_abs_img_length";
    private static final String KEY_TEXT_OF_INSERT_2_HTML = "text_of_insert_2_html";
    /**
     * Holds activity class names joined by '*', most recent first.
     */
    private static final String KEY_ACCOUNT_SHARE_APP = "account_share_app";
    private static final String KEY_DEBUG_ENABLE = "debug_enable";
    private static final String KEY_FONT_BAR_STATE = "font_bar_state";
    private static final String KEY_COPY_HTML_TEXT = "copy_html_text";
    private static final String KEY_SHAKE_ENABLE = "shake_enable";
    /**
     * Holds the app version code for which the editor scripts were last refreshed; -1 stands for
     * never.
     */
    private static final String KEY_EDIT_NOTE_JS_VERSION_CODE = "edit_note_js_version_code";
    /**
     * Holds the version code seen at the last start, compared with the running one by
     * isFirstStartAfterUpgrade.
     */
    private static final String KEY_GUIDE_VERSION_CODE = "guide_version_code";

    /** Document cookies of the note pages go to a file of their own, keyed by document guid. */
    private static final String COOKIE_PREFERENCES = "document_cookies";

    /**
     * Returned by getDefaultDirectory while none has been saved; the path has a slash at both
     * ends.
     */
    private static final String DEFAULT_DIRECTORY = "/My Notes/";
    /** The markdown template, which WizTemplateUtil falls back to, has id -1. */
    private static final long DEFAULT_TEMPLATE_ID = -1;
    /** The view side treats 12pt as "no custom size". */
    private static final String DEFAULT_NOTE_FONT_SIZE = "12pt";
    /** Entry 3 of R.array.default_line_spacing is the one labelled as the default. */
    private static final int DEFAULT_LINE_SPACING_INDEX = 3;
    /** Longest side in pixels of an uploaded photo; one of R.array.upload_image_quality_value. */
    private static final String DEFAULT_UPLOAD_IMAGE_QUALITY = "1280";
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes; the L on the first factor makes the product a long from
     * the start.
     */
    private static final long DEFAULT_UPLOAD_SIZE_LIMIT = 10L * 1024 * 1024;
    /** Polling periods, in minutes, in the order of R.array.loop_interval_time. */
    private static final int[] LOOP_INTERVAL_MINUTES = {1, 5, 15, 30, 60};
    /**
     * Position 1 of LOOP_INTERVAL_MINUTES, that is a period of 5 minutes.
     */
    private static final int DEFAULT_LOOP_INTERVAL_INDEX = 1;
    /** No-disturb window, in minutes of the day: 22:00 to 08:00. */
    private static final int DEFAULT_FEATURE_ALERTS_BEGIN = 22 * 60;
    /**
     * 8 × 60 = 480, while the begin value is 22 × 60 = 1320, so the stored begin is later in the
     * day than the end and the window spans midnight.
     */
    private static final int DEFAULT_FEATURE_ALERTS_END = 8 * 60;
    /**
     * Group roles sent as user_role for the invite link, in the order of the permission list
     * (reader, author, editor, super, manager).
     */
    private static final int[] INVITE_LINK_ROLES = {WizObject.WizKb.ROLE_READER, WizObject.WizKb.ROLE_AUTHOR,
            WizObject.WizKb.ROLE_EDITOR, WizObject.WizKb.ROLE_SUPER, WizObject.WizKb.ROLE_ADMIN};
    /**
     * The theme index that isNightModeOpen compares with the stored one.
     */
    private static final int THEME_NIGHT = 5;

    /**
     * Stored as its ordinal through KEY_DOCUMENTS_SORT_TYPE, so reordering or inserting constants
     * changes what values already on devices mean.
     */
    public enum DocumentsSortType {
        MODIFIED_TIME, CREATED_TIME, TITLE, LAST_VIEWED_TIME
    }

    /** The ordinal is the value the offline settings store, as a string ("0".."3"). */
    public enum DownloadDataType {
        /**
         * Same rule as the other stored ordinals: adding or moving a constant changes the meaning
         * of strings already saved.
         */
        DOWNLOAD_NULL, DOWNLOAD_A_WEEK, DOWNLOAD_A_MONTH, DOWNLOAD_ALL
    }

    public enum DownloadDataCategory {
        PERSONAL, GROUP
    }

    /**
     * The ordinal is stored as text and indexes R.array.default_page (personal notes, messages).
     * NULL means that no home page has been chosen yet.
     */
    public enum HomePage {
        /**
         * NULL is last so that the real pages keep ordinals 0 and 1, and parseIndex uses its
         * ordinal, 2, as the fallback for bad text.
         */
        PERSONAL_NOTES, MESSAGES, NULL
    }

    /**
     * A time of day built by toWizTime from minutes since midnight; the fields are public and
     * mutable.
     */
    public static class WizTime {
        public int hourOfDay;
        public int minute;

        public WizTime(int hourOfDay, int minute) {
            this.hourOfDay = hourOfDay;
            this.minute = minute;
        }
    }

    /**
     * The default file is the one android.preference screens use, which is why a screen and this
     * class see the same value for a shared key.
     */
    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * For static callers that have no Context; it uses the application context held by WizSDK.
     */
    private static SharedPreferences getPreferences() {
        return getPreferences(WizSDK.getApplicationContext());
    }

    /**
     * The get helpers return defValue both when the key is missing and, for the typed ones, only
     * when it is absent; a key of another type makes SharedPreferences throw ClassCastException.
     */
    private static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    private static void putBoolean(Context context, String key, boolean value) {
        // apply changes the in-memory map at once, so a read right after sees the new value, but
        // the disk write happens later and can be lost if the process dies first.
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    private static String getString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    private static void putString(Context context, String key, String value) {
        // Same apply behaviour as putBoolean; a null value removes the key under SharedPreferences
        // rules.
        getPreferences(context).edit().putString(key, value).apply();
    }

    private static int getInt(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    private static void putInt(Context context, String key, int value) {
        // Same apply behaviour as putBoolean.
        getPreferences(context).edit().putInt(key, value).apply();
    }

    private static long getLong(Context context, String key, long defValue) {
        return getPreferences(context).getLong(key, defValue);
    }

    private static void putLong(Context context, String key, long value) {
        // Same apply behaviour as putBoolean.
        getPreferences(context).edit().putLong(key, value).apply();
    }

    /**
     * The date in the device's current time zone; Locale.US keeps the digits ASCII so stored dates
     * compare equal as text whatever the user's locale.
     */
    private static String today() {
        // A new formatter per call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** A stored index that does not parse or falls outside [0, size) gives defIndex. */
    private static int parseIndex(String value, int size, int defIndex) {
        // A null value also lands in the catch, since Integer.parseInt(null) throws
        // NumberFormatException.
        try {
            int index = Integer.parseInt(value);
            // With size 5 and defIndex 1: "3" gives 3, "7" and "-1" give 1.
            return index >= 0 && index < size ? index : defIndex;
        } catch (NumberFormatException e) {
            // Text such as "abc" or "" also gives defIndex.
            return defIndex;
        }
    }

    // ---- account and server ----

    /** The signed-in user; "" after a logout. WizAccountSettings.getUserId reads the same value. */
    public static String getDefaultUserId(Context context) {
        // The default "" is also what logoutCurrentUserId writes, so "" means nobody is signed in.
        return getString(context, KEY_DEFAULT_USER_ID, "");
    }

    public static void setDefaultUserId(Context context, String userId) {
        // commit: a logout restarts the process right after this call
        getPreferences(context).edit().putString(KEY_DEFAULT_USER_ID, userId).commit();
    }

    /**
     * The private (enterprise) server of the user, or the server an OEM build is bound to. Without
     * either, defValue is returned and callers use the public service.
     */
    public static String getServerAddress(String userId, String defValue) {
        // Uses the application context from WizSDK for callers without a Context.
        return getServerAddress(WizSDK.getApplicationContext(), userId, defValue);
    }

    public static String getServerAddress(Context context, String userId, String defValue) {
        // A null default, so a missing key and an empty stored value both fall through to the OEM
        // address.
        String address = getString(context, KEY_SERVER_ADDRESS + userId, null);
        if (!TextUtils.isEmpty(address)) {
            return address;
        }
        // Order of choice: the user's own binding, then the OEM address, then defValue. With no
        // binding and no OEM address, the caller's defValue comes back unchanged.
        String oemAddress = WizSDK.getOEMServerAddress();
        return TextUtils.isEmpty(oemAddress) ? defValue : oemAddress;
    }

    /**
     * Binds the user to a private server. The address is kept as given, because OEMPreferences
     * names its file after the same text. An empty address removes the binding.
     */
    public static void setServerAddressWithCheck(Context context, String userId, String address) {
        // Without a user id the key would be the bare prefix, shared by nobody in particular, so
        // nothing is written.
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (TextUtils.isEmpty(address)) {
            // Removing rather than storing "" lets getServerAddress fall through to the OEM
            // address or default.
            editor.remove(KEY_SERVER_ADDRESS + userId);
        } else {
            editor.putString(KEY_SERVER_ADDRESS + userId, address);
        }
        // commit writes to disk before returning, so the binding survives even if the process ends
        // right after.
        editor.commit();
    }

    /** Adds "http://" when no scheme is given and drops trailing slashes. */
    public static String getStandardServerAddress(String address) throws MalformedURLException {
        // Null and whitespace-only input both become "" and are rejected by the next check.
        String url = address == null ? "" : address.trim();
        if (TextUtils.isEmpty(url)) {
            throw new MalformedURLException("empty server address");
        }
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        URL parsed = new URL(url);
        if (TextUtils.isEmpty(parsed.getHost())) {
            throw new MalformedURLException("no host: " + address);
        }
        // Returns the trimmed and completed text itself rather than parsed.toString(), so the
        // caller gets exactly what the checks ran on.
        return url;
    }

    public static String getTimeZone(Context context, String userGuid) {
        // Keyed by the user guid, not the user id; "" when none has been saved.
        return getString(context, KEY_TIME_ZONE + userGuid, "");
    }

    public static void setTimeZone(Context context, String userGuid, String timeZone) {
        putString(context, KEY_TIME_ZONE + userGuid, timeZone);
    }

    public static long getLastSyncTime(Context context, String userId) {
        // 0 when the user has never synced on this device.
        return getLong(context, KEY_LAST_SYNC_TIME + userId, 0);
    }

    public static void setLastSyncTime(Context context, String userId, long time) {
        putLong(context, KEY_LAST_SYNC_TIME + userId, time);
    }

    public static String getAvatarUrl(Context context) {
        return getString(context, KEY_AVATAR_URL, "");
    }

    public static void setAvatarUrl(Context context, String url) {
        putString(context, KEY_AVATAR_URL, url);
    }

    // ---- storage ----

    /** Root of the storage volume that holds the data; the primary volume by default. */
    public static String getExternalStoragePath(Context context) {
        // A null default, so a missing key and an empty stored path both fall back to the primary
        // volume.
        String path = getString(context, KEY_EXTERNAL_STORAGE_PATH, null);
        if (TextUtils.isEmpty(path)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return path;
    }

    public static void setExternalStoragePath(Context context, String path) {
        // commit rather than apply, so the new path is on disk when the call returns.
        getPreferences(context).edit().putString(KEY_EXTERNAL_STORAGE_PATH, path).commit();
    }

    public static String getRecentSDFolder(Context context) {
        return getString(context, KEY_RECENT_SD_FOLDER, "");
    }

    public static void setRecentSDFolder(Context context, String folder) {
        putString(context, KEY_RECENT_SD_FOLDER, folder);
    }

    public static boolean hasClearedDirtyCache(Context context) {
        // Once set, nothing in this class clears the flag again.
        return getBoolean(context, KEY_CLEARED_DIRTY_CACHE, false);
    }

    public static void setClearedDirtyCache(Context context) {
        putBoolean(context, KEY_CLEARED_DIRTY_CACHE, true);
    }

    public static boolean clearedDocumentCacheToday(Context context) {
        // False when nothing is stored or the stored date is any other day, so it turns false
        // again at the next local midnight.
        return TextUtils.equals(getString(context, KEY_CLEARED_DOCUMENT_CACHE_DATE, ""), today());
    }

    public static void setClearedDocumentCacheToday(Context context) {
        putString(context, KEY_CLEARED_DOCUMENT_CACHE_DATE, today());
    }

    // ---- notes and lists ----

    public static String getDefaultDirectory(Context context) {
        // Returns DEFAULT_DIRECTORY while no folder has been chosen.
        return getString(context, KEY_DEFAULT_DIRECTORY, DEFAULT_DIRECTORY);
    }

    public static void setDefaultDirectory(Context context, String directory) {
        putString(context, KEY_DEFAULT_DIRECTORY, directory);
    }

    public static long getDefaultTemplateId(Context context) {
        // Returns the markdown template id, -1, while none has been chosen.
        return getLong(context, KEY_DEFAULT_TEMPLATE_ID, DEFAULT_TEMPLATE_ID);
    }

    public static void setDefaultTemplateId(Context context, long templateId) {
        putLong(context, KEY_DEFAULT_TEMPLATE_ID, templateId);
    }

    public static String getTemplateJsVersion() {
        // Uses the application context; "" while no version has been recorded.
        return getString(WizSDK.getApplicationContext(), KEY_TEMPLATE_JS_VERSION, "");
    }

    public static void setTemplateJsVersion(String version) {
        putString(WizSDK.getApplicationContext(), KEY_TEMPLATE_JS_VERSION, version);
    }

    public static boolean isTemplatePageViewed() {
        return getBoolean(WizSDK.getApplicationContext(), KEY_TEMPLATE_PAGE_VIEWED, false);
    }

    public static void setTemplatePageViewed(boolean viewed) {
        putBoolean(WizSDK.getApplicationContext(), KEY_TEMPLATE_PAGE_VIEWED, viewed);
    }

    /** Index into R.array.sort_type, in DocumentsSortType order. */
    public static int getDocumentsSortTypeIndex(Context context) {
        // A stored value outside 0..3 gives 0, MODIFIED_TIME, so the next method's array lookup
        // stays in range.
        int index = getInt(context, KEY_DOCUMENTS_SORT_TYPE, 0);
        return index >= 0 && index < DocumentsSortType.values().length ? index : 0;
    }

    public static DocumentsSortType getDocumentsSortType(Context context) {
        return DocumentsSortType.values()[getDocumentsSortTypeIndex(context)];
    }

    /** Saves the sort type and tells the open lists, which re-sort. */
    public static void setDocumentsSortType(Context context, int index) {
        // Stored without a range check; the getter bounds it on the way back.
        putInt(context, KEY_DOCUMENTS_SORT_TYPE, index);
        // Sent after the write, and since apply updates memory at once, a listener that reads the
        // sort type gets the new index.
        cn.lormeza.sdk.api.WizEventsCenter.sendSortTypeChangedMessage(index);
    }

    public static boolean isViewOptionShowAbs(Context context) {
        // Summaries are shown until the user turns them off; the same default of true holds for
        // the getters down to isShowTodayRemindItem.
        return getBoolean(context, KEY_VIEW_OPTION_SHOW_ABS, true);
    }

    public static void setViewOptionsShowAbs(Context context, boolean show) {
        putBoolean(context, KEY_VIEW_OPTION_SHOW_ABS, show);
    }

    public static boolean isViewOptionShowPic(Context context) {
        return getBoolean(context, KEY_VIEW_OPTION_SHOW_PIC, true);
    }

    public static void setViewOptionsShowPic(Context context, boolean show) {
        putBoolean(context, KEY_VIEW_OPTION_SHOW_PIC, show);
    }

    public static boolean isIncludeChildrenFolderNotes(Context context) {
        return getBoolean(context, KEY_INCLUDE_CHILDREN_FOLDER_NOTES, true);
    }

    public static boolean isIncludeChildrenTagNotes(Context context) {
        return getBoolean(context, KEY_INCLUDE_CHILDREN_TAG_NOTES, true);
    }

    public static boolean isRecentTopCategoryExpand(Context context) {
        return getBoolean(context, KEY_RECENT_TOP_CATEGORY_EXPAND, true);
    }

    public static void setRecentTopCategoryExpand(Context context, boolean expand) {
        putBoolean(context, KEY_RECENT_TOP_CATEGORY_EXPAND, expand);
    }

    public static boolean isFolderTopCategoryExpand(Context context) {
        return getBoolean(context, KEY_FOLDER_TOP_CATEGORY_EXPAND, true);
    }

    public static void setFolderTopCategoryExpand(Context context, boolean expand) {
        putBoolean(context, KEY_FOLDER_TOP_CATEGORY_EXPAND, expand);
    }

    public static boolean isShowTodayRemindItem(Context context) {
        return getBoolean(context, KEY_SHOW_TODAY_REMIND_ITEM, true);
    }

    /** The note the user had scrolled to in the dynamics list. */
    public static String getReadHereDocGuid(Context context, String userId) {
        // Keyed by user id, so each account keeps its own place; "" when none.
        return getString(context, KEY_READ_HERE_DOC_GUID + userId, "");
    }

    public static void setReadHereDocGuid(Context context, String userId, String docGuid) {
        putString(context, KEY_READ_HERE_DOC_GUID + userId, docGuid);
    }

    public static HomePage getHomePagePreference(Context context) {
        // A missing or empty value means the user has not chosen yet.
        String value = getString(context, KEY_HOME_PAGE, null);
        if (TextUtils.isEmpty(value)) {
            return HomePage.NULL;
        }
        // Bad or out-of-range text, such as "9", also gives NULL, the ordinal parseIndex falls
        // back to.
        return HomePage.values()[parseIndex(value, HomePage.values().length, HomePage.NULL.ordinal())];
    }

    public static void setHomePagePreference(Context context, HomePage page) {
        // Stored as text because the list preference of the settings screen stores its values as
        // strings.
        putString(context, KEY_HOME_PAGE, String.valueOf(page.ordinal()));
    }

    /** The home page as an index into R.array.default_page; personal notes while none is chosen. */
    public static String getDefaultPageIndex(Context context) {
        // Example: nothing stored gives NULL, which becomes PERSONAL_NOTES and returns "0"; stored
        // "1" returns "1".
        HomePage page = getHomePagePreference(context);
        if (page == HomePage.NULL) {
            page = HomePage.PERSONAL_NOTES;
        }
        return String.valueOf(page.ordinal());
    }

    public static void setDefaultPageIndex(Context context, String index) {
        // Written as given; getHomePagePreference maps any text that is not a valid ordinal to
        // NULL.
        putString(context, KEY_HOME_PAGE, index);
    }

    // ---- editor and reader ----

    public static int getThemeIndex(Context context) {
        // 0 while no theme has been chosen.
        return getInt(context, KEY_THEME_INDEX, 0);
    }

    public static void setThemeIndex(Context context, int index) {
        // commit writes to disk before returning, unlike the apply-based helpers.
        getPreferences(context).edit().putInt(KEY_THEME_INDEX, index).commit();
    }

    /** Night mode is the night theme. */
    public static boolean isNightModeOpen(Context context) {
        // Only the index 5 counts as night mode; every other theme index gives false.
        return getThemeIndex(context) == THEME_NIGHT;
    }

    /** A value of R.array.default_note_font_size_pt_value, such as "12pt". */
    public static String getEditNoteFontSize(Context context) {
        // Returns "12pt" while no size has been chosen.
        return getString(context, KEY_EDIT_NOTE_FONT_SIZE, DEFAULT_NOTE_FONT_SIZE);
    }

    public static void setEditNoteDefaultFontSize(Context context, String fontSize) {
        putString(context, KEY_EDIT_NOTE_FONT_SIZE, fontSize);
    }

    /** Notes are read at the size chosen for editing. */
    public static String getViewNoteDefaultFontSize(Context context) {
        // Shares the editing key, so changing one size changes both.
        return getEditNoteFontSize(context);
    }

    public static int getEditNoteLineSpacingIndex(Context context) {
        // Returns position 3 of R.array.default_line_spacing while none has been chosen.
        return getInt(context, KEY_EDIT_NOTE_LINE_SPACING, DEFAULT_LINE_SPACING_INDEX);
    }

    public static void setEditNoteLineSpacing(Context context, int index) {
        putInt(context, KEY_EDIT_NOTE_LINE_SPACING, index);
    }

    public static boolean isAutoAdaptsScreen(Context context) {
        // Reads the public check box key, so the value the settings screen writes is the one
        // returned; true when unset.
        return getBoolean(context, mAutoAdaptToPhoneScreenCheckBox, true);
    }

    public static boolean isPureReadOn(Context context) {
        // False until setPureReadOn turns it on.
        return getBoolean(context, KEY_PURE_READ_ON, false);
    }

    public static void setPureReadOn(Context context, boolean on) {
        putBoolean(context, KEY_PURE_READ_ON, on);
    }

    public static boolean hasShowAutoPureReadingTip(Context context) {
        // Set once by the next method and never cleared here, so the tip is offered only until it
        // has been shown.
        return getBoolean(context, KEY_SHOWN_AUTO_PURE_READING_TIP, false);
    }

    public static void setHasShowAutoPureReadingTip(Context context) {
        putBoolean(context, KEY_SHOWN_AUTO_PURE_READING_TIP, true);
    }

    public static boolean isAutoOpenPDF(Context context) {
        // Only ever set to true in this class; there is no setter that turns it off.
        return getBoolean(context, KEY_AUTO_OPEN_PDF, false);
    }

    public static void setAutoOpenPDFOn(Context context) {
        putBoolean(context, KEY_AUTO_OPEN_PDF, true);
    }

    public static String getCookie(String docGuid) {
        // Looks up by document guid in the cookie file; "" when the note has no saved cookie.
        return getCookiePreferences().getString(docGuid, "");
    }

    public static void saveCookie(String docGuid, String cookie) {
        // apply: the cookie is visible to getCookie at once and written to disk later.
        getCookiePreferences().edit().putString(docGuid, cookie).apply();
    }

    private static SharedPreferences getCookiePreferences() {
        // A file of its own, so cookies keyed by arbitrary guids cannot clash with the setting
        // keys of the default file.
        return PreferenceUtil.getSharedPreferences(WizSDK.getApplicationContext(), COOKIE_PREFERENCES);
    }

    public static long getUnZipSpeed(Context context) {
        // 0 means no speed has been measured yet; the same holds for the decrypt-and-unzip speed
        // below.
        return getLong(context, KEY_UNZIP_SPEED, 0);
    }

    public static void setUnZipSpeed(Context context, long speed) {
        putLong(context, KEY_UNZIP_SPEED, speed);
    }

    public static long getDecryptAndUnzipSpeed(Context context) {
        return getLong(context, KEY_DECRYPT_AND_UNZIP_SPEED, 0);
    }

    public static void setDecryptAndUnzipSpeed(Context context, long speed) {
        putLong(context, KEY_DECRYPT_AND_UNZIP_SPEED, speed);
    }

    /**
     * Stored for readers outside this class; no getter here reads it back.
     */
    public static void setDefaultAbsImgLength(Context context, int length) {
        putInt(context, KEY_DEFAULT_ABS_IMG_LENGTH, length);
    }

    public static void setTextOfInsert2html(Context context, String text) {
        putString(context, KEY_TEXT_OF_INSERT_2_HTML, text);
    }

    public static boolean getFontBarState(Context context) {
        // False, the bar's closed state, while nothing is stored.
        return getBoolean(context, KEY_FONT_BAR_STATE, false);
    }

    public static boolean isCopyHtmlText(Context context) {
        return getBoolean(context, KEY_COPY_HTML_TEXT, false);
    }

    /**
     * True once after each app update, so the editor scripts copied from the assets are replaced
     * by the new ones.
     */
    public static boolean isUpdateEditNoteJavaScript(Context context) {
        // If the package lookup fails the version code is 0, which still differs from the -1
        // default on the first call.
        int versionCode = getVersionCode(context);
        // Example: stored -1 and version 130 gives true and stores 130; the next call with 130
        // gives false until an update changes the code.
        if (getInt(context, KEY_EDIT_NOTE_JS_VERSION_CODE, -1) == versionCode) {
            return false;
        }
        // Recorded before returning true, so the refresh is reported once even if the caller then
        // fails to copy the scripts.
        putInt(context, KEY_EDIT_NOTE_JS_VERSION_CODE, versionCode);
        return true;
    }

    /**
     * True once on the first start after an update from an earlier version (the existing user's
     * guide, GuideRule.OLD_USER); every start records the running version.
     */
    public static boolean isFirstStartAfterUpgrade(Context context) {
        int versionCode = getVersionCode(context);
        // The default is the running version, so a fresh install with nothing stored gives last ==
        // versionCode and returns false.
        int last = getInt(context, KEY_GUIDE_VERSION_CODE, versionCode);
        // Written on every call, so after one true result the next call sees the same code and
        // returns false.
        putInt(context, KEY_GUIDE_VERSION_CODE, versionCode);
        // Example: stored 120, running 130 gives true; a downgrade from 130 to 120 gives false.
        return last < versionCode;
    }

    private static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Falls back to 0 when the lookup fails.
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.printExceptionToFile(e);
        }
        return versionCode;
    }

    // ---- offline data ----

    public static DownloadDataType getPersonalDownLoadDataType(Context context) {
        return toDownloadDataType(getPersonalDownLoadDataTypeString(context));
    }

    public static DownloadDataType getGroupDownLoadDataType(Context context) {
        return toDownloadDataType(getGroupDownLoadDataTypeString(context));
    }

    private static DownloadDataType toDownloadDataType(String value) {
        DownloadDataType[] types = DownloadDataType.values();
        // Example: "1" gives DOWNLOAD_A_WEEK, while "9" or "x" give DOWNLOAD_NULL, ordinal 0.
        return types[parseIndex(value, types.length, DownloadDataType.DOWNLOAD_NULL.ordinal())];
    }

    /** Notes of the last month are kept offline by default. */
    public static String getPersonalDownLoadDataTypeString(Context context) {
        // The default text is "2", the ordinal of DOWNLOAD_A_MONTH.
        return getString(context, KEY_PERSONAL_DOWNLOAD_TYPE, String.valueOf(DownloadDataType.DOWNLOAD_A_MONTH.ordinal()));
    }

    public static void setPersonalDownloadTypeString(Context context, String type) {
        putString(context, KEY_PERSONAL_DOWNLOAD_TYPE, type);
    }

    /** Group notes of the last week are kept offline by default. */
    public static String getGroupDownLoadDataTypeString(Context context) {
        // The default text is "1", the ordinal of DOWNLOAD_A_WEEK.
        return getString(context, KEY_GROUP_DOWNLOAD_TYPE, String.valueOf(DownloadDataType.DOWNLOAD_A_WEEK.ordinal()));
    }

    public static void setGroupDownloadDataTypeString(Context context, String type) {
        putString(context, KEY_GROUP_DOWNLOAD_TYPE, type);
    }

    /** Attachments are not downloaded ahead by default. */
    public static String getPersonalDownLoadDataTypeStringAtt(Context context) {
        // The default text is "0", the ordinal of DOWNLOAD_NULL.
        return getString(context, KEY_PERSONAL_DOWNLOAD_TYPE_ATT, String.valueOf(DownloadDataType.DOWNLOAD_NULL.ordinal()));
    }

    public static void setPersonalDownloadTypeStringAtt(Context context, String type) {
        putString(context, KEY_PERSONAL_DOWNLOAD_TYPE_ATT, type);
    }

    public static String getGroupDownLoadDataTypeStringAtt(Context context) {
        // Also defaults to "0", DOWNLOAD_NULL, like the personal attachment setting.
        return getString(context, KEY_GROUP_DOWNLOAD_TYPE_ATT, String.valueOf(DownloadDataType.DOWNLOAD_NULL.ordinal()));
    }

    public static void setGroupDownloadDataTypeStringAtt(Context context, String type) {
        putString(context, KEY_GROUP_DOWNLOAD_TYPE_ATT, type);
    }

    /** Puts the personal type back to its default, stores it and returns it. */
    public static String reSetPersonalDownLoadDataType(Context context) {
        // The remove is committed first, so the read on the next line finds no key and gets the
        // default.
        getPreferences(context).edit().remove(KEY_PERSONAL_DOWNLOAD_TYPE).commit();
        String type = getPersonalDownLoadDataTypeString(context);
        // Writes the default back, so afterwards the key holds it explicitly instead of being
        // absent.
        setPersonalDownloadTypeString(context, type);
        return type;
    }

    public static String reSetGroupDownLoadDataType(Context context) {
        // Same three steps as the personal reset, giving the group default "1".
        getPreferences(context).edit().remove(KEY_GROUP_DOWNLOAD_TYPE).commit();
        String type = getGroupDownLoadDataTypeString(context);
        setGroupDownloadDataTypeString(context, type);
        return type;
    }

    public static boolean isWifiOnlyDownloadData(Context context) {
        // False, so downloads may use any network, while nothing is stored.
        return getBoolean(context, KEY_WIFI_ONLY_DOWNLOAD_DATA, false);
    }

    public static long getUploadSizeLimite(Context context) {
        // Returns DEFAULT_UPLOAD_SIZE_LIMIT, 10,485,760 bytes, while no limit is stored.
        return getLong(context, KEY_UPLOAD_SIZE_LIMIT, DEFAULT_UPLOAD_SIZE_LIMIT);
    }

    public static void setUploadSizeLimite(Context context, long limit) {
        putLong(context, KEY_UPLOAD_SIZE_LIMIT, limit);
    }

    /** Records that the user has chosen a limit of his own. */
    public static void setAlterUploadSizeLimiteOpen(Context context) {
        // Only ever set to true here; no getter in this class reads the flag.
        putBoolean(context, KEY_UPLOAD_SIZE_LIMIT_ALTERED, true);
    }

    /** A value of R.array.upload_image_quality_value: the longest side of a photo, in pixels. */
    public static String getUploadImageQuality(Context context) {
        // Returns "1280" while none has been chosen.
        return getString(context, KEY_UPLOAD_IMAGE_QUALITY, DEFAULT_UPLOAD_IMAGE_QUALITY);
    }

    public static void setUploadImageQuality(Context context, String quality) {
        putString(context, KEY_UPLOAD_IMAGE_QUALITY, quality);
    }

    // ---- messages and notifications ----

    public static boolean isNotificationsOpen(Context context) {
        // Every message switch from here down to the mobile-network one is on (true) until the
        // user turns it off.
        return getBoolean(context, KEY_NOTIFICATIONS, true);
    }

    public static boolean isReceiveAtAlertMessage(Context context) {
        return getBoolean(context, KEY_AT_ALERT, true);
    }

    public static boolean isReceiveEditAlertMessage(Context context) {
        return getBoolean(context, KEY_EDIT_ALERT, true);
    }

    public static boolean isReceiveCommentAlertMessage(Context context) {
        return getBoolean(context, KEY_COMMENT_ALERT, true);
    }

    public static boolean isReceiveMessageInWifi(Context context) {
        return getBoolean(context, KEY_RECEIVE_IN_WIFI, true);
    }

    public static boolean isReceiveMessageInMobileNetworks(Context context) {
        return getBoolean(context, KEY_RECEIVE_IN_MOBILE, true);
    }

    /** Index into R.array.loop_interval_time; the list preference stores it as text. */
    public static int getLoopIntervalTimeIndex(Context context) {
        // A null default, which parseIndex maps to position 1 like any bad text.
        String value = getString(context, KEY_LOOP_INTERVAL_TIME, null);
        // Example: "3" gives 3 (30 minutes); "8" or nothing gives 1 (5 minutes).
        return parseIndex(value, LOOP_INTERVAL_MINUTES.length, DEFAULT_LOOP_INTERVAL_INDEX);
    }

    public static long getIntervalTimeInMilliseconds(Context context) {
        return getIntervalTimeInMilliseconds(context, getLoopIntervalTimeIndex(context));
    }

    public static long getIntervalTimeInMilliseconds(Context context, int index) {
        // Callers may pass any int; out-of-range values get the 5-minute default.
        if (index < 0 || index >= LOOP_INTERVAL_MINUTES.length) {
            index = DEFAULT_LOOP_INTERVAL_INDEX;
        }
        // Example: index 3 is 30 × 60 × 1000 = 1,800,000 ms; the 60L makes the product long before
        // it can grow.
        return LOOP_INTERVAL_MINUTES[index] * 60L * 1000L;
    }

    public static WizTime getFeatureAlertsBegainTime(Context context) {
        // Stored as minutes since midnight; the default 1320 becomes 22:00.
        return toWizTime(getInt(context, KEY_FEATURE_ALERTS_BEGIN_TIME, DEFAULT_FEATURE_ALERTS_BEGIN));
    }

    public static void setFeatureAlertsBegainTime(Context context, int hourOfDay, int minute) {
        // Example: 22:30 is stored as 22 × 60 + 30 = 1350; the parts are not range-checked.
        putInt(context, KEY_FEATURE_ALERTS_BEGIN_TIME, hourOfDay * 60 + minute);
    }

    public static WizTime getFeatureAlertsEndTime(Context context) {
        // The default 480 becomes 08:00.
        return toWizTime(getInt(context, KEY_FEATURE_ALERTS_END_TIME, DEFAULT_FEATURE_ALERTS_END));
    }

    public static void setFeatureAlertsEndTime(Context context, int hourOfDay, int minute) {
        putInt(context, KEY_FEATURE_ALERTS_END_TIME, hourOfDay * 60 + minute);
    }

    public static CharSequence getFeatureAlertsBegainTimeString(Context context) {
        // Example with the defaults: "22:00"; the end time below gives "08:00".
        return toTimeString(getFeatureAlertsBegainTime(context));
    }

    public static CharSequence getFeatureAlertsEndTimeString(Context context) {
        return toTimeString(getFeatureAlertsEndTime(context));
    }

    private static WizTime toWizTime(int minutesOfDay) {
        // Integer division and remainder split the minutes: 1350 gives hour 22 and minute 30.
        return new WizTime(minutesOfDay / 60, minutesOfDay % 60);
    }

    private static String toTimeString(WizTime time) {
        // Two digits each, zero-padded, with Locale.US so the digits are ASCII: hour 8, minute 0
        // becomes "08:00".
        return String.format(Locale.US, "%02d:%02d", time.hourOfDay, time.minute);
    }

    public static boolean isStatusBarClipOpen(Context context) {
        // Off until turned on, as is the create entry below.
        return getBoolean(context, KEY_STATUS_BAR_CLIP, false);
    }

    public static void setStatusBarClip(Context context, boolean open) {
        putBoolean(context, KEY_STATUS_BAR_CLIP, open);
    }

    public static boolean isStatusBarCreateOpen(Context context) {
        return getBoolean(context, KEY_STATUS_BAR_CREATE, false);
    }

    public static void setStatusBarCreate(Context context, boolean open) {
        putBoolean(context, KEY_STATUS_BAR_CREATE, open);
    }

    public static boolean showNotificationTip(Context context) {
        // True, so the tip shows, until setShowNotificationTip stores false; the privacy policy
        // flag below works the same way.
        return getBoolean(context, KEY_SHOW_NOTIFICATION_TIP, true);
    }

    public static void setShowNotificationTip(Context context, boolean show) {
        putBoolean(context, KEY_SHOW_NOTIFICATION_TIP, show);
    }

    public static boolean showPrivacyPolicy(Context context) {
        return getBoolean(context, KEY_SHOW_PRIVACY_POLICY, true);
    }

    public static void setShowPrivacyPolicy(Context context, boolean show) {
        putBoolean(context, KEY_SHOW_PRIVACY_POLICY, show);
    }

    // ---- group invite link ----

    /** Position in the permission list: reader, author, editor, super, manager. */
    public static int getInviteLinkPermissionIndex(Context context) {
        // A stored value outside 0..4 gives 0, the reader role.
        int index = getInt(context, KEY_INVITE_LINK_PERMISSION, 0);
        return index >= 0 && index < INVITE_LINK_ROLES.length ? index : 0;
    }

    public static void setInviteLinkPermission(Context context, int index) {
        // Stored without a range check; the getter above bounds it.
        putInt(context, KEY_INVITE_LINK_PERMISSION, index);
    }

    /** The group role that users joining by the invite link get. */
    public static int getInvitedLinkPermission(Context context) {
        // Example: index 2 gives ROLE_EDITOR, the third entry of INVITE_LINK_ROLES.
        return INVITE_LINK_ROLES[getInviteLinkPermissionIndex(context)];
    }

    /** permissionIds holds the names of the permissions in list order. */
    public static String getInvitedLinkPermissionString(Context context, int[] permissionIds) {
        // permissionIds must have at least five string resource ids in the same order as
        // INVITE_LINK_ROLES, or the lookup throws ArrayIndexOutOfBoundsException.
        return context.getString(permissionIds[getInviteLinkPermissionIndex(context)]);
    }

    public static boolean isInviteNeedToReView(Context context) {
        // Read only; false while the screen has stored nothing.
        return getBoolean(context, KEY_INVITE_NEED_TO_REVIEW, false);
    }

    // ---- app lock and certificate ----

    public static boolean isPasswordProtection(Context context) {
        // Shares its key with the settings screen's check box; off while unset.
        return getBoolean(context, KEY_PASSWORD_PROTECTION, false);
    }

    public static void setPasswordProtection(Context context, boolean on) {
        putBoolean(context, KEY_PASSWORD_PROTECTION, on);
    }

    public static String getSystemPassword(Context context) {
        // Returns the stored text as it is; "" while none has been set.
        return getString(context, KEY_SYSTEM_PASSWORD, "");
    }

    public static void setSystemPassword(Context context, String password) {
        putString(context, KEY_SYSTEM_PASSWORD, password);
    }

    public static boolean isFingerPrintOpen() {
        // Uses the application context, so it can be called where no Context is at hand.
        return getBoolean(WizSDK.getApplicationContext(), KEY_FINGER_PRINT_OPEN, false);
    }

    public static void setFingerPrintOpen(Context context, boolean open) {
        putBoolean(context, KEY_FINGER_PRINT_OPEN, open);
    }

    /** Set while an entry screen (share, welcome) must not be covered by the lock screen. */
    public static boolean isStopPasswordProtection(Context context) {
        // Off while unset; callers set it before such a screen and clear it after.
        return getBoolean(context, KEY_STOP_PASSWORD_PROTECTION, false);
    }

    public static void setStopPasswordProtection(Context context, boolean stop) {
        putBoolean(context, KEY_STOP_PASSWORD_PROTECTION, stop);
    }

    /** Set when the app went to the background or the screen went off. */
    public static boolean isBackgrounderRunning(Context context) {
        // Off while unset; the flag stays stored until setBackgrounderRunningValue changes it.
        return getBoolean(context, KEY_BACKGROUNDER_RUNNING, false);
    }

    public static void setBackgrounderRunningValue(Context context, boolean running) {
        putBoolean(context, KEY_BACKGROUNDER_RUNNING, running);
    }

    public static boolean isInputCertByFingerOn(Context context, String userId) {
        // A per-user flag, shared by all groups of that user; false while unset.
        return getBoolean(context, KEY_INPUT_CERT_BY_FINGER + userId, false);
    }

    /**
     * Turns certificate entry by fingerprint on or off for the user. The certificate password is
     * kept encrypted with a key made from the user guid; turning it off deletes it.
     */
    public static void setInputCertByFinger(Context context, String userId, String userGuid, String password,
            boolean on, String bizGuid) throws GeneralSecurityException {
        // Example: user "u" with a null biz guid gives "cert_password_u_", the personal password's
        // key.
        String passwordKey = getCertPasswordKey(userId, bizGuid);
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (on) {
            // If encrypt throws, the editor is never applied, so neither the password nor the flag
            // changes.
            editor.putString(passwordKey, encrypt(password, userGuid));
        } else {
            editor.remove(passwordKey);
        }
        // The flag is per user while the password is per user and group, so turning one group off
        // also clears the flag for that user's other groups.
        editor.putBoolean(KEY_INPUT_CERT_BY_FINGER + userId, on);
        // apply: both changes reach memory together and are written to disk later.
        editor.apply();
    }

    /** The password saved for fingerprint entry, or "" when none is saved or it cannot be read. */
    public static String getCertPassword(Context context, String userId, String userGuid, String bizGuid) {
        // Looks up the same key that setInputCertByFinger wrote for this user and group.
        String encrypted = getString(context, getCertPasswordKey(userId, bizGuid), "");
        if (TextUtils.isEmpty(encrypted)) {
            return "";
        }
        try {
            // The guid must be the one used when the password was stored; with a different guid
            // the decrypt normally fails its padding check and lands in the catch.
            return decrypt(encrypted, userGuid);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Logger.printExceptionToFile(e);
            return "";
        }
    }

    private static String getCertPasswordKey(String userId, String bizGuid) {
        // A null biz guid gives the same key as "", the personal certificate.
        return KEY_CERT_PASSWORD + userId + "_" + (bizGuid == null ? "" : bizGuid);
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * 16 bytes, the AES block size, which CBC requires for its IV.
     */
    private static final int IV_LENGTH = 16;

    private static SecretKeySpec makeKey(String userGuid) throws GeneralSecurityException {
        // String.valueOf turns a null guid into the text "null" rather than throwing.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(userGuid).getBytes(UTF8));
        // The first 16 of the 32 digest bytes make an AES-128 key; the same guid always gives the
        // same key.
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    /** AES/CBC with a random IV written in front of the cipher text, all in Base64. */
    private static String encrypt(String text, String userGuid) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV per call, so storing the same password twice gives different text.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, makeKey(userGuid), new IvParameterSpec(iv));
        // PKCS5 padding rounds up to whole 16-byte blocks: a 10-byte password gives 16 cipher
        // bytes.
        byte[] encrypted = cipher.doFinal(String.valueOf(text).getBytes(UTF8));
        // Layout: 16 IV bytes, then the cipher bytes; with the 10-byte example that is 32 bytes in
        // all.
        byte[] all = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, all, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, all, IV_LENGTH, encrypted.length);
        // NO_WRAP keeps the text on one line; 32 bytes become 44 Base64 characters, and decrypt
        // must decode with the same flag.
        return Base64.encodeToString(all, Base64.NO_WRAP);
    }

    private static String decrypt(String text, String userGuid) throws GeneralSecurityException {
        byte[] all = Base64.decode(text, Base64.NO_WRAP);
        // At most 16 bytes means there is an IV but no cipher block, so decrypting would make no
        // sense.
        if (all.length <= IV_LENGTH) {
            throw new GeneralSecurityException("cipher text too short");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is read back from the first 16 bytes, where encrypt put it.
        cipher.init(Cipher.DECRYPT_MODE, makeKey(userGuid), new IvParameterSpec(all, 0, IV_LENGTH));
        // Decrypts from offset 16 to the end and reads the bytes as UTF-8, the encoding encrypt
        // used.
        return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), UTF8);
    }

    // ---- floating action button ----

    public static boolean isShowCreatePhotoNote(Context context) {
        // Each entry of the floating button's menu, down to the camera-for-computer one, is shown
        // (true) until the user hides it.
        return getBoolean(context, KEY_SHOW_CREATE_PHOTO_NOTE, true);
    }

    public static void setShowCreatePhotoNote(Context context, boolean show) {
        putBoolean(context, KEY_SHOW_CREATE_PHOTO_NOTE, show);
    }

    public static boolean isShowCreateRecordNote(Context context) {
        return getBoolean(context, KEY_SHOW_CREATE_RECORD_NOTE, true);
    }

    public static void setShowCreateRecordNote(Context context, boolean show) {
        putBoolean(context, KEY_SHOW_CREATE_RECORD_NOTE, show);
    }

    public static boolean isShowActionVoiceToText(Context context) {
        return getBoolean(context, KEY_SHOW_ACTION_VOICE_TO_TEXT, true);
    }

    public static void setShowActionVoiceToText(Context context, boolean show) {
        putBoolean(context, KEY_SHOW_ACTION_VOICE_TO_TEXT, show);
    }

    public static boolean isShowCreatePaintingNote(Context context) {
        return getBoolean(context, KEY_SHOW_CREATE_PAINTING_NOTE, true);
    }

    public static void setShowCreatePaintingNote(Context context, boolean show) {
        putBoolean(context, KEY_SHOW_CREATE_PAINTING_NOTE, show);
    }

    public static boolean isShowCreateOutlineNote(Context context) {
        return getBoolean(context, KEY_SHOW_CREATE_OUTLINE_NOTE, true);
    }

    public static void setShowCreateOutlineNote(Context context, boolean show) {
        putBoolean(context, KEY_SHOW_CREATE_OUTLINE_NOTE, show);
    }

    public static boolean isShowCreateCollaborationNote(Context context) {
        return getBoolean(context, KEY_SHOW_CREATE_COLLABORATION_NOTE, true);
    }

    public static void setShowCreateCollaborationNote(Context context, boolean show) {
        putBoolean(context, KEY_SHOW_CREATE_COLLABORATION_NOTE, show);
    }

    public static boolean isShowCameraForComputer(Context context) {
        return getBoolean(context, KEY_SHOW_CAMERA_FOR_COMPUTER, true);
    }

    public static void setShowCameraForComputer(Context context, boolean show) {
        putBoolean(context, KEY_SHOW_CAMERA_FOR_COMPUTER, show);
    }

    /** The action of a long click on the button; 0 creates a text note. */
    public static int getLongClickFloatingBehavier(Context context) {
        // 0 while the user has chosen no other action.
        return getInt(context, KEY_LONG_CLICK_FLOATING, 0);
    }

    public static void setLongClickFloatingBehavier(Context context, int behavior) {
        putInt(context, KEY_LONG_CLICK_FLOATING, behavior);
    }

    // ---- reminders, guides, ads, store ----

    public static boolean isHideFinishReminders(Context context) {
        return getBoolean(context, KEY_HIDE_FINISH_REMINDERS, false);
    }

    /** Flips the setting and returns the new value. */
    public static boolean changeHideFinishReminders(Context context) {
        // Reads then writes: stored false (or nothing) becomes true, and true becomes false.
        boolean hide = !isHideFinishReminders(context);
        putBoolean(context, KEY_HIDE_FINISH_REMINDERS, hide);
        return hide;
    }

    public static boolean isContentGuideUsed(Context context, String guideName) {
        // One flag per guide name; false until setContentGuideUsed stores true.
        return getBoolean(context, KEY_CONTENT_GUIDE_USED + guideName, false);
    }

    public static void setContentGuideUsed(Context context, String guideName) {
        putBoolean(context, KEY_CONTENT_GUIDE_USED + guideName, true);
    }

    public static boolean isBrowsedMedals(Context context) {
        // Read only; false while nothing is stored.
        return getBoolean(context, KEY_BROWSED_MEDALS, false);
    }

    public static boolean hasShowedAd(Context context, String adName) {
        // One flag per ad name, false until set.
        return getBoolean(context, KEY_SHOWED_AD + adName, false);
    }

    public static void setShowedAd(Context context, String adName, boolean showed) {
        putBoolean(context, KEY_SHOWED_AD + adName, showed);
    }

    public static boolean hasShowAdToady(Context context, String adName) {
        // True only when the date stored for this ad name is today's.
        return TextUtils.equals(getString(context, KEY_SHOWED_AD_DATE + adName, ""), today());
    }

    public static void setShowedAdToday(Context context, String adName, boolean showed) {
        // showed false stores "", which never equals a date, so hasShowAdToady gives false.
        putString(context, KEY_SHOWED_AD_DATE + adName, showed ? today() : "");
    }

    /** Records the day the splash ad was shown. */
    public static void setAdName(Context context) {
        // Stores only today's date, under one key for all ads; the method takes no name.
        putString(context, KEY_AD_SHOWN_DATE, today());
    }

    /** Price of an advanced feature as last stored; 0 while none is known. */
    public static int getAdvanceFeaturePrice(String featureName) {
        // Uses the application context; the price is read here and written elsewhere.
        return getInt(WizSDK.getApplicationContext(), KEY_ADVANCE_FEATURE_PRICE + featureName, 0);
    }

    // ---- sharing ----

    public static ArrayList<String> getAccountShareAppAppActivityInfoName(Context context) {
        // "" while no share has been recorded.
        String names = getString(context, KEY_ACCOUNT_SHARE_APP, "");
        ArrayList<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(names)) {
            // TextUtils.split takes a regular expression, so the asterisk is escaped;
            // Arrays.asList is fixed-size, hence the copy into a new ArrayList that can grow.
            list.addAll(Arrays.asList(TextUtils.split(names, "\\*")));
        }
        return list;
    }

    /**
     * Keeps the apps shared to most recently first, as one '*'-separated string, in the same way
     * as WizUserPreferences does per user.
     */
    public static void addAccountShareAppActivityInfoName(Context context, ResolveInfo info) {
        // The class name of the target activity is what gets recorded.
        String name = info.activityInfo.name;
        // Activities whose class name contains any of the three listed package strings are not
        // recorded.
        if (!name.contains("com.tencent.mm") && !name.contains("com.sina.weibo") && !name.contains("cn.lormeza.note")) {
            ArrayList<String> names = getAccountShareAppAppActivityInfoName(context);
            // Removing before inserting keeps each name once: [a, b, c] after sharing to c becomes
            // [c, a, b].
            names.remove(name);
            names.add(0, name);
            // Joined back with '*', the separator the getter splits on; the list has no length
            // limit.
            putString(context, KEY_ACCOUNT_SHARE_APP, TextUtils.join("*", names));
        }
    }

    // ---- device ----

    public static void setDebugEnable(boolean enable) {
        // Uses the application context; no getter for the flag is in this class.
        putBoolean(WizSDK.getApplicationContext(), KEY_DEBUG_ENABLE, enable);
    }

    public static boolean isShakeEnable(Context context) {
        // Off while unset.
        return getBoolean(context, KEY_SHAKE_ENABLE, false);
    }

    public static String getVersionName(Context context) {
        try {
            // The version name from the package manifest, such as the one shown on an about
            // screen.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.printExceptionToFile(e);
            // "" when the package lookup fails.
            return "";
        }
    }

    public static int getScreenHeight(Context context) {
        // The height of the display in pixels from the current resources, which can change with
        // rotation.
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** Android 3.0 or later. */
    public static boolean isSDKVersion3(Context context) {
        // True when SDK_INT is at least 11; the two checks below compare with 14 and 16 the same
        // way.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /** Android 4.0 or later. */
    public static boolean isSDKVersion4(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /** Android 4.1 or later. */
    public static boolean isSDKVersion4_12(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static void showSoftInputWindow(Context context, View focusView) {
        // Hands the work to InputManagerUtil.
        InputManagerUtil.showSoftInputWindow(context, focusView);
    }

    /** Hides the keyboard of inputView's window and moves the focus to focusView. */
    public static void hideSoftInputWindow(Activity activity, View inputView, View focusView) {
        // With no view there is no window token to pass, so the method does nothing, not even move
        // the focus.
        if (inputView == null) {
            return;
        }
        if (focusView != null) {
            // The focus is moved before the keyboard is hidden, so the field that had it gives it
            // up.
            focusView.setFocusable(true);
            focusView.requestFocus();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0: hide the keyboard whatever way it was opened.
        imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
    }
}
