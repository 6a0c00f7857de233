/*
 * Clipboard variant of the share screen. Two buttons request a public or a private link, and
 * doShare puts the single-line text from genShareText on the clipboard. A toast then says whether
 * a password was copied too.
 */
package cn.lormeza.note;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import cn.lormeza.sdk.api.WizObject;

public class ShareLinkForCopyActivity extends ShareLinkActivity {
	public static void start(Context ctx, String kbGuid, WizObject.WizDocument document) {
		Intent intent = getShareLinkBaseIntent(ShareLinkForCopyActivity.class,
				ctx, kbGuid, document);
		ctx.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_link_for_copy);
		setTitle(R.string.action_share_copy_link);
	}

	@Override
	protected void initCustom() {
		findViewById(R.id.share_link_copy_public).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						shareDocumentLink(false);
					}
				});

		findViewById(R.id.share_link_copy_private).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						shareDocumentLink(true);
					}
				});
		// Hidden because privacy comes from the button pressed, not from the checkbox.
		mPrivateSettingsView.setVisibility(View.GONE);
	}

	@Override
	protected void doShare(String shareLink, String simplePasswd,
			String inputText) {
		// Single line, so there is no title prefix. A public link copies as the bare URL.
		String shareText = genShareText(shareLink, simplePasswd, true);
		ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipboardManager.setText(shareText);
		if (!TextUtils.isEmpty(simplePasswd)) {
			Toast.makeText(this,
					getString(R.string.share_link_and_password_copied),
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, getString(R.string.share_link_copied),
					Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	protected String getInputText() {
		// There is no text box on this screen; doShare ignores the value.
		return "";
	}

}
