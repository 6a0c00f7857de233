// Stand-in for the Chromium content shell (not available here): no browser engine, so the browser
// process never starts and nothing is rendered.
package org.chromium.content.browser;

import android.content.Context;
import android.view.View;

public class ContentView extends View {
    private String url;

    public ContentView(Context context) {
        super(context);
    }

    /** The last URL asked for; nothing is loaded. */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void paste() {
    }

    public void setContentViewClient(ContentViewClient client) {
    }

    public void onActivityPause() {
    }

    public void onActivityResume() {
    }
}
