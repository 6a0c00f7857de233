package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.lormeza.note.password.PasswordProtectActivity;
import cn.lormeza.note.sdk.ActivityHelper;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.WizAdUtil;

/**
 * The launcher. It shows nothing itself: it routes to the splash ad (once a day, signed in
 * only), to the login screen when no user is signed in, and then to the home screen, and
 * finishes; an existing user's first start after an upgrade shows the guide instead of home. A
 * relaunch after a logout (extra "restart") skips the ad. The password lock is left to the screen
 * it routes to.
 */
public class MainActivity extends WizBaseActivity implements PasswordProtectActivity.IgnorePasswordProtect {
    private static final String EXTRA_RESTART = "restart";

    /**
     * Starts the app anew from this screen, closing every other screen of the task.
     */
    public static void restartApplication(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra(EXTRA_RESTART, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated screen is already waiting for the ad or the login screen.
        if (savedInstanceState != null) {
            return;
        }
        boolean restart = getIntent().getBooleanExtra(EXTRA_RESTART, false);
        if (!restart && isLoggedIn() && WizAdUtil.needShowAdSplash(this) != null) {
            AdActivity.startADForResult(this);
            return;
        }
        routeByAccount();
    }

    private boolean isLoggedIn() {
        return !TextUtils.isEmpty(WizAccountSettings.getUserId(this));
    }

    private void routeByAccount() {
        if (isLoggedIn() && WizSystemSettings.isFirstStartAfterUpgrade(this)) {
            // an existing user's first start after an upgrade: the guide, which then opens home
            ExistingUserGuideActivity.start(this);
            finish();
        } else if (isLoggedIn()) {
            startHome();
        } else {
            WizLoginActivity.start(this);
        }
    }

    private void startHome() {
        ActivityHelper.startAccountHomeActivity(this);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AdActivity.ACTIVITY_ID) {
            routeByAccount();
        } else if (requestCode == WizLoginActivity.ACTIVITY_ID) {
            // Leaving the login screen without signing in leaves the app.
            if (resultCode == RESULT_OK) {
                startHome();
            } else {
                finish();
            }
        }
    }
}
