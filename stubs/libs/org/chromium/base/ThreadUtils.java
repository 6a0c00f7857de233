// Stand-in for Chromium's base ThreadUtils (not available here): runs a task on the main thread.
package org.chromium.base;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {

    /** Runs at once when called on the main thread, else posts it there. */
    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
