/*
 * Slides a header view and a bottom bar out of sight or back into place when a touch gesture ends,
 * using the scroll direction reported through the observable scroll callbacks. setHeadBar stores
 * the header and, after a delay, sets this view's top margin to the header's height. setBottomBar
 * stores the bar and the activity whose content frame gives the screen height. Both must be called
 * before a gesture ends, since the bar checks read the header and the resize reads the activity.
 * moveToolbar animates the header and this view by the same offset and the bottom bar by its
 * negation, and resizes this view to match.
 */
package cn.lormeza.custom.webview.quickreturn;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

public class QuickReturnWithBottomBarWebViewFor19 extends ObservableWebView implements QuickReturnWithBottomBarWebViewInterface, ObservableScrollViewCallbacks {
    private View mToolbar;
    private View mBottombar;
    private Activity activity;

    public QuickReturnWithBottomBarWebViewFor19(Context context) {
        super(context);
    }

    public QuickReturnWithBottomBarWebViewFor19(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registering itself is what routes gesture ends to onUpOrCancelMotionEvent.
        setScrollViewCallbacks(this);
    }

    @Override
    public void setBottomBar(View bottombar, Activity activity) {
        this.mBottombar = bottombar;
        this.activity = activity;
    }

    @Override
    public WebView getContentWebView() {
        return this;
    }

    @Override
    public int getTitleHeight() {
        // Before setHeadBar this is 0, so hideBar would target a translation of 0.
        return mToolbar != null ? mToolbar.getHeight() : 0;
    }

    @Override
    public int getVisibleContentScrollY() {
        return getScrollY();
    }

    @Override
    public boolean isPaddingBottom() {
        return mBottombar != null;
    }

    @Override
    public boolean isTitleBarShow() {
        return false;
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onScrollChanged(int scrollY, boolean dragging, boolean firstScroll) {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Positions partway through an animation match neither end, so a gesture that ends
        // mid-animation moves nothing; other scroll states leave the bars as they are.
        if (scrollState == ScrollState.UP) {
            if (barIsShown()) {
                hideBar();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (barIsHidden()) {
                showBar();
            }
        }
    }

    @Override
    public void setHeadBar(View view, androidx.appcompat.widget.Toolbar toolbar, android.widget.TextView title, cn.lormeza.sdk.api.WizObject.WizDocument doc) {
        mToolbar = view;
        // Push the web view below the toolbar once the toolbar has been laid out
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // The cast needs a FrameLayout parent; the margin leaves the header's height free
                // above the page while the header is shown.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
                layoutParams.topMargin = mToolbar.getHeight();
                setLayoutParams(layoutParams);
            }
        }, 500);
    }

    @Override
    public void setOriginalPosition(final double x, final double y) {
        // The offsets are appended as doubles, so 0 becomes "0.0" in the script.
        loadUrl(
                "javascript:{" +
                        "document.body.scrollLeft=" + x + "; " +
                        "document.body.scrollTop=" + y + ";" +
                        "}");
    }

    private boolean barIsHidden() {
        return ViewHelper.getTranslationY(mToolbar) == -mToolbar.getHeight();
    }

    private boolean barIsShown() {
        return ViewHelper.getTranslationY(mToolbar) == 0;
    }

    private void hideBar() {
        moveToolbar(-getTitleHeight());
    }

    private void moveToolbar(float toTranslationY) {
        // Returning here also skips the resize, so a repeated request does no layout work.
        if (ViewHelper.getTranslationY(mToolbar) == toTranslationY) {
            return;
        }
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        // Example with a 1800 px content frame and a 120 px top margin: showing sets height 1680
        // so the page ends at the frame bottom; hiding sets 1800, which with the -120 translation
        // fills the frame from its top.
        layoutParams.height = toTranslationY == 0? getScreenHeight() - layoutParams.topMargin: getScreenHeight();
        // When showing, the layout waits 200 ms, the animation length, so the page keeps its
        // taller size until the header is back; when hiding it relayouts at once.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        }, toTranslationY == 0 ? 200 : 0);
        final ValueAnimator animator = ValueAnimator.ofFloat(ViewHelper.getTranslationY(mToolbar),
                toTranslationY).setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The header and page move together while the bottom bar moves the opposite way,
                // e.g. -60 up for the header puts the bar 60 lower.
                float translationY = (float) animation.getAnimatedValue();
                ViewHelper.setTranslationY(mToolbar, translationY);
                ViewHelper.setTranslationY(mBottombar, -translationY);
                ViewHelper.setTranslationY(QuickReturnWithBottomBarWebViewFor19.this, translationY);
            }
        });
        animator.start();
    }

    private void showBar() {
        moveToolbar(0);
    }

    private int getScreenHeight() {
        // Reads the height of the activity's content frame, so setBottomBar must have supplied a
        // non-null activity first.
        return activity.findViewById(android.R.id.content)
                .getHeight();
    }

}
