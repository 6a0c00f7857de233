/*
 * Share screen for the moments target. doShare sends the link through ShareUtil.shareLink2Moments,
 * with the edited text as both title and description and mThumbBitmap as the image.
 */
package cn.lormeza.note;

import android.content.Context;
import android.content.Intent;

import cn.lormeza.note.sdk.ShareUtil;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.util.ToastUtil;

public class ShareLinkToMomentsActivity extends ShareLinkForAppActivity {
	public static void start(Context ctx, String kbGuid, WizObject.WizDocument document) {
		Intent intent = getShareLinkBaseIntent(
				ShareLinkToMomentsActivity.class, ctx, kbGuid, document);
		ctx.startActivity(intent);
	}

	@Override
	protected void doShare(String shareLink, String simplePasswd,
			String inputText) {
		// The private box is hidden here, so simplePasswd is normally null. A non-null one stops
		// with a toast, though the screen still finishes after doShare returns.
		if (simplePasswd != null && simplePasswd.length() > 0) {
			// share to Wechat moments can't depend on password
			ToastUtil.showShortToast(mActivity, "Can't set password for Wechat moments");
			return;
		}

		ShareUtil shareUtil = new ShareUtil(this);
		shareUtil.messageLink(shareLink).messageTitle(inputText)
				.messageDesc(inputText).messageThumb(mThumbBitmap)
				.shareLink2Moments();
	}

	@Override
	protected boolean isSharingPrivateSettingVisible() {
		// False makes initCustom hide and uncheck the private box.
		return false;
	}
}
