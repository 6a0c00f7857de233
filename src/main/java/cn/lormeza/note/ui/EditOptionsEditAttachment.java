/*
 * Shows the document's attachment count as a badge on the edit-mode attach icon, reading the count
 * from the database when the menu is created and again when attachments are added.
 */
package cn.lormeza.note.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.Menu;

import cn.lormeza.note.R;
import cn.lormeza.note.sdk.EditViewInterface;
import cn.lormeza.note.sdk.WizLocalMisc;

public class EditOptionsEditAttachment extends EditBase {
    private Menu menu;

    public EditOptionsEditAttachment(EditViewInterface i) {
        super(i);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        initOptions();
    }

    /**
     * menu must already have been stored by onCreateOptionsMenu before this runs.
     */
    private void initOptions() {
        int count = getDb().getAttachmentsCountFromDb(getDocument().guid);
        Drawable icon = WizLocalMisc.getIconNumberDrawable(getActivity(), R.drawable.ic_attach, count);
        menu.findItem(R.id.action_edit_note_attach).setIcon(icon);
    }

    @Override
    public void addAttachmentsShortcuts(Intent intent) {
        initOptions();
    }

}
