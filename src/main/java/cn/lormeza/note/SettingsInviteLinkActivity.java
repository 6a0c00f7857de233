/*
 * Hosts the invite-link settings screen, backed by SettingsInviteLinkFragment. startForResult
 * launches it from a fragment, using ACTIVITY_ID from WizMisc as the request code.
 */
package cn.lormeza.note;

import android.content.Intent;
import android.preference.PreferenceFragment;

import androidx.fragment.app.Fragment;

import cn.lormeza.note.fragment.SettingsInviteLinkFragment;
import cn.lormeza.sdk.util.WizMisc;

public class SettingsInviteLinkActivity extends WizPreferenceBaseActivity {

	/**
	 * Set once when the class loads; a caller's onActivityResult can match on this request code.
	 */
	public static int ACTIVITY_ID = WizMisc.getActivityId();

	public static void startForResult(Fragment fragment) {
		Intent i = new Intent(fragment.getActivity(), SettingsInviteLinkActivity.class);
		fragment.startActivityForResult(i, ACTIVITY_ID);
	}

	@Override
	protected PreferenceFragment getPreferenceFragment() {
		return new SettingsInviteLinkFragment();
	}

}
