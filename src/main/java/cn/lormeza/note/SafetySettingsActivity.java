/*
 * Opens the safety settings screen from any Context; getPreferenceFragment gives the
 * WizPreferenceBaseActivity base a new SafetySettingsFragment on each call.
 */
package cn.lormeza.note;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceFragment;

import cn.lormeza.note.fragment.SafetySettingsFragment;

public class SafetySettingsActivity extends WizPreferenceBaseActivity {
	public static void start(Context context) {
		context.startActivity(new Intent(context, SafetySettingsActivity.class));
	}

	@Override
	protected PreferenceFragment getPreferenceFragment() {
		return new SafetySettingsFragment();
	}
}
