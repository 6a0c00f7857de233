/*
 * Hides and shows the soft keyboard through the system InputMethodManager. To hide it, focus moves
 * to a throwaway view, the manager hides the keyboard by the old view's window token, and the
 * focus is then cleared. To show it, the view takes focus and the keyboard is requested forcibly
 * and also toggled.
 */
package cn.lormeza.sdk.util2;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class InputManagerUtil {

    private static InputMethodManager getInputManager(Context context){
    	InputMethodManager manager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    	return manager;
    }

    /**
     * 用来隐藏输入法。
     * @param ctx
     * @param hideIMEView  用来隐藏输入框焦点。
     * @param getFocusView 用来领取焦点。
     */
	private static void hideSoftInputWindow(Context ctx, View hideIMEView, View getFocusView) {
		if (null != hideIMEView) {//未获得焦点也需要执行隐藏键盘。
			if (getFocusView == null) {
				getFocusView = new View(ctx);
			}
			getFocusView.setFocusable(true);
			getFocusView.requestFocus();
			// The token comes from the view that had focus, so the keyboard of that window is the
			// one hidden.
			getInputManager(ctx).hideSoftInputFromWindow(hideIMEView.getWindowToken(), 0);
			getFocusView.clearFocus();
		}
	}
    
    public static void hideSoftInputWindow(Activity activity){
    	if(null != activity){
			View currentFocusView = activity.getCurrentFocus();
			// When nothing has focus, getCurrentFocus gives null and no keyboard is hidden.
			hideSoftInputWindow(activity, currentFocusView, new View(activity));
		}
    }
    
	public static void showSoftInputWindow(Context ctx, View view) {
		if (null != view) {
			view.requestFocus();
			InputMethodManager manager = getInputManager(ctx);
			manager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
			// 部分机型上showSoftInput弹不出键盘，再强制切换一次。
			manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}
}
