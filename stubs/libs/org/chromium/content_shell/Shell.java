// Stand-in for the Chromium content shell (not available here): no browser engine, so the browser
// process never starts and nothing is rendered.
package org.chromium.content_shell;

import android.content.Context;
import android.widget.FrameLayout;

import org.chromium.content.browser.ContentView;

public class Shell extends FrameLayout {

    public interface LoadingListener {
        void onPageStarted(Shell shell, ContentView view, String url);

        void onPageProgress(Shell shell, ContentView view, String url, double progress);

        void onPageFinished(Shell shell, ContentView view, String url);
    }

    private final ContentView contentView;

    public Shell(Context context) {
        super(context);
        contentView = new ContentView(context);
        addView(contentView);
    }

    public ContentView getContentView() {
        return contentView;
    }

    /** Only remembers the URL: there is no engine to load it. */
    public void loadUrl(String url) {
        contentView.setUrl(url);
    }

    public void injectAssetsScripts(String[] assetPaths, String id) {
    }

    public void destroy() {
    }
}
