/*
 * Toggles the stick flag of the current document and shows the matching label, stick or un_stick,
 * in the given popup menu. A click on the stick view runs switchStick. Its async work checks edit
 * permission, flips the flag on the document, and saves it both as a document parameter and
 * through updateDocumentFlags. The result then decides between a success toast with a relabel and
 * a no-permission toast.
 */
package cn.lormeza.note.ui;

import android.view.Menu;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.lormeza.note.R;
import cn.lormeza.note.sdk.EditViewInterface;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.util.ToastUtil;

public class EditOptionsStick extends EditBase {
    private PopupWindow popupMenu;

    public EditOptionsStick(EditViewInterface evi, PopupWindow popupMenu) {
        super(evi);
        this.popupMenu = popupMenu;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu) {
        initOptions();
    }

    private void initOptions() {
        View contentView = popupMenu.getContentView();
        TextView textView = (TextView) contentView.findViewById(R.id.view_note_action_stick);

        // The label names the action a click will take: un_stick for a stuck document, stick
        // otherwise.
        int strId = getDocument().isStickied() ? R.string.un_stick : R.string.stick;
        textView.setText(strId);
    }

    @Override
    public void onViewClick(View view) {
        if (view.getId() == R.id.view_note_action_stick) {
            switchStick();
        }
    }

    private void switchStick() {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, Boolean>() {

            @Override
            public Boolean work(WizAsyncAction.WizAsyncActionThread<Object, Boolean> asyncAction, Object data) {
                // Returns false without saving if the screen is gone or the user cannot edit this
                // document.
                if (isDestroyed()) {
                    return false;
                }

                if (!getDb().canEditCurrentDocument(getDocument().guid)) {
                    return false;
                }

                WizObject.WizParam param = new WizObject.WizParam();
                param.docGuid = getDocument().guid;
                param.name = "DOCUMENT_FLAGS";
                // The parameter is marked as locally changed and versioned with the current time
                // in milliseconds.
                param.localChanged = 1;
                param.kbGuid = getDb().getKb().kbGuid;
                param.version = System.currentTimeMillis();

                if (getDocument().isStickied()) {
                    getDocument().unStick();
                } else {
                    getDocument().stick();
                }

                // This is read after the toggle, so the saved value holds the new flags rather
                // than the old ones.
                param.value = getDocument().DOCUMENT_FLAGS;
                getDb().saveParam(param);
                getDb().updateDocumentFlags(param, true);

                return true;
            }

            @Override
            public void onEnd(Object data, Boolean result) {
                if (isDestroyed()) {
                    return;
                }

                // A false result here normally means the edit permission check failed, since a
                // destroyed screen has already returned above.
                if (result) {
                    ToastUtil.showShortToast(getActivity(), getActivity().getString(R.string.modify_success));
                    initOptions();
                } else {
                    ToastUtil.showShortToast(getActivity(), R.string.no_permission_handle_note);
                }
            }
        });
    }
}
