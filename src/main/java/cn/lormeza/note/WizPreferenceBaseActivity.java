package cn.lormeza.note;

import android.content.Intent;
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

    /** The fragment starts some screens through this activity and takes their results. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        android.app.Fragment fragment = getFragmentManager().findFragmentById(R.id.activity_base_layout);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
