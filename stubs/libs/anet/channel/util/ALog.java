// Stand-in for the Alibaba network SDK's logger (not served by any registry): writes to logcat
// under the given tag, or "anet" when it is null.
package anet.channel.util;

import android.util.Log;

public class ALog {
    private static final String DEFAULT_TAG = "anet";

    public enum Level {
        D
    }

    /** Whether messages at this level reach logcat. */
    public static boolean a(Level level) {
        return Log.isLoggable(DEFAULT_TAG, Log.DEBUG);
    }

    /** Debug message. */
    public static void a(String msg, String tag) {
        Log.d(tag(tag), String.valueOf(msg));
    }

    /** Error message with its exception. */
    public static void b(String msg, String tag, Throwable e) {
        Log.e(tag(tag), String.valueOf(msg), e);
    }

    /** Warning message. */
    public static void c(String msg, String tag) {
        Log.w(tag(tag), String.valueOf(msg));
    }

    private static String tag(String tag) {
        return tag == null ? DEFAULT_TAG : tag;
    }
}
