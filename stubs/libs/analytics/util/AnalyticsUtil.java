// Older form of the project's own analytics API (no library serves it): thin delegation to
// cn.lormeza.analytics.util.AnalyticsUtil.
package analytics.util;

public class AnalyticsUtil {

    public static int calculateDaysBetweenTwoDate(long startMilliseconds, long endMilliseconds) {
        return cn.lormeza.analytics.util.AnalyticsUtil.calculateDaysBetweenTwoDate(startMilliseconds, endMilliseconds);
    }
}
