package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.lormeza.note.ui.WizLoading;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

/**
 * An SNS identity the server does not know yet: bind it to an existing account or create one,
 * then sign up on the server with the state it gave. Returns the account's login data.
 */
public class OpenIdChooseBindTypeActivity extends WizBaseActivity implements View.OnClickListener {
    public static final int ACTIVITY_ID = WizMisc.getActivityId();

    public static void startForResult(Activity activity, WizObject.WizOpenIdAuthCodeRet authResult, WizObject.SnsType snsType) {
        Intent intent = new Intent(activity, OpenIdChooseBindTypeActivity.class);
        intent.putExtra("sns_type", snsType);
        intent.putExtra("state", authResult.state);
        activity.startActivityForResult(intent, ACTIVITY_ID);
    }

    private WizObject.SnsType getSnsType() {
        return (WizObject.SnsType) getIntent().getSerializableExtra("sns_type");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_openid_choose_bind_type);
        findViewById(R.id.openid_bind_exist).setOnClickListener(this);
        findViewById(R.id.openid_create_account).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.openid_bind_exist) {
            OpenIdBindExistAccountActivity.startForResult(this, getSnsType());
        } else if (v.getId() == R.id.openid_create_account) {
            OpenIdCreateAccountActivity.startForResult(this, getSnsType());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == OpenIdBindExistAccountActivity.ACTIVITY_ID) {
            signUp(WizObject.SignUpType.Exist, data);
        } else if (requestCode == OpenIdCreateAccountActivity.ACTIVITY_ID) {
            signUp(WizObject.SignUpType.New, data);
        }
    }

    private void signUp(final WizObject.SignUpType type, final Intent data) {
        final String userId = OpenIdChooseSnsTypeActivity.getUserId(data);
        final String password = OpenIdChooseSnsTypeActivity.getPassword(data);
        WizLoading.showLoading(this, R.string.hint_loading);
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread thread, Object actionData) throws Exception {
                return WizASXmlRpcServer.openIdSignUp(type, getSnsType(), userId, password, getIntent().getStringExtra("state"));
            }

            @Override
            public void onEnd(Object actionData, Object ret) {
                WizLoading.dismissLoading();
                setResult(RESULT_OK, OpenIdChooseSnsTypeActivity.createLoginData(userId, password));
                finish();
            }

            @Override
            public void onException(Object actionData, Exception e) {
                WizLoading.dismissLoading();
                ToastUtil.showShortToast(OpenIdChooseBindTypeActivity.this, R.string.err_network_unavailable);
            }
        });
    }
}
