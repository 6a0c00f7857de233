/*
 * Shows and toggles whether the current document is a favorite, using an icon inside the popup
 * menu it is given. onCreateOptionsMenu paints the icon from isFavorite. A click on the favor view
 * runs switchFavor, which adds or removes the favorite through WizAsyncAction and repaints the
 * icon only when the change succeeded. Every lookup and write builds the same key from the
 * knowledge base GUID and the document GUID, so the three helpers must keep that key format
 * identical.
 */
package cn.lormeza.note.ui;

import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import cn.lormeza.note.R;
import cn.lormeza.note.sdk.EditViewInterface;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.util.ToastUtil;

public class EditOptionsFavorite extends EditBase {
    /**
     * Supplied by the creator; initOptions looks up the favor ImageView in this popup's content
     * view.
     */
    private PopupWindow popupMenu;

    public EditOptionsFavorite(EditViewInterface evi, PopupWindow popupMenu) {
        super(evi);
        this.popupMenu = popupMenu;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu) {
        initOptions();
    }

    private void initOptions() {
        View contentView = popupMenu.getContentView();
        ImageView item = (ImageView) contentView.findViewById(R.id.view_note_action_favor);
        item.setImageResource(isFavorite() ? R.drawable.ic_favor_yes : R.drawable.ic_favor_no);
    }

    @Override
    public void onViewClick(View view) {
        if (view.getId() == R.id.view_note_action_favor) {
            switchFavor();
        }
    }

    private void switchFavor() {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, Boolean>() {

            @Override
            public Boolean work(WizAsyncAction.WizAsyncActionThread<Object, Boolean> asyncAction, Object data) {
                // The current state decides the direction: an existing favorite is removed,
                // otherwise one is added. The boolean returned tells whether that write succeeded.
                if (isFavorite()) {
                    return deleteFavorite();
                } else {
                    return addFavorite();
                }
            }

            @Override
            public void onEnd(Object data, Boolean result) {
                // The screen may have closed while the work ran, so nothing is touched after
                // destruction.
                if (isDestroyed()) {
                    return;
                }

                // On failure the icon keeps its old state; the failure toast was already shown
                // from inside the work.
                if (result) {
                    initOptions();
                }
            }
        });
    }

    private boolean isFavorite() {
        // After destruction the document and database are not consulted, and the note reads as not
        // a favorite.
        if (isDestroyed()) {
            return false;
        }

        String strFavor = "/Type=document /KbGUID=" + getDb().getKbGuid() + " /DocumentGUID=" + getDocument().guid;
        // A personal knowledge base holds its own favorites. For any other kind, the key is
        // checked in the database that WizDatabase.getDb returns for the current user id.
        if (getDb().isPersonalKb()) {
            return getDb().favoriteExists(strFavor);
        }

        return WizDatabase.getDb(getActivity(), getDb().getUserId(), "").favoriteExists(strFavor);
    }

    private boolean addFavorite() {
        if (isDestroyed()) {
            return false;
        }

        String strFavor = "/Type=document /KbGUID=" + getDb().getKbGuid() + " /DocumentGUID=" + getDocument().guid;
        boolean result = false;
        if (getDb().isPersonalKb()) {
            result = getDb().localAddFavorite(strFavor);
        } else {
            result = WizDatabase.getDb(getActivity(), getDb().getUserId(), "").localAddFavorite(strFavor);
        }

        // The outcome is reported with showShortToastInThread, since this runs inside the async
        // work of switchFavor.
        if (result) {
            ToastUtil.showShortToastInThread(getActivity(), R.string.favorite_add_tip);
        } else {
            ToastUtil.showShortToastInThread(getActivity(), R.string.add_failed);
        }

        return result;
    }

    private boolean deleteFavorite() {
        if (isDestroyed()) {
            return false;
        }

        String strFavor = "/Type=document /KbGUID=" + getDb().getKbGuid() + " /DocumentGUID=" + getDocument().guid;
        boolean result = false;
        if (getDb().isPersonalKb()) {
            result = getDb().localDeleteFavorite(strFavor);
        } else {
            result = WizDatabase.getDb(getActivity(), getDb().getUserId(), "").localDeleteFavorite(strFavor);
        }

        if (result) {
            ToastUtil.showShortToastInThread(getActivity(), R.string.favorite_delete_tip);
        } else {
            ToastUtil.showShortToastInThread(getActivity(), R.string.delete_failed);
        }

        return result;
    }
}
