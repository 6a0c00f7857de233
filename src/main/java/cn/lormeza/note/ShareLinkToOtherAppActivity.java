/*
 * Share screen for a chosen app. start stores the ResolveInfo in the Intent, and doShare sends the
 * full share text, with its title prefix, to that app through SystemAppUtil.startSendTextActivity.
 */
package cn.lormeza.note;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.util.SystemAppUtil;

public class ShareLinkToOtherAppActivity extends ShareLinkForAppActivity {
	public static void start(Context ctx, String kbGuid, WizObject.WizDocument document, ResolveInfo info) {
		Intent intent = getShareLinkBaseIntent(ShareLinkToOtherAppActivity.class, ctx, kbGuid,
				document);
		intent.putExtra("resolveInfo", info);
		ctx.startActivity(intent);
	}

	@Override
	protected void doShare(String shareLink, String simplePasswd,
			String shareText) {
		// Read back under the same key that start wrote.
		ResolveInfo info = (ResolveInfo) getIntent().getParcelableExtra("resolveInfo");
		String formattedText = genShareText(shareLink, simplePasswd, false);
		// The shareText argument is not used; the text sent is built by genShareText.
		SystemAppUtil.startSendTextActivity(this,
				getString(R.string.share_suffix, WizLocalMisc.getAppName()),
				mDocument.title,
				formattedText,
				info);
	}

	@Override
	protected boolean isSharingPrivateSettingVisible() {
		// False hides the private box, so links sent here are public.
		return false;
	}
}
