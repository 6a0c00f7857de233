/*
 * Builds service URLs from an endpoints table, a JSON object that maps command names to URL
 * templates. The table is fetched from the user's configured server, or else the default or OEM
 * server. getInstance keeps one instance per user id. Constructing one downloads the table with
 * retries and caches it in a file, falling back to that file when the download fails and throwing
 * if neither yields text. get fills {name} placeholders in a template, wizGet prefers the default
 * server's table when a private server is set, and getCommandUrl builds query URLs carrying
 * platform, language and version.
 */
package cn.lormeza.sdk.api;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.HttpUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.WizMisc;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WizApiUrl2 {
    /**
     * Command name to URL template, parsed once in the constructor; construction fails rather than
     * leave it unset.
     */
    private JSONObject endpoints;
    private String apiUrl;
    /**
     * One instance per user id, with the empty string standing for no user, since
     * ConcurrentHashMap rejects null keys.
     */
    private static Map<String, WizApiUrl2> apis = new ConcurrentHashMap<>();
    public static WizApiUrl2 getInstance() {
        String userId = getUserId();
        if (userId == null) {
            userId = "";
        }
        // Double-checked under the class lock, so concurrent first calls do not fetch twice. If
        // the constructor throws, nothing is stored and the next call tries again.
        if (apis.get(userId) == null) {
            synchronized (WizApiUrl2.class) {
                if (apis.get(userId) == null) {
                    // A null address leaves apiUrl null, which getCommandUrl treats as the default
                    // or OEM server and isPrivateCloud reports as false.
                    String address = WizSystemSettings.getServerAddress(userId, null);
                    WizApiUrl2 api = new WizApiUrl2(address);
                    apis.put(userId, api);
                }
            }
        }
        return apis.get(userId);
    }
    /**
     * Drops every instance, and with them their endpoints tables and kb server caches, so the next
     * getInstance refetches for the current user.
     */
    public static void clearCaches() {
        apis.clear();
    }

    private static String getUserId() {
        return WizAccountSettings.getUserId(getContext());
    }
    private static Context getContext() {
        return WizSDK.getApplicationContext();
    }

    private WizApiUrl2(String apiUrl) {
        this.apiUrl = apiUrl;
        initEndpoints();
    }
    /**
     * Server first, then the file: a successful download overwrites the cache before parsing, so a
     * fresh download always replaces older cached text. Unparseable text throws RuntimeException.
     */
    private void initEndpoints() {
        String endpointsUrl = getEndpointsStringFromServer();
        if (TextUtils.isEmpty(endpointsUrl)) {
            endpointsUrl = loadEndpointsStringFromCache();
        } else {
            cacheEndpointsString(endpointsUrl);
        }
        if (TextUtils.isEmpty(endpointsUrl)) {
            // Neither source produced text; this RuntimeException surfaces from getInstance.
            throw new RuntimeException("failed to init endpoints");
        }
        try {
            endpoints = new JSONObject(endpointsUrl);
        } catch (JSONException e) {
            Logger.printExceptionToFile(e);
            throw new RuntimeException("failed to init endpoints");
        }
    }

    /**
     * One fixed file in the app's files directory, used for every user id and server alike.
     */
    private File getEndpointsFile() {
        File dir = getContext().getFilesDir();
        return new File(dir, "endpoints");
    }
    private void cacheEndpointsString(String url) {
        try {
            File file = getEndpointsFile();
            FileUtils.deleteQuietly(file);
            FileUtils.writeStringToFile(file, url, "UTF-8");
        } catch (IOException e) {
            Logger.printExceptionToFile(e);
        }
    }

    private String loadEndpointsStringFromCache() {
        String endpointUrl = null;
        try {
            File file = getEndpointsFile();
            // A missing or unreadable file yields null, which initEndpoints treats like a failed
            // download.
            endpointUrl = FileUtils.readFileToString(file, "UTF-8");
        } catch (IOException ignored) {
        }
        return endpointUrl;
    }

    /**
     * Up to five attempts, retrying only on IOException. After attempt i fails it sleeps
     * min(1000·i², 10000) ms, which is 1, 4, 9, 10 and 10 s. The last failure sleeps too, so a
     * full failure costs 34 s of sleep plus request time and returns null.
     */
    private String getEndpointsStringFromServer() {
        String response = null;
        final int maxTimes = 5;
        final int interval = 1000;
        for (int i = 1; i <= maxTimes; i++) {
            try {
                response = HttpUtil.doGet(getEndpoints(apiUrl), null);
                break;
            } catch (IOException e) {
                SystemClock.sleep(Math.min(interval * i * i, 10000));
                Logger.printExceptionToFile(e);
            }
        }
        return response;
    }
    public boolean isPrivateCloud() {
        // True whenever a server address was configured for the user, whatever it points to.
        return !TextUtils.isEmpty(apiUrl);
    }
    public String getApiUrl() {
        return apiUrl;
    }
    public String getNotePlusUrl() {
        return getCommandUrl("note_plus");
    }

    public String getCommandUrl(String command) {
        return getCommandUrl(apiUrl, command);
    }

    public String getWizCommandUrl(String command) {
        return getCommandUrl(null, command);
    }

    /**
     * Looks up the template and substitutes the pairs in order; an unknown command throws
     * RuntimeException. Keys are regexes built by KeyValue and values go in as replacement
     * strings, so $ or \ in a value follows Matcher replacement rules. Template x/{token}/y with
     * KeyValue("token","t1") gives x/t1/y, and placeholders without a pair stay in the text.
     */
    public String get(String command, KeyValue... kvs) {
        try {
            String val = endpoints.getString(command);
            for (KeyValue kv : kvs) {
                val = val.replaceAll(kv.key, kv.value);
            }
            return val;
        } catch (JSONException e) {
            Logger.printExceptionToFile(e);
            throw new RuntimeException(String.format("unknown command: %s", command));
        }
    }

    /**
     * Fetches the default server's endpoints table once per instance: a single attempt with no
     * retry or file cache, and failures go to wizGet.
     */
    private void initWizEndpoints() throws JSONException, IOException {
        if (wizEndpoints != null) {
            return;
        }
        // Null makes getEndpoints fall through to the OEM or default server in getCommandUrl.
        final String apiUrl = null;
        String response = HttpUtil.doGet(getEndpoints(apiUrl), null);
        wizEndpoints = new JSONObject(response);
    }

    public JSONObject wizEndpoints;
    public String wizGet(String command, KeyValue... kvs) {
        // Without a private server, the instance's own table already came from the default server.
        if (TextUtils.isEmpty(apiUrl)) {
            return get(command, kvs);
        }
        try {
            initWizEndpoints();
            String val = wizEndpoints.getString(command);
            for (KeyValue kv : kvs) {
                val = val.replaceAll(kv.key, kv.value);
            }
            return val;
        } catch (JSONException | IOException e) {
            Logger.printExceptionToFile(e);
            return get(command, kvs);
        }
    }
    public String getWizAs() {
        return get("wizas");
    }



    public String getAs() {
        return get("account_server_url");
    }
    public String getWebApi() {
        return wizGet("web_api");
    }
    public String getCrashReport() {
        return get("crash_report");
    }
    public String getFeedback() {
        return wizGet("feedback_api");
    }

    public String getOpenApiUrl() {
        return get("openapi_url");
    }


    /**
     * kbGuid is passed through getKbGuid before substitution, as in the other kb-scoped URLs.
     */
    public String getComment(String accessToken, String kbGuid, String docGuid) {
        return get("comment",
                new KeyValue("token", accessToken),
                new KeyValue("kbGuid", getKbGuid(kbGuid)),
                new KeyValue("documentGuid", docGuid));
    }

    /**
     * Opens the user's database for this kb and substitutes its getRealKbGuid value for the given
     * guid.
     */
    private String getKbGuid(String kbGuid) {
        WizDatabase db = WizDatabase.getDb(getContext(), getUserId(), kbGuid);
        return db.getRealKbGuid();
    }
    public String getCommentCount(String kbGuid, String docGuid, String accessToken) {
        // The host comes from the kb's own server, looked up and cached by getKbServer.
        String server = getKbServer(kbGuid);
        return get("comment_count",
                new KeyValue("server_url", server),
                new KeyValue("kbGuid", getKbGuid(kbGuid)),
                new KeyValue("documentGuid", docGuid),
                new KeyValue("token", accessToken));
    }

    public String getMainShare() {
        // server_url is filled with the account server URL from the same table.
        return get("mail_share", new KeyValue("server_url", getAs()));
    }

    public String getMainShare2(String kbGuid) {
        String server = getKbServer(kbGuid);
        return get("mail_share_v2", new KeyValue("server_url", server));
    }

    public String getEditStatus() {
        return get("edit_status");
    }
    public String getAnalytics() {
        return get("analytics");
    }
    public String getMessageServer() {
        return get("message_server");
    }
    public String getShareServer() {
        return get("share_server");
    }
    public String downloadServer() {
        return get("download_server");
    }

    public String getRecycleDoc(String kbGuid, String accessToken) {
        return get("recyle_doc",
                new KeyValue("kbGuid", getKbGuid(kbGuid)),
                new KeyValue("token", accessToken));
    }
    public String getRecycleAtt() {
        return get("recyle_attachment");
    }

    public String getPointLog(String token) {
        return get("point_log",
                new KeyValue("token", token));
    }
    public String getNoteLink(String kbGuid, String docGuid) {
        return get("note_link",
                new KeyValue("kb_guid", getKbGuid(kbGuid)),
                new KeyValue("document_guid", docGuid));
    }
    public String getApplyInvited(String code) {
        return get("apply_invited",
                new KeyValue("code", code));
    }
    public String getOauthBind(String st, String token, String username) {
        return get("oauth_bind",
                new KeyValue("st", st),
                new KeyValue("token", token),
                new KeyValue("snsName", username));
    }
    public String getOauthUnbind(String st, String token) {
        return get("oauth_unbind",
                new KeyValue("st", st),
                new KeyValue("token", token));
    }
    public String getOauthUserInfo(String token) {
        return get("oauth_user_info",
                new KeyValue("token", token));
    }
    public String getSearchHelp(String keyword) {
        return get("search_help",
                new KeyValue("keyword", keyword));
    }

    public String getShareList(String token) {
        return get("share_list",
                new KeyValue("token", token));
    }
    public String getHistory(String kbGuid, String docGuid, String objType, String accessToken) {
        return get("history",
                new KeyValue("kb_guid", getKbGuid(kbGuid)),
                new KeyValue("obj_type", objType),
                new KeyValue("obj_guid", docGuid),
                new KeyValue("token", accessToken),
                new KeyValue("client_type", "android")
        );
    }
    public String getMobileHistory(String kbGuid, String docGuid, String objType, String accessToken) {
        return get("mobile_history",
                new KeyValue("kb_guid", getKbGuid(kbGuid)),
                new KeyValue("obj_type", objType),
                new KeyValue("obj_guid", docGuid),
                new KeyValue("token", accessToken),
                new KeyValue("client_type", "android")
        );
    }
    public String getShareUrl(String kbGuid, String docGuid, String accessToken) {
        KeyValue kv1 = new KeyValue("kb_guid", getKbGuid(kbGuid));
        KeyValue kv2 = new KeyValue("token", accessToken);
        return get("share_url",
                kv1,
                new KeyValue("doc_guid", docGuid),
                kv2
        );
    }
    public String getLoginUrl() {
        return get("login_url");
    }

    /**
     * Stores the placeholder name already wrapped as a regex, so key kb_guid becomes \{kb_guid\},
     * which matches the literal text {kb_guid}.
     */
    private static class KeyValue {
        public String key;
        public String value;
        KeyValue(String key, String value) {
            this.key = String.format("\\{%s\\}", key);
            this.value = value;
        }
    }
    /**
     * Null and empty kbGuid share the key "" and resolve to the user's kbServerUrl from user info;
     * any other guid resolves to that kb's own server. Results stay cached for the life of this
     * instance.
     */
    public String getKbServer(String kbGuid) {
        String key = TextUtils.isEmpty(kbGuid) ? "" : kbGuid;
        if (kbServers.get(key) == null) {
            synchronized (WizApiUrl2.class) {
                if (kbServers.get(key) == null) {
                    WizDatabase db = WizDatabase.getDb(getContext(), getUserId(), key);
                    String server;
                    if (TextUtils.isEmpty(kbGuid)) {
                        server = db.getUserInfo().kbServerUrl;
                    } else {
                        server = db.getKb().kbServer;
                    }

                    kbServers.put(key, server);
                }
            }
        }
        return kbServers.get(key);
    }
    private Map<String, String> kbServers = new ConcurrentHashMap<>();
    /**
     * Form-encodes all params into one string, then URL-encodes that again as the single value a.
     * So type=createNote becomes a=type%3DcreateNote, and kb=k&token=t becomes
     * a=kb%3Dk%26token%3Dt.
     */
    private String createA(List<BasicNameValuePair> params) {
        return "a=" + URLEncoder.encode(URLEncodedUtils.format(params, "UTF-8"));
    }
    private String addA2QueryString(String url, List<BasicNameValuePair> params) {
        // URLs from getCommandUrl already contain ?, so they gain &a=... here.
        if (url.contains("?")) {
            url += "&";
        } else {
            url += "?";
        }
        url += createA(params);
        return url;
    }
    public String getSvgEditorUrl(boolean isCreate) {

        String url = getCommandUrl("svg_editor");

        // createNote for a new note and editNote otherwise, carried inside the a parameter.
        String type = "createNote";
        if (!isCreate) {
            type = "editNote";
        }
        return addA2QueryString(
                url,
                WizMisc.asList(
                        new BasicNameValuePair[]{new BasicNameValuePair("type", type)}
                ));
    }

    public String getManagePersonalGroup(final String kbGuid, final String token) {
        // Anonymous ArrayList filled in its initializer; the pairs keep insertion order, kb then
        // token, inside the encoded a value.
        List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>() {
            {
                add(new BasicNameValuePair("kb", kbGuid));
                add(new BasicNameValuePair("token", token));
            }
        };
        return addA2QueryString(
                getCommandUrl("manage_personal_group"),
                nvps
        );
    }

    public String getManageBizGroup(final String bizGuid,final String kbGuid, final String token) {
        List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>() {
            {
                add(new BasicNameValuePair("biz", bizGuid));
                add(new BasicNameValuePair("kb", kbGuid));
                add(new BasicNameValuePair("token", token));
            }
        };
        return addA2QueryString(
                getCommandUrl("manage_biz_group"),
                nvps
        );
    }

    public String getManageBiz(final String bizGuid, final String token) {
        List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>() {
            {
                add(new BasicNameValuePair("biz", bizGuid));
                add(new BasicNameValuePair("token", token));
            }
        };
        return addA2QueryString(
                getCommandUrl("manage_biz"),
                nvps
        );
    }

    public String getCreateBiz(final String token) {
        List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>() {
            {
                add(new BasicNameValuePair("token", token));
            }
        };
        return addA2QueryString(
                getCommandUrl("create_biz"),
                nvps
        );
    }

    public String getBlog(String languageCode) {
        // The command URL already has a query string, so the language code is added with &.
        return getCommandUrl("link") + String.format("&name=%s", languageCode);
    }

    public String getAvatar(String guid) {
        String url;
        // These three names are endpoint commands themselves, so their icon URL comes straight
        // from the table; any other guid is served from the account server's avatar path.
        if (TextUtils.equals(guid, WIZ_COMMAND_MESSAGE_ICON_APPLY) ||
                TextUtils.equals(guid, WIZ_COMMAND_MESSAGE_ICON_DEAL) ||
                TextUtils.equals(guid, WIZ_COMMAND_MESSAGE_ICON_SYSTEM)) {
            url = get(guid);
        } else {
            url = getAs() + "/as/user/avatar/" + guid;
        }
        return url;
    }

    /**
     * Used by getCommandUrl when neither a private nor an OEM address is set.
     */
    private static final String WIZ_API_URL = "https://api.notes.example";

    public static final String WIZ_COMMAND_MESSAGE_ICON_APPLY = "message_icons_apply_group";
    public static final String WIZ_COMMAND_MESSAGE_ICON_DEAL = "message_icons_admin_permit";
    public static final String WIZ_COMMAND_MESSAGE_ICON_SYSTEM = "message_icons_system";

    public String getMessageOpenUrl(int type,
                                    String kbGuid,
                                    String docGuid,
                                    String bizGuid,
                                    String senderGuid,
                                    String receiverGuid,
                                    String senderId,
                                    String receiverId) throws Exception {
        // The token comes from the XML-RPC server, and a failure there propagates as the declared
        // Exception.
        String token = WizASXmlRpcServer.getInstance().getToken();
        // The template is picked by number, so type 3 looks up message_3. Unlike get, it uses
        // literal replace, which swaps every occurrence without regex rules.
        String url = get("message_" + type);
        url = url.replace("{token}", token);

        // Empty arguments leave their placeholder in the URL. Only sender and receiver ids are
        // URL-encoded as UTF-8; guids and the token go in unchanged.
        if (!TextUtils.isEmpty(kbGuid)) {
            url = url.replace("{kb_guid}", kbGuid);
        }
        if (!TextUtils.isEmpty(bizGuid)) {
            url = url.replace("{biz_guid}", bizGuid);
        }
        if (!TextUtils.isEmpty(docGuid)) {
            url = url.replace("{document_guid}", docGuid);
        }
        if (!TextUtils.isEmpty(senderGuid)) {
            url = url.replace("{sender_guid}", senderGuid);
        }
        if (!TextUtils.isEmpty(receiverGuid)) {
            url = url.replace("{receiver_guid}", receiverGuid);
        }
        if (!TextUtils.isEmpty(senderId)) {
            url = url.replace("{sender_id}", URLEncoder.encode(senderId, "utf-8"));
        }
        if (!TextUtils.isEmpty(receiverId)) {
            url = url.replace("{receiver_id}", URLEncoder.encode(receiverId, "utf-8"));
        }
        return url;
    }

    /**
     * getWizCommandUrl passes a null server, so ad and price use the OEM or default server even
     * for private-cloud users.
     */
    public String getAd() {
        return getWizCommandUrl("ad");
    }
    public String getPrice() {
        return getWizCommandUrl("price");
    }

    /**
     * Fixed help and intro pages that bypass the endpoints table and server settings.
     */
    public static class WizConstantUrl {
        public static final String BIZ_CERT_INTRO = "http://www.notes.example/how-to-use-encrypted-group";
        public static final String HELP_FEEDBACK_URL = "http://www.notes.example/index.php?s=";
        public static final String LEARN_UPLOADING = "http://www.notes.example/upload-useful.html";
        public static final String MANUAL_URL = "http://www.notes.example/manual/android/";
        public static final String SEARCH_HELP = "http://www.notes.example/advanced_search.html";
        public static final String TEMPLATE_HOW_TO_USE = "http://blog.notes.example/ios-templates";
        public static final String WIZ_BOX_INTRO = "http://www.notes.example/wizbox.html";
    }


    public static String getOem(String serverUrl) {
        return getCommandUrl(serverUrl, "oem");
    }
    public static String getDeleteAccountUrl(String apiUrl) {
        // {token} is left literal for the caller to fill.
        return getCommandUrl(apiUrl, "account_delete") + "&token={token}";
    }

    public static String getForgotPassword(String apiUrl, String email) {
        // The email is URL-encoded before it is appended.
        return getCommandUrl(apiUrl, "forgot_password") + "&email=" + URLEncoder.encode(email);
    }
    public static String getEndpoints(String apiUrl) {
        return getCommandUrl(apiUrl, "endpoints");
    }
    public static String getOpenIdLoginUrlWithSt(String apiUrl, WizObject.SnsType snsType) {
        String st = snsType.getSnsType();
        // QQ uses the lowercase st value qq rather than getSnsType's result.
        if (snsType == WizObject.SnsType.QQ) {
            st = "qq";
        }
        return getCommandUrl(apiUrl, "snspage") + "&st=" + st;
    }
    private static String getCommandUrl(String apiUrl, String content) {
        if (TextUtils.isEmpty(apiUrl)) {
            // an OEM build bound to its own server asks that server instead of the public one
            String oemAddress = WizSDK.getOEMServerAddress();
            apiUrl = TextUtils.isEmpty(oemAddress) ? WIZ_API_URL : oemAddress;
        }

        String url = apiUrl;
        url += "?p=wiz&c=" + content;
        url += "&plat=android";
        url += "&l=" + WizMisc.getLanguageCurrent();
        url += "&v=" + WizLogger.getVersionName(getContext());
        return url;
    }
}
