/*
 * Share screen that sends the link through ShareUtil.shareLink2WeChat. It is the only one of these
 * app targets that keeps the private checkbox visible.
 */
package cn.lormeza.note;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.lormeza.note.sdk.ShareUtil;
import cn.lormeza.sdk.api.WizObject;

/**
 * 分享给微信
 */
public class ShareLinkToWeChatActivity extends ShareLinkForAppActivity {
	public static void start(Context ctx, String kbGuid, WizObject.WizDocument document) {
		Intent intent = getShareLinkBaseIntent(ShareLinkToWeChatActivity.class,
				ctx, kbGuid, document);
		ctx.startActivity(intent);
	}

	@Override
	protected void doShare(String shareLink, String simplePasswd,
			String inputText) {
		String description = inputText;
		// With a password, the description becomes the share_link_password text, the password, a
		// space, then the input text. For example, 1234 comes before what the user typed.
		if (!TextUtils.isEmpty(simplePasswd)) {
			description = getString(R.string.share_link_password)
					+ simplePasswd + " " + inputText;
		}

		ShareUtil shareUtil = new ShareUtil(this);
		// The title is always the document title; the edited text goes only into the description.
		shareUtil.messageTitle(mDocument.title).messageDesc(description)
				.messageLink(shareLink).messageThumb(mThumbBitmap)
				.shareLink2WeChat();
	}

	@Override
	protected boolean isSharingPrivateSettingVisible() {
		// True keeps the checkbox visible, so a password can be added.
		return true;
	}
}
