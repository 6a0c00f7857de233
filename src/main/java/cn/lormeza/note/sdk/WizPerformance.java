/*
 * Measures elapsed wall-clock milliseconds per tag. costStart stores the start time, and costEnd
 * removes it and passes the current time minus that start to costLog. If no start was recorded,
 * the start counts as 0.
 */
package cn.lormeza.note.sdk;

import java.util.HashMap;
import java.util.Map;

public class WizPerformance {

    private static Map<String, Long> cost = new HashMap<>();

    public static void costStart(String tag) {
        long currentTime = System.currentTimeMillis();
        cost.put(tag, currentTime);
    }

    public static void costEnd(String tag) {
        Long v = cost.remove(tag);
        long now = System.currentTimeMillis();
        long old = v == null ? 0 : v;
        costLog(tag, now - old);
    }

    private static void costLog(String tag, long cos) {
    }
}
