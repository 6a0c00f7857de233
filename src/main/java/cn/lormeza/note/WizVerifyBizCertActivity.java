/*
 * Asks the user for a group's certificate password. The certificate is fetched through an async
 * action when the screen opens, with a loading indicator, and a failed fetch closes the screen. On
 * done, the typed password is checked against the fetched certificate. A valid password opens the
 * setup screen with it. Only when setup returns RESULT_OK does this screen return RESULT_OK to its
 * own caller.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import cn.lormeza.note.ui.WizLoading;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

public class WizVerifyBizCertActivity extends WizCertBaseActivity {
    /**
     * Request code used by start, so callers can recognise this screen's result in their
     * onActivityResult.
     */
    public static final int ACTIVITY_ID = WizMisc.getActivityId();
    private EditText mPassword;
    /**
     * Stays null until the async fetch in initData has assigned it.
     */
    private WizObject.WizCert bizCert;

    public static void start(Activity activity, String bizGuid) {
        Intent intent = new Intent(activity, WizVerifyBizCertActivity.class);
        intent.putExtra("biz_guid", bizGuid);
        activity.startActivityForResult(intent, ACTIVITY_ID);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_cert);
        setTitle(R.string.verify_group_key);
        mPassword = (EditText) findViewById(R.id.verify_password);
        // 从服务器获取群组证书
        initData();
    }

    private void initData() {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, Object>() {
            @Override
            public void onBegin(Object param) {
                WizLoading.showLoading(WizVerifyBizCertActivity.this, R.string.hint_loading);
            }

            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread<Object, Object> thread, Object param) throws Exception {
                bizCert = certHelper.getBizCertFromServer(getBizGuid());
                return null;
            }

            @Override
            public void onEnd(Object param, Object result) {
                WizLoading.dismissLoading();
            }

            @Override
            public void onException(Object param, Exception e) {
                // A failed fetch finishes without setResult, so the caller receives
                // RESULT_CANCELED.
                WizVerifyBizCertActivity.this.finish();
            }
        });
    }

    @Override
    protected void onDoneClick() {
        String password = mPassword.getText().toString();
        // A wrong password only shows a toast, leaving the user on this screen to try again.
        boolean valid = certHelper.verifiedPassword(bizCert, password, getBizGuid());
        if (!valid) {
            ToastUtil.showShortToast(this, R.string.invalid_password);
            return;
        }
        WizSetupCertActivity.startSetupBizCert(this, getBizGuid(), password);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed setup leaves this screen open; only an OK from the setup screen
        // closes it with OK.
        if (resultCode != Activity.RESULT_OK)
            return;
        if (requestCode == WizSetupCertActivity.ACTIVITY_ID) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
