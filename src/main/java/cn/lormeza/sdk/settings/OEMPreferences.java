/*
 * Stores OEM switches and per-user licences in SharedPreferences, under a name derived from a
 * server address. getServerAddress turns the address into that name, falling back to the server
 * address saved for the current account when none is given. Reads return their default when no
 * name can be formed, but writes turn that case into a RuntimeException. saveOEMInfo copies
 * booleans, strings and whole numbers from a JSON object. The isHide flags always read the current
 * account's settings.
 */
package cn.lormeza.sdk.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.lormeza.sdk.api.WizSDK;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.PreferenceUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;
import java.util.Set;

public class OEMPreferences {
    /**
     * An empty serverAddress selects the current account's settings; a missing address becomes an
     * unchecked RuntimeException, so save callers fail loudly instead of falling back.
     */
    private static SharedPreferences.Editor getOEMPreferenceSharedPreferencesEditor(String serverAddress) {
        Context context = WizSDK.getApplicationContext();
        try {
            return PreferenceUtil.getSharedPreferencesEditor(context, getServerAddress(context, serverAddress));
        } catch (NoPrivateServerAddressException e) {
            Logger.printExceptionToFile(e);
            throw new RuntimeException("no private server address save failed");
        }
    }

    /**
     * Passing null makes getServerAddress fall back to the address saved for the current user.
     */
    private static SharedPreferences getOEMPreferenceSharedPreferences() throws NoPrivateServerAddressException {
        Context context = WizSDK.getApplicationContext();
        return PreferenceUtil.getSharedPreferences(context, getServerAddress(context, null));
    }

    private static SharedPreferences getOEMPreferenceSharedPreferences(String serverAddress) throws NoPrivateServerAddressException {
        Context context = WizSDK.getApplicationContext();
        return PreferenceUtil.getSharedPreferences(context, getServerAddress(context, serverAddress));
    }

    private static  String getServerAddress(Context context, String serverAddress) throws NoPrivateServerAddressException {
        if (TextUtils.isEmpty(serverAddress))
            serverAddress = WizSystemSettings.getServerAddress(WizAccountSettings.getUserId(context), "");
        String[] strings = serverAddress.split("//");
        String des = strings.length == 1 ? strings[0] : strings[1];
        serverAddress = des.replaceAll("/", "-");
        // With no saved address, the empty default survives to here and is reported through the
        // checked exception, so readers can return their defaults.
        if (TextUtils.isEmpty(serverAddress))
            throw new NoPrivateServerAddressException("no private server address");
        return serverAddress;
    }

    public static void saveOEMInfo(String oemInfo, String serverAddress) {
        saveOEMInfo(getOEMPreferenceSharedPreferencesEditor(serverAddress), oemInfo);
    }

    private static void saveOEMInfo(SharedPreferences.Editor editor, String oemInfo) {
        // Gson reads JSON numbers as Double in an untyped map, which is why the whole-number check
        // below is needed.
        Map<String, Object> map = new Gson().fromJson(oemInfo, new TypeToken<Map<String, Object>>() {}.getType());
        Set<String> keys = map.keySet();
        for (String key : keys) {
            Object data = map.get(key);
            if (data instanceof Boolean) {
                editor.putBoolean(key, (Boolean) data);
            } else if (data instanceof String) {
                editor.putString(key, (String) data);
            } else if (data instanceof Number && ((Number) data).doubleValue() == ((Number) data).intValue()) {
                editor.putInt(key, ((Number) data).intValue());
            }
        }
        // commit writes synchronously before returning.
        editor.commit();
    }

    /**
     * The key is the user id followed by "licence", kept in the given server's settings, so each
     * server holds its own licence for the same user.
     */
    public static void saveLicenceWithUserId(String licence, String userId, String serverAddress) {
        SharedPreferences.Editor editor = getOEMPreferenceSharedPreferencesEditor(serverAddress);
        editor.putString(userId + "licence", licence);
        editor.commit();
    }

    /**
     * Returns null when no licence is stored or no server address can be resolved.
     */
    public static String getLicenceByUserId(String userId, String serverAddress) {
        return getString(userId + "licence", null, serverAddress);
    }

    public static boolean isHideRegister() {
        return getBoolean("HideRegister", false);
    }

    public static boolean isHideSocialLogin() {
        return getBoolean("HideSocialLogin", false);
    }

    public static boolean isHideTryWithoutSignUp() {
        return getBoolean("HideTryWithoutSignUp", false);
    }

    public static boolean isHideEnterpriseServerSettings() {
        return getBoolean("HideEnterpriseServerSettings", false);
    }

    /**
     * Inverts the stored HideMyWiz flag, so the result is true unless that flag was saved as true.
     */
    public static boolean isShowMyWiz() {
        boolean hideMyWiz = getBoolean("HideMyWiz", false);
        return !hideMyWiz;
    }

    public static boolean isHideFeedback() {
        return getBoolean("HideFeedback", false);
    }

    public static boolean isHideShare() {
        return getBoolean("HideShare", false);
    }

    /**
     * Uses the current account's settings; if no server address can be resolved, defValue is
     * returned rather than an error.
     */
    private static boolean getBoolean(String key, boolean defValue) {
        try {
            return getOEMPreferenceSharedPreferences().getBoolean(key, defValue);
        } catch (NoPrivateServerAddressException e) {
            return defValue;
        }
    }

    private static String getString(String key, String defValue) {
        try {
            return getOEMPreferenceSharedPreferences().getString(key, defValue);
        } catch (NoPrivateServerAddressException e) {
            return defValue;
        }
    }

    private static String getString(String key, String defValue, String serverAddress) {
        try {
            return getOEMPreferenceSharedPreferences(serverAddress).getString(key, defValue);
        } catch (NoPrivateServerAddressException e) {
            return defValue;
        }
    }

    /**
     * Private and checked; every caller here catches it, mapping it to a default on reads and
     * wrapping it in RuntimeException for the editor.
     */
    private static class NoPrivateServerAddressException extends Exception {
        public NoPrivateServerAddressException(String msg) {
            super(msg);
        }
    }
}
