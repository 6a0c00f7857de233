/*
 * Drives a login screen made of a user-id field with a drop-down of accounts that signed in
 * before, a password field, an optional server-address row and a circular progress button.
 * onCreate calls init, which finds the views and wires each clear or help icon through
 * addEditListeners. When the user-id field loses focus, the address row is shown or hidden based
 * on a stored server address for that id. A login tap sets mLoginInProgress, starts a looping
 * 1..99 animation and calls the subclass's doLogin. The subclass reports the outcome through
 * loadSuccessProgress or loadErrorProgress, and the animation applies it the next time it reaches
 * 99.
 */
package cn.lormeza.note;

import cn.lormeza.note.ui.WizLoading;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.lormeza.custom.progressbar.circular.CircularProgressButton;
import cn.lormeza.custom.progressbar.circular.OnAnimationEndListener;
import cn.lormeza.note.adapter.AccountAutoCompleteAdapter;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.api.WizApiUrl2;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizBoxClient;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.settings.OEMPreferences;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.UnitUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.util.ArrayList;

public abstract class BaseLoginActivity extends WizBaseActivity implements View.OnClickListener {

    protected CircularProgressButton mLoginView;
    private AutoCompleteTextView mAutoCompleteUserIdTv;
    private EditText mPasswordEt;
    private AutoCompleteTextView mAddressAutoView;
    private LinearLayout mAddressLayout;
    /**
     * User ids of the stored accounts, filled once by initUserIdView. It feeds the drop-down and
     * also tells whether a typed id has signed in before.
     */
    private ArrayList<String> mLogedUsers = new ArrayList<>();
    private Handler mUIHandler = new Handler();
    /**
     * Login outcome read by the progress animation: 0 means no result yet, 100 means success and
     * -1 means error. The animation resets it to 0 once it has applied a result.
     */
    private int LoginResultProgress = 0;
    /**
     * Keeps onClick from starting a second login while the animation loop runs; only the animation
     * clears it, once it has applied a result.
     */
    private boolean mLoginInProgress = false;

    /**
     * Keeps the clear icon, and the help icon when there is one, in step with the field's focus
     * and text. For the user-id field, losing focus also sets the address row: a stored address
     * for the typed id shows the row filled with it, and a known id with no stored address hides
     * it. An unknown id with no address leaves the row as it was.
     */
    private void addEditListeners(final EditText editText, final ImageView clearView, final ImageView helpView) {

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                changeClearHelpVisibility(editText, clearView, helpView);
                if (editText == mAutoCompleteUserIdTv && !hasFocus) {
                    String userId = getInputUserId();
                    String address = WizSystemSettings.getServerAddress(userId, "");
                    if (!TextUtils.isEmpty(address)) {
                        changeAddressVisibility(true, address);
                    } else {
                        if (mLogedUsers.contains(userId)) {
                            changeAddressVisibility(false, "");
                        }
                    }
                }
            }
        });

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                changeClearHelpVisibility(editText, clearView, helpView);
            }
        });

    }

    /**
     * Hiding passes an empty string, so the row never keeps a stale address while hidden.
     */
    private void changeAddressVisibility(final boolean status, final String address) {
        mAddressLayout.setVisibility(status ? View.VISIBLE : View.GONE);
        mAddressAutoView.setText(address);
    }

    private void changeClearHelpVisibility(final EditText editText, final ImageView clearView, final ImageView helpView) {

        boolean isEmpty = TextUtils.isEmpty(editText.getText());
        boolean isFocus = editText.hasFocus();

        // The clear icon shows only for a focused, non-empty field; for example, typing the first
        // character into the focused empty password field switches it on.
        clearView.setVisibility(isEmpty || !isFocus ? View.GONE : View.VISIBLE);

        // the help icon takes the place of the clear icon while the focused field is empty
        if (helpView != null) {
            helpView.setVisibility(!isEmpty || !isFocus ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Runs the box lookup off the UI thread behind a loading indicator. An exception (passed on as
     * null) and a normal end both go to onWizBoxFound, which dismisses the indicator.
     */
    private void findWizBox() {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizAction() {
            @Override
            public Object work(final WizAsyncAction.WizAsyncActionThread thread, final Object database)
                    throws Exception {
                WizBoxClient client = new WizBoxClient();
                return client.findWizBox();
            }

            @Override
            public void onStatus(final Object database, final String tag, final int maxProgress,
                    final int progress, final Object status) {
            }

            @Override
            public void onException(final Object database, final Exception e) {
                onWizBoxFound(null);
            }

            @Override
            public void onEnd(final Object database, final Object result) {
                // The result is cast to String; a null result stays null and is treated as nothing
                // found.
                String strResult = (String) result;
                onWizBoxFound(strResult);
            }

            @Override
            public void onBegin(final Object database) {
                WizLoading.showLoading(BaseLoginActivity.this, R.string.wizbox_finding);
            }
        });
    }

    private void forgetPassword() {
        try {
            // Opens the password-recovery page for the typed id, passing the id's stored server
            // address or null when there is none. Any exception while building the URL or starting
            // the page is printed, and the screen stays as it is.
            WebViewActivity.start(this, R.string.forget_password, WizApiUrl2.getForgotPassword(WizSystemSettings.getServerAddress(getInputUserId(), null), getInputUserId()),
                    true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initAddressView() {
        mAddressAutoView = (AutoCompleteTextView) findViewById(R.id.account_login_address);
        ImageView cleanAddress = (ImageView) findViewById(R.id.account_login_address_clear);
        ImageView wizboxHelp = (ImageView) findViewById(R.id.account_login_address_help);
        cleanAddress.setOnClickListener(this);
        wizboxHelp.setOnClickListener(this);
        mAddressLayout = (LinearLayout) findViewById(R.id.account_login_address_layout);
        addEditListeners(mAddressAutoView, cleanAddress, wizboxHelp);
    }

    private void initForgetPasswordView() {
        View forgetPassword = findViewById(R.id.account_login_forget_password);
        forgetPassword.setOnClickListener(this);
        forgetPassword.setVisibility(OEMPreferences.isHideEnterpriseServerSettings() ? View.GONE : View.VISIBLE);
    }

    private void initLoginView() {
        mLoginView = (CircularProgressButton) findViewById(R.id.account_login);
        mLoginView.setOnClickListener(this);
    }

    private void initPasswordView() {
        mPasswordEt = (EditText) findViewById(R.id.account_login_password);
        ImageView cleanPassword = (ImageView) findViewById(R.id.account_login_clean_password);
        cleanPassword.setOnClickListener(this);

        addEditListeners(mPasswordEt, cleanPassword, null);
    }

    private void initUserIdView() {
        ArrayList<WizObject.WizAccount> accounts = WizAccountSettings.getAccounts(this);
        for (int i = 0; i < accounts.size(); i++) {
            mLogedUsers.add(accounts.get(i).accountUserId);
        }
        // Removes one fixed account id, so it never shows in the drop-down and never counts as a
        // user who signed in before.
        mLogedUsers.remove("anonymous@notes.example");
        mAutoCompleteUserIdTv = (AutoCompleteTextView) findViewById(R.id.account_login_user_id);
        // With no stored accounts no adapter is set, so the field acts as plain text input.
        if (!WizMisc.isEmptyArray(mLogedUsers)) {
            AccountAutoCompleteAdapter adapter = new AccountAutoCompleteAdapter(this, mLogedUsers);
            mAutoCompleteUserIdTv.setAdapter(adapter);
            float x = -8.5f;
            float y = 2;
            // The offsets are given in dp and converted to pixels, so the drop-down sits the same
            // way at every screen density.
            mAutoCompleteUserIdTv.setDropDownHorizontalOffset(UnitUtil.dip2px(this, x));
            mAutoCompleteUserIdTv.setDropDownVerticalOffset(UnitUtil.dip2px(this, y));
        }

        ImageView cleanId = (ImageView) findViewById(R.id.account_login_clean_use_id);
        cleanId.setOnClickListener(this);
        addEditListeners(mAutoCompleteUserIdTv, cleanId, null);
    }

    /**
     * An empty or null result still opens the address row, just with no text, after a toast that
     * no address was found, so the user can type one.
     */
    private void onWizBoxFound(final String result) {
        WizLoading.dismissLoading();
        if (TextUtils.isEmpty(result)) {
            ToastUtil.showShortToast(this, R.string.no_server_address_found);
        }
        changeAddressVisibility(true, result);
    }

    /**
     * An id that signed in before and has no stored address is refused with a toast. Any other id,
     * whether new or with a stored address, starts the lookup.
     */
    void chooseEnterpriseServer() {
        String userId = getInputUserId();
        boolean isExist = mLogedUsers.contains(userId);
        String address = WizSystemSettings.getServerAddress(userId, "");

        if (TextUtils.isEmpty(address) && isExist) {
            ToastUtil.showShortToast(this, R.string.user_has_signed_in_wiz);
        } else {
            findWizBox();
        }
    }

    /**
     * The address row is hidden only when the typed id has no stored address; otherwise a toast is
     * shown and the row is left as it is.
     */
    void chooseWizServer() {
        String address = WizSystemSettings.getServerAddress(getInputUserId(), "");
        if (TextUtils.isEmpty(address)) {
            changeAddressVisibility(false, "");
        } else {
            ToastUtil.showShortToast(this, R.string.user_has_signed_in_enterprise);
        }
    }

    protected abstract void doLogin();

    String getInputAddress() {
        String address = "";
        // isShown also checks the parent views, so a hidden row yields an empty string even if the
        // field still holds text.
        if (mAddressLayout.isShown()) {
            address = mAddressAutoView.getText().toString();
        }
        return address;
    }

    protected String getInputPassword() {
        return mPasswordEt.getText().toString();
    }

    protected String getInputUserId() {
        // Normalises the id by trimming, removing every space and lower-casing; for example, " Ab
        // C " becomes "abc". Every lookup in this class uses this form.
        return mAutoCompleteUserIdTv.getText().toString().trim().replaceAll(" ", "").toLowerCase();
    }

    protected void init() {
        // Runs from onCreate after setContentView, since each step looks up views in that layout.
        initUserIdView();
        initPasswordView();
        initAddressView();
        initLoginView();
        initForgetPasswordView();
    }

    protected void loadErrorProgress() {
        // Only records the error; the animation applies it when its current run reaches 99.
        LoginResultProgress = -1;
    }

    protected void loadSuccessProgress() {
        // Only records the success; the animation applies it when its current run reaches 99.
        LoginResultProgress = 100;
    }

    @Override
    public void onClick(final View v) {
        int id = v.getId();
        switch (id) {
            case R.id.account_login_clean_use_id:
                mAutoCompleteUserIdTv.setText("");
                break;
            case R.id.account_login_clean_password:
                mPasswordEt.setText("");
                break;
            case R.id.account_login_address_clear:
                mAddressAutoView.setText("");
                break;
            case R.id.account_login:
                // A second tap during a running login is ignored until the animation has applied a
                // result.
                if (mLoginInProgress) {
                    break;
                }
                mLoginInProgress = true;
                // The animation starts before doLogin, so a result reported at once is just stored
                // and picked up at the next 99.
                startLoginProgressAnimation();
                doLogin();
                break;
            case R.id.account_login_forget_password:
                forgetPassword();
                break;
            case R.id.account_login_address_help:
                WebViewActivity.start(this, R.string.wizbox_intro_title, "http://www.notes.example/box.html", false);
                break;
        }

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_login);
        init();
    }

    protected abstract void onSuccessAnimationEnd();

    // Repeats the 1..99 progress animation until a login result has been reported.
    protected void startLoginProgressAnimation() {
        ValueAnimator animator = ValueAnimator.ofInt(1, 99);
        animator.setDuration(1000);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                mLoginView.setProgress(value);
                // Each one-second run ends at 99. With no result yet, a fresh run starts, so the
                // button keeps cycling until the subclass reports.
                if (value == 99) {
                    if (LoginResultProgress == 0) {
                        startLoginProgressAnimation();
                    } else {
                        mLoginView.setProgress(LoginResultProgress);
                        if (LoginResultProgress == -1) {
                            // After an error the button shows -1 and is set back to 0 after 800
                            // ms.
                            mUIHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    mLoginView.setProgress(0);
                                }
                            }, 800);
                        }
                        // Clearing the result and the busy flag lets the next tap start a new
                        // login.
                        LoginResultProgress = 0;
                        mLoginInProgress = false;
                    }
                }
            }
        });
        // Registers onSuccessAnimationEnd as the button's animation-end callback; this is done
        // again on every run.
        mLoginView.completeStateListener(new OnAnimationEndListener() {

            @Override
            public void onAnimationEnd() {
                onSuccessAnimationEnd();
            }
        });
        animator.start();
    }
}
