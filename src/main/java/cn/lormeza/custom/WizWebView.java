/*
 * A WebView with fixed settings that slides an optional header and footer in or out on vertical
 * swipes, loads URLs on the main thread, runs script snippets wrapped in error reporting, and
 * holds a few flags and the last activity result for callers. dispatchTouchEvent records the down
 * point, and on release dispatchUp chooses translateUp or translateDown, which isTranslatedDown
 * keeps alternating. load records the last file or http URL, which getUrl returns and which
 * suppresses a repeated load of the same address.
 */
package cn.lormeza.custom;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.lormeza.sdk.util.Logger;

public class WizWebView extends WebView {
    public WizWebView(Context context) {
        super(context);
        initSettings();
    }

    public WizWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings();
    }

    public WizWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSettings();
    }

    private void initSettings() {
        // false clears only the in-memory cache, not files on disk; with LOAD_NO_CACHE below,
        // pages are not served from the cache.
        clearCache(false);

        // hide OverScrollMode glow
        setOverScrollMode(OVER_SCROLL_NEVER);

        final WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        settings.setAppCacheEnabled(false);
        settings.setGeolocationEnabled(false);
        settings.setAllowContentAccess(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // pauseTimers and resumeTimers act on the JavaScript timers of every WebView in the
        // process, not just this one.
        pauseTimers();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeTimers();
    }

    private float mDownX;
    private float mDownY;
    private View mHeader;
    private View mFooter;
    /**
     * Starts true because setHeader shifts the web view down by the header height, which is the
     * shown state.
     */
    private boolean isTranslatedDown = true;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While paused, swipe detection is skipped, but the event still reaches the WebView.
        if(!pause) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                mDownX = ev.getX();
                mDownY = ev.getY();
            }
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                dispatchUp(ev);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void dispatchUp(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Only a mostly vertical gesture longer than the touch slop counts: going from y=400 to
        // y=300 with 20 px of horizontal drift is vertical, and once its 100 px exceed the slop,
        // translateUp runs. Taps and horizontal scrolls leave the bars alone.
        boolean isVertical = Math.abs(y - mDownY) > Math.abs(x - mDownX);
        final ViewConfiguration conf = ViewConfiguration.get(getContext());
        boolean isMoved = Math.abs(y - mDownY) > conf.getScaledTouchSlop();
        if (isVertical && isMoved) {
            if (y > mDownY) {
                translateDown();
            } else {
                translateUp();
            }
        }
    }

    public void translateUp() {
        if (isTranslatedDown) {
            isTranslatedDown = false;
            // The web view moves from header height to 0 while the header slides up and the footer
            // down by their own heights, hiding both; translateDown plays the reverse. Heights
            // come from getHeight, so the bars must be laid out first or the moves are 0.
            translateWebView(getHeaderHeight(), 0);
            translateHeader(0, -getHeaderHeight());
            translateFooter(0, getFooterHeight());
        }
    }

    private void translateDown() {
        if (!isTranslatedDown) {
            isTranslatedDown = !isTranslatedDown;
            translateWebView(0, getHeaderHeight());
            translateHeader(-getHeaderHeight(), 0);
            translateFooter(getFooterHeight(), 0);
        }
    }
    
    private void translateHeader(float from, float to) {
        if(mHeader == null) return;

        ObjectAnimator headerAnimR = ObjectAnimator.ofFloat(mHeader, "translationY", from, to);
        headerAnimR.setDuration(300L);
        headerAnimR.start();
    }

    private void translateWebView(float from, float to) {
        ObjectAnimator translationWebViewAnimR = ObjectAnimator.ofFloat(this, "translationY", from, to);
        translationWebViewAnimR.setDuration(300L);
        translationWebViewAnimR.start();
    }

    private void translateFooter(float from, float to) {
        if(mFooter == null) return;

        ObjectAnimator footerAnimR = ObjectAnimator.ofFloat(mFooter, "translationY", from, to);
        footerAnimR.setDuration(300L);
        footerAnimR.start();
    }

    public void setHeader(View header) {
        mHeader = header;
        // measure(0, 0) passes UNSPECIFIED specs, giving the header's natural height before
        // layout, when getHeight would still be 0.
        mHeader.measure(0, 0);
        float transY = mHeader.getMeasuredHeight();
        setTranslationY(transY);
    }

    private int getHeaderHeight() {
        if(mHeader == null) return 0;
        return mHeader.getHeight();
    }

    private float getHeaderTranslationY() {
        if(mHeader == null) return 0;
        return mHeader.getTranslationY();
    }

    public void setFooter(View footer) {
        mFooter = footer;
    }

    private int getFooterHeight() {
        if(mFooter == null) return 0;
        return mFooter.getHeight();
    }

    private float getFooterTranslationY() {
        if(mFooter == null) return 0;
        return mFooter.getTranslationY();
    }

    public void exeJsMethod(final String methodStr) {
        // The snippet runs inside a try/catch. On error it logs to the console and, if the page
        // defines window.WizNote.onJsException, passes it the message joined by '___' to a Base64
        // string of the Java stack taken here, which identifies the Java caller. NO_WRAP keeps
        // that Base64 on one line inside the quoted JS string.
        final String str = String.format(
                "javascript:(function() {\n" +
                "  try {\n" +
                "    %s\n" +
                "  } catch (err) {\n" +
                "    console.error(err);\n" +
                "    if (window.WizNote && window.WizNote.onJsException)" +
                "      window.WizNote.onJsException(err.message + '___' + '%s')\n" +
                "  }\n" +
                "})();", methodStr, Base64.encodeToString(Logger.getExceptionStr(new Exception()).getBytes(), Base64.NO_WRAP));
        load(str);
    }

    private Handler handler = new Handler(Looper.getMainLooper());
    private String currentUrl;
    @Override
    public String getUrl() {
        return currentUrl;
    }

    public void load(final String url) {
        // Skips a URL equal to the last recorded one; javascript: URLs are never recorded, so the
        // same snippet can run again.
        if (TextUtils.equals(url, getUrl())) {
            return;
        }
        if (url.startsWith("file") || url.startsWith("http")) {
            currentUrl = url;
        }
        // Posting to the main looper lets load be called from any thread; loadUrl runs later,
        // after this method returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadUrl(url);
            }
        });
    }

    @Override
    public void reload() {
        // Clears the initial flag before reloading, so callers see the page as not set up until
        // they set the flag again.
        setInitial(false);
        super.reload();
    }

    private float wizScale = 1f;

    public void setWizScale(float wizScale) {
        this.wizScale = wizScale;
    }

    public float getWizScale() {
        return wizScale;
    }

    private boolean pause = false;

    public void setPauseTouchListener(boolean pause) {
        this.pause = pause;
    }

    public void hide() {
        setVisibility(INVISIBLE);
    }

    public void show() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(300L);
        startAnimation(alphaAnimation);
        setVisibility(VISIBLE);
    }

    @Override
    public void destroy() {
        removeAllViews();
        super.destroy();
    }

    /**
     * volatile, so a value set on one thread is seen on others.
     */
    private volatile boolean initial = false;

    public void setInitial(boolean initial) {
        this.initial = initial;
    }

    public boolean isInitial() {
        return initial;
    }

    private ActivityResult activityResult;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each result replaces the previous one and stays until destroyActivityResult clears it.
        activityResult = new ActivityResult(requestCode, resultCode, data);
    }

    public ActivityResult getActivityResult() {
        return activityResult;
    }

    public void destroyActivityResult()  {
        activityResult = null;
    }

    public static class ActivityResult {
        public int requestCode;
        public int resultCode;
        public Intent data;

        public ActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }
}
