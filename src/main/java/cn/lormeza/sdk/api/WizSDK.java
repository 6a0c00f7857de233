/*
 * Holds the process-wide context and OEM server address that the rest of the SDK reads. init must
 * run before any getter is used.
 */
package cn.lormeza.sdk.api;

import android.content.Context;

public class WizSDK {
    private static Context mContext;
    private static String mOEMServerAddress;

    public static void init(Context context, String OEMServerAddress) {
        mContext = context;
        mOEMServerAddress = OEMServerAddress;
    }

    public static String getOEMServerAddress() {
        return mOEMServerAddress;
    }

    public static Context getApplicationContext() {
        return mContext;
    }

    /**
     * Calling this before init fails with a NullPointerException, because the stored context is
     * still null.
     */
    public static String getString(int resId) {
        return getApplicationContext().getString(resId);
    }

    public static String getString(int resId, Object... formatArgs) {
        return getApplicationContext().getString(resId, formatArgs);
    }
}
