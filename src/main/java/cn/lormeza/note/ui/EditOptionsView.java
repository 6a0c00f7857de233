/*
 * Handles the toolbar and overflow popup of a note in view mode. The constructor builds the popup
 * menu once, then creates the search, pure read, favorite, encrypt, stick and attachment handlers,
 * passing the popup to those that draw into it. Toolbar items open the popup, reminders or the
 * mind map. Clicks inside the popup delete the note, open its history, copy it, add it to the
 * desktop or change its font size, and each of these clicks then dismisses the popup.
 */
package cn.lormeza.note.ui;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.lormeza.note.DocumentRemindActivity;
import cn.lormeza.note.R;
import cn.lormeza.note.WebViewActivity;
import cn.lormeza.note.sdk.EditViewInterface;
import cn.lormeza.note.sdk.LaunchEditDocumentHelper;
import cn.lormeza.note.sdk.LauncherUtil;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizApiUrl2;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

public class EditOptionsView extends EditBase {
    private PopupWindow popupMenu;
    /**
     * Tracks whether the mind map is shown; switchMind flips it after each script call, and the
     * menu icon follows it.
     */
    private boolean isMind;

    public EditOptionsView(EditViewInterface evi) {
        super(evi);
        isMind = false;
        // This must run before the handlers below are created, since several of them receive
        // popupMenu and read its content view.
        initPopupMenu();

        new EditOptionsSearch(evi);
        new EditOptionsPureRead(evi);
        new EditOptionsFavorite(evi, popupMenu);
        new EditOptionsEncrypt(evi, popupMenu);
        new EditOptionsStick(evi, popupMenu);
        new EditOptionsViewAttachment(evi, popupMenu);
    }

    private void initPopupMenu() {
        if (popupMenu == null) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.menu_view_note, null);

            // The popup is wrap-content sized, focusable and outside-touchable, with a background
            // drawable set, so a touch outside the window can dismiss it.
            popupMenu = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupMenu.setFocusable(true);
            popupMenu.setOutsideTouchable(true);
            popupMenu.setBackgroundDrawable(new BitmapDrawable());

            setGroupChildOnClickListener((ViewGroup) view, getActivity());
            popupMenu.setAnimationStyle(R.style.popup_menu_animation);
        }
    }

    @Override
    public void onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.view_note_action_more) {
            View view = findViewById(R.id.toolbar);
            // The popup is anchored to the toolbar and shifted up by the toolbar's height, so its
            // top lines up with the toolbar's top at the end edge. For a toolbar 56 pixels high,
            // the y offset is -56.
            popupMenu.showAsDropDown(view, 0, -view.getHeight(), Gravity.END);
        } else if (item.getItemId() == R.id.view_note_action_remind) {
            onRemindClick();
        } else if (item.getItemId() == R.id.view_note_action_mind) {
            switchMind(item);
        }
    }

    private void switchMind(MenuItem item) {
        String js = "";
        // Each click toggles: it hides the map when it is showing, otherwise shows it with the
        // document title, and sets the matching icon.
        if (isMind) {
            js = "WizEditor.outline.hideMinder();";
            item.setIcon(R.drawable.ic_mind_mapping_off);
        } else {
            // escape the title so it stays inside the single-quoted JS string
            String title = getDocument().title;
            if (title != null) {
                title = title.replace("\\", "\\\\").replace("'", "\\'");
            }
            js = String.format("WizEditor.outline.showMinder('%s');", title);
            item.setIcon(R.drawable.ic_mind_mapping_on);
        }

        exeJsMethod(js);
        isMind = !isMind;
    }

    private void onRemindClick() {
        // Anonymous users get a toast instead of the reminder screen.
        if (getDb().isAnonymous()) {
            ToastUtil.showShortToast(getActivity(), R.string.anonymous_remind);
        } else {
            String kbGuid = getDb().getKbGuid();
            DocumentRemindActivity.startForResult(getActivity(), getDocument(), kbGuid);
        }
    }

    @Override
    public void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.view_note_action_delete: {
                deleteDocument();
            }
            break;
            case R.id.view_note_action_history: {
                viewDocumentHistory();
            }
            break;
            case R.id.view_note_action_copy: {
                LaunchEditDocumentHelper.startCopy(getActivity(), getDocument(), getKbGuid());
            }
            break;
            case R.id.view_note_action_desktop: {
                LauncherUtil.addDocument2Desktop(getActivity(), getDocument(), getDb().getKbGuid());
            }
            break;
            case R.id.view_note_action_font_size: {
                showChooseFontSizeDialog();
            }
            break;
            default:
                break;
        }

        // The popup is dismissed after every click, including ids not handled above.
        popupMenu.dismiss();
    }

    private void deleteDocument() {
        WizLocalMisc.OnDeleteDocumentCompleteListener listener = new WizLocalMisc.OnDeleteDocumentCompleteListener() {

            @Override
            public void onDeleteDocumentComplete() {
                // The document is gone, so the viewing activity is closed once deletion completes.
                getActivity().finish();
            }
        };
        WizLocalMisc.deleteDocuments(getActivity(), WizMisc.asList(new WizObject.WizDocument[]{getDocument()}),
                getDb(), listener);
    }

    private void viewDocumentHistory() {
        // History is for VIP users only, and others get a VIP dialog. For VIP users, the token and
        // history URL are fetched in async work, and onEnd opens the URL in WebViewActivity unless
        // the screen was destroyed.
        if (getDb().isVip()) {
            WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, String>() {

                @Override
                public String work(WizAsyncAction.WizAsyncActionThread<Object, String> asyncAction, Object data) throws Exception {
                    String strToken = WizASXmlRpcServer.getInstance().getToken();
                    String url = WizApiUrl2.getInstance().getHistory(getDb().getKb().kbGuid, getDocument().guid, "document", strToken);
                    return url;
                }

                @Override
                public void onEnd(Object data, String result) {
                    if (isDestroyed()) {
                        return;
                    }

                    WebViewActivity.start(getActivity(), R.string.history_version, result, true);
                }
            });
        } else {
            WizDialogHelper.showVipDialog(getActivity(), R.string.vip_can_view_history);
        }
    }

    private void showChooseFontSizeDialog() {
        // Only a plain note, with neither a file type nor a URL, counts as note HTML. Anything
        // else gets a toast and no dialog.
        boolean isNoteHtml = TextUtils.isEmpty(getDocument().fileType) && TextUtils.isEmpty(getDocument().url);
        if (!isNoteHtml) {
            ToastUtil.showShortToast(getActivity(), R.string.tip_can_not_change_font_size);
            return;
        }

        WizDialogHelper.showChooseDefaultNoteFontSizeDialog(getActivity(), R.string.system_settings_edit_font_size, new WizDialogHelper.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                changeFontSize();
            }
        });
    }

    private void changeFontSize() {
        // The body font size from settings is forced with !important and inserted as a custom
        // style with the id wiz_custom_resize_font_temp, so it overrides the page's own sizes.
        String css = "body {font-size: " + WizSystemSettings.getEditNoteFontSize(getActivity()) + " !important}";
        String js = "WizReader.insertCustomStyle('wiz_custom_resize_font_temp', '" + css + "', true);";
        exeJsMethod(js);
    }
}
