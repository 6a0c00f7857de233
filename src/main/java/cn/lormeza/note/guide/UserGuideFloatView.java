/*
 * Shows a full-screen tip image once per guide type as a popup over an activity, with a seen flag
 * kept in system settings under the type's name. showGuideWindow skips tablets and types already
 * seen, builds or reuses a single static popup, shows it, then marks the type as seen. Tapping the
 * tip closes it through dismissGuideWindow, which also clears the static reference.
 */
package cn.lormeza.note.guide;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.lormeza.note.R;
import cn.lormeza.note.sdk.WizLocalDeviceUtil;
import cn.lormeza.sdk.settings.WizSystemSettings;

public class UserGuideFloatView extends PopupWindow {
    /**
     * Each constant pairs the settings key for its seen flag with the drawable shown as the tip.
     */
    public enum GuideWindowType {
        AccountHomeGuid("account_home_guid", R.drawable.tip_account_home_guide),
        MenuDrawerGuid("menu_drawer_guid", R.drawable.tip_global_right_menu_guide);

        private String mGuideTypeName;
        private int mBackgroundResId;

        GuideWindowType(String mGuideTypeName, int resId){
            this.mGuideTypeName = mGuideTypeName;
            this.mBackgroundResId = resId;
        }

        public String getGuideTypeName() {
            return mGuideTypeName;
        }

        public int getBackgroundResId() {
            return mBackgroundResId;
        }
    }


    private UserGuideFloatView(Context context, View view) {
        // Private, so instances come only from showGuideWindow; the popup fills the screen and the
        // whole tip view acts as a close button.
        super(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissGuideWindow();
            }
        });

        // Focusable, with a background and outside touches enabled, so the popup can also be
        // closed without tapping the tip.
        setFocusable(true);
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(true);
    }


    /**
     *
     * @param type 引导的类型，用来做已读标记
     */
    public static void showGuideWindow(Activity context, GuideWindowType type){
        //只支持手机，且不重复显示
        if (WizLocalDeviceUtil.isTablet(context)) {
            return;
        }
        if (WizSystemSettings.isContentGuideUsed(context, type.getGuideTypeName())) {
            return;
        }
        try {
            // Only one guide window is kept. Later calls reuse it while it is still showing.
            if (mCurrentGuideWindow == null || !mCurrentGuideWindow.isShowing()) {
                // A popup closed by outside touch or back key goes through dismiss() only, which
                // leaves the static set but not showing, so a new one is built here.
                View view = View.inflate(context, R.layout.tip_guide_window_view, null);
                view.setBackgroundResource(type.getBackgroundResId());
                mCurrentGuideWindow = new UserGuideFloatView(context, view);
            }

            mCurrentGuideWindow.setAnimationStyle(R.style.guide_float_view_animation);
            mCurrentGuideWindow.showAtCenter(context.findViewById(android.R.id.content).getRootView());

            // Written only after the show call returns, so an exception above leaves the type
            // unseen and eligible next time.
            WizSystemSettings.setContentGuideUsed(context, type.getGuideTypeName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAtCenter(View parentView) {
        // Gravity.FILL with zero offsets spreads the full-size popup over the root view's whole
        // window.
        showAtLocation(parentView, Gravity.FILL, 0 ,0);
    }

    private static UserGuideFloatView mCurrentGuideWindow;
    private static void dismissGuideWindow(){
        try {
            if (mCurrentGuideWindow != null) {
                mCurrentGuideWindow.dismiss();
            }
            // Cleared so the next showGuideWindow builds a new popup.
            mCurrentGuideWindow = null;
        } catch (Exception e){
            //eat
        }
    }

    @Override
    public void dismiss() {
        try {
            // The platform dismiss runs only while showing, so repeated dismissals do nothing;
            // exceptions are printed, not thrown.
            if (isShowing()) {
                super.dismiss();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

}
