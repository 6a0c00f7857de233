/*
 * Hosts the main settings screen: the base preference activity gets a new SettingsFragment from
 * getPreferenceFragment, and start opens it from any Context.
 */
package cn.lormeza.note;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceFragment;

import cn.lormeza.note.fragment.SettingsFragment;

public class SettingsActivity extends WizPreferenceBaseActivity {
	public static void start(Context context) {
		Intent intent = new Intent(context, SettingsActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected PreferenceFragment getPreferenceFragment() {
		return new SettingsFragment();
	}

}
