/*
 * Message notification settings. A master switch starts or stops the notification service and
 * enables or disables every other option; a list sets the service's loop period; two entries edit
 * the start and end of a do-not-disturb window. Preferences are loaded from XML before init looks
 * them up by key. Changes go to onPreferenceChange, and the time entries open a 24-hour
 * TimePickerDialog whose result is stored through WizSystemSettings and shown back as the entry's
 * summary.
 */
package cn.lormeza.note;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.widget.TimePicker;

import cn.lormeza.note.service.NotifyService;
import cn.lormeza.sdk.WizResources;
import cn.lormeza.sdk.settings.WizSystemSettings;

public class MessagesSettingActivity extends WizBasePreferenceActivity implements
		Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	private Preference mNotifications;
	private Preference mNoDisturbBeginTime;
	private Preference mNoDisturbEndTime;
	private ListPreference mLoopIntervalTime;
	private Preference mAtAlert;
	private Preference mEditAlert;
	private Preference mCommentAlert;
	private Preference mReceiveMessageInWifi;
	private Preference mReceiveMessageInMobileNetworks;

	public static void start(Context ctx) {
		Intent intent = new Intent(ctx, MessagesSettingActivity.class);
		ctx.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before init, since findPreference returns null for keys not yet added and the
		// setters in init would then throw.
		addPreferencesFromResource(R.xml.wiz_messages_setting);
		init();
	}

	public void init() {
		initActionBar();
		initNotificationsSettings();
		initNoDisturbTimeSetting();

		mAtAlert = findPreference("messages_settings_at_alert");
		mEditAlert = findPreference("messages_settings_edit_alert");
		mCommentAlert = findPreference("messages_settings_comment_alert");
		mReceiveMessageInWifi = findPreference("messages_settings_receive_messages_in_wifi");
		mReceiveMessageInMobileNetworks = findPreference("messages_settings_receive_messages_in_mobile_networks");

		// Runs last because it touches every field assigned above; the initial state follows the
		// saved switch value.
		enableOtherPreference(WizSystemSettings.isNotificationsOpen(this));
	}

	public void initActionBar() {
		getSupportActionBar().setTitle(R.string.system_settings_messages);
	}

	public void initNotificationsSettings() {
		mNotifications = findPreference("messages_settings_notifications");
		mNotifications.setOnPreferenceChangeListener(this);
		mLoopIntervalTime = (ListPreference) findPreference("messages_settings_loop_interval_time");
		mLoopIntervalTime.setOnPreferenceChangeListener(this);
		// The stored index must lie within R.array.loop_interval_time, or the array lookup throws.
		mLoopIntervalTime
				.setSummary(getResources()
						.getStringArray(R.array.loop_interval_time)[WizSystemSettings
						.getLoopIntervalTimeIndex(this)]);
	}

	private void initNoDisturbTimeSetting() {
		mNoDisturbBeginTime = findPreference("messages_settings_no_disturb_begin_time");
		mNoDisturbEndTime = findPreference("messages_settings_no_disturb_end_time");
		mNoDisturbBeginTime.setSummary(WizSystemSettings
				.getFeatureAlertsBegainTimeString(this));
		mNoDisturbEndTime.setSummary(WizSystemSettings
				.getFeatureAlertsEndTimeString(this));
		mNoDisturbBeginTime.setOnPreferenceClickListener(this);
		mNoDisturbEndTime.setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean ret = false;
		// Returning true lets the preference store newValue; a change to any other preference is
		// rejected with false.
		if (preference == mNotifications) {
			enableOtherPreference((Boolean) newValue);
			if ((Boolean) newValue) {
				// NotifyService.start reads the switch, which keeps the new value only after this returns.
				((android.preference.TwoStatePreference) preference).setChecked(true);
				NotifyService.start(this);
			} else {
				NotifyService.stop(this);
			}
			ret = true;
		} else if (preference == mLoopIntervalTime) {
			// newValue is the chosen entry's value, an index as a string; for example "2" shows
			// the third label and sets the period that WizSystemSettings maps index 2 to.
			setLoopIntervalTimeSummary((String) newValue);
			NotifyService.changeLooperPeriodIfServiceRun(this,
					getLoopIntervalTimeInMilliseconds((String) newValue));
			ret = true;
		}
		return ret;
	}

	/**
	 * Every dependent option follows the master switch; the switch's own enabled state is not
	 * touched here.
	 */
	private void enableOtherPreference(boolean enable) {
		mLoopIntervalTime.setEnabled(enable);
		mNoDisturbBeginTime.setEnabled(enable);
		mNoDisturbEndTime.setEnabled(enable);
		mAtAlert.setEnabled(enable);
		mEditAlert.setEnabled(enable);
		mCommentAlert.setEnabled(enable);
		mReceiveMessageInWifi.setEnabled(enable);
		mReceiveMessageInMobileNetworks.setEnabled(enable);
	}

	private long getLoopIntervalTimeInMilliseconds(String newValue) {
		// Throws NumberFormatException if the value is not an integer string.
		int id = Integer.parseInt(newValue);
		return WizSystemSettings.getIntervalTimeInMilliseconds(this, id);
	}

	private void setLoopIntervalTimeSummary(String newValue) {
		if (!TextUtils.isEmpty(newValue)) {
			int id = Integer.parseInt(newValue);
			String[] stringArray = WizResources.getStringArray(this,
					R.array.loop_interval_time);
			String mSummary = "";
			// An index outside the array leaves the summary blank instead of failing; for example
			// "9" with five labels gives an empty summary.
			try {
				mSummary = stringArray[id];
			} catch (Exception e) {
			}
			mLoopIntervalTime.setSummary(mSummary);
		}

	}

	@Override
	public boolean onPreferenceClick(final Preference preference) {
		if (preference == mNoDisturbBeginTime) {
			// The dialog opens at the currently stored time.
			WizSystemSettings.WizTime time = WizSystemSettings
					.getFeatureAlertsBegainTime(MessagesSettingActivity.this);
			showTimePickerDialog(time.hourOfDay, time.minute, preference);
		} else if (preference == mNoDisturbEndTime) {
			WizSystemSettings.WizTime time = WizSystemSettings
					.getFeatureAlertsEndTime(MessagesSettingActivity.this);
			showTimePickerDialog(time.hourOfDay, time.minute, preference);
		}
		// Returning false leaves the click unconsumed, so the preference's default handling still
		// runs.
		return false;
	}

	private void showTimePickerDialog(int hourOfDay, int minute,
			final Preference preference) {
		// The final true argument asks for a 24-hour picker.
		new TimePickerDialog(MessagesSettingActivity.this,
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						// Any preference other than the begin time is treated as the end time; the
						// summary is read back from settings so it shows the stored, formatted
						// value.
						if (preference == mNoDisturbBeginTime) {
							WizSystemSettings.setFeatureAlertsBegainTime(
									MessagesSettingActivity.this, hourOfDay,
									minute);
							mNoDisturbBeginTime
									.setSummary(WizSystemSettings
											.getFeatureAlertsBegainTimeString(MessagesSettingActivity.this));
						} else {
							WizSystemSettings.setFeatureAlertsEndTime(
									MessagesSettingActivity.this, hourOfDay,
									minute);
							mNoDisturbEndTime
									.setSummary(WizSystemSettings
											.getFeatureAlertsEndTimeString(MessagesSettingActivity.this));
						}
					}
				}, hourOfDay, minute, true).show();
	}
}
