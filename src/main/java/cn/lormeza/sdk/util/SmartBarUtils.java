package cn.lormeza.sdk.util;

import android.app.ActionBar;

import java.lang.reflect.Method;

/**
 * Meizu SmartBar: on Flyme the action bar's items can move into the bottom SmartBar. The
 * method exists only on those devices, so it is called by reflection; elsewhere nothing happens.
 */
public class SmartBarUtils {

    /**
     * With collapsable true, an action bar that shows no title, home or logo takes no room at
     * the top and its items go to the SmartBar.
     */
    public static void setActionBarViewCollapsable(ActionBar actionBar, boolean collapsable) {
        if (actionBar == null) {
            return;
        }
        try {
            Method method = ActionBar.class.getMethod("setActionBarViewCollapsable", boolean.class);
            method.invoke(actionBar, collapsable);
        } catch (Exception e) {
            // not a SmartBar device
        }
    }
}
