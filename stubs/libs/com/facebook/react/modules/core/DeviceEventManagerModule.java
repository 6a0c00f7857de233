// Stand-in for React Native (not available here): no JavaScript engine runs, so no React view
// is ever rendered and no JS module is reachable.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {

    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
