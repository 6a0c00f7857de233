/*
 * Login form used in the third-party sign-in flow to bind an existing account. doLogin only checks
 * the typed user id and password with AccountHelper.checkLoginArgs, and that result picks the
 * success or error progress animation. No network login happens here. When the success animation
 * ends, the credentials are packed with OpenIdChooseSnsTypeActivity.createLoginData and returned
 * with RESULT_OK, so the caller performs the actual login.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;

import cn.lormeza.note.sdk.AccountHelper;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.util.WizMisc;

public class OpenIdBindExistAccountActivity extends BaseLoginActivity {
    public static final int ACTIVITY_ID = WizMisc.getActivityId();

    private WizObject.SnsType getSnsType() {
        return (WizObject.SnsType) getIntent().getSerializableExtra("sns_type");
    }

    public static void startForResult(final Activity activity, WizObject.SnsType type) {
        final Intent it = new Intent(activity, OpenIdBindExistAccountActivity.class);
        it.putExtra("sns_type", type);
        activity.startActivityForResult(it, ACTIVITY_ID);
    }

    @Override
    protected void doLogin() {
        String userId = getInputUserId();
        String password = getInputPassword();
        AccountHelper helper = new AccountHelper(this);
        // The boolean decides only which progress animation plays. onSuccessAnimationEnd is what
        // sends the result back.
        boolean correct = helper.checkLoginArgs(userId, password);
        if (correct)
            loadSuccessProgress();
        else
            loadErrorProgress();
    }

    @Override
    protected void init() {
        super.init();
        mLoginView.setText(getString(R.string.openid_bind_and_sign));
        mLoginView.setIdleText(getString(R.string.openid_bind_and_sign));
    }

    @Override
    protected void onSuccessAnimationEnd() {
        // The inputs are read again after the animation rather than reused from doLogin, so they
        // reflect the fields at the moment the animation ends.
        String userId = getInputUserId();
        String password = getInputPassword();
        Intent data = OpenIdChooseSnsTypeActivity.createLoginData(
                userId, password);
        setResult(RESULT_OK, data);
        finish();
    }
}
