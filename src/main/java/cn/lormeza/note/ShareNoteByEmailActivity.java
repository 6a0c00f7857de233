/*
 * Emails a note through the server. Both start methods put the knowledge-base and note GUIDs into
 * the intent, and initParams also fills in the sender addresses. When sendEmailAction runs, it
 * reloads the note, stores the server's group list in the account database, uploads the locally
 * changed note and attachments, and then asks the server to mail the note to the recipients.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;

import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizKSXmlRpcServer;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.HTMLUtil;

public class ShareNoteByEmailActivity extends SendEmailBaseActivity {
    /**
     * Started for a result with the inherited ACTIVITY_ID as the request code; the fragment
     * variant below uses the same extras and code.
     */
    public static void startActivityForResult(Activity activity, String kbGuid, String noteGuid) {
        Intent intent = new Intent(activity, ShareNoteByEmailActivity.class);
        intent.putExtra("KB_GUID", kbGuid);
        intent.putExtra("DOCUMENT_GUID", noteGuid);
        activity.startActivityForResult(intent, ACTIVITY_ID);
    }

    @Override
    protected void initParams() {
        super.initParams();
        initSenderEmail();
    }

    private void initSenderEmail() {
        String userId = getAccountUserId();
        WizDatabase db = getDb();
        String myWizEmail = db.getMywizEmail();
        // A user id that is a valid email becomes the first sender and the personal mailbox
        // address the second; otherwise the personal address is the only sender and the checkbox
        // for more senders is hidden.
        if (HTMLUtil.verifyEmail(userId)) {

            setSenderFirst(userId);

            setSenderSecond(myWizEmail);
        } else {
            setSenderFirst(myWizEmail);
            hideShowMoreSenderCheckbox();
        }
    }

    /**
     * Opens the database for the current account and the intent's KB GUID; nothing is cached, so
     * each call gets it again.
     */
    private WizDatabase getDb() {
        String kbGuid = getKbGuid();
        WizDatabase db = WizDatabase.getDb(this, getAccountUserId(), kbGuid);
        return db;
    }

    protected String getAccountUserId() {
        return WizAccountSettings.getUserId(this);
    }

    protected String getPassword() {
        return WizAccountSettings.getAccountPasswordByUserId(this, getAccountUserId());
    }

    protected String getKbGuid() {
        Intent intent = getIntent();
        return intent.getStringExtra("KB_GUID");
    }

    protected String getDocumentGuid() {
        Intent intent = getIntent();
        return intent.getStringExtra("DOCUMENT_GUID");
    }

    @Override
    protected void sendEmailAction() throws Exception {
        // The base action runs first, before any database or server work here.
        super.sendEmailAction();
        WizDatabase db = getDb();
        WizObject.WizDocument doc = db.getDocumentByGuid(getDocumentGuid());

        WizASXmlRpcServer localKsServer = WizASXmlRpcServer.getInstance();
        WizObject.WizUserInfo userInfo = localKsServer.getUserInfo();

        // A null KB GUID opens the account-level database, which stores the group list just
        // fetched from the server.
        WizDatabase localDb = WizDatabase.getDb(this, db.getUserId(), null);
        localDb.saveDownloadKbs(localKsServer.getGroupList());

        // Uploading first means the server holds the local edits before it mails the note.
        uploadData(db, doc, userInfo);

        // The share goes through the server for the note's own KB, with the first sender as the
        // from address.
        WizKSXmlRpcServer ksServer = WizKSXmlRpcServer.getInstance(db.getKbGuid());
        ksServer.shareDocumentByEmail(doc.guid, getRecipientEmailList(), getSubject(),
                copy2Me(), getSenderFirst(), emailContent());
    }

    private void uploadData(WizDatabase db, WizObject.WizDocument doc, WizObject.WizUserInfo userInfo)
            throws Exception {

        WizKSXmlRpcServer server = WizKSXmlRpcServer.getInstance(db.getKbGuid());
        // Only items with a non-zero localChanged are uploaded; the note and each attachment are
        // checked separately.
        if (doc.localChanged != 0) {
            server.uploadDocument(doc);
        }

        for (WizObject.WizAttachment att : db.getDocumentAttachments(doc.guid)) {
            if (att.localChanged != 0) {
                server.uploadAttachment(att);
            }
        }
    }

    // The older note screen's details fragment gets the result itself.
    public static void startActivityForResult(android.app.Fragment fragment, String kbGuid, String noteGuid) {
        // Same extras as the Activity variant, but the fragment starts the activity, so the result
        // goes back to it.
        Intent intent = new Intent(fragment.getActivity(), ShareNoteByEmailActivity.class);
        intent.putExtra("KB_GUID", kbGuid);
        intent.putExtra("DOCUMENT_GUID", noteGuid);
        fragment.startActivityForResult(intent, ACTIVITY_ID);
    }
}
