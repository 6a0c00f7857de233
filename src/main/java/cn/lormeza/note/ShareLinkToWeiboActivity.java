/*
 * Shares a note link to Weibo as plain text. start builds the inherited base share intent for this
 * class and launches it, and the inherited share flow later calls doShare with the link, an
 * optional password and the user's text.
 */
package cn.lormeza.note;

import android.content.Context;
import android.content.Intent;

import cn.lormeza.note.sdk.ShareUtil;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.util.ToastUtil;

public class ShareLinkToWeiboActivity extends ShareLinkForAppActivity {

    public static void start(Context context, String url, WizObject.WizDocument document) {
        Intent intent = getShareLinkBaseIntent(ShareLinkToWeiboActivity.class, context, url, document);
        context.startActivity(intent);
    }

    @Override
    protected String getInitialShareContent() {
        return mDocument.title;
    }

    @Override
    protected void doShare(String link, String pwd, String content) {
        // A non-empty password stops the share with a toast, so only links without a password are
        // posted.
        if (pwd != null && pwd.length() > 0) {
            ToastUtil.showShortToast(mActivity, "Can't set password for weibo");
            return;
        }
        if (content == null) {
            content = "";
        }
        // Null content becomes empty first, so the message is the user text, a space, the link,
        // then a fixed tag.
        content += " " + link + " (分享自#为知笔记#)";
        new ShareUtil(this)
                .messageTitle(mDocument.title)
                .messageDesc(content)
                .messageThumb(mThumbBitmap)
                .shareText2Weibo();
    }

    @Override
    protected boolean isSharingPrivateSettingVisible() {
        return false;
    }
}
