/*
 * Wraps a remote account and document service's HTTP API in static methods. Each method fills a
 * parameter map or JSON body and sends it through the nested ConnectionUtil helpers. It then
 * returns the raw reply text, or parses it into model objects once checkResultCode has rejected
 * any return code other than 200. Every HttpURLConnection is opened through
 * ConnectionUtil.openConnection, which appends client type, version, language, source host and
 * scheme to the query string. As a result, GET and DELETE parameters travel in the URL while form
 * POST and PUT parameters travel in the body. Large data uploads are instead split into 1 MiB
 * multipart parts sent with the shared OkHttp client, and downloads are buffered in memory,
 * written to a temporary file and renamed onto the target.
 */
package cn.lormeza.sdk.util2;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizApiUrl;
import cn.lormeza.sdk.api.WizKSXmlRpcServer;
import cn.lormeza.sdk.api.WizLogger;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizSDK;
import cn.lormeza.sdk.api.WizXmlRpcServer;
import cn.lormeza.sdk.exception.ReturnCodeException;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.JsonUtil;
import cn.lormeza.sdk.util.TimeUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpURLConnectionUtil {

    /**
     * Shared OkHttp client used only by uploadMultiBlocks: a connection must open within 10
     * seconds and each read may wait at most 20 seconds, independent of the 50-second connect
     * timeout ConnectionUtil applies to its HttpURLConnection requests.
     */
    private static okhttp3.OkHttpClient mClient = new okhttp3.OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    /**
     * Sends token and medal_id as a form POST; the reply is only checked, so success is silent and
     * any return code other than 200 surfaces as the exception thrown by checkResultCode.
     */
    public static void uploadMedal(String token, String medalId) throws IOException, JSONException {
        String url = WizApiUrl.getNewMedalUrl();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("medal_id", medalId);
        String result = ConnectionUtil.doPostWithReponse(url, params);
        ConnectionUtil.checkResultCode(result);
    }

    /**
     * Uses PUT against a URL that already embeds the medal id, so only the token goes in the form
     * body and the id is not repeated there.
     */
    public static void changeMedalStatus(String token, String medalId)
            throws IOException, JSONException {
        String url = WizApiUrl.getNoticeStatusChangeUrl(medalId);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        String result = ConnectionUtil.doPutWithReponse(url, params);
        ConnectionUtil.checkResultCode(result);
    }

    /**
     * Returns the raw reply text without checking its return code, leaving parsing and error
     * detection to the caller; token and kb_guid go in the query string because doGet hands the
     * map to openConnection.
     */
    public static String getInviteCode(String token, String kbGuid) throws IOException {
        String url = WizApiUrl.getInviteCodeUrl();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("kb_guid", kbGuid);
        return ConnectionUtil.doGetWithResponse(url, params);
    }


    /**
     * Role and flag are sent as String.valueOf text, e.g. needPermit false becomes
     * need_admin_permit=false; the reply is parsed once, that same object is checked, and
     * group_invite_code is read from it, throwing JSONException if the field is absent.
     */
    public static String generateInviteCode(String token, String kbGuid, int userRole,
                                            boolean needPermit) throws IOException, JSONException {
        String generateUrl = WizApiUrl.getGenerateInviteCodeUrl();

        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("kb_guid", kbGuid);
        params.put("user_role", String.valueOf(userRole));
        params.put("need_admin_permit", String.valueOf(needPermit));
        String result = ConnectionUtil.doPostWithReponse(generateUrl, params);
        JSONObject jsonObject = new JSONObject(result);
        ConnectionUtil.checkResultCode(jsonObject);
        return jsonObject.getString("group_invite_code");
    }

    /**
     * Differs from generateInviteCode by using PUT on a URL built from oldId and by always sending
     * refresh_code=true; kb_guid is not sent because the URL identifies the existing code.
     */
    public static String updateInviteCode(String token, int userRole, boolean needPermit, int oldId)
            throws IOException, JSONException {
        String updateUrl = WizApiUrl.getUpdateInviteCodeUrl(oldId);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("user_role", String.valueOf(userRole));
        params.put("need_admin_permit", String.valueOf(needPermit));
        params.put("refresh_code", String.valueOf(true));
        String result = ConnectionUtil.doPutWithReponse(updateUrl, params);
        JSONObject object = new JSONObject(result);
        ConnectionUtil.checkResultCode(object);
        return object.getString("group_invite_code");
    }

    /**
     * Lookup keyed only by custom_id, with no token, the same field name url2Wiz can attach to a
     * gather request; the reply is returned unchecked.
     */
    public static String getGatherStatus(String customId) throws Exception {
        String url = WizApiUrl.getGatherStatusUrl();
        Map<String, String> params = new HashMap<>();
        params.put("custom_id", customId);
        return ConnectionUtil.doGetWithResponse(url, params);
    }

    /**
     * Raw, unchecked GET; compare getRemindTasks, which validates the return code before handing
     * back the same kind of text.
     */
    public static String getRemindRecords(String token) throws IOException {
        String url = WizApiUrl.getRemindRecordsUrl();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        return ConnectionUtil.doGetWithResponse(url, params);
    }

    /**
     * Checks the return code by parsing the text into JSON, then returns the original unparsed
     * string, so a caller that needs the data parses it a second time.
     */
    public static String getRemindTasks(String token) throws IOException, JSONException {
        String url = WizApiUrl.getRemindTasksUrl();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        String result = ConnectionUtil.doGetWithResponse(url, params);
        ConnectionUtil.checkResultCode(result);
        return result;
    }

    public static String getUserMedalInfo(String token) throws IOException {
        String url = WizApiUrl.getUserInfoAboutMedal();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        return ConnectionUtil.doGetWithResponse(url, params);
    }

    /**
     * with_sns is always sent as the literal text true, while clientType and apiVersion are passed
     * through as given in the query string.
     */
    public static String getUserSnsInfo(String token, String clientType, String apiVersion) throws IOException {
        String url = WizApiUrl.getUserInfoAboutSns();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("client_type", clientType);
        params.put("api_version", apiVersion);
        params.put("with_sns", "true");
        return ConnectionUtil.doGetWithResponse(url, params);
    }


    /**
     * Raw GET carrying only the token; the body is returned without any return-code check.
     */
    public static String getPayedAdvancesByToken(String token) throws IOException {

        String url = WizApiUrl.getPayedAdvances();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        return ConnectionUtil.doGetWithResponse(url, params);
    }


    /**
     * Same shape as getPayedAdvancesByToken against a different URL, again without a return-code
     * check.
     */
    public static String getAdvancePrices(String token) throws IOException {
        String url = WizApiUrl.getAdvancePrices();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        return ConnectionUtil.doGetWithResponse(url, params);
    }

    /**
     * language_type is read from WizMisc.getLanguage on every call rather than cached; the reply
     * is validated and then returned as unparsed text.
     */
    public static String getUserMedals(String token) throws IOException, JSONException {
        String url = WizApiUrl.getUserMedalsUrl();
        Map<String, String> params = new HashMap<>();
        params.put("language_type", WizMisc.getLanguage());
        params.put("token", token);
        String result = ConnectionUtil.doGetWithResponse(url, params);
        ConnectionUtil.checkResultCode(result);
        return result;
    }

    /**
     * Adds client_type=android on top of the parameters getUserMedals sends.
     */
    public static String getAllMedals(String token) throws IOException, JSONException {
        String url = WizApiUrl.getAllMedalsUrl();
        Map<String, String> params = new HashMap<>();
        params.put("language_type", WizMisc.getLanguage());
        params.put("token", token);
        params.put("client_type", "android");
        String result = ConnectionUtil.doGetWithResponse(url, params);
        ConnectionUtil.checkResultCode(result);
        return result;
    }

    public static String getUserTemplates(String token) throws IOException, JSONException {
        String url = WizApiUrl.getUserTemplatesUrl();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        String result = ConnectionUtil.doGetWithResponse(url, params);
        ConnectionUtil.checkResultCode(result);
        return result;
    }

    /**
     * Needs no token: only language_type and client_type are sent, and the validated text is
     * returned unparsed.
     */
    public static String getAllTemplates() throws IOException, JSONException {
        String url = WizApiUrl.getAllTemplatesUrl();
        Map<String, String> params = new HashMap<>();
        params.put("language_type", WizMisc.getLanguage());
        params.put("client_type", "android");
        String result = ConnectionUtil.doGetWithResponse(url, params);
        ConnectionUtil.checkResultCode(result);
        return result;
    }

    /**
     * After checkResultCode passes, charge_status is compared with 200; any other value returns
     * false, and a missing charge_status throws JSONException from getInt.
     */
    public static boolean checkPayStatus(String payId) throws IOException, JSONException {
        String url = WizApiUrl.getOrderStatusUrlByPayId();
        Map<String, String> params = new HashMap<>();
        params.put("pay_id", payId);
        String result = ConnectionUtil.doGetWithResponse(url, params);
        JSONObject jsonObject = new JSONObject(result);
        ConnectionUtil.checkResultCode(jsonObject);
        return jsonObject.getInt("charge_status") == 200; //支付成功
    }

    /**
     * userId is sent under the email key, alongside token, old_pwd and new_pwd, as a UTF-8 form
     * body; nothing is returned, so success shows only as the absence of an exception.
     */
    public static void changePassword(String userId, String token, String oldPass, String newPass)
            throws IOException, JSONException {
        String url = WizApiUrl.getChangePwdUrl();
        Map<String, String> params = new HashMap<>();
        params.put("email", userId);
        params.put("token", token);
        params.put("old_pwd", oldPass);
        params.put("new_pwd", newPass);
        String result = ConnectionUtil.doPostWithReponse(url, params);
        ConnectionUtil.checkResultCode(result);
    }

    /**
     * Current id, new id, password and token travel in the form body; success shows only as the
     * absence of an exception from checkResultCode.
     */
    public static void changeUserId(String token, String userId, String newId, String password)
            throws IOException, JSONException {
        String url = WizApiUrl.getChangeUserIdUrl();
        Map<String, String> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("password", password);
        params.put("new_user_id", newId);
        params.put("token", token);
        String result = ConnectionUtil.doPostWithReponse(url, params);
        ConnectionUtil.checkResultCode(result);
    }

    /**
     * Token and SNS type are built into the URL by getUnbindSnsUrl, so null params are passed and
     * openConnection appends only the client fields; the method returns true or throws, never
     * false.
     */
    public static boolean unBindSns(String token, WizObject.SnsType snsType) throws IOException, JSONException {
        String result = ConnectionUtil.doGetWithResponse(WizApiUrl.getUnbindSnsUrl(token, snsType), null);
        ConnectionUtil.checkResultCode(result);
        return true;
    }

    /**
     * favor is the current state: true picks the delete URL and false the add URL, so the call
     * flips it; both cases send token, kb_guid and document_guid in a GET query and return true or
     * throw.
     */
    public static boolean handleDocumentFavorStatus(String databaseUrl, String kbGuid, boolean favor, String token, String guid) throws Exception {
        String s = favor ? WizApiUrl.getDeleteFavorFromDocumentUrl(kbGuid) : WizApiUrl.getAddFavorToDocumentUrl(kbGuid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("kb_guid", kbGuid);
        params.put("document_guid", guid);
        String result = ConnectionUtil.doGetWithResponse(s, params);
        ConnectionUtil.checkResultCode(result);
        return true;
    }

    /**
     * Raw, unchecked GET to the favorite-users-and-status endpoint with the same three identifiers
     * handleDocumentFavorStatus sends.
     */
    public static String getDocumentFavorStatus(String databaseUrl, String kbGuid, String token, String guid) throws Exception {
        String url = WizApiUrl.getDocumentFavoriteUsersAndStatusUrl(kbGuid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("kb_guid", kbGuid);
        params.put("document_guid", guid);
        return ConnectionUtil.doGetWithResponse(url, params);
    }

    /**
     * Posts the QQ profile with type=qq and client_type=android and returns the raw reply for the
     * caller to parse and check.
     */
    public static String loginByQQ(String openId, String nickName, String avatarUrl, String unionId) throws IOException, JSONException {
        String url = WizApiUrl.getAuthQQUrl();
        Map<String, String> data = new HashMap<>();
        data.put("openId", openId);
        data.put("type", "qq");
        data.put("nickName", nickName);
        data.put("avatarUrl", avatarUrl);
        data.put("unionId", unionId);
        data.put("client_type", "android");
        return ConnectionUtil.doPostWithReponse(url, data);
    }

    /**
     * The only difference from loginByQQ is the extra token field; both post to the same URL and
     * return the reply unchecked.
     */
    public static String bindQQ(String openId, String nickName, String avatarUrl, String token, String unionId) throws IOException, JSONException {
        String url = WizApiUrl.getAuthQQUrl();
        Map<String, String> data = new HashMap<>();
        data.put("openId", openId);
        data.put("type", "qq");
        data.put("nickName", nickName);
        data.put("avatarUrl", avatarUrl);
        data.put("unionId", unionId);
        data.put("token", token);
        data.put("client_type", "android");
        return ConnectionUtil.doPostWithReponse(url, data);
    }

    /**
     * Shares its URL with loginBySns; the token field is the only thing that differs in what is
     * sent.
     */
    public static String bindSns(String code, String token, String snsType, String clientType) throws IOException {
        String url = WizApiUrl.getBindSnsUrl();
        Map<String, String> params = new HashMap<>();
        params.put("code", code);
        params.put("type", snsType);
        params.put("client_type", clientType);
        params.put("token", token);
        return ConnectionUtil.doPostWithReponse(url, params);
    }

    public static String loginBySns(String code, String snsType, String clientType) throws IOException {
        String url = WizApiUrl.getBindSnsUrl();
        Map<String, String> params = new HashMap<>();
        params.put("code", code);
        params.put("type", snsType);
        params.put("client_type", clientType);
        return ConnectionUtil.doPostWithReponse(url, params);
    }

    /**
     * For SignUpType.AutoCreate, user_id and password are left out entirely; for every other type
     * both are sent as given, next to the fixed client_type, the SNS type under st, the app
     * language and state.
     */
    public static String openIdSignUp(WizObject.SignUpType signUpType, String state, String userId, String password,
                                      WizObject.SnsType snsType) throws IOException {
        String url = WizApiUrl.getWeChatSignUpUrl();
        Map<String, String> params = new HashMap<>();
        params.put("type", signUpType.getSignUpType());
        params.put("client_type", "android");
        params.put("st", snsType.getSnsType());
        params.put("userLanguage", WizMisc.getLanguage());
        params.put("state", state);
        if (signUpType != WizObject.SignUpType.AutoCreate) {
            params.put("user_id", userId);
            params.put("password", password);
        }
        return ConnectionUtil.doPostWithReponse(url, params);
    }

    /**
     * api_version is fixed at 10 and cc_to_self carries toMe as true or false text; senderFirst is
     * sent as reply_to and content as note, and the reply is returned unchecked.
     */
    public static String sendEmailAction(String databaseUrl, String kbGuid, String guid, String token, String mailTo,
                                         String subject, boolean toMe, String senderFirst, String content) throws Exception {
        String url = WizApiUrl.getMailShareUrl(kbGuid);
        Map<String, String> params = new HashMap<>();
        params.put("api_version", Integer.toString(10));
        params.put("kb_guid", kbGuid);
        params.put("document_guid", guid);
        params.put("token", token);
        params.put("mail_to", mailTo);
        params.put("subject", subject);
        params.put("cc_to_self", String.valueOf(toMe));
        params.put("reply_to", senderFirst);
        params.put("note", content);
        return ConnectionUtil.doPostWithReponse(url, params);
    }

    /**
     * Builds two levels of parameters: the page options are form-encoded into one string, which
     * becomes the data field of the outer form body, so the server receives those options encoded
     * twice.
     */
    public static void url2Wiz(String htmlUrl, String folder, String user, String customId) throws Exception {
        String url2wiz = WizApiUrl.getGatherAddUrl();
        Map<String, String> dataParameters = new HashMap<>();
        dataParameters.put("url", htmlUrl);
        dataParameters.put("folder", folder);
        dataParameters.put("content-only", "false");
        dataParameters.put("user", user);
        // The stored user guid, when present, is suffixed with @userguid and sent as guid; an
        // empty or missing guid leaves the field out.
        Context ctx = WizSDK.getApplicationContext();
        String userGuid = WizAccountSettings.getUserGuid(ctx);
        if (!TextUtils.isEmpty(userGuid)) {
            String value = userGuid + "@userguid";
            dataParameters.put("guid", value);
        }
        // Width is converted from pixels to density-independent units, e.g. 1080 px at density 3.0
        // gives 360; the int cast drops any fraction.
        final DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        dataParameters.put("browser_width", String.valueOf((int) (metrics.widthPixels / metrics.density))); //转为dp
        Map<String, String> postBodyParameters = new HashMap<>();
        postBodyParameters.put("type", "url2wiz");
        // custom_id is added only when non-empty and uses the same key getGatherStatus queries by.
        if (!TextUtils.isEmpty(customId)) {
            postBodyParameters.put("custom_id", customId);
        }
        postBodyParameters.put("data", ConnectionUtil.formatParams(dataParameters));
        // No body is read, but handleConn still throws IOException for any HTTP status other than
        // 200.
        ConnectionUtil.doPostWithoutResponse(url2wiz, postBodyParameters);
    }

    /**
     * The crash text is posted without reading the reply; a status other than 200 still raises
     * IOException to the caller.
     */
    public static void crashCore(String info, String subject) throws IOException {
        String url = WizApiUrl.getCrashUrl();
        Map<String, String> params = new HashMap<>();
        params.put("platform", "android");
        params.put("error", info);
        params.put("subject", subject);
        ConnectionUtil.doPostWithoutResponse(url, params);
    }

    /**
     * The subject embeds versionName, e.g. version 1.2 gives Android Feedback(1.2).
     */
    public static void sendFeedback(String sendInfo, String contactInfo, String versionName) throws IOException {
        String url = WizApiUrl.getFeedbackApiUrl();
        Map<String, String> params = new HashMap<>();
        params.put("platform", "android");
        params.put("content", sendInfo);
        params.put("mail_reply", contactInfo);
        String subject = "Android Feedback(" + versionName + ")";
        params.put("subject", subject);
        ConnectionUtil.doPostWithoutResponse(url, params);
    }

    /**
     * Raw GET returning the share status text unparsed and unchecked.
     */
    public static String queryShareDocumentStatus(String token, String kbGuid, String docGuid) throws IOException {
        String str = WizApiUrl.queryShareStatus();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("kb_guid", kbGuid);
        params.put("document_guid", docGuid);
        return ConnectionUtil.doGetWithResponse(str, params);
    }

    /**
     * @param timeLimit     有效天数 (-1 代表永久有效)
     * @param shareViewTime 阅读次数上限 (-1 代表不限制)
     * @param accessCode    访问密码
     */
    public static String shareExistDocument(String shareId, int timeLimit, int shareViewTime, String accessCode, String token) throws IOException {
        // Expiry is absolute, now plus timeLimit days, formatted as ISO-8601 with milliseconds.
        // For example, a timeLimit of 7 gives the current instant one week later. Each limit is
        // sent only when it differs from -1, an empty or null access code sends no password, and
        // the share is updated with PUT.
        String str = WizApiUrl.shareExistDocument(shareId);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        String expiredAtString;
        if (timeLimit != -1) {
            DateTime now = new DateTime();
            DateTime expiredAt = now.plusDays(timeLimit);
            expiredAtString = TimeUtil.toIso8601StringWithMilliseconds(expiredAt.toDate());
            params.put("expiredAt", expiredAtString);
        }
        if (shareViewTime != -1) {
            params.put("readCountLimit", Integer.toString(shareViewTime));
        }
        if (!TextUtils.isEmpty(accessCode)) {
            params.put("password", accessCode);
        }
        return ConnectionUtil.doPutWithReponse(str, params);
    }

    /**
     * Same limit handling as shareExistDocument, but creates the share with POST and names the
     * document by kbGuid and documentGuid fields instead of an existing share id in the URL.
     */
    public static String shareNewDocument(int timeLimit, int shareViewTime, String accessCode, String token, String kbGuid, String documentGuid)
            throws IOException {
        String str = WizApiUrl.shareNewDocument();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("kbGuid", kbGuid);
        params.put("documentGuid", documentGuid);
        if (timeLimit != -1) {
            DateTime now = new DateTime();
            DateTime expiredAt = now.plusDays(timeLimit);
            String expiredAtString = TimeUtil.toIso8601StringWithMilliseconds(expiredAt.toDate());
            params.put("expiredAt", expiredAtString);
        }
        if (shareViewTime != -1) {
            params.put("readCountLimit", Integer.toString(shareViewTime));
        }
        if (!TextUtils.isEmpty(accessCode)) {
            params.put("password", accessCode);
        }
        return ConnectionUtil.doPostWithReponse(str, params);
    }

    /**
     * The field name is displayname in lower case; the method returns true or throws.
     */
    public static boolean changeDisplayName(String displayName, String token) throws IOException, JSONException {
        String url = WizApiUrl.getChangeDisplayNameUrl();
        Map<String, String> params = new HashMap<>();
        params.put("displayname", displayName);
        params.put("token", token);
        String result = ConnectionUtil.doPostWithReponse(url, params);
        ConnectionUtil.checkResultCode(result);
        return true;
    }

    /**
     * The URL is built first, but an empty list returns true before any request, which also
     * guarantees the builder below contains a comma to trim.
     */
    public static boolean changeServerMessagesStatus(List<WizObject.WizMessage> messages, String userId, String token, int status) throws IOException, JSONException {
        String urlStr = WizApiUrl.changeServerMessageStatus(userId);
        if (messages.isEmpty()) {
            return true;
        }
        // Ids are joined in list order, e.g. messages 5 and 7 give 5,7 once the trailing comma is
        // cut; status is sent as decimal text.
        StringBuilder idsBuilder = new StringBuilder();
        for (WizObject.WizMessage message : messages) {
            idsBuilder.append(message.messageId).append(",");
        }
        //删除最后一个逗号
        String ids = idsBuilder.substring(0, idsBuilder.lastIndexOf(","));
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("ids", ids);
        params.put("status", Integer.toString(status));
        String result = ConnectionUtil.doPostWithReponse(urlStr, params);
        ConnectionUtil.checkResultCode(result);
        return true;
    }

    /**
     * There is no empty check here, so the list must hold at least one message for lastIndexOf to
     * find a comma; the joined ids travel in the DELETE query string.
     */
    public static boolean deleteMessagesFromServer(List<WizObject.WizMessage> messages, String token, String userId)
            throws IOException, JSONException {
        String urlStr = WizApiUrl.deleteMessagesFromServer(userId);
        StringBuilder idsBuilder = new StringBuilder();
        for (WizObject.WizMessage message : messages) {
            idsBuilder.append(message.messageId).append(",");
        }
        //删除最后一个逗号
        String ids = idsBuilder.substring(0, idsBuilder.lastIndexOf(","));
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("ids", ids);
        String result = ConnectionUtil.doDeleteWithResponse(urlStr, params);
        ConnectionUtil.checkResultCode(result);
        return true;
    }


    /**
     * startVersion and count are sent as version and page_size together with fixed client_type,
     * program_type and api_version=10 values; the checked text is returned unparsed.
     */
    public static String getMessagesFromServer(String userId, String token, long startVersion, int count, String versionName)
            throws IOException, JSONException {
        String messageServer = WizApiUrl.getMessagesFromServer(userId);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("version", Long.toString(startVersion));
        params.put("page_size", Integer.toString(count));
        params.put("client_type", "android");
        params.put("client_version", versionName);
        params.put("program_type", "normal");
        params.put("api_version", Integer.toString(10));
        String result = ConnectionUtil.doGetWithResponse(messageServer, params);
        ConnectionUtil.checkResultCode(result);
        return result;
    }

    /**
     * Every schedule field is a string passed through unchanged, with receivers under
     * receiver_guids; the method returns true or throws.
     */
    public static boolean addRemindTask(String token, String kbGuid, String docGuid, String receiverGuids, String repeatType,
                                        String remindMonth, String remindDay, String remindTime) throws IOException, JSONException {
        String url = WizApiUrl.getAddRemindTaskUrl();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("kb_guid", kbGuid);
        params.put("document_guid", docGuid);
        params.put("receiver_guids", receiverGuids);
        params.put("repeat_type", repeatType);
        params.put("remind_month", remindMonth);
        params.put("remind_day", remindDay);
        params.put("remind_time", remindTime);
        String result = ConnectionUtil.doPostWithReponse(url, params);
        ConnectionUtil.checkResultCode(result);
        return true;
    }

    /**
     * PUT to a URL embedding taskId, carrying only the token and the new status text.
     */
    public static boolean changeTaskStatus(long taskId, String token, String status) throws IOException, JSONException {
        String updateRemindTaskUrl = WizApiUrl.getUpdateRemindTaskUrl(taskId);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("status", status);
        String result = ConnectionUtil.doPutWithReponse(updateRemindTaskUrl, params);
        ConnectionUtil.checkResultCode(result);
        return true;
    }

    /**
     * Same as changeTaskStatus but on a remind-record URL built from recordId.
     */
    public static boolean changeRecordStatus(long recordId, String token, String status) throws IOException, JSONException {
        String updateRemindTaskUrl = WizApiUrl.getUpdateRemindRecordUrl(recordId);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("status", status);
        String result = ConnectionUtil.doPutWithReponse(updateRemindTaskUrl, params);
        ConnectionUtil.checkResultCode(result);
        return true;
    }

    /**
     * Sends receivers under receiver_guid in the singular, whereas addRemindTask uses
     * receiver_guids.
     */
    public static boolean updateTask(String token, long taskId, String receiverGuids, String repeatType, String remindMonth,
                                     String remindDay, String remindTime) throws IOException, JSONException {
        String updateRemindTaskUrl = WizApiUrl.getUpdateRemindTaskUrl(taskId);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("receiver_guid", receiverGuids);
        params.put("repeat_type", repeatType);
        params.put("remind_month", remindMonth);
        params.put("remind_day", remindDay);
        params.put("remind_time", remindTime);
        String result = ConnectionUtil.doPutWithReponse(updateRemindTaskUrl, params);
        ConnectionUtil.checkResultCode(result);
        return true;
    }

    /**
     * DELETE with the token in the query string; returns true or throws.
     */
    public static boolean deleteTask(long taskId, String token) throws IOException, JSONException {
        String url = WizApiUrl.getRemoveRemindTaskUrl(taskId);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        String result = ConnectionUtil.doDeleteWithResponse(url, params);
        ConnectionUtil.checkResultCode(result);
        return true;
    }

    /**
     * Record counterpart of deleteTask, built from recordId.
     */
    public static boolean deleteRecord(long recordId, String token) throws IOException, JSONException {
        String url = WizApiUrl.getRemoveRemindRecordUrl(recordId);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        String result = ConnectionUtil.doDeleteWithResponse(url, params);
        ConnectionUtil.checkResultCode(result);
        return true;
    }

    /**
     * When WizApiUrl gives no URL, null is returned without a request, so callers must handle a
     * null count; otherwise comment_count is read directly, with no return-code check, and a
     * missing field throws JSONException.
     */
    public static Integer getCommentCount(String token, String databaseUrl, String kbGuid, String docGuid) throws Exception {
        String commentCountUrl = WizApiUrl.getCommentCountUrl(token, databaseUrl, kbGuid, docGuid);
        Integer result = null;
        if (commentCountUrl != null) {
            Map<String, String> params = new HashMap<>();
            params.put("token", token);
            String json = ConnectionUtil.doGetWithResponse(commentCountUrl, params);
            result = new JSONObject(json).getInt("comment_count");
        }
        return result;
    }

    /**
     * Only userGuid is sent; optLong yields 0 when result is missing or not numeric, so such a
     * reply looks the same as a real zero version.
     */
    public static Long getMessageMaxVersionFromServer(String userGuid, String userId) throws IOException, JSONException {
        String messageVersionUrl = WizApiUrl.getMessageVersionUrl();
        Map<String, String> params = new HashMap<>();
        params.put("user_guid", userGuid);
        String json = ConnectionUtil.doGetWithResponse(messageVersionUrl, params);
        return new JSONObject(json).optLong("result");
    }

    /**
     * Joins the two guids with a slash, e.g. abc and def give abc/def, the form every edit-status
     * call sends as obj_id.
     */
    private static String getObjId(String kbGuid, String documentGuid) {
        return kbGuid + "/" + documentGuid;
    }

    /**
     * Raw GET for the document's edit status keyed by obj_id.
     */
    public static String getDocumentEditStatus(String kbGuid, String docGuid, String token) throws IOException, JSONException {
        String url = WizApiUrl.getCheckDocumentEditStatusURL();
        Map<String, String> params = new HashMap<>();
        params.put("obj_id", getObjId(kbGuid, docGuid));
        params.put("token", token);
        return ConnectionUtil.doGetWithResponse(url, params);
    }

    /**
     * Success is recognised only when the body is exactly the JSON string literal "success"
     * including its quotes; any other body, even success without quotes, yields false instead of
     * an exception.
     */
    public static boolean reportDocumentEditingStatus(String kbGuid, String documentGuid, String alias, String token)
            throws IOException {
        String url = WizApiUrl.getReportDocumentEditingURL();
        Map<String, String> params = new HashMap<>();
        params.put("obj_id", getObjId(kbGuid, documentGuid));
        params.put("token", token);
        params.put("user_id", alias);
        String result = ConnectionUtil.doGetWithResponse(url, params);
        return "\"success\"".equals(result);
    }

    /**
     * Mirror of reportDocumentEditingStatus against the edited URL, with the same quoted success
     * test.
     */
    public static boolean reportDcoumentEditedStatus(String kbGuid, String documentGuid, String alias, String token)
            throws IOException {
        String url = WizApiUrl.getReportDocumentEditedURL();
        Map<String, String> params = new HashMap<>();
        params.put("obj_id", getObjId(kbGuid, documentGuid));
        params.put("token", token);
        params.put("user_id", alias);
        String result = ConnectionUtil.doGetWithResponse(url, params);
        return "\"success\"".equals(result);
    }

    /**
     * address is turned into a full URL by WizApiUrl; with null params only the client fields are
     * appended.
     */
    public static String getOemInfo(String address) throws Exception {
        return ConnectionUtil.doGetWithResponse(WizApiUrl.getOemURL(address), null);
    }

    /**
     * Generic GET for a ready-made URL; the client fields are still appended after a question
     * mark.
     */
    public static String getResult(String url) throws IOException {
        return ConnectionUtil.doGetWithResponse(url, null);
    }

    /**
     * key names the parameter that carries id, so the caller picks which identifier field is sent;
     * since it is put last, a key equal to one of the fixed names replaces that value.
     */
    public static String getPayParams(String payType, String productType, String payCount, String id, String key, String token, String clientType)
            throws IOException {
        String url = WizApiUrl.getPayParams();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("pay_type", payType);
        params.put("client_type", clientType);
        params.put("product_type", productType);
        params.put("pay_count", payCount);
        params.put(key, id);
        return ConnectionUtil.doGetWithResponse(url, params);
    }

    /**
     * Raw GET of the business list with only the token.
     */
    public static String downloadBizInfos(String token) throws IOException {
        String url = WizApiUrl.bizList();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        return ConnectionUtil.doGetWithResponse(url, params);
    }

    /**
     * Raw GET of one business's members, scoped by both biz_guid and kb_guid.
     */
    public static String downloadBizMembers(String token, String bizGuid, String kbGuid) throws IOException {
        String url = WizApiUrl.getBizMemberUrl();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("biz_guid", bizGuid);
        params.put("kb_guid", kbGuid);
        return ConnectionUtil.doGetWithResponse(url, params);
    }

    /**
     * The time zone is sent as the short standard-time name of TimeZone.getDefault, without
     * daylight saving; every notification switch and the quiet-hours bounds are passed through as
     * text.
     */
    public static void addPushDeviceId(String token, String deviceId, String userId, String pushComment, String pushEdit,
                                       String pushMention, String showPreview, String noDisturbStart, String noDisturbEnd)
            throws IOException, JSONException {
        String url = WizApiUrl.postAliPushDevice(userId);
        Map<String, String> params = new HashMap<>();
        params.put("deviceToken", deviceId);
        params.put("token", token);
        params.put("deviceType", "android");
        params.put("pushComment", pushComment);
        params.put("pushEdit", pushEdit);
        params.put("pushMention", pushMention);
        params.put("showPreview", showPreview);
        params.put("noDisturbStart", noDisturbStart);
        params.put("noDisturbEnd", noDisturbEnd);
        params.put("timeZone", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
        String result = ConnectionUtil.doPostWithReponse(url, params);
        ConnectionUtil.checkResultCode(result);
    }

    /**
     * The device token goes in the DELETE query as device_token, snake case, unlike the
     * deviceToken form field used when adding.
     */
    public static void deletePushDeviceId(String userId, String token, String deviceId)
            throws IOException, JSONException {
        String url = WizApiUrl.deleteAliPushDevice(userId);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("device_token", deviceId);
        String result = ConnectionUtil.doDeleteWithResponse(url, params);
        ConnectionUtil.checkResultCode(result);
    }

    /**
     * Password and device details are sent as query values on a GET; the reply is validated and
     * returned as raw text.
     */
    public static String getPushDevices(String userId, String token, String deviceId, String password)
            throws IOException, JSONException {
        String url = WizApiUrl.getAliPushDeviceList(userId);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("device_type", "android");
        params.put("device_token", deviceId);
        params.put("password", password);
        params.put("hint", "android");
        String result = ConnectionUtil.doGetWithResponse(url, params);
        ConnectionUtil.checkResultCode(result);
        return result;
    }

    /**
     * Returns true only for HTTP 200 and false for any other status, without reading or checking a
     * return code in the body.
     */
    public static boolean uploadAvatar(String imgPath, String token)
            throws Exception {
        String imgUrl = WizApiUrl.getUploadAvatarURL();
        Map<String, String> textParams = new HashMap<>();
        Map<String, File> fileparams = new HashMap<>();
        File file = new File(imgPath);

        fileparams.put("avatar", file);
        textParams.put("token", token);
        // openConnection appends client fields and sets the User-Agent and a 50-second timeout;
        // the following setConnectTimeout replaces that with 30 seconds.
        HttpURLConnection conn = ConnectionUtil.openConnection(imgUrl, null);
        try {
            conn.setConnectTimeout(30 * 1000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("ser-Agent", "Fiddler");
            // UploadAvatarUtil writes the parts, so the boundary it uses has to agree with the one
            // declared in this header.
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=--my_boundary--");
            OutputStream os = conn.getOutputStream();
            try {
                DataOutputStream ds = new DataOutputStream(os);
                // Order matters: text fields first, then the avatar file part, then the closing
                // marker written by paramsEnd.
                UploadAvatarUtil.writeStringParams(textParams, ds);
                UploadAvatarUtil.writeFileParams(fileparams, ds);
                UploadAvatarUtil.paramsEnd(ds);
            } finally {
                // Closing the stream completes the request body before getResponseCode reads the
                // status.
                os.close();
            }
            return !(conn.getResponseCode() != 200);
        } finally {
            // Disconnect runs on every path, including when writing the body throws.
            conn.disconnect();
        }
    }

    /**
     * Only keyword, token and kb_guid are sent; the reply is validated and returned as unparsed
     * text.
     */
    public static String getSearchResult(String keyword, WizKSXmlRpcServer.SearchSwitch partial, WizKSXmlRpcServer.SearchSwitch syntax, String token, String kbGuid)
            throws IOException, JSONException {
        String url = WizApiUrl.getSearchDocuments();
        Map<String, String> params = new HashMap<>();
        params.put("ss", keyword);
        params.put("token", token);
        params.put("kb_guid", kbGuid);
        //未解析
        String result = ConnectionUtil.doGetWithResponse(url, params);
        ConnectionUtil.checkResultCode(result);
        return result;
    }

    /**
     * PUT with an empty form body; the request still carries the client fields in its query
     * string.
     */
    public static String changeSyncType(String url) throws IOException {
        return ConnectionUtil.doPutWithReponse(url, new HashMap<String, String>());
    }

    /**
     * Posts document metadata, HTML and the resource list derived from files as one JSON body,
     * with the token in the query, and returns the validated reply object for the caller to read.
     */
    public static JSONObject uploadDocument(WizObject.WizDocument doc, File[] files, String kbGuid,
                                            String html, String token) throws Exception {
        String url = WizApiUrl.getUploadDocumentUrl(kbGuid, doc.guid);
        Map<String, String> urlParams = new HashMap<>();
        urlParams.put("token", token);
        JSONObject jsonDoc = doc.toJson(kbGuid, html, WizObject.WizDocumentResource.filesToResources(files));
        String infoResult = ConnectionUtil.doPostJson(url, jsonDoc, urlParams);
        JSONObject jsonInfoResult = new JSONObject(infoResult);
        ConnectionUtil.checkResultCode(jsonInfoResult);
        return jsonInfoResult;
    }

    /**
     * Data upload for a document: objType document tells the upload endpoint what the parts belong
     * to and key comes from the caller; the result is the version from the last part, or -1 for an
     * empty file.
     */
    public static long uploadEncryptDocument(String kbGuid, String docGuid, String key, String token, File ziwFile) throws Exception {
        String uploadDataUrl = WizApiUrl.getUploadObjectUrl(kbGuid, docGuid);
        Map<String, String> params = new HashMap<>();
        params.put("key", key);
        params.put("kbGuid", kbGuid);
        params.put("docGuid", docGuid);
        params.put("objType", "document");
        return uploadMultiBlocks(uploadDataUrl, ziwFile, params, token);
    }

    /**
     * Same upload endpoint as uploadEncryptDocument but with objType resource and several files,
     * each split into its own run of parts by uploadResourceFiles.
     */
    public static long uploadDocumentResources(String kbGuid, String docGuid, String key, String token, List<File> resources) throws Exception {
        String uploadDataUrl = WizApiUrl.getUploadObjectUrl(kbGuid, docGuid);
        Map<String, String> params = new HashMap<>();
        params.put("key", key);
        params.put("kbGuid", kbGuid);
        params.put("docGuid", docGuid);
        params.put("objType", "resource");
        return uploadResourceFiles(uploadDataUrl, resources, params, token);
    }

    /**
     * Two-step upload: the attachment metadata is posted first as JSON. Only when that reply lacks
     * version is the data sent. In that case the reply's key is passed along with ziwFile to a
     * block upload.
     */
    public static long uploadAttachment(String kbGuid, String docGuid, String token, WizObject.WizAttachment att, File ziwFile) throws Exception {
        long version;
        String url = WizApiUrl.getUploadAttachmentUrl(kbGuid, docGuid, att.guid);
        Map<String, String> urlParams = new HashMap<>();
        urlParams.put("token", token);
        String infoResult = ConnectionUtil.doPostJson(url, att.toJson(ziwFile, kbGuid), urlParams);
        JSONObject jsonInfoResult = new JSONObject(infoResult);
        ConnectionUtil.checkResultCode(jsonInfoResult);
        // A version in the first reply means no data upload follows and that version is returned
        // directly.
        if (!jsonInfoResult.has("version")) {
            String key = jsonInfoResult.getString("key");
            Map<String, String> params = new HashMap<>();
            params.put("key", key);
            params.put("kbGuid", kbGuid);
            params.put("docGuid", docGuid);
            params.put("objType", "attachment");
            // objId carries the attachment guid so the parts are tied to the attachment rather
            // than to the document alone.
            params.put("objId", att.guid);
            String uploadData = WizApiUrl.getUploadObjectUrl(kbGuid, docGuid);
            version = uploadMultiBlocks(uploadData, ziwFile, params, token);
        } else {
            version = jsonInfoResult.getLong("version");
        }
        return version;
    }

    /**
     * downloadInfo and downloadData are sent as decimal text; the validated body is returned
     * unparsed.
     */
    public static String downloadDocument(String kbGuid, String docGuid, String token, int downloadInfo, int downloadData)
            throws Exception {
        String url = WizApiUrl.getDownloadDocumentUrl(kbGuid, docGuid);
        Map<String, String> urlParams = new HashMap<>();
        urlParams.put("token", token);
        urlParams.put("downloadInfo", Integer.toString(downloadInfo));
        urlParams.put("downloadData", Integer.toString(downloadData));
        String result = ConnectionUtil.doGetWithResponse(url, urlParams);
        ConnectionUtil.checkResultCode(result);
        return result;
    }

    /**
     * Builds the full URL with token, object type, id and client fields before handing it to
     * downloadFileWithProgress, which opens its own connection without adding parameters.
     */
    public static void downloadObjData(String kbGuid, String docGuid, String token, String objType, String objId, File file,
                                       WizKSXmlRpcServer.WizDownloadDataEvents events) throws Exception {
        String url = WizApiUrl.getDownloadObjectUrl(kbGuid, docGuid);
        Map<String, String> urlParams = new HashMap<>();
        urlParams.put("token", token);
        urlParams.put("objType", objType);
        urlParams.put("objId", objId);
        downloadFileWithProgress(ConnectionUtil.processUrlBeforeRequest(url, urlParams), file, events);
    }

    /**
     * Sends file as sequential multipart POSTs of at most 1 MiB each, with token and client fields
     * in the query and every params entry as a form field. partCount and partIndex are put into
     * the caller's map, so those keys remain there afterwards.
     */
    private static long uploadMultiBlocks(final String actionUrl, File file, Map<String, String> params, String token)
            throws IOException, JSONException {
        Map<String, String> urlParams = new HashMap<>();
        urlParams.put("token", token);
        String s = ConnectionUtil.processUrlBeforeRequest(actionUrl, urlParams);
        // Example: a 2.5 MiB file gives ceil(2.5) = 3 parts numbered 0 to 2; an empty file gives 0
        // parts, so no request is sent and -1 is returned.
        double fileLength = file.length();
        double blockSize = 1 * 1024 * 1024;
        int blocks = (int) Math.ceil(fileLength / blockSize);
        params.put("partCount", blocks + "");
        FileInputStream fis = new FileInputStream(file);
        // One buffer is reused for every part; each request runs synchronously through execute
        // before the next read overwrites it.
        final byte[] buffer = new byte[(int) blockSize];
        long version = -1l;
        try {
        for (int i = 0; i < blocks; i++) {
            int length = fis.read(buffer);
            // Stops early if the stream ends before the computed part count is reached.
            if (length == -1) {
                break;
            }
            params.put("partIndex", i + "");
            RequestBody fileBody = RequestBody.create(MediaType
                    .parse("application/octet-stream"), buffer, 0, length);
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            Set<String> keySet = params.keySet();
            for (String key : keySet) {
                builder.addFormDataPart(key, params.get(key));
            }
            // The data part carries the file name and only the first length bytes of the buffer.
            builder.addFormDataPart("data", file.getName(), fileBody);
            RequestBody requestBody = builder.build();
            Request request = new Request.Builder().url(s)
                    .post(requestBody).build();
            Response response = mClient.newCall(request).execute();
            String result = response.body().string();
            JSONObject jsonObject = new JSONObject(result);
            // A part whose reply has a return code other than 200 aborts the loop by exception,
            // and later parts are not sent.
            ConnectionUtil.checkResultCode(jsonObject);
            // Each reply overwrites version, so the value returned comes from the last part;
            // optLong gives 0 when that reply has none.
            version = jsonObject.optLong("version");

        }
        } finally {
            // The file stream is closed on every path, including after a failed part.
            fis.close();
        }
        return version;
    }

    /**
     * Uploads each file in list order through uploadMultiBlocks with the same params map. isLast
     * is set to 1 only for the final file, e.g. three files send 0, 0, 1. An empty list sends
     * nothing and returns -1; otherwise the version comes from the last file.
     */
    public static long uploadResourceFiles(String actionUrl, List<File> fileList, Map<String, String> params, String token) throws IOException, JSONException {

        long version = -1l;
        for (int i = 0; i < fileList.size(); i++) {
            params.put("isLast", i == fileList.size() - 1 ? "1" : "0");
            File file = fileList.get(i);
            version = uploadMultiBlocks(actionUrl, file, params, token);
        }
        return version;
    }

    /**
     * Posts the credentials as a JSON body, with only client fields in the query, and returns the
     * token nested at result.token.
     */
    public static String getTokenFromServer(String userId, String password) throws JSONException, IOException {
        String getTokenUrl = WizApiUrl.getTokenFromServerUrl();
        JSONObject json = new JSONObject();
        json.put("userId", userId);
        json.put("password", password);
        String result = ConnectionUtil.doPostJson(getTokenUrl, json, null);
        JSONObject ret = new JSONObject(result);
        ConnectionUtil.checkResultCode(ret);
        return ret.getJSONObject("result").getString("token");
    }

    /**
     * Validates the reply and returns the raw text.
     */
    public static String keepAlive(String token) throws IOException, JSONException {
        String url = WizApiUrl.keepAlive();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        String ret = ConnectionUtil.doGetWithResponse(url, params);
        ConnectionUtil.checkResultCode(ret);
        return ret;
    }

    /**
     * Captcha and its id are added only when both are non-empty; if either is empty, neither is
     * sent.
     */
    public static void createAccount(String userId, String password, String inviteCode, String productName,
                                     String captcha, String captchaId) throws JSONException, IOException {
        String url = WizApiUrl.createAccount();
        JSONObject json = new JSONObject();
        json.put("userId", userId);
        json.put("password", password);
        json.put("inviteCode", inviteCode);
        json.put("productName", productName);
        if (!TextUtils.isEmpty(captchaId) && !TextUtils.isEmpty(captcha)) {
            json.put("captcha", captcha);
            json.put("captchaId", captchaId);
        }
        String result = ConnectionUtil.doPostJson(url, json, null);
        ConnectionUtil.checkResultCode(result);
    }

    /**
     * The cert is sent as n, e, hint and the encrypted private part under d, with the token in the
     * query; returns true or throws.
     */
    public static boolean uploadUserCert(String token, WizObject.WizCert cert) throws IOException, JSONException {
        String url = WizApiUrl.userCert();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        JSONObject json = new JSONObject();
        json.put("n", cert.n);
        json.put("e", cert.e);
        json.put("d", cert.encryptedD);
        json.put("hint", cert.hint);

        String ret = ConnectionUtil.doPostJson(url, json, params);
        ConnectionUtil.checkResultCode(ret);
        return true;
    }

    /**
     * The result object is serialised back to text because json2Cert takes a string.
     */
    public static WizObject.WizCert getUserCert(String token) throws IOException, JSONException {
        String url = WizApiUrl.userCert();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        String result = ConnectionUtil.doGetWithResponse(url, params);
        JSONObject object = new JSONObject(result);
        ConnectionUtil.checkResultCode(object);
        WizObject.WizCert cert = WizObject.WizCert.json2Cert(object.getJSONObject("result").toString());
        return cert;
    }

    /**
     * Posts credentials as JSON, validates the reply and copies fields from result into a
     * WizUserInfo. A missing required field throws JSONException, while vipDate, email and mobile
     * may be absent.
     */
    public static WizObject.WizUserInfo login(String userId, String password, String address) throws IOException, JSONException {
        String url = WizApiUrl.login(address);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("userId", userId);
        jsonObject.put("password", password);
        String result = ConnectionUtil.doPostJson(url, jsonObject, null);
        JSONObject resultObject = new JSONObject(result);
        ConnectionUtil.checkResultCode(resultObject);
        JSONObject user = resultObject.getJSONObject("result");
        // parse result
        WizObject.WizUserInfo ret = new WizObject.WizUserInfo();
        ret.token = user.getString("token");
        ret.personalKbGuid = user.getString("kbGuid");
        ret.userLevel = user.getString("userLevel");
        ret.userLevelName = user.getString("userLevelName");
        ret.userPoints = user.getString("userPoints");
        ret.inviteCode = user.getString("inviteCode");
        ret.userType = user.getString("userType");
        ret.mywizEmail = user.getString("mywizEmail");
        // vipDate is epoch milliseconds, formatted as a yyyy-MM-dd date; if it is missing or
        // unreadable the field stays unset and parsing continues.
        try {
            ret.vipDate = TimeUtil.getSQLDateTimeString(new Date(
                    user.getLong("vipDate")), "yyyy-MM-dd");
        } catch (Exception ignored) {
        }
        ret.uploadSizeLimit = user.getInt("uploadSizeLimit");
        ret.syncType = user.getString("syncType");
        ret.kbServerUrl = user.getString("kbServer");
        ret.kbXmlRpcServerUrl = user.getString("kbXmlRpcServer");
        ret.emailVerified = user.getString("emailVerify");
        ret.mobileVerified = user.getString("mobileVerify");
        // The nested user object holds the identity fields; its displayName fills both nickName
        // and displayName.
        JSONObject userInfo = user.getJSONObject("user");
        try {
            ret.email = userInfo.getString("email");
        } catch (Exception ignored) {
        }
        try {
            ret.mobile = userInfo.getString("mobile");
        } catch (Exception ignored) {
        }//并不是所有的都有email 和 mobile
        ret.nickName = userInfo.getString("displayName");
        ret.userGuid = userInfo.getString("userGuid");
        ret.displayName = userInfo.getString("displayName");
        // created is epoch milliseconds converted to SQL date-time text.
        ret.dateCreated = TimeUtil.getSQLDateTimeString(new Date(userInfo
                .getLong("created")));
        return ret;
    }


    /**
     * Asks only for kbType=group knowledge bases and builds one WizGroupKb per array entry,
     * keeping server order.
     */
    public static ArrayList<WizObject.WizKb> getGroupList(String token) throws IOException, JSONException {
        String url = WizApiUrl.groupList();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("kbType", "group");
        String result = ConnectionUtil.doGetWithResponse(url, params);
        JSONObject jsonRet = new JSONObject(result);
        ConnectionUtil.checkResultCode(jsonRet);
        JSONArray jsonArray = jsonRet.getJSONArray("result");
        ArrayList<WizObject.WizKb> kbs = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); ++i) {
            JSONObject json = jsonArray.getJSONObject(i);
            WizObject.WizKb ret = new WizObject.WizGroupKb();
            ret.name = json.getString("name");
            // Business name and guid are optional: a missing key leaves what was set so far, and
            // the literal text null is stored as an empty string.
            try {
                ret.bizName = json.getString("bizName");
                ret.bizName = TextUtils.equals(ret.bizName, "null") ? "" : ret.bizName;
                ret.bizGuid = json.getString("bizGuid");
                ret.bizGuid = TextUtils.equals(ret.bizGuid, "null") ? "" : ret.bizGuid;
            } catch (Exception ignored) {
            }
            ret.kbGuid = json.getString("kbGuid");
            ret.mywizEmail = json.getString("myWizEmail");
            // userGroup arrives as a string and is parsed to an int, throwing
            // NumberFormatException on non-numeric text; isEncrypt is stored as 1 or 0.
            ret.userRole = Integer.parseInt(json.getString("userGroup"));
            ret.encrypt = json.getBoolean("isEncrypt") ? 1 : 0;
            ret.offlineRead = json.getInt("offlineRead");
            ret.kbServer = json.getString("kbServer");
            kbs.add(ret);
        }
        return kbs;
    }

    /**
     * PUTs key and value as a JSON body, with the token in the query, and returns the long found
     * under result.
     */
    public static long setKeyValue(String token, String key, String value, String type, String guid)
            throws Exception {
        String url = WizApiUrl.getKeyValueUrl(type, guid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("key", key);
        jsonObject.put("value", value);
        String ret = ConnectionUtil.doPutJson(url, jsonObject, params);
        JSONObject jsonRet = new JSONObject(ret);
        ConnectionUtil.checkResultCode(jsonRet);
        return jsonRet.getLong("result");
    }

    /**
     * Version lookup for a single key; the long under result is returned.
     */
    public static long getKeyValueVersion(String token, String type, String guid, String key)
            throws Exception {
        String url = WizApiUrl.getKeyValueVersion(type, guid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("key", key);
        String ret = ConnectionUtil.doGetWithResponse(url, params);
        JSONObject jsonRet = new JSONObject(ret);
        ConnectionUtil.checkResultCode(jsonRet);
        return jsonRet.getLong("result");
    }

    /**
     * Same URL as setKeyValue, read with GET and the key in the query; the result object is parsed
     * by JsonUtil.parseKeyValue.
     */
    public static WizXmlRpcServer.WizKeyValue getValueByKey(String token, String key, String type, String guid) throws Exception {
        String url = WizApiUrl.getKeyValueUrl(type, guid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("key", key);
        String ret = ConnectionUtil.doGetWithResponse(url, params);
        JSONObject jsonRet = new JSONObject(ret);
        ConnectionUtil.checkResultCode(jsonRet);
        JSONObject json = jsonRet.getJSONObject("result");
        return JsonUtil.parseKeyValue(json);
    }

    /**
     * Unlike getUserCert, no return code is checked here; a reply without result throws
     * JSONException.
     */
    public static WizObject.WizCert downloadBizCert(String token, String bizGuid) throws IOException, JSONException {
        String url = WizApiUrl.getBizCertUrl(bizGuid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        String result = ConnectionUtil.doGetWithResponse(url, params);
        return WizObject.WizCert.json2Cert(new JSONObject(result).getJSONObject("result").toString());
    }

    /**
     * version and count go in the query string. Each entry becomes a WizTag whose parentTagGuid of
     * literal null becomes empty and whose description is always empty. Its modified milliseconds
     * are converted to SQL date-time text.
     */
    public static ArrayList<WizObject.WizTag> getTagList(String token, String kbGuid, long version, int count)
            throws Exception {
        String url = WizApiUrl.getTagList(kbGuid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("version", String.valueOf(version));
        params.put("count", String.valueOf(count));
        String ret = ConnectionUtil.doGetWithResponse(url, params);
        JSONObject jsonRet = new JSONObject(ret);
        ConnectionUtil.checkResultCode(jsonRet);
        JSONArray array = jsonRet.getJSONArray("result");
        ArrayList<WizObject.WizTag> tags = new ArrayList<>();
        for (int i = 0; i < array.length(); ++i) {
            WizObject.WizTag tag = new WizObject.WizTag();
            JSONObject json = array.getJSONObject(i);
            tag.guid = json.getString("tagGuid");
            tag.name = json.getString("name");
            tag.parentGuid = json.getString("parentTagGuid");
            tag.parentGuid = TextUtils.equals("null", tag.parentGuid) ? "" : tag.parentGuid;
            tag.description = "";
            tag.version = json.getLong("version");
            tag.dateModified = TimeUtil.getSQLDateTimeString(new Date(json.getLong("modified")));
            tags.add(tag);
        }
        return tags;
    }

    /**
     * All tags go out in one JSON array body; modified is sent as the dateModified value already
     * stored on the tag.
     */
    public static void postTagList(String token, String kbGuid, List<WizObject.WizTag> tags) throws Exception {
        String url = WizApiUrl.postTagList(kbGuid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        JSONArray array = new JSONArray();
        for (WizObject.WizTag tag : tags) {
            JSONObject object = new JSONObject();
            object.put("tagGuid", tag.guid);
            object.put("parentTagGuid", tag.parentGuid);
            object.put("name", tag.name);
            object.put("modified", tag.dateModified);
            array.put(object);
        }
        String ret = ConnectionUtil.doPostJson(url, array, params);
        ConnectionUtil.checkResultCode(ret);
    }

    /**
     * Sends version and count and parses each entry with JsonUtil.parseDocument, keeping server
     * order.
     */
    public static ArrayList<WizObject.WizDocument> getDocumentListByVersion(String token, String kbGuid, long version, int count)
            throws Exception {
        String url = WizApiUrl.getDocumentListByVersion(kbGuid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("version", String.valueOf(version));
        params.put("count", String.valueOf(count));
        String result = ConnectionUtil.doGetWithResponse(url, params);
        JSONObject jsonRet = new JSONObject(result);
        ConnectionUtil.checkResultCode(jsonRet);
        JSONArray ret = jsonRet.getJSONArray("result");
        ArrayList<WizObject.WizDocument> documents = new ArrayList<>();
        for (int i = 0; i < ret.length(); ++i) {
            JSONObject json = ret.getJSONObject(i);
            WizObject.WizDocument document = JsonUtil.parseDocument(json);
            documents.add(document);
        }
        return documents;
    }

    /**
     * Category listing selected by start and count rather than by version, parsed the same way as
     * getDocumentListByVersion.
     */
    public static ArrayList<WizObject.WizDocument> getDocumentListByCategory(String token, String kbGuid, String category,
                                                                             int start, int count) throws Exception {
        String url = WizApiUrl.getDocumentListByCategory(kbGuid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("category", category);
        params.put("start", String.valueOf(start));
        params.put("count", String.valueOf(count));
        String result = ConnectionUtil.doGetWithResponse(url, params);

        JSONObject jsonRet = new JSONObject(result);
        ConnectionUtil.checkResultCode(jsonRet);
        JSONArray ret = jsonRet.getJSONArray("result");
        ArrayList<WizObject.WizDocument> documents = new ArrayList<>();
        for (int i = 0; i < ret.length(); ++i) {
            JSONObject json = ret.getJSONObject(i);
            WizObject.WizDocument document = JsonUtil.parseDocument(json);
            documents.add(document);
        }
        return documents;
    }

    /**
     * The guids are posted as a JSON array body with the token in the query, and the returned
     * documents are parsed in reply order.
     */
    public static ArrayList<WizObject.WizDocument> getDocumentListByGuids(String token, String kbGuid,
                                                                          ArrayList<String> guids) throws Exception {
        String url = WizApiUrl.getDocumentListByGuids(kbGuid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        JSONArray array = new JSONArray();
        for (String guid : guids) {
            array.put(guid);
        }
        String result = ConnectionUtil.doPostJson(url, array, params);
        JSONObject jsonRet = new JSONObject(result);
        ConnectionUtil.checkResultCode(jsonRet);
        JSONArray ret = jsonRet.getJSONArray("result");
        ArrayList<WizObject.WizDocument> documents = new ArrayList<>();
        for (int i = 0; i < ret.length(); ++i) {
            JSONObject json = ret.getJSONObject(i);
            WizObject.WizDocument document = JsonUtil.parseDocument(json);
            documents.add(document);
        }
        return documents;
    }

    /**
     * Attachment counterpart of getDocumentListByVersion, parsed by JsonUtil.parseAttachment.
     */
    public static ArrayList<WizObject.WizAttachment> getAttachmentListByVersion(String token, String kbGuid, long version, int count)
            throws Exception {
        String url = WizApiUrl.getAttachmentList(kbGuid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("version", String.valueOf(version));
        params.put("count", String.valueOf(count));
        String ret = ConnectionUtil.doGetWithResponse(url, params);
        JSONObject jsonRet = new JSONObject(ret);
        ConnectionUtil.checkResultCode(jsonRet);
        JSONArray array = jsonRet.getJSONArray("result");
        ArrayList<WizObject.WizAttachment> attachments = new ArrayList<>();
        for (int i = 0; i < array.length(); ++i) {
            JSONObject json = array.getJSONObject(i);
            WizObject.WizAttachment attachment = JsonUtil.parseAttachment(json);
            attachments.add(attachment);
        }
        return attachments;
    }

    /**
     * Deleted-object records selected by version and count, parsed by JsonUtil.parseDeleted.
     */
    public static ArrayList<WizObject.WizDeletedGUID> getDeletedListByVersion(String token, String kbGuid,
                                                                              long version, int count) throws Exception {
        String url = WizApiUrl.getDeletedList(kbGuid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("version", String.valueOf(version));
        params.put("count", String.valueOf(count));
        String ret = ConnectionUtil.doGetWithResponse(url, params);
        JSONObject jsonRet = new JSONObject(ret);
        ConnectionUtil.checkResultCode(jsonRet);
        JSONArray array = jsonRet.getJSONArray("result");
        ArrayList<WizObject.WizDeletedGUID> deleteds = new ArrayList<>();
        for (int i = 0; i < array.length(); ++i) {
            JSONObject json = array.getJSONObject(i);
            WizObject.WizDeletedGUID deleted = JsonUtil.parseDeleted(json);
            deleteds.add(deleted);
        }
        return deleteds;
    }

    /**
     * Each record is sent as deletedGuid, type and created, the last taken from dateDeleted, in
     * one JSON array body.
     */
    public static void postDeletedList(String token, String kbGuid, List<WizObject.WizDeletedGUID> deletedGUIDs) throws Exception {
        String url = WizApiUrl.postDeletedList(kbGuid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        JSONArray array = new JSONArray();
        for (WizObject.WizDeletedGUID deletedGUID : deletedGUIDs) {
            JSONObject object = new JSONObject();
            object.put("deletedGuid", deletedGUID.guid);
            object.put("type", deletedGUID.type);
            object.put("created", deletedGUID.dateDeleted);
            array.put(object);
        }
        String result = ConnectionUtil.doPostJson(url, array, params);
        ConnectionUtil.checkResultCode(result);
    }

    /**
     * Reads the same endpoint as getKbVersion and differs only in the parser applied to result.
     */
    public static WizObject.WizKbInfo getKbInfo(String token, String kbGuid) throws Exception {
        String url = WizApiUrl.getKbInfo(kbGuid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        String ret = ConnectionUtil.doGetWithResponse(url, params);
        JSONObject jsonRet = new JSONObject(ret);
        ConnectionUtil.checkResultCode(jsonRet);
        JSONObject json = jsonRet.getJSONObject("result");
        return JsonUtil.parseKbInfo(json);
    }

    public static WizObject.WizKbVersion getKbVersion(String token, String kbGuid) throws Exception {
        String url = WizApiUrl.getKbInfo(kbGuid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        String ret = ConnectionUtil.doGetWithResponse(url, params);
        JSONObject jsonRet = new JSONObject(ret);
        ConnectionUtil.checkResultCode(jsonRet);
        JSONObject json = jsonRet.getJSONObject("result");
        return JsonUtil.parseKbVersion(json);
    }

    /**
     * doc.toJson gets null html and resources, so only the document info is posted; the version
     * from the reply is returned.
     */
    public static long uploadDocumentInfo(String token, String kbGuid, WizObject.WizDocument doc) throws Exception {
        String url = WizApiUrl.uploadDocumentInfo(kbGuid, doc.guid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        JSONObject json = doc.toJson(kbGuid, null, null);
        String ret = ConnectionUtil.doPostJson(url, json, params);
        JSONObject jsonRet = new JSONObject(ret);
        ConnectionUtil.checkResultCode(jsonRet);
        return jsonRet.getLong("version");
    }

    /**
     * att.toJson gets a null file, so only attachment info is posted; the version from the reply
     * is returned.
     */
    public static long uploadAttachmentInfo(String token, String kbGuid, WizObject.WizAttachment att) throws Exception {
        String url = WizApiUrl.uploadAttachmentInfo(kbGuid, att.docGuid, att.guid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        JSONObject json = att.toJson(null, kbGuid);
        String ret = ConnectionUtil.doPostJson(url, json, params);
        JSONObject jsonRet = new JSONObject(ret);
        ConnectionUtil.checkResultCode(jsonRet);
        return jsonRet.getLong("version");
    }

    /**
     * Each entry is built by WizObject.WizParam.fromJson in server order.
     */
    public static ArrayList<WizObject.WizParam> getParamList(String token, String kbGuid, long version, int count)
            throws Exception {
        String url = WizApiUrl.getParams(kbGuid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("version", String.valueOf(version));
        params.put("count", String.valueOf(count));
        String ret = ConnectionUtil.doGetWithResponse(url, params);
        JSONObject jsonRet = new JSONObject(ret);
        ConnectionUtil.checkResultCode(jsonRet);
        JSONArray array = jsonRet.getJSONArray("result");
        ArrayList<WizObject.WizParam> wizParams = new ArrayList<>();
        for (int i = 0; i < array.length(); ++i) {
            JSONObject json = array.getJSONObject(i);
            WizObject.WizParam param = WizObject.WizParam.fromJson(json);
            wizParams.add(param);
        }
        return wizParams;
    }

    /**
     * Serialises each param with toJson into one JSON array body and returns the version from the
     * reply.
     */
    public static long uploadParamList(String token, String kbGuid, List<WizObject.WizParam> wizParams)
            throws Exception {
        String url = WizApiUrl.uploadParams(kbGuid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        JSONArray array = new JSONArray();
        for (WizObject.WizParam wizParam : wizParams) {
            JSONObject json = wizParam.toJson();
            array.put(json);
        }
        String ret = ConnectionUtil.doPostJson(url, array, params);
        JSONObject jsonRet = new JSONObject(ret);
        ConnectionUtil.checkResultCode(jsonRet);
        return jsonRet.getLong("version");
    }

    /**
     * Fetches the same list as getAllKbInfos and getAllKbVersions and keys each parsed entry by
     * kbGuid; a repeated kbGuid keeps the later entry.
     */
    public static Map<String, WizObject.WizKbInfoVersion> getAllKbInfoVersions(String token)
            throws IOException, JSONException {
        String url = WizApiUrl.getAllKbInfos();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        String ret = ConnectionUtil.doGetWithResponse(url, params);
        JSONObject jsonRet = new JSONObject(ret);
        ConnectionUtil.checkResultCode(jsonRet);
        JSONArray array = jsonRet.getJSONArray("result");
        Map<String, WizObject.WizKbInfoVersion> kbInfoVersions = new HashMap<>();
        for (int i = 0; i < array.length(); ++i) {
            JSONObject json = array.getJSONObject(i);
            WizObject.WizKbInfoVersion kbInfoVersion = JsonUtil.parseKbInfoVersion(json);
            kbInfoVersions.put(json.getString("kbGuid"), kbInfoVersion);
        }
        return kbInfoVersions;
    }

    /**
     * Same list as getAllKbInfoVersions, parsed with JsonUtil.parseKbInfo.
     */
    public static Map<String, WizObject.WizKbInfo> getAllKbInfos(String token)
            throws IOException, JSONException {
        String url = WizApiUrl.getAllKbInfos();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        String ret = ConnectionUtil.doGetWithResponse(url, params);
        JSONObject jsonRet = new JSONObject(ret);
        ConnectionUtil.checkResultCode(jsonRet);
        JSONArray array = jsonRet.getJSONArray("result");
        Map<String, WizObject.WizKbInfo> kbInfos = new HashMap<>();
        for (int i = 0; i < array.length(); ++i) {
            JSONObject json = array.getJSONObject(i);
            WizObject.WizKbInfo kbInfo = JsonUtil.parseKbInfo(json);
            kbInfos.put(json.getString("kbGuid"), kbInfo);
        }
        return kbInfos;
    }

    /**
     * Same list again, parsed with JsonUtil.parseKbVersion.
     */
    public static Map<String, WizObject.WizKbVersion> getAllKbVersions(String token)
            throws IOException, JSONException {
        String url = WizApiUrl.getAllKbInfos();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        String ret = ConnectionUtil.doGetWithResponse(url, params);
        JSONObject jsonRet = new JSONObject(ret);
        ConnectionUtil.checkResultCode(jsonRet);
        JSONArray array = jsonRet.getJSONArray("result");
        Map<String, WizObject.WizKbVersion> kbVersions = new HashMap<>();
        for (int i = 0; i < array.length(); ++i) {
            JSONObject json = array.getJSONObject(i);
            WizObject.WizKbVersion kbVersion = JsonUtil.parseKbVersion(json);
            kbVersions.put(json.getString("kbGuid"), kbVersion);
        }
        return kbVersions;
    }

    /**
     * Builds a two-level map from kbGuid to key to value; within one knowledge base a repeated key
     * keeps the later entry, and an entry without versions throws JSONException.
     */
    public static Map<String, Map<String, WizXmlRpcServer.WizKeyValue>> getAllKeyValueVersions(String token)
            throws IOException, JSONException {
        String url = WizApiUrl.getAllKeyValueVersions();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        String result = ConnectionUtil.doGetWithResponse(url, params);
        JSONObject ret = new JSONObject(result);
        ConnectionUtil.checkResultCode(ret);
        JSONArray jsonArray = ret.getJSONArray("result");
        Map<String, Map<String, WizXmlRpcServer.WizKeyValue>> versions = new HashMap<>();
        for (int i = 0; i < jsonArray.length(); ++i) {
            JSONObject jsonRet = jsonArray.getJSONObject(i);
            String kbGuid = jsonRet.getString("kbGuid");
            JSONArray array = jsonRet.getJSONArray("versions");
            Map<String, WizXmlRpcServer.WizKeyValue> kbVersion = new HashMap<>();
            for (int j = 0; j < array.length(); ++j) {
                JSONObject json = array.getJSONObject(j);
                WizXmlRpcServer.WizKeyValue keyValue = JsonUtil.parseKeyValue(json);
                kbVersion.put(keyValue.key, keyValue);
            }
            versions.put(kbGuid, kbVersion);
        }
        return versions;
    }

    /**
     * Raw reply returned so the caller can read the outcome of requesting a code for mobile.
     */
    public static String verifyMobile(String mobile, String token) throws IOException {
        String url = WizApiUrl.getVerifyMobileUrl();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("mobile", mobile);
        return ConnectionUtil.doPostWithReponse(url, params);
    }

    /**
     * Submits the received code as captcha together with mobile and token, returning the raw
     * reply.
     */
    public static String verifyCode(String mobile, String code, String token) throws IOException {
        String url = WizApiUrl.getVerifyCodeUrl();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("mobile", mobile);
        params.put("captcha", code);
        return ConnectionUtil.doPostWithReponse(url, params);
    }

    /**
     * Reads the stream to its end in 1 KB steps, closes it and returns the collected bytes.
     */
    private static byte[] getBytesFromStream(InputStream in) throws IOException {
        byte[] buf = new byte[1024];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int hasRead;
        while ((hasRead = in.read(buf)) != -1) {
            baos.write(buf, 0, hasRead);
        }
        baos.close();
        in.close();
        return baos.toByteArray();
    }

    /**
     * Buffers the whole body so the returned stream stays readable after the connection is
     * disconnected in finally; any status other than 200 throws IOException instead of returning a
     * stream.
     */
    public static InputStream getInputStreamFromServer(String urlStr) throws IOException {
        byte[] bs;
        HttpURLConnection conn;
        InputStream in;
        conn = ConnectionUtil.openConnection(urlStr, null);
        try {
            conn.setRequestMethod(ConnectionUtil.GET);
            conn.setConnectTimeout(ConnectionUtil.CONNECT_TIMEOUT);
            int responseCode = conn.getResponseCode();
            bs = null;
            // Only a 200 status fills bs, so bs stays null for every other code and triggers the
            // exception below.
            if (HttpURLConnection.HTTP_OK == responseCode) {
                in = conn.getInputStream();
                bs = getBytesFromStream(in);
            }
            if (bs == null) {
                throw new IOException("Unexpected code " + responseCode);
            } else {
                return new ByteArrayInputStream(bs);
            }
        } finally {
            conn.disconnect();
        }
    }

    /* ************************** start  download file*************************/
    //下载文件--没有进度条
    public static void downloadFileWithoutProgress(String urlStr, File destFile) throws IOException {
        // Passing null events switches off every progress callback.
        downloadFileWithProgress(urlStr, destFile, null);
    }

    //下载文件--有进度条
    public static void downloadFileWithProgress(final String urlStr,
                                                final File destFile,
                                                WizKSXmlRpcServer.WizDownloadDataEvents events) throws IOException {
        // Downloads urlStr into destFile through a temp file named destFile plus .download.tmp. A
        // stale temp file is deleted and parent directories are created. The body is read fully
        // into memory, written to the temp file and then renamed onto destFile. The finally block
        // deletes the temp file if it still exists, so a failed download leaves no partial file
        // behind.
        InputStream is = null;
        FileOutputStream fos = null;
        HttpURLConnection conn = null;
        File tempFile = null;
        try {
            tempFile = new File(destFile.getAbsolutePath() + ".download.tmp");
            if (tempFile.exists()) {
                FileUtils.forceDelete(tempFile);
            }

            // forceMkdir creates any missing parent directories and throws if it cannot.
            File parentDir = tempFile.getParentFile();
            FileUtils.forceMkdir(parentDir);
            URL url = new URL(urlStr);
            // A plain connection is opened here, so no client fields or User-Agent are added;
            // callers such as downloadObjData must put the query parameters into urlStr
            // beforehand.
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(ConnectionUtil.GET);
            conn.setConnectTimeout(ConnectionUtil.CONNECT_TIMEOUT);
            int responseCode = conn.getResponseCode();
            if (HttpURLConnection.HTTP_OK == responseCode) {
                long contentLength = conn.getContentLength();
                String contentType = conn.getContentType();
                // A JSON content type on a 200 reply is treated as an error envelope rather than
                // file data, and the method throws instead of writing anything.
                if (contentType != null && contentType.contains("json")) {
                    try {
                        String result = ConnectionUtil.handleConn(conn, true);
                        JSONObject jsonObject = new JSONObject(result);
                        String message = jsonObject.optString("externCode");
                        // returnCode is preferred, and return_code is used when returnCode is 0 or
                        // absent, e.g. a body holding only return_code 500 yields code 500;
                        // externCode becomes the message.
                        int code = jsonObject.optInt("returnCode", 0);

                        if (code == 0) {
                            code = jsonObject.optInt("return_code");
                        }
                        throw new ReturnCodeException(message, code);
                    } catch (JSONException e) {
                        // Only a body that is not valid JSON reaches this point; it is reported as
                        // IOException.
                        throw new IOException("result is json, but parse failed");
                    }
                }

                long completeLength = 0;
                //第一步,读取数据
                InputStream in = conn.getInputStream();
                byte[] buf = new byte[2048]; //2k
                //读取到ByteArrayOutputStream 中
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int hasRead;
                //使用 completeLength 来记录完成长度
                while ((hasRead = in.read(buf)) != -1) {
                    baos.write(buf, 0, hasRead);
                    if (events != null) {
                        completeLength += hasRead;
                        // Example: 1024 of 4096 bytes gives 25. An unknown length of -1 gives a
                        // negative value, clamped to 0. A length of 0 divides by zero in float
                        // arithmetic and becomes infinity, which is cast to Integer.MAX_VALUE and
                        // clamped to 100.
                        int percent = (int) (completeLength * 100.0F / contentLength);
                        if (percent < 0) {
                            percent = 0;
                        }
                        if (percent > 100) {
                            percent = 100;
                        }

                        // Both callbacks fire once per read of up to 2 KB, so a listener receives
                        // many calls on large files.
                        events.onProgress(percent);
                        events.onDataSize(contentLength, completeLength);
                    }
                }
                baos.close();
                in.close();
                //第二步,写数据到文件去

                byte[] bytes = baos.toByteArray();
                is = new ByteArrayInputStream(bytes);
                // Data reaches disk only after the whole body is in memory, so an interrupted
                // transfer never touches destFile.
                fos = new FileOutputStream(tempFile);
                final byte[] buffer = new byte[2048];
                int len;
                while ((len = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
                // 最后,重命名文件
                if (!tempFile.renameTo(destFile)) {
                    // A failed rename throws, and the finally block then deletes the temp file.
                    throw new IOException("failed to rename downloaded tempFile to destFile: " + destFile.getAbsolutePath());
                }

            } else {
                // Any status other than 200 throws before the temp file is created, though the
                // parent directories already exist.
                throw new IOException("Unexpected code " + responseCode);
            }
        } finally {
            // After a successful rename the temp path no longer exists, so this only removes
            // leftovers from failures.
            if (tempFile != null && tempFile.exists()) {
                FileUtils.forceDelete(tempFile);
            }
            IOUtils.close(conn);
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(fos);
        }
    }
    /* ************************** end  download file*************************/

    static class ConnectionUtil {
        /**
         * Helpers the wrappers above call to encode parameters, open connections carrying the
         * client fields, send GET, POST, PUT and DELETE with form or JSON bodies, and validate
         * return codes. CONNECT_TIMEOUT is in milliseconds, 50 seconds, applied by openConnection
         * and the download methods.
         */
        static final int CONNECT_TIMEOUT = 50000;
        private static final String GET = "GET";
        private static final String POST = "POST";
        private static final String PUT = "PUT";
        private static final String DELETE = "DELETE";
        private static final String CHARSET_NAME = "UTF-8";

        /**
         * Form-encodes params as UTF-8 name=value pairs joined by &, e.g. a mapped to x y and b to
         * 1 give a=x+y&b=1. Pairs come out in HashMap iteration order, so their order is not
         * fixed, and null or empty input yields an empty string.
         */
        static String formatParams(Map<String, String> params) {
            if (params == null) {
                params = new HashMap<>();
            }
            List<BasicNameValuePair> nameValuePairs = new ArrayList<>();
            Set<String> keys = params.keySet();
            for (String key : keys) {
                nameValuePairs.add(new BasicNameValuePair(key, params.get(key)));
            }
            return URLEncodedUtils.format(nameValuePairs, CHARSET_NAME);
        }

        /**
         * Appends a question mark and the encoded pairs only when the encoded string is non-empty,
         * so an empty map leaves the URL unchanged.
         */
        static String formatUrl(String url, Map<String, String> params) {
            String paramsStr = formatParams(params);
            if (!TextUtils.isEmpty(paramsStr)) {
                url += "?" + paramsStr;
            }
            return url;
        }

        //对url和参数进行处理
        static String processUrlBeforeRequest(String url, Map<String, String> params) {
            // Adds client type, app version, language and the URL's own host and scheme to params,
            // then returns url with all entries encoded into the query. A null map is replaced by
            // a new one, but a non-null map is modified in place, so the caller's map keeps these
            // extra keys.
            if (params == null) {
                params = new HashMap<>();
            }
            params.put("clientType", "android");
            params.put("clientVersion", WizLogger.getVersionName(WizSDK.getApplicationContext()));
            params.put("clientLanguage", WizMisc.getLanguage());
            //模拟请求来源
            Uri parsedUri = Uri.parse(url);
            params.put("srcHost", parsedUri.getHost());
            params.put("protocol", parsedUri.getScheme());
            url = formatUrl(url, params);
            return url;
        }

        /**
         * Requests made through these helpers start here, so each carries the client fields in its
         * query, a User-Agent built from the app version name and the 50-second connect timeout.
         * Method and headers must be set before getOutputStream or getResponseCode opens the
         * connection.
         */
        static HttpURLConnection openConnection(String urlStr, Map<String, String> params) throws IOException {
            String s = processUrlBeforeRequest(urlStr, params);
            URL url = new URL(s);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            Context context = WizSDK.getApplicationContext();
            conn.addRequestProperty("User-Agent", "WizAndroid_" + WizLogger.getVersionName(context));
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            return conn;
        }

        /**
         * A status other than 200 throws IOException carrying the code. With response false, null
         * is returned without reading the body; otherwise the whole body is decoded as UTF-8. The
         * connection is closed in finally on every path, so it cannot be reused after this call.
         */
        static String handleConn(HttpURLConnection conn, boolean response) throws IOException {
            String s;
            try {
                int responseCode = conn.getResponseCode();
                if (HttpURLConnection.HTTP_OK != responseCode) {
                    throw new IOException("Unexpected code " + responseCode);
                } else {
                    if (!response) {
                        return null;
                    }
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    try {
                        byte[] buf = new byte[1024];
                        int hasRead;
                        while ((hasRead = in.read(buf)) != -1) {
                            baos.write(buf, 0, hasRead);
                        }
                        // Decoding happens only after all bytes are collected, so a multi-byte
                        // character split across two reads is decoded intact.
                        s = new String(baos.toByteArray(), CHARSET_NAME);
                    } finally {
                        IOUtils.closeQuietly(in);
                        IOUtils.closeQuietly(baos);
                    }
                }
            } finally {
                IOUtils.close(conn);
            }
            return s;
        }

        /* ************************** start  doGet*************************/
        static void doGetWithoutResponse(final String url, final Map<String, String> params) throws IOException {
            doGet(url, params, false);
        }

        static String doGetWithResponse(final String url, final Map<String, String> params) throws IOException {
            return doGet(url, params, true);
        }

        /**
         * GET parameters go through openConnection into the query string; setDoInput follows
         * whether the body will be read.
         */
        private static String doGet(final String url, final Map<String, String> params, final boolean response) throws IOException {
            HttpURLConnection conn = ConnectionUtil.openConnection(url, params);
            conn.setDoInput(response);
            conn.setRequestMethod(ConnectionUtil.GET);
            return ConnectionUtil.handleConn(conn, response);
        }
        /* ************************** end  doGet*************************/

        /* ****************start  doPost*************************************/
        static void doPostWithoutResponse(final String url, final Map<String, String> params) throws IOException {
            doPost(url, params, false);
        }

        static String doPostWithReponse(final String url, final Map<String, String> params) throws IOException {
            return doPost(url, params, true);
        }

        /**
         * Form parameters are encoded into the body, and openConnection gets null so the URL
         * carries only the client fields; headers are set before getOutputStream, which opens the
         * connection.
         */
        private static String doPost(final String url, final Map<String, String> params, final boolean response) throws IOException {
            String paramsStr = ConnectionUtil.formatParams(params); //后台需要传post的内容格式
            HttpURLConnection conn = ConnectionUtil.openConnection(url, null);
            conn.setRequestMethod(ConnectionUtil.POST);
            String contentType = "application/x-www-form-urlencoded; charset=" + ConnectionUtil.CHARSET_NAME;
            conn.addRequestProperty("Content-Type", contentType);
            conn.setDoOutput(true);
            conn.setDoInput(response);
            OutputStream out = conn.getOutputStream();
            out.write(paramsStr.getBytes(CHARSET_NAME));
            // Closing the output finishes the body; handleConn then reads the status and, if
            // asked, the reply.
            out.close();
            return ConnectionUtil.handleConn(conn, response);
        }

        /**
         * params go in the query string while the JSON object is the UTF-8 body; the reply is
         * always read and returned.
         */
        static String doPostJson(String url, JSONObject json, Map<String, String> params) throws IOException {
            HttpURLConnection conn = ConnectionUtil.openConnection(url, params);
            conn.setRequestMethod(ConnectionUtil.POST);
            conn.addRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            OutputStream out = conn.getOutputStream();
            out.write(json.toString().getBytes(CHARSET_NAME));
            out.close();
            return ConnectionUtil.handleConn(conn, true);
        }

        /**
         * PUT counterpart of doPostJson for a single JSON object body.
         */
        static String doPutJson(String url, JSONObject json, Map<String, String> params) throws IOException {
            HttpURLConnection conn = ConnectionUtil.openConnection(url, params);
            conn.setRequestMethod(ConnectionUtil.PUT);
            conn.addRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            OutputStream out = conn.getOutputStream();
            out.write(json.toString().getBytes(CHARSET_NAME));
            out.close();
            return ConnectionUtil.handleConn(conn, true);
        }

        /**
         * Overload for a JSON array body, used by the list uploads such as postTagList and
         * postDeletedList.
         */
        static String doPostJson(String url, JSONArray array, Map<String, String> params) throws IOException {
            HttpURLConnection conn = ConnectionUtil.openConnection(url, params);
            conn.setRequestMethod(ConnectionUtil.POST);
            conn.addRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            OutputStream out = conn.getOutputStream();
            out.write(array.toString().getBytes(CHARSET_NAME));
            out.close();
            return ConnectionUtil.handleConn(conn, true);
        }
        /* ****************end  doPost*************************************/

        /* ********************start  doPut***********************************/
        static void doPutWithoutResponse(final String url, final Map<String, String> params) throws IOException {
            doPut(url, params, false);
        }

        static String doPutWithReponse(final String url, final Map<String, String> params) throws IOException {
            return doPut(url, params, true);
        }

        /**
         * Same form-body handling as doPost but with the PUT method; caller parameters never reach
         * the query string.
         */
        private static String doPut(final String url, final Map<String, String> params, final boolean response) throws IOException {
            String paramsStr = ConnectionUtil.formatParams(params);
            HttpURLConnection conn = ConnectionUtil.openConnection(url, null);
            conn.setRequestMethod(ConnectionUtil.PUT);
            String contentType = "application/x-www-form-urlencoded; charset=" + ConnectionUtil.CHARSET_NAME;
            conn.addRequestProperty("Content-Type", contentType);
            conn.setDoOutput(true);
            conn.setDoInput(response);
            OutputStream out = conn.getOutputStream();
            out.write(paramsStr.getBytes(CHARSET_NAME));
            out.close();
            return ConnectionUtil.handleConn(conn, response);
        }
        /* ******************* end  doPut**************************************/

        /* ******************** start doDelete*************************************/
        static void doDeleteWithoutResponse(final String url, final Map<String, String> params) throws IOException {
            doDelete(url, params, false);
        }

        static String doDeleteWithResponse(final String url, final Map<String, String> params) throws IOException {
            return doDelete(url, params, true);
        }

        /**
         * Like doGet: parameters in the query string and no request body.
         */
        private static String doDelete(final String url, final Map<String, String> params, final boolean response) throws IOException {
            HttpURLConnection conn = ConnectionUtil.openConnection(url, params);
            conn.setDoInput(response);
            conn.setRequestMethod(ConnectionUtil.DELETE);
            return ConnectionUtil.handleConn(conn, response);
        }
        /* ******************** end doDelete*************************************/

        /************************* start 获取返回码并处理**********************/
        static void checkResultCode(JSONObject jsonObject) throws IOException, JSONException {
            // Reads code and message from return_code and return_message or, when return_code is
            // absent, from returnCode and returnMessage; if neither pair is present getInt or
            // getString throws JSONException.
            int code;
            String errMsg;
            if (jsonObject.has("return_code")) {
                code = jsonObject.getInt("return_code");
                errMsg = jsonObject.getString("return_message");
            } else {
                code = jsonObject.getInt("returnCode");
                errMsg = jsonObject.getString("returnMessage");
            }
            // Refresh failures are printed and swallowed, and because 301 is not 200 the call
            // still throws below.
            if (code == 301) {// 切换账号服务器,重新从服务器获取账号服务器
                try {
                    WizASXmlRpcServer.getAccountServerWithForceUpdate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (code != 200) {
                // A non-empty externCode replaces the message, e.g. externCode X with message Y
                // throws with X; an empty one keeps Y.
                if (jsonObject.has("externCode")) {
                    String externCode = jsonObject.getString("externCode");
                    if (!TextUtils.isEmpty(externCode)) {
                        errMsg = externCode;
                    }
                }
                throw new ReturnCodeException(errMsg, code);
            }
        }

        /**
         * Parses the text first, so a body that is not a JSON object throws JSONException before
         * any code is read.
         */
        static void checkResultCode(String result) throws JSONException, IOException {
            JSONObject jsonObject = new JSONObject(result);
            checkResultCode(jsonObject);
        }
    }

}
