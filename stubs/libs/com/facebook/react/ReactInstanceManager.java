// Stand-in for React Native (not available here): no JavaScript engine runs, so no React view
// is ever rendered and no JS module is reachable.
// With no JS to handle back, onBackPressed goes straight to the host's default back handler.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import java.util.List;

public class ReactInstanceManager {
    private DefaultHardwareBackBtnHandler backHandler;

    public static ReactInstanceManagerBuilder builder() {
        return new ReactInstanceManagerBuilder();
    }

    public static class ReactInstanceManagerBuilder {

        public ReactInstanceManagerBuilder setApplication(Application application) {
            return this;
        }

        public ReactInstanceManagerBuilder setBundleAssetName(String assetName) {
            return this;
        }

        public ReactInstanceManagerBuilder setJSMainModulePath(String path) {
            return this;
        }

        public ReactInstanceManagerBuilder addPackages(List<ReactPackage> packages) {
            return this;
        }

        public ReactInstanceManagerBuilder setUseDeveloperSupport(boolean useDeveloperSupport) {
            return this;
        }

        public ReactInstanceManagerBuilder setInitialLifecycleState(LifecycleState state) {
            return this;
        }

        public ReactInstanceManager build() {
            return new ReactInstanceManager();
        }
    }

    /** No React context is ever created. */
    public ReactContext getCurrentReactContext() {
        return null;
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler handler) {
        backHandler = handler;
    }

    public void onHostPause(Activity activity) {
    }

    public void onHostDestroy(Activity activity) {
        backHandler = null;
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
