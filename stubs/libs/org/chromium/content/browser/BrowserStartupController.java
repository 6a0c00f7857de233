// Stand-in for the Chromium content shell (not available here): no browser engine, so the browser
// process never starts and nothing is rendered.
package org.chromium.content.browser;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BrowserStartupController {

    public interface StartupCallback {
        void onSuccess(boolean alreadyStarted);

        void onFailure();
    }

    private static BrowserStartupController instance;

    public static synchronized BrowserStartupController get(Context context) {
        if (instance == null) {
            instance = new BrowserStartupController();
        }
        return instance;
    }

    public boolean startBrowserProcessesSync(int maxRenderers) {
        return false;
    }

    /** Reports failure on the main thread, after this call returns. */
    public void startBrowserProcessesAsync(final StartupCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure();
            }
        });
    }
}
