/*
 * Shared four-digit PIN keypad screen that the password activities extend. Each keypad tap in
 * onClick adds a digit to, or removes the last digit from, a PasswordContainer. Its add, del and
 * clear each call back into onPasswordContainerChange, which redraws the delete key and the four
 * dots; subclasses override that method to act once four digits are in. Subclasses must call
 * setContentView with a layout holding the keypad, dot and prompt ids before initView, because
 * every lookup here assumes those ids exist.
 */
package cn.lormeza.note.password;

import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lormeza.note.R;
import cn.lormeza.note.WizBaseActivity;
import cn.lormeza.sdk.util.ToastUtil;

import java.util.ArrayList;

public class PasswordBaseActivity extends WizBaseActivity implements View.OnClickListener {

    /**
     * Typed digits so far; built in the constructor, so it exists before onCreate runs.
     */
    protected PasswordContainer<Integer> mPasswordContainer;
    /**
     * Subclasses compare the container size against this. The container is built with its own
     * limit of 4 and contrastPassword checks for length 4, so all three values must agree.
     */
    protected final int mPasswordLength = 4;
    private Handler mHandler;

    public PasswordBaseActivity() {
        // The listener forwards to the overridable method, so subclass overrides run synchronously
        // inside the add, del or clear call that fired them.
        mPasswordContainer = new PasswordContainer<>(new PasswordSizeListener() {
            @Override
            public <E> void onPasswordChange(int size, PasswordContainer<E> container) {
                PasswordBaseActivity.this.onPasswordContainerChange(size, container);
            }
        }, 4);
    }

    /**
     * The delete key shows only while at least one digit is typed. Subclasses call super first,
     * then check whether size has reached mPasswordLength.
     */
    protected <E> void onPasswordContainerChange(int size, PasswordContainer<E> container) {
        refreshDelView(size > 0);
        refreshPasswordView(size);
    }

    @Override
    public void onClick(View v) {
        // Once four digits are in, the container rejects further digits, so extra taps change
        // nothing until a delete or clear.
        switch (v.getId()) {
            case R.id.passwordKeyboard0:
                mPasswordContainer.add(0);
                break;
            case R.id.passwordKeyboard1:
                mPasswordContainer.add(1);
                break;
            case R.id.passwordKeyboard2:
                mPasswordContainer.add(2);
                break;
            case R.id.passwordKeyboard3:
                mPasswordContainer.add(3);
                break;
            case R.id.passwordKeyboard4:
                mPasswordContainer.add(4);
                break;
            case R.id.passwordKeyboard5:
                mPasswordContainer.add(5);
                break;
            case R.id.passwordKeyboard6:
                mPasswordContainer.add(6);
                break;
            case R.id.passwordKeyboard7:
                mPasswordContainer.add(7);
                break;
            case R.id.passwordKeyboard8:
                mPasswordContainer.add(8);
                break;
            case R.id.passwordKeyboard9:
                mPasswordContainer.add(9);
                break;
            case R.id.passwordKeyboardDel:
                mPasswordContainer.del();
                break;
        }
    }

    /**
     * The delete key starts hidden because the container starts empty.
     */
    protected void initView() {
        refreshDelView(false);

        initViewListener();

        hideToolbar();
    }

    protected void initViewListener() {
        findViewById(R.id.passwordKeyboard0).setOnClickListener(this);
        findViewById(R.id.passwordKeyboard1).setOnClickListener(this);
        findViewById(R.id.passwordKeyboard2).setOnClickListener(this);
        findViewById(R.id.passwordKeyboard3).setOnClickListener(this);
        findViewById(R.id.passwordKeyboard4).setOnClickListener(this);
        findViewById(R.id.passwordKeyboard5).setOnClickListener(this);
        findViewById(R.id.passwordKeyboard6).setOnClickListener(this);
        findViewById(R.id.passwordKeyboard7).setOnClickListener(this);
        findViewById(R.id.passwordKeyboard8).setOnClickListener(this);
        findViewById(R.id.passwordKeyboard9).setOnClickListener(this);
        findViewById(R.id.passwordKeyboardDel).setOnClickListener(this);
    }

    /**
     * Resets all dots to empty, then fills those below passwordSize; e.g. size 2 fills password0
     * and password1 and leaves the other two empty.
     */
    private void refreshPasswordView(int passwordSize) {
        ImageView p0 = (ImageView) findViewById(R.id.password0);
        ImageView p1 = (ImageView) findViewById(R.id.password1);
        ImageView p2 = (ImageView) findViewById(R.id.password2);
        ImageView p3 = (ImageView) findViewById(R.id.password3);
        p0.setImageResource(R.drawable.icon_password_null);
        p1.setImageResource(R.drawable.icon_password_null);
        p2.setImageResource(R.drawable.icon_password_null);
        p3.setImageResource(R.drawable.icon_password_null);
        if (passwordSize > 0) {
            p0.setImageResource(R.drawable.icon_password);
        }
        if (passwordSize > 1) {
            p1.setImageResource(R.drawable.icon_password);
        }
        if (passwordSize > 2) {
            p2.setImageResource(R.drawable.icon_password);
        }
        if (passwordSize > 3) {
            p3.setImageResource(R.drawable.icon_password);
        }
    }

    public void refreshDelView(boolean delVisible) {
        int visible = delVisible ? View.VISIBLE : View.INVISIBLE;
        findViewById(R.id.passwordKeyboardDel).setVisibility(visible);
    }

    protected void setPasswordPrompt(int prompt) {
        TextView eip = (TextView) findViewById(R.id.passwordPrompt);
        eip.setText(prompt);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 判断密码是否正确
     */
    protected boolean contrastPassword(String fromViewPassword, String fromSystemPassword, int errorMessage) {
        // Both strings must be non-empty and exactly four characters; otherwise a generic toast is
        // shown and false returned at once, with no clearing. Only an equal pair returns true.
        if (!TextUtils.isEmpty(fromViewPassword)
                && !TextUtils.isEmpty(fromSystemPassword)
                && fromViewPassword.length() == 4
                && fromSystemPassword.length() == 4) {
            if (fromViewPassword.equals(fromSystemPassword)) {
                return true;
            }
        } else {
            ToastUtil.showShortToast(PasswordBaseActivity.this, R.string.system_settings_password_summary);
            return false;
        }
        // On a mismatch, the error toast and the clearing are posted 100 ms later on the current
        // thread's looper, so they run after the triggering add has returned. Until then digit
        // taps are rejected because the container is full.
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showShortToast(PasswordBaseActivity.this, errorMessage);
                mPasswordContainer.clear();
            }
        }, 100);
        return false;
    }

    public interface PasswordSizeListener {
        public <E> void onPasswordChange(int size, PasswordContainer<E> container);
    }

    /**
     * ArrayList capped at a fixed length. Only add, del and clear notify the listener; the
     * deprecated indexed add and the remove overloads go straight to ArrayList.
     */
    public static class PasswordContainer<E> extends ArrayList<E> {

        private static final long serialVersionUID = 6967604296625881001L;
        private int mPasswordLength = 4; // 默认为4位密码

        public PasswordContainer(PasswordSizeListener listener, int passwordLength) {
            this.mListener = listener;
            this.mPasswordLength = passwordLength;
        }

        private PasswordSizeListener mListener;

        @Override
        public boolean add(E object) {
            // At the limit the digit is dropped and the listener is not called.
            if (this.size() >= mPasswordLength) {
                return false;
            }
            boolean result = false;
            // The listener runs in finally and sees the size after the add; e.g. adding the fourth
            // digit reports size 4.
            try {
                result = super.add(object);
            } finally {
                if (mListener != null) {
                    mListener.onPasswordChange(this.size(), this);
                }
            }
            return result;
        }

        public E del() {
            E e = null;
            try {
                // This early return still passes through finally, so deleting from an empty
                // container notifies with size 0.
                if (this.size() <= 0) {
                    return null;
                }
                e = super.remove(this.size() - 1);
            } finally {
                if (mListener != null) {
                    mListener.onPasswordChange(this.size(), this);
                }
            }
            return e;
        }

        /** 该方法废止 */
        @Override
        @Deprecated
        public void add(int index, E element) {
            super.add(index, element);
        }

        /** 该方法废止 */
        @Override
        @Deprecated
        public E remove(int index) {
            return super.remove(index);
        }

        /** 该方法废止 */
        @Override
        @Deprecated
        public boolean remove(Object object) {
            return super.remove(object);
        }

        /**
         * A listener that calls clear from inside its own callback is re-entered with size 0
         * before its own code continues.
         */
        @Override
        public void clear() {
            try {
                super.clear();
            } finally {
                if (mListener != null) {
                    mListener.onPasswordChange(this.size(), this);
                }
            }
        }

        /**
         * Joins elements by their string form with no separator; digits 1, 2, 3, 4 give "1234".
         */
        public String getPassword() {
            StringBuffer sb = new StringBuffer();
            for (E e : this) {
                sb.append(e);
            }
            return sb.toString();
        }
    }
}
