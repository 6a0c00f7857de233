/*
 * Detects vertical swipes from the raw touch stream and slides a header view off the top of the
 * screen or back into place, while the web content still scrolls. dispatchTouchEvent records the
 * down position and, on release, dispatchUp picks a direction. translateUp and translateDown
 * change the isTranslatedDown state before they animate, and translate reports progress to an
 * optional TranslateListener. onContentScroll lets the owner allow the header to come back only
 * when the content is at the top.
 */
package cn.lormeza.custom;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.xwalk.core.XWalkView;

public class WizXWalkView extends XWalkView {
    private View mHeader;
    private int mHeaderHeight;
    /**
     * True while the header is shown; it guards translateUp and translateDown so each one animates
     * only on a real change of state.
     */
    private boolean isTranslatedDown = true;
    private float mDownX;
    private float mDownY;
    private boolean canScrollUp = false;
    /**
     * Written by onContentScroll; the header may slide back only while this is true, that is,
     * while the content is at scroll position 0.
     */
    private boolean canScrollDown = true;

    private TranslateListener mTranslateListener;

    public WizXWalkView(Context context) {
        super(context);
    }

    public WizXWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reads the height when called, so call this after the header is laid out; before layout
     * getHeight() returns 0 and the animations would move it by 0.
     */
    public void setHeader(View topView) {
        mHeader = topView;
        mHeaderHeight = mHeader.getHeight();
    }

    public void addTranslateListener(TranslateListener translateListener) {
        mTranslateListener = translateListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
        }
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            dispatchUp(ev);
        }
        // Every event still goes to super, so the web content keeps its own scrolling and clicks.
        return super.dispatchTouchEvent(ev);
    }

    private void dispatchUp(MotionEvent ev) {
        float currentX = ev.getX();
        float currentY = ev.getY();
        // Example: down at (100,500) and up at (110,300) gives dy -200 and dx 10, so the move is
        // vertical and longer than the touch slop; because currentY is smaller, the header slides
        // up.
        boolean isVerticalMovement = Math.abs(currentY - mDownY) > Math.abs(currentX - mDownX);
        boolean isDistanceEnough = Math.abs(currentY - mDownY) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
        if (isVerticalMovement && isDistanceEnough) {
            if (currentY > mDownY) {
                translateDown();
            } else {
                // translate header off top of screen
                translateUp();
            }
        }

    }

    private void translateDown() {
        // only translate down when after translating up
        if (!isTranslatedDown && canScrollDown) {
            isTranslatedDown = true;

            translate(-mHeaderHeight, 0, false);
        }
    }

    public void translateUp() {
        // only translate up when before translating down
        if (isTranslatedDown) {
            isTranslatedDown = false;

            translate(0, -mHeaderHeight, true);
        }
    }

    /**
     * Calls onTranslate(up) once before the 300 ms animation starts, then onTranslate(value, up)
     * on each frame with the current translationY, for example going from 0 to -mHeaderHeight when
     * hiding.
     */
    private void translate(float start, float end, boolean up) {
        ObjectAnimator translation = ObjectAnimator.ofFloat(mHeader, "translationY", start, end);
        translation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (mTranslateListener != null) {
                    float value = (float) animation.getAnimatedValue("translationY");
                    mTranslateListener.onTranslate(value, up);
                }
            }
        });
        if (mTranslateListener != null) {
            mTranslateListener.onTranslate(up);
        }
        translation.setDuration(300);
        translation.start();
    }

    /**
     * Given the content's vertical scroll offset; only scrollY 0 lets a downward swipe bring the
     * header back.
     */
    public void onContentScroll(int scrollY) {
        canScrollUp = scrollY != 0;
        canScrollDown = scrollY == 0;
    }

    public interface TranslateListener {
        void onTranslate(float offset, boolean isTranslateUp);

        void onTranslate(boolean isTranslateUp);
    }

}
