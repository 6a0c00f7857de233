// Stand-in for React Native (not available here): no JavaScript engine runs, so no React view
// is ever rendered; the bridge side is there (the context, its native modules and host
// activity), and calls into JS modules go nowhere.
// Starting an application on a root view creates the React context with the packages' native
// modules, as the real manager does before it runs the bundle.
// With no JS to handle back, onBackPressed goes straight to the host's default back handler.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    private DefaultHardwareBackBtnHandler backHandler;
    private final Application application;
    private final List<ReactPackage> packages;
    private ReactApplicationContext context;

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = packages;
    }

    public static ReactInstanceManagerBuilder builder() {
        return new ReactInstanceManagerBuilder();
    }

    public static class ReactInstanceManagerBuilder {
        private Application application;
        private final List<ReactPackage> packages = new ArrayList<>();

        public ReactInstanceManagerBuilder setApplication(Application application) {
            this.application = application;
            return this;
        }

        public ReactInstanceManagerBuilder setBundleAssetName(String assetName) {
            return this;
        }

        public ReactInstanceManagerBuilder setJSMainModulePath(String path) {
            return this;
        }

        public ReactInstanceManagerBuilder addPackages(List<ReactPackage> packages) {
            this.packages.addAll(packages);
            return this;
        }

        public ReactInstanceManagerBuilder setUseDeveloperSupport(boolean useDeveloperSupport) {
            return this;
        }

        public ReactInstanceManagerBuilder setInitialLifecycleState(LifecycleState state) {
            return this;
        }

        public ReactInstanceManager build() {
            return new ReactInstanceManager(application, packages);
        }
    }

    /** Null until an application is started on a root view. */
    public ReactContext getCurrentReactContext() {
        return context;
    }

    void createReactContext() {
        if (context == null) {
            context = new ReactApplicationContext(application);
            for (ReactPackage p : packages) {
                context.addNativeModules(p.createNativeModules(context));
            }
        }
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler handler) {
        backHandler = handler;
        if (context != null) {
            context.setCurrentActivity(activity);
        }
    }

    public void onHostPause(Activity activity) {
    }

    public void onHostDestroy(Activity activity) {
        backHandler = null;
        if (context != null) {
            context.setCurrentActivity(null);
        }
    }

    public void onBackPressed() {
        if (backHandler != null) {
            backHandler.invokeDefaultOnBackPressed();
        }
    }

    public void onConfigurationChanged(Context context, Configuration newConfig) {
    }

    public void showDevOptionsDialog() {
    }
}
