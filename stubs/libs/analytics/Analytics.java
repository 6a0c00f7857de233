// Older form of the project's own analytics API (no library serves it): thin delegation to
// cn.lormeza.analytics.Analytics. The report goes to the "analytics" endpoint of the user's
// server table (WizApiUrl2), since this form takes no URL.
package analytics;

import android.content.Context;

import cn.lormeza.sdk.api.WizApiUrl2;

import java.util.Map;

public class Analytics {
    private static final Analytics INSTANCE = new Analytics();

    public interface OnGetResultListener extends cn.lormeza.analytics.Analytics.OnGetResultListener {
    }

    public static Analytics getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return cn.lormeza.analytics.Analytics.getInstance().getContext();
    }

    public boolean isTodayUploaded() {
        return cn.lormeza.analytics.Analytics.getInstance().isTodayUploaded();
    }

    /** Looking up the endpoint may fetch the server table, so call this off the main thread. */
    public void reportToServer(OnGetResultListener listener, Map<String, Object> extraParams) {
        String url = WizApiUrl2.getInstance().getAnalytics();
        cn.lormeza.analytics.Analytics.getInstance().reportToServer(url, listener, extraParams);
    }
}
