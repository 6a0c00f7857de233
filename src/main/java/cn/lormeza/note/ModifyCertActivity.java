/*
 * Lets the user change the password of a cert that arrives by intent. onSave gathers the old
 * password, the new password typed twice and a hint, and validates them. Only if every check
 * passes does it call modifyCert. modifyCert runs a background action that builds the modified
 * cert, uploads it to the server, saves it to the local database, and then reports the outcome
 * with a toast. startForResult is the entry point and passes the group GUID and the cert as
 * extras.
 */
package cn.lormeza.note;

import android.app.Fragment;
import android.content.Intent;
import androidx.appcompat.app.ActionBar;
import android.text.TextUtils;
import android.widget.EditText;

import cn.lormeza.note.sdk.CertHelper;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

public class ModifyCertActivity extends CertBaseActivity {
    /**
     * Request code that startForResult passes to startActivityForResult, so the calling fragment
     * can recognise this screen's result.
     */
    public static final int ACTIVITY_ID = WizMisc.getActivityId();
    private EditText mOldPass;
    private EditText mPass;
    private EditText mRePass;
    private EditText mHint;


    /**
     * Runs the work off the UI thread. onEnd and onException only show a toast (and finish on
     * success), so nothing is sent back as a result.
     */
    private void modifyCert(final String oldPass, final String pass, final String hint, final WizObject.WizCert cert) {
        WizAsyncAction.WizSimpleAction simpleAction = new WizAsyncAction.WizSimpleAction() {
            @Override
            public void onEnd(Object result, Object data) {
                // Reached when work returns without throwing. finish() then closes the screen and
                // returns to the fragment that started it.
                ToastUtil.showShortToast(ModifyCertActivity.this, R.string.modify_success);
                finish();
            }

            @Override
            public void onException(Object result, Exception e) {
                // Any exception thrown in work, whether from building, uploading or saving, lands
                // here. The screen stays open so the user can try again.
                ToastUtil.showShortToast(ModifyCertActivity.this, R.string.modify_failed);
            }

            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread callback, Object type) throws Exception {
                /*修改密码*/
                WizObject.WizCert modifyCert = WizObject.WizCert.modifyCertPassword(cert, oldPass, pass, hint);
                /*Server*/
                String bizGUID = getBizGuid();
                WizASXmlRpcServer asServer = WizASXmlRpcServer.getInstance();
                // TextUtils.isEmpty treats both null and "" as empty. With no group GUID the cert
                // is uploaded as a personal cert; otherwise it is uploaded under that group.
                if (TextUtils.isEmpty(bizGUID)) {
                    asServer.uploadCert(modifyCert);
                } else {
                    asServer.uploadUserBizCert(modifyCert, bizGUID);
                }
                /*Local*/
                WizDatabase localDB = WizDatabase.getDb(ModifyCertActivity.this, WizAccountSettings.getUserId(ModifyCertActivity.this), null);
                // The local save runs only after the upload returns. If the upload throws, the
                // local database keeps the old cert and onException runs.
                localDB.saveCert(modifyCert, bizGUID);
                return null;
            }
        };
        WizAsyncAction.startAsyncAction(null, simpleAction);
    }

    public static void startForResult(Fragment fragment, String bizGuid, WizObject.WizCert cert) {
        Intent intent = new Intent(fragment.getActivity(), ModifyCertActivity.class);
        intent.putExtra("biz_guid", bizGuid);
        intent.putExtra("cert", cert);
        fragment.startActivityForResult(intent, ACTIVITY_ID);
    }

    @Override
    protected void initViews() {
        mOldPass = (EditText) findViewById(R.id.certOldPass);
        mPass = (EditText) findViewById(R.id.certPass);
        mRePass = (EditText) findViewById(R.id.certRePass);
        mHint = (EditText) findViewById(R.id.certHint);
    }

    @Override
    protected void onSave() {
        String oldPass = null;
        // isShown is true only when the field and all its ancestors are visible. When the field is
        // hidden, the old password comes from the "old_password" extra, which is null if the
        // caller did not set it.
        if (mOldPass.isShown()) {
            oldPass = mOldPass.getText().toString();
        } else {
            oldPass = getIntent().getStringExtra("old_password");
        }

        String pass = mPass.getText().toString();
        String rePass = mRePass.getText().toString();
        String hint = mHint.getText().toString();
        WizObject.WizCert cert = getIntentCert();

        // Both the empty new-password check and the empty confirmation check show the same prompt.
        if (TextUtils.isEmpty(pass)) {
            ToastUtil.showShortToast(this, getString(R.string.prompt_cannot_empty, getString(R.string.message_enter_password)));
            return;
        }

        if (TextUtils.isEmpty(rePass)) {
            ToastUtil.showShortToast(this, getString(R.string.prompt_cannot_empty, getString(R.string.message_enter_password)));
            return;
        }

        // TextUtils.equals is null-safe, but both strings here come from getText().toString() and
        // so are never null.
        if (!TextUtils.equals(pass, rePass)) {
            ToastUtil.showShortToast(this, R.string.error_message_verify_password);
            return;
        }

        //原密码不正确
        if (!CertHelper.isCorrect(cert, oldPass)) {
            ToastUtil.showShortToast(this, R.string.invalid_password);
            return;
        }

        // Reached only when the new password is non-empty, matches its confirmation, and
        // CertHelper.isCorrect accepts the old password against the cert.
        modifyCert(oldPass, pass, hint, cert);
    }

    @Override
    protected void setContentView() {
        // initViews looks up certOldPass, certPass, certRePass and certHint. This layout must
        // provide those ids, or the fields end up null.
        setContentView(R.layout.activity_modify_cert);
    }

    @Override
    protected void setTitle(ActionBar actionBar) {
        actionBar.setTitle(R.string.modify_cert_password);
    }
}
