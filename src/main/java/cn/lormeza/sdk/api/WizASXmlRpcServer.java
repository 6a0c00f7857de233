/*
 * Serves as the per-account client for the account server and message server, with a few static
 * sign-in helpers used before any account instance exists. getInstance keeps one instance per user
 * id in a shared concurrent map; building an instance logs in at once, which fills mUserInfo
 * (token, GUIDs, SNS data, time zone) and saves it to the local database, and then starts a
 * ten-minute keep-alive timer. Most instance methods build an endpoint URL from the API URL
 * holder, send form, JSON or query parameters through the inherited
 * doGet/doPost/doPutForm/doDelete helpers, and parse the JSON reply. getToken and onTokenInvalid
 * work as a pair, so that a cleared token makes the next call log in again. clearCaches stops
 * every timer and empties the map, so the next getInstance builds a fresh, newly logged-in
 * instance.
 */
package cn.lormeza.sdk.api;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.exception.ReturnCodeException;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.HttpUtil;
import cn.lormeza.sdk.util.JsonUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.NetworkUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance methods other than getInstance and the static helpers assume the constructor's login
 * has filled mUserInfo; several read its userGuid, personalKbGuid or token without a null check.
 */
public class WizASXmlRpcServer extends WizXmlRpcServer {
    protected String getAs() {
        return getApiUrl().getAs();
    }

    private String getWizAs() {
        return getApiUrl().getWizAs();
    }

    private String getMessageServerUrl() {
        return getApiUrl().getMessageServer();
    }

    /**
     * Created with the instance, so its background thread exists before login; the constructor
     * cancels it when login fails, so an instance that never reaches the cache leaves no timer
     * thread behind.
     */
    private Timer keepAliveTimer = new Timer();
    /**
     * Runs on the timer's own thread, so keepAlive's retry sleeps hold that thread and push back
     * the timer's later runs.
     */
    private TimerTask keepAliveTimerTask = new TimerTask() {
        @Override
        public void run() {
           keepAlive();
        }
    };

    /**
     * Keyed by the stored user id; filled only by getInstance and emptied only by clearCaches.
     */
    private static Map<String, WizASXmlRpcServer> accountServers = new ConcurrentHashMap<>();
    /**
     * Null until clientLogin succeeds; each later login replaces the whole object, and the setters
     * below change its fields in place.
     */
    private WizObject.WizUserInfo mUserInfo;

    /**
     * Login comes first, so an instance is only ever returned once it holds user info; the
     * keep-alive timer starts only after a successful login.
     */
    private WizASXmlRpcServer(Context context, String userId) throws IOException {
        super(context, userId);
        try {
            clientLogin();
        } catch (IOException | RuntimeException e) {
            keepAliveTimer.cancel();
            throw e;
        }
        startKeepAliveTimer();
    }

    private void startKeepAliveTimer() {
        // Both values are 600000 ms (10 minutes): the first ping comes ten minutes after login,
        // then about every ten minutes after each run.
        int delay = 1000 * 60 * 10;
        int period = 1000 * 60 * 10;
        keepAliveTimer.schedule(keepAliveTimerTask, delay, period);
    }

    /**
     * Cancelling both the Timer and the task is final; a cancelled Timer cannot take new tasks, so
     * an instance stopped here never pings again and needs replacing through clearCaches and
     * getInstance.
     */
    private void stopKeepAliveTimer() {
        keepAliveTimer.cancel();
        keepAliveTimerTask.cancel();
    }

    /**
     * Makes up to five tries; times runs from 1 to 5, and each failure sleeps 5000 × times ms, so
     * waits are 5, 10, 15, 20 and 25 seconds (75 seconds in all) before giving up until the next
     * timer run.
     */
    private void keepAlive() {
        int times = 1;
        while (times < 6) {
            try {
                String url = getAs() + "/as/user/keep";
                doGet(url, new HashMap<String, String>());
                // A successful ping ends the loop; the reply body is not used.
                break;
            } catch (IOException e) {
                // ReturnCodeException is an IOException carrying a server return code; other IO
                // errors such as timeouts fall through to the logged retry.
                if (e instanceof ReturnCodeException) {
                    ReturnCodeException exception = (ReturnCodeException) e;
                    // account-level errors: retrying is pointless, stop the keep-alive timer
                    if (exception.getCode() == 31002
                            || exception.getCode() == 31001) {
                         stopKeepAliveTimer();
                         break;
                     }
                }
                Logger.printExceptionToFile(e);
                // Logs whether the device was online at the moment of failure next to the
                // exception, so a network drop can be told apart from a server error.
                Logger.printExceptionToFile(new Exception(String.format("is on line: %s", NetworkUtil.isOnline())));
                SystemClock.sleep(5000 * times);
                times ++;
            }
        }
    }

    private boolean isPrivateCloud() {
        return getApiUrl().isPrivateCloud();
    }

    /**
     * Steps run in order: login POST, SNS info, the private-cloud email, time zone, then saving to
     * the database; a failure at any step leaves mUserInfo already replaced by the new login reply
     * but not yet saved.
     */
    private void clientLogin() throws IOException {
        try {
            String userId = getUserId();
            String password = WizAccountSettings.getPassword(getContext());
            String url = getAs() + "/as/user/login";

            JSONObject para = new JSONObject();
            para.put("userId", userId);
            para.put("password", password);
            // The JSON body carries the stored password for this account; parseUser turns the
            // reply into a new WizUserInfo that replaces the old one, token included.
            mUserInfo = JsonUtil.parseUser(HttpUtil.doPost(url, para, null));

            // This GET goes through doGet, which runs after mUserInfo is set, so a request that
            // needs the new token can already get it.
            String snsInfo = getUserSnsInfo();
            JsonUtil.addSnsInfo(mUserInfo, snsInfo);

            // Only private-cloud accounts read the stored email from the key-value store;
            // public-cloud accounts always get an empty string, so the field is never left over
            // from an earlier login.
            if (isPrivateCloud()) {
                mUserInfo.wizMyWizEmail = getWizMyWizEmail();
            } else {
                mUserInfo.wizMyWizEmail = "";
            }

            initTimeZone();

            saveUserInfo();
        } catch ( JSONException e) {
            Logger.printExceptionToFile(e);
            throw new IOException(e.getMessage());
        } catch (ReturnCodeException e) {
            if (e.getCode() == 31002 || e.getCode() == 31001) {
                WizEventsCenter.sendSyncExceptionMessage(e);
            }
            throw e;
        } catch (IOException e) {
            Logger.printExceptionToFile(e);
            throw e;
        }
    }

    /**
     * Takes the first non-empty source: the zone saved on the device for this user GUID, then the
     * server's WizTimeZone value, then the device's default zone ID; only in the last case is the
     * zone written back to the server.
     */
    private void initTimeZone() throws IOException, JSONException {
        String timeZone = WizSystemSettings.getTimeZone(mContext, mUserInfo.userGuid);
        if (TextUtils.isEmpty(timeZone)) {
            timeZone = getTimeZone();
        }
        if (TextUtils.isEmpty(timeZone)) {
            timeZone = TimeZone.getDefault().getID();
            // setTimeZone uploads the value and saves mUserInfo to the database, so a new account
            // gets the device zone on the server too.
            setTimeZone(timeZone);
        }
        // Always stores the chosen zone locally, so the next login finds it in the first step
        // without a network call.
        WizSystemSettings.setTimeZone(mContext, mUserInfo.userGuid, timeZone);
    }

    /**
     * Uses the account-level database (null kb GUID) and passes the cached user info; called after
     * login and after each local change to that info.
     */
    private void saveUserInfo() {
        WizDatabase db = WizDatabase.getDb(getContext(), getUserId(), null);
        db.onUserLogin(mUserInfo);
    }

    /**
     * Stops every timer before clearing, since a dropped instance's Timer thread would otherwise
     * keep pinging with that account.
     */
    public static void clearCaches() {
        for (Map.Entry<String, WizASXmlRpcServer> server : accountServers.entrySet()) {
            server.getValue().stopKeepAliveTimer();
        }
        accountServers.clear();
    }

    /**
     * Builds at most one instance per user id at a time: the first null check skips the lock when
     * one exists; the second, under the class lock, stops two threads from both logging in for the
     * same id.
     */
    public static WizASXmlRpcServer getInstance() throws IOException {
       final Context context = WizSDK.getApplicationContext();
       String userId =  WizAccountSettings.getUserId(context);
       // Only a null id is refused here; any other value goes on to login.
       if (userId == null) {
           throw new IOException("user id is empty");
       }
       if (accountServers.get(userId) == null) {
           synchronized (WizASXmlRpcServer.class) {
               if (accountServers.get(userId) == null) {
                   // The network login runs while the class lock is held, so getInstance calls for
                   // any user wait until it finishes; if it throws, nothing is put in the map and
                   // the exception reaches the caller.
                   WizASXmlRpcServer client = new WizASXmlRpcServer(context, userId);
                   accountServers.put(userId, client);
               }
           }
       }
       // Read again from the map, which returns the instance built above or the one another thread
       // built first.
       return accountServers.get(userId);
    }

    /**
     * Runs a full login again, replacing mUserInfo and saving it, and returns the new object.
     */
    public WizObject.WizUserInfo updateUserInfo() throws IOException {
        clientLogin();
        return mUserInfo;
    }

    /**
     * Logs in again only when there is no user info or the token is null or empty; otherwise the
     * cached token is returned with no network call.
     */
    @Override
    public String getToken() throws IOException {
        if (mUserInfo == null || TextUtils.isEmpty(mUserInfo.token)) {
            clientLogin();
        }
        return mUserInfo.token;
    }

    /**
     * Clears only the token, so the next getToken logs in again while the rest of the user info
     * stays readable.
     */
    public void onTokenInvalid() {
        if (mUserInfo != null) {
            mUserInfo.token = null;
        }
    }

    @Override
    public String getKbGuid() {
        return mUserInfo.personalKbGuid;
    }

    @Override
    public String getUserId() {
        return this.mUserId;
    }

    /**
     * Asks for the user info with SNS data included and returns the raw reply, which clientLogin
     * merges into mUserInfo.
     */
    private String getUserSnsInfo() throws IOException {
        String url = getAs() + "/as/user/info";
        Map<String, String> paras = new HashMap<>();
        paras.put("client_type", "android");
        paras.put("api_version", "10");
        paras.put("with_sns", "true");
        String result = doGet(url, paras);
        return result;
    }

    /**
     * Merges the medal reply into the cached mUserInfo and returns what addMedalInfo returns.
     */
    public WizObject.WizUserInfo getUserMedalInfo(WizObject.WizUserInfo info) throws IOException, JSONException {
        String url = getAs() + "/as/user_medal_record/data";
        Map<String, String> parameters = new HashMap<>();
        String result = doGet(url, parameters);
        return JsonUtil.addMedalInfo(mUserInfo, result);
    }

    /**
     * Fetches messages after versionId, at most pageSize of them, tagged with client and API
     * version; the reply list is cast to ArrayList as parseMessages returns it.
     */
    ArrayList<WizObject.WizMessage> getMessages(long versionId, int pageSize) throws IOException, JSONException {
        String url = getMessageServerUrl() + "/messages";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("version", Long.toString(versionId));
        parameters.put("page_size", Integer.toString(pageSize));
        parameters.put("client_type", "android");
        parameters.put("client_version", WizLogger.getVersionName(getContext()));
        parameters.put("program_type", "normal");
        parameters.put("api_version", Integer.toString(10));
        String result = doGet(url, parameters);
        return (ArrayList)JsonUtil.parseMessages(result);
    }

    void markMessageRead(ArrayList<WizObject.WizMessage> messages) throws IOException {
        // The early return is needed: with no ids the builder has no comma, lastIndexOf gives -1
        // and substring(0, -1) would throw.
        if (messages.size() == 0) {
            return;
        }
        String url = getMessageServerUrl() + "/messages/status";
        StringBuilder idsString = new StringBuilder();
        for (WizObject.WizMessage message:messages) {
            idsString.append(message.messageId);
            idsString.append(",");
        }
        // Drops the trailing comma: message ids 7 and 9 build "7,9," and send "7,9".
        String ids = idsString.substring(0, idsString.lastIndexOf(","));
        Map<String, String> parameters = new HashMap<>();
        parameters.put("ids", ids);
        // Status 1 is the read state sent for every id in the list.
        parameters.put("status", Integer.toString(1));
        doPostForm(url, parameters);
    }

    /**
     * Uses the same comma-joined id list as markMessageRead, sent as a DELETE on the messages
     * endpoint.
     */
    void deleteMessagesFromServer(ArrayList<WizObject.WizMessage> messages) throws IOException {
        if (messages.size() == 0) {
            return;
        }
        String url = getMessageServerUrl() + "/messages";
        StringBuilder idsString = new StringBuilder();
        for (WizObject.WizMessage message:messages) {
            idsString.append(message.messageId);
            idsString.append(",");
        }
        String ids = idsString.substring(0, idsString.lastIndexOf(","));
        Map<String, String> parameters = new HashMap<>();
        parameters.put("ids", ids);
        doDelete(url, parameters);
    }

    /**
     * The private exponent goes up only in its encrypted form, with the hint stored beside it; the
     * empty params map adds no query arguments.
     */
    public void uploadCert(WizObject.WizCert cert) throws Exception {
        String url = getAs() + "/as/user/cert";
        HashMap<String, String> params = new HashMap<>();
        JSONObject body = new JSONObject();
        body.put("n", cert.n);
        body.put("e", cert.e);
        body.put("d", cert.encryptedD);
        body.put("hint", cert.hint);
        doPost(url, body, params);
    }

    /**
     * The server wraps the cert in a "result" object; it is turned back to a string because
     * json2Cert parses text.
     */
    public WizObject.WizCert getUserCert() throws Exception {
        String url = getAs() + "/as/user/cert";
        Map<String, String> params = new HashMap<>();
        String result = doGet(url, params);
        JSONObject object = new JSONObject(result);
        JSONObject resultObj =  object.getJSONObject("result");
        WizObject.WizCert cert = WizObject.WizCert.json2Cert(resultObj.toString());
        return cert;
    }

    /**
     * Keeps the user's copy of an organization cert in the account's key-value store under a key
     * built from "BizCert" and the org id; getUserBizCert reads the same key back.
     */
    public void uploadUserBizCert(WizObject.WizCert cert, String orgId) throws Exception {
        String bizKey = createValueKey("BizCert", orgId);
        String encryptedCert = cert.toJsonString();
        setValue(bizKey, encryptedCert);
    }

    /**
     * Reads the organization's cert from the server endpoint for that org, unlike getUserBizCert,
     * which reads the user's stored copy.
     */
    public WizObject.WizCert getBizCert(String orgId) throws Exception {
        String url = getAs() + "/as/biz/cert/" + orgId;
        Map<String, String> params = new HashMap<>();
        String result = doGet(url, params);
        JSONObject resultObj =  new JSONObject(result).getJSONObject("result");
        WizObject.WizCert cert = WizObject.WizCert.json2Cert(resultObj.toString());
        return cert;
    }

    /**
     * Takes the stored string straight from getValue and parses it as the JSON written by
     * uploadUserBizCert.
     */
    public WizObject.WizCert getUserBizCert(String orgId) throws Exception {
        String key = createValueKey("BizCert", orgId);
        String value = getValue(key).value;
        return WizObject.WizCert.json2Cert(value);
    }

    /**
     * Asks the account server for knowledge bases of type group only and parses them with
     * parseKbs.
     */
    public ArrayList<WizObject.WizKb> getGroupList() throws Exception {
        String url = getAs() + "/as/user/groups";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("kbType", "group");
        String result = doGet(url, parameters);
        return JsonUtil.parseKbs(result);
    }

    public WizObject.WizUserInfo getUserInfo() {
        return mUserInfo;
    }

    /**
     * Reads reminder record statuses; getRemindRecords below reads the same endpoint but parses it
     * another way.
     */
    List<WizObject.WizRecord> getRecords() throws Exception {
        String url = getAs() + "/as/remind/record/status";
        String result = doGet(url);
        return JsonUtil.parseRecords(result);
    }

    List<WizObject.WizTask> getTasks() throws Exception {
        String url = getAs() + "/as/remind/task";
        String result = doGet(url);
        return JsonUtil.parseTasks(result);
    }

    /**
     * Sent to the WizAs host, not the plain account server, with the QQ profile fields as form
     * values.
     */
    public void bindQQ(String openId, String nickName, String headImg, String unionId) throws Exception {
        String url = getWizAs() + "/a/openid2/auth_qq";
        Map<String, String> params = new HashMap<>();
        params.put("openId", openId);
        params.put("type", "qq");
        params.put("nickName", nickName);
        params.put("avatarUrl", headImg);
        params.put("unionId", unionId);
        params.put("client_type", "android");
        doPostForm(url, params);
    }

    /**
     * Passes the SNS type's own string as "type", so one endpoint serves each SNS type that
     * carries an authorisation code.
     */
    public void bindWeChat(String code, WizObject.SnsType snsType) throws Exception {
        String url = getWizAs() + "/a/openid2/auth_code";
        Map<String, String> params = new HashMap<>();
        params.put("code", code);
        params.put("type", snsType.getSnsType());
        params.put("client_type", "android");
        doPostForm(url, params);
    }

    public void changeDisplayName(String displayName) throws Exception {
        String url = getAs() + "/as/users/update_info";
        Map<String, String> params = new HashMap<>();
        params.put("displayname", displayName);
        doPutForm(url, params);
    }

    /**
     * The token is sent twice, as a form value and as the upload's token argument; each getToken
     * call may log in again if the token was cleared.
     */
    public void uploadAvatar(String path) throws Exception {
        String url = getAs() + "/as/users/avatar";
        HashMap<String, String> params = new HashMap<String, String>() {{
            put("token", getToken());
        }};
        HttpUtil.uploadFile(url, new File(path), params, getToken(), "avatar");
    }

    public void addPushDevice(String token,
                              String pushComment, String pushEdit, String pushMention,
                              String showPreview, String noDisturbStart, String noDisturbEnd) throws Exception {
        // Private-cloud accounts register no push device; the call just returns with no request.
        if (this.isPrivateCloud()) {
            return;
        }
        String url = getMessageServerUrl() + "/devices/add";
        Map<String, String> params = new HashMap<>();
        params.put("deviceToken", token);
        params.put("deviceType", "android");
        params.put("pushComment", pushComment);
        params.put("pushEdit", pushEdit);
        params.put("pushMention", pushMention);
        params.put("showPreview", showPreview);
        params.put("noDisturbStart", noDisturbStart);
        params.put("noDisturbEnd", noDisturbEnd);
        // Sends the device's short standard-time zone name, not the zone ID used elsewhere in this
        // class.
        params.put("timeZone", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
        doPostForm(url, params);
    }

    public void deletePushDevice(String token) throws Exception {
        String url = getMessageServerUrl() + "/devices/delete";
        Map<String, String> params = new HashMap<>();
        params.put("device_token", token);
        doDelete(url, params);
    }

    /**
     * The current user id goes up as "email" along with both passwords; the cached user info and
     * stored password are left unchanged here.
     */
    public void changePassword(String oldPassword, String newPassword) throws Exception {
        String url = getAs() + "/as/users/change_pwd";
        Map<String, String> params = new HashMap<>();
        params.put("email", this.mUserId);
        params.put("old_pwd", oldPassword);
        params.put("new_pwd", newPassword);
        doPostForm(url, params);
    }

    /**
     * Only sends the change; mUserId, the cache key and stored settings keep the old id.
     */
    public void changeUserId(String newId, String password) throws Exception {
        String url = getAs() + "/as/users/change_account";
        Map<String, String> params = new HashMap<>();
        params.put("user_id", this.mUserId);
        params.put("password", password);
        params.put("new_user_id", newId);
        doPostForm(url, params);
    }

    /**
     * Returns the raw reply, localized by the current app language.
     */
    public String getAllMedals() throws Exception {
        String url = getAs() + "/as/medals";
        Map<String, String> params = new HashMap<>();
        params.put("language_type", WizMisc.getLanguageCurrent());
        params.put("client_type", "android");
        return doGet(url, params);
    }

    public String getUserMedals() throws Exception {
        String url = getAs() + "/as/user_medal_record";
        Map<String, String> params = new HashMap<>();
        params.put("language_type", WizMisc.getLanguageCurrent());
        return doGet(url, params);
    }

    public void unBindSns(WizObject.SnsType type) throws Exception {
       String url = getApiUrl().getOauthUnbind(type.getSnsType(), getToken());
       doGet(url);
    }

    /**
     * Same request as getPayAdvanceParams except that versionName goes under "template_id" instead
     * of "advanced_name".
     */
    public String getPayTemplateParams(String payCount, String payType, String versionTime, String versionName) throws Exception {
        return getPayParams(payCount, payType, versionTime, versionName, "template_id");
    }

    public String getPayAdvanceParams(String payCount, String payType, String versionTime, String versionName) throws Exception {
        return getPayParams(payCount, payType, versionTime, versionName, "advanced_name");
    }

    /**
     * The key argument picks the parameter name for versionName; the other values go under fixed
     * names.
     */
    private String getPayParams(String payCount, String payType, String versionTime, String versionName, String key) throws Exception {
        String url = getAs() + "/as/pay2/person";
        Map<String, String> params = new HashMap<>();
        params.put("pay_type", payCount);
        params.put("client_type", "android");
        params.put("product_type", payType);
        params.put("pay_count", versionTime);
        params.put(key, versionName);
        return doGet(url, params);
    }

    String downloadBizInfos() throws Exception {
        String url = getAs() + "/as/user/bizs";
        return doGet(url);
    }

    /**
     * Both GUIDs are sent as given, with no mapping through getRealKbGuid.
     */
    String downloadBizMembers(String bizGuid, String kbGuid) throws Exception {
        String url = getAs() + "/as/biz/users";
        Map<String, String> params = new HashMap<>();
        params.put("biz_guid", bizGuid);
        params.put("kb_guid", kbGuid);
        return doGet(url, params);
    }

    /**
     * Builds a map from each entry's kbGuid to its parsed version info; if two entries share a
     * kbGuid the later one wins.
     */
    Map<String, WizObject.WizKbInfoVersion> getKbInfoVersions() throws IOException, JSONException {
        String url = getAs() + "/as/user/kb/info/all";
        String result = doGet(url);
        JSONObject root = new JSONObject(result);
        JSONArray jsonArray = root.getJSONArray("result");
        Map<String, WizObject.WizKbInfoVersion> objects = new HashMap<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            WizObject.WizKbInfoVersion item = JsonUtil.parseKbInfoVersion(object);
            objects.put(object.getString("kbGuid"), item);
        }
        return objects;
    }

    /**
     * Builds a two-level map: kbGuid to a map of key to its key-value version; a repeated key
     * inside one kb keeps the last entry, and a kb with an empty versions array maps to an empty
     * map.
     */
    Map<String, Map<String, WizObject.WizKeyValue>> getAllKeyValueVersions() throws IOException, JSONException {
        String url = getAs() + "/as/user/kv/versions";
        String result = doGet(url);
        JSONObject root = new JSONObject(result);
        JSONArray jsonArray = root.getJSONArray("result");
        Map<String, Map<String, WizObject.WizKeyValue>> objects = new HashMap<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            String kbGuid =  object.getString("kbGuid");
            JSONArray versions = object.getJSONArray("versions");
            Map<String, WizObject.WizKeyValue> keyValues = new HashMap<>();
            for (int y = 0; y < versions.length(); y++) {
                JSONObject child = versions.getJSONObject(y);
                WizObject.WizKeyValue keyValue = JsonUtil.parseKeyValue(child);
                keyValues.put(keyValue.key, keyValue);
            }
            objects.put(kbGuid, keyValues);
        }
        return objects;
    }

    /**
     * Asks the server to send an SMS captcha to the number; verifyCode then submits that captcha
     * for the same number.
     */
    public void verifyMobile(String phoneNumber) throws IOException {
        String verifyMobileUrl = getAs() + "/as/users/verify_mobile/sms_captcha";
        Map<String, String> params = new HashMap<>();
        params.put("mobile", phoneNumber);
        doPostForm(verifyMobileUrl, params);
    }

    public void verifyCode(String mobilePhone, String code) throws IOException {
        String url = getAs() + "/as/users/verify_mobile";
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobilePhone);
        params.put("captcha", code);
        doPostForm(url, params);
    }

    /**
     * The local kb GUID is mapped to the server's one first; month and day are left out when
     * empty, so a repeat type that doesn't use them sends only the time.
     */
    void addRemindTask(String kbGuid, String documentGuid, String email, String repeatType, String month, String day, String time) throws Exception {
        String url = getAs() + "/as/remind/task";
        Map<String, String> params = new HashMap<>();
        params.put("kb_guid", getRealKbGuid(kbGuid));
        params.put("document_guid", documentGuid);
        params.put("receiver_guids", email);
        params.put("repeat_type", repeatType);
        if (!TextUtils.isEmpty(month)) {
            params.put("remind_month", month);
        }
        if (!TextUtils.isEmpty(day)) {
            params.put("remind_day", day);
        }
        params.put("remind_time", time);
        doPostForm(url, params);
    }

    /**
     * Unlike addRemindTask, month and day are always sent, even when empty or null.
     */
    void updateRemind(long id, String email, String repeatType, String month, String day, String time) throws Exception {
        String url = getAs() + "/as/remind/task/" + id;
        Map<String, String> params = new HashMap<>();
        params.put("receiver_guid", email);
        params.put("repeat_type", repeatType);
        params.put("remind_month", month);
        params.put("remind_day", day);
        params.put("remind_time", time);
        doPutForm(url, params);
    }

    /**
     * Task and record ids go in the URL path; the status string is sent unchanged.
     */
    void changeTaskStatus(long id, String status) throws Exception {
        String url = getAs() + "/as/remind/task/" + id;
        Map<String, String> params = new HashMap<>();
        params.put("status", status);
        doPutForm(url, params);
    }

    void changeRecordStatus(long id, String status) throws Exception {
        String url = getAs() + "/as/remind/record/" + id;
        Map<String, String> params = new HashMap<>();
        params.put("status", status);
        doPutForm(url, params);
    }

    void deleteRemindTask(long id) throws Exception {
        String url = getAs() + "/as/remind/task/" + id;
        doDelete(url);
    }

    void deleteRemindRecord(long id) throws Exception {
        String url = getAs() + "/as/remind/record/" + id;
        doDelete(url);
    }

    /**
     * Reads the invite info for the group as the raw reply, using the mapped kb GUID.
     */
    public String getInviteCode(String kbGuid) throws Exception {
        String url = getAs() + "/as/groups/invites";
        Map<String, String> params = new HashMap<>();
        params.put("kb_guid", getRealKbGuid(kbGuid));
        return doGet(url, params);
    }

    /**
     * Opens the kb database for this user and the given GUID and returns the GUID it stores as the
     * real one.
     */
    private String getRealKbGuid(String kbGuid) {
        WizDatabase db = WizDatabase.getDb(getContext(), getUserId(), kbGuid);
        return db.getRealKbGuid();
    }

    /**
     * Creates an invite with the given role and approval flag and returns only the code field of
     * the reply; a reply without that field throws JSONException.
     */
    public String generateInviteCode(String kbGuid, int userRole, boolean needAdminPermit) throws Exception {
        String url = getAs() + "/as/groups/invites";
        Map<String, String> params = new HashMap<>();
        params.put("kb_guid", getRealKbGuid(kbGuid));
        params.put("user_role", String.valueOf(userRole));
        params.put("need_admin_permit", String.valueOf(needAdminPermit));
        String result = doPostForm(url, params);
        return new JSONObject(result).getString("group_invite_code");
    }

    /**
     * The invite id goes in the path; refresh_code true asks for a new code, which is returned
     * from the reply.
     */
    public String updateInviteCode(int groupRole, boolean needAdminPermit, int inviteId) throws Exception {
        String url = getAs() + "/as/groups/invites/" + inviteId;
        Map<String, String> params = new HashMap<>();
        params.put("user_role", String.valueOf(groupRole));
        params.put("need_admin_permit", String.valueOf(needAdminPermit));
        params.put("refresh_code", String.valueOf(true));
        String result = doPutForm(url, params);
        return new JSONObject(result).getString("group_invite_code");
    }

    /**
     * All key-value calls put the user GUID in the path and the key as a query value; this one
     * reads only the version number under "result".
     */
    public long getValueVersion(final String key) throws IOException, JSONException {
        String url = getAs() + "/as/kv/version/" + getUserInfo().userGuid;
        String result = doGet(url, new HashMap<String, String>(){{
            put("key", key);
        }});
        JSONObject resultObj =  new JSONObject(result);
        return resultObj.getLong("result");
    }

    /**
     * Parses the "result" object into a WizKeyValue; a reply without it throws JSONException.
     */
    public WizObject.WizKeyValue getValue(final String key) throws JSONException, IOException {
        String url = getAs() + "/as/kv/value/" + getUserInfo().userGuid;
        String result = doGet(url, new HashMap<String, String>(){{
            put("key", key);
        }});
        JSONObject resultObj =  new JSONObject(result);
        WizObject.WizKeyValue value = JsonUtil.parseKeyValue(resultObj.getJSONObject("result"));
        return value;
    }

    /**
     * Sends key and value as a JSON PUT body and returns the long under "result".
     */
    public long setValue(String key, String value) throws JSONException, IOException {
        String url = getAs() + "/as/kv/value/" + getUserInfo().userGuid;
        JSONObject bodyObject = new JSONObject();
        bodyObject.put("key", key);
        bodyObject.put("value", value);
        String result = doPut(url, bodyObject);
        JSONObject resultObj =  new JSONObject(result);
        return resultObj.getLong("result");
    }

    public String getWizMyWizEmail() throws IOException, JSONException {
        WizObject.WizKeyValue value = getValue("WizMyWizEmail");
        return value.value;
    }

    /**
     * The server is written first; the cached info and database change only if that succeeds.
     */
    public void setWizMyWizEmail(String email) throws IOException, JSONException {
        setValue("WizMyWizEmail", email);
        mUserInfo.wizMyWizEmail = email;
        saveUserInfo();
    }

    /**
     * Same order as setWizMyWizEmail: server, then cached info, then database; initTimeZone saves
     * the device-local copy.
     */
    public void setTimeZone(String timeZone) throws IOException, JSONException {
        setValue("WizTimeZone", timeZone);
        mUserInfo.timeZone = timeZone;
        saveUserInfo();
    }

    public String getTimeZone() throws IOException, JSONException {
        WizObject.WizKeyValue value = getValue("WizTimeZone");
        return value.value;
    }

    public String getCollectorSettingsFromPrivateCloud() throws IOException {
        String url = getAs() + "/as/private/collector/settings";
        return doGet(url);
    }

    /**
     * Goes to the web API host; the gather options are form-encoded into one "data" string that
     * sits next to "type" and the optional custom_id.
     */
    public void url2Wiz(final String absoluteUrl, final String folder, final String user, String customId) throws IOException {
        String url = getApiUrl().getWebApi() + "/gather/add";
        Map<String, String> params = new HashMap<String, String>() {{
            put("url", absoluteUrl);
            put("folder", folder);
            put("content-only", "false");
            put("user", user);
        }};
        String userGuid = getUserInfo().userGuid;
        if (!TextUtils.isEmpty(userGuid)) {
            // The user GUID gets the "@userguid" suffix and is added only when non-empty.
            params.put("guid", userGuid + "@userguid");
        }
        DisplayMetrics display = getContext().getResources().getDisplayMetrics();
        // Width in density-independent pixels: a 1080-pixel-wide screen at density 3.0 gives 360.
        int width = (int) (display.widthPixels / display.density);
        params.put("browser_width", String.valueOf(width));

        Map<String, String> postParams = new HashMap<>();
        postParams.put("type", "url2wiz");
        if (!TextUtils.isEmpty(customId)) {
            postParams.put("custom_id", customId);
        }
        List<NameValuePair> info = new ArrayList<>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            info.add(new BasicNameValuePair(param.getKey(), param.getValue()));
        }
        // Encodes as UTF-8 form text, so params holding url "a b" and folder "/x/" become pairs
        // like url=a+b&folder=%2Fx%2F joined by '&', in the map's iteration order.
        String data = URLEncodedUtils.format(info, "UTF-8");
        postParams.put("data", data);
        doPostForm(url, postParams);
    }

    /**
     * Looks up a gather job by the custom_id given to url2Wiz and returns the raw reply.
     */
    public String getGatherStatus(final String customId) throws IOException {
        String url = getApiUrl().getWebApi() + "/gather/status";
        Map<String, String> params = new HashMap<String, String>() {{
            put("custom_id", customId);
        }};
        return doGet(url, params);
    }

    /**
     * optLong gives 0 when "result" is missing or not a number, so this returns 0, not an
     * exception, in that case.
     */
    public Long getMessageMaxVersionFromServer(String userGuid) throws IOException, JSONException {
        String url = getAs() + "/wizmessage/messages/version";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("user_guid", userGuid);
        String result = doGet(url, parameters);
        JSONObject object = new JSONObject(result);
        return object.optLong("result");
    }

    public String getAllTemplates() throws IOException {
        String url = getAs() + "/as/templates";
        Map<String, String> params = new HashMap<>();
        params.put("language_type", WizMisc.getLanguageCurrent());
        params.put("client_type", "android");
        return doGet(url, params);
    }

    /**
     * True only when charge_status is exactly 200; a missing charge_status throws JSONException.
     */
    public boolean checkPayStatus(String payId) throws IOException, JSONException {
        String url =  getAs() + "/as/pay2/order";
        Map<String, String> params = new HashMap<>();
        params.put("pay_id", payId);
        String result = doGet(url, params);
        JSONObject object = new JSONObject(result);
        return object.getInt("charge_status") == 200;
    }

    /**
     * Posts to the feedback URL from the API URL holder; the given user id goes only into the
     * subject, e.g. "Android Feedback(alice)".
     */
    public void sendFeedback(String content, String contact, String userId) throws IOException {
        String url = getApiUrl().getFeedback();
        Map<String, String> params = new HashMap<>();
        params.put("platform", "android");
        params.put("content", content);
        params.put("mail_reply", contact);
        params.put("subject", "Android Feedback(" + userId + ")");
        doPostForm(url, params);
    }

    // The older sign-in screens' static entry points (AccountHelper, OpenIdLoginActivity).

    private static String getAsOf(String serverAddress) throws IOException, JSONException {
        // Asks the given server for its endpoint list and reads the account server URL from it;
        // the static helpers below use this because they run without an instance.
        String endpoints = HttpUtil.doGet(WizApiUrl2.getEndpoints(serverAddress), null);
        return new JSONObject(endpoints).getString("account_server_url");
    }

    /**
     * Succeeds only when a password is saved for this user id and matches exactly; then it makes
     * that user the default with no network call.
     */
    public static boolean localClientLogin(Context ctx, String userId, String password) {
        String saved = WizAccountSettings.getAccountPasswordByUserId(ctx, userId);
        if (TextUtils.isEmpty(saved) || !TextUtils.equals(saved, password)) {
            return false;
        }
        WizSystemSettings.setDefaultUserId(ctx, userId);
        return true;
    }

    /**
     * Order after the login POST: server address (only when given), default user, user info into
     * the account database, then the stored account with its password and user GUID; a failed
     * login throws before any of these are written.
     */
    public static void clientLogin(Context ctx, String userId, String password, String serverAddress) throws Exception {
        JSONObject para = new JSONObject();
        para.put("userId", userId);
        para.put("password", password);
        WizObject.WizUserInfo userInfo = JsonUtil.parseUser(HttpUtil.doPost(getAsOf(serverAddress) + "/as/user/login", para, null));
        if (!TextUtils.isEmpty(serverAddress)) {
            WizSystemSettings.setServerAddressWithCheck(ctx, userId, serverAddress);
        }
        WizSystemSettings.setDefaultUserId(ctx, userId);
        WizDatabase.getDb(ctx, userId, null).onUserLogin(userInfo);
        WizAccountSettings.addAccount(ctx, userId, password, userInfo.userGuid);
    }

    /**
     * Reads the server address saved for this user id, signs up there, then logs in at the same
     * address so the new account is stored like a normal login.
     */
    public static void createAccount(Context ctx, String userId, String password, String captchaId, String captcha) throws Exception {
        String serverAddress = WizSystemSettings.getServerAddress(ctx, userId, null);
        JSONObject para = new JSONObject();
        para.put("userId", userId);
        para.put("password", password);
        para.put("captchaId", captchaId);
        para.put("captcha", captcha);
        HttpUtil.doPost(getAsOf(serverAddress) + "/as/user/signup", para, null);
        clientLogin(ctx, userId, password, serverAddress);
    }

    /**
     * Maps binding_status: "signup" carries a state for the later sign-up call, "login" carries
     * the user id and an access token in the password field, and anything else, including a
     * missing field, counts as BindSuccess.
     */
    private static WizObject.BindStatus toBindStatus(String result) throws JSONException {
        JSONObject json = new JSONObject(result);
        String bindingStatus = json.optString("binding_status");
        WizObject.BindStatus status = WizObject.BindStatus.BindSuccess;
        if (TextUtils.equals(bindingStatus, "signup")) {
            status = WizObject.BindStatus.BindSignUp;
            status.state = json.optString("state");
        } else if (TextUtils.equals(bindingStatus, "login")) {
            status = WizObject.BindStatus.BindLogin;
            status.userId = json.optString("user_id");
            status.password = json.optString("access_token");
        }
        return status;
    }

    public static WizObject.BindStatus loginBySns(String code, WizObject.SnsType snsType) throws Exception {
        return toBindStatus(cn.lormeza.sdk.util.HttpURLConnectionUtil.loginBySns(code, snsType.getSnsType(), "android"));
    }

    /**
     * Goes through the same static call as loginBySns and does not use this instance's login or
     * token.
     */
    public WizObject.BindStatus bindSns(String code, WizObject.SnsType snsType) throws Exception {
        return loginBySns(code, snsType);
    }

    public static WizObject.BindStatus loginByQQ(String openId, String nickName, String avatarUrl, String unionId) throws Exception {
        return toBindStatus(cn.lormeza.sdk.util.HttpURLConnectionUtil.loginByQQ(openId, nickName, avatarUrl, unionId));
    }

    /**
     * Completes an SNS sign-up with the state from a BindSignUp result, using the app's current
     * language, and returns the raw reply.
     */
    public static String openIdSignUp(WizObject.SignUpType signUpType, WizObject.SnsType snsType, String userId, String password, String state) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("type", signUpType.getSignUpType());
        params.put("client_type", "android");
        params.put("st", snsType.getSnsType());
        params.put("userId", userId);
        params.put("password", password);
        params.put("userLanguage", WizMisc.getLanguageCurrent());
        params.put("state", state);
        return HttpUtil.doPostForm(WizApiUrl2.getInstance().getWizAs() + "/a/openid2/oauth_signup", params);
    }

    /** WeChat's authorisation code, with the signed-in user's token when there is one. */
    public static WizObject.WizOpenIdAuthCodeRet getOpenIdAuthCodeRet(Context ctx, String code, String token, WizObject.SnsType snsType) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("code", code);
        params.put("type", snsType.getSnsType());
        params.put("client_type", "android");
        // The token is added only when non-null, so an empty string is still sent.
        if (token != null) {
            params.put("token", token);
        }
        JSONObject json = new JSONObject(HttpUtil.doPostForm(WizApiUrl.getBindSnsUrl(), params));
        WizObject.WizOpenIdAuthCodeRet ret = new WizObject.WizOpenIdAuthCodeRet();
        // A missing return_code counts as 200; missing string fields come back as empty strings
        // from optString.
        ret.returnCode = json.optInt("return_code", 200);
        ret.bindingStatus = json.optString("binding_status");
        ret.accessToken = json.optString("access_token");
        ret.userGuid = json.optString("user_guid");
        ret.userId = json.optString("user_id");
        ret.state = json.optString("state");
        return ret;
    }

    /**
     * Reads the same task endpoint as getTasks but parses it with parseRemindTasks, which also
     * takes the personal kb GUID.
     */
    public List<WizObject.WizRemindTask> getRemindTasks(String personalKbGuid) throws Exception {
        return JsonUtil.parseRemindTasks(doGet(getAs() + "/as/remind/task"), personalKbGuid);
    }

    /**
     * Same record endpoint as getRecords, parsed into reminder records.
     */
    public List<WizObject.WizRemindRecord> getRemindRecords(String personalKbGuid) throws Exception {
        return JsonUtil.parseRemindRecords(doGet(getAs() + "/as/remind/record/status"));
    }
}
