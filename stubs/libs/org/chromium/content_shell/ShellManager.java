// Stand-in for the Chromium content shell (not available here): no browser engine, so the browser
// process never starts and nothing is rendered.
package org.chromium.content_shell;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import org.chromium.content.common.CommandLine;
import org.chromium.ui.WindowAndroid;

public class ShellManager extends FrameLayout {
    private Shell activeShell;
    private String startupUrl;

    public ShellManager(Context context) {
        super(context);
    }

    public ShellManager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** There is no command-line file here: the command line starts empty. */
    public static void initCommandLineFromFile() {
        CommandLine.getInstance();
    }

    public static void ensureInitialized(Context context) {
    }

    public void setWindow(WindowAndroid window) {
    }

    public void addJavaScriptInterface(Object object, String name) {
    }

    public void setLoadingListener(Shell.LoadingListener listener) {
    }

    public void setStartupUrl(String url) {
        startupUrl = url;
    }

    /** Replaces the active shell with a new one; an empty url falls back to the startup url. */
    public void launchShell(String url) {
        if (activeShell != null) {
            removeView(activeShell);
            activeShell.destroy();
        }
        activeShell = new Shell(getContext());
        addView(activeShell);
        activeShell.loadUrl(TextUtils.isEmpty(url) ? startupUrl : url);
    }

    public Shell getActiveShell() {
        return activeShell;
    }
}
