package cn.lormeza.note.fragment;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Base of the app's preference screens, each hosted by a WizPreferenceBaseActivity.
 */
public abstract class WizBasePreferenceFragment extends PreferenceFragment {

    /**
     * Fills the screen from a preference xml. The values live in the default shared preferences
     * (WizSystemSettings reads them there), so the saved state holds nothing to restore.
     */
    protected void setContentView(Bundle savedInstanceState, int preferencesResId) {
        addPreferencesFromResource(preferencesResId);
    }
}
