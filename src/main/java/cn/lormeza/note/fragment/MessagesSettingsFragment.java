/*
 * Shows the message notification settings screen and keeps it in step with the stored settings.
 * init looks up the master notifications switch, the two no-disturb time entries and the three
 * alert switches. It then enables or disables everything except the master switch from the stored
 * notifications flag. Turning the master switch enables or disables the others, and toggling an
 * alert rebinds the push account after a delay. Tapping a time entry opens a 24-hour picker; the
 * picked time is stored, shown as the entry's summary and followed by a push rebind. Every
 * preference field is assigned in init, which runs from onCreate before any listener can fire.
 */
package cn.lormeza.note.fragment;

import android.app.Application;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.widget.TimePicker;

import cn.lormeza.note.R;
import cn.lormeza.note.sdk.WizPush;
import cn.lormeza.sdk.settings.WizSystemSettings;

public class MessagesSettingsFragment extends WizBasePreferenceFragment implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener {

    /**
     * Preferences from the layout, looked up once in init; the listener methods compare incoming
     * preferences against these by identity.
     */
    private Preference mAtAlert;
    private Preference mEditAlert;
    private Preference mCommentAlert;
    private Preference mNotifications;
    private Preference mNoDisturbBeginTime;
    private Preference mNoDisturbEndTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(savedInstanceState, R.xml.wiz_messages_setting);
        getActivity().setTheme(R.style.SettingPreferenceTheme);
        init();
    }

    public void init() {
        initNotificationsSettings();
        // Must run before enableOtherPreference below, which dereferences the two time fields this
        // assigns.
        initNoDisturbTimeSetting();//免打扰设置
        mAtAlert = findPreference("messages_settings_at_alert");
        mEditAlert = findPreference("messages_settings_edit_alert");
        mCommentAlert = findPreference("messages_settings_comment_alert");
        mAtAlert.setOnPreferenceChangeListener(this);
        mEditAlert.setOnPreferenceChangeListener(this);
        mCommentAlert.setOnPreferenceChangeListener(this);
        // Uses the stored flag here; later changes to the master switch pass the new value
        // directly instead.
        enableOtherPreference(WizSystemSettings.isNotificationsOpen(getActivity()));
    }



    public void initNotificationsSettings() {
        mNotifications = findPreference("messages_settings_notifications");
        mNotifications.setOnPreferenceChangeListener(this);
    }

    private void initNoDisturbTimeSetting() {
        mNoDisturbBeginTime = findPreference("messages_settings_no_disturb_begin_time");
        mNoDisturbEndTime = findPreference("messages_settings_no_disturb_end_time");
        mNoDisturbBeginTime.setSummary(WizSystemSettings.getFeatureAlertsBegainTimeString(getActivity()));
        mNoDisturbEndTime.setSummary(WizSystemSettings.getFeatureAlertsEndTimeString(getActivity()));
        mNoDisturbBeginTime.setOnPreferenceClickListener(this);
        mNoDisturbEndTime.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == mNotifications) {
            // The change listener fires before the new value is stored, so the incoming value, not
            // the stored flag, decides the enabled state.
            enableOtherPreference((Boolean) newValue);
            return true;
        }
        if (preference == mAtAlert || preference == mEditAlert || preference == mCommentAlert) {
            // Captured before posting so the delayed task needs neither the fragment nor its
            // activity a second later.
            final Application application = getActivity().getApplication();
            // The Handler posts to the current thread's looper, so the rebind runs about 1000 ms
            // later, after returning true here has let the new switch value be applied.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    WizPush.getInstance(application).bindAccount();
                }
            }, 1000);
            return true;
        }
        // Returning false for any other preference rejects its change.
        return false;
    }

    private void updatePushSettings() {
        WizPush.getInstance(getActivity().getApplication()).bindAccount();
    }

    private void enableOtherPreference(boolean isOpen) {
        mNoDisturbBeginTime.setEnabled(isOpen);
        mNoDisturbEndTime.setEnabled(isOpen);
        mAtAlert.setEnabled(isOpen);
        mEditAlert.setEnabled(isOpen);
        mCommentAlert.setEnabled(isOpen);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        //show dialog
        if (preference == mNoDisturbBeginTime) {
            WizSystemSettings.WizTime beginTime = WizSystemSettings.getFeatureAlertsBegainTime(getActivity());
            showTimePickerDialog(beginTime.hourOfDay, beginTime.minute, preference);
        } else if (preference == mNoDisturbEndTime) {
            WizSystemSettings.WizTime endTime = WizSystemSettings.getFeatureAlertsEndTime(getActivity());
            showTimePickerDialog(endTime.hourOfDay, endTime.minute, preference);
        }
        // false leaves the click unconsumed, so default handling still runs after the dialog is
        // shown.
        return false;
    }

    // 显示时间选择对话框
    private void showTimePickerDialog(int hourOfDay, int minute, final Preference preference) {
        // The listener's hourOfDay and minute shadow the method's parameters: they are the picked
        // time, while the outer ones only seed the dialog, and the final true asks for a 24-hour
        // picker. For example, picking 22:30 on the begin entry stores 22 and 30, rebinds push,
        // then rereads the stored string for the summary.
        TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (preference == mNoDisturbBeginTime) {
                    WizSystemSettings.setFeatureAlertsBegainTime(getActivity(), hourOfDay, minute);
                    updatePushSettings();
                    mNoDisturbBeginTime.setSummary(WizSystemSettings.getFeatureAlertsBegainTimeString(getActivity()));
                } else {
                    // Any preference other than the begin entry is treated as the end entry;
                    // onPreferenceClick opens this dialog only for those two.
                    WizSystemSettings.setFeatureAlertsEndTime(getActivity(), hourOfDay, minute);
                    updatePushSettings();
                    mNoDisturbEndTime.setSummary(WizSystemSettings.getFeatureAlertsEndTimeString(getActivity()));
                }
            }
        }, hourOfDay, minute, true);
        dialog.show();
    }
}
