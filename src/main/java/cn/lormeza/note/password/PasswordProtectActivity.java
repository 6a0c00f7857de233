/*
 * Lock screen for password protection. The user unlocks by typing the stored four-digit PIN on the
 * inherited keypad or by fingerprint. Fingerprint is offered only when that setting is on and the
 * OS is at API 23 or later. Both paths end in onAuthSuccess, which returns RESULT_OK to the caller
 * and finishes. Backing out, or choosing exit in the fingerprint dialog, finishes all app
 * activities instead. A forgot-password link offers to turn protection off and log out, so the
 * user signs in with account credentials.
 */
package cn.lormeza.note.password;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.View;

import cn.lormeza.note.R;
import cn.lormeza.note.WizApplication;
import cn.lormeza.note.sdk.LoginHelper;
import cn.lormeza.note.sdk.PermissionUtil;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.WizMisc;

public class PasswordProtectActivity extends PasswordBaseActivity {
    /**
     * Request code for startForResult; callers match it in onActivityResult.
     */
    public static final int ACTIVITY_ID = WizMisc.getActivityId();
    private CancellationSignal mFingerCancellationSignal;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_protect);
        // This screen shows the forgot-password link; the setting screens make it invisible.
        findViewById(R.id.password_protect_forgot_password).setVisibility(View.VISIBLE);
        initView();
        initFingerPrint();
    }

    /**
     * Returns early when fingerprint unlock is off or the device is below API 23, where
     * FingerprintManager is unavailable; the PIN keypad works either way.
     */
    private void initFingerPrint() {
        if (!WizSystemSettings.isFingerPrintOpen()) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // beginFingerPrint is invoked by name after the permission check
        PermissionUtil.executeWithCheckFinger(this, this, PasswordProtectActivity.class, "beginFingerPrint", null);
    }

    /**
     * Shows the fingerprint dialog, then starts listening on the sensor. The listener passed first
     * finishes every activity; the cancel listener only dismisses the dialog and leaves the keypad
     * usable.
     */
    private void beginFingerPrint() {
        WizDialogHelper.OnClickListener cancelListener = new WizDialogHelper.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };
        WizDialogHelper.showFingerDialog(this, new WizDialogHelper.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WizApplication.finishAllActivity();
                finish();
            }
        }, cancelListener);

        FingerprintManager fm = (FingerprintManager)getApplicationContext()
                .getSystemService(FINGERPRINT_SERVICE);
        if(fm == null){
            return;
        }
        // The signal is kept so that onDestroy can stop sensor listening.
        mFingerCancellationSignal = new CancellationSignal();
        // No crypto object, flags 0 and a null handler, so callbacks arrive on the main thread.
        // Only success acts; errors, help and failed matches just call super and leave the keypad
        // up.
        fm.authenticate(null, mFingerCancellationSignal,  0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                super.onAuthenticationHelp(helpCode, helpString);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                onAuthSuccess();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }
        }, null);
    }

    @Override
    public void onBackPressed() {
        // Finishing every activity first means backing out of the lock leaves no unlocked screen
        // behind.
        WizApplication.finishAllActivity();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (mFingerCancellationSignal != null) {
            mFingerCancellationSignal.cancel();
            mFingerCancellationSignal = null;
        }
        super.onDestroy();
    }

    public static void startForResult(Activity activity) {
        Intent intent = new Intent(activity, PasswordProtectActivity.class);
        activity.startActivityForResult(intent, ACTIVITY_ID);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();

        findViewById(R.id.password_protect_forgot_password).setOnClickListener(this);
    }

    @Override
    protected <E> void onPasswordContainerChange(int size, PasswordContainer<E> container) {
        super.onPasswordContainerChange(size, container);
        // Acts only on the fourth digit. A mismatch is handled inside contrastPassword, which
        // shows the error and clears the keypad.
        if (size < mPasswordLength) {
            return;
        }
        // 比较秘密是否正确
        if (contrastPassword(container.getPassword(), WizSystemSettings.getSystemPassword(this), R.string.invalid_password)) {
            onAuthSuccess();
        }
    }

    private void onAuthSuccess() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * The forgot-password id is handled here and returns; every other id falls through to the base
     * keypad handling.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.password_protect_forgot_password:
                showMessage(R.string.prompt_login_using_user_password);
                return;
            default:
                super.onClick(v);
        }
    }

    private void showMessage(int prompt_forgot_password) {
        WizDialogHelper.showTwoBtnDialog(
                this,
                R.string.app_name,
                prompt_forgot_password,
                R.string.cancel,
                null,
                R.string.ok,
                new WizDialogHelper.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reLoginUseUseridAndPassword();
                    }
                });
    }

    /**
     * Turns protection off, blanks the stored PIN and default user id, then logs out.
     */
    private void reLoginUseUseridAndPassword() {
        WizSystemSettings.setPasswordProtection(this, false);
        WizSystemSettings.setSystemPassword(this, "");
        WizSystemSettings.setDefaultUserId(this, "");
        LoginHelper.logout();
    }

    public static interface IgnorePasswordProtect {}
}
