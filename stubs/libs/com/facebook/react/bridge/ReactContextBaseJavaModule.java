// Stand-in for React Native (not available here): no JavaScript engine runs, so no React view
// is ever rendered and no JS module is reachable.
package com.facebook.react.bridge;

import android.app.Activity;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    public Activity getCurrentActivity() {
        return reactContext.getCurrentActivity();
    }
}
