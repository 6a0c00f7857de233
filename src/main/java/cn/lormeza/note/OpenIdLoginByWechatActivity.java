/*
 * Runs one WeChat authorization round and returns its outcome to the caller. onCreate asks the
 * application to send a WeChat request, using the state that startForBind or startForLogin put in
 * the intent. It then registers a receiver for the WECHATRESP broadcast, whose auth code goes to
 * doAuthCode to be exchanged off the UI thread. handleWechatAuthCodeResult and onAuthCodeSuccess
 * turn the server reply into a result: finish with OK, open the bind-type chooser, or return login
 * data. onActivityResult passes the chooser's OK back, and onDestroy unregisters the receiver that
 * onCreate registered.
 */
package cn.lormeza.note;

import cn.lormeza.note.ui.WizLoading;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.util.Log;

import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizApiUrl;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.WizMisc;
import cn.lormeza.sdk.util.ToastUtil;

import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.io.UnsupportedEncodingException;

import redstone.xmlrpc.util.Base64;

public class OpenIdLoginByWechatActivity extends WizBaseActivity {
	public final static int ACTIVITY_ID = WizMisc.getActivityId();
	public static final String WECHATRESP = "cn.lormeza.note.on.wechat.resp";
	/**
	 * Returns the state stored under "reqState" by startForBind or startForLogin, or null if the
	 * activity was started without it.
	 */
	private WizApplication.WeChatReqState getReqState() {
		Intent intent = getIntent();
		return (WizApplication.WeChatReqState) intent.getSerializableExtra("reqState");
	}

	/**
	 * The broadcast extras must hold a serialized SendAuth.Resp, since the code is read from a
	 * Resp rebuilt from that bundle.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			SendAuth.Resp resp = new SendAuth.Resp(bundle);
			doAuthCode(resp.code, WizObject.SnsType.WEIXIN);
		}
	};

	private IntentFilter filter = new IntentFilter(WECHATRESP);

	private static final String TAG = "OpenIdLoginByWechat";
	private static final String STATUS_SUCCESS = "success";
	private static final String STATUS_SIGNUP = "signup";
	private static final String STATUS_LOGIN = "login";

	/**
	 * work sends a token only when an account is stored, so one call serves both binding an
	 * existing account and a fresh login. onEnd hands a non-null data object to
	 * handleWechatAuthCodeResult; a null one only dismisses the loading indicator and leaves this
	 * activity open.
	 */
	public void doAuthCode(final String authCode, final WizObject.SnsType snsType){
		WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
			@Override
			public Object work(WizAsyncAction.WizAsyncActionThread actionThread, Object data) throws Exception {
				Log.e(TAG, "doAuthCode1");
				WizLoading.showLoading(OpenIdLoginByWechatActivity.this, R.string.hint_loading);
				String token = null;
				if (WizAccountSettings.getUserAccount(OpenIdLoginByWechatActivity.this) != null) {
					Log.e(TAG, "doAuthCode2");
					token = WizASXmlRpcServer.getInstance().getToken();
				}
				return WizASXmlRpcServer.getOpenIdAuthCodeRet(OpenIdLoginByWechatActivity.this, authCode, token, snsType);
			}

			@Override
			public void onEnd(Object o, Object data) {
				WizLoading.dismissLoading();
				if (data != null) {
					handleWechatAuthCodeResult((WizObject.WizOpenIdAuthCodeRet)data, snsType);
				}
			}

			@Override
			public void onException(Object o, Exception e) {
				WizLoading.dismissLoading();
				ToastUtil.showShortToast(OpenIdLoginByWechatActivity.this, R.string.err_network_unavailable);
				finish();
			}
		});
	}

	private void handleWechatAuthCodeResult(WizObject.WizOpenIdAuthCodeRet authResult,WizObject.SnsType snsType) {
		// Only code 200 counts as success; any other code shows a toast and finishes without a
		// result.
		if (authResult.returnCode == 200) {
			Log.e(TAG, "authResult1");
			onAuthCodeSuccess(authResult,snsType);
		} else{
			Log.e(TAG, "authResult2");
			ToastUtil.showShortToast(this, "failed");
			finish();
		}
	}

	/**
	 * "success" returns OK with no data. "signup" opens the chooser, whose answer arrives later in
	 * onActivityResult. "login" treats accessToken as Base64 of a UTF-8 password and returns it
	 * with userId.
	 */
	private void onAuthCodeSuccess(WizObject.WizOpenIdAuthCodeRet authResult, WizObject.SnsType snsType) {
		String status = authResult.bindingStatus;
		if (TextUtils.equals(status, STATUS_SUCCESS)) {
			setResult(RESULT_OK);
			finish();
		} else if (TextUtils.equals(status, STATUS_SIGNUP)) {
			OpenIdChooseBindTypeActivity.startForResult(this, authResult, snsType);
		} else if (TextUtils.equals(status, STATUS_LOGIN)) {
			try {
				byte[] password = Base64.decode(authResult.accessToken);
				String pass = new String(password, "utf-8");
				setResult(RESULT_OK, OpenIdChooseSnsTypeActivity.createLoginData(authResult.userId, pass));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			finish();
		}
	}

	/**
	 * Both starters use ACTIVITY_ID as the request code so the caller can match the reply in its
	 * own onActivityResult.
	 */
	public static void startForBind(PreferenceFragment fragment) {
		Intent intent = new Intent(fragment.getActivity(), OpenIdLoginByWechatActivity.class);
		intent.putExtra("reqState", WizApplication.WeChatReqState.Bind);
		fragment.startActivityForResult(intent, ACTIVITY_ID);
	}

	public static void startForLogin(Activity activity){
		Intent intent = new Intent(activity, OpenIdLoginByWechatActivity.class);
		intent.putExtra("reqState", WizApplication.WeChatReqState.Login);
		activity.startActivityForResult(intent, ACTIVITY_ID);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e(TAG, "onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);
		if (resultCode == Activity.RESULT_OK && requestCode == OpenIdChooseBindTypeActivity.ACTIVITY_ID) {
			setResult(RESULT_OK, data);
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((WizApplication) getApplication()).sendWeChatReq(getReqState());
		// RECEIVER_NOT_EXPORTED exists only from API 33. It keeps auth codes broadcast by other apps
		// out of receiver. Older versions use the plain overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; without it the receiver would leak past this
		// activity.
		unregisterReceiver(receiver);
	}
}
