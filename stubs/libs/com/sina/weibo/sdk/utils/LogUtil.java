// Stand-in for the Weibo share SDK (not available here): the Weibo app is absent, and this
// stand-in writes no log to disable.
package com.sina.weibo.sdk.utils;

public class LogUtil {

    public static void disableLog() {
    }
}
