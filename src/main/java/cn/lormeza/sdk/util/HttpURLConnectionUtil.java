/*
 * Wraps the note service's HTTP API in static calls. Each public method fills a parameter map or a
 * JSON body and sends it through the nested ConnectionUtil. It then either returns the raw
 * response text, or checks the result code and parses the "result" field into model objects.
 * ConnectionUtil appends client identification query parameters to each URL it opens and reads a
 * 200 response fully into a UTF-8 string; a non-200 HTTP status becomes an IOException and a
 * non-200 result code becomes a ReturnCodeException. Downloads go through a temporary file that is
 * renamed onto the target, and large uploads go out in 1 MB multipart parts through one shared
 * OkHttp client.
 */
package cn.lormeza.sdk.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizApiUrl2;
import cn.lormeza.sdk.api.WizApiUrl;
import cn.lormeza.sdk.api.WizKSXmlRpcServer;
import cn.lormeza.sdk.api.WizKSXmlRpcServer.WizDownloadDataEvents;
import cn.lormeza.sdk.api.WizLogger;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizObject.SignUpType;
import cn.lormeza.sdk.api.WizObject.SnsType;
import cn.lormeza.sdk.api.WizObject.WizAttachment;
import cn.lormeza.sdk.api.WizObject.WizCert;
import cn.lormeza.sdk.api.WizObject.WizDeletedGUID;
import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.api.WizObject.WizDocumentResource;
import cn.lormeza.sdk.api.WizObject.WizGroupKb;
import cn.lormeza.sdk.api.WizObject.WizKb;
import cn.lormeza.sdk.api.WizObject.WizKbInfoVersion;
import cn.lormeza.sdk.api.WizObject.WizKbVersion;
import cn.lormeza.sdk.api.WizObject.WizMessage;
import cn.lormeza.sdk.api.WizObject.WizParam;
import cn.lormeza.sdk.api.WizObject.WizTag;
import cn.lormeza.sdk.api.WizObject.WizUserInfo;
import cn.lormeza.sdk.api.WizSDK;
import cn.lormeza.sdk.api.WizXmlRpcServer;
import cn.lormeza.sdk.exception.ReturnCodeException;
import cn.lormeza.sdk.settings.WizAccountSettings;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and keeps no session. Most calls take the session token as an
 * argument, so any method can be called on any thread with the token the caller holds. The only
 * shared object is the OkHttp client below.
 */
public class HttpURLConnectionUtil
{
    /**
     * Connects within 10 seconds and waits up to 20 seconds per read. In the shown code only
     * uploadMultiBlocks uses this client. Every other request goes through HttpURLConnection with
     * ConnectionUtil.CONNECT_TIMEOUT.
     */
    private static OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();
    /**
     * Sends the push settings as a form POST, passing each value through unchanged. The result
     * code is checked, so a rejected registration throws ReturnCodeException instead of returning
     * quietly.
     */
    public static void addPushDeviceId(String token, String deviceToken, String pushComment, String pushEdit, String pushMention, String showPreview, String noDisturbStart, String noDisturbEnd) throws IOException, JSONException
    {
        String url = WizApiUrl.postAliPushDevice();
        Map<String, String> params = new HashMap<>();
        params.put("deviceToken", deviceToken);
        params.put("token", token);
        params.put("deviceType", "android");
        params.put("pushComment", pushComment);
        params.put("pushEdit", pushEdit);
        params.put("pushMention", pushMention);
        params.put("showPreview", showPreview);
        params.put("noDisturbStart", noDisturbStart);
        params.put("noDisturbEnd", noDisturbEnd);
        // getDisplayName(false, TimeZone.SHORT) gives the short standard-time name of the device's
        // default zone. It gives that name even while daylight saving time is in effect.
        params.put("timeZone", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
        String r = ConnectionUtil.doPostWithReponse(url, params);
        ConnectionUtil.checkResultCode(r);
    }
    /**
     * Returns true once the result code is 200 and throws otherwise, so callers never see false.
     * repeatType and the month, day and time fields are passed through as strings, unvalidated.
     */
    public static boolean addRemindTask(String token, String kbGuid, String documentGuid, String receiverGuids, String repeatType, String remindMonth, String remindDay, String remindTime) throws IOException, JSONException
    {
        String url = WizApiUrl.getAddRemindTaskUrl();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("kb_guid", kbGuid);
        params.put("document_guid", documentGuid);
        params.put("receiver_guids", receiverGuids);
        params.put("repeat_type", repeatType);
        params.put("remind_month", remindMonth);
        params.put("remind_day", remindDay);
        params.put("remind_time", remindTime);
        String r = ConnectionUtil.doPostWithReponse(url, params);
        ConnectionUtil.checkResultCode(r);
        return true;
    }
    /**
     * Returns the raw response body without checking its result code, so the caller must parse it
     * and detect errors. The parameters match loginByQQ except that this call also sends the
     * token.
     */
    public static String bindQQ(String openId, String nickname, String avatarUrl, String token, String unionId) throws IOException
    {
        String url = WizApiUrl.getAuthQQUrl();
        Map<String, String> params = new HashMap<>();
        params.put("openId", openId);
        params.put("type", "qq");
        params.put("nickName", nickname);
        params.put("avatarUrl", avatarUrl);
        params.put("unionId", unionId);
        params.put("token", token);
        params.put("client_type", "android");
        return ConnectionUtil.doPostWithReponse(url, params);
    }
    /**
     * Posts to the same URL as loginBySns; the only extra field is the token. The response text is
     * returned unchecked.
     */
    public static String bindSns(String snsAuthCode, String token, String snsType, String clientType) throws IOException
    {
        String url = WizApiUrl.getBindSnsUrl();
        Map<String, String> params = new HashMap<>();
        params.put("code", snsAuthCode);
        params.put("type", snsType);
        params.put("client_type", clientType);
        params.put("token", token);
        return ConnectionUtil.doPostWithReponse(url, params);
    }
    /**
     * Either returns true or throws: IOException for a non-200 HTTP status, ReturnCodeException
     * for a non-200 result code.
     */
    public static boolean changeDisplayName(String displayName, String token) throws IOException, JSONException
    {
        String url = WizApiUrl.getChangeDisplayNameUrl();
        Map<String,String> params = new HashMap<>();
        params.put("displayname", displayName);
        params.put("token", token);
        String obj = ConnectionUtil.doPostWithReponse(url, params);
        ConnectionUtil.checkResultCode(obj);
        return true;
    }
    /**
     * Sends both the old and the new password in the form body. It returns normally only when the
     * server reports code 200.
     */
    public static void changePassword(String email, String token, String oldPass, String newPass) throws IOException, JSONException
    {
        String url = WizApiUrl.getChangePwdUrl();
        Map<String,String> params = new HashMap<>();
        params.put("email", email);
        params.put("token", token);
        params.put("old_pwd", oldPass);
        params.put("new_pwd", newPass);
        String obj = ConnectionUtil.doPostWithReponse(url, params);
        ConnectionUtil.checkResultCode(obj);
    }
    /**
     * The record id is placed into the URL by WizApiUrl, and the status travels in a form-encoded
     * PUT body. It returns true or throws.
     */
    public static boolean changeRecordStatus(long recordId, String token, String status) throws IOException, JSONException
    {
        String url = WizApiUrl.getUpdateRemindRecordUrl(recordId);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("status", status);
        String r = ConnectionUtil.doPutWithReponse(url, params);
        ConnectionUtil.checkResultCode(r);
        return true;
    }
    /**
     * Sends a PUT with an empty form body to the URL the caller gives. ConnectionUtil still
     * appends the client query parameters to it. The body is returned without a result-code check.
     */
    public static String changeSyncType(String apiUrl) throws IOException
    {
        Map<String,String> params = new HashMap<>();
        String url = apiUrl;
        return ConnectionUtil.doPutWithReponse(url, params);
    }
    /**
     * Works like changeRecordStatus, but against the remind-task URL built from taskId.
     */
    public static boolean changeTaskStatus(long taskId, String token, String status) throws IOException, JSONException
    {
        String url = WizApiUrl.getUpdateRemindTaskUrl(taskId);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("status", status);
        String r = ConnectionUtil.doPutWithReponse(url, params);
        ConnectionUtil.checkResultCode(r);
        return true;
    }
    /**
     * The current password goes with the request alongside the old and new ids. Success is
     * confirmed only through checkResultCode.
     */
    public static void changeUserId(String token, String userId, String newId, String currPass) throws IOException, JSONException
    {
        String url = WizApiUrl.getChangeUserIdUrl();
        Map<String,String> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("password", currPass);
        params.put("new_user_id", newId);
        params.put("token", token);
        String obj = ConnectionUtil.doPostWithReponse(url, params);
        ConnectionUtil.checkResultCode(obj);
    }
    /**
     * Returns true only when charge_status equals 200, after the result code itself has passed. A
     * response without charge_status throws JSONException.
     */
    public static boolean checkPayStatus(String payId) throws IOException, JSONException
    {
        String url = WizApiUrl.getOrderStatusUrlByPayId();
        HashMap<String,String> params = new HashMap<>();
        params.put("pay_id", payId);
        JSONObject res = new JSONObject(ConnectionUtil.doGetWithResponse(url, params));
        ConnectionUtil.checkResultCode(res);
        return res.getInt("charge_status") == 200;
    }
    /**
     * Sends a JSON body. The null map means no extra query parameters, although openConnection
     * still adds the client parameters.
     */
    public static void createAccount(String userId, String pass, String inviteCode, String brand, String captcha, String captchaId) throws JSONException, IOException
    {
        String url = WizApiUrl.createAccount();
        JSONObject params = new JSONObject();
        params.put("userId", userId);
        params.put("password", pass);
        params.put("inviteCode", inviteCode);
        params.put("productName", brand);
        // The captcha fields go only as a pair: if either one is empty, neither is sent.
        if(!TextUtils.isEmpty(captchaId) && !TextUtils.isEmpty(captcha)) {
            params.put("captcha", captcha);
            params.put("captchaId", captchaId);
        }
        String res = ConnectionUtil.doPostJson(url, params, null);
        ConnectionUtil.checkResultCode(res);
    }
    /**
     * Sends the joined message ids as the ids parameter of a DELETE. doDelete hands the map to
     * openConnection, so the ids and token end up in the query string.
     */
    public static boolean deleteMessagesFromServer(List<WizMessage> listLocal, String token) throws IOException, JSONException
    {
        String url = WizApiUrl.deleteMessagesFromServer();
        StringBuilder messageIds = new StringBuilder();
        for (WizMessage id:listLocal)
            messageIds.append(id.messageId).append(",");
        // Cuts off the trailing comma the loop left behind. For ids 5 and 9 the builder holds
        // "5,9," and the substring up to the last comma gives "5,9".
        String str = messageIds.substring(0, messageIds.lastIndexOf(","));
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("ids", str);
        String r = ConnectionUtil.doDeleteWithResponse(url, map);
        ConnectionUtil.checkResultCode(r);
        return true;
    }
    /**
     * The device token and session token go in the DELETE query string. A non-200 result code
     * throws.
     */
    public static void deletePushDeviceId(String token, String deviceToken) throws IOException, JSONException
    {
        String url = WizApiUrl.deleteAliPushDevice();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("device_token", deviceToken);
        String r = ConnectionUtil.doDeleteWithResponse(url, params);
        ConnectionUtil.checkResultCode(r);
    }
    /**
     * Removes one reminder record whose id is part of the URL. It returns true or throws.
     */
    public static boolean deleteRecord(long recordId, String token) throws IOException, JSONException
    {
        String url = WizApiUrl.getRemoveRemindRecordUrl(recordId);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        String r = ConnectionUtil.doDeleteWithResponse(url, params);
        ConnectionUtil.checkResultCode(r);
        return true;
    }
    /**
     * Removes one reminder task whose id is part of the URL. It returns true or throws.
     */
    public static boolean deleteTask(long taskId, String token) throws IOException, JSONException
    {
        String url = WizApiUrl.getRemoveRemindTaskUrl(taskId);
        Map<String,String> params = new HashMap<>();
        params.put("token", token);
        String r = ConnectionUtil.doDeleteWithResponse(url, params);
        ConnectionUtil.checkResultCode(r);
        return true;
    }
    /**
     * Reads the "result" object without calling checkResultCode. If the server answers with an
     * error and no "result", getJSONObject throws JSONException. The object is turned back into
     * text because WizCert.json2Cert takes a string.
     */
    public static WizCert downloadBizCert(String token, String bizGuid) throws IOException, JSONException
    {
        String url = WizApiUrl.getBizCertUrl(bizGuid);
        Map<String,String> params = new HashMap<>();
        params.put("token", token);
        JSONObject json = new JSONObject(ConnectionUtil.doGetWithResponse(url, params));
        json = json.getJSONObject("result");
        return WizCert.json2Cert(json.toString());
    }
    /**
     * Returns the business list response as raw text, with no result-code check.
     */
    public static String downloadBizInfos(String token) throws IOException
    {
        String url = WizApiUrl.bizList();
        Map<String,String> params = new HashMap<>();
        params.put("token", token);
        return ConnectionUtil.doGetWithResponse(url, params);
    }
    /**
     * Sends biz_guid and kb_guid with the token and returns the unchecked response text.
     */
    public static String downloadBizMembers(String token, String bizGuid, String kbGuid) throws IOException
    {
        String url = WizApiUrl.getBizMemberUrl();
        Map<String,String> params = new HashMap<>();
        params.put("token", token);
        params.put("biz_guid", bizGuid);
        params.put("kb_guid", kbGuid);
        return ConnectionUtil.doGetWithResponse(url, params);
    }
    /**
     * Checks the result code on a parsed copy but returns the original text, so the caller parses
     * it again. The two int flags are sent as decimal strings.
     */
    public static String downloadDocument(String kbGuid, String docGuid, String token, int downloadInfo, int downloadData) throws Exception
    {
        String url = WizApiUrl.getDownloadDocumentUrl(kbGuid, docGuid);
        Map<String,String> params = new HashMap<>();
        params.put("token", token);
        params.put("downloadInfo", Integer.toString(downloadInfo));
        params.put("downloadData", Integer.toString(downloadData));
        String res = ConnectionUtil.doGetWithResponse(url, params);
        //check
        JSONObject result = new JSONObject(res);
        ConnectionUtil.checkResultCode(result);
        return res;
    }
    /**
     * The whole body is collected in memory, written to a sibling temporary file, and only then
     * renamed onto destFile, so destFile is never left half written by this method. It opens its
     * own HttpURLConnection rather than going through ConnectionUtil.openConnection, so no
     * User-Agent or client query parameters are added unless the URL already carries them.
     */
    public static void downloadFileWithProgress(String url, File destFile, WizDownloadDataEvents events) throws IOException
    {
        InputStream data = null;
        HttpURLConnection conn = null;
        File tmpFile = null;
        OutputStream fos = null;
        try
        {
            // The temporary path is the destination path plus ".download.tmp"; for example, a.bin
            // becomes a.bin.download.tmp. A leftover from an earlier attempt is deleted first, and
            // the parent directory is created if needed.
            tmpFile = new File(destFile.getAbsolutePath() + ".download.tmp");

            FileUtil.deleteFileOrDirectoryQuietly(tmpFile);
            FileUtils.forceMkdir(tmpFile.getParentFile());

            conn = (HttpURLConnection)(new URL(url)).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(ConnectionUtil.CONNECT_TIMEOUT);
            // Only status 200 continues. Any other status ends in the IOException from the else
            // branch, which includes the code.
            int code = conn.getResponseCode();
            if(HttpURLConnection.HTTP_OK == code)
            {
                long dataCursor = 0;
                // getContentLength returns -1 when the server gives no length. In that case the
                // clamp below holds the reported percentage at 0 for the whole download.
                long dataLength = conn.getContentLength();
                // a json body means the server returned an error instead of the file
                String contentType = conn.getContentType();
                if ((contentType != null) && contentType.contains("json"))
                {
                    try
                    {
                        JSONObject http_result = new JSONObject(ConnectionUtil.handleConn(conn, true));
                        String externCode = http_result.optString("externCode");
                        // The code is read from "returnCode" and falls back to "return_code" when
                        // the first is missing or 0. externCode becomes the exception's message,
                        // and the exception is thrown even if the code found is 200.
                        int returnCode = http_result.optInt("returnCode", 0);
                        if (returnCode == 0)
                            returnCode = http_result.optInt("return_code");
                        throw new ReturnCodeException(externCode, returnCode);
                    } catch (JSONException error) {
                        // A body that claims to be JSON but cannot be parsed is reported as a
                        // plain IOException.
                        throw new IOException("result is json, but parse failed");
                    }
                }
                data = conn.getInputStream();
                int bufferSize = 2048;
                byte[] buffer = new byte[bufferSize];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int bytesRead;
                while ((bytesRead = data.read(buffer)) != -1)
                {
                    baos.write(buffer, 0, bytesRead);
                    if (events != null) {
                        dataCursor += bytesRead;
                        // The division is done in float and clamped to 0 to 100. For example,
                        // after 524288 bytes of a 2097152-byte body, 524288 × 100 / 2097152 gives
                        // 25. With the -1 unknown length the result is negative and reports 0.
                        int current = (int)(dataCursor * 100.00F / dataLength);
                        events.onProgress(current < 0 ? 0 : (current > 100 ? 100 : current));
                        // Both callbacks run on the calling thread once per buffer read, so a slow
                        // listener slows the download.
                        events.onDataSize(dataLength, dataCursor);
                    }
                }
                baos.close();
                data.close();

                // The bytes held in memory are replayed into the temporary file in 2 KB chunks.
                // Memory use therefore grows with the full size of the download.
                byte[] bytes = baos.toByteArray();
                data = new ByteArrayInputStream(bytes);

                fos = new FileOutputStream(tmpFile);
                int i = 0;
                while ((i = data.read(buffer)) > 0)
                {
                    fos.write(buffer, 0, i);
                }
                // File.renameTo reports failure by returning false rather than by throwing, so
                // that case is turned into an IOException with the target path.
                boolean ok = tmpFile.renameTo(destFile);
                if (!ok)
                {
                    throw new IOException("failed to rename downloaded tempFile to destFile: "
                            + destFile.getAbsolutePath());
                }
            }
            else
            {
                throw new IOException("Unexpected code " + code);
            }
        } finally {
            // Runs on both success and failure. After a successful rename the temporary path no
            // longer exists, so this only removes a partial file left by an error.
            FileUtil.deleteFileOrDirectoryQuietly(tmpFile);
            IOUtils.close(conn);
            IOUtils.closeQuietly(data);
            IOUtils.closeQuietly(fos);
        }
    }
    /**
     * Passes null events, which skips all progress arithmetic and callbacks.
     */
    public static void downloadFileWithoutProgress(String url, File destFile) throws IOException
    {
        downloadFileWithProgress(url, destFile, null);
    }
    /**
     * Builds the full query string (token, objType, objId and the client parameters) before
     * downloading. downloadFileWithProgress uses the URL exactly as given and adds nothing to it.
     */
    public static void downloadObjData(String kbGuid, String docGuid, String token, String toType, String toID, File file, WizKSXmlRpcServer.WizDownloadDataEvents progress) throws Exception
    {
        String url = WizApiUrl.getDownloadObjectUrl(kbGuid, docGuid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("objType", toType);
        params.put("objId", toID);
        String urlWithParams = ConnectionUtil.processUrlBeforeRequest(url, params);
        downloadFileWithProgress(urlWithParams, file, progress);
    }
    /**
     * userRole and needAdminPermit are sent as text, for example "2" and "true". It returns the
     * group_invite_code field of the checked response.
     */
    public static String generateInviteCode(String token, String kbGuid, int userRole, boolean needAdminPermit) throws IOException,
            JSONException
    {
        String url = WizApiUrl.getGenerateInviteCodeUrl();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("kb_guid", kbGuid);
        params.put("user_role", String.valueOf(userRole));
        params.put("need_admin_permit", String.valueOf(needAdminPermit));
        JSONObject result = new JSONObject(ConnectionUtil.doPostWithReponse(url, params));
        ConnectionUtil.checkResultCode(result);
        return result.getString("group_invite_code");
    }
    /**
     * Keys each parsed info version by its kbGuid. If the array lists a kbGuid twice, the later
     * entry replaces the earlier one.
     */
    public static Map<String, WizKbInfoVersion> getAllKbInfoVersions(String token) throws IOException, JSONException
    {
        String url = WizApiUrl.getAllKbInfos();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        JSONObject r = new JSONObject(ConnectionUtil.doGetWithResponse(url, params));
        ConnectionUtil.checkResultCode(r);
        JSONArray array = r.getJSONArray("result");
        Map<String, WizKbInfoVersion> map = new HashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            WizKbInfoVersion dataItem = JsonUtil.parseKbInfoVersion(json);
            map.put(json.getString("kbGuid"), dataItem);
        }
        return map;
    }
    /**
     * Builds a two-level map: the outer key is kbGuid and the inner key is the key-value's key.
     * Within one knowledge base a repeated key keeps the last parsed item, and a knowledge base
     * with an empty versions array maps to an empty inner map.
     */
    public static Map<String, Map<String, WizObject.WizKeyValue>> getAllKeyValueVersions(String token) throws IOException, JSONException
    {
        String url = WizApiUrl.getAllKeyValueVersions();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        JSONObject r = new JSONObject(ConnectionUtil.doGetWithResponse(url, params));
        ConnectionUtil.checkResultCode(r);
        JSONArray array = r.getJSONArray("result");
        Map<String, Map<String, WizObject.WizKeyValue>> resultMap = new HashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject resultItem = array.getJSONObject(i);
            String kbGuid = resultItem.getString("kbGuid");
            JSONArray versions = resultItem.getJSONArray("versions");
            Map<String, WizObject.WizKeyValue> map = new HashMap<>();
            for (int n = 0; n < versions.length(); n++) {
                JSONObject json = versions.getJSONObject(n);
                WizObject.WizKeyValue dataItem = JsonUtil.parseKeyValue(json);
                map.put(dataItem.key, dataItem);
            }
            resultMap.put(kbGuid, map);
        }
        return resultMap;
    }
    /**
     * Sends the app language from WizMisc.getLanguage. It checks the result code but returns the
     * unparsed text.
     */
    public static String getAllMedals(String token) throws IOException, JSONException
    {
        String url = WizApiUrl.getAllMedalsUrl();
        Map<String,String> params = new HashMap<>();
        params.put("language_type", WizMisc.getLanguage());
        params.put("token", token);
        params.put("client_type", "android");
        String str = ConnectionUtil.doGetWithResponse(url, params);
        JSONObject res = new JSONObject(str);
        ConnectionUtil.checkResultCode(res);
        return str;
    }
    /**
     * Needs no token: only the language and client type are sent, and the checked raw text is
     * returned.
     */
    public static String getAllTemplates() throws IOException, JSONException
    {
        String url = WizApiUrl.getAllTemplatesUrl();
        Map<String,String> params = new HashMap<>();
        params.put("language_type", WizMisc.getLanguage());
        params.put("client_type", "android");
        String str = ConnectionUtil.doGetWithResponse(url, params);
        JSONObject result = new JSONObject(str);
        ConnectionUtil.checkResultCode(result);
        return str;
    }
    /**
     * version and count go in the query string. Each element of "result" is parsed by JsonUtil in
     * the order the server sends, and an empty array gives an empty list.
     */
    public static ArrayList<WizAttachment> getAttachmentListByVersion(String token, String kbGuid, long version, int count) throws Exception
    {
        String url = WizApiUrl.getAttachmentList(kbGuid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("version", String.valueOf(version));
        params.put("count", String.valueOf(count));
        String res = ConnectionUtil.doGetWithResponse(url, params);
        JSONObject job = new JSONObject(res);
        ConnectionUtil.checkResultCode(job);
        JSONArray array = job.getJSONArray("result");
        ArrayList<WizAttachment> attachments = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject each = array.getJSONObject(i);
            WizAttachment attachment = JsonUtil.parseAttachment(each);
            attachments.add(attachment);
        }
        return attachments;
    }
    /**
     * Drains the stream to its end in 1 KB reads and closes it before returning, so the caller's
     * stream cannot be read again.
     */
    private static byte[] getBytesFromStream(InputStream inputStream) throws IOException
    {
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int bytesRead;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while ((bytesRead = inputStream.read(buffer)) != -1)
            baos.write(buffer, 0, bytesRead);
        baos.close();
        inputStream.close();
        return baos.toByteArray();
    }
    /**
     * Returns null without contacting the server when WizApiUrl gives no comment URL. The
     * response's result code is not checked, and a body without comment_count throws
     * JSONException.
     */
    public static Integer getCommentCount(String token, String kbGuid, String docGuid) throws Exception
    {
        String url = WizApiUrl.getCommentCountUrl(kbGuid, docGuid);
        if(url == null)
            return null;
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        JSONObject res = new JSONObject(ConnectionUtil.doGetWithResponse(url, params));
        return res.getInt("comment_count");
    }
    /**
     * Same paging shape as getDocumentListByVersion: version and count are query parameters, and
     * each result element is parsed by JsonUtil.parseDeleted.
     */
    public static ArrayList<WizDeletedGUID> getDeletedListByVersion(String token, String kbGuid, long version, int count) throws Exception {
        String url = WizApiUrl.getDeletedList(kbGuid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("version", String.valueOf(version));
        params.put("count", String.valueOf(count));
        JSONObject r = new JSONObject(ConnectionUtil.doGetWithResponse(url, params));
        ConnectionUtil.checkResultCode(r);

        JSONArray array = r.getJSONArray("result");
        ArrayList<WizObject.WizDeletedGUID> list = new ArrayList<WizObject.WizDeletedGUID>();
        for (int n = 0; n < array.length(); n++) {
            JSONObject json = array.getJSONObject(n);
            WizObject.WizDeletedGUID item = JsonUtil.parseDeleted(json);
            list.add(item);
        }
        return list;
    }
    /**
     * obj_id joins the two GUIDs with a slash through getObjId. The response is returned
     * unchecked.
     */
    public static String getDocumentEditStatus(String kbGuid, String docGuid, String token) throws IOException
    {
        String url = WizApiUrl.getCheckDocumentEditStatusURL();
        Map<String,String> params = new HashMap<>();
        params.put("obj_id", getObjId(kbGuid, docGuid));
        params.put("token", token);
        return ConnectionUtil.doGetWithResponse(url, params);
    }
    /**
     * kbGuid is used both to build the URL and as a kb_guid query parameter. The raw response is
     * returned.
     */
    public static String getDocumentFavorStatus(String kbGuid, String token, String docGuid) throws Exception
    {
        String url = WizApiUrl.getDocumentFavoriteUsersAndStatusUrl(kbGuid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("kb_guid", kbGuid);
        params.put("document_guid", docGuid);
        return ConnectionUtil.doGetWithResponse(url, params);
    }
    /**
     * Pages by position: start and count are query parameters, and the result array is parsed in
     * server order.
     */
    public static ArrayList<WizObject.WizDocument> getDocumentListByCategory(String token, String kbGuid, String cate, int start, int count) throws Exception
    {
        String url = WizApiUrl.getDocumentListByCategory(kbGuid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("category", cate);
        params.put("start", String.valueOf(start));
        params.put("count", String.valueOf(count));
        JSONObject r = new JSONObject(ConnectionUtil.doGetWithResponse(url, params));
        ConnectionUtil.checkResultCode(r);

        JSONArray array = r.getJSONArray("result");
        ArrayList<WizObject.WizDocument> list = new ArrayList<>();
        for (int n = 0; n < array.length(); n++) {
            JSONObject obj = array.getJSONObject(n);
            WizObject.WizDocument item = JsonUtil.parseDocument(obj);
            list.add(item);
        }
        return list;
    }
    /**
     * The GUIDs travel as a JSON array in the POST body, for example ["g1","g2"]. The token goes
     * into the query string because doPostJson passes its map to openConnection. An empty list
     * sends "[]".
     */
    public static ArrayList<WizDocument> getDocumentListByGuids(String token, String kbGuid, ArrayList<String> guids) throws Exception
    {
        String url = WizApiUrl.getDocumentListByGuids(kbGuid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        JSONArray req = new JSONArray();
        for (String guid:guids)
            req.put(guid);
        JSONObject r = new JSONObject(ConnectionUtil.doPostJson(url, req, params));
        ConnectionUtil.checkResultCode(r);
        JSONArray array = r.getJSONArray("result");
        ArrayList<WizDocument> list = new ArrayList<>();
        for (int n = 0; n < array.length(); n++) {
            JSONObject obj = array.getJSONObject(n);
            WizDocument item = JsonUtil.parseDocument(obj);
            list.add(item);
        }
        return list;
    }
    /**
     * Fetches up to count documents using version as the query position. Each element is parsed by
     * JsonUtil.parseDocument.
     */
    public static ArrayList<WizDocument> getDocumentListByVersion(String token, String kbGuid, long version, int count) throws Exception
    {
        String url = WizApiUrl.getDocumentListByVersion(kbGuid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("version", String.valueOf(version));
        params.put("count", String.valueOf(count));
        JSONObject r = new JSONObject(ConnectionUtil.doGetWithResponse(url, params));
        ConnectionUtil.checkResultCode(r);

        JSONArray array = r.getJSONArray("result");
        ArrayList<WizDocument> list = new ArrayList<WizDocument>();
        for (int n = 0; n < array.length(); n++) {
            JSONObject json = array.getJSONObject(n);
            WizDocument item = JsonUtil.parseDocument(json);
            list.add(item);
        }
        return list;
    }
    /**
     * Sends only custom_id, with no token. It is the same id url2Wiz can send, so a clipping
     * request can be looked up afterwards.
     */
    public static String getGatherStatus(String customId) throws Exception
    {
        String url = WizApiUrl.getGatherStatusUrl();
        Map<String, String> params = new HashMap<>();
        params.put("custom_id", customId);
        return ConnectionUtil.doGetWithResponse(url, params);
    }
    /**
     * Builds WizGroupKb objects field by field from the result array. Every field except bizName
     * and bizGuid is required, and a missing one throws JSONException.
     */
    public static ArrayList<WizKb> getGroupList(String token) throws IOException, JSONException
    {
        String url = WizApiUrl.groupList();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("kbType", "group");
        JSONObject r = new JSONObject(ConnectionUtil.doGetWithResponse(url, params));
        ConnectionUtil.checkResultCode(r);
        JSONArray array = r.getJSONArray("result");
        ArrayList<WizKb> list = new ArrayList<WizObject.WizKb>();
        for (int n = 0; n < array.length(); n++) {
            JSONObject json = array.getJSONObject(n);
            WizKb kbInfo = new WizGroupKb();
            kbInfo.name = json.getString("name");
            // bizName and bizGuid are optional. A missing key throws here and is swallowed,
            // leaving the field at its default, and the literal text "null" is stored as an empty
            // string. If bizName exists but bizGuid does not, bizName keeps its value.
            try {
                kbInfo.bizName = json.getString("bizName");
                kbInfo.bizName = TextUtils.equals(kbInfo.bizName, "null") ? "" : kbInfo.bizName;
                kbInfo.bizGuid = json.getString("bizGuid");
                kbInfo.bizGuid = TextUtils.equals(kbInfo.bizGuid, "null") ? "" : kbInfo.bizGuid;
            } catch (Exception e) {
            }
            kbInfo.kbGuid = json.getString("kbGuid");
            kbInfo.mywizEmail = json.getString("myWizEmail");
            // userGroup arrives as a string and is parsed as an int, so non-numeric text throws
            // NumberFormatException. isEncrypt is stored as 1 for true and 0 for false.
            kbInfo.userRole = Integer.parseInt(json.getString("userGroup"));
            kbInfo.encrypt = json.getBoolean("isEncrypt") ? 1 : 0;
            kbInfo.offlineRead = json.getInt("offlineRead");
            kbInfo.kbServer = json.getString("kbServer");
            list.add(kbInfo);
        }
        return list;
    }
    /**
     * Reads the whole body before disconnecting. The returned ByteArrayInputStream therefore stays
     * usable after the connection is closed. A non-200 status leaves bytes null and raises an
     * IOException with the code.
     */
    public static InputStream getInputStreamFromServer(String url) throws IOException
    {
        byte[] bytes = null;
        HttpURLConnection conn = ConnectionUtil.openConnection(url, null);
        InputStream inputStream = null;
        try {
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(ConnectionUtil.CONNECT_TIMEOUT);
            int code = conn.getResponseCode();
            if(HttpURLConnection.HTTP_OK == code)
                bytes = getBytesFromStream(conn.getInputStream());
            if(bytes == null)
                throw new IOException("Unexpected code " + code);
            inputStream = new ByteArrayInputStream(bytes);
        } finally {
            conn.disconnect();
        }
        return inputStream;
    }
    /**
     * Returns the invite code response for kb_guid as raw, unchecked text.
     */
    public static String getInviteCode(String token, String kbGuid) throws IOException
    {
        String url = WizApiUrl.getInviteCodeUrl();
        Map<String,String> params = new HashMap<>();
        params.put("token", token);
        params.put("kb_guid", kbGuid);
        return ConnectionUtil.doGetWithResponse(url, params);
    }
    /**
     * Calls the same URL as getKbVersion but turns the result object into full knowledge base
     * info.
     */
    public static WizObject.WizKbInfo getKbInfo(String token, String kbGuid) throws Exception
    {
        String url = WizApiUrl.getKbInfo(kbGuid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        JSONObject r = new JSONObject(ConnectionUtil.doGetWithResponse(url, params));
        ConnectionUtil.checkResultCode(r);

        JSONObject result = r.getJSONObject("result");
        return JsonUtil.parseKbInfo(result);
    }
    /**
     * Calls the same URL as getKbInfo but parses only the version data from the result.
     */
    public static WizKbVersion getKbVersion(String token, String kbGuid) throws Exception
    {
        String url = WizApiUrl.getKbInfo(kbGuid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        JSONObject r = new JSONObject(ConnectionUtil.doGetWithResponse(url, params));
        ConnectionUtil.checkResultCode(r);

        JSONObject result = r.getJSONObject("result");
        return JsonUtil.parseKbVersion(result);
    }
    /**
     * serverUrl picks the host through WizApiUrl. The result field is a bare number, read with
     * getLong, which throws if it is absent.
     */
    public static long getKeyValueVersion(String token, String serverUrl, String kbGuid, String key) throws Exception {
        String url = WizApiUrl.getKeyValueVersion(serverUrl, kbGuid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("key", key);
        JSONObject r = new JSONObject(ConnectionUtil.doGetWithResponse(url, params));
        ConnectionUtil.checkResultCode(r);

        return r.getLong("result");
    }
    /**
     * Does not check the result code. optLong gives 0 when "result" is missing or not a number, so
     * 0 also stands for an error response.
     */
    public static Long getMessageMaxVersionFromServer(String userGuid) throws IOException, JSONException
    {
        String url = WizApiUrl.getMessageVersionUrl();
        Map<String,String> params = new HashMap<>();
        params.put("user_guid", userGuid);
        String result = ConnectionUtil.doGetWithResponse(url, params);
        JSONObject json = new JSONObject(result);
        return json.optLong("result");
    }
    /**
     * Always identifies itself as the normal Android program with API version 10 and the given
     * client version. The response is checked and returned as text.
     */
    public static String getMessagesFromServer(String token, long version, int pageSize, String versionName) throws IOException, JSONException
    {
        String url = WizApiUrl.getMessagesFromServer();
        Map<String,String> params = new HashMap<>();
        params.put("token", token);
        params.put("version", Long.toString(version));
        params.put("page_size", Integer.toString(pageSize));
        params.put("client_type", "android");
        params.put("client_version", versionName);
        params.put("program_type", "normal");
        params.put("api_version", Integer.toString(10));
        String str = ConnectionUtil.doGetWithResponse(url, params);
        JSONObject res = new JSONObject(str);
        ConnectionUtil.checkResultCode(res);
        return str;
    }
    /**
     * Joins the GUIDs with a slash; for example, kb "a1" and document "b2" give "a1/b2".
     */
    private static String getObjId(String kbGuid, String docGuid)
    {
        return kbGuid + "/" + docGuid;
    }
    /**
     * Each result element becomes a WizParam through WizParam.fromJson. An empty array returns an
     * empty list.
     */
    public static ArrayList<WizParam> getParamList(String token, String kbGuid, long version, int count) throws Exception
    {
        String url = WizApiUrl.getParams(kbGuid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("version", String.valueOf(version));
        params.put("count", String.valueOf(count));
        String res = ConnectionUtil.doGetWithResponse(url, params);
        JSONObject job = new JSONObject(res);
        ConnectionUtil.checkResultCode(job);
        JSONArray array = job.getJSONArray("result");
        ArrayList<WizParam> params1 = new ArrayList<WizParam>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject each = array.getJSONObject(i);
            WizParam param = WizParam.fromJson(each);
            params1.add(param);
        }
        return params1;
    }
    /**
     * itemKey names one extra query parameter. If it equals one of the fixed names such as token,
     * its value replaces the one put before it.
     */
    public static String getPayParams(String payType, String wizProductId, String buyLicenseCount, String itemValue, String itemKey, String token, String clientType) throws IOException
    {
        String url = WizApiUrl.getPayParams();
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("pay_type", payType);
        params.put("client_type", clientType);
        params.put("product_type", wizProductId);
        params.put("pay_count", buyLicenseCount);
        params.put(itemKey, itemValue);
        return ConnectionUtil.doGetWithResponse(url, params);
    }
    /**
     * Sends the push token and password with the device type. It checks the result code and
     * returns the raw text.
     */
    public static String getPushDevices(String serverUrl, String token, String pushToken, String password) throws IOException, JSONException
    {
        String url = WizApiUrl.getAliPushDeviceList();
        Map<String,String> params = new HashMap<>();
        params.put("token", token);
        params.put("device_type", "android");
        params.put("device_token", pushToken);
        params.put("password", password);
        params.put("hint", "android");
        String str = ConnectionUtil.doGetWithResponse(url, params);
        JSONObject res = new JSONObject(str);
        ConnectionUtil.checkResultCode(res);
        return str;
    }
    /**
     * Returns the reminder record list as raw text, with no result-code check.
     */
    public static String getRemindRecords(String token) throws IOException
    {
        String url = WizApiUrl.getRemindRecordsUrl();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        return ConnectionUtil.doGetWithResponse(url, params);
    }
    /**
     * Like getRemindRecords but for tasks, and it checks the result code before returning the
     * text.
     */
    public static String getRemindTasks(String token) throws IOException, JSONException
    {
        String url = WizApiUrl.getRemindTasksUrl();
        Map<String,String> params = new HashMap<>();
        params.put("token", token);
        String str = ConnectionUtil.doGetWithResponse(url, params);
        JSONObject res = new JSONObject(str);
        ConnectionUtil.checkResultCode(res);
        return str;
    }
    /**
     * Copies the pairs into a map, so a repeated name keeps its last value. It then dispatches on
     * the exact, case-sensitive method name; any other value, including null, falls through to
     * GET. Every branch fetches and returns the response body.
     */
    public static String sendRequest(String url, String method, List<org.apache.http.message.BasicNameValuePair> params) throws IOException
    {
        Map<String,String> map = new HashMap<>();
        for (org.apache.http.message.BasicNameValuePair p : params) {
            map.put(p.getName(), p.getValue());
        }
        if ("POST".equals(method)) {
            return ConnectionUtil.doPost(url, map, true);
        } else if ("PUT".equals(method)) {
            return ConnectionUtil.doPut(url, map, true);
        } else if ("DELETE".equals(method)) {
            return ConnectionUtil.doDelete(url, map, true);
        }
        return ConnectionUtil.doGet(url, map, true);
    }
    /**
     * Sends a GET with only the client query parameters and returns the raw body.
     */
    public static String getResult(String url) throws IOException
    {
        Map<String,String> params = new HashMap<>();
        return ConnectionUtil.doGetWithResponse(url, params);
    }
    /**
     * The search text goes in the "ss" parameter, and kb_guid limits the search to one knowledge
     * base. The checked text is returned.
     */
    public static String getSearchResult(String searchContent, String token, String filterKbGuid) throws IOException, JSONException
    {
        String url = WizApiUrl.getSearchDocuments();
        Map<String,String> params = new HashMap<>();
        params.put("ss", searchContent);
        params.put("token", token);
        params.put("kb_guid", filterKbGuid);
        String str = ConnectionUtil.doGetWithResponse(url, params);
        JSONObject res = new JSONObject(str);
        ConnectionUtil.checkResultCode(res);
        return str;
    }
    /**
     * Parses tags by hand. A parentTagGuid of "null" becomes an empty string, so root tags have ""
     * as parent, and description is always set to "".
     */
    public static ArrayList<WizTag> getTagList(String token, String kbGuid, long version, int count) throws Exception
    {
        String url = WizApiUrl.getTagList(kbGuid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("version", String.valueOf(version));
        params.put("count", String.valueOf(count));
        String res = ConnectionUtil.doGetWithResponse(url, params);
        JSONObject job = new JSONObject(res);
        ConnectionUtil.checkResultCode(job);
        JSONArray array = job.getJSONArray("result");
        ArrayList<WizTag> tags = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            WizTag tag = new WizTag();
            JSONObject each = array.getJSONObject(i);
            tag.guid = each.getString("tagGuid");
            tag.name = each.getString("name");
            tag.parentGuid = each.getString("parentTagGuid");
            tag.parentGuid = TextUtils.equals("null", tag.parentGuid) ? "" : tag.parentGuid;
            tag.description = "";
            tag.version = each.getLong("version");
            // "modified" holds epoch milliseconds, which are turned into the SQL date-time text
            // used by the local model.
            tag.dateModified = TimeUtil.getSQLDateTimeString(new Date(each.getLong("modified")));
            tags.add(tag);
        }
        return tags;
    }
    /**
     * Posts the credentials as JSON and returns result.token. A failed login throws from
     * checkResultCode before the token is read.
     */
    public static String getTokenFromServer(String userId, String password) throws JSONException, IOException
    {
        String url = WizApiUrl.getTokenFromServerUrl();
        JSONObject params = new JSONObject();
        params.put("userId", userId);
        params.put("password", password);
        JSONObject json = new JSONObject(ConnectionUtil.doPostJson(url, params, null));
        ConnectionUtil.checkResultCode(json);
        JSONObject result = json.getJSONObject("result");
        return result.getString("token");
    }
    /**
     * The result object is turned back into text for WizCert.json2Cert after the result code
     * passes.
     */
    public static WizCert getUserCert(String token) throws IOException, JSONException
    {
        String url = WizApiUrl.userCert();
        Map<String,String> params = new HashMap<>();
        params.put("token", token);
        JSONObject json = new JSONObject(ConnectionUtil.doGetWithResponse(url, params));
        ConnectionUtil.checkResultCode(json);
        return WizCert.json2Cert(json.getJSONObject("result").toString());
    }
    /**
     * Returns the medal-related user info as raw, unchecked text.
     */
    public static String getUserMedalInfo(String token) throws IOException
    {
        String url = WizApiUrl.getUserInfoAboutMedal();
        Map<String,String> params = new HashMap<>();
        params.put("token", token);
        return ConnectionUtil.doGetWithResponse(url, params);
    }
    /**
     * Sends the language with the token and checks the result code before returning the text.
     */
    public static String getUserMedals(String token) throws IOException, JSONException
    {
        String url = WizApiUrl.getUserMedalsUrl();
        Map<String,String> params = new HashMap<>();
        params.put("language_type", WizMisc.getLanguage());
        params.put("token", token);
        String str = ConnectionUtil.doGetWithResponse(url, params);
        JSONObject res = new JSONObject(str);
        ConnectionUtil.checkResultCode(res);
        return str;
    }
    /**
     * with_sns is always "true". The response text is returned without a check.
     */
    public static String getUserSnsInfo(String token, String clientType, String apiVersion) throws IOException
    {
        String url = WizApiUrl.getUserInfoAboutSns();
        Map<String,String> params = new HashMap<>();
        params.put("token", token);
        params.put("client_type", clientType);
        params.put("api_version", apiVersion);
        params.put("with_sns", "true");
        return ConnectionUtil.doGetWithResponse(url, params);
    }
    /**
     * Reads one key for one knowledge base on the given server. The result object is parsed by
     * JsonUtil.parseKeyValue after the code check.
     */
    public static WizObject.WizKeyValue getValueByKey(String token, String key, String serverUrl, String kbGuid) throws Exception
    {
        String url = WizApiUrl.getKeyValueUrl(serverUrl, kbGuid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("key", key);
        JSONObject r = new JSONObject(ConnectionUtil.doGetWithResponse(url, params));
        ConnectionUtil.checkResultCode(r);

        JSONObject result = r.getJSONObject("result");
        return JsonUtil.parseKeyValue(result);
    }
    /**
     * Adding and removing a favorite both use GET; only the URL changes with the delete flag. It
     * returns true or throws.
     */
    public static boolean handleDocumentFavorStatus(String kbGuid, boolean delete, String token, String docGuid) throws Exception
    {
        String url;
        if (delete)
            url = WizApiUrl.getDeleteFavorFromDocumentUrl(kbGuid);
        else
            url = WizApiUrl.getAddFavorToDocumentUrl(kbGuid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("kb_guid", kbGuid);
        params.put("document_guid", docGuid);

        String r = ConnectionUtil.doGetWithResponse(url, params);
        ConnectionUtil.checkResultCode(r);
        return true;
    }
    /**
     * Checks the result code and returns the same text, so a valid token returns normally and an
     * expired one throws.
     */
    public static String keepAlive(String token) throws IOException,
            JSONException
    {
        String url = WizApiUrl.keepAlive();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        String r = ConnectionUtil.doGetWithResponse(url, params);
        ConnectionUtil.checkResultCode(r);
        return r;
    }
    /**
     * Posts the credentials as JSON and copies the result into a new WizUserInfo. Every field read
     * with getString or getInt is required, and a missing one throws JSONException.
     */
    public static WizUserInfo login(String userId, String password, String serverUrl) throws IOException, JSONException
    {
        String url = WizApiUrl.login(serverUrl);
        JSONObject params = new JSONObject();
        params.put("userId", userId);
        params.put("password", password);
        JSONObject response = new JSONObject(ConnectionUtil.doPostJson(url, params, null));
        ConnectionUtil.checkResultCode(response);

        JSONObject result = response.getJSONObject("result");
        WizUserInfo ui = new WizUserInfo();
        ui.token = result.getString("token");
        ui.personalKbGuid = result.getString("kbGuid");
        ui.userLevel = result.getString("userLevel");
        ui.userLevelName = result.getString("userLevelName");
        ui.userPoints = result.getString("userPoints");
        ui.inviteCode = result.getString("inviteCode");
        ui.userType = result.getString("userType");
        ui.mywizEmail = result.getString("mywizEmail");

        // vipDate is epoch milliseconds, formatted as a yyyy-MM-dd date string.
        try
        {
            long time = result.getLong("vipDate");
            ui.vipDate = TimeUtil.getSQLDateTimeString(new Date(time), "yyyy-MM-dd");
        } catch (Exception err) {
            // vipDate is left unset when it cannot be read
        }
        ui.uploadSizeLimit = result.getInt("uploadSizeLimit");
        ui.syncType = result.getString("syncType");
        ui.kbServerUrl = result.getString("kbServer");
        ui.kbXmlRpcServerUrl = result.getString("kbXmlRpcServer");
        ui.emailVerified = result.getString("emailVerify");
        ui.mobileVerified = result.getString("mobileVerify");

        JSONObject user = result.getJSONObject("user");
        // email and mobile are optional in the user object; when absent, the field keeps its
        // default.
        try
        {
            ui.email = user.getString("email");
        }
        catch (Exception ignored)
        {
        }
        try
        {
            ui.mobile = user.getString("mobile");
        }
        catch (Exception ignored)
        {

        }
        // displayName fills both nickName and displayName. "created" is epoch milliseconds
        // converted to SQL date-time text.
        ui.nickName = user.getString("displayName");
        ui.userGuid = user.getString("userGuid");
        ui.displayName = user.getString("displayName");
        ui.dateCreated = TimeUtil.getSQLDateTimeString(new Date(user.getLong("created")));
        return ui;
    }
    /**
     * Same request as bindQQ without a token. The raw response is returned unchecked.
     */
    public static String loginByQQ(String openId, String nickName, String avatarUrl, String unionId) throws IOException
    {
        String url = WizApiUrl.getAuthQQUrl();
        Map<String,String> params = new HashMap<>();
        params.put("openId", openId);
        params.put("type", "qq");
        params.put("nickName", nickName);
        params.put("avatarUrl", avatarUrl);
        params.put("unionId", unionId);
        params.put("client_type", "android");
        return ConnectionUtil.doPostWithReponse(url, params);
    }
    /**
     * Same URL as bindSns but without a token. The raw response is returned unchecked.
     */
    public static String loginBySns(String snsAuthCode, String snsType, String clientType) throws IOException
    {
        String url = WizApiUrl.getBindSnsUrl();
        Map<String,String> params = new HashMap<>();
        params.put("code", snsAuthCode);
        params.put("type", snsType);
        params.put("client_type", clientType);
        return ConnectionUtil.doPostWithReponse(url, params);
    }
    /**
     * An empty list returns true without sending any request. Otherwise the ids are joined with
     * commas and posted with status 1.
     */
    public static boolean markMessageRead(List<WizMessage> listLocal, String token) throws IOException, JSONException
    {
        String url = WizApiUrl.changeServerMessageStatus();
        if (listLocal.isEmpty())
            return true;
        StringBuilder messageIds = new StringBuilder();
        for (WizMessage id:listLocal)
            messageIds.append(id.messageId).append(",");
        String str = messageIds.substring(0, messageIds.lastIndexOf(","));
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("ids", str);
        map.put("status", Integer.toString(1));
        String r = ConnectionUtil.doPostWithReponse(url, map);
        ConnectionUtil.checkResultCode(r);
        return true;
    }
    /**
     * For AutoCreate the user_id and password are left out. Every other sign-up type sends them
     * with the state value.
     */
    public static String openIdSignUp(SignUpType signUpType, String state, String userId, String password, SnsType snsType) throws IOException
    {
        String url = WizApiUrl.getWeChatSignUpUrl();
        Map<String,String> params = new HashMap<>();
        params.put("type", signUpType.getSignUpType());
        params.put("client_type", "android");
        params.put("st", snsType.getSnsType());
        params.put("userLanguage", WizMisc.getLanguage());
        params.put("state", state);
        if(signUpType != SignUpType.AutoCreate)
        {
            params.put("user_id", userId);
            params.put("password", password);
        }
        return ConnectionUtil.doPostWithReponse(url, params);
    }
    /**
     * Each deleted item becomes an object with deletedGuid, type and created, and the array is
     * posted as JSON. The token goes into the query string.
     */
    public static void postDeletedList(String token, String kbGuid, List<WizDeletedGUID> list) throws Exception
    {
        String url = WizApiUrl.postDeletedList(kbGuid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        JSONArray array = new JSONArray();
        for (WizDeletedGUID delGuid : list) {
            JSONObject obj = new JSONObject();
            obj.put("deletedGuid", delGuid.guid);
            obj.put("type", delGuid.type);
            obj.put("created", delGuid.dateDeleted);
            array.put(obj);
        }
        String r = ConnectionUtil.doPostJson(url, array, params);
        ConnectionUtil.checkResultCode(r);
    }
    /**
     * Each tag becomes an object with tagGuid, parentTagGuid, name and modified; description and
     * version are not sent. The array is posted as JSON.
     */
    public static void postTagList(String token, String kbGuid, List<WizTag> list) throws Exception
    {
        String url = WizApiUrl.postTagList(kbGuid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        JSONArray array = new JSONArray();
        for (WizTag tag : list) {
            JSONObject obj = new JSONObject();
            obj.put("tagGuid", tag.guid);
            obj.put("parentTagGuid", tag.parentGuid);
            obj.put("name", tag.name);
            obj.put("modified", tag.dateModified);
            array.put(obj);
        }
        String r = ConnectionUtil.doPostJson(url, array, params);
        ConnectionUtil.checkResultCode(r);
    }
    /**
     * Returns the share status for one document as raw, unchecked text.
     */
    public static String queryShareDocumentStatus(String token, String kbGuid, String docGuid) throws IOException
    {
        String url = WizApiUrl.queryShareStatus();
        Map<String,String> params = new HashMap<>();
        params.put("token", token);
        params.put("kb_guid", kbGuid);
        params.put("document_guid", docGuid);
        return ConnectionUtil.doGetWithResponse(url, params);
    }
    /**
     * Returns true only when the body is exactly the JSON string literal "success", including its
     * double quotes. Any other text, even success without quotes, gives false.
     */
    public static boolean reportDcoumentEditedStatus(String kbGuid, String docGuid, String userId, String token) throws IOException
    {
        String url = WizApiUrl.getReportDocumentEditedURL();
        Map<String,String> params = new HashMap<>();
        params.put("obj_id", getObjId(kbGuid, docGuid));
        params.put("token", token);
        params.put("user_id", userId);
        String result = ConnectionUtil.doGetWithResponse(url, params);
        return "\"success\"".equals(result);
    }
    /**
     * Uses the same success test as reportDcoumentEditedStatus, but calls the URL for an edit in
     * progress.
     */
    public static boolean reportDocumentEditingStatus(String kbGuid, String docGuid, String userId, String token) throws IOException
    {
        String url = WizApiUrl.getReportDocumentEditingURL();
        Map<String,String> params = new HashMap<>();
        params.put("obj_id", getObjId(kbGuid, docGuid));
        params.put("token", token);
        params.put("user_id", userId);
        String result = ConnectionUtil.doGetWithResponse(url, params);
        return "\"success\"".equals(result);
    }
    /**
     * cc is sent as "true" or "false"; remind is sent as reply_to and remark as note. The response
     * text is returned without a check.
     */
    public static String sendEmailAction(String kbGuid, String docGuid, String token, String to, String title, boolean cc, String remind, String remark) throws Exception
    {
        String url = WizApiUrl.getMailShareUrl(kbGuid);
        Map<String, String> params = new HashMap<>();
        params.put("api_version", Integer.toString(10));
        params.put("kb_guid", kbGuid);
        params.put("document_guid", docGuid);
        params.put("token", token);
        params.put("mail_to", to);
        params.put("subject", title);
        params.put("cc_to_self", String.valueOf(cc));
        params.put("reply_to", remind);
        params.put("note", remark);
        return ConnectionUtil.doPostWithReponse(url, params);
    }
    /**
     * Sends a raw Map and discards the body. A non-200 status still throws, because handleConn
     * reads the status before it checks fetchResponse. For a versionName v the subject becomes
     * "Android Feedback(v)".
     */
    public static void sendFeedback(String content, String email, String versionName) throws IOException
    {
        String url = WizApiUrl.getFeedbackApiUrl();
        Map params = new HashMap();
        params.put("platform", "android");
        params.put("content", content);
        params.put("mail_reply", email);
        params.put("subject", "Android Feedback(" + versionName + ")");
        ConnectionUtil.doPostWithoutResponse(url, params);
    }
    /**
     * The key and value travel as a JSON PUT body, and the token travels in the query string. It
     * returns the number in "result" after the code check.
     */
    public static long setKeyValue(String token, String key, String value, String serverUrl, String kbGuid) throws Exception
    {
        String url = WizApiUrl.getKeyValueUrl(serverUrl, kbGuid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        JSONObject req = new JSONObject();
        req.put("key", key);
        req.put("value", value);

        String r = ConnectionUtil.doPutJson(url, req, params);
        JSONObject res = new JSONObject(r);
        ConnectionUtil.checkResultCode(res);

        return res.getLong("result");
    }
    /**
     * A value of -1 for shareDays or readCount means that limit is not sent. An empty or null
     * password is also left out.
     */
    public static String shareExistDocument(String docGuid, int shareDays, int readCount, String password, String token) throws IOException
    {
        String url = WizApiUrl.shareExistDocument(docGuid);
        Map<String,String> params = new HashMap<>();
        params.put("token", token);
        if(shareDays != -1)
        {
            // The expiry is now plus shareDays calendar days in the default zone. For example, 7
            // gives the same clock time seven days later, written as ISO 8601 with milliseconds.
            DateTime dateTime = new DateTime();
            DateTime after = dateTime.plusDays(shareDays);
            Date afterDate = after.toDate();
            params.put("expiredAt", TimeUtil.toIso8601StringWithMilliseconds(afterDate));
        }
        if(readCount != -1)
            params.put("readCountLimit", Integer.toString(readCount));

        if(!TextUtils.isEmpty(password))
            params.put("password", password);
        return ConnectionUtil.doPutWithReponse(url, params);
    }
    /**
     * Takes the same limit options as shareExistDocument, but POSTs the knowledge base and
     * document GUIDs to create a new share.
     */
    public static String shareNewDocument(int shareDays, int readCount, String password, String token, String kbGuid, String documentGuid) throws IOException
    {
        String url = WizApiUrl.shareNewDocument();
        Map<String,String> params = new HashMap<>();
        params.put("token", token);
        params.put("kbGuid", kbGuid);
        params.put("documentGuid", documentGuid);
        if(shareDays != -1)
        {
            DateTime dateTime = new DateTime();
            DateTime after = dateTime.plusDays(shareDays);
            Date afterDate = after.toDate();
            params.put("expiredAt", TimeUtil.toIso8601StringWithMilliseconds(afterDate));
        }
        if(readCount != -1)
            params.put("readCountLimit", Integer.toString(readCount));

        if(!TextUtils.isEmpty(password))
            params.put("password", password);
        return ConnectionUtil.doPostWithReponse(url, params);
    }
    /**
     * WizApiUrl puts the token and SNS type into the URL. The null map makes
     * processUrlBeforeRequest start a fresh parameter map.
     */
    public static boolean unBindSns(String token, SnsType snsType) throws IOException, JSONException
    {
        String url = WizApiUrl.getUnbindSnsUrl(token, snsType);
        String r = ConnectionUtil.doGetWithResponse(url, null);
        ConnectionUtil.checkResultCode(r);
        return true;
    }
    /**
     * refresh_code is always "true", so each update asks for a new code. The new code is returned
     * from group_invite_code.
     */
    public static String updateInviteCode(String token, int userRole, boolean needVerify, int inviteCodeId) throws IOException, JSONException
    {
        String url = WizApiUrl.getUpdateInviteCodeUrl(inviteCodeId);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("user_role", String.valueOf(userRole));
        params.put("need_admin_permit", String.valueOf(needVerify));
        params.put("refresh_code", String.valueOf(true));
        String str = ConnectionUtil.doPutWithReponse(url, params);
        JSONObject res = new JSONObject(str);
        ConnectionUtil.checkResultCode(res);
        return res.getString("group_invite_code");
    }
    /**
     * Updates receivers and schedule through PUT with form fields. It returns true or throws.
     */
    public static boolean updateTask(String token, long taskId, String receiverGuids, String repeatType, String remindMonth, String remindDay, String remindTime) throws IOException, JSONException
    {
        String url = WizApiUrl.getUpdateRemindTaskUrl(taskId);
        Map<String,String> params = new HashMap<>();
        params.put("token", token);
        params.put("receiver_guid", receiverGuids);
        params.put("repeat_type", repeatType);
        params.put("remind_month", remindMonth);
        params.put("remind_day", remindDay);
        params.put("remind_time", remindTime);
        String r = ConnectionUtil.doPutWithReponse(url, params);
        ConnectionUtil.checkResultCode(r);
        return true;
    }
    /**
     * Works in two steps. First it posts the attachment's JSON description. If the checked
     * response has a version, that version is returned; otherwise the returned key authorises
     * sending the file in 1 MB parts, and the version from the last part is returned.
     */
    public static long uploadAttachment(String kbGuid, String docGuid, String token, WizAttachment att, File file) throws Exception {
        String url = WizApiUrl.getUploadAttachmentUrl(kbGuid, docGuid, att.guid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        String r = ConnectionUtil.doPostJson(url, att.toJson(file, kbGuid), params);
        JSONObject res = new JSONObject(r);
        ConnectionUtil.checkResultCode(res);

        long version = 0;
        if (!res.has("version")) {
            // the server returned an upload key: send the data in blocks
            String key = res.getString("key");
            params = new HashMap<String, String>();
            params.put("key", key);
            params.put("kbGuid", kbGuid);
            params.put("docGuid", docGuid);
            params.put("objType", "attachment");
            params.put("objId", att.guid);
            url = WizApiUrl.getUploadObjectUrl(kbGuid, docGuid);
            version = uploadMultiBlocks(url, file, params, token);
        } else {
            version = res.getLong("version");
        }
        return version;
    }
    /**
     * Builds a multipart body by hand through UploadAvatarUtil. The token is sent as a form field,
     * not in the URL. It returns true only for HTTP 200 and does not read the body or its result
     * code.
     */
    public static boolean uploadAvatar(String strPath, String token) throws Exception
    {
        boolean result = true;
        String url = WizApiUrl.getUploadAvatarURL();
        Map<String,String> params = new HashMap<>();
        Map<String, File> files = new HashMap<>();
        files.put("avatar", new File(strPath));
        params.put("token", token);
        HttpURLConnection conn = ConnectionUtil.openConnection(url, null);
        OutputStream os = null;
        try {
        // Replaces the 50-second default from openConnection with 30 seconds.
        conn.setConnectTimeout(30000);
        conn.setDoOutput(true); // 允许输出流
        conn.setRequestMethod("POST"); // 请求方式
        conn.setUseCaches(false); // 不允许使用缓存
        conn.setRequestProperty("Charset", ConnectionUtil.CHARSET_NAME); // 设置编码
        conn.setRequestProperty("ser-Agent", "Fiddler");
        conn.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=--my_boundary--");
        os = conn.getOutputStream();
        DataOutputStream ds = new DataOutputStream(os);
        UploadAvatarUtil.writeStringParams(params, ds);
        UploadAvatarUtil.writeFileParams(files, ds);
        UploadAvatarUtil.paramsEnd(ds);
        // The body is written and its stream closed first. The response is awaited when
        // getResponseCode is called.
        os.close();
        int code = conn.getResponseCode();
        if(HttpURLConnection.HTTP_OK == code)
            result = true;
        else
            result = false;
        } finally {
            IOUtils.closeQuietly(os);
            conn.disconnect();
        }
        return result;
    }
    /**
     * Posts the document's JSON description, including the resources built from files. It returns
     * the whole checked response object to the caller.
     */
    public static JSONObject uploadDocument(WizDocument document, File[] files, String kbGuid, String userGuid, String token) throws Exception
    {
        String url = WizApiUrl.getUploadDocumentUrl(kbGuid, document.guid);
        Map<String,String> map = new HashMap<>();
        map.put("token", token);
        JSONObject req = document.toJson(kbGuid, userGuid, WizDocumentResource.filesToResources(files));
        String r = ConnectionUtil.doPostJson(url, req, map);
        JSONObject res = new JSONObject(r);
        ConnectionUtil.checkResultCode(res);
        return res;
    }
    /**
     * Sends each file as a resource in 1 MB parts and returns the version from the last part of
     * the last file. It returns -1 when the list is empty.
     */
    public static long uploadDocumentResources(String kbGuid, String docGuid, String key, String token, List<File> files) throws Exception
    {
        String url = WizApiUrl.getUploadObjectUrl(kbGuid, docGuid);
        Map<String, String> params = new HashMap<>();
        params.put("key", key);
        params.put("kbGuid", kbGuid);
        params.put("docGuid", docGuid);
        params.put("objType", "resource");

        long version = uploadResourceFiles(url, files, params, token);
        return version;
    }
    /**
     * Sends the encrypted document data as objType "document". The result is the version from the
     * last part, or -1 for an empty file, since no part is then sent.
     */
    public static long uploadEncryptDocument(String kbGuid, String docGuid, String key, String token, File file) throws Exception
    {
        long lastSessionId = -1;
        String url = WizApiUrl.getUploadObjectUrl(kbGuid, docGuid);
        Map<String, String> params = new HashMap<>();
        params.put("key", key);
        params.put("kbGuid", kbGuid);
        params.put("docGuid", docGuid);
        params.put("objType", "document");
        lastSessionId = uploadMultiBlocks(url, file, params, token);
        return lastSessionId;
    }
    // uploads the file in parts of 1 MB, one multipart request per part
    private static long uploadMultiBlocks(String strPath, File temp, Map<String,String> map, String token) throws IOException, JSONException
    {
        // The token and client parameters go into the URL query string. The caller's map is sent
        // as multipart form fields.
        String url = strPath;
        Map<String,String> params = new HashMap<>();
        params.put("token", token);
        strPath = ConnectionUtil.processUrlBeforeRequest(url, params);
        int partSize = 1024 * 1024;
        int index = 0;
        // The part count is rounded up. A 2.5 MB file gives 3 parts of 1 MB, 1 MB and 0.5 MB, and
        // an empty file gives 0, so no request is sent and -1 is returned.
        int partCount = (int) Math.ceil(temp.length() / (double) (partSize));
        // partCount and partIndex are written into the caller's map and stay there after return.
        // uploadResourceFiles reuses one map, and each call overwrites both values.
        map.put("partCount", "" + partCount);

        InputStream inputStream = new FileInputStream(temp);
        byte perPart[] = new byte[partSize];
        int count = 0;
        long lastSessionId = -1;
        try {
        // Each part is sent only after the previous part's result code passed. A failing part
        // throws and no later part is sent.
        while (index < partCount && (count = inputStream.read(perPart)) != -1)
        {
            map.put("partIndex", index + "");
            // Only the first count bytes of the buffer go into the part. The shorter final part
            // therefore carries no bytes left over from the previous read.
            RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), perPart, 0, count);
            MultipartBody.Builder mmpb = new MultipartBody.Builder();
            mmpb.setType(MultipartBody.FORM);
            Iterator<String> iterator = map.keySet().iterator();
            while(iterator.hasNext())
            {
                String paramKey = iterator.next();
                String paramValue = map.get(paramKey);
                // Entries with a null value are skipped instead of being added as form parts.
                if(paramValue == null)
                    continue;
                mmpb.addFormDataPart(paramKey, paramValue);
            }
            mmpb.addFormDataPart("data", temp.getName(), body);
            MultipartBody build = mmpb.build();
            final Request request = new Request.Builder().url(strPath).post(build).build();
            // execute() is synchronous and blocks the calling thread for each part.
            Response response = mClient.newCall(request).execute();
            String string = response.body().string();
            JSONObject job = new JSONObject(string);
            ConnectionUtil.checkResultCode(job);
            index++;
            // Keeps the version from the most recent part. optLong yields 0 if a part's response
            // has no version.
            lastSessionId = job.optLong("version");
        }
        } finally {
            // The file stream is closed even when a part fails.
            inputStream.close();
        }
        return lastSessionId;
    }
    /**
     * Posts all params as one JSON array. The returned version is read from the top-level
     * "version" field, not from "result".
     */
    public static long uploadParamList(String token, String kbGuid, List<WizParam> list) throws Exception
    {
        String url = WizApiUrl.uploadParams(kbGuid);
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        JSONArray array = new JSONArray();
        for (WizParam param : list) {
            JSONObject obj = param.toJson();
            array.put(obj);
        }
        String res = ConnectionUtil.doPostJson(url, array, params);
        JSONObject result = new JSONObject(res);
        ConnectionUtil.checkResultCode(result);
        return result.getLong("version");
    }
    /**
     * isLast is "1" only for the final file; three files send "0", "0" and "1". An empty list
     * sends nothing and returns -1.
     */
    public static long uploadResourceFiles(String strPath, List<File> files, Map<String,String> map, String token) throws IOException, JSONException
    {
        long lastSessionId = -1;
        for (int i = 0; i < files.size(); i++)
        {
            map.put("isLast", i == files.size() - 1 ? "1" : "0");
            lastSessionId = uploadMultiBlocks(strPath, files.get(i), map, token);
        }
        return lastSessionId;
    }
    /**
     * Sends n, e, the encrypted d and the hint as a JSON POST to the same URL getUserCert reads
     * from.
     */
    public static void uploadUserCert(String token, WizCert cert) throws IOException, JSONException {
        String url = WizApiUrl.userCert();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        JSONObject req = new JSONObject();
        req.put("n", cert.n);
        req.put("e", cert.e);
        req.put("d", cert.encryptedD);
        req.put("hint", cert.hint);
        String res = ConnectionUtil.doPostJson(url, req, params);
        ConnectionUtil.checkResultCode(res);
    }
    /**
     * The page details are form-encoded into a single "data" value, which is then form-encoded
     * again as part of the POST body. The response is not read, but a non-200 status still throws.
     */
    public static void url2Wiz(String pageUrl, String folder, String user, String customId) throws Exception
    {
        String url = WizApiUrl.getGatherAddUrl();
        Map<String, String> data = new HashMap<>();
        data.put("url", pageUrl);
        data.put("folder", folder);
        data.put("content-only", "false");
        data.put("user", user);
        Context context = WizSDK.getApplicationContext();
        String userGuid = WizAccountSettings.getUserGuid(context);
        // guid is sent only when a user GUID is stored, as that GUID followed by "@userguid".
        if (!TextUtils.isEmpty(userGuid)) {
            data.put("guid", userGuid + "@userguid");
        }
        // screen width in dp
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The width in pixels divided by density is cut to an int. For example, 1080 pixels at
        // density 3.0 gives 360.
        float density = metrics.density;
        data.put("browser_width", String.valueOf((int) (metrics.widthPixels / density)));
        Map<String, String> params = new HashMap<>();
        params.put("type", "url2wiz");
        // custom_id is sent only when non-empty. getGatherStatus can later query with the same id.
        if (!TextUtils.isEmpty(customId)) {
            params.put("custom_id", customId);
        }
        params.put("data", ConnectionUtil.formatParams(data));
        ConnectionUtil.doPostWithoutResponse(url, params);
    }
    public static String verifyCode(String mobile, String captcha, String token) throws IOException
    {
        String url = WizApiUrl.getVerifyCodeUrl();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("mobile", mobile);
        params.put("captcha", captcha);
        return ConnectionUtil.doPostWithReponse(url, params);
    }
    public static String verifyMobile(String mobile, String token) throws IOException {
        String url = WizApiUrl.getVerifyMobileUrl();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("mobile", mobile);
        return ConnectionUtil.doPostWithReponse(url, params);
    }
    /**
     * Holds the shared request plumbing. Each do* method opens its connection through
     * openConnection, so every URL gets the client query parameters and the User-Agent. Only a
     * connect timeout is set; no read timeout is set.
     */
    static class ConnectionUtil {
        /**
         * setConnectTimeout takes milliseconds, so this value is 50 seconds.
         */
        static final int CONNECT_TIMEOUT = 50000;
        private static final String GET = "GET";
        private static final String POST = "POST";
        private static final String PUT = "PUT";
        private static final String DELETE = "DELETE";
        private static final String CHARSET_NAME = "UTF-8";
        /**
         * Parses the text and applies the JSONObject check. Text that is not JSON throws
         * JSONException.
         */
        static void checkResultCode(String result) throws JSONException, IOException {
            JSONObject json = new JSONObject(result);
            checkResultCode(json);
        }
        /**
         * Accepts either the snake_case pair return_code and return_message or the camelCase pair
         * returnCode and returnMessage. If neither code key exists, getInt throws JSONException.
         */
        static void checkResultCode(JSONObject json) throws IOException, JSONException {
            String message;
            int code = 0;
            if (json.has("return_code")) {
                code = json.getInt("return_code");
                message = json.getString("return_message");
            } else {
                code = json.getInt("returnCode");
                message = json.getString("returnMessage");
            }
            // 301: the account server address has to be reloaded
            if (code == 301) {
                // Clearing the caches does not stop the error: 301 is still not 200 and throws
                // below. A failure while clearing is printed and not propagated.
                try {
                    WizApiUrl2.clearCaches();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (code != 200) {
                String errorMessage = message;
                // A non-empty externCode replaces the message as the exception's text; the numeric
                // code stays the same.
                if (json.has("externCode")) {
                    String externCode = json.getString("externCode");
                    if (!TextUtils.isEmpty(externCode))
                        errorMessage = externCode;
                }
                throw new ReturnCodeException(errorMessage, code);
            }
        }
        /**
         * Puts the params into the query string through openConnection, with no body. When
         * fetchResponse is false it returns null.
         */
        private static String doDelete(final String url, Map<String, String> params, boolean fetchResponse) throws IOException {
            HttpURLConnection conn = openConnection(url, params);
            // Turns input off when the body is not wanted. handleConn still reads the status code
            // and throws on anything but 200.
            conn.setDoInput(fetchResponse);
            conn.setRequestMethod(DELETE);
            return handleConn(conn, fetchResponse);
        }
        static String doDeleteWithResponse(final String url, Map<String, String> params) throws IOException {
            return doDelete(url, params, true);
        }
        static void doDeleteWithoutResponse(final String url, Map<String, String> params) throws IOException {
            doDelete(url, params, false);
        }
        /**
         * Same shape as doDelete: the params become the query string and the status is always
         * checked.
         */
        private static String doGet(final String url, Map<String, String> params, boolean fetchResponse) throws IOException {
            HttpURLConnection conn = openConnection(url, params);
            conn.setDoInput(fetchResponse);
            conn.setRequestMethod(GET);
            return handleConn(conn, fetchResponse);
        }
        static String doGetWithResponse(final String url, Map<String, String> params) throws IOException {
            return doGet(url, params, true);
        }
        static void doGetWithoutResponse(final String url, Map<String, String> params) throws IOException {
            doGet(url, params, false);
        }
        /**
         * The params form the URL-encoded body. openConnection gets null, so the URL carries only
         * the client parameters.
         */
        private static String doPost(final String url, Map<String, String> params, boolean fetchResponse) throws IOException {
            String postData = formatParams(params);
            HttpURLConnection conn = openConnection(url, null);
            conn.setRequestMethod(POST);
            conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET_NAME);
            conn.setDoOutput(true);
            conn.setDoInput(fetchResponse);
            OutputStream os = conn.getOutputStream();
            // The body is written and its stream closed before handleConn asks for the status.
            // Reading the status is when the request completes.
            os.write(postData.getBytes(CHARSET_NAME));
            os.close();
            return handleConn(conn, fetchResponse);
        }
        /**
         * The map is put into the query string by openConnection, not sent as HTTP headers. The
         * body is the array's JSON text in UTF-8, and the response is always read.
         */
        static String doPostJson(final String url, JSONArray params, Map<String, String> headers) throws IOException {
            HttpURLConnection conn = openConnection(url, headers);
            conn.setRequestMethod(POST);
            conn.addRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            OutputStream os = conn.getOutputStream();
            String s = params.toString();
            os.write(s.getBytes(CHARSET_NAME));
            os.close();
            return handleConn(conn, true);
        }
        /**
         * Same steps as the JSONArray version, for a single JSON object body.
         */
        static String doPostJson(final String url, JSONObject params, Map<String, String> headers) throws IOException {
            HttpURLConnection conn = openConnection(url, headers);
            conn.setRequestMethod(POST);
            conn.addRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            OutputStream os = conn.getOutputStream();
            String s = params.toString();
            os.write(s.getBytes(CHARSET_NAME));
            os.close();
            return handleConn(conn, true);
        }
        static String doPostWithReponse(final String url, Map<String, String> params) throws IOException {
            return doPost(url, params, true);
        }
        static void doPostWithoutResponse(String url, Map<String, String> params) throws IOException {
            doPost(url, params, false);
        }
        /**
         * Same steps as doPost, but with the PUT method.
         */
        private static String doPut(final String url, Map<String, String> params, boolean fetchResponse) throws IOException {
            String postData = formatParams(params);
            HttpURLConnection conn = openConnection(url, null);
            conn.setRequestMethod(PUT);
            conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET_NAME);
            conn.setDoOutput(true);
            conn.setDoInput(fetchResponse);
            OutputStream os = conn.getOutputStream();
            os.write(postData.getBytes(CHARSET_NAME));
            os.close();
            return handleConn(conn, fetchResponse);
        }
        /**
         * Same steps as doPostJson with a JSONObject, but with the PUT method.
         */
        static String doPutJson(final String url, JSONObject params, Map<String, String> headers) throws IOException {
            HttpURLConnection conn = openConnection(url, headers);
            conn.setRequestMethod("PUT");
            conn.addRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            OutputStream os = conn.getOutputStream();
            os.write(params.toString().getBytes(CHARSET_NAME));
            os.close();
            return handleConn(conn, true);
        }
        static String doPutWithReponse(final String url, Map<String, String> params) throws IOException {
            return doPut(url, params, true);
        }
        static void doPutWithoutResponse(final String url, Map<String, String> params) throws IOException {
            doPut(url, params, false);
        }
        /**
         * A null map gives an empty string. URLEncodedUtils escapes values in UTF-8 with "+" for
         * spaces, so {c=x&y} becomes "c=x%26y". The order of pairs follows HashMap iteration and
         * is not fixed.
         */
        static String formatParams(Map<String, String> params) {
            if (params == null)
                params = new HashMap<String, String>();
            List<NameValuePair> kvs = new ArrayList<NameValuePair>();
            for (String key : params.keySet()) {
                kvs.add(new BasicNameValuePair(key, params.get(key)));
            }
            return URLEncodedUtils.format(kvs, CHARSET_NAME);
        }
        /**
         * An empty parameter string leaves the URL as it was; otherwise "?" and the encoded pairs
         * are appended.
         */
        static String formatUrl(String url, Map<String, String> params) {
            String paramString = formatParams(params);
            if (!TextUtils.isEmpty(paramString)) {
                url += "?" + paramString;
            }
            return url;
        }
        /**
         * Throws on any status other than 200 before reading the body. With fetchResponse false it
         * returns null; otherwise it reads the stream to its end and decodes it as UTF-8. The
         * connection is closed on every path.
         */
        static String handleConn(HttpURLConnection conn, boolean fetchResponse) throws IOException
        {
            String result = null;
            try
            {
                int code = conn.getResponseCode();
                if(HttpURLConnection.HTTP_OK != code)
                    throw new IOException("Unexpected code " + code);
                if(!fetchResponse)
                    return null;
                InputStream inputStream = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try
                {
                    byte[] data = new byte[1024];
                    int bytesRead = 0;
                    while ((bytesRead = inputStream.read(data)) != -1)
                        out.write(data, 0, bytesRead);
                    result = new String(out.toByteArray(), CHARSET_NAME);
                }
                finally {
                    IOUtils.closeQuietly(inputStream);
                    IOUtils.closeQuietly(out);
                }
            }
            finally {
                IOUtils.close(conn);
            }
            return result;
        }
        /**
         * The query string gets the client fields plus any entries in headers. The User-Agent is
         * "WizAndroid_" followed by the app's version name.
         */
        static HttpURLConnection openConnection(String url, Map<String, String> headers) throws IOException {
            String urlWithParams = processUrlBeforeRequest(url, headers);
            URL u = new URL(urlWithParams);
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            final String userAgent = "WizAndroid_" + WizLogger.getVersionName(WizSDK.getApplicationContext());
            conn.addRequestProperty("User-Agent", userAgent);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            return conn;
        }
        /**
         * When addHeaders is given, the five client fields are written into that same map, so the
         * caller's map holds them afterwards and loses any values it had under those names. For a
         * URL with scheme https and host h, protocol is "https" and srcHost is "h". A URL without
         * a host gets "empty host".
         */
        static String processUrlBeforeRequest(String url, Map<String, String> addHeaders) {
            Map<String, String> headers;
            if (addHeaders != null) {
                headers = addHeaders;
            } else {
                headers = new HashMap<String, String>();
            }
            headers.put("clientType", "android");
            headers.put("clientVersion", WizLogger.getVersionName(WizSDK.getApplicationContext()));
            headers.put("clientLanguage", WizMisc.getLanguage());
            Uri target = Uri.parse(url);
            if (target != null) {
                String host = target.getHost();
                String protocol = target.getScheme();
                if (TextUtils.isEmpty(host)) {
                    host = "empty host";
                }
                if (TextUtils.isEmpty(protocol)) {
                    protocol = "empty scheme";
                }
                headers.put("srcHost", host);
                headers.put("protocol", protocol);
            }
            return formatUrl(url, headers);
        }
    }
}
