package cn.lormeza.custom.webview.quickreturn;

import android.app.Activity;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.lormeza.sdk.api.WizObject;

/**
 * Used to set the appropriate padding of QuickReturnWithBottomBar WebView
 * And also to specify views for bottom bar.
 *
 */

public interface QuickReturnWithBottomBarWebViewInterface {

    /**
     * 获取手机TitleBar的高度
     *
     * @return TitleBar的高度
     */
    int getTitleHeight();

    /**
     * @return WebView component of interface
     */
    WebView getContentWebView();

    /**
     * TitleBar已展示?
     */
    boolean isTitleBarShow();

    /**
     * 是否设置了BottomBar?
     *
     * @return true for 已设置
     */
    boolean isPaddingBottom();

    /**
     * 请返回当前WebView的滚动Y坐标
     *
     * @return ScrollY
     */
    int getVisibleContentScrollY();

    /**
     * 指定外部BottomBar的视图
     *
     * @param bottomBar BottomBar View
     * @param activity  Activity
     */
    void setBottomBar(View bottomBar, Activity activity);
    
    /**
     * 指定外部TitleBar的视图
     *
     * @param headBarView      手机顶部的bar
     * @param toolbar   ToolBar
     * @param title     Title
     * @param doc       当前文档
     */
    void setHeadBar(View headBarView, Toolbar toolbar, TextView title, WizObject.WizDocument doc);

    /**
     * Same signature as View.getScrollY, so a WebView implementation satisfies it without
     * overriding.
     */
    int getScrollY();

    /**
     * Scrolls the loaded page to the given offsets through script. The offsets are page
     * coordinates, not view translations.
     */
    void setOriginalPosition(double offsetX, double offsetY);
}
