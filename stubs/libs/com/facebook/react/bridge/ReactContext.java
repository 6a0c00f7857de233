// Stand-in for React Native (not available here): no JavaScript engine runs, so no React view
// is ever rendered and no JS module is reachable.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ReactContext extends ContextWrapper {
    public ReactContext(Context base) {
        super(base);
    }

    /** No React host activity is ever attached without a JS engine. */
    public Activity getCurrentActivity() {
        return null;
    }

    /** No JS module exists without a JS engine. */
    public <T> T getJSModule(Class<T> moduleInterface) {
        return null;
    }
}
