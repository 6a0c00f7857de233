/*
 * Shows one shared full-screen popup with a spinner and a message over an activity, and hides it
 * again. Every show and hide is posted to a main-looper handler, so requests from any thread run
 * in order on the UI thread, and a dismiss posted after a show runs after it. The single static
 * popup is reused across activities and is replaced only when an open one won't close. Its
 * dismiss() ignores outside touches and back presses unless the current show allowed cancelling,
 * while dismissPopup and dismissLoading always close it.
 */
package cn.lormeza.note.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.lormeza.note.R;

public class WizLoading extends PopupWindow {
    private static WizLoading mWizLoading;
    /**
     * Bound to the main looper, so every popup operation runs on the UI thread whatever thread
     * calls in.
     */
    private static final Handler mUIHandler;

    static {
        mUIHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * False by default and reset on every show, so each call decides for itself.
     */
    private boolean cancelable = false;

    void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    private WizLoading(Context context) {
        // Inflated with the application context so the cached popup holds no activity. It fills
        // the screen and takes focus.
        super(View.inflate(context.getApplicationContext(), R.layout.popup_window_with_shadow, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // A background is set because PopupWindow needs one on some platform versions before
        // outside touches reach dismiss.
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(true);
    }

    /**
     * Outside touches and back presses come through here, so they close the popup only when the
     * current show is cancelable.
     */
    @Override
    public void dismiss() {
        if (cancelable) {
            super.dismiss();
        }
    }

    /**
     * Closes the popup regardless of the cancelable flag.
     */
    void dismissPopup() {
        super.dismiss();
    }

    private void setContent(String msg) {
        getContentView().findViewById(R.id.circle_progressbar).setVisibility(View.VISIBLE);
        ((TextView) getContentView().findViewById(R.id.popup_window_content)).setText(msg);
    }

    private void showAtCenter(View rootView) {
        showAtLocation(rootView, Gravity.CENTER, 0, 0);
        update();
    }

    /**
     * Treats null, destroyed and finishing activities alike, since a window can't be shown over
     * any of them.
     */
    private static boolean isDestroyed(Activity activity) {
        return activity == null || activity.isDestroyed() || activity.isFinishing();
    }

    /**
     * The activity check is repeated at each step because the activity can finish between this
     * call and the moment the posted task runs.
     */
    public static synchronized void showLoading(final Activity activity, final String text, final boolean cancelable) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isDestroyed(activity)) {
                        return;
                    }
                    Context applicationContext = activity.getApplicationContext();

                    if (WizLoading.mWizLoading == null) {
                        synchronized (mUIHandler) {
                            if (mWizLoading == null) {
                                if (isDestroyed(activity)) {
                                    return;
                                }
                                WizLoading.mWizLoading = new WizLoading(applicationContext);
                            }
                        }
                    }
                    if (isDestroyed(activity)) {
                        return;
                    }
                    // A popup that is still open is closed first. If it stays open, a new popup
                    // replaces it.
                    if (mWizLoading.isShowing()) {
                        try {
                            mWizLoading.dismissPopup();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (mWizLoading.isShowing()) {
                            mWizLoading = new WizLoading(applicationContext);
                        }
                    }
                    mWizLoading.setContent(text);
                    mWizLoading.setCancelable(cancelable);
                    // Anchored to the root of the activity's content view and centered on it.
                    mWizLoading.showAtCenter(activity.findViewById(android.R.id.content).getRootView());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static synchronized void showLoading(final Activity activity, final String text) {
        showLoading(activity, text, false);
    }

    public static synchronized void showLoading(final Activity activity, int text) {
        showLoading(activity, activity.getString(text));
    }

    public static synchronized void showLoading(final Activity activity, int text, final boolean cancelable) {
        showLoading(activity, activity.getString(text), cancelable);
    }

    /**
     * Posted like showLoading, so it runs after any show queued earlier.
     */
    public static void dismissLoading() {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mWizLoading != null && mWizLoading.isShowing()) {
                        mWizLoading.dismissPopup();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
