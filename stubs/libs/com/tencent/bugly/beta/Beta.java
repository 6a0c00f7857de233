// Stand-in for Tencent Bugly (not available here): no crash reporting, upgrade or hot patching.
package com.tencent.bugly.beta;

import com.tencent.bugly.beta.tinker.TinkerApplicationLike;

public class Beta {
    public static boolean autoInit;
    public static boolean autoCheckUpgrade;
    public static String appChannel;
    public static boolean enableHotfix;

    public static void installTinker(TinkerApplicationLike applicationLike) {
    }
}
