/*
 * Shows the certificate status of one business group and lets the user initialize, modify or reset
 * it. preInit() asks CertHelper asynchronously whether the group's certificate is initialized.
 * init() then enables either the initialize entry or the modify entry, never both, and wires
 * clicks to this fragment. The group id comes from the biz_guid extra of the hosting activity's
 * intent. When the modify or verify activity returns OK, preInit() runs again so the status is
 * refreshed.
 */
package cn.lormeza.note.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import cn.lormeza.note.R;
import cn.lormeza.note.WebViewActivity;
import cn.lormeza.note.WizModifyCertActivity;
import cn.lormeza.note.WizVerifyBizCertActivity;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.note.ui.WizDialogHelper.OnClickListener;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizAsyncAction.WizAsyncActionThread;
import cn.lormeza.sdk.api.WizAsyncAction.WizSimpleAction;
import cn.lormeza.sdk.util.CertHelper;

public class BizCertInfoFragment extends WizBasePreferenceFragment implements OnPreferenceClickListener {

    /**
     * Stores the group id in the fragment arguments under the biz_guid key.
     */
    public static BizCertInfoFragment newInstance(String bizGuid) {
        BizCertInfoFragment fragment = new BizCertInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("biz_guid", bizGuid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(savedInstanceState, R.xml.wiz_biz_cert_info);
        getActivity().setTheme(R.style.SettingPreferenceTheme);

        preInit();
    }

    // 从 activity 中获取
    private String getBizGuid() {
        // Read from the hosting activity's intent extra biz_guid each time it is called.
        return getActivity().getIntent().getStringExtra("biz_guid");
    }

    private void preInit() {
        // certHelper must be set before the async work reads it. If the check throws, the hosting
        // activity is closed, since the screen has no status to show.
        certHelper = CertHelper.getInstance();
        WizAsyncAction.startAsyncAction(null, new WizSimpleAction<Object, Boolean>() {

            @Override
            public Boolean work(WizAsyncActionThread<Object, Boolean> thread, Object inputObject) throws Exception {
                return certHelper.isCertInitialed(getBizGuid());
            }

            @Override
            public void onEnd(Object inputObject, Boolean initial) {
                init(initial);
            }

            @Override
            public void onException(Object inputObject, Exception e) {
                getActivity().finish();
            }
        });
    }

    private void init(boolean initial) {
        // The flag drives both entries. Once the certificate is initialized, the initialize entry
        // is disabled and modify is enabled; before that it is the reverse. Reset stays clickable
        // in both cases.
        initInitial(initial);
        initModify(initial);
        initReset();
    }

    private Preference getInitial() {
        return findPreference("bizCertInfoStatus");
    }

    private void initInitial(boolean initial) {
        Preference pref = getInitial();
        pref.setOnPreferenceClickListener(this);
        pref.setEnabled(!initial);
        pref.setSummary(initial ? R.string.cert_inited : R.string.cert_not_inited);
    }

    private Preference getModify() {
        return findPreference("bizCertInfoModify");
    }

    private void initModify(boolean initial) {
        Preference pref = getModify();
        pref.setOnPreferenceClickListener(this);
        pref.setEnabled(initial);
    }

    private Preference getReset() {
        return findPreference("bizCertInfoReset");
    }

    private void initReset() {
        getReset().setOnPreferenceClickListener(this);
    }

    /**
     * Singleton helper, set in preInit() and used by the async initialization check.
     */
    private CertHelper certHelper;

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == getInitial()) {
            OnClickListener aboutEncryptListener = new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    WebViewActivity.start(getActivity(), R.string.app_name,
                            "http://help.example/how-to-use-encrypted-group", true);
                }
            };
            OnClickListener verifyCertListener = new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    WizVerifyBizCertActivity.start(getActivity(), getBizGuid());
                }
            };
            WizDialogHelper.showTwoBtnDialog(getActivity(), R.string.tip_dialog_encrypt_biz_title,
                    R.string.tip_dialog_encrypt_biz, R.string.wiz_about_help, aboutEncryptListener,
                    R.string.ok, verifyCertListener);
        } else if (preference == getModify()) {
            WizModifyCertActivity.start(this, getBizGuid());
        } else if (preference == getReset()) {
            WizVerifyBizCertActivity.start(getActivity(), getBizGuid());
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results from the modify or verify screens start a fresh status check through
        // preInit().
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == WizModifyCertActivity.ACTIVITY_ID
                    || requestCode == WizVerifyBizCertActivity.ACTIVITY_ID) {
                preInit();
            }
        }
    }
}
