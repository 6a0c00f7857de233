/*
 * Shows and hides the Android soft keyboard through InputMethodManager. Hiding takes its window
 * token from a view in the window and moves focus to another view first.
 */
package cn.lormeza.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class InputManagerUtil {
    private static InputMethodManager getInputManager(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * windowToken is a View whose window token is passed to the input manager; when it is null, as
     * when an activity has no focused view, nothing happens. cleanView is made focusable and asked
     * for focus before the hide call, and its focus is cleared afterwards; a new View stands in
     * when none is given.
     */
    private static void hideSoftInputWindow(Context context, View windowToken, View cleanView) {
        if (windowToken == null) {
            return;
        }
        if (cleanView == null) {
            cleanView = new View(context);
        }
        cleanView.setFocusable(true);
        cleanView.requestFocus();

        InputMethodManager imm = getInputManager(context);
        imm.hideSoftInputFromWindow(windowToken.getWindowToken(), 0);
        cleanView.clearFocus();
    }

    public static void hideSoftInputWindow(Activity activity) {
        if (activity == null) {
            return;
        }
        hideSoftInputWindow(activity, activity.getCurrentFocus(), new View(activity));
    }

    /**
     * Focus is requested first so that the keyboard targets focusView. showSoftInput is followed
     * by toggleSoftInput, both with SHOW_FORCED.
     */
    public static void showSoftInputWindow(Context context, View focusView) {
        if (focusView == null) {
            return;
        }
        focusView.requestFocus();

        InputMethodManager imm = getInputManager(context);
        imm.showSoftInput(focusView, InputMethodManager.SHOW_FORCED);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
}
