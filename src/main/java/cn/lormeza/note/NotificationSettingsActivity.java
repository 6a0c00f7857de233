/*
 * Lets the user turn two notification-bar shortcuts on or off: a clipboard watcher and a
 * note-creation shortcut. Tapping a row flips its checkbox, saves the new value in
 * WizSystemSettings at once, and starts or stops the matching service 100 ms later. The clipboard
 * row is hidden on Android API levels above 28. The screen always returns RESULT_OK to the
 * activity that opened it with startForResult.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;

import cn.lormeza.note.password.PasswordProtectActivity;
import cn.lormeza.note.service.ClipboardWatchService;
import cn.lormeza.note.service.CreateNoteService;
import cn.lormeza.note.service.WizNotification;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.WizMisc;

public class NotificationSettingsActivity extends WizBaseActivity implements PasswordProtectActivity.IgnorePasswordProtect {
    private CheckBox mCreate;
    private CheckBox mClip;

    /**
     * Request code used by startForResult so the caller can recognise this screen's result.
     */
    public static final int ACTIVITY_ID = WizMisc.getActivityId();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);
        setTitle(R.string.shortcut_of_notification_bar);
        initViews();
        // The result is OK whether or not anything changes, since each toggle saves at once.
        setResult(Activity.RESULT_OK);

        checkBatteryOptimizations();

        WizNotification.getInstance(this).checkPermission(this);
    }

    private void checkBatteryOptimizations() {
        if (Build.VERSION.SDK_INT >= 23) {
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, R.anim.slide_from_center_to_right);
    }

    private void initViews() {
        // SDK_INT above 28 (Android 10 and later) hides the clipboard row. The clip setting and
        // its service are then only changed from elsewhere.
        int visibility = Build.VERSION.SDK_INT > 28 ? View.GONE : View.VISIBLE;

        findViewById(R.id.notify_settings_clip_layout).setVisibility(visibility);

        // The listeners read mClip and mCreate, which are assigned below. This works because
        // clicks can only arrive after initViews returns.
        findViewById(R.id.notify_settings_clip_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The setting is flipped and saved before the checkbox changes. The service call
                // is posted 100 ms later on the main thread and uses the final value captured
                // here.
                final boolean newVal = !mClip.isChecked();
                WizSystemSettings.setStatusBarClip(getApplication(), newVal);
                mClip.setChecked(newVal);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (newVal) {
                            ClipboardWatchService.start(getApplicationContext());
                        } else {
                            ClipboardWatchService.stop(getApplicationContext());
                        }
                    }
                }, 100);
            }
        });
        findViewById(R.id.notify_settings_create_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final boolean newVal = !mCreate.isChecked();
                WizSystemSettings.setStatusBarCreate(getApplication(), newVal);
                mCreate.setChecked(newVal);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (newVal) {
                            CreateNoteService.start(getApplicationContext());
                        } else {
                            CreateNoteService.stop(getApplicationContext());
                        }
                    }
                }, 100);
            }
        });
        mCreate = ((CheckBox) findViewById(R.id.notify_settings_create));
        mClip = ((CheckBox) findViewById(R.id.notify_settings_clip));

        // Checkboxes start from the saved settings, so the screen reflects what is stored, not the
        // services' running state.
        mCreate.setChecked(WizSystemSettings.isStatusBarCreateOpen(this));
        mClip.setChecked(WizSystemSettings.isStatusBarClipOpen(this));
    }

    public static void startForResult(Activity cxt) {
        // Slides this screen in from the right. onBackPressed plays the matching slide-out when it
        // closes.
        cxt.startActivityForResult(getIntent(cxt), NotificationSettingsActivity.ACTIVITY_ID);
        cxt.overridePendingTransition(R.anim.slide_from_right_to_center, R.anim.slide_from_center_to_left);
    }

    private static Intent getIntent(Context cxt) {
        Intent intent = new Intent(cxt, NotificationSettingsActivity.class);
        return intent;
    }
}
