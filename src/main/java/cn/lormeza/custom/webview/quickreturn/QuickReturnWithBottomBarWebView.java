/*
 * A WebView that slides an outside head bar up and an outside bottom bar down out of view when a
 * gesture ends in the UP direction. It slides them back when a gesture ends in the DOWN direction,
 * or when the content touches its top or bottom edge. Scroll callbacks from the observable scroll
 * view library drive it: onScrollChanged tracks the edges, and onUpOrCancelMotionEvent reacts to
 * the finished gesture. The host must call setHeadBar and setBottomBar before scrolling begins,
 * because the animations read those views, the toolbar and the activity. When the head bar hides,
 * the document title goes into the toolbar; when it shows again, the title is cleared.
 */
package cn.lormeza.custom.webview.quickreturn;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import androidx.appcompat.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lormeza.sdk.api.WizObject;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

public class QuickReturnWithBottomBarWebView extends ObservableWebView implements
        ObservableScrollViewCallbacks, QuickReturnWithBottomBarWebViewInterface {

    private View mHeadBar, mBottomBar;
    private Toolbar mToolbar;
    private TextView mTitle;
    private String mDocTitle;
    private Activity activity;
    /**
     * Both edge flags are rewritten on every scroll change. isTop lets a DOWN gesture bring the
     * head bar back only while the page is at its very top.
     */
    private boolean isBottom = false, isTop = false;

    //注意,底部布局的高度不一定为Bar的高度,取其中的LinearLayout
    private View real;

    public QuickReturnWithBottomBarWebView(Context context) {
        super(context);
    }

    public QuickReturnWithBottomBarWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScrollViewCallbacks(this);
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // The top edge means scrollY is 0. The bottom edge compares the viewport's lower edge with
        // the content height times the current scale. Example: view height 1000, content height
        // 1500 and scale 2 give 3000, so the bottom edge counts once scrollY reaches 2000.
        onScrollEdges(scrollY == 0, getHeight() + scrollY >= getContentHeight() * getScale());
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // An UP gesture hides both bars. A DOWN gesture always shows the bottom bar, but shows the
        // head bar only at the top edge.
        if (scrollState == ScrollState.UP) {
            hideHeadBar();
            hideBottomBar();
        } else if (scrollState == ScrollState.DOWN) {
            if (isTop)
                showHeadBar();
            showBottomBar();
        }
    }


    /**
     * At either edge both bars are shown, whatever the last gesture was.
     */
    private void onScrollEdges(boolean top, boolean bottom) {
        isBottom = bottom;
        isTop = top;
        if (top || bottom) {
            showHeadBar();
            showBottomBar();
        }
    }

    /**
     * A bar counts as hidden only when its translation is exactly minus its height, and as shown
     * only at 0. A value part way through an animation is neither, so a call made during a slide
     * starts a new animation.
     */
    private boolean headBarIsHidden() {
        return ViewHelper.getTranslationY(mHeadBar) == -mHeadBar.getHeight();
    }

    private boolean headBarIsShown() {
        return ViewHelper.getTranslationY(mHeadBar) == 0;
    }

    private boolean bottomBarIsHidden() {
        // The hidden position is a downward shift by getBottomHeight, which may be smaller than
        // the bottom bar view itself.
        return ViewHelper.getTranslationY(mBottomBar) == getBottomHeight();
    }

    private boolean bottomBarIsShown() {
        return ViewHelper.getTranslationY(mBottomBar) == 0;
    }

    private void hideHeadBar() {
        // This guard stops the animation from restarting when the bar already sits at its target.
        if (headBarIsHidden()) return;
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", -mHeadBar.getHeight());
        ObjectAnimator userNameBarAnim = ObjectAnimator.ofPropertyValuesHolder(mHeadBar, pvhY).setDuration(200);
        userNameBarAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The toolbar gets the document title only after the slide has finished.
                mToolbar.setTitle(mDocTitle);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        userNameBarAnim.start();
    }

    private void showHeadBar() {
        if (headBarIsShown()) return;
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", 0);
        ObjectAnimator userNameBarAnim = ObjectAnimator.ofPropertyValuesHolder(mHeadBar, pvhY).setDuration(200);
        userNameBarAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The title is cleared once the head bar is fully back in place.
                mToolbar.setTitle("");
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        userNameBarAnim.start();
    }

    private void hideBottomBar() {
        if (bottomBarIsHidden()) return;
        // The bar slides down by the measured height of its inner layout, taking 200 ms like the
        // head bar.
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", getBottomHeight());
        ObjectAnimator.ofPropertyValuesHolder(mBottomBar, pvhY).setDuration(200).start();
    }

    private void showBottomBar() {
        if (bottomBarIsShown()) return;
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", 0);
        ObjectAnimator.ofPropertyValuesHolder(mBottomBar, pvhY).setDuration(200).start();
    }

    /**
     * Moves the head bar, the bottom bar (in the opposite direction) and this WebView together,
     * from the head bar's current translation to yTranslation over 200 ms. It also resizes this
     * view's FrameLayout height, so the parent must be a FrameLayout.
     */
    private void moveToolbar(final float yTranslation) {
        if (yTranslation == ViewHelper.getTranslationY(mHeadBar)) {
            return;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        // Away from 0 the view gets the full content height; back at 0 it loses the top margin.
        // Example: content height 1800 and top margin 120 give 1800 for a translation of -120, and
        // 1680 for a translation of 0.
        layoutParams.height = yTranslation != 0 ? getScreenHeight() : getScreenHeight() - layoutParams.topMargin;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        }, yTranslation != 0 ? 0 : 200);

        ValueAnimator anim = ValueAnimator.ofFloat(ViewHelper.getTranslationY(mHeadBar), yTranslation).setDuration(200);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float translationY = (Float) animation.getAnimatedValue();
                ViewHelper.setTranslationY(mHeadBar, translationY);
                // The sign is negated, so the bottom bar moves down by the same amount the head
                // bar moves up.
                ViewHelper.setTranslationY(mBottomBar, -translationY);
                ViewHelper.setTranslationY(QuickReturnWithBottomBarWebView.this, translationY);
            }
        });
        anim.start();
    }

    private int getScreenHeight() {
        // The "screen" height is the height of the activity's content root, so setBottomBar must
        // have supplied the activity.
        return activity.findViewById(android.R.id.content).getHeight();
    }

    private int getBottomHeight() {
        // The lookup runs once and is cached. It takes the first direct LinearLayout child of the
        // bottom bar, or the bar itself if there is none. The cast needs mBottomBar to be a
        // ViewGroup, and later changes to its children are not seen.
        if (real == null) {
            ViewGroup group = (ViewGroup) mBottomBar;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = group.getChildAt(i);
                if (child instanceof LinearLayout) {
                    real = child;
                    break;
                }
            }
            if (real == null) {
                real = mBottomBar;
            }
        }
        return real.getHeight();
    }

    @Override
    public void setBottomBar(View bottomBar, Activity activity) {
        this.mBottomBar = bottomBar;
        this.activity = activity;
    }

    @Override
    public void setHeadBar(View headBar, Toolbar toolbar, TextView title, WizObject.WizDocument doc) {
        this.mHeadBar = headBar;
        this.mToolbar = toolbar;
        this.mTitle = title;
        // Only the title string is kept. It is read once at setup.
        this.mDocTitle = doc.title;
    }

    @Override
    public int getTitleHeight() {
        // This returns 0 until setHeadBar has been called.
        return mHeadBar != null ? mHeadBar.getHeight() : 0;
    }

    @Override
    public boolean isTitleBarShow() {
        return false;
    }

    @Override
    public boolean isPaddingBottom() {
        //是否设置了BottomBar 便于外部设置WebView是否摆放至Bar以上
        return mBottomBar != null;
    }

    @Override
    public int getVisibleContentScrollY() {
        return getScrollY();
    }

    @Override
    public WebView getContentWebView() {
        return this;
    }

    @Override
    public void setOriginalPosition(double offsetX, double offsetY) {
        // Scrolls through JavaScript, setting both body and documentElement scrollTop so the
        // position takes effect on whichever element the page scrolls. Doubles concatenate with a
        // decimal point, so an offset of 350 becomes "350.0" in the script.
        loadUrl("javascript:{document.body.scrollLeft=" + offsetX + "; document.body.scrollTop=" + offsetY + "; document.documentElement.scrollTop=" + offsetY + ";}");
        // Any nonzero vertical offset places the content away from the top, so both bars are
        // hidden right away.
        if (offsetY != 0) {
            hideBar();
        }
    }

    /**
     * Unlike hideHeadBar, this runs with no state check, and it sets the title at once rather than
     * when the animation ends.
     */
    private void hideBar() {
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", -mHeadBar.getHeight());
        ObjectAnimator.ofPropertyValuesHolder(mHeadBar, pvhY).setDuration(200).start();

        PropertyValuesHolder bottomPvhY = PropertyValuesHolder.ofFloat("translationY", getBottomHeight());
        ObjectAnimator.ofPropertyValuesHolder(mBottomBar, bottomPvhY).setDuration(200).start();
        mToolbar.setTitle(mDocTitle);
    }

    /**
     * This is the reverse of hideBar: both bars go back to translation 0 and the title is cleared
     * at once.
     */
    private void showBar() {
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", 0);
        ObjectAnimator.ofPropertyValuesHolder(mHeadBar, pvhY).setDuration(200).start();

        PropertyValuesHolder bottomPvhY = PropertyValuesHolder.ofFloat("translationY", 0);
        ObjectAnimator.ofPropertyValuesHolder(mBottomBar, bottomPvhY).setDuration(200).start();
        mToolbar.setTitle("");
    }
}
