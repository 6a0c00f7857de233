/*
 * Shows the app-lock and document-encryption settings screen and routes each tap to the activity
 * or dialog that changes it. init attaches this fragment as the click and change listener to every
 * child of three categories. It fills the app-lock switch and its fingerprint option from stored
 * settings. It then loads the personal certificate state and the business entries of encrypted
 * groups asynchronously. Change events are always rejected, so checkbox states change only when
 * onActivityResult, the fingerprint dialog or the async load rerun the init methods. Results from
 * the password, fingerprint and certificate activities come back through onActivityResult, which
 * refreshes the affected preferences.
 */
package cn.lormeza.note.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.TextUtils;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import cn.lormeza.note.BizCertInfoActivity;
import cn.lormeza.note.R;
import cn.lormeza.note.WizModifyCertActivity;
import cn.lormeza.note.WizSetupCertActivity;
import cn.lormeza.note.password.PasswordSettingCancelPasswordActivity;
import cn.lormeza.note.password.PasswordSettingSetPasswordActivity;
import cn.lormeza.note.password.PasswordSettingSwitchFingerPasswordActivity;
import cn.lormeza.note.receiver.WizWidget;
import cn.lormeza.note.sdk.InputCertPassword;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.CertHelper;
import cn.lormeza.sdk.util.WizMedalUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SafetySettingsFragment extends WizBasePreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Singleton taken in init; the background load uses it to test whether the personal
     * certificate is set up.
     */
    private CertHelper certHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(savedInstanceState, R.xml.wiz_safety_setting);
        getActivity().setTheme(R.style.SettingPreferenceTheme);
        init();
    }

    private void init() {
        certHelper = CertHelper.getInstance();
        setupListener();
        initAppSafetySettings();//应用安全设置
        prepareDocSafetyData();//文档安全设置
    }

    private void setupListener() {
        //加监听
        PreferenceCategory appSafetyCategory = (PreferenceCategory) findPreference("appSafetyCategory");
        PreferenceCategory docSafetyCategory = (PreferenceCategory) findPreference("docSafetyCategory");
        PreferenceCategory encryptBiz = (PreferenceCategory) findPreference("encryptBiz");
        addListener2Child(appSafetyCategory);
        addListener2Child(docSafetyCategory);
        addListener2Child(encryptBiz);
    }

    /**
     * Registers this fragment as both listeners on each direct child of the category, replacing
     * any earlier listener on that child.
     */
    private void addListener2Child(PreferenceCategory category) {
        final int count = category.getPreferenceCount();
        for (int i = 0; i < count; i++) {
            Preference preference = category.getPreference(i);
            preference.setOnPreferenceClickListener(this);
            preference.setOnPreferenceChangeListener(this);
        }
    }

    private String getUserId() {
        return WizAccountSettings.getUserId(getActivity());
    }

    private WizDatabase getDb() {
        // Looked up by the current user id on each call; the null third argument is passed as is.
        return WizDatabase.getDb(getActivity(), getUserId(), null);
    }

    private void initPersonalDocSafety(boolean certInitialed) {
        initPersonalDocInitial(certInitialed);
        initPersonalDocModify(certInitialed);
        initPersonalDocFinger(certInitialed);
    }

    private Preference getPersonalDocInitial() {
        return findPreference("docSafetyInit");
    }

    /**
     * Setup is offered only while no certificate exists; once one does, the entry is disabled and
     * its summary says so.
     */
    private void initPersonalDocInitial(boolean certInitialed) {
        Preference docPreference = getPersonalDocInitial();
        docPreference.setEnabled(!certInitialed);
        docPreference.setSummary(certInitialed ? R.string.cert_inited : R.string.cert_not_inited);
    }

    private Preference getPersonalDocModify() {
        return findPreference("docSafetyModify");
    }

    /**
     * The inverse of setup: modify is usable only after a certificate exists.
     */
    private void initPersonalDocModify(boolean certInitialed) {
        getPersonalDocModify().setEnabled(certInitialed);
    }


    private Preference getPersonalDocFinger() {
        return findPreference("docSafetyFinger");
    }

    private void initPersonalDocFinger(boolean certInitialed) {
        CheckBoxPreference preference = (CheckBoxPreference) getPersonalDocFinger();
        // The checkbox can be toggled only when a certificate exists, the device has a fingerprint
        // sensor and at least one fingerprint is enrolled.
        final boolean isEnable = certInitialed && isHardwareDetected() && hasEnrolledFingerprints();
        preference.setEnabled(isEnable);
        preference.setSummary(getPersonalDocFingerSummary(certInitialed));
        // Checked only if the certificate exists and the per-user flag is on; without a
        // certificate it shows unchecked whatever is stored.
        preference.setChecked(certInitialed && isPersonalDocFingerOn());
    }

    /**
     * Checks the conditions in order and reports the first that fails: no certificate, then no
     * sensor, then no enrolled fingerprint. For example, a certificate and a sensor but no
     * enrolled fingerprint give has_not_encrolled_fingerprints. Only when all pass does it report
     * the stored on or off state.
     */
    private int getPersonalDocFingerSummary(boolean certInitialed) {
        if (certInitialed) {
            if (isHardwareDetected()) {
                if (hasEnrolledFingerprints()) {
                    boolean fingerOn = isPersonalDocFingerOn();
                    return fingerOn ? R.string.system_settings_unlock_finger_on : R.string.system_settings_unlock_finger_off;
                }
                return R.string.has_not_encrolled_fingerprints;
            }
            return R.string.device_not_support;
        }
        return R.string.cert_not_inited;
    }

    private boolean isPersonalDocFingerOn() {
        return WizSystemSettings.isInputCertByFingerOn(getActivity(), getUserId());
    }

    private void prepareDocSafetyData() {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread thread, Object param) throws Exception {
                boolean certInitialed = certHelper.isCertInitialed(null);
                thread.sendStatusMessage("certInitialed", 0, 0, certInitialed);
                HashMap<String, WizObject.BizInfo> allBizInfos = getDb().getAllBizInfos();
                ArrayList<WizObject.WizKb> allGroups = getDb().getAllGroups();
                List<WizObject.BizInfo> encryptBizs = new ArrayList<WizObject.BizInfo>();
                // Collects the business entry of each encrypted group, keyed by the group's
                // business guid; contains keeps an entry from being added twice when several
                // groups share it.
                for (WizObject.WizKb g : allGroups) {
                    if (g.isEncrypt()) {
                        WizObject.BizInfo biz = allBizInfos.get(g.bizGuid);
                        if (!encryptBizs.contains(biz))
                            encryptBizs.add(biz);
                    }
                }
                // The list goes out as an untyped object; onStatus rebuilds a typed list from it.
                thread.sendStatusMessage("bizInitialed", 0, 0, encryptBizs);
                return null;
            }

            @Override
            public void onStatus(Object param, String messageType, int errorCode, int returnCode, Object returnObject) {
                if (TextUtils.equals(messageType, "certInitialed")) {
                    // Refreshes all three personal document entries from the certificate state.
                    initPersonalDocSafety((Boolean) returnObject);
                } else if (TextUtils.equals(messageType, "bizInitialed")) {
                    List<WizObject.BizInfo> bizs = new ArrayList<WizObject.BizInfo>();
                    // Copies only BizInfo elements, so null entries or anything else in the list
                    // are dropped.
                    if (returnObject instanceof List<?>) {
                        for (Object obj : (List<?>) returnObject)
                            if (obj instanceof WizObject.BizInfo) {
                                bizs.add((WizObject.BizInfo) obj);
                            }
                    }
                    PreferenceCategory preCategory = (PreferenceCategory) findPreference("encryptBiz");
                    // Cleared first so that reloading after a certificate change does not leave
                    // duplicate entries.
                    preCategory.removeAll();
                    for (WizObject.BizInfo bizInfo : bizs) {
                        Preference preference = new Preference(getActivity());
                        preference.setTitle(bizInfo.name);
                        preCategory.addPreference(preference);
                        // The business guid becomes the key, which onPreferenceClick passes on to
                        // the business certificate screen.
                        preference.setKey(bizInfo.guid);
                    }
                    // Reattaches listeners across all three categories, which covers the entries
                    // just added.
                    setupListener();
                }
            }
        });
    }

    private void initAppSafetySettings() {
        initAppSafetySwitch();
        initAppSafetyFinger();
    }

    private CheckBoxPreference getAppSafetyFinger() {
        return (CheckBoxPreference) findPreference("systemSettingsCheckBoxFinger");
    }

    /**
     * The same ordered check as the document fingerprint summary, with password protection taking
     * the place of the certificate.
     */
    private int getAppSafetyFingerSummary() {
        if (isAppSafetyOn()) {
            if (isHardwareDetected()) {
                if (hasEnrolledFingerprints()) {
                    boolean fingerOpen = WizSystemSettings.isFingerPrintOpen();
                    return fingerOpen ? R.string.system_settings_unlock_finger_on : R.string.system_settings_unlock_finger_off;
                }
                return R.string.has_not_encrolled_fingerprints;
            }
            return R.string.device_not_support;
        }
        return R.string.system_settings_password_protect_not_open;
    }

    private boolean isAppSafetyFingerEnable() {
        return isAppSafetyOn() && isHardwareDetected() && hasEnrolledFingerprints();
    }

    private boolean isAppSafetyOn() {
        return WizSystemSettings.isPasswordProtection(getActivity());
    }

    private void initAppSafetyFinger() {
        CheckBoxPreference preference = getAppSafetyFinger();
        preference.setSummary(getAppSafetyFingerSummary());
        preference.setEnabled(isAppSafetyFingerEnable());
        // The checked state reflects the stored fingerprint flag even while the option is
        // disabled.
        preference.setChecked(isAppSafetyFingerOn());
    }

    private boolean isAppSafetyFingerOn() {
        return WizSystemSettings.isFingerPrintOpen();
    }

    private boolean isHardwareDetected() {
        return FingerprintManagerCompat.from(getActivity()).isHardwareDetected();
    }

    private boolean hasEnrolledFingerprints() {
        return FingerprintManagerCompat.from(getActivity()).hasEnrolledFingerprints();
    }

    private CheckBoxPreference getAppSafetySwitch() {
        return (CheckBoxPreference) findPreference("systemSettingsCheckBox");
    }

    private void initAppSafetySwitch() {
        getAppSafetySwitch().setChecked(isAppSafetyOn());
    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Rejecting every change keeps checkboxes from flipping on click; their state is set only
        // by the init methods once the real change has been made elsewhere.
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Each getter calls findPreference again, so these are identity checks against the current
        // preference objects.
        if (preference == getAppSafetySwitch()) {
            onAppSafetyClick();
            // Handled branches return true to consume the click; the setup, modify and business
            // branches fall through to false.
            return true;
        } else if (preference == getAppSafetyFinger()) {
            PasswordSettingSwitchFingerPasswordActivity.startForResult(this);
            return true;
        } else if (preference == getPersonalDocInitial()) {
            WizSetupCertActivity.startSetupPersonalCert(getActivity());
        } else if (preference == getPersonalDocModify()) {
            WizModifyCertActivity.start(this, null);
        } else if (preference == getPersonalDocFinger()) {
            showDocFingerDialog();
            return true;
        } else {
            // Any other child preference is taken as a business entry whose key is its guid.
            BizCertInfoActivity.start(this, preference.getKey());
        }
        return false;
    }

    private void onAppSafetyClick() {
        // Turning protection off goes through the cancel-password screen and turning it on through
        // the set-password screen; the switch changes only when that screen returns RESULT_OK.
        if (isAppSafetyOn()) {
            PasswordSettingCancelPasswordActivity.startForResult(this);
        } else {
            PasswordSettingSetPasswordActivity.startForResult(this);
        }
    }

    private void showDocFingerDialog() {
        // Asks for the certificate password first; the stored fingerprint flag is toggled only on
        // SUCCESS, and any other result changes nothing.
        InputCertPassword.inputPassword(getActivity(), false, null, new CertHelper.CertListener() {
            @Override
            public void onResult(CertHelper.CertResult result) {
                if (result == CertHelper.CertResult.SUCCESS) {
                    try {
                        if (isPersonalDocFingerOn()) {
                            // Switching off stores an empty password with the flag false.
                            WizSystemSettings.setInputCertByFinger(getActivity(), getUserId(), getDb().getUserInfo().userGuid, "", false, "");
                        } else {
                            String password = CertHelper.getInstance().getCertPassword("");
                            // Switching on stores the certificate password fetched after the
                            // successful entry, with the flag true.
                            WizSystemSettings.setInputCertByFinger(getActivity(), getUserId(), getDb().getUserInfo().userGuid, password, true, "");
                        }
                        // Refreshes the entry as initialized, since the password entry has just
                        // succeeded; an exception skips this refresh and only prints the stack
                        // trace.
                        initPersonalDocFinger(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results leave every setting unchanged.
        if (resultCode != Activity.RESULT_OK)
            return;
        if (PasswordSettingSetPasswordActivity.ACTIVITY_ID == requestCode) {
            String pwd = PasswordSettingSetPasswordActivity.getPassword(data);
            // Stores the new password and turns protection on, which also redraws the app-lock
            // entries.
            setPasswordProtection(true, pwd);
            //更新桌面组件
            WizWidget.updateWizWidget(getActivity());
            WizMedalUtil.getNewMedal(23, false);
        } else if (PasswordSettingCancelPasswordActivity.ACTIVITY_ID == requestCode) {
            setPasswordProtection(false, "");
            //更新桌面组件
            WizWidget.updateWizWidget(getActivity());
        } else if (WizSetupCertActivity.ACTIVITY_ID == requestCode) {
            // A new certificate affects both personal entries and possibly the business list, so
            // the whole init reruns, including the async load.
            init();
        } else if (PasswordSettingSwitchFingerPasswordActivity.ACTIVITY_ID == requestCode) {
            // Only the fingerprint option needs refreshing after its own screen returns.
            initAppSafetyFinger();
        } else if (WizModifyCertActivity.ACTIVITY_ID == requestCode) {
            init();
        }
    }

    /**
     * Writes both the flag and the password, which is empty when turning off, before redrawing the
     * switch and the fingerprint option from the new state.
     */
    private void setPasswordProtection(boolean protectionOn, String password) {
        WizSystemSettings.setPasswordProtection(getActivity(), protectionOn);
        WizSystemSettings.setSystemPassword(getActivity(), password);
        //根据状态刷新UI
        initAppSafetySettings();
    }
}
