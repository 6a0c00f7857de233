/*
 * Collects a new PIN in two rounds. The first four digits are stored, and the keypad is cleared
 * with a confirmation prompt. The next four are compared with them; on a match the PIN goes back
 * as the "PASSWORD" extra with RESULT_OK.
 */
package cn.lormeza.note.password;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;

import cn.lormeza.note.R;
import cn.lormeza.sdk.util.WizMisc;

public class PasswordSettingSetPasswordActivity extends PasswordBaseActivity {

    public static final int ACTIVITY_ID = WizMisc.getActivityId();

    /**
     * Stays true after the first round, so every retry is compared with that first entry.
     */
    private boolean mVerifyPassword = false; //上一次操作，是否为密码验证
    private String mOldPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_setting);
        findViewById(R.id.password_protect_forgot_password).setVisibility(View.INVISIBLE);
        initView();
    }

    public static void startForResult(Activity activity) {
        activity.startActivityForResult(new Intent(activity, PasswordSettingSetPasswordActivity.class), ACTIVITY_ID);
    }

    public static void startForResult(PreferenceFragment fragment) {
        Activity activity = fragment.getActivity();
        Intent intent = new Intent(activity, PasswordSettingSetPasswordActivity.class);
        fragment.startActivityForResult(intent, ACTIVITY_ID);
    }

    /**
     * Reads the PIN put into the result intent on success.
     */
    public static String getPassword(Intent data) {
        return data.getStringExtra("PASSWORD");
    }

    @Override
    protected void initView() {
        super.initView();
        setPasswordPrompt(R.string.input_password);
    }

    @Override
    protected <E> void onPasswordContainerChange(int size, PasswordContainer<E> container) {
        super.onPasswordContainerChange(size, container);
        if (size < mPasswordLength) {
            return;
        }
        String password = container.getPassword();
        if (!mVerifyPassword) {
            // 还没有验证
            mVerifyPassword = true;
            // clear re-enters this method with size 0, which only redraws empty dots; password was
            // read beforehand.
            container.clear();
            mOldPassword = password;
            setPasswordPrompt(R.string.input_verify_password);
        } else {
            // 已经验证密码
            if (contrastPassword(password, mOldPassword, R.string.error_message_verify_password)) {
                Intent intent = getIntent();
                intent.putExtra("PASSWORD", mOldPassword);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }
}
