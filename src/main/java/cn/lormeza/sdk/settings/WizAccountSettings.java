package cn.lormeza.sdk.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizSDK;
import cn.lormeza.sdk.api.WizStorageManager;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.util.CertHelper;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.PreferenceUtil;
import cn.lormeza.sdk.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The accounts that have signed in on this device, in a private preferences file: their ids
 * (most recent first), passwords and user guids. The password is kept because the account server
 * is logged in to again with it when the token expires. The signed-in user is the default user id
 * of WizSystemSettings; the anonymous (try without sign-up) user is an account like any other.
 */
public class WizAccountSettings {

    private static final String ACCOUNTS_PREFERENCES = "accounts";
    private static final String KEY_ACCOUNT_IDS = "account_ids";
    private static final String KEY_PASSWORD = "password_";
    private static final String KEY_USER_GUID = "user_guid_";

    /** Characters that some file systems of storage cards do not allow in a folder name. */
    private static final String UNSAFE_FILE_NAME_CHARS = "[\\\\/:*?\"<>|]";

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceUtil.getSharedPreferences(context, ACCOUNTS_PREFERENCES);
    }

    public static String getUserId(Context context) {
        return WizSystemSettings.getDefaultUserId(context);
    }

    public static void logoutCurrentUserId() {
        WizSystemSettings.setDefaultUserId(WizSDK.getApplicationContext(), "");
    }

    public static String getPassword(Context context) {
        return getAccountPasswordByUserId(context, getUserId(context));
    }

    public static String getUserGuid(Context context) {
        return getPreferences(context).getString(KEY_USER_GUID + getUserId(context), "");
    }

    public static String getAccountPasswordByUserId(Context context, String userId) {
        return getPreferences(context).getString(KEY_PASSWORD + userId, "");
    }

    /**
     * Stores the account, or replaces its password and guid, and moves it to the front of the
     * list. It does not change the signed-in user.
     */
    public static void addAccount(Context context, String userId, String password, String userGuid) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        ArrayList<String> ids = getAccountIds(context);
        ids.remove(userId);
        ids.add(0, userId);
        getPreferences(context).edit()
                .putString(KEY_ACCOUNT_IDS, new JSONArray(ids).toString())
                .putString(KEY_PASSWORD + userId, password)
                .putString(KEY_USER_GUID + userId, userGuid)
                .commit();
    }

    /** Forgets a stored account (the login screen's suggestion list offers this). */
    public static void removeAccount(Context context, String userId) {
        ArrayList<String> ids = getAccountIds(context);
        ids.remove(userId);
        getPreferences(context).edit()
                .putString(KEY_ACCOUNT_IDS, new JSONArray(ids).toString())
                .remove(KEY_PASSWORD + userId)
                .remove(KEY_USER_GUID + userId)
                .commit();
    }

    public static ArrayList<WizObject.WizAccount> getAccounts(Context context) {
        ArrayList<WizObject.WizAccount> accounts = new ArrayList<>();
        for (String userId : getAccountIds(context)) {
            accounts.add(makeAccount(context, userId));
        }
        return accounts;
    }

    /** Null when the user has never signed in on this device. */
    public static WizObject.WizAccount getAccountByUserId(Context context, String userId) {
        if (TextUtils.isEmpty(userId) || !getAccountIds(context).contains(userId)) {
            return null;
        }
        return makeAccount(context, userId);
    }

    /** The account of the signed-in user, or null. */
    public static WizObject.WizAccount getUserAccount(Context context) {
        return getAccountByUserId(context, getUserId(context));
    }

    private static WizObject.WizAccount makeAccount(Context context, String userId) {
        WizObject.WizAccount account = new WizObject.WizAccount();
        account.accountUserId = userId;
        account.accountUserGuid = getPreferences(context).getString(KEY_USER_GUID + userId, "");
        return account;
    }

    private static ArrayList<String> getAccountIds(Context context) {
        ArrayList<String> ids = new ArrayList<>();
        String json = getPreferences(context).getString(KEY_ACCOUNT_IDS, "");
        if (TextUtils.isEmpty(json)) {
            return ids;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                ids.add(array.getString(i));
            }
        } catch (JSONException e) {
            Logger.printExceptionToFile(e);
        }
        return ids;
    }

    /**
     * The signed-in user as a member of the group of kbGuid, or null. Group members are account
     * data, kept in the personal database.
     */
    public static WizObject.BizGroupUser getCurrentUserByBizGroup(Context context, String kbGuid) {
        WizDatabase db = WizDatabase.getDb(context, getUserId(context), null);
        return db.getBizGroupUserByUserGuidAndKbGuid(getUserGuid(context), kbGuid);
    }

    /**
     * The name the signed-in user goes by: the alias in the group of kbGuid, else the display name
     * of the account, else the user id.
     */
    public static String getUserAlias(String kbGuid) {
        Context context = WizSDK.getApplicationContext();
        String userId = getUserId(context);
        if (!TextUtils.isEmpty(kbGuid)) {
            WizObject.BizGroupUser user = getCurrentUserByBizGroup(context, kbGuid);
            if (user != null && !TextUtils.isEmpty(user.alias)) {
                return user.alias;
            }
        }
        WizObject.WizUserInfo info = WizDatabase.getDb(context, userId, null).getUserInfo();
        if (info != null && !TextUtils.isEmpty(info.displayName)) {
            return info.displayName;
        }
        return userId;
    }

    // Certificate passwords live only in memory, in CertHelper, which drops them when the app goes
    // to the background. An empty biz guid stands for the personal certificate.

    public static String getCertPassword() {
        return getCertPassword("");
    }

    public static String getCertPassword(String bizGuid) {
        return CertHelper.getInstance().getCertPassword(bizGuid);
    }

    public static void setCertPassword(String password) {
        setCertPassword(password, "");
    }

    public static void setCertPassword(String password, String bizGuid) {
        CertHelper.getInstance().setCertPassword(password, bizGuid);
    }

    public static void clearCertPassword(String bizGuid) {
        CertHelper.getInstance().removeCertPassword(bizGuid);
    }

    // Folders. The data root is <storage volume>/Android/data/<package>/files/data on the volume
    // chosen in the settings; each account has a folder in it named after the user id.

    public static String getDataRootPath(Context context) {
        return WizStorageManager.getDataDirectory(context).getAbsolutePath();
    }

    /** The data root that the volume at storagePath would have; the folder is not created. */
    public static String getDataRootPathBase(Context context, String storagePath) {
        File files = StorageUtil.getExternalFilesDirByExternalStorageDirectory(context, new File(storagePath));
        return new File(files, "data").getAbsolutePath();
    }

    /** Name of the account's folder, relative to the data root. */
    public static String getAccountDataFolderByUserId(Context context, String userId) {
        return String.valueOf(userId).replaceAll(UNSAFE_FILE_NAME_CHARS, "_");
    }

    /** The account's folder under the data root, created if missing. */
    public static String getAccountPath(Context context, String userId) {
        return WizStorageManager.getAccountDataDirectory(context, userId);
    }

    /** The account's folder in the app's internal storage (its databases), created if missing. */
    public static String getRamAccountPath(Context context, String userId) {
        File dir = new File(context.getFilesDir(), getAccountDataFolderByUserId(context, userId));
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.printExceptionToFile(new Exception("failed to create account folder: " + dir.getAbsolutePath()));
        }
        return dir.getAbsolutePath();
    }
}
