/*
 * Fetches the ad JSON from the server, tags it with the current account's VIP flag and caches it
 * in a file named "ad_file". The splash check and the dialog check both read that cache and return
 * the ad only while it says it should show. The splash check allows one ad per name per day, and
 * the dialog check one per name in total.
 */
package cn.lormeza.sdk.util;

import android.content.Context;

import cn.lormeza.sdk.api.WizApiUrl2;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizStorageManager;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WizAdUtil {

    /**
     * A blocking network call. Any failure in the database, the request, parsing or writing is
     * logged and swallowed, and the cache file stays as it was.
     */
    public static void initAd(Context context) {
        try {
            WizDatabase db = WizDatabase.getDb(context, WizAccountSettings.getUserId(context), null);
            boolean isVip = db.isVip();

            String link = WizApiUrl2.getInstance().getAd();
            String result = HttpUtil.doGet(link, null);
            JSONObject ad = new JSONObject(result);
            // json2Ad later reads this key with getBoolean, so a cached ad without it fails to
            // parse.
            ad.put("isVip", isVip);

            File target = getAdFile(context);
            FileUtils.writeStringToFile(target, ad.toString());

        } catch (Exception e) {
            Logger.printExceptionToFile(e);
        }
    }

    private static File getAdFile(Context context) {
        File root = WizStorageManager.getAdDir(context);
        return new File(root, "ad_file");
    }

    /**
     * Every field except adType is required, and a missing one throws JSONException. Only the
     * first image is used, so an empty images array also throws.
     */
    private static WizObject.WizAd json2Ad(JSONObject ad) throws JSONException {
        String adName = ad.getString("adName");
        String adTitle = ad.getString("adTitle");
        String aimUser = ad.getString("aimUser");
        String adDescription = ad.getString("adDescription");
        String start = ad.getString("start");
        String end = ad.getString("end");
        String image = ad.getJSONArray("images").getString(0);
        String link = ad.getString("link");
        String adType = ad.optString("adType", "");
        boolean isVip = ad.getBoolean("isVip");

        return new WizObject.WizAd(adName, adTitle, aimUser, adDescription,
                start, end, image, link, isVip, adType);
    }

    /**
     * Returns null when the cache file is absent, unreadable or malformed, or when the ad says it
     * should not show.
     */
    private static WizObject.WizAd checkAd(Context context) {
        try {
            File file = getAdFile(context);
            if (file.exists()) {
                String content = FileUtil.loadTextFromFile(file);
                JSONObject object = new JSONObject(content);
                WizObject.WizAd ad = json2Ad(object);
                if (ad.isShowAd()) {
                    return ad;
                }
            }
        } catch (Exception e) {
            Logger.printExceptionToFile(e);
        }
        return null;
    }

    public static WizObject.WizAd needShowAdSplash(Context context) {
        WizObject.WizAd ad = checkAd(context);
        if (ad == null) {
            return null;
        }

        if (WizSystemSettings.hasShowAdToady(context, ad.adName)) {
            return null;
        }

        // Marked before returning, so a second call on the same day returns null.
        WizSystemSettings.setShowedAdToday(context, ad.adName, true);
        return ad;
    }

    public static WizObject.WizAd needShowAdDialog(Context context) {
        WizObject.WizAd ad = checkAd(context);
        if (ad == null) {
            return null;
        }

        // Uses a separate flag from the splash check, so the same ad can appear once as a dialog
        // and daily as a splash.
        if (WizSystemSettings.hasShowedAd(context, ad.adName)) {
            return null;
        }

        WizSystemSettings.setShowedAd(context, ad.adName, true);
        return ad;
    }
}
