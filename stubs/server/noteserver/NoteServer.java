/*
 * Stand-in for the note service's account and knowledge-base servers, written from the client's
 * calls (sdk.api.WizApiUrl2, WizXmlRpcServer, WizASXmlRpcServer, sdk.util.HttpUtil, JsonUtil,
 * note.sdk.LoginHelper and, for the kb calls, the older sdk.util.HttpURLConnectionUtil). It is a
 * test helper, not part of the app. One process on the JDK http server, bound to 127.0.0.1;
 * state in memory, or in a folder given on the command line (state.json plus blobs/).
 *
 *   java -cp <classes>:<android-all jar> noteserver.NoteServer [port] [dataDir]
 *   NoteServer s = NoteServer.start(0, null); s.getBaseUrl(); ... s.stop();
 *
 * The app is pointed at getBaseUrl() as its server address; every URL the server hands out is
 * built from the Host header of the request, so it points back at this server.
 *
 * Conventions. Every JSON answer is HTTP 200 with "returnCode" (200 = ok) and "returnMessage";
 * an error answer {"returnCode":c,"returnMessage":m,"externCode":""} is what HttpUtil turns into
 * ReturnCodeException(c). Codes: 301 bad/expired token, 31001 unknown user, 31002 wrong
 * password, 31000 user id taken, 322 bad user id, 333 no permission (role), 3330 note not on
 * the server, 2004 no certificate, 30312 no invite code, 404 not found, 400 bad request, 60000
 * not available here. Binary downloads answer errors with an HTTP status (401/403/404) instead,
 * so HttpUtil.download fails. "token" (query or form field) is required wherever a user is
 * involved; tokens live 24 h and each use or /as/user/keep extends them. Times are epoch ms.
 *
 * Endpoint table and command pages: GET <base>?p=wiz&c=<command> (any path), c = endpoints (the
 * JSON table WizApiUrl2 reads), oem ({"licence": this server's id, ...the flags setOem keeps}), and the pages
 * link, snspage, forgot_password, account_delete, note_plus, svg_editor, create_biz,
 * manage_personal_group, manage_biz_group, manage_biz, ad, price (see Pages).
 *
 * Account server (account_server_url = <base>; message_server = <base>/msg; wizas = <base>;
 * web_api = <base>/web; feedback_api = <base>/feedback):
 *   POST /as/user/signup      json {userId,password,...}             -> {}
 *   POST /as/user/login       json {userId,password}                 -> {result: user}   (JsonUtil.parseUser)
 *   GET  /as/user/info        -> {result: user, sns_status:{...}};   GET /as/user/keep -> {}
 *   GET  /as/user/groups      -> {result:[kb]} (JsonUtil.parseKbs);  GET /as/user/bizs -> {result:[{bizGuid,bizName,userRole,level}]}
 *   (a user's mywizEmail and each group's myWizEmail: the address mail to which becomes a note, made at sign-up / group creation)
 *   GET  /as/biz/users        ?biz_guid&kb_guid -> {result:[{userGuid,userId,alias,pinyin,userRole}]}
 *   GET  /as/user/kb/info/all -> {result:[kb info]};  GET /as/user/kv/versions -> {result:[{kbGuid,versions:[{key,version}]}]}
 *   GET  /as/kv/value/{userGuid}?key -> {result:{key,value,version}};  GET /as/kv/version/{userGuid}?key -> {result:v}
 *   PUT  /as/kv/value/{userGuid} json {key,value} -> {result:v}
 *   POST|GET /as/user/cert (json {n,e,d,hint}; {} before one is set up) ;  GET /as/biz/cert/{bizGuid} -> {result:{n,e,d,hint}}
 *   PUT  /as/users/update_info form displayname;  POST /as/users/change_pwd form old_pwd,new_pwd
 *   POST /as/users/change_account form password,new_user_id;  POST /as/users/avatar multipart avatar
 *   GET  /as/user/avatar/{userGuid|userId} -> image;  POST /as/users/verify_mobile[/sms_captcha] form mobile[,captcha]
 *   GET  /as/user_medal_record/data, /as/medals, /as/user_medal_record;  GET /as/templates[, /download/{id}, /file/{name}]
 *   GET|POST /as/groups/invites, PUT /as/groups/invites/{id};  GET /as/pay2/person (keeps an order), /as/pay2/order (never paid)
 *   GET  /as/oauth/unbind (oauth_unbind) ?st: removes the user's binding "sns".st (bound elsewhere)
 *   GET|POST /as/remind/task, PUT|DELETE /as/remind/task/{id}, GET /as/remind/record/status,
 *   PUT|DELETE /as/remind/record/{id} (these and DELETE task add return_message "success", read by
 *   the older reminder screens);  GET /as/private/collector/settings
 *   GET  /wizmessage/messages/version -> {result:v};  GET /msg/messages?version&page_size -> {result:[message]}
 *   POST /msg/messages/status form ids,status;  DELETE /msg/messages?ids;  POST /msg/devices/add, DELETE /msg/devices/delete
 *        Messages (JsonUtil.parseMessages keys; status and deletion give a message a new version) are made
 *        by the server: 0 "@you" in a group note (title or text), 1 a member changed your note (with 0:
 *        title and what the change added), 10 comment on your note, 30 "@you" in a comment,
 *        40 your note was favored, 50 join request (to group admins), 51 request approved, 60 reminder
 *        for you created, 61 reminder due.
 *        Reminders: tasks (JsonUtil.parseTasks) due on a GET leave an over record ("list",
 *        JsonUtil.parseRecords, its task id under "tsakId" as the client reads it).
 *   POST /a/openid2/auth_qq -> 60000;  POST /a/openid2/auth_code form code,type -> {binding_status:signup, state}
 *        (the code stands for the social user);  POST /a/openid2/oauth_signup form type exist|new,st,userId,password,state
 *        -> binds the social user to the account (made for new) -> {user_id, access_token: Base64 password}
 *   POST /web/gather/add form type,data,custom_id;  GET /web/gather/status?custom_id -> {return_code,status,message}
 *   POST /feedback form ...;  POST /analytics, /crash json -> {return_code:200}
 *
 * Knowledge-base server (WizUserInfo.kbServerUrl = WizKb.kbServer = <base>; share_server =
 * <base>/ks/share; edit_status = <base>/ks/edit). {kb} is the kb guid (the personal kb's is the
 * login's "kbGuid"). Each stored change in a kb takes the kb's next version, so "list by version"
 * returns the changes from a version on: items with version >= "version" (the sync asks for
 * localVersion + 1), oldest first, at most "count". Roles (lower = more rights): 0 admin, 10 super,
 * 50 editor, 100 author, 1000 reader; readers only read (333 otherwise), authors change only their
 * own notes, editors any.
 *   GET  /ks/kb/{kb}/info                   -> {result: kb info} (JsonUtil.parseKbInfoVersion keys:
 *        uploadSizeLimit(+String) traffic* storage* noteCount(Limit) docVersion tagVersion deletedVersion
 *        attVersion styleVersion paramVersion userVersion) - serves both versions and usage
 *   GET  /ks/note/list/version/{kb}         ?version&count -> {result:[doc]} (JsonUtil.parseDocument keys)
 *   POST /ks/note/list/guids/{kb}           json ["docGuid",...] -> {result:[doc]} (unknown guids left out)
 *   GET  /ks/note/search/{kb}               ?ss&count -> {result:[doc + kbGuid]}; every word of ss in title or text
 *   GET  /ks/note/download/{kb}/{doc}       ?downloadInfo=1&downloadData=1 -> {info: doc, html: index.html text,
 *        resources:[{name,size,url}]} (html/resources only for an unencrypted note with data); 404 unknown note
 *   POST /ks/note/upload/{kb}/{doc}         json WizDocument.toJson(...) -> {version} when the server already has
 *        data with that dataMd5 (info saved), else {key}: then send the .ziw with /ks/object/upload, objType
 *        "document"; the info is saved with the data. A note of type "collaboration" has no data
 *        (the co-editing service keeps its body): its info is saved at once, {version}
 *   GET  /ks/attachment/list/version/{kb}   ?version&count -> {result:[att]} (JsonUtil.parseAttachment keys + dataSize)
 *   POST /ks/attachment/upload/{kb}/{doc}/{att}  json WizAttachment.toJson(file,kb) -> {version} or {key} as
 *        above (objType "attachment", objId = att guid); 3330 when the note is not on the server
 *   POST /ks/object/upload/{kb}/{doc}       multipart: key, objType, [objId], partIndex, partCount, file part
 *        "data" (HttpUtil.uploadFile does this) -> {} for each part, {version} after the last
 *   GET  /ks/object/download/{kb}/{doc}     ?objType=document|attachment|resource&objId -> the bytes (the .ziw,
 *        the attachment's .ziw, or one file of the note's index_files/); errors as HTTP 401/403/404
 *   GET  /ks/tag/list/version/{kb}          -> {result:[{tagGuid,parentTagGuid,name,modified,version}]}
 *   POST /ks/tag/upload/{kb}                json [{tagGuid,parentTagGuid,name,modified(ms or "yyyy-MM-dd HH:mm:ss")}]
 *   GET  /ks/deleted/list/version/{kb}      -> {result:[{deletedGuid,type,created,version}]}
 *   POST /ks/deleted/upload/{kb}            json [{deletedGuid,type:"document"|"attachment"|"tag",created}] -
 *        removes the objects
 *   GET  /ks/param/list/version/{kb}        -> {result:[{docGuid,name,value,version}]}
 *   POST /ks/param/upload/{kb}              json [WizParam.toJson()]
 *        (each upload answers {version}: the last version given)
 *   GET  /ks/kv/value/{kb}?key -> {result:{key,value,version}} (no "value" when unset, version 0);
 *   GET  /ks/kv/version/{kb}?key -> {result:version};  PUT /ks/kv/value/{kb} json {key,value} -> {result:version}
 *   POST /ks/share/new     form kbGuid, documentGuid, [expiredAt ISO-8601], [readCountLimit], [password]
 *        -> {result: share};  share = {shareId,url,kbGuid,documentGuid,password,daysLimit,readCountLimit,readCount,expiredAt}
 *   PUT  /ks/share/{shareId} form [expiredAt], [readCountLimit], [password] -> {result: share}
 *   GET  /ks/share/status  ?kb_guid&document_guid -> {result: share or null}
 *   POST /ks/share/mail    form kb_guid, document_guid, mail_to, subject, cc_to_self, reply_to, note -> {}
 *   GET  /ks/favor/status/{kb}?document_guid -> {favor_count, favor_status, favor_users:[{userGuid,userId,alias}]}
 *   GET  /ks/favor/add/{kb}?document_guid, /ks/favor/delete/{kb}?document_guid -> {}
 *   GET  /ks/comment/count/{kb}/{doc} -> {comment_count}
 *   GET  /ks/edit/status?obj_id=<kb>/<doc> -> ["user", ...] (reports younger than 3 minutes)
 *   GET  /ks/edit/editing?obj_id&user_id, /ks/edit/edited?obj_id&user_id -> "success"
 *
 * Web pages (HTML):
 *   /page/comment?kb_guid&document_guid&token   comments of a note; POST text adds one (messages:
 *                                               10 to the note's owner, 30 to each "@user" named)
 *                                               and answers the page calling WizNoteAndroid.setResultCode('1')
 *   /page/note/{token}/{kb}/{doc}/index.html    a note's page, with its index_files/ beside it
 *   /page/share/{shareId}/index.html            a shared note (expiry, read count, password checked)
 *   /page/shares?token, /page/history?kb_guid&obj_guid&token, /page/recycle?kb_guid&token,
 *   /page/points?token                           the user's shares, a note's versions, deleted notes, points
 *   /page/link/{kb}/{doc}                        sign in (POST userId, password) and open the note
 *   /page/invite/{code}                          join a group by invite code (POST userId, password)
 *   /page/message/{type}?...                     where a message opens (redirect)
 *   /page/img/{name}.png, /page/standin?what=    placeholder images and stand-in pages
 *   ?p=wiz&c=create_biz|manage_personal_group|manage_biz_group|manage_biz&a=<form-encoded kb,biz,token>
 *                                                create a group; list/add/remove members, roles, join
 *                                                requests (POST action=add|role|remove|approve)
 *   ?p=wiz&c=account_delete&token=               delete the account (POST password)
 */
package noteserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteServer {
    private final HttpServer http;
    private final ExecutorService executor;
    final Store store;
    private final List<Route> routes = new ArrayList<>();
    private final Pages pages;
    KbApi kbApi;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = args.length > 1 ? new File(args[1]) : null;
        NoteServer server = start(port, dir);
        System.out.println("note server at " + server.getBaseUrl() + (dir == null ? "" : ", data in " + dir));
    }

    /** Starts on 127.0.0.1; port 0 takes a free port. dir may be null (state in memory). */
    public static NoteServer start(int port, File dir) throws IOException {
        try {
            return new NoteServer(port, dir);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private NoteServer(int port, File dir) throws IOException, JSONException {
        store = new Store(dir);
        kbApi = new KbApi(this);
        kbApi.register();
        new AccountApi(this).register();
        pages = new Pages(this);
        pages.register();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "note-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Publishes the splash ad that the "ad" command serves from now on, as the ad service's operator does. */
    public void publishAd(JSONObject ad) throws IOException, JSONException {
        synchronized (store) {
            store.root.put("ad", ad);
            store.save();
        }
    }

    /** Sets one of the OEM settings the "oem" command serves (HideRegister, HideMyWiz, ...), as the server's administrator does. */
    public void setOem(String key, boolean value) throws IOException, JSONException {
        synchronized (store) {
            oem().put(key, value);
            store.save();
        }
    }

    private JSONObject oem() throws JSONException {
        if (!store.root.has("oem")) {
            store.root.put("oem", new JSONObject().put("HideSocialLogin", true).put("HideTryWithoutSignUp", false));
        }
        return store.root.getJSONObject("oem");
    }

    /** Prices the store's template (by file name) as the store's operator does; 0 makes it free. */
    public void priceTemplate(String fileName, int yuan) throws IOException, JSONException {
        synchronized (store) {
            Store.child(store.root, "templatePrices").put(fileName, yuan);
            store.save();
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** A copy of the whole state, as a test reads what the clients stored. */
    public JSONObject state() {
        synchronized (store) {
            try {
                return new JSONObject(store.root.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Saves an html note in the user's personal kb as another device of the user would; its guid. */
    public String addNote(String userId, String title, String folder, String html) throws Exception {
        synchronized (store) {
            JSONObject user = store.findUser(userId);
            String guid = kbApi.saveHtmlNote(store.kb(user.getString("kbGuid")), user, title, folder, "", html);
            store.save();
            return guid;
        }
    }

    // ---- what other users do, put into the state as their clients would (tests run the server in-process)

    /** The user, signed up with password "secret1" when new. */
    private JSONObject someone(String userId) throws Exception {
        JSONObject u = store.findUser(userId);
        if (u == null) {
            u = new JSONObject().put("userGuid", store.newGuid()).put("userId", userId).put("displayName", "")
                    .put("created", System.currentTimeMillis()).put("inviteCode", store.newToken().substring(0, 8));
            String salt = store.newToken();
            u.put("salt", salt).put("pwHash", store.hashPassword(salt, "secret1"));
            store.obj("users").put(u.getString("userGuid"), u);
            u.put("kbGuid", store.newKb(userId, null, u, true).getString("kbGuid"));
        }
        return u;
    }

    /** A group ownerId makes, the others joined with the role; its kb guid. */
    public String makeGroup(String ownerId, String name, int role, String... memberIds) throws Exception {
        synchronized (store) {
            JSONObject kb = store.newKb(name, null, someone(ownerId), false);
            for (String id : memberIds) {
                kb.getJSONObject("members").put(someone(id).getString("userGuid"), role);
            }
            store.save();
            return kb.getString("kbGuid");
        }
    }

    /**
     * A team ownerId makes with one encrypted group, as on the team's console: the team key
     * (certJson {n,e,d,hint}) is kept under the owner's "BizCert/<bizGuid>"; the others join team
     * and group as admins. The group's kb guid.
     */
    public String makeEncryptedTeam(String ownerId, String bizName, String groupName, String certJson,
            String... adminIds) throws Exception {
        synchronized (store) {
            JSONObject owner = someone(ownerId);
            String bizGuid = store.newGuid();
            JSONObject users = new JSONObject().put(owner.getString("userGuid"), Store.ROLE_ADMIN);
            store.obj("bizs").put(bizGuid, new JSONObject().put("bizGuid", bizGuid).put("name", bizName)
                    .put("level", 0).put("users", users));
            JSONObject kb = store.newKb(groupName, bizGuid, owner, false).put("encrypt", true);
            for (String id : adminIds) {
                users.put(someone(id).getString("userGuid"), Store.ROLE_ADMIN);
                kb.getJSONObject("members").put(someone(id).getString("userGuid"), Store.ROLE_ADMIN);
            }
            long version = owner.optLong("kvVersion") + 1;
            owner.put("kvVersion", version);
            Store.child(owner, "kv").put("BizCert/" + bizGuid,
                    new JSONObject().put("value", certJson).put("version", version));
            store.save();
            return kb.getString("kbGuid");
        }
    }

    /** A note userId writes in the kb (one html page in /My Notes/); its guid. */
    public String writeNote(String kbGuid, String userId, String title, String html) throws Exception {
        synchronized (store) {
            String guid = kbApi.saveHtmlNote(store.kb(kbGuid), someone(userId), title, "", "", html);
            store.save();
            return guid;
        }
    }

    /** userId saves new text into the note, as their client uploads an edit. */
    public void editNote(String kbGuid, String docGuid, String userId, String html) throws Exception {
        synchronized (store) {
            kbApi.saveHtml(store.kb(kbGuid), someone(userId), docGuid, new JSONObject(), html);
            store.save();
        }
    }

    /** userId comments on the note as on its comment page. */
    public void comment(String kbGuid, String docGuid, String userId, String text) throws Exception {
        synchronized (store) {
            JSONObject kb = store.kb(kbGuid);
            pages.addComment(someone(userId), kb, docGuid, Store.child(kb, "docs").getJSONObject(docGuid), text);
            store.save();
        }
    }

    /** userId puts the tag (made when the kb has none of that name) on the note, as its client would. */
    public void tagNote(String kbGuid, String docGuid, String userId, String tagName) throws Exception {
        synchronized (store) {
            JSONObject kb = store.kb(kbGuid);
            JSONObject tag = null;
            for (JSONObject t : Store.values(kb.optJSONObject("tags"))) {
                tag = tagName.equals(t.optString("name")) ? t : tag;
            }
            if (tag == null) {
                tag = new JSONObject().put("tagGuid", store.newGuid()).put("parentTagGuid", "").put("name", tagName)
                        .put("modified", System.currentTimeMillis()).put("version", Store.nextVersion(kb));
                Store.child(kb, "tags").put(tag.getString("tagGuid"), tag);
            }
            JSONObject doc = Store.child(kb, "docs").getJSONObject(docGuid);
            String tags = doc.optString("tags");
            doc.put("tags", (tags.isEmpty() ? "" : tags + "*") + tag.getString("tagGuid"))
                    .put("version", Store.nextVersion(kb));
            store.save();
        }
    }

    // ---- routing

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    private static class Route {
        final String method;
        final String[] pattern;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern.substring(1).split("/");
            this.handler = handler;
        }

        /** Fills r.vars; "{x}" takes one segment, a final "*" the rest of the path. */
        boolean matches(Req r) {
            if (!method.equals(r.method)) {
                return false;
            }
            Map<String, String> vars = new HashMap<>();
            for (int i = 0; i < pattern.length; i++) {
                String p = pattern[i];
                if (p.equals("*")) {
                    StringBuilder rest = new StringBuilder();
                    for (int j = i; j < r.seg.length; j++) {
                        rest.append(j > i ? "/" : "").append(r.seg[j]);
                    }
                    vars.put("*", rest.toString());
                    r.vars = vars;
                    return true;
                }
                if (i >= r.seg.length) {
                    return false;
                }
                if (p.startsWith("{")) {
                    vars.put(p.substring(1, p.length() - 1), r.seg[i]);
                } else if (!p.equals(r.seg[i])) {
                    return false;
                }
            }
            if (pattern.length != r.seg.length) {
                return false;
            }
            r.vars = vars;
            return true;
        }
    }

    void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    /** A JSON error answer the client turns into ReturnCodeException(code). */
    static class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** An error answered with an HTTP status, for binary downloads. */
    static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static class Html {
        final String text;

        Html(String text) {
            this.text = text;
        }
    }

    static class Bin {
        final String type;
        final byte[] data;

        Bin(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    static class Redirect {
        final String url;

        Redirect(String url) {
            this.url = url;
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Req r = new Req(ex);
            Object result;
            synchronized (store) {
                result = dispatch(r);
                if (!"GET".equals(r.method) || r.dirty) {
                    store.save();
                }
            }
            if (result instanceof Html) {
                type = "text/html; charset=utf-8";
                out = ((Html) result).text.getBytes(StandardCharsets.UTF_8);
            } else if (result instanceof Bin) {
                type = ((Bin) result).type;
                out = ((Bin) result).data;
            } else if (result instanceof Redirect) {
                ex.getResponseHeaders().set("Location", ((Redirect) result).url);
                status = 302;
                out = new byte[0];
            } else {
                out = String.valueOf(result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiError e) {
            out = error(e.code, e.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (HttpError e) {
            status = e.status;
            out = error(e.status, e.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = error(60000, String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object dispatch(Req r) throws Exception {
        if ("wiz".equals(r.query.get("p")) && r.query.containsKey("c")) {
            String c = r.query.get("c");
            if ("endpoints".equals(c)) {
                return endpoints(r.base);
            }
            if ("oem".equals(c)) {
                synchronized (store) {
                    return new JSONObject(oem().toString()).put("licence", store.root.getString("serverId"));
                }
            }
            return pages.command(r, c);
        }
        for (Route route : routes) {
            if (route.matches(r)) {
                return route.handler.handle(r);
            }
        }
        throw new HttpError(404, "no route: " + r.method + " " + r.path);
    }

    /** The table WizApiUrl2.get(command) resolves; "{x}" placeholders are filled by the client. */
    private JSONObject endpoints(String b) throws JSONException {
        JSONObject t = new JSONObject();
        t.put("account_server_url", b).put("wizas", b).put("message_server", b + "/msg")
                .put("web_api", b + "/web").put("feedback_api", b + "/feedback")
                .put("crash_report", b + "/crash").put("analytics", b + "/analytics")
                .put("openapi_url", b).put("download_server", b).put("share_server", b + "/ks/share")
                .put("edit_status", b + "/ks/edit")
                .put("comment", b + "/page/comment?kb_guid={kbGuid}&document_guid={documentGuid}&token={token}")
                .put("comment_count", "{server_url}/ks/comment/count/{kbGuid}/{documentGuid}?token={token}")
                .put("mail_share", "{server_url}/ks/share/mail").put("mail_share_v2", "{server_url}/ks/share/mail")
                .put("recyle_doc", b + "/page/recycle?kb_guid={kbGuid}&token={token}")
                .put("recyle_attachment", b + "/page/recycle")
                .put("point_log", b + "/page/points?token={token}")
                .put("note_link", b + "/page/link/{kb_guid}/{document_guid}")
                .put("apply_invited", b + "/page/invite/{code}")
                .put("oauth_bind", b + "/page/standin?what=oauth_bind&st={st}&token={token}&name={snsName}")
                .put("oauth_unbind", b + "/as/oauth/unbind?st={st}&token={token}")
                .put("oauth_user_info", b + "/page/standin?what=oauth_user_info&token={token}")
                .put("search_help", b + "/page/standin?what=search_help&keyword={keyword}")
                .put("share_list", b + "/page/shares?token={token}")
                .put("history", b + "/page/history?kb_guid={kb_guid}&obj_type={obj_type}&obj_guid={obj_guid}"
                        + "&token={token}&client_type={client_type}")
                .put("mobile_history", b + "/page/history?kb_guid={kb_guid}&obj_type={obj_type}&obj_guid={obj_guid}"
                        + "&token={token}&client_type={client_type}")
                .put("share_url", b + "/page/shares?kb_guid={kb_guid}&doc_guid={doc_guid}&token={token}")
                .put("login_url", b + "/page/standin?what=login_url");
        for (String icon : new String[] {"message_icons_apply_group", "message_icons_admin_permit",
                "message_icons_system"}) {
            t.put(icon, b + "/page/img/" + icon + ".png");
        }
        // getMessageOpenUrl leaves the placeholder of an empty field in the address, so each type's
        // address asks only for what its messages always have
        for (int type : new int[] {0, 1, 10, 20, 30, 40, 60, 61}) {
            t.put("message_" + type, b + "/page/message/" + type + "?token={token}&kb_guid={kb_guid}"
                    + "&document_guid={document_guid}");
        }
        for (int type : new int[] {50, 51}) {
            t.put("message_" + type, b + "/page/message/" + type + "?token={token}&kb_guid={kb_guid}");
        }
        t.put("message_100", b + "/page/message/100?token={token}");
        return t;
    }

    // ---- helpers shared by the API classes

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("returnCode", 200).put("returnMessage", "OK");
    }

    static JSONObject ok(Object result) throws JSONException {
        return ok().put("result", result == null ? JSONObject.NULL : result);
    }

    static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("returnCode", code).put("returnMessage", message).put("externCode", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user of the request's token, or ApiError 301. */
    JSONObject user(Req r) throws Exception {
        JSONObject user = store.userByToken(r.p("token"));
        if (user == null) {
            throw new ApiError(301, "invalid token");
        }
        return user;
    }

    /** The kb when the user is a member with at most maxRole (lower = more rights). */
    JSONObject kb(JSONObject user, String kbGuid, int maxRole) throws ApiError {
        JSONObject kb = store.kb(kbGuid);
        if (kb == null) {
            throw new ApiError(404, "no such kb: " + kbGuid);
        }
        int role = Store.role(kb, user);
        if (role < 0 || role > maxRole) {
            throw new ApiError(333, "no permission");
        }
        return kb;
    }

    static String alias(JSONObject user) {
        String name = user.optString("displayName");
        return name.isEmpty() ? user.optString("userId") : name;
    }

    /** The kb's members the text names with "@" and their user id or display name. */
    List<JSONObject> named(JSONObject kb, String text) throws JSONException {
        List<JSONObject> named = new ArrayList<>();
        for (String guid : AccountApi.keys(kb.getJSONObject("members"))) {
            JSONObject m = store.userByGuid(guid);
            if (m != null && names(text, m)) {
                named.add(m);
            }
        }
        return named;
    }

    static boolean names(String text, JSONObject user) {
        return text.contains("@" + user.optString("userId")) || text.contains("@" + alias(user));
    }

    /** Adds a message for the receiver; see JsonUtil.parseMessages for the fields. */
    void addMessage(JSONObject receiver, int type, JSONObject sender, JSONObject kb, String docGuid, String title,
            String body) throws JSONException {
        if (receiver == null
                || (sender != null && receiver.optString("userGuid").equals(sender.optString("userGuid")))) {
            return;
        }
        long version = store.nextSeq();
        JSONObject m = new JSONObject();
        m.put("id", version).put("version", version).put("message_type", type)
                .put("biz_guid", kb == null ? "" : kb.optString("bizGuid"))
                .put("kb_guid", kb == null ? "" : kb.optString("kbGuid"))
                .put("document_guid", docGuid == null ? "" : docGuid).put("title", title == null ? "" : title)
                .put("receiver_guid", receiver.optString("userGuid")).put("receiver_id", receiver.optString("userId"))
                .put("receiver_alias", alias(receiver))
                .put("sender_guid", sender == null ? "" : sender.optString("userGuid"))
                .put("sender_id", sender == null ? "" : sender.optString("userId"))
                .put("sender_alias", sender == null ? "" : alias(sender))
                .put("message_body", body == null ? "" : body).put("note", "")
                .put("dt_created", System.currentTimeMillis()).put("read_status", 0).put("delete_status", 0)
                .put("email_status", 0).put("sms_status", 0);
        store.arr("messages").put(m);
    }

    static String str(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    // ---- request

    static final class Req {
        final HttpExchange ex;
        final String method;
        final String path;
        final String[] seg;
        final String base;
        final Map<String, String> query;
        final Map<String, String> form = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final byte[] body;
        Map<String, String> vars = new HashMap<>();
        /** Set when a GET changed the state, so it is saved. */
        boolean dirty;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase();
            path = ex.getRequestURI().getPath();
            String p = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            seg = p.length() <= 1 ? new String[0] : p.substring(1).split("/");
            String host = ex.getRequestHeaders().getFirst("Host");
            base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
            query = parseForm(ex.getRequestURI().getRawQuery());
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                int n;
                while ((n = in.read(b)) > 0) {
                    buf.write(b, 0, n);
                }
                body = buf.toByteArray();
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                form.putAll(parseForm(str(body)));
            } else if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            }
        }

        /** A form field, else a query parameter, else null. */
        String p(String name) {
            return form.containsKey(name) ? form.get(name) : query.get(name);
        }

        String p(String name, String def) {
            String v = p(name);
            return v == null ? def : v;
        }

        String need(String name) throws ApiError {
            String v = p(name);
            if (v == null || v.isEmpty()) {
                throw new ApiError(400, "missing parameter: " + name);
            }
            return v;
        }

        long num(String name, long def) {
            try {
                return Long.parseLong(p(name));
            } catch (RuntimeException e) {
                return def;
            }
        }

        String var(String name) {
            return vars.get(name);
        }

        JSONObject json() throws JSONException {
            return new JSONObject(str(body));
        }

        JSONArray jsonArray() throws JSONException {
            return new JSONArray(str(body));
        }

        static Map<String, String> parseForm(String s) {
            Map<String, String> map = new HashMap<>();
            if (s == null || s.isEmpty()) {
                return map;
            }
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i);
                String v = i < 0 ? "" : pair.substring(i + 1);
                map.putIfAbsent(decode(k), decode(v));
            }
            return map;
        }

        static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        private void parseMultipart(String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break;
                }
                start += 2; // CRLF after the boundary
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delim, start);
                if (headerEnd < 0 || next < 0) {
                    break;
                }
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                int dataStart = headerEnd + 4;
                int dataEnd = next - 2; // CRLF before the next boundary
                byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
                System.arraycopy(body, dataStart, data, 0, data.length);
                String name = headerValue(headers, "name");
                if (name != null) {
                    if (headerValue(headers, "filename") != null) {
                        files.put(name, data);
                    } else {
                        form.put(name, str(data));
                    }
                }
                pos = next;
            }
        }

        private static String headerValue(String headers, String key) {
            int i = headers.indexOf(" " + key + "=\"");
            if (i < 0) {
                i = headers.indexOf(";" + key + "=\"");
            }
            if (i < 0) {
                return null;
            }
            int s = i + key.length() + 3;
            return headers.substring(s, headers.indexOf('"', s));
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}
