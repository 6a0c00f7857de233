/*
 * Handles attachments in the note editor. A menu item or toolbar button opens the attachment list
 * after an external storage permission check. The list's result is turned into attachment
 * shortcuts that are inserted into the editor through JavaScript. Viewing an attachment goes
 * through a helper created on first use.
 */
package cn.lormeza.note.ui;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import cn.lormeza.note.AttachmentListActivity;
import cn.lormeza.note.R;
import cn.lormeza.note.sdk.EditViewInterface;
import cn.lormeza.note.sdk.PermissionUtil;
import cn.lormeza.note.sdk.ViewAttachmentHelper;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.api.WizObject.WizAttachment;
import cn.lormeza.sdk.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditAttachment extends EditBase{

    private ViewAttachmentHelper viewAttachmentHelper ;

    public EditAttachment(EditViewInterface editInterference) {
        super(editInterference);
    }

    @Override
    public void onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_edit_note_attach){
            openAttachmentList();
        }
    }

    @Override
    public void onViewClick(View v) {
        if(v.getId() == R.id.view_note_action_attach){
            openAttachmentList();
        }
    }

    private void openAttachmentList(){
        // The target method is named by a string, so renaming startAddAttachmentActivity means
        // changing this argument too.
        PermissionUtil.executeWithCheckExternal(getActivity(),this,
                EditAttachment.class, "startAddAttachmentActivity", null);
    }

    private void startAddAttachmentActivity(){
        AttachmentListActivity.startForResult(getActivity(),getDb().getKbGuid(),getDocument().guid);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the attachment list's request code is handled; the result code is not checked.
        if (requestCode == AttachmentListActivity.ACTIVITY_ID){
            addAttachmentsShortcuts(intent);
        }
    }

    @Override
    public void addAttachmentsShortcuts(Intent intent) {
        // In view mode, or when there is no result intent, nothing is inserted.
        if(!isView() && intent != null){
            List<WizAttachment> attachs = intent
                    .getParcelableArrayListExtra("attaches");
            Map<String,String> insertedShortcuts = new HashMap<>();
            // When copying one attachment fails, the error is logged to a file and that attachment
            // is skipped, so only shortcuts that copied are inserted.
            for (WizAttachment attachment : attachs) {
                try {
                    String filename = WizLocalMisc.copyAttachmentShortcut(getActivity(), getDocument(), attachment,getWebView());
                    insertedShortcuts.put(attachment.guid,filename);
                } catch (Exception e) {
                    Logger.printExceptionToFile(e);
                }
            }
            // Insertion runs after all copies, with one JavaScript call per attachment guid
            // passing its shortcut file name.
            for(String attGuid:insertedShortcuts.keySet()){
                String shortcut = insertedShortcuts.get(attGuid);
                exeJsMethod("WizEditor.img.insertAsAttachment('"+ attGuid +"','"+shortcut+"')");
            }
            getActivity().calcDocumentStateAndUpdate(2);
        }
    }

    @Override
    public void onViewAttachment(WizAttachment attachment) {
        // The helper is created on first use and reused for later attachments.
        if(viewAttachmentHelper == null){
            viewAttachmentHelper = new ViewAttachmentHelper(getActivity(),getUserId_2(),getKbGuid());
        }
        viewAttachmentHelper.startViewAttachment(attachment);
    }
}
