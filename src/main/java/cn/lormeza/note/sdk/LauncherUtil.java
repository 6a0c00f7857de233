/*
 * Adds home-screen shortcuts that open a note, tag or folder location, using target intents built
 * by DesktopListenerActivity. From Android 8.0 it asks ShortcutManager to pin the shortcut; on
 * older versions it broadcasts the launcher's INSTALL_SHORTCUT intent, and deleteShortcut sends
 * the matching uninstall broadcast. Whether a shortcut exists is checked by querying the
 * launcher's favorites content provider. That provider's authority is found from the home app's
 * READ_SETTINGS permission, or else defaults by API level.
 */
package cn.lormeza.note.sdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import cn.lormeza.note.DesktopListenerActivity;
import cn.lormeza.note.R;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.api.WizLogger;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.util.List;
import java.util.UUID;

public class LauncherUtil {
    /**
     * Polls on a background thread up to 10 times, 500 ms apart (about 5 seconds in all), for a
     * launcher favorite with this title. It then shows a success toast, or posts a permission
     * dialog to the UI thread.
     */
    private static void checkCreateShortcutResult(final Activity context, final String title) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isExist = false;
                for (int i = 0; i < 10; i++) {
                    SystemClock.sleep(500);
                    isExist = LauncherUtil.isShortCutExist(context, title);
                    if (isExist) {
                        break;
                    }
                }
                if (context == null || context.isFinishing()) {
                    return;
                }
                if (isExist) {
                    ToastUtil.showLongToastInThread(context, R.string.add_successfully);
                } else {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WizDialogHelper.showPermissionDenyDialog(context, R.string.app_name, false);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Each add method pairs a shortcut label with a view intent and hands both to
     * createShortcutCore; a location uses its display name as the label and its location path in
     * the intent.
     */
    public static void addLocation2Desktop(Activity context, String kbGuid, WizObject.WizLocation location) {
        createShortcutCore(context, location.getDisplayName(), DesktopListenerActivity.getViewLocationIntent(context, kbGuid, location.getLocation()));
    }

    public static void addTag2Desktop(Activity context, String kbGuid, WizObject.WizTag tag) {
        createShortcutCore(context, tag.name, DesktopListenerActivity.getViewTagIntent(context, kbGuid, tag.guid));
    }

    public static void addDocument2Desktop(Activity context, WizObject.WizDocument doc, String kbGuid) {
        createShortcutCore(context, doc.title, DesktopListenerActivity.getViewNoteIntent(context, kbGuid, doc.guid));
    }

    /**
     * Adds one shortcut per document in list order; on API 26 and later each document raises its
     * own pin request.
     */
    static void addDocuments2Desktop(Activity context, List<WizObject.WizDocument> docList, String kbGuid) {
        for (WizObject.WizDocument doc : docList) {
            addDocument2Desktop(context, doc, kbGuid);
        }
    }

    /**
     * Android 8.0 (API 26) introduced ShortcutManager pin requests; earlier versions use the
     * launcher broadcast instead.
     */
    private static void createShortcutCore(Activity context, String name, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            addShortCutV26(context, name, intent);
        } else {
            addShortCut(context, name, intent);
        }
    }

    private static void addShortCutV26(Context context, String name, Intent intent) {
        final ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
        if (shortcutManager == null) {
            return;
        }
        // If the launcher cannot pin shortcuts, the request is silently dropped and the user sees
        // nothing.
        if (shortcutManager.isRequestPinShortcutSupported()) {
            // A random UUID gives each pin request its own shortcut ID.
            ShortcutInfo pinShortcutInfo =
                    new ShortcutInfo.Builder(context, UUID.randomUUID().toString())
                            .setIcon(Icon.createWithResource(context, R.drawable.icon_launcher))
                            .setShortLabel(name)
                            .setIntent(intent)
                            .build();
            // The system sends this broadcast to MyReceiver once the pin succeeds. Request code 0
            // with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent rather than
            // creating a new one.
            Intent shortcutCallbackIntent = new Intent(context, MyReceiver.class);
            PendingIntent successCallback = PendingIntent.getBroadcast(context, 0,
                    shortcutCallbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            shortcutManager.requestPinShortcut(pinShortcutInfo, successCallback.getIntentSender());
        }
    }

    private static class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("bug", "callback");
        }
    }


    private static void addShortCut(Context context, String name, Intent intent) {
        // Meizu MX devices whose Flyme build lacks shortcut support get a toast instead of the
        // broadcast.
        if (WizLogger.isMeizuMx(context) && !WizLogger.isMXFlymeSupportShortcut()) {
            ToastUtil.showShortToast(context, R.string.prompt_mx_does_not_support_shortcuts);
            return;
        }
        Intent shortcutIntent = new Intent();
        // Legacy install broadcast handled by the launcher: it needs the label, an icon resource
        // and the intent the shortcut will fire.
        shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.icon_wiz_shortcut));
        //如果是“是”则表示在桌面上创建一个同名的快捷方式
        shortcutIntent.putExtra("duplicate", false);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        //发送广播
        context.sendBroadcast(shortcutIntent);
    }

    /**
     * The launcher identifies the shortcut to remove by name and intent, so the intent is rebuilt
     * exactly as addDocument2Desktop builds it from the same kbGuid and document guid.
     */
    static void deleteShortcut(Context context, WizObject.WizDocument doc, String kbGuid) {
        Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        String title = doc.title;
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        Intent intent = DesktopListenerActivity.getViewNoteIntent(context, kbGuid, doc.guid);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        context.sendBroadcast(shortcut);
    }

    /**
     * Returns true when the favorites table holds at least one row whose title equals the given
     * title. A failed query is logged and counts as not found.
     */
    private static boolean isShortCutExist(Context context, String title) {
        boolean result = false;
        String URL = getLauncherAuthority(context);
        ContentResolver cr = context.getContentResolver();
        if (!TextUtils.isEmpty(URL)) {
            try {
                Cursor cursor = cr.query(Uri.parse(URL), new String[]{"title"},
                        "title=?",
                        new String[]{title}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    result = true;
                }
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {
                Logger.printExceptionToFile(e);
            }
        }
        return result;
    }

    /**
     * Resolves the default home activity. When no default launcher is chosen, the result is the
     * system resolver in package "android", which is mapped to an empty string.
     */
    private static String getLauncherPackageName(Context context) {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo res = context.getPackageManager().resolveActivity(intent, 0);
        if (res != null && res.activityInfo != null) {
            final String packageName = res.activityInfo.packageName;
            if (packageName.equals("android")) {
                return "";
            }
            return packageName;
        }
        return "";
    }

    /**
     * Scans every installed package's providers for one whose read or write permission equals the
     * given permission. Its authority may list several names separated by ";", and the first one
     * containing the provider's process name is returned. For example, authority "a.b.settings;x"
     * with process "a.b" yields "a.b.settings". An empty string means no match or an error.
     */
    private static String getAuthorityFromPermission(Context context, String permission) {
        if (TextUtils.isEmpty(permission)) {
            return "";
        }
        try {
            List<PackageInfo> packInfos = context.getPackageManager().getInstalledPackages(
                    PackageManager.GET_PROVIDERS);
            if (packInfos == null) {
                return "";
            }
            for (PackageInfo info : packInfos) {
                ProviderInfo[] providers = info.providers;
                if (providers == null) {
                    continue;
                }
                for (ProviderInfo provider : providers) {
                    if (permission.equals(provider.readPermission)
                            || permission.equals(provider.writePermission)) {
                        if (!TextUtils.isEmpty(provider.authority)) {
                            String[] authArray = WizMisc.string2Array(provider.authority, ";");
                            for (String auth : authArray) {
                                if (auth.contains(provider.processName)) {
                                    return auth;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.printExceptionToFile(e);
        }
        return "";
    }


    private static String getLauncherAuthority(Context context) {
        String packageName = getLauncherPackageName(context);
        // For a home package com.android.launcher3 this gives
        // com.android.launcher3.permission.READ_SETTINGS. An empty package name still produces
        // ".permission.READ_SETTINGS", so the scan always runs.
        String permission = packageName + ".permission.READ_SETTINGS";
        String authority = getAuthorityFromPermission(context, permission);
        if (TextUtils.isEmpty(authority)) {
            // Fallback authority by stock launcher generation: below API 8 it is launcher, from 8
            // to 18 it is launcher2, and from 19 on it is launcher3.
            if (Build.VERSION.SDK_INT < 8) {
                authority = "com.android.launcher.settings";
            } else if (Build.VERSION.SDK_INT < 19) {
                authority = "com.android.launcher2.settings";
            } else {
                authority = "com.android.launcher3.settings";
            }
        }
        String URL = "content://" + authority + "/favorites?notify=true";
        return URL;
    }

}
