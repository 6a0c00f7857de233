/*
 * Dims an activity by adding a translucent black full-screen view through its window manager, then
 * toggling that view's visibility. onActivityCreate must run before any other call, since the
 * other methods dereference the overlay it builds. onActivityResume matches visibility to the
 * stored night-mode setting, and onActivityFinish removes the overlay on the main thread.
 */
package cn.lormeza.note.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import cn.lormeza.sdk.settings.WizSystemSettings;

/**
 * 管理夜间模式
 */
public class NightModeHelper {

    /**
     * Bound to the main looper, so finish() removes the overlay on the UI thread whichever thread
     * calls it.
     */
    private static final Handler mUIHandler = new Handler(Looper.getMainLooper());

    /**
     * 定义界面实现夜间模式的View
     */
    private static class NightView {
        private WindowManager mWindowManager;

        private View mNightView;

        public NightView(Context context) {
            mWindowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);

            // -1 by -1 is MATCH_PARENT on both axes; the not-focusable and not-touchable flags let
            // key and touch input pass through the overlay to the activity beneath.
            LayoutParams layoutParams = new LayoutParams(-1, -1,
                    LayoutParams.TYPE_APPLICATION,
                    LayoutParams.FLAG_NOT_FOCUSABLE
                            | LayoutParams.FLAG_NOT_TOUCHABLE
                            | LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING
                            | LayoutParams.FLAG_KEEP_SCREEN_ON
                            | LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | LayoutParams.FLAG_FULLSCREEN, PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.NO_GRAVITY;
            layoutParams.y = 1;

            // 60%不透明的黑色遮罩
            mNightView = new View(context);
            mNightView.setBackgroundColor(0x99000000);

            mWindowManager.addView(mNightView, layoutParams);
            // The overlay is attached hidden and stays invisible until show() runs.
            mNightView.setVisibility(View.GONE);
        }

        public void show() {
            if (mNightView != null) {
                mNightView.setVisibility(View.VISIBLE);
            }
        }

        public void dismiss() {
            if (mNightView != null) {
                mNightView.setVisibility(View.GONE);
            }
        }

        public void finish() {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mNightView != null) {
                        try {
                            mWindowManager.removeView(mNightView);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        mNightView = null;
                    }
                }
            });
        }

        /**
         * Reads the persisted setting, not the overlay's visibility, so open() and close() do not
         * change what this returns.
         */
        public boolean isOpen(Context context) {
            return WizSystemSettings.isNightModeOpen(context);
        }
    }

    private NightView mNightView;

    /**
     * 目前夜间模式只在Activity实现 在Activity的onCreate后调用
     */
    public void onActivityCreate(Activity activity) {
        mNightView = new NightView(activity);
    }

    /**
     * 在Activity的onResume后调用
     */
    public void onActivityResume(Context context) {
        // Throws NullPointerException if onActivityCreate has not run first.
        if (mNightView.isOpen(context)) {
            mNightView.show();
        } else {
            mNightView.dismiss();
        }
    }

    /**
     * 在Activity的onfinish后调用
     */
    public void onActivityFinish() {
        mNightView.finish();
    }

    /**
     * 打开夜间模式
     */
    public void open() {
        mNightView.show();
    }

    /**
     * 关闭夜间模式
     */
    public void close() {
        mNightView.dismiss();
    }

}
