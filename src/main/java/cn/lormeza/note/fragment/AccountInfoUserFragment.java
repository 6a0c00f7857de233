/*
 * Shows the signed-in user's account details as a preference screen and lets the user rename,
 * change email, mobile number or password, bind or unbind WeChat, Weibo and QQ, or open account
 * deletion. init() reads the user info from the local database into userInfo, fills each
 * preference from it, and then attaches this fragment as click and change listener. A click opens
 * another activity, shows a dialog, or starts an async action that calls the XML-RPC server and
 * then refreshes user info. After such work or a returned activity result succeeds, init() runs
 * again so the screen matches the new userInfo.
 */
package cn.lormeza.note.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;

import cn.lormeza.note.ModifyAccountPasswordActivity;
import cn.lormeza.note.ModifyEmailActivity;
import cn.lormeza.note.ModifyMobileActivity;
import cn.lormeza.note.OpenIdAuthActivity;
import cn.lormeza.note.OpenIdAuthBySdkActivity;
import cn.lormeza.note.OpenIdAuthByWebViewActivity;
import cn.lormeza.note.R;
import cn.lormeza.note.WebViewActivity;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.note.ui.WizDialogHelper.OnClickListener;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizApiUrl2;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizAsyncAction.WizAsyncActionThread;
import cn.lormeza.sdk.api.WizAsyncAction.WizSimpleAction;
import cn.lormeza.sdk.api.WizObject.SnsType;
import cn.lormeza.sdk.api.WizObject.WizUserInfo;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMedalUtil;

public class AccountInfoUserFragment extends WizBasePreferenceFragment implements OnPreferenceClickListener,
        OnPreferenceChangeListener {

    /**
     * Snapshot of the user read from the local database by init(). Every init method and click
     * branch decides bound or unbound state from it, so it stays stale until init() runs again.
     */
    private WizUserInfo userInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preference XML must be loaded before init(), since init looks preferences up by key
        // and findPreference returns null for keys that are not loaded.
        setContentView(savedInstanceState, R.xml.wiz_account_info_user);
        getActivity().setTheme(R.style.SettingPreferenceTheme);

        init();
    }

    private String getUserId() {
        return WizAccountSettings.getUserId(getActivity());
    }

    private WizDatabase getDb() {
        // The database is looked up by the user id stored in account settings, and each call
        // resolves it afresh instead of caching it.
        return WizDatabase.getDb(getActivity(), getUserId(), null);
    }

    private void init() {
        // userInfo must be loaded before the init calls that read it. Listeners are attached last,
        // after the preferences hold their values.
        userInfo = getDb().getUserInfo();
        initName();
        initEmail();
        initMobile();
        initDeleteAccount();
        initWeChat();
        initWeibo();
        initQQ();

        setListener();
    }

    private void setListener() {
        // Every preference inside these two categories gets the click listener through the loops.
        // The delete-account entry gets its listener explicitly.
        PreferenceCategory categoryUser = (PreferenceCategory) findPreference("infoUser");
        PreferenceCategory categorySns = (PreferenceCategory) findPreference("infoUserSns");
        setClickListener(categoryUser);
        setClickListener(categorySns);
        setChangeListener(categorySns);
        getDeleteAccount().setOnPreferenceClickListener(this);
    }

    private void setClickListener(PreferenceCategory category) {
        int count = category.getPreferenceCount();
        for (int i = 0; i < count; i++) {
            category.getPreference(i).setOnPreferenceClickListener(this);
        }
    }

    private void setChangeListener(PreferenceCategory category) {
        int count = category.getPreferenceCount();
        for (int i = 0; i < count; i++) {
            Preference preference = category.getPreference(i);
            // Only checkbox entries get the change listener. onPreferenceChange returns false for
            // them, so a tap never flips a box by itself.
            if (preference instanceof CheckBoxPreference) {
                preference.setOnPreferenceChangeListener(this);
            }
        }
    }

    // weChat
    private CheckBoxPreference getWeChat() {
        return (CheckBoxPreference) findPreference("infoUserWeChat");
    }

    private void initWeChat() {
        CheckBoxPreference weChat = getWeChat();
        // The box only mirrors the binding state in userInfo, and the summary shows the bound
        // account name or the not-bound text.
        weChat.setChecked(userInfo.isBindWeChat());
        weChat.setSummary(userInfo.isBindWeChat() ? userInfo.weixin : getString(R.string.not_bind_sns));
    }

    // weibo
    private CheckBoxPreference getWeibo() {
        return (CheckBoxPreference) findPreference("infoUserSina");
    }

    private void initWeibo() {
        CheckBoxPreference weibo = getWeibo();
        weibo.setChecked(userInfo.isBindSina());
        weibo.setSummary(userInfo.isBindSina() ? userInfo.sina : getString(R.string.not_bind_sns));
    }

    // qq
    private CheckBoxPreference getQQ() {
        return (CheckBoxPreference) findPreference("infoUserQq");
    }

    private void initQQ() {
        CheckBoxPreference qq = getQQ();
        qq.setChecked(userInfo.isBindQq());
        qq.setSummary(userInfo.isBindQq() ? userInfo.qq : getString(R.string.not_bind_sns));
    }

    // delete account
    private Preference getDeleteAccount() {
        return findPreference("infoDeleteAccount");
    }

    private void initDeleteAccount() {
        SpannableString ss = new SpannableString(getString(R.string.delete_account));
        // 0xffff0000 is opaque red in ARGB. The span covers the whole string, so the entire
        // delete-account title is drawn red.
        ForegroundColorSpan span = new ForegroundColorSpan(0xffff0000);
        ss.setSpan(span, 0, ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        getDeleteAccount().setTitle(ss);
    }

    // mobile
    private Preference getMobile() {
        return findPreference("infoMobile");
    }

    private void initMobile() {
        // Example: a bound but unverified number gives the number followed by the unverified
        // string in parentheses. With no bound number, the summary is the not-bound text.
        String summary = null;
        if (userInfo.isBindMobile()) {
            String mobile = userInfo.mobile;
            if (userInfo.isMobileVerified()) {
                summary = mobile + "(" + getString(R.string.verified) + ")";
            } else {
                summary = mobile + "(" + getString(R.string.unverified) + ")";
            }
        } else {
            summary = getString(R.string.not_bind_sns);
        }
        getMobile().setSummary(summary);
    }

    // email
    private Preference getEmail() {
        return findPreference("infoUserEmail");
    }

    private void initEmail() {
        Preference email = getEmail();
        // An unbound user sees the bind title and keeps the summary from the XML. A bound user
        // sees the modify title with the current address as the summary.
        if (!userInfo.isBindEmail()) {
            email.setTitle(R.string.bind_email);
        } else {
            email.setTitle(R.string.modify_email);
            email.setSummary(userInfo.email);
        }
    }

    // modify password
    private Preference getPassword() {
        return findPreference("infoUserPass");
    }

    // modify name
    private Preference getName() {
        return findPreference("infoUserName");
    }

    private void initName() {
        getName().setSummary(userInfo.getDisplayName());
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == getName()) {
            showChangeNameDialog(getName().getSummary());
        } else if (preference == getPassword()) {
            if (!userInfo.isBindEmail()) {
                ToastUtil.showShortToast(getActivity(), R.string.bind_email_before_modify_password);
                return false;
            }
            ModifyAccountPasswordActivity.start(this);
        } else if (preference == getEmail()) {
            // The flag tells the email screen whether this is a first bind (true) or a change of
            // an existing address.
            ModifyEmailActivity.start(this, !userInfo.isBindEmail());
        } else if (preference == getWeChat()) {
            onWeChatClick();
        } else if (preference == getWeibo()) {
            onSinaClick();
        } else if (preference == getQQ()) {
            onQQClick();
        } else if (preference == getMobile()) {
            ModifyMobileActivity.start(this);
        } else if (preference == getDeleteAccount()) {
            // The deletion page URL is built from the current API base URL and shown in a web
            // view.
            WebViewActivity.start(this, R.string.delete_account,
                    WizApiUrl2.getDeleteAccountUrl(WizApiUrl2.getInstance().getApiUrl()), true);
        }
        return false;
    }

    /**
     * Each SNS click toggles the binding. A bound account asks for confirmation before unbinding.
     * An unbound one starts authorization, and its success comes back through onActivityResult.
     * WeChat and QQ authorize through the SDK activity, Weibo through the web-view activity.
     */
    private void onWeChatClick() {
        if (userInfo.isBindWeChat()) {
            unBindSns(SnsType.WEIXIN);
        } else {
            OpenIdAuthBySdkActivity.startForBind(this, SnsType.WEIXIN);
        }
    }

    private void onSinaClick() {
        if (userInfo.isBindSina()) {
            unBindSns(SnsType.SINA);
        } else {
            OpenIdAuthByWebViewActivity.startForBind(this, SnsType.SINA);
        }
    }

    private void onQQClick() {
        if (userInfo.isBindQq()) {
            unBindSns(SnsType.QQ);
        } else {
            OpenIdAuthBySdkActivity.startForBind(this, SnsType.QQ);
        }
    }

    /**
     * Unbinding runs only after the user confirms in the OK/cancel dialog. No cancel listener is
     * passed.
     */
    private void unBindSns(final SnsType snsType) {
        OnClickListener listener = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                doUnBind(snsType);
            }
        };
        WizDialogHelper.showTwoOkCancelWizDialog(getActivity(), R.string.confirm_un_bind, null, listener);
    }

    private void doUnBind(final SnsType snsType) {
        // work unbinds on the server and then refreshes user info. onEnd touches the UI only while
        // the fragment still has an activity, because the action can finish after the user has
        // left.
        WizAsyncAction.startAsyncAction(null, new WizSimpleAction() {

            @Override
            public Object work(WizAsyncActionThread thread, Object inputObject) throws Exception {
                WizASXmlRpcServer.getInstance().unBindSns(snsType);
                WizASXmlRpcServer.getInstance().updateUserInfo();
                return null;
            }

            @Override
            public void onEnd(Object inputObject, Object resultObject) {
                if (!isDetached() && getActivity() != null) {
                    ToastUtil.showShortToast(getActivity(), R.string.unbind_sns_success);
                    init();
                }
            }

            @Override
            public void onException(Object inputObject, Exception e) {
                // A failure only shows a toast and leaves the screen unchanged.
                ToastUtil.showShortToast(getActivity(), R.string.unbind_sns_failed);

            }
        });
    }

    /**
     * defChars is the current display-name summary. The cursor is placed at its end so the user
     * can edit or append.
     */
    private void showChangeNameDialog(CharSequence defChars) {
        View view = View.inflate(getActivity(), R.layout.dialog_enter_text, null);
        final EditText editText = (EditText) view.findViewById(R.id.dialog_name_editText);
        editText.setText(defChars);
        editText.setSelection(defChars.length());

        OnClickListener listener = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = editText.getText().toString();
                // An empty name is rejected with a toast, and the dialog closes without any server
                // call. Otherwise the dialog closes first and the rename starts asynchronously.
                if (TextUtils.isEmpty(text)) {
                    ToastUtil.showShortToast(
                            getActivity(),
                            getString(R.string.prompt_cannot_empty,
                                    getString(R.string.account_info_user_nick_name)));
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                    changeNameOnServer(text);
                }
            }
        };
        OnClickListener cancel = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        WizDialogHelper.createAlertDialogBySoftInputWindow(
                getActivity(), R.string.account_info_user_nick_name, view, editText,
                listener, cancel).show();
    }

    /**
     * Renames on the server and refreshes user info. On success it redraws the screen, calls the
     * medal utility, and sets the hosting activity's result to OK so its caller can tell something
     * changed.
     */
    private void changeNameOnServer(final String name) {
        WizAsyncAction.startAsyncAction(null, new WizSimpleAction() {

            @Override
            public Object work(WizAsyncActionThread thread, Object inputObject) throws Exception {
                WizASXmlRpcServer.getInstance().changeDisplayName(name);
                WizASXmlRpcServer.getInstance().updateUserInfo();
                return null;
            }

            @Override
            public void onEnd(Object inputObject, Object resultObject) {
                if (!isDetached() && getActivity() != null) {
                    init();
                    WizMedalUtil.getNewMedal(6, false);
                    getActivity().setResult(Activity.RESULT_OK);
                }
            }

            @Override
            public void onException(Object inputObject, Exception e) {
                // On failure a save-failed toast appears, the exception is written to the log
                // file, and the screen keeps the old name.
                ToastUtil.showShortToast(getActivity(), R.string.tip_sava_failed);
                Logger.printExceptionToFile(getActivity(), e);
            }
        });
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results act. A finished OAuth bind fetches user info from the server
        // before redrawing, while a mobile change redraws straight from the local database.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == OpenIdAuthActivity.ACTIVITY_ID) {
                onOAuthSuccess();
            } else if (requestCode == ModifyMobileActivity.ACTIVITY_ID) {
                init();
            }
        }
    }

    /**
     * Fetches user info from the server, then redraws the screen through init(). A failure is only
     * logged.
     */
    private void onOAuthSuccess() {
        WizAsyncAction.startAsyncAction(null, new WizSimpleAction() {

            @Override
            public Object work(WizAsyncActionThread thread, Object inputObject) throws Exception {
                WizASXmlRpcServer.getInstance().updateUserInfo();
                return null;
            }

            @Override
            public void onEnd(Object inputObject, Object resultObject) {
                init();
            }

            @Override
            public void onException(Object inputObject, Exception e) {
                Logger.printExceptionToFile(e);
            }
        });
    }
}
