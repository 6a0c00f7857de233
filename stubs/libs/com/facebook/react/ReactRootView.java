// Stand-in for React Native (not available here): no JavaScript engine runs, so no React view
// is ever rendered; the bridge side is there (the context, its native modules and host
// activity), and calls into JS modules go nowhere.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager manager, String moduleName) {
        startReactApplication(manager, moduleName, null);
    }

    public void startReactApplication(ReactInstanceManager manager, String moduleName, Bundle initialProperties) {
        manager.createReactContext();
    }

    /** Nothing was rendered, so there is nothing to take down. */
    public void unmountReactApplication() {
    }
}
