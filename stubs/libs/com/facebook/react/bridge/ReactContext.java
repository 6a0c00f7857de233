// Stand-in for React Native (not available here): no JavaScript engine runs, so no React view
// is ever rendered; the bridge side is there (the context, its native modules and host
// activity), and calls into JS modules go nowhere.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class ReactContext extends ContextWrapper {
    private final List<NativeModule> nativeModules = new ArrayList<>();
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /** The host activity while it is resumed (ReactInstanceManager.onHostResume). */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public void addNativeModules(List<NativeModule> modules) {
        nativeModules.addAll(modules);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        for (NativeModule m : nativeModules) {
            if (moduleInterface.isInstance(m)) {
                return moduleInterface.cast(m);
            }
        }
        return null;
    }

    /** Calls into JS go nowhere: no JS engine runs. */
    public <T> T getJSModule(Class<T> moduleInterface) {
        return moduleInterface.cast(Proxy.newProxyInstance(moduleInterface.getClassLoader(),
                new Class<?>[] {moduleInterface}, (proxy, method, args) -> null));
    }
}
