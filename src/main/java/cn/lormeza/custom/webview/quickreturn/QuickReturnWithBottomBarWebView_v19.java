/*
 * Wraps a WebView between a header spacer and a footer spacer inside a ScrollView, and slides an
 * outside title bar up and an outside bottom bar down in step as the user scrolls, so that both
 * hide together and return together. setHeadBar measures the title bar after it is laid out and
 * sizes the header spacer to match, and setBottomBar installs a layout listener that sizes the
 * footer spacer from the window's visible frame. That listener reads the title bar, so setHeadBar
 * must be called before the first layout pass after setBottomBar. Any touch event sets
 * mIsTouchMove, and the next onScrollChanged consumes it to move the bars. When the finger lifts,
 * onActionUpOrCancel snaps both bars fully shown or fully hidden.
 */
package cn.lormeza.custom.webview.quickreturn;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cn.lormeza.custom.R;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

public abstract class QuickReturnWithBottomBarWebView_v19 extends ScrollView implements
        QuickReturnWithBottomBarWebViewInterface {

    private View mTitleBar;
    private View mBottomBar;
    private View mHeaderView;
    private View mFooterView;
    /**
     * Set by every touch event and cleared by the next onScrollChanged, so only scrolls that
     * follow a touch event move the bars.
     */
    private boolean mIsTouchMove;//默认为false
    private int mTitleBarHeight;//默认为0
    /**
     * The title bar's translation is kept between mMinTranslationY (minus the bar's height, fully
     * hidden) and this value (0, fully shown); the bottom bar always takes the negated value.
     */
    private int mMaxTranslationY;//默认为0
    private int mMinTranslationY;//默认为0

    //浏览器第一次加载页面时恢复到上次浏览位置
    private Integer mOriginalPositionX;
    /**
     * Scroll target in pixels, already multiplied by the WebView scale; null once it has been
     * applied.
     */
    private Integer mOriginalPositionY;

    //手势是否已抬起或取消
    private boolean isActionUpOrCancel=false;
    //布局变化时是否需要复原标题栏和底部栏
    private boolean mAlwaysExcuteAnimation;
    private WebView mWebView;

    public QuickReturnWithBottomBarWebView_v19(final Context context) {
        super(context);
        init(context);
    }

    public QuickReturnWithBottomBarWebView_v19(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public QuickReturnWithBottomBarWebView_v19(final Context context, final AttributeSet attrs,
                                           final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * 初始化内部视图
     *
     * @param context
     */
    private void init(Context context) {
        mTitleBarHeight=0;
        mMaxTranslationY=0;
        //加载包含头部、WebView和底部占位的布局
        final View contentView = View.inflate(context, R.layout.quick_return_webview, this);
        mHeaderView = contentView.findViewById(R.id.quick_return_webview_header);
        mFooterView = contentView.findViewById(R.id.quick_return_webview_footer);
        mWebView = (WebView) contentView.findViewById(R.id.quick_return_webview_content);
    }

    @Override
    public void setHeadBar(View view, androidx.appcompat.widget.Toolbar toolbar, android.widget.TextView title, cn.lormeza.sdk.api.WizObject.WizDocument doc) {
        mTitleBar = view;

        //等标题栏布局完成后再取高度，设置头部占位高度
        mTitleBar.post(new Runnable() {

            @Override
            public void run() {
                mTitleBarHeight = mTitleBar.getHeight();
                // For a 120 px bar this gives -120, the translation at which the bar is fully off
                // screen.
                mMinTranslationY = mTitleBarHeight * -1;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, mTitleBarHeight);
                // The header spacer takes the bar's height, so the page starts below the bar
                // rather than under it.
                mHeaderView.setLayoutParams(params);
            }
        });
    }

    @Override
    public void setOriginalPosition(double originalPositionX, double originalPositionY) {

        // Positions come in page units, and the scale at the time of the call turns them into
        // scroll pixels: 100 at scale 1.5 gives 150.
        float scale = mWebView.getScale();
        mOriginalPositionX = (int) (originalPositionX * scale);
        mOriginalPositionY = (int) (originalPositionY * scale);
    }

    /**
     * 恢复到上次浏览位置
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The saved position is applied only once the child is taller than this view, since before
        // that scrollTo has no room to move; the fields are then cleared, so the restore happens
        // once.
        if (canScroll()) {
            if (mOriginalPositionX != null && mOriginalPositionY != null) {
                scrollTo(mOriginalPositionX, mOriginalPositionY);
                mOriginalPositionX = null;
                mOriginalPositionY = null;
            }
        }
    }

    /**
     * 判断是否可滚动
     */
    private boolean canScroll() {
        boolean result = false;

        View child = this.getChildAt(0);
        if (child != null) {
            int childHeight = child.getHeight();
            // Scrollable when the child plus vertical padding is taller than this view, for
            // example a 1200 px child in a 1000 px view with no padding.
            if (this.getHeight() < this.getPaddingTop() + childHeight + this.getPaddingBottom()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 根据可视区域变化调整底部占位高度
     */
    @Override
    public void setBottomBar(View bar, final Activity activity) {
        mBottomBar = bar;

        this.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        mAlwaysExcuteAnimation = false;

                        //返回内容实际可视高度（即当前内容高度）
                        int contentVisibleHeight = mTitleBar.getHeight() + mWebView.getHeight();
                        int webVisibleHeight = mBottomBar.getHeight();

                        Rect r = new Rect();
                        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                        //可视高度减去底部栏高度
                        int minVisibleHeight = r.height() - webVisibleHeight;
                        //可视高度加上底部栏高度
                        int maxVisibleHeight = r.height() + webVisibleHeight;

                        //判断当前可视内容高度（contentVisibleHeight） 是否处在上述范围内
                        if (contentVisibleHeight > minVisibleHeight && contentVisibleHeight <= maxVisibleHeight) {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, webVisibleHeight);
                            mFooterView.setLayoutParams(params);
                            if (contentVisibleHeight >= r.height() && contentVisibleHeight <= maxVisibleHeight) {
                                mAlwaysExcuteAnimation = true;
                            }
                        } else {
                            //超出范围时底部占位高度置0
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, 0);
                            mFooterView.setLayoutParams(params);
                        }

                    }
                });
    }

    @Override
    public int getTitleHeight() {
        return mTitleBarHeight;
    }

    /**
     * 获取内容PaddingOffset
     */
    public int getPaddingOffset() {
        // Part of the header spacer still on screen: with a 120 px title, scrollY 30 gives 90, and
        // any scrollY of 120 or more gives 0.
        int paddingOffset = mTitleBarHeight - this.getScrollY();
        if (paddingOffset <= 0) {
            paddingOffset = 0;
        }
        return paddingOffset;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                //重置
                isActionUpOrCancel=false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isActionUpOrCancel=true;
                // The release is recorded before the snap runs, so a fling that scrolls after the
                // finger lifts snaps again from onScrollChanged.
                onActionUpOrCancel();
                break;
            case MotionEvent.ACTION_MOVE:
                isActionUpOrCancel=false;
                break;
        }
        mIsTouchMove = true;

        return super.onTouchEvent(ev);
    }

    /**
     * 手势操作完成
     */
    private void onActionUpOrCancel() {
        if (mTitleBar == null) {
            return;
        }
        if (mAlwaysExcuteAnimation) {
            // Unless the early return below is taken, the branches after it start new animations
            // and replace these.
            startAnimation(mTitleBar, mMaxTranslationY);
            startAnimation(mBottomBar, -mMaxTranslationY);
        }

        int topBarTranslationY = (int) ViewHelper.getTranslationY(mTitleBar);
        // A bar that is already fully shown or fully hidden needs no snap.
        if (topBarTranslationY == mMinTranslationY || topBarTranslationY == mMaxTranslationY) {
            return;
        }
        int scrollY = this.getScrollY();
        // A negative scrollY (overscroll past the top) shows the bars at once, without animating.
        if (scrollY < 0) {
            setTranslationY(mTitleBar, mMaxTranslationY);
            setTranslationY(mBottomBar, -mMaxTranslationY);
        } else if (topBarTranslationY * 2 <= mMinTranslationY && scrollY >= mTitleBarHeight) {
            startAnimation(mTitleBar, mMinTranslationY);
            startAnimation(mBottomBar, -mMinTranslationY);
        } else {
            startAnimation(mTitleBar, mMaxTranslationY);
            startAnimation(mBottomBar, -mMaxTranslationY);
        }
    }

    private void setTranslationY(View view, int y) {
        if (view != null) {
            ViewHelper.setTranslationY(view, y);
        }
    }

    private void startAnimation(View view, int translationY) {
        if (view != null) {
            // Any running animation is cancelled first, so a new target replaces it instead of
            // competing with it.
            ViewPropertyAnimator.animate(view).cancel();
            ViewPropertyAnimator.animate(view).translationY(translationY);
        }
    }

    @Override
    public boolean isTitleBarShow() {
        // Counts as shown while the bar's top edge is at or below this view's top, even if the bar
        // is partly translated.
        return ViewHelper.getY(mTitleBar) >= 0;
    }

    //t:当前滚动位置  oldt:滚动前位置
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (mIsTouchMove) {
            mIsTouchMove = false;

            if (mTitleBar == null) {
                return;
            }

            //执行滚动时清空动画
            ViewPropertyAnimator.animate(mTitleBar).cancel();
            if (mBottomBar != null) {
                ViewPropertyAnimator.animate(mBottomBar).cancel();
            }

            //手势操作完毕
            if (isActionUpOrCancel) {
                onActionUpOrCancel();
            }

            /*本次滚动距离*/
            int deltaY = t - oldt;
            // Near the top and scrolling down, the bars follow the scroll exactly: with a 120 px
            // bar, t = 50 puts the title at -50 and the bottom bar at +50.
            if (t <= mTitleBarHeight && deltaY > 0) {
                if (t > 0) {
                    setTranslationY(mTitleBar, -t);
                    setTranslationY(mBottomBar, t);
                }
                return;
            }

            int topBarTranslationY = (int) ViewHelper.getTranslationY(mTitleBar);
            // Otherwise the bars move by the scroll distance, clamped to their range: a title at
            // -100 scrolled down by 40 gives -140, clamped to -120.
            int nextTibBarTranslationY = topBarTranslationY - deltaY;
            if (deltaY > 0) {
                if (topBarTranslationY == mMinTranslationY) {
                    return;
                }
                nextTibBarTranslationY = Math.max(nextTibBarTranslationY, mMinTranslationY);
                setTranslationY(mTitleBar, nextTibBarTranslationY);
                setTranslationY(mBottomBar, -nextTibBarTranslationY);
            } else if (deltaY < 0) {
                if (topBarTranslationY == mMaxTranslationY) {
                    return;
                }
                nextTibBarTranslationY = Math.min(nextTibBarTranslationY, mMaxTranslationY);
                setTranslationY(mTitleBar, nextTibBarTranslationY);
                setTranslationY(mBottomBar, -nextTibBarTranslationY);
            }
        }
    }

    @Override
    public WebView getContentWebView() {
        return mWebView;
    }

    @Override
    public int getVisibleContentScrollY() {
        int webViewScroll = getScrollY();
        int webViewTiltleHeight = getTitleHeight();
        int titleBarHeight;
        if (isTitleBarShow()) {
            titleBarHeight = webViewTiltleHeight;
        } else {
            titleBarHeight = 0;
        }
        // Scroll position measured from the page content: at scrollY 300 with a 120 px title this
        // is 300 while the bar shows and 180 while it is hidden.
        int contentScrollY = webViewScroll + titleBarHeight - webViewTiltleHeight;
        return contentScrollY;
    }
}
