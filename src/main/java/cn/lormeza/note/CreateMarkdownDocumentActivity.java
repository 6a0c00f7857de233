/*
 * Creates a new Markdown note. The launcher fixes create_type to Markdown, so the base class gives
 * the note an ".md" title. getDocument and prepareZiwFile reuse the base class's new-note path,
 * and the editor shows the markdown font bar instead of the normal one.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import cn.lormeza.sdk.api.WizObject;

public class CreateMarkdownDocumentActivity extends CreateDocumentBaseActivity {

    public static void startForResult(final Activity activity, final String kbGuid,
            final String tagGuid, final String location) {
        // Nothing starts when the CPU check fails, and unlike CreateDocumentActivity no SINGLE_TOP
        // flag is set.
        if (isCPUArchMatch(activity)) {
            Intent intent = new Intent(activity, CreateMarkdownDocumentActivity.class);
            intent.putExtra("kb_guid", kbGuid);
            intent.putExtra("tag_guid", tagGuid);
            intent.putExtra("location", location);
            intent.putExtra("create_type", CreateDocumentActivity.CreateType.Markdown);
            activity.startActivityForResult(intent, ACTIVITY_ID);
        }
    }

    @Override
    protected WizObject.WizDocument getDocument() {
        return createDocument();
    }

    @Override
    protected View getEditBottomFontBar() {
        findViewById(R.id.editBottomNormalFontBar).setVisibility(View.GONE);
        return findViewById(R.id.editBottomMarkdownFontBar);
    }

    @Override
    protected void prepareZiwFile() throws Exception {
        prepareNewZiw();
    }
}
