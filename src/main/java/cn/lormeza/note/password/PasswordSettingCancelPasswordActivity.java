/*
 * Asks for the current PIN. Once four digits match the stored one, it returns RESULT_OK and
 * finishes; a mismatch shows an error and clears the keypad for another try. It changes no setting
 * itself, so the caller acts on the result. Overloads let either an activity or a preference
 * fragment receive the result under ACTIVITY_ID.
 */
package cn.lormeza.note.password;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;

import cn.lormeza.note.R;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.WizMisc;

public class PasswordSettingCancelPasswordActivity extends PasswordBaseActivity {

    public static final int ACTIVITY_ID = WizMisc.getActivityId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_setting);
        findViewById(R.id.password_protect_forgot_password).setVisibility(View.INVISIBLE);
        initView();
    }

    public static void startForResult(Activity activity) {
        activity.startActivityForResult(new Intent(activity, PasswordSettingCancelPasswordActivity.class), ACTIVITY_ID);
    }

    /**
     * Starting through the fragment delivers the result to the fragment's onActivityResult.
     */
    public static void startForResult(PreferenceFragment fragment) {
        Activity activity = fragment.getActivity();
        Intent intent = new Intent(activity, PasswordSettingCancelPasswordActivity.class);
        fragment.startActivityForResult(intent, ACTIVITY_ID);
    }

    @Override
    protected void initView() {
        super.initView();
        setPasswordPrompt(R.string.input_password); // 输入原来的密码
    }

    @Override
    protected <E> void onPasswordContainerChange(int size, PasswordContainer<E> container) {
        super.onPasswordContainerChange(size, container);
        if (size < mPasswordLength) {
            return;
        }
        // 比较秘密是否正确
        if (contrastPassword(container.getPassword(), WizSystemSettings.getSystemPassword(this), R.string.invalid_password)) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
