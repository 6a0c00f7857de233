/*
 * Sign-in screen where the user picks QQ, WeChat or Weibo. Each button opens a login activity for
 * that SnsType: WeChat uses OpenIdLoginActivity and the other two use
 * OpenidLoginByWebviewActivity. When either returns RESULT_OK with data, getUserId and getPassword
 * read back the values packed by createLoginData, and doLogin passes them to AccountHelper.login.
 * A true result sets RESULT_OK and finishes this screen; a false result or an exception is only
 * logged to file. The "user_id" and "password" keys shared by these three static helpers are the
 * contract with the screens that build the returned data.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import cn.lormeza.note.sdk.AccountHelper;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.WizMisc;

public class OpenIdChooseSnsTypeActivity extends WizBaseActivity implements View.OnClickListener {
    public static final int ACTIVITY_ID = WizMisc.getActivityId();

    /**
     * Shared by the bind and create-account screens to build their result intent. getUserId and
     * getPassword read the same two keys.
     */
    public static Intent createLoginData(
            String userId, String password) {
        Intent data = new Intent();
        data.putExtra("user_id", userId);
        data.putExtra("password", password);
        return data;
    }

    private void doLogin(String userId, String password) {
        AccountHelper helper = new AccountHelper(this);
        AccountHelper.AccountListener<Boolean> listener = new AccountHelper.AccountListener<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                if(result){
                    setResult(RESULT_OK);
                    finish();
                }else{
                    // A false result is logged as a new exception; no result is set and the screen
                    // stays open.
                    Logger.printExceptionToFile(new Exception("log in failed"));
                }
            }

            @Override
            public void onException(Exception e) {
                Logger.printExceptionToFile(e);
            }
        };
        helper.login(userId, password, null,listener);
    }

    static String getPassword(Intent data) {
        return data.getStringExtra("password");
    }

    static String getUserId(Intent data) {
        return data.getStringExtra("user_id");
    }

    private void init() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.login_account);
        LinearLayout loginLayout = (LinearLayout) findViewById(R.id.login_layout);
        // Every direct child of login_layout gets the listener. A click whose id matches no case
        // in onClick is simply ignored.
        for (int i = 0; i < loginLayout.getChildCount(); i++) {
            loginLayout.getChildAt(i).setOnClickListener(this);
        }
    }

    private void loginByQQ() {
        OpenidLoginByWebviewActivity.startForLogin(this, WizObject.SnsType.QQ);
    }

    private void loginByWeChat() {
        OpenIdLoginActivity.startForLogin(this, WizObject.SnsType.WEIXIN);
    }

    private void loginByWeibo() {
        OpenidLoginByWebviewActivity.startForLogin(this, WizObject.SnsType.SINA);
    }

    public static void startForResult(final Activity activity) {
        activity.startActivityForResult(new Intent(activity,
                OpenIdChooseSnsTypeActivity.class), ACTIVITY_ID);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results from the two login screens trigger a login. Cancelled results,
        // null data and other request codes skip it.
        if (resultCode == RESULT_OK
                && data != null
                && (requestCode == OpenIdLoginActivity.ACTIVITY_ID
                || requestCode == OpenidLoginByWebviewActivity.ACTIVITY_ID)) {
            doLogin(getUserId(data), getPassword(data));
        }
        // super is called in every case, after doLogin has started, so the base class still sees
        // each result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.qq_login:
                loginByQQ();
                break;
            case R.id.wechat_login:
                loginByWeChat();
                break;
            case R.id.weibo_login:
                loginByWeibo();
                break;
        }
    }

    /**
     * init looks up toolbar and login_layout, so it must run after setContentView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_openid_login);
        init();
    }
}
