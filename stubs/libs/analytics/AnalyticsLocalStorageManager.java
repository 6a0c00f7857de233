// Older form of the project's own analytics API (no library serves it): thin delegation to
// cn.lormeza.analytics.AnalyticsLocalStorageManager.
package analytics;

import android.content.Context;
import android.content.SharedPreferences;

public class AnalyticsLocalStorageManager {

    public static SharedPreferences getAnalyticsBasicSharedPreferences(Context context) {
        return cn.lormeza.analytics.AnalyticsLocalStorageManager.getAnalyticsBasicSharedPreferences(context);
    }

    public static long getInstallTime(Context context) {
        return cn.lormeza.analytics.AnalyticsLocalStorageManager.getInstallTime(context);
    }
}
