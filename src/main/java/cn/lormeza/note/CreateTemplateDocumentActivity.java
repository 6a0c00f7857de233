/*
 * Creates a new note from a chosen template. The launcher packs the knowledge base, tag, location
 * and template into the intent, and getDocument returns a document built from that template. The
 * note's ziw file is then filled by copying the template's file over it, stamped with the current
 * time, and saved locally.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;

import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.TimeUtil;

public class CreateTemplateDocumentActivity extends CreateDocumentBaseActivity {

	@Override
	protected WizObject.WizDocument getDocument() {
		return createTemplateDocument(getTemplate());
	}

	@Override
	protected void prepareZiwFile() throws Exception {
		FileUtil.copyFile(getTemplate().getTemplate(this),
				mDocument.getZiwFile(mActivity, mUserId));

		// The modified time is set after the copy succeeds, so a failed copy throws before the
		// record is touched.
		mDocument.dateModified = TimeUtil.getCurrentSQLDateTimeString();
		mDocDb.saveLocalDocument(mDocument, false);
	}

	public static void startCreateActivity(Activity activity, String kbGuid, String preTagUUID,
			String preLocation, WizObject.WizTemplate2 template) {
		// On a mismatch nothing is launched, so the caller never receives a result for
		// ACTIVITY_ID.
		if (!isCPUArchMatch(activity))
			return;

		Intent intent = new Intent(activity, CreateTemplateDocumentActivity.class);
		intent.putExtra("kb_guid", kbGuid);
		intent.putExtra("tag_guid", preTagUUID);
		intent.putExtra("location", preLocation);
		intent.putExtra("template", template);
		activity.startActivityForResult(intent, ACTIVITY_ID);
	}
}
