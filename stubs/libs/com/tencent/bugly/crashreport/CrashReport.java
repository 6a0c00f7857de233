// Stand-in for Tencent Bugly (not available here): no crash reporting, upgrade or hot patching.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

    public static void setIsDevelopmentDevice(Context context, boolean isDevelopmentDevice) {
    }

    public static void setAppChannel(Context context, String channel) {
    }
}
