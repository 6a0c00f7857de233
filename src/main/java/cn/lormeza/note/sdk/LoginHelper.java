/*
 * Signs users in and out of the notes app, creates accounts, and resets local state whenever the
 * user changes, calling the account service over HTTP. login and clientLoginDefaultUser first wipe
 * caches, the database and the default user through clearAll. They then run their work in a
 * WizAsyncAction worker and report through a LoginListener from onBegin, onEnd and onException.
 * Server base URLs are read from an endpoints JSON document that is fetched anew for each lookup.
 * On success, signup hands off to login, and it can drive a captcha dialog when the server asks
 * for one. New and anonymous accounts are seeded with default folders, tags and sample notes
 * copied from assets.
 */
package cn.lormeza.note.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;

import cn.lormeza.note.OpenIdAuthActivity;
import cn.lormeza.note.R;
import cn.lormeza.note.WizApplication;
import cn.lormeza.note.receiver.WizWidget;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizApiUrl2;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizKSXmlRpcServer;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizRemindHelper;
import cn.lormeza.sdk.api.WizSDK;
import cn.lormeza.sdk.api.WizStatusCenter;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.exception.ReturnCodeException;
import cn.lormeza.sdk.settings.OEMPreferences;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.AssetsUtil;
import cn.lormeza.sdk.util.HttpUtil;
import cn.lormeza.sdk.util.JsonUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.NetworkUtil;
import cn.lormeza.sdk.util.TimeUtil;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginHelper {
    /**
     * QQ 登录
     */
    public static OpenIdAuthActivity.UserPass loginQQ(String openId, String nickName, String avatarUrl, String unionId)
            throws IOException, JSONException {
        // Posts the QQ identity as a form to the openid endpoint of the wizas server. A
        // binding_status of "signup" means no linked account yet, so the returned state token goes
        // to openIdSignUp to auto-create one. "login" yields the user id and access token
        // directly, and any other status returns null rather than throwing.
        String url = LoginHelper.getWizAsUrl(null) + "/a/openid2/auth_qq";
        Map<String, String> parms = new HashMap<>();
        parms.put("openId", openId);
        parms.put("type", "qq");
        parms.put("nickName", nickName);
        parms.put("avatarUrl", avatarUrl);
        parms.put("unionId", unionId);
        parms.put("client_type", "android");
        String s = HttpUtil.doPostForm(url, parms);
        JSONObject json = new JSONObject(s);
        // getString throws JSONException when binding_status is absent. The other fields use
        // optString and fall back to an empty string instead.
        String bindingStatus = json.getString("binding_status");
        if (TextUtils.equals(bindingStatus, "signup")) {
            String state = json.optString("state");
            return openIdSignUp(WizObject.SnsType.QQ, state);
        } else if (TextUtils.equals(bindingStatus, "login")) {
            String accessToken = json.optString("access_token");
            String wizUserId = json.optString("user_id");
            return new OpenIdAuthActivity.UserPass(wizUserId, accessToken);
        } else {
            return null;
        }
    }

    /**
     * Asks the server to auto-create an account for an openid identity, using the state token from
     * an earlier auth call and the current UI language. A missing user_id or access_token comes
     * back as an empty string through optString rather than failing.
     */
    public static OpenIdAuthActivity.UserPass openIdSignUp(WizObject.SnsType snsub, String state)
            throws IOException, JSONException {
        String url = LoginHelper.getWizAsUrl(null) + "/a/openid2/oauth_signup";
        Map<String, String> params = new HashMap<>();
        params.put("type", "auto_create");
        params.put("client_type", "android");
        params.put("st", snsub.getSnsType());
        params.put("userLanguage", WizMisc.getLanguageCurrent());
        params.put("state", state);

        String s = HttpUtil.doPostForm(url, params);
        JSONObject json = new JSONObject(s);
        String wizUserId = json.optString("user_id");
        String accessToken = json.optString("access_token");
        return new OpenIdAuthActivity.UserPass(wizUserId, accessToken);
    }

    /**
     * Follows the same flow as loginQQ but starts from an authorization code, with the sns type
     * also sent as the request type. An unrecognised binding_status throws IOException instead of
     * returning null, so callers see it as a failure.
     */
    public static OpenIdAuthActivity.UserPass loginWeChat(String code, final WizObject.SnsType snsType)
            throws IOException, JSONException {
        String url = LoginHelper.getWizAsUrl(null) + "/a/openid2/auth_code";
        Map<String, String> params = new HashMap<>();
        params.put("code", code);
        params.put("type", snsType.getSnsType());
        params.put("client_type", "android");
        String s = HttpUtil.doPostForm(url, params);
        JSONObject json = new JSONObject(s);
        String bindingStatus = json.getString("binding_status");
        if (TextUtils.equals(bindingStatus, "signup")) {
            String state = json.optString("state");
            return openIdSignUp(snsType, state);
        } else if (TextUtils.equals(bindingStatus, "login")) {
            String wizUserId = json.optString("user_id");
            String accessToken = json.optString("access_token");
            return new OpenIdAuthActivity.UserPass(wizUserId, accessToken);
        } else {
            throw new IOException(String.format("unexpected binding status: %s", bindingStatus));
        }
    }

    /**
     * Resets everything tied to the current default user. It stops that user's status tasks and
     * re-saves its account entry with a fixed password in place of the stored one, keeping the
     * user guid. It then clears the reminder, status, XML-RPC and API URL caches and the database,
     * logs out the current user id, blanks the default user and refreshes the widget.
     */
    private static void clearAll() {
        Context context = WizSDK.getApplicationContext();
        String oldUserId = WizSystemSettings.getDefaultUserId(context);

        // stop sync
        if (!TextUtils.isEmpty(oldUserId)) {
            WizStatusCenter.stopAll(oldUserId);
            WizObject.WizAccount account = WizAccountSettings.getAccountByUserId(context, oldUserId);
            if (account != null) {
                WizAccountSettings.addAccount(context, oldUserId, "123456", account.accountUserGuid);
            }
        }
        WizRemindHelper.clearCache();
        WizStatusCenter.clearStringMap();
        WizASXmlRpcServer.clearCaches();
        WizKSXmlRpcServer.clearCaches();
        WizApiUrl2.clearCaches();
        WizDatabase.clearDb();
        WizAccountSettings.logoutCurrentUserId();
        // After this there is no default user until a successful login or anonymous sign-in sets
        // one again.
        WizSystemSettings.setDefaultUserId(context, "");
        WizWidget.updateWizWidget(context);
    }

    /**
     * Runs before each login so that data from a previous user does not carry into the next
     * session.
     */
    private static void beforeLogin() {
        clearAll();
    }

    /**
     * Unlike the login paths, logout also finishes every activity and relaunches the app's
     * launcher activity with a restart extra. If the package has no launch intent, the activities
     * are finished and nothing is started.
     */
    public static void logout() {
        clearAll();
        Context context = WizSDK.getApplicationContext();
        WizApplication.finishAllActivity();

        // restart application
        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (i != null) {
            i.putExtra("restart", true);
            // CLEAR_TASK together with NEW_TASK discards the old back stack. NEW_TASK is also
            // required because the start comes from the application context, not an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    /**
     * Signs in as the built-in anonymous account without any network call. After clearing state on
     * the worker thread, it registers the account, makes it the default user and seeds its default
     * content. No onException is given here, so listener.onFail is never called on this path.
     */
    public static void clientLoginDefaultUser(final Activity activity, final LoginListener listener) {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, Object>() {

            @Override
            public void onBegin(Object data) {
                listener.onStart();
            }

            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread<Object, Object> thread, Object data) {
                beforeLogin();
                WizAccountSettings.addAccount(activity, "anonymous@lormeza.cn", "123456", "anonymous@lormeza.cn");
                WizSystemSettings.setDefaultUserId(activity, "anonymous@lormeza.cn");
                addDefaultDocumentsForNewUser(activity, "anonymous@lormeza.cn");
                return null;
            }

            @Override
            public void onEnd(Object data, Object result) {
                listener.onSuccess("success");
            }

        });
    }

    private static String getValidApiServer(String apiServer) {
        if (!TextUtils.isEmpty(apiServer) && !URLUtil.isNetworkUrl(apiServer)) {
            return String.format("http://%s", apiServer);
        }
        return apiServer;
    }

    /**
     * On the worker thread, login runs these steps in order: clear state, validate arguments,
     * fetch OEM info, refuse a server whose licence differs from the one stored for this user,
     * persist server details, authenticate, then set the default user, notify the database and
     * save the account. The licence check must come before the new licence is saved, or switching
     * servers would overwrite the stored value and pass.
     */
    public static void login(final Activity activity, final String userId, final String password, final String address,
            final LoginListener listener) {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, Object>() {

            @Override
            public void onBegin(Object data) {
                listener.onStart();
            }

            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread<Object, Object> thread, Object data) throws Exception {
                beforeLogin();
                checkLoginArgs(activity, userId, password);
                String apiServer = getValidApiServer(address);
                String url = WizApiUrl2.getOem(apiServer);
                String s = HttpUtil.doGet(url, null);
                JSONObject json = new JSONObject(s);
                String licence = json.getString("licence");
                String oldLicence = OEMPreferences.getLicenceByUserId(userId, apiServer);
                // Only a previously stored licence can trigger the mismatch. A first login to a
                // server has no stored licence, so it passes and its licence is recorded below.
                if (!TextUtils.isEmpty(oldLicence) && !TextUtils.equals(oldLicence, licence)) {
                    throw new LoginToDifferentServerException();
                }
                // Server address, OEM info and licence are persisted only when an address was
                // given. With an empty address, nothing is saved here.
                if (!TextUtils.isEmpty(apiServer)) {
                    WizSystemSettings.setServerAddressWithCheck(activity, userId, apiServer);
                    OEMPreferences.saveOEMInfo(s, apiServer);
                    OEMPreferences.saveLicenceWithUserId(licence, userId, apiServer);
                }
                // The default user is set only after authentication returns. A failed login
                // therefore leaves no default user, because beforeLogin already blanked it.
                WizObject.WizUserInfo userInfo = clientLogin(userId, password, apiServer);
                WizSystemSettings.setDefaultUserId(activity, userId);
                WizDatabase db = WizDatabase.getDb(activity, userId, null);
                db.onUserLogin(userInfo);
                // The account is stored with the user guid returned by the server, after the
                // database has been told about the login.
                WizAccountSettings.addAccount(activity, userId, password, userInfo.userGuid);
                return null;
            }

            // Looks up the account server from the endpoints document, posts the user id and
            // password as JSON to its login path, and parses the user info from the reply. Any
            // failure surfaces as the exception passed to onException.
            private WizObject.WizUserInfo clientLogin(String userId, String pass, String address)
                    throws JSONException, IOException {
                String u = getAsUrl(address) + "/as/user/login";
                JSONObject param = new JSONObject();
                param.put("userId", userId);
                param.put("password", pass);
                String s = HttpUtil.doPost(u, param, null);
                return JsonUtil.parseUser(s);
            }

            @Override
            public void onEnd(Object data, Object result) {
                WizWidget.updateWizWidget(activity);
                listener.onSuccess("");
            }

            @Override
            public void onException(Object data, Exception e) {
                // Maps server return codes to specific toasts, with 60000 showing the server's own
                // message text; unlisted return codes show nothing. A licence mismatch gets a
                // dialog, and any other exception shows its message. A long toast is added when
                // the device is offline, and onFail is called last with the exception message.
                Logger.printExceptionToFile(e);
                if (e instanceof ReturnCodeException) {
                    int errorCode = ((ReturnCodeException) e).getCode();
                    switch (errorCode) {
                    case 31001:
                        ToastUtil.showShortToast(activity, R.string.user_not_exist);
                        break;

                    case 31002:
                        ToastUtil.showShortToast(activity, R.string.invalid_password);
                        break;

                    case 31004:
                        ToastUtil.showShortToast(activity, R.string.excessive_sign);
                        break;

                    case 60000:
                        // error message from server
                        ToastUtil.showShortToast(activity, e.getMessage());
                        break;

                    default:
                        break;
                    }
                } else if (e instanceof LoginToDifferentServerException) {
                    WizDialogHelper.showOneOkWizDialog(activity, R.string.user_has_signed_on_other_server, null);
                } else {
                    ToastUtil.showShortToast(activity, e.getMessage());
                }
                if (!NetworkUtil.isOnline()) {
                    ToastUtil.showLongToast(activity, R.string.err_network_unavailable);
                }
                listener.onFail(e.getMessage());
            }
        });
    }

    /**
     * Fetches the endpoints JSON for the given API server with a GET. getAsUrl and getWizAsUrl
     * each call this, so every URL lookup is a separate request.
     */
    private static JSONObject getEndpoints(String apiSrver) throws IOException, JSONException {
        String url = WizApiUrl2.getEndpoints(apiSrver);
        String s = HttpUtil.doGet(url, null);

        return new JSONObject(s);
    }

    private static String getAsUrl(String apiSrver) throws JSONException, IOException {
        JSONObject json = getEndpoints(apiSrver);
        return json.getString("account_server_url");
    }

    /**
     * Returns the wizas entry; the openid calls above use it with a null server argument.
     */
    private static String getWizAsUrl(String apiServer) throws IOException, JSONException {
        JSONObject json = getEndpoints(apiServer);
        return json.getString("wizas");
    }

    /**
     * Callbacks that carry async results to the UI: onStart from onBegin, onSuccess from onEnd,
     * and onFail from onException.
     */
    public interface LoginListener {
        void onStart();

        void onSuccess(String message);

        void onFail(String message);
    }

    /**
     * Thrown when the licence stored for this user and server differs from the one the server
     * reports. It lets onException show a dialog instead of a toast.
     */
    private static class LoginToDifferentServerException extends Exception {
        private static final long serialVersionUID = 1002291775168890049L;
    }

    /**
     * Creates an account on the worker thread; on success it dismisses any captcha dialog and
     * hands off to login with the same credentials and server. The anonymous action holds the
     * captcha dialog, the current captcha id, the image view and cached display options. This
     * state is shared by onException, the dialog listeners and the image refresh, all within this
     * one signup call.
     */
    public static void signup(final Activity activity, final String userId, final String password, String address,
            String captchaId, String captcha, final LoginListener listener) {
        // Normalised once on the calling thread, so the signup request, the captcha URLs and the
        // follow-up login all use the same address.
        final String apiServer = getValidApiServer(address);
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, Object>() {

            private Dialog mCaptchaDialog;
            private String mCaptchaId;
            private ImageView mCaptchaImageView;
            private DisplayImageOptions mDisplayImageOptions;

            @Override
            public void onBegin(Object data) {
                listener.onStart();
            }

            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread<Object, Object> thread, Object data) throws Exception {
                // Once the server account exists, the anonymous user's local data is copied into
                // the new user. Default content is added only if the new user's database still has
                // no documents after that copy.
                checkCreateArgs(activity, userId, password);
                clientSignup();
                WizDatabase.copyAnonymousData(activity, userId);
                addDefaultDocumentsForNewUser(activity, userId);
                return null;
            }

            @Override
            public void onEnd(Object data, Object result) {
                dismissCaptchaDialogIfNeed();
                // login starts its own async action, clears local state first, and reports the
                // final outcome to the same listener.
                login(activity, userId, password, apiServer, listener);
            }

            private void clientSignup() throws IOException, JSONException {
                String u = getAsUrl(apiServer) + "/as/user/signup";
                JSONObject param = new JSONObject();
                param.put("userId", userId);
                param.put("password", password);
                // With org.json, putting a null value removes the key, so no inviteCode field is
                // sent.
                param.put("inviteCode", null);
                param.put("productName", "android");
                // The captcha is attached only when both id and answer are non-empty, so a first
                // attempt without the dialog sends none.
                if (!TextUtils.isEmpty(captchaId) && !TextUtils.isEmpty(captcha)) {
                    param.put("captcha", captcha);
                    param.put("captchaId", captchaId);
                }
                HttpUtil.doPost(u, param, null);
            }

            @Override
            public void onException(Object data, Exception e) {
                // onFail is reported before any toast, even in the captcha case, so the listener
                // sees a failure while the dialog prompts for a retry.
                Logger.printExceptionToFile(e);
                listener.onFail(e.getMessage());
                if (e instanceof ReturnCodeException) {
                    switch (((ReturnCodeException) e).getCode()) {
                    case 322:
                        ToastUtil.showShortToast(activity, R.string.prompt_invalid_user_id);
                        break;
                    case 310:
                    case 31000:
                        ToastUtil.showShortToast(activity, R.string.prompt_account_exists);
                        break;
                    case 332:
                        ToastUtil.showShortToast(activity, R.string.prompt_can_not_sign_up);
                        break;
                    case 366:
                        // captcha required or wrong
                        if (isCaptchaDialogExists()) {
                            ToastUtil.showShortToast(activity, R.string.prompt_invalid_captcha);
                            refreshCaptchaImage();
                        } else {
                            showCaptchaDialog(userId, password, apiServer);
                        }
                        return;

                    default:
                        ToastUtil.showShortToast(activity, e.getMessage());
                        break;
                    }
                    // Every other return code closes the captcha dialog. Exceptions that are not
                    // return codes leave the dialog as it is and go on to the offline check.
                    dismissCaptchaDialogIfNeed();
                }
                if (!NetworkUtil.isOnline()) {
                    ToastUtil.showShortToast(activity, activity.getString(R.string.error_message_no_network));
                }
            }

            // Clears the reference after dismissing so that isCaptchaDialogExists reports false
            // for later errors.
            private void dismissCaptchaDialogIfNeed() {
                if (isCaptchaDialogExists()) {
                    mCaptchaDialog.dismiss();
                    mCaptchaDialog = null;
                }
            }

            // A dialog that exists but is no longer showing counts as absent, so the next captcha
            // error builds a fresh one.
            private boolean isCaptchaDialogExists() {
                return mCaptchaDialog != null && mCaptchaDialog.isShowing();
            }

            // Each refresh generates a new captcha id on the worker thread and stores it in
            // mCaptchaId, so OK submits the answer against the image last requested. On failure
            // the error is only logged and the image view is left unchanged.
            private void refreshCaptchaImage() {
                WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, String>() {
                    @Override
                    public String work(WizAsyncAction.WizAsyncActionThread<Object, String> thread, Object data)
                            throws Exception {
                        mCaptchaId = WizMisc.genGUID();
                        int width = activity.getResources().getDimensionPixelSize(R.dimen.captcha_width);
                        int height = activity.getResources().getDimensionPixelSize(R.dimen.captcha_height);
                        // For a width of 200 and a height of 80 pixels, the URL ends in
                        // /captcha/<new id>?width=200&height=80.
                        return getAsUrl(apiServer) + "/captcha/" + mCaptchaId + "?width=" + width + "&height=" + height;
                    }

                    @Override
                    public void onEnd(Object data, String result) {
                        ImageLoaderUtil.getImageLoader(activity).displayImage(result, mCaptchaImageView,
                                getImageLoaderDisplayImageOptions());
                    }

                    @Override
                    public void onException(Object data, Exception e) {
                        Logger.printExceptionToFile(e);
                    }
                });
            }

            // Tapping the image fetches a new captcha, and Cancel dismisses and forgets the
            // dialog. OK calls signup again with the trimmed input and the current captcha id,
            // then empties the field. That new signup runs in a separate action whose own captcha
            // fields start empty.
            private void showCaptchaDialog(final String userId, final String password, final String apiServer) {
                View dialogContentView = View.inflate(activity, R.layout.dialog_captcha, null);
                mCaptchaImageView = (ImageView) dialogContentView.findViewById(R.id.captcha_image);
                final EditText captchaInput = (EditText) dialogContentView.findViewById(R.id.captcha_input);
                mCaptchaImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        refreshCaptchaImage();
                    }
                });
                WizDialogHelper.OnClickListener cancelListener = new WizDialogHelper.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCaptchaDialog.dismiss();
                        mCaptchaDialog = null;
                    }
                };
                WizDialogHelper.OnClickListener okListener = new WizDialogHelper.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String capText = captchaInput.getText().toString().trim();
                        signup(activity, userId, password, apiServer, mCaptchaId, capText, listener);
                        captchaInput.setText("");
                    }
                };
                mCaptchaDialog = WizDialogHelper.showCustomTwo(activity, dialogContentView,
                        R.string.cancel, cancelListener, R.string.ok, okListener);
                // The first image is requested only after the dialog and image view exist, because
                // the refresh's onEnd writes into mCaptchaImageView.
                refreshCaptchaImage();
            }

            private DisplayImageOptions getImageLoaderDisplayImageOptions() {
                // Built on first use and reused for later refreshes within this action. It adds
                // rounded corners of the configured radius to the helper's default options, which
                // have no default image.
                if (mDisplayImageOptions == null) {
                    DisplayImageOptions.Builder builder = ImageLoaderUtil
                            .getDefaultDisplayImageOptionsBuilderWithoutDefaultImage();
                    int cornerRadiusPixels = activity.getResources().getDimensionPixelSize(
                            R.dimen.captcha_image_corner_radius);
                    builder.displayer(new RoundedBitmapDisplayer(cornerRadiusPixels));
                    mDisplayImageOptions = builder.build();
                }
                return mDisplayImageOptions;
            }
        });
    }

    public static void checkLoginArgs(Activity context, String userId, String password) throws Exception {
        // An empty password is checked before an empty user id, so when both are empty the
        // password message wins. A five-character password fails the length check. The thrown
        // message is the localised text that login's onException then shows as a toast.
        if (TextUtils.isEmpty(password)) {
            throw new Exception(context.getString(R.string.error_message_null_password));
        }
        if (TextUtils.isEmpty(userId)) {
            throw new Exception(context.getString(R.string.error_message_null_user_name));
        }
        if (password.length() < 6) {
            throw new Exception(context.getString(R.string.prompt_password_too_short));
        }
    }

    public static void checkCreateArgs(Activity context, String userId, String password) throws Exception {
        // Runs the same checks as checkLoginArgs, but the user id is tested first, so when both
        // are empty the user name message is shown.
        if (TextUtils.isEmpty(userId)) {
            throw new Exception(context.getString(R.string.error_message_null_user_name));
        }
        if (TextUtils.isEmpty(password)) {
            throw new Exception(context.getString(R.string.error_message_null_password));
        }
        if (password.length() < 6) {
            throw new Exception(context.getString(R.string.prompt_password_too_short));
        }
    }

    static void addDefaultDocumentsForNewUser(Context context, String userId) {
        // Seeds a user's database with default folders, three tags and sample notes, but only when
        // it has no documents yet. Calling it again for a seeded or copied account adds nothing.
        WizDatabase db = WizDatabase.getDb(context, userId, "");
        if (db.hasDocuments()) {
            return;
        }
        // The study and journal folders are created through the two-argument overload, each paired
        // with the multi-level location built from the work-notes folder name.
        db.localCreateLocation("/My Notes/");
        // 生活笔记
        db.localCreateLocation(WizDatabase.makeSingleLocation(context.getString(R.string.folder_life_notes)));
        // 工作笔记
        db.localCreateLocation(WizDatabase.makeSingleLocation(context.getString(R.string.folder_work_notes)));
        // 学习
        db.localCreateLocation(WizDatabase.makeMultiLocation(context.getString(R.string.folder_work_notes)),
                context.getString(R.string.folder_study));
        // 日志
        db.localCreateLocation(WizDatabase.makeMultiLocation(context.getString(R.string.folder_work_notes)),
                context.getString(R.string.folder_journal));

        // 创建默认标签
        // 创意、购物清单、重要
        ArrayList<WizObject.WizTag> tags = new ArrayList<>();

        WizObject.WizTag tag1 = new WizObject.WizTag(context.getString(R.string.tag_inspiration), WizMisc.genGUID());
        WizObject.WizTag tag2 = new WizObject.WizTag(context.getString(R.string.tag_shopping), WizMisc.genGUID());
        WizObject.WizTag tag3 = new WizObject.WizTag(context.getString(R.string.tag_important), WizMisc.genGUID());

        // Tags are saved in the order shopping, inspiration, important. tag1 is kept in a variable
        // because the second sample note is tagged with it below.
        tags.add(tag2);
        tags.add(tag1);
        tags.add(tag3);

        db.saveLocalTags(tags);

        String currentLang = WizMisc.getLanguageCurrent();

        // Chinese gets four bundled titles and every other language gets the two localised
        // resource titles. Each title's list index also selects its asset file.
        boolean isLangChina = TextUtils.equals(currentLang, WizMisc.getLanguageChina());
        List<String> titles = new ArrayList<>();
        if (isLangChina) {
            titles.add("如何一键收藏微信文章？.md");
            titles.add("快速收集有价值的网页，微博，邮件！.md");
            titles.add("离线同步 — 没网也可以随时查看笔记.md");
            titles.add("3 分钟创建格式美美的笔记.md");
        } else {
            titles.add(context.getString(R.string.mDefaultNoteTitle0));
            titles.add(context.getString(R.string.mDefaultNoteTitle1));
        }

        for (int i = 0; i < titles.size(); i++) {
            String title = titles.get(i);
            // An empty localised title is skipped but the index still advances, so later notes
            // keep their matching asset numbers.
            if (TextUtils.isEmpty(title)) {
                continue;
            }

            WizObject.WizDocument document = new WizObject.WizDocument();
            document.guid = WizMisc.genGUID();
            document.title = title;
            document.attachmentCount = 0;
            document.dateCreated = TimeUtil.getCurrentStringWithSqlPattern();
            document.dateModified = document.dateCreated;
            document.location = WizSystemSettings.getDefaultDirectory(context);
            // The flags mark the note as locally changed and not server changed, with the modified
            // time equal to the created time.
            document.localChanged = 1;
            document.serverChanged = 0;
            document.type = "document";
            document.fileType = "";
            // For index 1 and current language L, the copy tries ziw/default_data_1_L.ziw first
            // and then ziw/default_data_1.ziw.
            String sourceName = "ziw/default_data_" + i + ".ziw";
            String sourceNameForLang = "ziw/default_data_" + i + "_" + currentLang + ".ziw";
            File destinationFile = document.getZiwFile(context, userId);
            String destinationName = destinationFile.getAbsolutePath();
            // prefer the language-specific asset, fall back to the generic one
            try {
                AssetsUtil.copyAssetsFile(context, sourceNameForLang, destinationName);
            } catch (IOException e) {
                // If both copies fail, the errors are only logged and the document is still saved
                // without its content file.
                Logger.printExceptionToFile(e);
                try {
                    AssetsUtil.copyAssetsFile(context, sourceName, destinationName);
                } catch (IOException e1) {
                    Logger.printExceptionToFile(e1);
                }
            }
            db.saveLocalDocument(document, true);

            // Only the second sample note, at index 1, gets the inspiration tag.
            if (i == 1) {
                db.addDocumentTag(document.guid, tag1);
            }
        }
    }
}
