/*
 * Account-creation screen that passes the typed id and both passwords to AccountHelper and maps
 * the outcome onto the progress button. A true result reports success; false or an exception
 * reports an error. When the success animation ends, it returns RESULT_OK to the caller and
 * closes.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;

import cn.lormeza.note.sdk.AccountHelper;
import cn.lormeza.sdk.util.WizMisc;

public class CreateAccountActivity extends BaseCreateAccountActivity {

    /**
     * Request code for startActivityForResult, taken from WizMisc so the caller can match the
     * result.
     */
    public static final int ACTIVITY_ID = WizMisc.getActivityId();
    /** An account created without the user's own name (AccountInfoActivity names it from the id). */
    public static boolean isAnonymousCreate;

    public static void startForResult(final Activity activity) {
        Intent intent = new Intent(activity, CreateAccountActivity.class);
        activity.startActivityForResult(intent, ACTIVITY_ID);
    }

    @Override
    protected void createAccount() {
        // Disabled before the request starts, so a second submission cannot begin.
        mCreateView.setEnabled(false);
        new AccountHelper(this).create(getInputUserId(), getInputPassword(), getInputConfirmPassword(), null,
                null, new AccountHelper.AccountListener<Boolean>() {

                    @Override
                    public void onException(final Exception e) {
                        loadErrorProgress();
                    }

                    @Override
                    public void onResult(final Boolean result) {
                        if (result) {
                            loadSuccessProgress();
                        } else {
                            loadErrorProgress();
                        }
                    }
                });
    }

    @Override
    protected void onSuccessAnimationEnd() {
        setResult(RESULT_OK);
        finish();
    }
}
