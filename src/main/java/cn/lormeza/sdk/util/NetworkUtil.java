package cn.lormeza.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.lormeza.sdk.api.WizSDK;

/**
 * Network state from ConnectivityManager. init runs at application start; the calls without a
 * context use the context given there.
 */
public class NetworkUtil {

    /** How long waitOnline waits for a connection. */
    private static final long WAIT_ONLINE_MILLIS = 30 * 1000;
    private static final long WAIT_STEP_MILLIS = 1000;

    private static Context sContext;

    public static void init(Context ctx) {
        sContext = ctx.getApplicationContext();
    }

    private static Context getContext() {
        return sContext != null ? sContext : WizSDK.getApplicationContext();
    }

    private static NetworkInfo getActiveNetworkInfo(Context ctx) {
        if (ctx == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isOnline(Context ctx) {
        NetworkInfo info = getActiveNetworkInfo(ctx);
        return info != null && info.isConnected();
    }

    public static boolean isOnline() {
        return isOnline(getContext());
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo(getContext());
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected(Context ctx) {
        NetworkInfo info = getActiveNetworkInfo(ctx);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Returns true as soon as there is a connection, checking once a second; false when there is
     * still none after 30 seconds or the thread is interrupted.
     */
    public static boolean waitOnline() {
        long end = System.currentTimeMillis() + WAIT_ONLINE_MILLIS;
        while (!isOnline()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(WAIT_STEP_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
