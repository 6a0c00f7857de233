/*
 * Shows a note's details on phone layouts inside a quick-return web view, which wraps the real
 * WebView and manages a head bar and a bottom bar around it. getWebView does the wiring: it finds
 * the wrapper in the activity, attaches the head bar, fills the bottom-bar counters with " - "
 * placeholders, and caches the inner WebView and its scale. getScrollY, moveTop,
 * onDocumentLoadFinished and the padding callbacks all use the wrapper or the scale, so getWebView
 * must run first. After a load, script injected through javascript: URLs calls
 * window.WizNote.getBodyPaddingBottom and getBodyPaddingTop, whose names match the two
 * @JavascriptInterface methods here. Those calls give the document extra margin so the bars do not
 * cover its content. setupHeaders later replaces the placeholders with the word count, file size
 * and note path.
 */
package cn.lormeza.note.fragment;

import android.app.Activity;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import cn.lormeza.custom.webview.quickreturn.QuickReturnWithBottomBarWebViewInterface;
import cn.lormeza.note.R;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.exception.ExternalStorageNotAvailableException;
import cn.lormeza.sdk.util.UnitUtil;

public class ViewNoteDetailsForPhoneFragment extends ViewNoteDetailsBaseFragment {

    /**
     * Assigned only in getWebView and null before that call; every override that touches the bars
     * relies on it.
     */
    private QuickReturnWithBottomBarWebViewInterface mQuickReturnWebView;
    private WebView mWebView;
    /**
     * Zoom factor read once in getWebView. Bar heights in screen pixels are divided by it to get
     * CSS pixels, so later zoom changes are not reflected.
     */
    private float mScale;

    /**
     * Returns without touching any view if the fragment is detached. The counters show " - " until
     * setupHeaders supplies real values.
     */
    private void initWebView(QuickReturnWithBottomBarWebViewInterface webView) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        webView.setBottomBar(activity.findViewById(R.id.view_note_bottom_bar), getActivity());
        ((TextView) mActivity.findViewById(R.id.noteWordCount)).setText(getString(R.string.note_word_count, " - "));
        ((TextView) mActivity.findViewById(R.id.noteFileSize)).setText(getString(R.string.note_file_size, " - "));
    }

    /** 显示的文档内容 Body 底部增加间距，防止被 BottomBar 挡住 */
    private void setBottomPadding() {
        /** 获取当前的 Padding，是为了和现有的 Padding 值相加后达到最终的 Padding，否则会把文档原始设置好的 Padding 覆盖 */
        mWebView.loadUrl("javascript:" +
                "{var headNode = document.getElementsByTagName('head')[0];" +
                "var styleNode = document.createElement('style');" +
                "headNode.appendChild(styleNode);" +
                "styleNode.id='bottom_padding_css';" +
                "styleNode.type='text/css';" +
                "var beName = 'body';" +
                "var be = document.querySelector('body');" +
                "if (!be) {be = document.querySelector('frameset'); beName='frameset';}" +
                "var currentPaddingBottom = be ? parseInt(window.getComputedStyle(be).marginBottom) : 0;" +
                "var finalPaddingBottom = window.WizNote.getBodyPaddingBottom(currentPaddingBottom);" +
                "var cssContent = document.createTextNode(beName + '{ margin-bottom: ' + finalPaddingBottom + 'px !important}');" +
                "styleNode.appendChild(cssContent);" +
                "}");
        // Mirrors the bottom script for the top edge, in its own style node. It falls back to a
        // frameset when there is no body and reads the computed margin-top. It asks native code
        // for the final value and appends a rule marked !important so it beats the document's own
        // rule.
        mWebView.loadUrl("javascript:" +
                "{var headNode = document.getElementsByTagName('head')[0];" +
                "var styleNode = document.createElement('style');" +
                " headNode.appendChild(styleNode);" +
                "styleNode.id='top_padding_css';" +
                "styleNode.type='text/css';" +
                "var beName = 'body';" +
                "var be = document.querySelector('body');" +
                "if (!be) {be = document.querySelector('frameset'); beName='frameset';}" +
                "var currentPaddingTop = be ? parseInt(window.getComputedStyle(be).marginTop) : 0;" +
                "var finalPaddingTop = window.WizNote.getBodyPaddingTop(currentPaddingTop);" +
                "var cssContentTop = document.createTextNode(beName + '{ margin-top: ' + finalPaddingTop + 'px !important}');" +
                "styleNode.appendChild(cssContentTop);" +
                "}");
    }


    /**
     * Adds the bottom bar's height, converted from screen pixels to CSS pixels, to the document's
     * existing margin. The result is truncated by the int cast. Example: bar 120 px, scale 3.0,
     * current 8 gives 8 + 40 = 48.
     */
    @JavascriptInterface
    public int getBodyPaddingBottom(int currentPadding) {
        return (int) (currentPadding + getActivity().findViewById(R.id.view_note_bottom_bar).getHeight() / mScale);
    }

    /**
     * Same sum as the bottom case, but using the title height reported by the wrapper. Example:
     * title 150 px, scale 2.5, current 0 gives 60.
     */
    @JavascriptInterface
    public int getBodyPaddingTop(int currentPadding) {
        Log.e("bug", "" + currentPadding);
        return (int) (currentPadding + mQuickReturnWebView.getTitleHeight() / mScale);
    }

    /**
     * Uses the visible-content offset reported by the wrapper rather than the inner WebView's raw
     * scroll.
     */
    @Override
    protected int getScrollY() {
        return mQuickReturnWebView.getVisibleContentScrollY();
    }

    /**
     * The order matters: the head bar is attached before initWebView, and the scale is read only
     * after the inner WebView is unwrapped. Unlike initWebView, there is no detached-activity
     * check here.
     */
    @Override
    protected WebView getWebView() {
        final Activity activity = getActivity();
        mQuickReturnWebView = (QuickReturnWithBottomBarWebViewInterface) activity.findViewById(R.id.webViewDocument);
        View v = activity.findViewById(R.id.view_note_action_title_layout);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        TextView title = (TextView) activity.findViewById(R.id.view_note_action_title);
        mQuickReturnWebView.setHeadBar(v, toolbar, title, mDocument);
        initWebView(mQuickReturnWebView);
        mWebView = mQuickReturnWebView.getContentWebView();
        mScale = mWebView.getScale();
        return mWebView;
    }

    @Override
    protected void hideFavorIcon() {
        getActivity().findViewById(R.id.view_note_action_favor_layout).setVisibility(View.GONE);
    }

    @Override
    protected void hideShareIcon() {
        getActivity().findViewById(R.id.view_note_action_share).setVisibility(View.GONE);
    }

    @Override
    protected void initAllAction() {
        super.initAllAction();
        setAllViewClickListener((LinearLayout) getActivity().findViewById(R.id.view_note_bottom_bar_container));
    }

    /**
     * Resets the wrapper to the origin, the same call used with saved read progress after a load.
     */
    @Override
    protected void moveTop() {
        mQuickReturnWebView.setOriginalPosition(0.0, 0.0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The font-size and pure-reading items share order 0, while "more" uses 1, so it sorts
        // after them. All three are always shown.
        menu.add(0, R.id.view_note_action_font_size, 0, "word").setIcon(WizLocalMisc.getResourceIdByAttr(getActivity(), R.attr.iconActionFontSizeNormal, R.drawable.icon_font_size_normal)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, R.id.view_note_action_pure, 0, "word").setIcon(WizLocalMisc.getResourceIdByAttr(getActivity(), R.attr.iconActionPureReadingOff, R.drawable.pure_readding_off)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, R.id.view_note_action_more, 1, "more").setIcon(WizLocalMisc.getResourceIdByAttr(getActivity(), R.attr.iconActionOverFlow, R.drawable.icon_action_overflow)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Runs after the three items exist, so it can update them.
        updateOptionsMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_view_note_details_for_phone, container, false);
    }

    /**
     * Both margin scripts run only when the wrapper asks for bottom padding. Afterwards the saved
     * read progress (x, y) is restored.
     */
    @Override
    protected void onDocumentLoadFinished() {
        if (mQuickReturnWebView.isPaddingBottom()) {
            setBottomPadding();
        }
        mQuickReturnWebView.setOriginalPosition(mDocument.readProgressX, mDocument.readProgressY);
    }

    @Override
    protected void refreshCommentCountIcon(int countNum) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        ImageView commentView = (ImageView) activity.findViewById(R.id.view_note_action_comment);
        // A helper picks the bottom-bar drawable for the given comment count.
        commentView.setImageResource(WizLocalMisc.getCommentNumDrawableResIdForBottombar(countNum));
    }

    @Override
    protected void refreshRemindIcon(boolean expired) {
        if (getActivity() == null) {
            return;
        }
        int remindIconResId = expired ? R.drawable.icon_action_view_note_remind_expired_phone : R.drawable.icon_action_view_note_remind_phone;
        ((ImageView) getActivity().findViewById(R.id.view_note_action_remind)).setImageResource(remindIconResId);
    }

    /**
     * Forces the favor layout and icon visible, which undoes hideFavorIcon. A count of 0 hides the
     * number label; for example, 5 shows the label as "5".
     */
    @Override
    protected void setFavorIcon(boolean isFavored, int favorCount) {
        getActivity().findViewById(R.id.view_note_action_favor_layout).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.view_note_action_favor).setVisibility(View.VISIBLE);
        int favorResId = isFavored ? R.drawable.view_note_action_fav_yes : R.drawable.view_note_action_fav_no;
        ((ImageView) getActivity().findViewById(R.id.view_note_action_favor)).setImageResource(favorResId);
        if (favorCount == 0) {
            getActivity().findViewById(R.id.view_note_action_favor_count).setVisibility(View.GONE);
        } else {
            getActivity().findViewById(R.id.view_note_action_favor_count).setVisibility(View.VISIBLE);
            ((TextView) getActivity().findViewById(R.id.view_note_action_favor_count)).setText(String.valueOf(favorCount));
        }
    }

    @Override
    protected void setTitle(String title) {
        // Only delegates to the base class.
        super.setTitle(title);
    }

    /**
     * Replaces the " - " placeholders set in initWebView with the given word count and the size of
     * the note's ziw file.
     */
    @Override
    protected void setupHeaders(int wordCount) {
        ((TextView) mActivity.findViewById(R.id.noteWordCount)).setText(getString(R.string.note_word_count, Integer.toString(wordCount)));

        String fileSizeText;
        try {
            File ziwFile = mDocument.getZiwFile(mActivity, mDb.getUserId());
            fileSizeText = UnitUtil.getBestFormattedSpaceSizeStr(ziwFile.length(), 2);
        } catch (RuntimeException e) {
            e.printStackTrace();
            fileSizeText = "error";
        }
        ((TextView) mActivity.findViewById(R.id.noteFileSize)).setText(getString(R.string.note_file_size, fileSizeText));
        String location = mDocument.getLocationString(mDb);
        String groupString = WizLocalMisc.getDocumentGroupString(mDb, mActivity);
        // The group string and the location are joined with no separator.
        String result = groupString + location;
        ((TextView) mActivity.findViewById(R.id.notePath)).setText(result);
        // Tapping the title layout is routed to the fragment's own click handling.
        mActivity.findViewById(R.id.view_note_real_title_layout).setOnClickListener(this);
    }
}
