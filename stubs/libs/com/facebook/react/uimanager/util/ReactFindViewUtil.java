// Stand-in for React Native (not available here): no JavaScript engine runs, so no React view
// is ever rendered and no JS module is reachable.
package com.facebook.react.uimanager.util;

import android.view.View;
import android.view.ViewGroup;

public class ReactFindViewUtil {

    /** Depth-first search for the view whose tag equals nativeId; null when none has it. */
    public static View findView(View root, String nativeId) {
        if (root == null) {
            return null;
        }
        if (nativeId.equals(root.getTag())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findView(group.getChildAt(i), nativeId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
