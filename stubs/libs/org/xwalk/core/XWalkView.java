// Stand-in for the Crosswalk web engine (not available here): no engine, so nothing is rendered
// and no page ever loads; the view is an empty FrameLayout. It keeps what the app hands it (the last
// URL or script asked for, the resource client, the objects registered for scripts) so a test can
// play the engine's and the page's part.
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class XWalkView extends FrameLayout {
    private final Map<String, Object> interfaces = new HashMap<>();
    private XWalkResourceClient resourceClient;
    private String url;

    public XWalkView(Context context) {
        super(context);
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XWalkView(Context context, Activity activity) {
        super(context);
    }

    public void load(String url, String content) {
        this.url = url;
    }

    /** The last URL or script asked for. */
    public String getUrl() {
        return url;
    }

    public Object getJavascriptInterface(String name) {
        return interfaces.get(name);
    }

    public XWalkResourceClient getResourceClient() {
        return resourceClient;
    }

    public void reload(int mode) {
    }

    public void addJavascriptInterface(Object object, String name) {
        interfaces.put(name, object);
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public void setUIClient(XWalkUIClient client) {
    }

    public void pauseTimers() {
    }

    public void resumeTimers() {
    }

    public void onHide() {
    }

    public void onShow() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public boolean onNewIntent(Intent intent) {
        return false;
    }
}
