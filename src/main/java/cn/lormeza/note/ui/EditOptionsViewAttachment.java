/*
 * Shows the current document's attachment count as a numbered attach icon inside the given popup
 * menu. The icon is rebuilt from the database count when the options menu is created and again
 * from addAttachmentsShortcuts, so newly added attachments are reflected.
 */
package cn.lormeza.note.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import cn.lormeza.note.R;
import cn.lormeza.note.sdk.EditViewInterface;
import cn.lormeza.note.sdk.WizLocalMisc;

public class EditOptionsViewAttachment extends EditBase {
    private PopupWindow popupMenu;

    public EditOptionsViewAttachment(EditViewInterface evi, PopupWindow popupMenu) {
        super(evi);
        this.popupMenu = popupMenu;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu) {
        initOptions();
    }

    private void initOptions() {
        // The count is read from the database each time, and a count of zero is passed to
        // getIconNumberDrawable unchanged.
        int count = getDb().getAttachmentsCountFromDb(getDocument().guid);
        Drawable resId = WizLocalMisc.getIconNumberDrawable(getActivity(), R.drawable.ic_attach, count);

        View contentView = popupMenu.getContentView();
        ImageView item = (ImageView) contentView.findViewById(R.id.view_note_action_attach);
        item.setImageDrawable(resId);
    }

    @Override
    public void addAttachmentsShortcuts(Intent data) {
        initOptions();
    }
}
