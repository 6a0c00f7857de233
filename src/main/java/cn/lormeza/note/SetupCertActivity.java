/*
 * Collects a new certificate password, a repeat of it and a hint, then creates or re-keys a
 * certificate and stores it on the server and in the local database. When a "biz_guid" extra is
 * present (set by startForBizCert, as VerifyCertActivity does after checking the old password),
 * the intent's certificate is re-encrypted from the old password to the new one and uploaded as a
 * group certificate. Without that extra, a new personal certificate is generated and uploaded. On
 * success the password is cached in account settings under getBizGuid, and the screen closes
 * through onBackPressed, which also notifies CertHelper.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import androidx.appcompat.app.ActionBar;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import cn.lormeza.note.sdk.CertHelper;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

public class SetupCertActivity extends CertBaseActivity {

    public static final int ACTIVITY_ID = WizMisc.getActivityId();

    private EditText mPass;
    private EditText mRePass;
    private EditText mHint;

    /**
     * The upload and the database save run in a background action. The toast and the settings
     * update wait for onEnd, so a failed upload leaves the cached password unchanged.
     */
    private void createCert(final String pass, final String hint) {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread thread, Object data) throws Exception {
                WizASXmlRpcServer server = WizASXmlRpcServer.getInstance();

                WizObject.WizCert cert = null;
                String groupGuid = getBizGuid();
                // A non-empty group id selects the group path. That path needs the "cert" and
                // "password" extras, which only startForBizCert puts in.
                if (!TextUtils.isEmpty(groupGuid)) {
                    WizObject.WizCert intentCert = getIntentCert();
                    String oldPass = getOldPassword();
                    cert = WizObject.WizCert.modifyCertPassword(intentCert, oldPass, pass, hint);
                    server.uploadUserBizCert(cert, groupGuid);
                } else {
                    cert = WizObject.WizCert.generateCert(pass, hint);
                    server.uploadCert(cert);
                }

                String userId = WizAccountSettings.getUserId(SetupCertActivity.this);
                // The certificate is saved locally only after the upload call returns. If the
                // upload throws, nothing is saved and onException shows the failure toast.
                WizDatabase db = WizDatabase.getDb(SetupCertActivity.this, userId, null);
                db.saveCert(cert, groupGuid);
                return null;
            }

            @Override
            public void onEnd(Object data, Object result) {
                int message = isReset() ? R.string.tip_reset_password_success
                        : R.string.cert_init_success;
                ToastUtil.showShortToast(SetupCertActivity.this, message);
                // Stored under the same group id used for the upload, so each group's password and
                // the personal one are kept apart.
                WizAccountSettings.setCertPassword(pass, getBizGuid());
                onBackPressed();
            }

            @Override
            public void onException(Object data, Exception e) {
                Logger.printExceptionToFile(e);
                int message = isReset() ? R.string.tip_reset_password_failed :
                        R.string.cert_init_failed_try_later;
                ToastUtil.showShortToast(SetupCertActivity.this, message);
            }
        });
    }

    /**
     * The password already checked by the caller of startForBizCert. The personal starters set no
     * extras, so it is null there.
     */
    private String getOldPassword() {
        Intent intent = getIntent();
        return intent.getStringExtra("password");
    }

    /**
     * 更改群密码操作时启动
     */
    public static void startForBizCert(Activity activity, String groupGuid, String password, WizObject.WizCert cert, boolean isReset) {
        Intent intent = new Intent(activity, SetupCertActivity.class);
        intent.putExtra("biz_guid", groupGuid);
        intent.putExtra("password", password);
        intent.putExtra("cert", cert);
        intent.putExtra("reset", isReset);
        activity.startActivityForResult(intent, ACTIVITY_ID);
    }

    /**
     * 设置个人证书时启动
     */
    public static void startForPersonalCert(Activity activity) {
        Intent intent = new Intent(activity, SetupCertActivity.class);
        activity.startActivityForResult(intent, ACTIVITY_ID);
    }

    /**
     * Fragment form of the personal starter, so the result goes to the fragment's
     * onActivityResult.
     */
    public static void startForPersonalCert(Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), SetupCertActivity.class);
        fragment.startActivityForResult(intent, ACTIVITY_ID);
    }

    /**
     * Group wording replaces both intro texts only when a group id is present. The personal case
     * keeps the texts from the layout.
     */
    @Override
    protected void initViews() {
        mPass = (EditText) findViewById(R.id.certPass);
        mRePass = (EditText) findViewById(R.id.certRePass);
        mHint = (EditText) findViewById(R.id.certHint);
        if (!TextUtils.isEmpty(getBizGuid())) {
            TextView tvIntro1 = (TextView) findViewById(R.id.setup_cert_intro1);
            tvIntro1.setText(R.string.init_cert_intro1_group);
            TextView tvIntro2 = (TextView) findViewById(R.id.setup_cert_intro2);
            tvIntro2.setText(R.string.init_cert_intro2_group);
        }

    }

    @Override
    public void onBackPressed() {
        // Also sent when the screen is left without a certificate: it wakes CertHelper's waiting
        // thread, which checks again.
        CertHelper.sendCertSetUpResultMessage(this);
        super.onBackPressed();
    }

    /**
     * The checks run in order and stop at the first failure: empty password, then empty repeat
     * (same message), then mismatch. The hint may be empty. For example, "abc" with "abd" passes
     * both empty checks and fails the equality check.
     */
    @Override
    protected void onSave() {
        String pass = mPass.getText().toString();
        String rePass = mRePass.getText().toString();
        String hint = mHint.getText().toString();
        if (TextUtils.isEmpty(pass)) {
            ToastUtil.showShortToast(this,
                    getString(R.string.prompt_cannot_empty, getString(R.string.message_enter_password)));
            return;
        }

        if (TextUtils.isEmpty(rePass)) {
            ToastUtil.showShortToast(this,
                    getString(R.string.prompt_cannot_empty, getString(R.string.message_enter_password)));
            return;
        }

        if (!TextUtils.equals(pass, rePass)) {
            ToastUtil.showShortToast(this, R.string.error_message_verify_password);
            return;
        }

        createCert(pass, hint);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_setup_cert);
    }

    @Override
    protected void setTitle(ActionBar actionBar) {
        actionBar.setTitle(isReset() ? R.string.reset_password : R.string.init_cert);
    }
}
