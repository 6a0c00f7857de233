/*
 * Base screen for creating an account. It inflates the layout and wires the user id, password and
 * confirm fields, each with its own clear button. It also wires a circular progress button that
 * calls the subclass's createAccount. Subclasses read the input through the getters and report the
 * outcome with loadErrorProgress or loadSuccessProgress, which animate the button. The success
 * path ends in onSuccessAnimationEnd. The view fields are filled by init during onCreate, so the
 * getters only work after that.
 */
package cn.lormeza.note;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;

import cn.lormeza.custom.progressbar.circular.CircularProgressButton;
import cn.lormeza.custom.progressbar.circular.OnAnimationEndListener;

public abstract class BaseCreateAccountActivity extends WizBaseActivity implements View.OnClickListener {
    private    EditText                  mUserIdView;
    private    EditText                  mPasswordView;
    private    EditText                  mConfirmView;
    /**
     * Created along with the activity, this Handler posts to that thread's looper. It delays the
     * button reset after an error.
     */
    private    Handler                   mUIHandler    = new Handler();
    protected  CircularProgressButton    mCreateView;

    /**
     * The clear button's visibility is checked again on every focus change and after every text
     * edit. Its clicks go to onClick.
     */
    private void addEditListeners(final EditText editText, final ImageView clear){
        clear.setOnClickListener(this);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                changeClearVisibility(editText, clear);
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                changeClearVisibility(editText, clear);
            }
        });
    }

    private void changeClearVisibility(EditText editText, ImageView clear){
        boolean empty = TextUtils.isEmpty(editText.getText());
        boolean hasFocus = editText.hasFocus();
        // INVISIBLE rather than GONE, so a hidden clear button keeps its space in the layout.
        clear.setVisibility(empty ? View.INVISIBLE : (hasFocus ? View.VISIBLE : View.INVISIBLE));
    }
    protected abstract void createAccount();


    private void initConfirmPasswordViews() {
        mConfirmView = (EditText) findViewById(R.id.account_create_confirm_password);
        ImageView confirmClean = (ImageView) findViewById(R.id.account_create_clean_confirm_password);
        addEditListeners(mConfirmView, confirmClean);
    }

    private void initCreateView() {
        mCreateView = (CircularProgressButton) findViewById(R.id.account_create);
        mCreateView.setOnClickListener(this);
    }

    private void initPasswordViews() {
        mPasswordView = (EditText) findViewById(R.id.account_create_password);
        ImageView passwordClean = (ImageView) findViewById(R.id.account_create_clean_password);
        addEditListeners(mPasswordView, passwordClean);
    }

    private void initUserIdViews() {
        mUserIdView = (EditText) findViewById(R.id.account_create_user_id);
        ImageView userIdClean = (ImageView) findViewById(R.id.account_create_clean_user_id);
        addEditListeners(mUserIdView, userIdClean);
    }

    @Override
    public void onClick(View v) {
        // One listener serves all clear buttons and the create button, dispatching on view id.
        // Setting the text to "" fires afterTextChanged, which hides that clear button again.
        switch (v.getId()){
            case R.id.account_create_clean_confirm_password:
                mConfirmView.setText("");
                break;
            case R.id.account_create_clean_password:
                mPasswordView.setText("");
                break;
            case R.id.account_create_clean_user_id:
                mUserIdView.setText("");
                break;
            case R.id.account_create:
                createAccount();
                break;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_create);

        init();
    }
    protected String getInputUserId(){
        return mUserIdView.getText().toString().trim().replaceAll(" ","");
    }
    protected String getInputPassword(){
        // The password is returned as typed, with leading and trailing spaces kept.
        return mPasswordView.getText().toString();
    }
    protected String getInputConfirmPassword(){
        return mConfirmView.getText().toString();
    }

    /**
     * This is protected so subclasses can extend it. It must run after setContentView, because
     * each step looks up views in the inflated layout.
     */
    protected void init() {
        initUserIdViews();
        initPasswordViews();
        initConfirmPasswordViews();
        initCreateView();
    }
    /**
     * Re-enables the button and animates progress from 1 to 99 over one second. When 99 is
     * reached, progress is set to -1, and 800 ms later it is reset to 0.
     */
    protected void loadErrorProgress(){
        mCreateView.setEnabled(true);
        ValueAnimator endingAnimator = ValueAnimator.ofInt(1, 99);
        endingAnimator.setDuration(1000);
        endingAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        endingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer progress = (Integer) animation.getAnimatedValue();
                mCreateView.setProgress(progress);
                if (progress == 99) {
                    mCreateView.setProgress(-1);
                    mUIHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mCreateView.setProgress(0);
                        }
                    }, 800);
                }

            }
        });
        endingAnimator.start();
    }

    /**
     * Re-enables the button and registers onSuccessAnimationEnd with completeStateListener before
     * starting the run. It then drives progress from 1 to 100 over one second with the same
     * interpolator as the error path.
     */
    protected  void  loadSuccessProgress(){
        mCreateView.setEnabled(true);
        ValueAnimator endingAnimator = ValueAnimator.ofInt(1, 100);
        endingAnimator.setDuration(1000);
        mCreateView.completeStateListener(new OnAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                onSuccessAnimationEnd();
            }
        });
        endingAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        endingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer progress = (Integer) animation.getAnimatedValue();
                mCreateView.setProgress(progress);
            }
        });
        endingAnimator.start();
    }

    /**
     * The button's completion listener calls this once the success animation has finished.
     */
    protected abstract void onSuccessAnimationEnd();

}
