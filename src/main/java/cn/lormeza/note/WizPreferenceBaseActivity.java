package cn.lormeza.note;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * A screen with the toolbar over one preference fragment, given by the subclass.
 */
public abstract class WizPreferenceBaseActivity extends WizBaseActivity {

    protected abstract PreferenceFragment getPreferenceFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithoutBaseLayout(R.layout.activity_base);
        // A recreated screen gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.activity_base_layout, getPreferenceFragment())
                    .commit();
        }
    }
}
