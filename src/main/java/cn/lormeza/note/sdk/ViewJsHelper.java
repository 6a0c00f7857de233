/*
 * Exposes methods to JavaScript running in a WebView and passes each call unchanged to a
 * host-supplied ViewJsInterface, handing its return value back to the page where there is one.
 * Beyond the references given to the constructor it holds no state, so all behavior lives in the
 * callback implementation. A private helper sends script the other way by loading a javascript:
 * URL into the same WebView.
 */
package cn.lormeza.note.sdk;

import android.app.Activity;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class ViewJsHelper {

    /**
     * Callback contract the host implements; each method has a bridged method of the same name
     * here, and returned strings or booleans reach page script directly.
     */
    public interface ViewJsInterface {
        void onJsLoadFinish(String args);
        void onClickImg(String guid, String clickedImageSrc);

        void onReceiveTagsNameAndBody(String tagNameInfo,String sortedDocsGuids);

        void clearBaseTags(String value);

        void onSaveErr();

        String getDocHtml();

        void setDocHtml(String doc, String html);

        void saveFakeCookie(String value);

        void prepareCookie();

        String getUserGuid();

        void onWizTodoReadCheckedClose();

        void startInfo(String name);

        void  onTodoImageClicked();

        boolean hasPermission();

        boolean isPersonalDocument();

        String getUserAlias();

        String getUserAvatarFileName(String userInfoGuid);

        void checkDocLock();
    }



    private Activity mActivity;
    private ViewJsInterface mInterface;
    private WebView mWebView;
    private Handler mHandler;

    /**
     * Each bridged method dereferences mInterface, so it must be non-null before the page calls
     * into this object.
     */
    public ViewJsHelper(Activity activity, ViewJsInterface dInterface,  WebView webView, Handler handler) {
        mActivity = activity;
        mInterface = dInterface;
        mWebView = webView;
        mHandler = handler;
    }


    /**
     * WebView runs annotated methods on its own bridge thread rather than the UI thread, so
     * implementations must switch to the main thread before touching views.
     */
    @JavascriptInterface
    public void onJsLoadFinish(String args) {
         mInterface.onJsLoadFinish(args);
    }

    @JavascriptInterface
    public void onClickImg(String guid, String clickedImageSrc) {
           mInterface.onClickImg(guid, clickedImageSrc);
    }

    @JavascriptInterface
    public void onReceiveTagsNameAndBody(String guid, String title) {
           mInterface.onReceiveTagsNameAndBody(guid, title);
    }

    @JavascriptInterface
    public void clearBaseTags(String value) {
           mInterface.clearBaseTags(value);
    }

    @JavascriptInterface
    public void onSaveErr() {
          mInterface.onSaveErr();
    }

    @JavascriptInterface
    public String getDocHtml() {
        return  mInterface.getDocHtml();
    }

    @JavascriptInterface
    public void setDocHtml(String doc, String html) {
         mInterface.setDocHtml(doc, html);
    }

    @JavascriptInterface
    public void saveFakeCookie(String value) {
          mInterface.saveFakeCookie(value);
    }

    @JavascriptInterface
    public void prepareCookie() {
           mInterface.prepareCookie();
    }

    @JavascriptInterface
    public String getUserGuid() {
        return mInterface.getUserGuid();
    }

    @JavascriptInterface
    public void onWizTodoReadCheckedClose() {
         mInterface.onWizTodoReadCheckedClose();
    }

    @JavascriptInterface
    public void startInfo(String name) {
          mInterface.startInfo(name);
    }

    @JavascriptInterface
    public  void onTodoImageClicked(){
          mInterface.onTodoImageClicked();
    }

    @JavascriptInterface
    public boolean hasPermission() {
        return mInterface.hasPermission();
    }

    @JavascriptInterface
    public boolean isPersonalDocument() {
        return mInterface.isPersonalDocument();
    }

    @JavascriptInterface
    public String getUserAlias() {
        return mInterface.getUserAlias();
    }

    @JavascriptInterface
    public String getUserAvatarFileName(String userInfoGuid) {
        return mInterface.getUserAvatarFileName(userInfoGuid);
    }

    @JavascriptInterface
    public void checkDocLock() {
          mInterface.checkDocLock();
    }


    /**
     * Wraps the snippet in an immediately invoked function, so "a();b()" loads as
     * javascript:(function(){a();b()})() and its local variables stay out of the page's global
     * scope.
     */
    private void exeJsMethod(String method) {
        loadUrl("javascript:(function(){" + method + "})()");
    }

    /**
     * WebView methods should be called on the thread that created the WebView.
     */
    private void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

}
