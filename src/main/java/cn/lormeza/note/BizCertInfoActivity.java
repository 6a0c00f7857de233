/*
 * Opens a preference screen for one business entry: start passes its guid in the biz_guid extra,
 * and getPreferenceFragment reads it back to build a BizCertInfoFragment.
 */
package cn.lormeza.note;

import android.app.Fragment;
import android.content.Intent;
import android.preference.PreferenceFragment;

import cn.lormeza.note.fragment.BizCertInfoFragment;

public class BizCertInfoActivity extends WizPreferenceBaseActivity {
    public static void start(Fragment fragment, String bizGuid) {
        Intent intent = new Intent(fragment.getActivity(), BizCertInfoActivity.class);
        intent.putExtra("biz_guid", bizGuid);
        fragment.startActivity(intent);
    }

    @Override
    protected PreferenceFragment getPreferenceFragment() {
        String bizGuid = getIntent().getStringExtra("biz_guid");
        return BizCertInfoFragment.newInstance(bizGuid);
    }
}
