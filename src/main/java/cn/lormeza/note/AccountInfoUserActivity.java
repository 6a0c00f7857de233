/*
 * Preference screen for the account user's details, hosting AccountInfoUserFragment through
 * WizPreferenceBaseActivity.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;

import cn.lormeza.note.fragment.AccountInfoUserFragment;
import cn.lormeza.sdk.util.WizMisc;

public class AccountInfoUserActivity extends WizPreferenceBaseActivity {

    /**
     * AccountInfoAndSettingsActivity.onActivityResult matches this request code and rebuilds its
     * list on RESULT_OK.
     */
    public static final int ACTIVITY_ID = WizMisc.getActivityId();

    public static void startForResult(Activity activity) {
        Intent intent = new Intent(activity, AccountInfoUserActivity.class);
        activity.startActivityForResult(intent, ACTIVITY_ID);
    }

    @Override
    protected PreferenceFragment getPreferenceFragment() {
        return new AccountInfoUserFragment();
    }
}
