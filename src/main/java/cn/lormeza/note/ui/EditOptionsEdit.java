/*
 * Handles edit-mode menu actions. The More item opens a popup menu built once in the constructor,
 * and the handwriting item opens a second popup, built on first use, that offers a sketch or the
 * article marker. Clicks on the popup menu's items are handled in onViewClick: voice-to-text goes
 * through a permission check, and amend opens a single-choice dialog whose rows send revision
 * commands to the editor script. The constructor also creates the attachment-count and undo
 * handlers for the same EditViewInterface.
 */
package cn.lormeza.note.ui;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.cardview.widget.CardView;

import cn.lormeza.note.R;
import cn.lormeza.note.WizDocumentActivity;
import cn.lormeza.note.sdk.EditViewInterface;
import cn.lormeza.note.sdk.PermissionUtil;
import cn.lormeza.note.sdk.WizLocalMisc;

import java.util.Objects;

public class EditOptionsEdit extends EditBase {
    private PopupWindow popupMenu;
    private PopupWindow svgChoice;


    public EditOptionsEdit(EditViewInterface i) {
        super(i);
        initPopupMenu();
        new EditOptionsEditAttachment(i);
        new EditOptionsUndo(i);
    }


    /**
     * Outline documents hide the whole row that contains the amend item, not just the item itself.
     * The empty BitmapDrawable background, together with focusable and outside-touchable, lets a
     * tap outside the popup close it.
     */
    private void initPopupMenu() {
        if (popupMenu == null) {
            ViewGroup view = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.menu_edit_note, null);
            popupMenu = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int visibility = Objects.equals(getDocument().type, "outline") ? View.GONE : View.VISIBLE;
            ((View)view.findViewById(R.id.action_edit_note_amend).getParent()).setVisibility(visibility);
            popupMenu.setFocusable(true);
            popupMenu.setOutsideTouchable(true);
            popupMenu.setBackgroundDrawable(new BitmapDrawable());
            setGroupChildOnClickListener(view, getActivity());
            popupMenu.setAnimationStyle(R.style.popup_menu_animation);
        }
    }

    @Override
    public void onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.action_edit_note_finger) {
            // 手写
            showSvgChoice();
        } else if (i == R.id.action_edit_note_more) {
            View v = findViewById(R.id.toolbar);
            // A y offset of minus the toolbar height places the menu over the toolbar instead of
            // below it, aligned to the toolbar's end edge.
            popupMenu.showAsDropDown(v, 0, -v.getHeight(), Gravity.END);
        }
    }

    /**
     * The popup is dismissed after every click routed here, whatever the view id.
     */
    @Override
    public void onViewClick(View v) {
        int i = v.getId();
        if (i == R.id.action_edit_note_convert) {
            PermissionUtil.executeWithCheckRecord(getActivity(), getActivity(), WizDocumentActivity.class, "openVoice2TextWithCheckPermission", null);
        } else if (i == R.id.action_edit_note_amend) {
            startAmend();
        }
        popupMenu.dismiss();
    }

    /**
     * measure(0, 0) measures the content with unspecified size, so its width is known before the
     * first show. x then shifts the popup right by the screen width minus that width, for example
     * 1080 - 400 = 680, and y = -h lifts it over the toolbar.
     */
    private void showSvgChoice() {
        if (svgChoice == null) {
            CardView view = (CardView)
                    getActivity().getLayoutInflater().inflate(R.layout.pop_edit_svg_choice_overflow, null);
            View sketch = view.findViewById(R.id.action_edit_note_insert_sketch);
            sketch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != svgChoice) {
                        svgChoice.dismiss();
                    }
                    exeJsMethod("WizEditor.createSvg();");
                }
            });
            View makeR = view.findViewById(R.id.action_edit_note_mark_article);
            makeR.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != svgChoice) {
                        svgChoice.dismiss();
                    }
                    startMarker();
                }
            });
            svgChoice = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            svgChoice.setOutsideTouchable(true);
            svgChoice.setFocusable(true);
            svgChoice.setBackgroundDrawable(new BitmapDrawable());
        }
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        svgChoice.getContentView().measure(0, 0);
        View v = findViewById(R.id.toolbar);
        int h = v.getHeight();
        int x = dm.widthPixels - svgChoice.getContentView().getMeasuredWidth();
        int y = -h;
        svgChoice.showAsDropDown(v, x, y);
    }

    /**
     * closePanel runs first and the marker script runs 500 ms later. new Handler() binds to the
     * current thread's looper, which is the UI thread for the click listener that calls this.
     */
    private void startMarker() {
        getActivity().closePanel();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                exeJsMethod("WizEditor.marker.start();");
            }
        }, 500);
    }

    /**
     * Index of the last amend choice, used to preselect that row the next time the dialog opens;
     * -1 preselects nothing.
     */
    private int mAmendDialogCheckedItem = -1;

    /**
     * Does nothing unless canStartAmend allows it. The dialog index maps through choices, so the
     * array order fixes which script each row runs.
     */
    private void startAmend() {
        if (WizLocalMisc.canStartAmend(getActivity(), getDocument())) {
            final int[] choices = new int[]{R.string.amend_begin, R.string.amend_end, R.string.amend_accept, R.string.amend_refuse};
            WizDialogHelper.OnClickListener listener = new WizDialogHelper.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mAmendDialogCheckedItem = which;
                    String js = "";
                    switch (choices[which]) {
                        case R.string.amend_begin:
                            js = "WizEditor.amend.on();";
                            break;
                        case R.string.amend_end:
                            js = "WizEditor.amend.off();";
                            break;
                        case R.string.amend_accept:
                            js = "WizEditor.amend.accept();";
                            break;
                        case R.string.amend_refuse:
                            js = "WizEditor.amend.refuse();";
                            break;
                    }
                    exeJsMethod(js);
                    dialog.dismiss();
                }
            };
            WizDialogHelper.showSingleChoiceDialog(getActivity(), R.string.amend, choices, mAmendDialogCheckedItem, listener);
        }
    }
}
