/*
 * XWalkView that shows or hides a separate header view when the user swipes vertically.
 * dispatchTouchEvent records the down point. On touch up it calls a registered OnTouchUpListener
 * if there is one; otherwise dispatchUp judges the swipe and slides the header and this view by
 * the header's height. setHeader must be called before any translation, since every move reads
 * mHeader. isTranslatedDown starts true and stops a second move in the same direction.
 */
package cn.lormeza.note.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import org.chromium.base.ThreadUtils;
import org.xwalk.core.XWalkView;

public class WizXWalkView extends XWalkView {
    private float mDownX;
    private float mDownY;

    private View mHeader;

    private boolean isTranslatedDown = true;

    private boolean isContentScrolledTop = true;

    private OnTouchUpListener mTouchUpListener;

    /** Told when a touch ends, in place of the view's own header sliding. */
    public interface OnTouchUpListener {
        void onTouchUp();

        void onScrollUpDTouchUp();

        void onScrollDownTouchUp();
    }

    public void setTouchUpListener(OnTouchUpListener listener) {
        mTouchUpListener = listener;
    }

    public WizXWalkView(Context context, Activity activity) {
        super(context, activity);
    }

    public WizXWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WizXWalkView(Context context) {
        super(context);
    }

    private void dispatchUp(MotionEvent event) {
        float currentX = event.getX();
        float currentY = event.getY();
        // Example: down at (100, 300), up at (110, 200). dy = 100 is larger than dx = 10, and with
        // a touch slop of 24 it passes the threshold; up Y is less than down Y, so the header
        // slides up.
        boolean isScrollDirection = Math.abs(currentY - mDownY) > Math.abs(currentX - mDownX);
        boolean isTrigger = Math.abs(currentY - mDownY) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
        if (isScrollDirection && isTrigger) {
            if (currentY > mDownY) {
                translateDown();
            } else {
                translateUp();
            }
        }
    }

    /**
     * Needs FrameLayout params, so the parent must be a FrameLayout. The bottom margin equals the
     * header height while shown and is 0 while hidden.
     */
    private void setHeight(boolean isDown) {
        int height = isDown ? mHeader.getHeight() : 0;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        layoutParams.bottomMargin = height;
        setLayoutParams(layoutParams);
    }

    private void translateDown() {
        if (!isTranslatedDown) {
            isTranslatedDown = true;
            translateDown(mHeader);
            translateDown(this);
        }
    }

    /**
     * Moves relative to the current translation, so each call adds another header height; the
     * isTranslatedDown guard keeps the offset to a single step.
     */
    private void translateDown(View view) {
        float headerHeight = mHeader.getHeight();
        float currentY = view.getTranslationY();
        translateView(view, currentY, currentY + headerHeight);
        setHeight(true);
    }

    private void translateUp() {
        if (isTranslatedDown) {
            isTranslatedDown = false;
            translateUp(this);
            translateUp(mHeader);
        }
    }

    private void translateUp(View view) {
        float headerHeight = mHeader.getHeight();
        float currentY = view.getTranslationY();
        translateView(view, currentY, currentY - headerHeight);
        setHeight(false);
    }

    private void translateView(final View view, final float begin, final float end) {
        // Posted to the UI thread, so a caller need not already be on it; each move animates over
        // 200 ms.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", begin, end);
                animator.setDuration(200);
                animator.start();
            }
        });

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mTouchUpListener != null) {
                mTouchUpListener.onTouchUp();
            } else {
                dispatchUp(event);
            }
        }
        // The event is always passed on, so the page still scrolls and gets taps whatever the
        // header does.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Moves only this view down by the header height and leaves the flag unchanged. If the header
     * has not been laid out yet, its height is 0 and nothing moves.
     */
    public void initTranslation() {
        translateDown(this);
    }

    public void onContentScroll(int t) {
        // Scroll offset 0 means the content is at its top.
        this.isContentScrolledTop = t == 0;
    }

    public void setHeader(View header) {
        mHeader = header;
    }
}
