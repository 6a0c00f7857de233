/*
 * Account-creation form used in the third-party sign-in flow. createAccount disables the create
 * button and checks the user id, password and confirmation with AccountHelper.checkCreateArgs.
 * That result picks the success or error progress animation; no account is created here. After the
 * success animation, the user id and password go back to the caller through
 * OpenIdChooseSnsTypeActivity.createLoginData with RESULT_OK.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;

import cn.lormeza.note.sdk.AccountHelper;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.util.WizMisc;

public class OpenIdCreateAccountActivity extends BaseCreateAccountActivity {
    public static final int ACTIVITY_ID = WizMisc.getActivityId();

    private WizObject.SnsType getSnsType() {
        return (WizObject.SnsType) getIntent().getSerializableExtra("sns_type");
    }

    public static void startForResult(final Activity activity, WizObject.SnsType type) {
        final Intent it = new Intent(activity, OpenIdCreateAccountActivity.class);
        it.putExtra("sns_type", type);
        activity.startActivityForResult(it, ACTIVITY_ID);
    }

    @Override
    protected void createAccount() {
        // The button is disabled before the inputs are checked, and nothing in this method
        // re-enables it, including when the check fails.
        mCreateView.setEnabled(false);
        String userId = getInputUserId();
        String password = getInputPassword();
        String rePassword = getInputConfirmPassword();
        AccountHelper helper = new AccountHelper(this);
        // Unlike the bind screen, the confirmation password is checked here as well. Only the
        // first password is returned later.
        boolean correct = helper.checkCreateArgs(userId, password, rePassword);
        if (correct) {
            loadSuccessProgress();
        } else {
            loadErrorProgress();
        }
    }

    @Override
    protected void init() {
        super.init();
        mCreateView.setText(getString(R.string.openid_bind_and_reg));
        mCreateView.setIdleText(getString(R.string.openid_bind_and_reg));
    }

    @Override
    protected void onSuccessAnimationEnd() {
        // The inputs are read again after the animation rather than carried over from
        // createAccount.
        String userId = getInputUserId();
        String password = getInputPassword();

        // 给OpenIdChooseSnsTypeActivity提供数据, 用于登录.
        Intent data = OpenIdChooseSnsTypeActivity.createLoginData(
                userId, password);
        // RESULT_OK with this data is the combination OpenIdChooseSnsTypeActivity needs in order
        // to log in.
        setResult(RESULT_OK, data);
        finish();
    }


}
