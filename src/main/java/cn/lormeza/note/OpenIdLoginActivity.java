/*
 * Runs a social-account sign-in or binding flow for WeChat or QQ, chosen by the "start_type" and
 * "sns_type" intent extras. For WeChat, getLoginCodeByWeChat sends an auth request tagged with a
 * random state; the reply comes back as a broadcast, and its code goes to handleCode, which calls
 * the server on a background thread. For QQ, the Tencent SDK steps run as a chain of callbacks:
 * login, then user info, then union id. Each step fills qqInfo, and QQInfo.auth then runs in the
 * background. Both paths end in handleAuthCOdeResult, which either finishes with a result or, for
 * a WeChat sign-up, shows a choice screen that leads to signUp. Most failures show a toast and
 * finish the activity.
 */
package cn.lormeza.note;

import cn.lormeza.note.ui.WizLoading;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizObject.BindStatus;
import cn.lormeza.sdk.api.WizObject.SignUpType;
import cn.lormeza.sdk.api.WizObject.SnsType;
import cn.lormeza.sdk.api.WizObject.StartType;
import cn.lormeza.sdk.util.HttpURLConnectionUtil;
import cn.lormeza.sdk.util.ImageUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

import com.tencent.connect.UnionInfo;
import com.tencent.connect.UserInfo;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.UUID;

import redstone.xmlrpc.util.Base64;

public class OpenIdLoginActivity extends WizBaseActivity implements View.OnClickListener{
	/**
	 * Request code for this activity; startForBind and startForLogin pass it to
	 * startActivityForResult.
	 */
	public static final int ACTIVITY_ID = WizMisc.getActivityId();
	/**
	 * Broadcast action that weChatReceiver is registered for in onCreate.
	 */
	public static final String WE_CHAT_RESP = "cn.lormeza.note.on.wechat.resp";

	private static final String APP_ID = "YOUR_QQ_APP_ID";
	private Tencent mTencent;

	/**
	 * Rebuilds the WeChat auth response from the broadcast extras. A reply is dropped when no
	 * request is pending or its state differs from the one sent. Clearing weChatState before
	 * handleCode makes a repeated broadcast with the same state be ignored.
	 */
	private BroadcastReceiver weChatReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			SendAuth.Resp resp = new SendAuth.Resp(bundle);
			if(weChatState == null || !TextUtils.equals(resp.state, weChatState)){
				return;
			}
			weChatState = null;
			handleCode(resp.code, getSnsType(), getStartType());

		}
	};

	private IntentFilter weChatFilter = new IntentFilter(WE_CHAT_RESP);

	/**
	 * Random UUID set by getLoginCodeByWeChat for each request; null while no WeChat request is
	 * pending.
	 */
	private String weChatState;

	/**
	 * Filled in stages: token, expires and openId in loginWithQQSDK, then nickName and avatarUrl
	 * in getUserInfoWithQQSDK, then unionId in getUnionId. QQInfo.auth reads all of them on a
	 * background thread only after every stage is done.
	 */
	private QQInfo qqInfo = new QQInfo();

	/**
	 * Creates the Tencent instance only once per activity; later calls reuse it.
	 */
	private void authByQQ(){
		if(mTencent == null){
			mTencent = Tencent.createInstance(APP_ID, getApplicationContext());
		}
		loginWithQQSDK();
	}

	/**
	 * AutoCreate needs no credentials, so userId and password are passed as null.
	 */
	private void autoCreate(){
		signUp(WizObject.SignUpType.AutoCreate, null, null);

	}

	private void bindExistAccount(){
		OpenIdBindExistAccountActivity.startForResult(this, getSnsType());
	}
	/**
	 * Runs qqInfo.auth off the main thread and dismisses the loading indicator that loginWithQQSDK
	 * showed. A null status comes from auth when the start type is neither Bind nor Login.
	 */
	private void connectWithWizWithQQInfo() {
		WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, BindStatus>() {
			@Override
			public BindStatus work(WizAsyncAction.WizAsyncActionThread<Object, BindStatus> thread, Object parameter) throws Exception {
				return qqInfo.auth(getStartType());
			}

			@Override
			public void onException(Object parameter, Exception e) {
				Logger.printExceptionToFile(e);
				finish();
			}

			@Override
			public void onEnd(Object parameter, BindStatus bindStatus) {
				WizLoading.dismissLoading();
				if(bindStatus == null){
					ToastUtil.showShortToast(OpenIdLoginActivity.this, R.string.err_network_unavailable);
					finish();
				}else {
					//不管是绑定还是登录，bindstatus都可能为ok的
					handleAuthCOdeResult(bindStatus, SnsType.QQ);
				}
			}
		});
	}

	private void createAccount(){
		OpenIdCreateAccountActivity.startForResult(this, getSnsType());
	}

	/**
	 * Same dispatch as doLogin; bind and login are told apart later, by getStartType in handleCode
	 * or QQInfo.auth.
	 */
	private void doBind(){
		SnsType type = getSnsType();
		if(type == SnsType.WEIXIN){
			//获取code
			getLoginCodeByWeChat();
		}else if(type == SnsType.QQ){
			authByQQ();
		}

	}

	private void doLogin(){
		SnsType type = getSnsType();
		if(type == SnsType.WEIXIN){
			//获取code
			getLoginCodeByWeChat();
		}else if(type == SnsType.QQ){
			authByQQ();
		}

	}

	/**
	 * The state is stored before the install check, so the receiver can match it against the
	 * reply. The result never returns from sendReq; it comes back later through the WE_CHAT_RESP
	 * broadcast.
	 */
	private void getLoginCodeByWeChat(){
		IWXAPI api = ((WizApplication)getApplication()).getWeixinApi();
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		weChatState = UUID.randomUUID().toString();
		req.state = weChatState;
		if(!api.isWXAppInstalled()){
			ToastUtil.showShortToast(this, R.string.wechat_note_installed);
			finish();
			return;
		}

		api.sendReq(req);
	}
	/**
	 * Both getters return null when the extra is absent; callers then match neither WEIXIN nor QQ,
	 * or neither Login nor Bind.
	 */
	private SnsType getSnsType(){
		return (SnsType) getIntent().getSerializableExtra("sns_type");
	}
	private StartType getStartType(){
		return (StartType) getIntent().getSerializableExtra("start_type");
	}


	/**
	 * Needs the session set up in loginWithQQSDK. getString throws when any of the three keys is
	 * missing, which ends in the JSONException branch and finishes the activity.
	 */
	private void getUnionId(){
		if(!mTencent.isSessionValid()){
			ToastUtil.showShortToast(this, "QQ Session invalid");
			finish();
			return;
		}

		UnionInfo info = new UnionInfo(this, mTencent.getQQToken());
		info.getUnionId(new WizIUIListener() {
			@Override
			public void processResult(JSONObject result) {
				try {
					String clientId = result.getString("client_id");
					String openId = result.getString("openid");
					String unionId = result.getString("unionid");
					//client_id须为本应用，openid须与本次登录一致，unionid不能为空
					if(!TextUtils.equals(clientId, APP_ID) || !TextUtils.equals(openId, qqInfo.openId)
							|| TextUtils.isEmpty(unionId)){
						finish();
						return;
					}
					qqInfo.unionId = unionId;
					//信息获取完毕，连接到Wiz
					connectWithWizWithQQInfo();
				} catch (JSONException e) {
					Logger.printExceptionToFile(e);
					finish();
				}
			}
		});
	}

	//获取用户QQ Info
	private void getUserInfoWithQQSDK(){
		if(!mTencent.isSessionValid()){
			ToastUtil.showShortToast(this, "QQ Session invalid");
			finish();
			return;
		}
		// nickname is required (getString throws if it is absent), but the avatar is optional.
		// figureurl_qq_2 is tried first, with a fallback to figureurl_qq_1, which may yield an
		// empty string.
		UserInfo info = new UserInfo(this, mTencent.getQQToken());
		info.getUserInfo(new WizIUIListener() {
			@Override
			public void processResult(JSONObject result) {
				try {
					String nickName = result.getString("nickname");
					String avatarUrl = result.optString("figureurl_qq_2", "");
					if(TextUtils.isEmpty(avatarUrl)){
						avatarUrl = result.optString("figureurl_qq_1");
					}
					qqInfo.nickName = nickName;
					qqInfo.avatarUrl = avatarUrl;
					//昵称和头像获取完毕  --->  获取unionId
					getUnionId();
				} catch (JSONException e) {
					Logger.printExceptionToFile(e);
					ToastUtil.showShortToast(OpenIdLoginActivity.this, "json error");
					finish();
				}
			}
		});
	}

	/**
	 * Maps the server's status to the next step. Any other status, or any SNS type other than
	 * WeChat and QQ, leaves the activity open as it is.
	 */
	private void handleAuthCOdeResult(BindStatus status, SnsType snsType){
		if(snsType == SnsType.WEIXIN || snsType == SnsType.QQ){
			switch (status){

				case BindSuccess:{
					onBindSuccess();
					break;
				}
				case BindLogin:{
					onLoginSuccess(status);
					break;

				}
				case BindSignUp:{
					onShowSignUpTypeView(status, snsType);
					break;
				}
				case BindedOtherAccount:{
					ToastUtil.showShortToast(this, R.string.account_has_bind_wechat);
					finish();
					break;
				}
				default:
					break;
			}
		}
	}

	//直接加载QQ SDK代码的
	private void loginWithQQSDK(){
		// The loading indicator is shown here and stays up through the user-info and union-id
		// requests. It is dismissed in connectWithWizWithQQInfo. All three fields must be
		// non-empty before the chain continues.
		mTencent.login(this, "all", new WizIUIListener() {
			@Override
			public void processResult(JSONObject json) {
				WizLoading.showLoading(OpenIdLoginActivity.this, R.string.hint_loading);
				String accessToken = json.optString("access_token");
				String expires = json.optString("expires_in");
				String openId = json.optString("openid");
				if(TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(expires) || TextUtils.isEmpty(openId)){
					ToastUtil.showShortToast(OpenIdLoginActivity.this, "QQ返回结果错误");
					finish();
				}else {
					qqInfo.token = accessToken;
					qqInfo.expires = expires;
					qqInfo.openId = openId;
					// Giving the token and openId to the Tencent instance is what makes
					// isSessionValid pass and lets the later UserInfo and UnionInfo calls use this
					// session.
					mTencent.setAccessToken(accessToken, expires);
					mTencent.setOpenId(openId);
					getUserInfoWithQQSDK();
				}


			}
		});
	}

	/**
	 * The caller gets the new account's credentials through the same login data format used by
	 * onLoginSuccess.
	 */
	private void onSignUpSuccess(String userId, String password){
		setResult(RESULT_OK, OpenIdChooseSnsTypeActivity.createLoginData(userId, password));
		finish();
	}

	/**
	 * A successful bind returns RESULT_OK with no data, since the current account does not change.
	 */
	private void onBindSuccess(){
		setResult(RESULT_OK);
		finish();
	}

	private void onLoginSuccess(BindStatus bindStatus){
		setResult(RESULT_OK, OpenIdChooseSnsTypeActivity.createLoginData(bindStatus.userId, bindStatus.password));
		finish();
	}


	/**
	 * For QQ, sign-up is handed to a web view activity and this one finishes. For WeChat, the
	 * choice layout is shown with the WeChat name, and the avatar loads asynchronously.
	 */
	private void onShowSignUpTypeView(BindStatus bindStatus, SnsType snsType){
		if(snsType == SnsType.QQ){
			OpenidLoginByWebviewActivity.startForLogin(this, SnsType.QQ);
			finish();
		}else {
			setContentView(R.layout.activity_wechat_login_selet_type);
			((TextView)findViewById(R.id.username)).setText(bindStatus.weixinName);
			findViewById(R.id.typeExist).setOnClickListener(this);
			findViewById(R.id.typeNew).setOnClickListener(this);
			findViewById(R.id.typeAutoCreate).setOnClickListener(this);
			setupAvatar(bindStatus);
		}
	}

	/**
	 * Downloads and rounds the avatar on a background thread; onEnd then sets it on the avatar
	 * view of the choice layout.
	 */
	private void setupAvatar(final BindStatus bindstatus){
		WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
			@Override
			public Object work(WizAsyncAction.WizAsyncActionThread thread, Object parameter) throws Exception {
				InputStream in = HttpURLConnectionUtil.getInputStreamFromServer(bindstatus.avatarUrl);
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				bitmap = ImageUtil.getRoundCornerBitmap(bitmap);
				return bitmap;
			}

			@Override
			public void onEnd(Object parameter, Object result) {
				ImageView v = (ImageView) findViewById(R.id.avatar);
				v.setImageBitmap((Bitmap)result);
			}
		});

	}

	/**
	 * Sends the sign-up choice to the server with the BindSignUp state and parses the reply as
	 * JSON. return_code 200 means success: access_token holds the Base64 of the password, decoded
	 * as UTF-8. For example, return_code 31000 shows prompt_account_exists and finishes. Any
	 * non-200 code finishes, even an unlisted one that shows no toast. A decoding failure is only
	 * logged, and the activity stays open.
	 */
	private void signUp(final SignUpType signUpType, final String userId, final String password){
		WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
			@Override
			public Object work(WizAsyncAction.WizAsyncActionThread thread, Object parameter) throws Exception {
				WizLoading.showLoading(OpenIdLoginActivity.this, R.string.hint_loading);
				String result = WizASXmlRpcServer.openIdSignUp(signUpType, getSnsType(), userId, password, BindStatus.BindSignUp.state);
				return new JSONObject(result);
			}

			@Override
			public void onException(Object parameter, Exception e) {
				WizLoading.dismissLoading();
				ToastUtil.showShortToast(OpenIdLoginActivity.this, R.string.err_network_unavailable);
				finish();
			}

			@Override
			public void onEnd(Object parameter, Object result) {
				WizLoading.dismissLoading();
				JSONObject json = (JSONObject) result;
				int retcode = json.optInt("return_code");
				if(retcode != 200){
					switch (retcode){
						case 31000:{
							//wiznote用户名已经存在
							ToastUtil.showShortToast(OpenIdLoginActivity.this, R.string.prompt_account_exists);
							break;
						}
						case 36011:{
							//微信&QQ用户在本地仅能绑定一个帐号
							ToastUtil.showShortToast(OpenIdLoginActivity.this, R.string.account_has_bind_wechat);
							break;
						}
						case 31002:{
							//用户名或者密码出错
							ToastUtil.showShortToast(OpenIdLoginActivity.this, R.string.prompt_error_of_user_or_password);
							break;
						}
						case 31004:{
							//帐号不存在
							ToastUtil.showShortToast(OpenIdLoginActivity.this, R.string.account_note_exist);
							break;
						}
						case 36000:
							//网络不通或者什么之类的
							ToastUtil.showShortToast(OpenIdLoginActivity.this, R.string.err_network_unavailable);
							break;
					}
					finish();

				}else{
					try {
						String userIdResult = json.optString("user_id");
						String passwordEnc = json.optString("access_token");
						byte[] passByte = Base64.decode(passwordEnc);
						String passwordRes = new String(passByte, "utf-8");
						onSignUpSuccess(userIdResult, passwordRes);
					} catch (Exception e) {
						Logger.printExceptionToFile(e);
					}
				}
			}
		});
	}



	/**
	 * Starts from the fragment so the result is delivered to the fragment's onActivityResult.
	 */
	public static void startForBind(PreferenceFragment from, SnsType type){
		Intent intent = new Intent(from.getActivity(), OpenIdLoginActivity.class);
		intent.putExtra("start_type", StartType.Bind);
		intent.putExtra("sns_type", type);
		from.startActivityForResult(intent, ACTIVITY_ID);
	}

	public static void startForLogin(Activity from, SnsType type){
		Intent intent = new Intent(from, OpenIdLoginActivity.class);
		intent.putExtra("start_type", StartType.Login);
		intent.putExtra("sns_type", type);
		from.startActivityForResult(intent, ACTIVITY_ID);
	}

	/**
	 * Calls loginBySns for Login and bindSns for any other start type. onEnd casts the result to
	 * BindStatus for handleAuthCOdeResult.
	 */
	public void handleCode(final String code, final SnsType snsType, final StartType startType){
		WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
			@Override
			public Object work(WizAsyncAction.WizAsyncActionThread thread, Object parameter) throws Exception {
				WizLoading.showLoading(OpenIdLoginActivity.this, R.string.hint_loading);
				return startType == StartType.Login ? WizASXmlRpcServer.loginBySns(code, snsType)
						:  WizASXmlRpcServer.getInstance().bindSns(code, snsType);
			}

			@Override
			public void onException(Object parameter, Exception e) {
				WizLoading.dismissLoading();
				ToastUtil.showShortToast(OpenIdLoginActivity.this, R.string.err_network_unavailable);
				finish();
			}

			@Override
			public void onEnd(Object parameter, Object result) {
				WizLoading.dismissLoading();
				if(snsType == null){
					// 有异常就不会执行这
					ToastUtil.showShortToast(OpenIdLoginActivity.this, R.string.err_network_unavailable);
					finish();
					return;
				}
				handleAuthCOdeResult((BindStatus)result, snsType);
			}
		});

	}

	/**
	 * An OK result from the existing-account child leads to signUp with SignUpType.Exist, and one
	 * from the new-account child leads to SignUpType.New, both with the credentials the child
	 * returned. Every result, including these, is also forwarded to the Tencent SDK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK){
			if(requestCode == OpenIdBindExistAccountActivity.ACTIVITY_ID){
				signUp(SignUpType.Exist, OpenIdChooseSnsTypeActivity.getUserId(data), OpenIdChooseSnsTypeActivity.getPassword(data));
			}else if(requestCode == OpenIdCreateAccountActivity.ACTIVITY_ID){
				signUp(SignUpType.New,OpenIdChooseSnsTypeActivity.getUserId(data), OpenIdChooseSnsTypeActivity.getPassword(data));
			}
		}

        // QQ登录返回结果回调
        Tencent.onActivityResultData(requestCode, resultCode, data, null);
	}

	/**
	 * These three buttons exist only on the WeChat choice layout that onShowSignUpTypeView
	 * inflates.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.typeExist:{
				bindExistAccount();
				break;
			}
			case R.id.typeNew:{
				createAccount();
				break;
			}
			case R.id.typeAutoCreate:{
				autoCreate();
			}
		}
	}

	/**
	 * The receiver is registered before the flow starts, so a WeChat reply cannot arrive unheard.
	 * On API 33 and above it is registered as not exported. onDestroy unregisters it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			registerReceiver(weChatReceiver, weChatFilter, Context.RECEIVER_NOT_EXPORTED);
		}else {
			registerReceiver(weChatReceiver, weChatFilter);
		}
		if(getStartType() == StartType.Login){
			doLogin();
		}else{
			doBind();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(weChatReceiver);
	}

	/**
	 * Turns the Tencent SDK callbacks into one path. A null or non-JSON response, an error or a
	 * cancel each shows a toast and finishes the activity, so processResult only ever gets a
	 * JSONObject.
	 */
	private abstract class WizIUIListener implements IUiListener{

		@Override
		public void onComplete(Object o) {
			if(o == null){
				ToastUtil.showShortToast(OpenIdLoginActivity.this, "empty response");
				finish();
			}else {
				if(!(o instanceof JSONObject)){
					ToastUtil.showShortToast(OpenIdLoginActivity.this, "error response format");
					finish();
				}else {
					JSONObject json = (JSONObject) o;
					processResult(json);
				}
			}
		}


		public abstract void processResult(JSONObject json);

		@Override
		public void onError(UiError uiError) {
			ToastUtil.showShortToast(OpenIdLoginActivity.this, uiError.errorMessage);
			finish();
		}

		@Override
		public void onCancel() {
			ToastUtil.showShortToast(OpenIdLoginActivity.this, R.string.cancel);
			finish();
		}
	}

	/**
	 * Holds the QQ data gathered by the callback chain until auth sends it to the server.
	 */
	private static class QQInfo{

		public String avatarUrl;
		public String nickName;
		public String unionId;
		public String openId;
		public String expires;
		public String token;


		/**
		 * Bind returns BindSuccess whenever bindQQ completes without throwing. Login returns the
		 * server's status. Any other type returns null.
		 */
		public BindStatus auth(StartType type) throws Exception{
			if(type == StartType.Bind){
				WizASXmlRpcServer.getInstance().bindQQ(openId, nickName, avatarUrl, unionId);
				return BindStatus.BindSuccess;
			}else if(type == StartType.Login){
				return WizASXmlRpcServer.loginByQQ(openId, nickName, avatarUrl, unionId);
			}
			return null;
		}
	}
}
