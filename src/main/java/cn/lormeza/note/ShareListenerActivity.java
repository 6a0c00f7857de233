/*
 * Receives text shared from other apps and decides where it goes. If no default user is set, it
 * logs out instead. If the shared extra is a String and getRealURLByWizRule picks a URL from it,
 * the URL and a title go to URL2WizAction for saving on the server, and the activity finishes at
 * once. Any other text goes to the edit-document share flow. The server task's callbacks only show
 * toasts for start, success, local save and the different failures.
 */
package cn.lormeza.note;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.lormeza.note.sdk.LaunchEditDocumentHelper;
import cn.lormeza.note.sdk.LoginHelper;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.api.URL2WizAction;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.HTMLUtil;
import cn.lormeza.sdk.util.ToastUtil;

import java.util.List;

/**
 * 分享监视器,主要是用于监视分享事件.
 * 
 * 如果没有登录,则退出登录
 * 
 * 如果分享的网址符合规则,则用服务器保存的方式保存到为知笔记服务器
 *
 */

public class ShareListenerActivity extends WizBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the login check, so it is in effect whether the activity logs out or
        // dispatches.
        WizSystemSettings.setStopPasswordProtection(this, true);
        String userId = WizSystemSettings.getDefaultUserId(this);
        // With no default user id, only logout runs; nothing is dispatched from this screen.
        if (TextUtils.isEmpty(userId)) {
            LoginHelper.logout();
        } else
            dispatch();
    }

    private void dispatch() {
        Intent intent = getIntent();
        CharSequence url = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        // getCharSequenceExtra may return styled text that is not a String; only a plain String
        // goes through the URL rules, and anything else falls through to startShare.
        if (url instanceof String) {
            String destUrl = getRealURLByWizRule(url.toString());
            if (!TextUtils.isEmpty(destUrl)) {
                String title = getTitle(intent);
                saveHtmlByServer(title, destUrl);
                // finish runs right after the server task is started, so the task's toasts appear
                // after this screen has closed.
                finish();
                return;
            }
        }
        // Reached when the extra is not a String or no URL was chosen, so the full intent goes to
        // the normal share-to-note flow.
        LaunchEditDocumentHelper.startShare(this, intent);
    }

    /**
     * Returns the URL to save on the server, or null to let the caller open the editor instead.
     * Null comes back for the account held in myzakerEmail, for text with no URL, and for the
     * cases below.
     */
    private String getRealURLByWizRule(String text) {
        String myzakerEmail = "anonymous@lormeza.cn";
        String defaultEmail = WizSystemSettings.getDefaultUserId(this);
        if (TextUtils.equals(defaultEmail, myzakerEmail)) {
            return null;
        }
        List<String> urls = HTMLUtil.getUrlsByString(text);
        int count = urls.size();
        if (count > 0) {
            String url = urls.get(0);
            String shareByUC = "——来自@UC浏览器";
            // Text carrying the shareByUC marker only counts when it also starts with the
            // startwith prefix, and then the first URL is used; otherwise null.
            if (text.contains(shareByUC)) {
                String startwith = "分享网页:";
                if (text.startsWith(startwith)) {
                    return url;
                }
                return null;
            }

            // The last URL is checked for the host literal, because for that source the link to
            // save comes last; with one URL, first and last are the same.
            int lastIndex = count - 1;
            url = urls.get(lastIndex);
            if (url.contains("http://daily.zhihu.com")) {
                return url;
            }

            // A first URL containing ".apk" returns null, so a text such as "get it at x/app.apk"
            // goes to the editor, not to the server.
            if (urls.get(0).contains(".apk")) {
                return null;
            }
            // In every other case the first URL found in the text is used.
            url = urls.get(0);
            return url;
        }

        return null;
    }

    private String getTitle(Intent intent) {
        String tmp = WizLocalMisc.getTitleFromShareIntent(intent);

        // A null or whitespace-only title is replaced by the new_share_note string; either way the
        // result is trimmed.
        if (tmp == null || TextUtils.isEmpty(tmp.trim())) {
            tmp = getString(R.string.new_share_note);
        }

        return tmp.trim();
    }

    /**
     * Saves the URL through the server into the default directory under the given title; the
     * anonymous task below only reports progress with toasts.
     */
    private void saveHtmlByServer(String title, String url) {
        URL2WizAction.start(this, url,
                WizSystemSettings.getDefaultDirectory(this), title,
                new URL2WizAction.URL2WizWithCheckTask() {
                    @Override
                    public void onBegin() {
                        ToastUtil.showShortToast(
                                ShareListenerActivity.this, getString(
                                        R.string.prompt_saving_content_by_server,
                                        WizLocalMisc.getAppName()));
                    }

                    @Override
                    public void onSuccess(String docGuid, String kbGuid) {
                        // A non-empty docGuid is shown in the success toast; an empty one gets a
                        // toast naming the default directory by its display name instead.
                        if (!TextUtils.isEmpty(docGuid)) {
                            ToastUtil.showShortToast(ShareListenerActivity.this,
                                    R.string.prompt_save_content_by_server_success,
                                    docGuid,
                                    WizLocalMisc.getAppName());
                        } else {
                            String defDir = WizSystemSettings.getDefaultDirectory(ShareListenerActivity.this);
                            String dirName = new WizObject.WizLocation(defDir).getDisplayName();
                            ToastUtil.showShortToast(ShareListenerActivity.this,
                                    getString(
                                            R.string.prompt_save_content_by_local,
                                            dirName,
                                            WizLocalMisc.getAppName()));
                        }
                    }

                    @Override
                    public void onFailed(String docGuid, String kbGuid, Exception e) {
                        // A missing personal-collector account gets its own long toast, sent
                        // through the application context, and returns before the generic failure
                        // toasts.
                        if (e instanceof URL2WizAction.NoMyWizException) {
                            ToastUtil.showLongToastInThread(
                                    ShareListenerActivity.this.getApplicationContext(),
                                    R.string.tip_private_collector_mywiz);
                            return;
                        }
                        // The generic failure toast includes docGuid when there is one; otherwise
                        // a plain exception message is shown.
                        if (!TextUtils.isEmpty(docGuid)) {
                            ToastUtil.showShortToast(ShareListenerActivity.this,
                                    R.string.prompt_save_content_by_server_failed,
                                    docGuid);
                        } else {
                            ToastUtil.showShortToast(ShareListenerActivity.this,
                                    R.string.prompt_save_content_by_server_exception);
                        }
                    }

                });
    }
}
