/*
 * Opens an existing note for editing. The launcher passes the document, the knowledge base and the
 * read position in the intent, and getDocument reads the document back from the "document" extra.
 * Before editing, the note's data is downloaded again only when the server copy is reported as
 * changed. The title comes from the stored document, and the font bar shown depends on whether the
 * note is Markdown.
 */
package cn.lormeza.note;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;

import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.api.WizObject;

public class EditDocumentActivity extends EditDocumentBaseActivity {

	@Override
	protected WizObject.WizDocument getDocument() {
		return getIntent().getParcelableExtra("document");
	}

	@Override
	protected void prepareZiwFile() throws Exception {
		// The null third argument is passed unchanged to downloadData.
		if (WizLocalMisc.checkDocumentChangedOnServer(mDocument, mDocDb))
			WizLocalMisc.downloadData(mDocument, mDocDb, null);
	}

	/**
	 * Left empty, so editing an existing note clears no certificate password.
	 */
	@Override
	protected void clearCertPassword() {
	}

	/**
	 * Ignores aTitle and always returns the document's own title.
	 */
	@Override
	protected String getDocumentTitle(String aTitle) {
		return mDocument.title;
	}

	@Override
	protected void setHeadTitle() {
		mHeadTitle.setText(mDocument.title);
	}

	@Override
	protected View getEditBottomFontBar() {
		// Hides the bar that doesn't match the note's format and returns the other for the base
		// class to use.
		if (isMarkdown()) {
			findViewById(R.id.editBottomNormalFontBar).setVisibility(View.GONE);
			return findViewById(R.id.editBottomMarkdownFontBar);
		} else {
			findViewById(R.id.editBottomMarkdownFontBar).setVisibility(View.GONE);
			return findViewById(R.id.editBottomNormalFontBar);
		}
	}

	public static void startEditDocument(Fragment fragment, WizObject.WizDocument aDoc,
			String aCurrentKbUUID, double readX, double readY) {
		if (!isCPUArchMatch(fragment.getActivity()))
			return;

		Intent intent = new Intent(fragment.getActivity(), EditDocumentActivity.class);
		intent.putExtra("read_x", readX);
		intent.putExtra("read_y", readY);
		intent.putExtra("kb_guid", aCurrentKbUUID);
		intent.putExtra("document", aDoc);
		fragment.startActivityForResult(intent, ACTIVITY_ID);
	}

    @Override
    protected void saveNothing() {
    }
}
