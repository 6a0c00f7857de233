/*
 * Asks for the current password of a group certificate passed in the intent. When the certificate
 * accepts the password, the screen opens SetupCertActivity to choose a new one, passing along the
 * verified password, the certificate, the group id and the reset flag, and then closes. A wrong
 * password only shows a toast and keeps the screen open.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;
import androidx.appcompat.app.ActionBar;
import android.widget.EditText;

import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.util.ToastUtil;

public class VerifyCertActivity extends CertBaseActivity {

    /**
     * Same as the four-argument form with isReset set to false.
     */
    public static void start(Activity activity, WizObject.WizCert cert, String groupKey) {
        start(activity, cert, groupKey, false);
    }

    public static void start(Activity activity, WizObject.WizCert cert, String groupKey, boolean isReset) {
        Intent intent = new Intent(activity, VerifyCertActivity.class);
        intent.putExtra("cert", cert);
        intent.putExtra("biz_guid", groupKey);
        intent.putExtra("reset", isReset);
        // Started without a request code, so the caller gets no result from this screen.
        activity.startActivity(intent);
    }

    private EditText mPassword;


    @Override
    protected void initViews() {
        mPassword = (EditText) findViewById(R.id.verify_password);
    }

    @Override
    protected void onSave() {
        WizObject.WizCert cert = getIntentCert();
        // Any text, including an empty one, is passed to checkPassword; this screen does no empty
        // check of its own.
        String password = mPassword.getText().toString();

        if (cert.checkPassword(password)) {
            SetupCertActivity.startForBizCert(this, getBizGuid(), password, cert, isReset());
            onBackPressed();
        } else {
            ToastUtil.showShortToast(this, R.string.invalid_password);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_verify_cert);
    }

    @Override
    protected void setTitle(ActionBar actionBar) {
        actionBar.setTitle(R.string.verify_group_key);
    }
}
