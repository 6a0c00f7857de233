// Stand-in for React Native (not available here): no JavaScript engine runs, so no React view
// is ever rendered and no JS module is reachable.
package com.facebook.react.common;

public enum LifecycleState {
    BEFORE_RESUME
}
