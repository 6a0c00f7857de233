/*
 * Keeps an embedded title bar and an optional bottom bar tracking a web view's scrolling, hiding
 * them as the page scrolls on and bringing them back as it scrolls back. onTouchEvent records
 * where a touch went down and up and flags that a touch happened. The next onScrollChanged
 * consumes that flag and shifts the title bar by the scroll delta within a range from minus its
 * height up to 0, giving the bottom bar the negated offset. On release or cancel, a partly moved
 * title bar is animated to a full end chosen by the drag direction. setHeadBar must run first; it
 * measures the title bar after layout and embeds a placeholder of the same height.
 */
package cn.lormeza.custom.webview.quickreturn;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import cn.lormeza.custom.R;

/**
 * Super:增加TitleBar, BottomBar的WebView must set mTitleBarHeight(setTitleBar), 如果有bottomBar，也需要设置
 * <p/>
 */
public class QuickReturnWithBottomBarWebViewPre19 extends TitleBarWebView implements
        QuickReturnWithBottomBarWebViewInterface {
    /**
     * Pixel size from the bottom_bar_placeholder_height attribute, 0 when the attribute is absent.
     */
    private int mBottomBarPlaceHolderHeight;
    private View mTitleBar;
    private View mBottomBar;
    private Activity mActivity;
    private int mTitleBarHeight;
    /**
     * Title bar translation range: mMinTranslationY is minus its height (fully hidden) and
     * mMaxTranslationY is 0 (fully shown); both stay 0 until setHeadBar's posted task runs,
     * pinning the bar in place.
     */
    private int mMinTranslationY;
    private int mMaxTranslationY;
    /**
     * Touch y positions of the last down and up events; comparing them gives the drag direction at
     * release.
     */
    private float mActionDownY;
    private float mActionUpY;
    /**
     * Stays true from a release until the next down, so the scroll change following a release can
     * rerun the snap.
     */
    private boolean isActionUpOrCancel = false;
    /**
     * Set by every touch event and cleared by the next scroll change, so only scrolls caused by
     * touch move the bars.
     */
    private boolean isTouch = false;
    private Context mContext;

    public QuickReturnWithBottomBarWebViewPre19(Context context) {
        super(context);
        init(context);
    }

    public QuickReturnWithBottomBarWebViewPre19(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        initAttrs(context, attrs);
    }

    public QuickReturnWithBottomBarWebViewPre19(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
        initAttrs(context, attrs);
    }

    private void init(Context context) {
        mTitleBarHeight = 0;
        mMaxTranslationY = 0;
        mContext = context;
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.quick_return_with_bottombar_webview);
        mBottomBarPlaceHolderHeight = typedArray.getDimensionPixelSize(R.styleable.quick_return_with_bottombar_webview_bottom_bar_placeholder_height, 0);
        typedArray.recycle();
    }

    private boolean isContentTooSmall() {
        if (mBottomBar != null) {
            // Example: title bar 100 px, content 900 at scale 2 gives 1900; with a 1800 px visible
            // frame and a 150 px bottom bar, 1900 lies within 1800..1950, so this returns true.
            // Needs setHeadBar and an activity from setBottomBar first.
            int visibleWebviewContentHeight = (int) (mTitleBar.getHeight() + (getContentHeight() * getScale()));
            int bottomBarHeight = mBottomBar.getHeight();
            Rect rect = new Rect();
            mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            int screenHeight = rect.height();
            int screenHeightWithOutTitleBar = screenHeight - bottomBarHeight;
            if ((visibleWebviewContentHeight >= screenHeight && visibleWebviewContentHeight <= screenHeight + bottomBarHeight)) {
                return true;
            }
        }
        return false;
    }

    private void onActionUpOrCancel() {
        if (mTitleBar != null) {
            int titlebarTranslationY = (int) mTitleBar.getTranslationY();
            // A title bar already fully hidden or fully shown needs no snapping.
            if (titlebarTranslationY == mMinTranslationY || titlebarTranslationY == mMaxTranslationY) {
                return;
            }
            int scrollY = getScrollY();
            // Negative scroll means the page is pulled past its top, so both bars are set fully
            // shown without animation.
            if (scrollY < 0) {
                setTranslationY(mTitleBar, mMaxTranslationY);
                setTranslationY(mBottomBar, -mMaxTranslationY);
            } else if (mActionUpY < mActionDownY) {
                if (isContentTooSmall()) {
                    startAnimation(mTitleBar, mMaxTranslationY);
                    startAnimation(mBottomBar, -mMaxTranslationY);
                } else {
                    // The title bar only hides once the page has scrolled past its height; the
                    // bottom bar hides either way.
                    if (scrollY > mTitleBarHeight) {
                        startAnimation(mTitleBar, mMinTranslationY);
                    }
                    startAnimation(mBottomBar, -mMinTranslationY);
                }
            } else if (mActionUpY > mActionDownY) {
                // Finger moved down: show both bars; equal up and down positions snap nothing.
                startAnimation(mTitleBar, mMaxTranslationY);
                startAnimation(mBottomBar, -mMaxTranslationY);
            }
        }
    }

    private void setTranslationY(View view, int translationY) {
        if (view != null) {
            view.setTranslationY(translationY);
        }
    }

    private void startAnimation(View view, int translationY) {
        if (view != null) {
            // Cancelling first keeps an older animation from fighting the new target.
            view.animate().cancel();
            view.animate().translationY(translationY);
        }
    }

    @Override
    public boolean isPaddingBottom() {
        return mBottomBar != null;
    }

    @Override
    public WebView getContentWebView() {
        return this;
    }

    @Override
    public int getVisibleContentScrollY() {
        int titleHeight = getTitleHeight();
        // Reduces to the scroll offset while the title bar is shown and to scroll minus its height
        // otherwise, e.g. scroll 500 with a 100 px bar gives 500 or 400.
        int visibleContentScrollY = getScrollY() + (isTitleBarShow() ? titleHeight : 0);
        return visibleContentScrollY - titleHeight;
    }

    @Override
    public boolean isTitleBarShow() {
        // getY includes translation, so any hiding offset makes this false; it needs setHeadBar to
        // have run.
        return mTitleBar.getY() >= 0;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (isTouch) {
            isTouch = false;
            if (mTitleBar != null) {
                // Running snap animations are stopped so the direct translation below is not
                // overwritten.
                mTitleBar.animate().cancel();
                if (mBottomBar != null) {
                    mBottomBar.animate().cancel();
                }
                // After a release, the first touch-driven scroll change reruns the snap with the
                // updated position.
                if (isActionUpOrCancel) {
                    onActionUpOrCancel();
                }

                int deltaY = t - oldt;
                // Example: 100 px title bar, page scrolled down to t = 40: the title bar sits at
                // -40 and the bottom bar at +40, following the page near the top.
                if (t <= mTitleBarHeight && deltaY > 0 && t > 0) {
                    //titlebar应该是全部显示但是由于拖动的原因titlebar只显示了一部分
                    setTranslationY(mTitleBar, -t);
                    setTranslationY(mBottomBar, t);
                } else {
                    int titleBarTranslationY = (int) mTitleBar.getTranslationY();
                    // Example: translation -30 and delta 50 gives -80, kept at or above -100; a
                    // delta of -50 from -80 gives -30, kept at or below 0.
                    int nextTitleBarTransitionY = titleBarTranslationY - deltaY;
                    if (deltaY > 0) {
                        if (titleBarTranslationY == mMinTranslationY) {
                            return;
                        }
                        nextTitleBarTransitionY = Math.max(nextTitleBarTransitionY, mMinTranslationY);
                        setTranslationY(mTitleBar, nextTitleBarTransitionY);
                        setTranslationY(mBottomBar, -nextTitleBarTransitionY);
                    } else if (deltaY < 0) {
                        if (titleBarTranslationY == mMaxTranslationY) {
                            return;
                        }
                        nextTitleBarTransitionY = Math.min(nextTitleBarTransitionY, mMaxTranslationY);
                        setTranslationY(mTitleBar, nextTitleBarTransitionY);
                        setTranslationY(mBottomBar, -nextTitleBarTransitionY);
                    }
                }
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch clears the release flag so scroll changes during the drag do not
                // snap.
                mActionDownY = event.getY();
                isActionUpOrCancel = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mActionUpY = event.getY();
                isActionUpOrCancel = true;
                onActionUpOrCancel();
                break;
        }
        // Set for every action, moves included, so the next scroll change is treated as
        // touch-driven.
        isTouch = true;
        return super.onTouchEvent(event);
    }

    /*
     * If any JavaScript code running from the html page causes scrollBy or scrollTo to be called,
     * we need to make some adjustments to work out the parent's y-axis value
     */
    @Override
    public void scrollTo(int x, int y) {
        //判断是否通过资源var（强制设置滚动）还是手势(onTouchEvent 设置滚动)
        int actualY = isTouch ? y : (y - mTitleBarHeight);
        // Example: a script scroll to 300 with a 100 px title bar lands at 200; touch scrolls pass
        // y unchanged.
        super.scrollTo(x, actualY);
    }

    @Override
    public void setBottomBar(View bottomBar, Activity activity) {
        mBottomBar = bottomBar;
        mActivity = activity;
    }

    @Override
    public void setOriginalPosition(double x, double y) {
        loadUrl(
                "javascript:{" +
                        "document.body.scrollLeft=" + x + "; " +
                        "document.body.scrollTop=" + y + ";" +
                        "}");
    }

    @Override
    public void setHeadBar(View titleBar, androidx.appcompat.widget.Toolbar toolbar, android.widget.TextView title, cn.lormeza.sdk.api.WizObject.WizDocument doc) {
        mTitleBar = titleBar;
        // Posting waits until the title bar has been laid out, so its height is known.
        mTitleBar.post(new Runnable() {
            @Override
            public void run() {
                mTitleBarHeight = mTitleBar.getHeight();
                mMinTranslationY = -mTitleBarHeight;
                // A placeholder view as tall as the title bar is embedded so the page starts below
                // the title bar.
                View placeHolder = View.inflate(mContext, R.layout.view_note_title_bar_placeholder, null);
                View placeHolderView = placeHolder.findViewById(R.id.view_note_titlebar_placeholder);
                placeHolderView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mTitleBarHeight));
                setEmbeddedTitleBarCompat(placeHolder);
            }
        });
    }
}
