/*
 * Keeps the undo and redo menu buttons in step with the editor, tracking availability separately
 * for marker mode and normal editing. onUndoRedoChange stores the reported state in the pair for
 * the current mode and repaints the icons. A selected button runs the matching editor script only
 * when that action is available. refreshUndoRedo needs the menu stored by onCreateOptionsMenu.
 */
package cn.lormeza.note.ui;

import android.view.Menu;
import android.view.MenuItem;

import cn.lormeza.note.R;
import cn.lormeza.note.sdk.EditViewInterface;

public class EditOptionsUndo extends EditBase {
    private Menu menu;
    /**
     * Holds availability for normal editing, while the marker pair holds the same for marker mode.
     * Switching modes therefore shows the state last reported for that mode.
     */
    private boolean normalCanUndo;
    private boolean normalCanRedo;
    private boolean markerCanUndo;
    private boolean markerCanRedo;

    public EditOptionsUndo(EditViewInterface evi) {
        super(evi);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu) {
        this.menu = menu;

        refreshUndoRedo();
    }

    @Override
    public void onOptionsItemSelected(MenuItem item) {
        String js = "";
        switch (item.getItemId()) {
            case R.id.action_edit_note_undo: {
                if (canUndo()) {
                    js = isMarker() ? "WizEditor.marker.undo();" : "WizEditor.undo();";
                } else {
                    // Unavailable actions and unknown items return before any script runs, so the
                    // empty js string is never executed.
                    return;
                }
            }
            break;
            case R.id.action_edit_note_redo: {
                if (canRedo()) {
                    js = isMarker() ? "WizEditor.marker.redo();" : "WizEditor.redo();";
                } else {
                    return;
                }
            }
            break;
            default:
                return;
        }

        exeJsMethod(js);
    }

    private void refreshUndoRedo() {
        // An available action shows a fully opaque icon (alpha 255); an unavailable one is dimmed
        // to 125.
        menu.findItem(R.id.action_edit_note_undo).getIcon().setAlpha(canUndo() ? 255 : 125);
        menu.findItem(R.id.action_edit_note_redo).getIcon().setAlpha(canRedo() ? 255 : 125);
    }

    @Override
    public void onUndoRedoChange(boolean canUndo, boolean canRedo) {
        if (isMarker()) {
            markerCanUndo = canUndo;
            markerCanRedo = canRedo;
        } else {
            normalCanUndo = canUndo;
            normalCanRedo = canRedo;
        }

        refreshUndoRedo();
    }

    private boolean canUndo() {
        return isMarker() ? markerCanUndo : normalCanUndo;
    }

    private boolean canRedo() {
        return isMarker() ? markerCanRedo : normalCanRedo;
    }
}
