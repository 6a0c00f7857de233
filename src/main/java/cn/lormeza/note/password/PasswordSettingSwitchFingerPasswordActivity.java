/*
 * Requires the current PIN before flipping the fingerprint-unlock setting. Once four digits match
 * the stored PIN, it inverts the setting, returns RESULT_OK and finishes; a mismatch shows an
 * error and clears the keypad. It starts only from a preference fragment, so the result reaches
 * that fragment.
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

/**
 * 指纹密码页面
 */
public class PasswordSettingSwitchFingerPasswordActivity extends PasswordBaseActivity {

    public static final int ACTIVITY_ID = WizMisc.getActivityId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_setting);
        findViewById(R.id.password_protect_forgot_password).setVisibility(View.INVISIBLE);
        initView();
    }

    public static void startForResult(PreferenceFragment fragment) {
        Activity activity = fragment.getActivity();
        Intent intent = new Intent(activity, PasswordSettingSwitchFingerPasswordActivity.class);
        fragment.startActivityForResult(intent, ACTIVITY_ID);
    }

    @Override
    protected void initView() {
        super.initView();
        setPasswordPrompt(R.string.input_password); // 提示输入原始密码
    }

    @Override
    protected <E> void onPasswordContainerChange(int size, PasswordContainer<E> container) {
        super.onPasswordContainerChange(size, container);
        if (size < mPasswordLength) {
            return;
        }
        // 比较秘密是否正确
        if (contrastPassword(container.getPassword(), WizSystemSettings.getSystemPassword(this), R.string.invalid_password)) {
            // Inverts the stored value, so this one screen turns fingerprint unlock on or off;
            // e.g. off becomes on.
            WizSystemSettings.setFingerPrintOpen(this, !WizSystemSettings.isFingerPrintOpen());
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
