/*
 * Handles the outline-mode toolbar: each of its four buttons calls one no-argument function on the
 * editor's outline object through exeJsMethod.
 */
package cn.lormeza.note.ui;

import android.view.View;

import cn.lormeza.note.R;
import cn.lormeza.note.sdk.EditViewInterface;

public class EditBottomOutline extends EditBase {

    public EditBottomOutline(EditViewInterface evi) {
        super(evi);
    }

    @Override
    public void onViewClick(View v) {
        int vId = v.getId();
        switch (vId) {
            case R.id.outlineDone:
                switchDone();
                break;
            case R.id.outlineInfo:
                info();
                break;
            case R.id.outlineIndent:
                indent();
                break;
            case R.id.outlineOutdent:
                outdent();
                break;
        }
    }

    private void info() {
        exeJsMethod("WizEditor.outline.addNotes();");
    }

    private void outdent() {
        exeJsMethod("WizEditor.outline.outdent();");
    }

    private void indent() {
        exeJsMethod("WizEditor.outline.indent();");
    }

    private void switchDone() {
        exeJsMethod("WizEditor.outline.setCompleted();");
    }
}
