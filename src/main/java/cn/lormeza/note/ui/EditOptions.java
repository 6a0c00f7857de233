/*
 * Builds the note screen's action bar menu and creates the attachment, view-mode and edit-mode
 * option handlers, all sharing one EditViewInterface. The menu shows either the view or the edit
 * item group depending on isView(), adjusts items for outline documents, and in view mode starts a
 * background check that swaps the reminder icon.
 */
package cn.lormeza.note.ui;

import android.view.Menu;

import cn.lormeza.note.R;
import cn.lormeza.note.sdk.EditViewInterface;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizRemindHelper;

import java.util.Objects;

public class EditOptions extends EditBase {

    /**
     * The three handlers are constructed here but not stored in this class.
     */
    public EditOptions(EditViewInterface i) {
        super(i);
        new EditAttachment(i);
        new EditOptionsView(i);
        new EditOptionsEdit(i);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getActivity().getMenuInflater().inflate(R.menu.menu_edit_note_action, menu);
        boolean view = isView();
        menu.setGroupVisible(R.id.document_menu_view, view);
        menu.setGroupVisible(R.id.document_menu_edit, !view);
        // Outline documents show the mind item in view mode and hide the handwriting item in edit
        // mode; Objects.equals copes with a null type.
        boolean outline = Objects.equals(getDocument().type, "outline");
        if (view) {
            menu.findItem(R.id.view_note_action_mind).setVisible(outline);
        } else {
            menu.findItem(R.id.action_edit_note_finger).setVisible(!outline);
        }
        int icon = view ? R.drawable.ic_back : R.drawable.ic_ok;
        Objects.requireNonNull(getActivity().getSupportActionBar()).setHomeAsUpIndicator(icon);
        if (view){
            refreshRemind(menu);
        }
    }

    /**
     * The overdue-task lookup runs off the UI thread. onEnd expects a Boolean result and skips the
     * icon update if the editor was destroyed in the meantime.
     */
    public void refreshRemind(final Menu menu) {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {

            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread actionThread, Object object) {
                return WizRemindHelper.isDocContainsOverTask(getDocument().guid);
            }

            @Override
            public void onEnd(Object input, Object result) {
                if (isDestroyed())
                    return;
                boolean have = (boolean) result;
                int icon = have ? R.drawable.ic_alarm_warning : R.drawable.ic_alarm;
                menu.findItem(R.id.view_note_action_remind).setIcon(icon);
            }
        });
    }
}
