/*
 * List screen with two copy actions for a document, built from WizKeyValue rows whose ids are
 * string resource ids. The first action opens ShareLinkForCopyActivity for the same document, but
 * only when the database for mKbGuid is personal. The second fetches a web link from WizApiUrl2 in
 * the background and copies it to the clipboard. mDocument and mKbGuid come from the same extras
 * the share screens use and are read in init before super.init runs.
 */
package cn.lormeza.note;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import cn.lormeza.note.sdk.WizCommonAdapter;
import cn.lormeza.sdk.api.WizApiUrl2;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;

public class ShareLinkGroupCopyActivity extends WizBaseKeyValueActivity {
	private WizObject.WizDocument mDocument;
	private String mKbGuid;

	public static void start(Context ctx, String kbGuid, WizObject.WizDocument document) {
		// Uses the base share Intent so the extras match the keys read in init.
		Intent intent = ShareLinkActivity.getShareLinkBaseIntent(
				ShareLinkGroupCopyActivity.class, ctx, kbGuid, document);
		ctx.startActivity(intent);
	}

	@Override
	protected void init() {
		Intent intent = getIntent();
		mDocument = (WizObject.WizDocument) intent.getParcelableExtra("document");
		mKbGuid = intent.getStringExtra("kbGuid");
		super.init();
	}

	@Override
	protected WizCommonAdapter.WizKeyValue[] getElements() {
		// onItemClick switches on these same resource ids, taken from the row id cast to int.
		return new WizCommonAdapter.WizKeyValue[] {
				new WizCommonAdapter.WizKeyValue(R.string.copy_group_note_link,
						R.drawable.icon_copy_biz_link, getString(R.string.copy_group_note_link),
						getString(R.string.copy_group_note_link_hint), null,
						true),
				new WizCommonAdapter.WizKeyValue(R.string.copy_web_note_link,
						R.drawable.icon_copy_web_link, getString(R.string.copy_web_note_link),
						getString(R.string.copy_web_note_link_tip), null, true) };
	}

	private void copyGroupNoteLink() {
		WizDatabase db = WizDatabase.getDb(this,
				WizAccountSettings.getUserId(this), mKbGuid);
		// For a database that is not personal, the click does nothing and the list stays open with
		// no message.
		if (!db.isPersonalKb()) {
			return;
		}
		// Finishing takes this list off the back stack, so leaving the copy screen does not return
		// here.
		ShareLinkForCopyActivity.start(this, mKbGuid, mDocument);
		finish();
	}

	private void copyWebNoteLink() {
		WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, String>() {

			@Override
			public String work(WizAsyncAction.WizAsyncActionThread thread, Object aParam) throws Exception {
				return WizApiUrl2.getInstance().getNoteLink(mKbGuid,
						mDocument.guid);
			}

			@Override
			public void onEnd(Object aParam, String links) {
				// Only a non-empty link is copied and closes the screen. An empty result or an
				// exception leaves it open; an exception is logged and shown to the user.
				if (!TextUtils.isEmpty(links)) {
					ClipboardManager cm = (ClipboardManager) getApplicationContext()
							.getSystemService(Context.CLIPBOARD_SERVICE);
					// The clip has a null label and holds the link as plain text.
					ClipData clip = ClipData.newPlainText(null, links);
					cm.setPrimaryClip(clip);
					ToastUtil.showLongToast(ShareLinkGroupCopyActivity.this, R.string.share_link_copied);
					finish();
				}
			}

			@Override
			public void onException(Object aParam, Exception e) {
				Logger.printExceptionToFile(e);
				// Falls back to toString when the message is null or empty.
				ToastUtil.showLongToast(ShareLinkGroupCopyActivity.this,
						TextUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage());
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Any other id is ignored.
		switch ((int) id) {
		case R.string.copy_group_note_link:
			copyGroupNoteLink();
			break;
		case R.string.copy_web_note_link:
			copyWebNoteLink();
			break;
		}
	}

	/**
	 * The list has no footer or header.
	 */
	@Override
	protected View getFooterView() {
		return null;
	}

	@Override
	protected View getHeaderView() {
		return null;
	}

}
