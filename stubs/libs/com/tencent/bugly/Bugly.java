// Stand-in for Tencent Bugly (not available here): no crash reporting, upgrade or hot patching.
package com.tencent.bugly;

import android.content.Context;

public class Bugly {

    public static void init(Context context, String appId, boolean debug) {
    }
}
