/*
 * Opens the editor on a copy of an existing note. The source document and the target kb guid
 * travel as intent extras. getDocument copies the source through WizLocalMisc.copyDocument and
 * sets localChanged to 1 on the copy, and prepareZiwFile is left empty, unlike the new-note
 * screens that save an empty body.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.exception.PrepareException;

public class CreateCopyDocumentActivity extends CreateDocumentBaseActivity {

    public static void startForCopyDocument(final Activity activity, final WizObject.WizDocument sorceDocument,
            final String kbGuid) {
        // If isCPUArchMatch fails, nothing is started.
        if (isCPUArchMatch(activity)) {

            Intent intent = new Intent(activity, CreateCopyDocumentActivity.class);
            intent.putExtra("kb_guid", kbGuid);
            intent.putExtra("document", sorceDocument);
            activity.startActivityForResult(intent, ACTIVITY_ID);
        }
    }

    /**
     * Fragment variant: the result is delivered to the fragment, not to its activity.
     */
    public static void startForCopyDocument(final Fragment fragment, final WizObject.WizDocument sorceDocument,
            final String kbGuid) {
        if (isCPUArchMatch(fragment.getActivity())) {

            Intent intent = new Intent(fragment.getActivity(), CreateCopyDocumentActivity.class);
            intent.putExtra("kb_guid", kbGuid);
            intent.putExtra("document", sorceDocument);
            fragment.startActivityForResult(intent, ACTIVITY_ID);
        }
    }

    @Override
    protected WizObject.WizDocument getDocument() throws PrepareException {
        WizObject.WizDocument sorceDocument = (WizObject.WizDocument) getIntent().getParcelableExtra("document");
        WizObject.WizDocument document = WizLocalMisc.copyDocument(sorceDocument, this, mDocDb);
        // A failed copy is raised as a PrepareException of type DOC_ERROR instead of returning
        // null to the base class.
        if (document == null) {
            throw new PrepareException(PrepareException.ErrorType.DOC_ERROR);
        }
        document.localChanged = 1;
        return document;
    }

    @Override
    protected void prepareZiwFile() throws Exception {
        // nothing
    }
}
