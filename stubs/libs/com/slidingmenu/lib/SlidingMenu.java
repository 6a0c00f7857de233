// Replacement for the SlidingMenu library (not served by any registry): a menu view behind the
// content view; a horizontal swipe slides the content aside to show the menu, and back again.
package com.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    /** Menu on the left; any other mode puts it on the right. */
    public static final int LEFT = 0;
    /** A swipe anywhere opens the menu; any other touch mode only a swipe from the edge. */
    public static final int TOUCHMODE_FULLSCREEN = 1;

    private final FrameLayout behind;
    private final FrameLayout above;
    private final int touchSlop;
    private Drawable shadow;
    private int shadowWidth;
    private int behindOffset;
    private float fadeDegree;
    private int touchModeAbove;
    private int mode = LEFT;
    private boolean menuShowing;
    private float downX;
    private float downY;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        behind.setVisibility(INVISIBLE);
        addView(behind, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(above, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    public void setContent(View view) {
        above.removeAllViews();
        above.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setMenu(View view) {
        behind.removeAllViews();
        behind.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        shadow = getResources().getDrawable(resId, getContext().getTheme());
        invalidate();
    }

    /** How much of the content stays in view while the menu is shown. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    /** How much the menu is dimmed at the start of its slide, from 0 to 1. */
    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setMode(int mode) {
        this.mode = mode;
        requestLayout();
    }

    private int contentShift() {
        int width = Math.max(0, getWidth() - behindOffset);
        return mode == LEFT ? width : -width;
    }

    private void showMenu(boolean show) {
        menuShowing = show;
        above.animate().translationX(show ? contentShift() : 0).setDuration(250)
                .setUpdateListener(animation -> invalidate()).start();
        if (show) {
            behind.setAlpha(1f - fadeDegree);
            behind.setVisibility(VISIBLE);
            behind.animate().alpha(1f).setDuration(250).start();
        } else {
            behind.animate().alpha(1f - fadeDegree).setDuration(250)
                    .withEndAction(() -> behind.setVisibility(menuShowing ? VISIBLE : INVISIBLE)).start();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && menuShowing) {
            above.setTranslationX(contentShift());
        }
    }

    /** A swipe towards the menu side opens it; the other way, or a tap on the content, closes it. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(ev.getY() - downY)) {
                    return false;
                }
                boolean towardsMenu = (mode == LEFT) == (dx > 0);
                if (menuShowing != towardsMenu && (menuShowing || startsInTouchArea())) {
                    showMenu(towardsMenu);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
                if (menuShowing && isOnContent(ev.getX())) {
                    showMenu(false);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return true;
    }

    private boolean startsInTouchArea() {
        if (touchModeAbove == TOUCHMODE_FULLSCREEN) {
            return true;
        }
        int margin = getWidth() / 10;
        return mode == LEFT ? downX <= margin : downX >= getWidth() - margin;
    }

    private boolean isOnContent(float x) {
        float left = above.getTranslationX();
        return x >= left && x <= left + getWidth();
    }

    /** Draws the shadow along the edge of the content that faces the menu. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int shift = (int) above.getTranslationX();
        if (shadow != null && shadowWidth > 0 && shift != 0) {
            int edge = mode == LEFT ? shift : shift + getWidth();
            int start = mode == LEFT ? edge - shadowWidth : edge;
            shadow.setBounds(start, 0, start + shadowWidth, getHeight());
            shadow.draw(canvas);
        }
    }
}
