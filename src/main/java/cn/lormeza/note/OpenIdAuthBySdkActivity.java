/*
 * Authorizes QQ or WeChat through the vendors' native SDKs inside this activity. onCreate first
 * registers a receiver for the WE_CHAT_RESP broadcast, then dispatches on the SnsType; any other
 * type finishes at once. WeChat sends a SendAuth request tagged with a random state, and the
 * response broadcast is accepted only if it carries that state. QQ chains three Tencent callbacks
 * (login, user info, union id) that fill one shared QQInfo before calling bindQQ or loginQQ.
 * Errors along either path generally toast and finish, and onDestroy unregisters the receiver.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.text.TextUtils;

import cn.lormeza.note.ui.WizLoading;
import cn.lormeza.sdk.api.WizObject.SnsType;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;

import com.tencent.connect.UnionInfo;
import com.tencent.connect.UserInfo;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class OpenIdAuthBySdkActivity extends OpenIdAuthActivity {

	private static final String APP_ID = "YOUR_QQ_APP_ID";
	/**
	 * Action of the broadcast that carries the WeChat SendAuth response extras.
	 */
	public static final String WE_CHAT_RESP = "cn.lormeza.note.on.wechat.resp";
	// Receives the WeChat auth response broadcast and continues login or binding
	private BroadcastReceiver weChatReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The response is rebuilt from the broadcast extras. A state that differs from the
			// pending request's is ignored, and clearing weChatState makes a repeated broadcast
			// with the same state return early.
			Bundle bundle = intent.getExtras();
			SendAuth.Resp resp = new SendAuth.Resp(bundle);
			if (weChatState == null || !TextUtils.equals(resp.state, weChatState)) {
				return;
			}
			weChatState = null;
			if (getStartType() == StartType.Login) {
				loginWeChat(resp.code);
			} else if (getStartType() == StartType.Bind) {
				bindWeChat(resp.code);
			}
		}
	};
	private IntentFilter weChatFilter = new IntentFilter(WE_CHAT_RESP);
	/**
	 * Null until authByWeChat runs, and null again once a matching response has been consumed.
	 */
	private String weChatState;

	public static void startForLogin(Activity activity, SnsType type) {
		startForLogin(activity, type, OpenIdAuthBySdkActivity.class);
	}

	public static void startForBind(PreferenceFragment fragment, SnsType type) {
		startForBind(fragment, type, OpenIdAuthBySdkActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From API 33 the flagged overload is available; RECEIVER_NOT_EXPORTED stops other apps
		// from delivering this broadcast. Registration happens before authByWeChat sends its
		// request.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(weChatReceiver, weChatFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(weChatReceiver, weChatFilter);
		}
		if (getSnsType() == SnsType.WEIXIN) {
			authByWeChat();
		} else if (getSnsType() == SnsType.QQ) {
			authByQQ();
		} else {
			finish();
		}
	}

	/**
	 * Shared base for the Tencent callbacks. A null or non-JSONObject response, an error or a
	 * cancel each toast and finish, so processResult only ever receives a JSONObject.
	 */
	private abstract class WizIUIListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			if (response == null) {
				ToastUtil.showShortToast(OpenIdAuthBySdkActivity.this, "empty response");
				finish();
				return;
			}
			if (!(response instanceof JSONObject)) {
				ToastUtil.showShortToast(OpenIdAuthBySdkActivity.this, "error response format");
				finish();
				return;
			}
			processResult((JSONObject) response);
		}

		public abstract void processResult(JSONObject response);

		@Override
		public void onError(UiError e) {
			ToastUtil.showShortToast(OpenIdAuthBySdkActivity.this, e.errorMessage);
			finish();
		}

		@Override
		public void onCancel() {
			ToastUtil.showShortToast(OpenIdAuthBySdkActivity.this, R.string.cancel);
			finish();
		}
	}

	/**
	 * Filled step by step across the nested QQ callbacks. token and expires are stored, but only
	 * openId, nickName, avatarUrl and unionId are passed on.
	 */
	private static class QQInfo {
		public String openId;
		public String nickName;
		public String avatarUrl;
		public String token;
		public String expires;
		public String unionId;
	}

	private void authByQQ() {
		final Tencent tencent = Tencent.createInstance(APP_ID, getApplicationContext());
		final QQInfo qqInfo = new QQInfo();
		tencent.login(this, "all", new WizIUIListener() {

			@Override
			public void processResult(JSONObject response) {
				// The loading indicator is shown before validation; the failure branches below
				// finish the activity.
				WizLoading.showLoading(OpenIdAuthBySdkActivity.this, R.string.hint_loading);
				String token = response.optString("access_token");
				String expires = response.optString("expires_in");
				String openId = response.optString("openid");
				// All three fields are required; optString returns an empty string for a missing
				// key, which this check rejects.
				if (TextUtils.isEmpty(token) || TextUtils.isEmpty(expires) || TextUtils.isEmpty(openId)) {
					ToastUtil.showShortToast(OpenIdAuthBySdkActivity.this, "QQ返回结果错误");
					finish();
					return;
				}
				qqInfo.token = token;
				qqInfo.expires = expires;
				qqInfo.openId = openId;

				// Loading the token into the Tencent instance lets getQQToken authorize the
				// UserInfo and UnionInfo requests that follow.
				tencent.setAccessToken(token, expires);
				tencent.setOpenId(openId);
				if (!tencent.isSessionValid()) {
					ToastUtil.showShortToast(mActivity, "QQ Session invalid");
					finish();
					return;
				}
				UserInfo userInfo = new UserInfo(mActivity, tencent.getQQToken());
				userInfo.getUserInfo(new WizIUIListener() {

					@Override
					public void processResult(JSONObject response) {
						String nickName, avatarUrl;
						try {
							// A missing nickname makes getString throw, which leads to the "json
							// error" toast. The avatar prefers figureurl_qq_2 and falls back to
							// figureurl_qq_1 when that key is empty or absent.
							nickName = response.getString("nickname");
							String avatarUrl_qq_2 = response.optString("figureurl_qq_2", "");
							if (TextUtils.isEmpty(avatarUrl_qq_2)) {
								avatarUrl = response.optString("figureurl_qq_1");
							} else {
								avatarUrl = avatarUrl_qq_2;
							}
							qqInfo.nickName = nickName;
							qqInfo.avatarUrl = avatarUrl;

							if (!tencent.isSessionValid()) {
								ToastUtil.showShortToast(mActivity, "QQ Session invalid");
								finish();
								return;
							}
							UnionInfo unionInfo = new UnionInfo(mActivity, tencent.getQQToken());
							unionInfo.getUnionId(new WizIUIListener() {

								@Override
								public void processResult(JSONObject response) {
									String clientId;
									String openId;
									String unionId;
									try {
										// The union id reply must name this APP_ID and the same
										// openid as the login; otherwise the activity finishes
										// without a toast.
										clientId = response.getString("client_id");
										openId = response.getString("openid");
										unionId = response.getString("unionid");
										if (!TextUtils.equals(clientId, APP_ID) || !TextUtils.equals(openId, qqInfo.openId)
												|| TextUtils.isEmpty(unionId)) {
											finish();
											return;
										}
										qqInfo.unionId = unionId;

										// Only at this point does the original StartType decide
										// between binding and login.
										if (getStartType() == StartType.Bind) {
											bindQQ(qqInfo.openId, qqInfo.nickName, qqInfo.avatarUrl, qqInfo.unionId);
										} else if (getStartType() == StartType.Login) {
											loginQQ(qqInfo.openId, qqInfo.nickName, qqInfo.avatarUrl, qqInfo.unionId);
										} else {
											finish();
										}
									} catch (JSONException e) {
										Logger.printExceptionToFile(e);
										finish();
									}
								}
							});
						} catch (JSONException e) {
							Logger.printExceptionToFile(e);
							ToastUtil.showShortToast(OpenIdAuthBySdkActivity.this, "json error");
							finish();
						}
					}
				});
			}
		});
	}

	private void authByWeChat() {
		IWXAPI api = ((WizApplication) getApplication()).getWeixinApi();

		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		// A fresh UUID per request ties the later broadcast to this request only.
		weChatState = UUID.randomUUID().toString();
		req.state = weChatState;
		// The state is set before the install check; if WeChat is missing, the activity finishes
		// anyway.
		if (!api.isWXAppInstalled()) {
			ToastUtil.showShortToast(this, R.string.wechat_note_installed);
			finish();
			return;
		}
		api.sendReq(req);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the registration in onCreate.
		unregisterReceiver(weChatReceiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every activity result is forwarded to the Tencent SDK so the QQ login started in
		// authByQQ can finish its callbacks.
		Tencent.onActivityResultData(requestCode, resultCode, data, null);
	}

}
