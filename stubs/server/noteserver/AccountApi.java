// Part of the stand-in for the note service (see NoteServer): the account server (/as/...),
// the message server (/msg/...), reminders, certificates, invites, templates, web gathering,
// feedback and report sinks, written from the calls in sdk.api.WizASXmlRpcServer and
// note.sdk.LoginHelper. Social sign-in and payment are not rebuilt: they answer "not available"
// and "unpaid".
package noteserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import noteserver.NoteServer.ApiError;
import noteserver.NoteServer.Bin;
import noteserver.NoteServer.HttpError;
import noteserver.NoteServer.Req;

/**
 * Routes the account-side HTTP calls onto the NoteServer given to the constructor, and keeps every
 * record as JSON inside that server's Store. register() must run before any request, since it is
 * what installs the routes. Most handlers first resolve the caller through s.user(r), then read or
 * change users, kbs, orders, invites, tasks, records and messages in the Store. Some handlers set
 * r.dirty after changing state. Reminders are never run on a timer: listing tasks or records first
 * calls advanceTasks, which turns each due active task into a record and a message and moves
 * repeating tasks to their next time. A page-gathering request starts a daemon thread that fetches
 * the URL and then, while holding the Store's lock, saves the note and the task status.
 */
class AccountApi {
    private static final int UPLOAD_SIZE_LIMIT = 50 * 1024 * 1024;
    private static final Pattern USER_ID = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+|\\+?[0-9]{6,20}");

    /** The price list (yuan) of what the client sells, by product_type; "price" serves the VIP ones. */
    static final JSONObject PRICES = new JSONObject(Map.of("v031", "8", "v366", "78"));

    private final NoteServer s;
    private final Store store;
    /** Avatar parts received so far, per user. */
    private final Map<String, List<byte[]>> avatarParts = new HashMap<>();

    AccountApi(NoteServer server) {
        s = server;
        store = server.store;
    }

    void register() {
        s.route("POST", "/as/user/signup", this::signup);
        s.route("POST", "/as/user/login", this::login);
        s.route("GET", "/as/user/info", r -> {
            JSONObject u = s.user(r);
            // Bindings ("sns": st -> account name) are only ever made elsewhere; here they can be undone.
            JSONObject sns = u.optJSONObject("sns") == null ? new JSONObject() : u.getJSONObject("sns");
            return NoteServer.ok(userResult(u, r.p("token"), r.base)).put("sns_status", new JSONObject()
                    .put("openid_qq_app_alias", sns.optString("qq_app")).put("openid_sina_alias", sns.optString("sina"))
                    .put("openid_weixin_alias", sns.optString("weixin")));
        });
        s.route("GET", "/as/user/keep", r -> {
            markDay(s.user(r));
            r.dirty = true;
            return NoteServer.ok();
        });
        s.route("GET", "/as/user/groups", this::groups);
        s.route("GET", "/as/user/bizs", this::bizs);
        s.route("GET", "/as/biz/users", this::bizUsers);
        s.route("GET", "/as/user/kb/info/all", r -> {
            JSONArray list = new JSONArray();
            for (JSONObject kb : store.kbsOf(s.user(r))) {
                list.put(KbApi.kbInfo(store, kb));
            }
            return NoteServer.ok(list);
        });
        s.route("GET", "/as/user/kv/versions", r -> {
            JSONArray list = new JSONArray();
            for (JSONObject kb : store.kbsOf(s.user(r))) {
                JSONArray versions = new JSONArray();
                JSONObject kv = kb.optJSONObject("kv");
                for (String key : keys(kv)) {
                    versions.put(new JSONObject().put("key", key)
                            .put("version", kv.getJSONObject(key).optLong("version")));
                }
                list.put(new JSONObject().put("kbGuid", kb.getString("kbGuid")).put("versions", versions));
            }
            return NoteServer.ok(list);
        });
        s.route("GET", "/as/kv/value/{user}", r -> NoteServer.ok(KbApi.kvGet(ownKv(r), r.need("key"))));
        s.route("GET", "/as/kv/version/{user}", r ->
                NoteServer.ok(KbApi.kvGet(ownKv(r), r.need("key")).optLong("version")));
        s.route("PUT", "/as/kv/value/{user}", r -> {
            JSONObject user = ownKvUser(r);
            JSONObject body = r.json();
            long version = user.optLong("kvVersion") + 1;
            user.put("kvVersion", version);
            Store.child(user, "kv").put(body.getString("key"),
                    new JSONObject().put("value", body.opt("value")).put("version", version));
            return NoteServer.ok(version);
        });
        s.route("POST", "/as/user/cert", r -> {
            JSONObject b = r.json();
            s.user(r).put("cert", new JSONObject().put("n", b.optString("n")).put("e", b.optString("e"))
                    .put("d", b.optString("d")).put("hint", b.optString("hint")));
            return NoteServer.ok();
        });
        // a user without a certificate gets an empty one, which the client reads as "not set up"
        s.route("GET", "/as/user/cert", r -> NoteServer.ok(s.user(r).optJSONObject("cert") == null
                ? new JSONObject() : s.user(r).getJSONObject("cert")));
        s.route("GET", "/as/biz/cert/{biz}", this::bizCert);
        s.route("PUT", "/as/users/update_info", r -> {
            earn(s.user(r).put("displayName", r.need("displayname")), 6);
            return NoteServer.ok();
        });
        s.route("POST", "/as/users/change_pwd", r -> {
            JSONObject u = s.user(r);
            checkPassword(u, r.p("old_pwd", ""));
            setPassword(u, r.need("new_pwd"));
            return NoteServer.ok();
        });
        s.route("POST", "/as/users/change_account", r -> {
            JSONObject u = s.user(r);
            checkPassword(u, r.p("password", ""));
            String id = checkNewUserId(r.need("new_user_id"));
            u.put("userId", id);
            return NoteServer.ok();
        });
        s.route("POST", "/as/users/avatar", this::uploadAvatar);
        s.route("GET", "/as/user/avatar/{id}", r -> {
            JSONObject u = store.findUser(r.var("id"));
            byte[] data = u == null ? null : store.getBlob("avatar/" + u.getString("userGuid"));
            if (data == null) {
                throw new HttpError(404, "no avatar");
            }
            boolean jpeg = data.length > 1 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
            return new Bin(jpeg ? "image/jpeg" : "image/png", data);
        });
        s.route("POST", "/as/users/verify_mobile/sms_captcha", r -> {
            JSONObject u = s.user(r);
            String code = String.format("%06d", (int) (Math.random() * 1000000));
            u.put("pendingMobile", new JSONObject().put("mobile", r.need("mobile")).put("code", code));
            // Stands in for the SMS gateway: the message is kept in the outbox.
            store.arr("outbox").put(new JSONObject().put("sms", r.p("mobile")).put("text", code)
                    .put("time", System.currentTimeMillis()));
            return NoteServer.ok();
        });
        s.route("POST", "/as/users/verify_mobile", r -> {
            JSONObject u = s.user(r);
            JSONObject pending = u.optJSONObject("pendingMobile");
            if (pending == null || !pending.optString("mobile").equals(r.p("mobile"))
                    || !pending.optString("code").equals(r.p("captcha"))) {
                throw new ApiError(366, "wrong or expired captcha"); // the code the client shows
            }
            u.put("mobile", pending.getString("mobile")).put("mobileVerify", 1).remove("pendingMobile");
            return NoteServer.ok();
        });
        s.route("GET", "/as/user_medal_record/data", r -> {
            JSONObject u = s.user(r);
            return NoteServer.ok().put("comment_counts", u.optInt("commentCount"))
                    .put("sync_days", u.optJSONArray("days") == null ? 0 : u.getJSONArray("days").length());
        });
        s.route("GET", "/as/medals", r -> {
            s.user(r);
            return NoteServer.ok().put("groups", medalCatalogue())
                    .put("image_group_background_link", r.base + "/page/img/medal_group_{id}.png")
                    .put("help_link", r.base + "/page/standin?what=medal&id={id}")
                    .put("image_gray_link", r.base + "/page/img/medal_gray_{id}.png")
                    .put("image_color_link", r.base + "/page/img/medal_color_{id}.png");
        });
        s.route("GET", "/as/user_medal_record", r -> {
            JSONArray medals = s.user(r).optJSONArray("medals");
            return NoteServer.ok(medals == null ? new JSONArray() : medals);
        });
        s.route("GET", "/as/templates", this::templates);
        s.route("GET", "/as/templates/download/{id}", r -> {
            String[] t = templates().get(r.var("id"));
            if (t == null) {
                throw new HttpError(404, "no template");
            }
            return new Bin("application/octet-stream", templateZiw(t));
        });
        s.route("GET", "/as/templates/file/{name}", r -> {
            File f = new File(templateDir(), r.var("name"));
            if (f.isFile()) {
                return new Bin("application/octet-stream", Files.readAllBytes(f.toPath()));
            }
            if (r.var("name").endsWith(".js")) {
                return new Bin("application/javascript", new byte[0]);
            }
            return new Bin("image/png", Pages.png(0x9e9e9e));
        });
        s.route("GET", "/as/groups/invites", r -> {
            JSONObject kb = s.kb(s.user(r), r.need("kb_guid"), Store.ROLE_SUPER);
            for (JSONObject inv : Store.values(store.obj("invites"))) {
                if (inv.optString("kbGuid").equals(kb.getString("kbGuid"))) {
                    return NoteServer.ok(inv);
                }
            }
            throw new ApiError(30312, "no invite code");
        });
        s.route("POST", "/as/groups/invites", r -> {
            JSONObject kb = s.kb(s.user(r), r.need("kb_guid"), Store.ROLE_SUPER);
            for (JSONObject inv : Store.values(store.obj("invites"))) {
                if (inv.optString("kbGuid").equals(kb.getString("kbGuid"))) {
                    store.obj("invites").remove(inv.optString("id"));
                }
            }
            long id = store.nextSeq();
            JSONObject inv = new JSONObject().put("id", id).put("kbGuid", kb.getString("kbGuid"))
                    .put("code", store.newToken().substring(0, 10)).put("active", 1);
            setInvite(inv, r);
            store.obj("invites").put(String.valueOf(id), inv);
            return NoteServer.ok().put("group_invite_code", inv.getString("code"));
        });
        s.route("PUT", "/as/groups/invites/{id}", r -> {
            JSONObject inv = store.obj("invites").optJSONObject(r.var("id"));
            if (inv == null) {
                throw new ApiError(30312, "no invite code");
            }
            s.kb(s.user(r), inv.getString("kbGuid"), Store.ROLE_SUPER);
            setInvite(inv, r);
            if ("true".equals(r.p("refresh_code"))) {
                inv.put("code", store.newToken().substring(0, 10)).put("active", 1);
            }
            return NoteServer.ok().put("group_invite_code", inv.getString("code"));
        });
        // Orders are kept, but no payment provider is reached from here, so none is ever paid.
        s.route("GET", "/as/pay2/person", r -> {
            JSONObject u = s.user(r);
            String id = String.valueOf(store.nextSeq());
            store.obj("orders").put(id, new JSONObject().put("userGuid", u.getString("userGuid"))
                    .put("method", r.need("pay_type")).put("product", r.need("product_type"))
                    .put("count", r.p("pay_count", "1")).put("price", PRICES.optString(r.p("product_type"), ""))
                    .put("status", 0).put("time", System.currentTimeMillis()));
            r.dirty = true;
            return NoteServer.ok().put("pay_id", id)
                    .put("ali_params", new JSONObject().put("order_info", "out_trade_no=" + id).put("out_trade_no", id))
                    .put("weixin_params", new JSONObject().put("appid", "").put("noncestr", store.newToken())
                            .put("package", "Sign=WXPay").put("partnerid", "").put("prepayid", id).put("sign", "")
                            .put("timestamp", System.currentTimeMillis() / 1000));
        });
        s.route("GET", "/as/pay2/order", r -> {
            JSONObject u = s.user(r);
            JSONObject order = store.obj("orders").optJSONObject(r.p("pay_id", ""));
            if (order == null || !order.getString("userGuid").equals(u.getString("userGuid"))) {
                throw new ApiError(404, "no such order");
            }
            return NoteServer.ok().put("charge_status", order.getInt("status"));
        });
        s.route("GET", "/as/private/collector/settings", r -> NoteServer.ok(new JSONObject()
                .put("wizMyWizEmail", KbApi.kvGet(s.user(r).optJSONObject("kv"), "WizMyWizEmail").optString("value"))));
        s.route("GET", "/as/oauth/unbind", r -> {
            JSONObject sns = s.user(r).optJSONObject("sns");
            if (sns == null || sns.remove(r.need("st")) == null) {
                throw new ApiError(404, "not bound");
            }
            r.dirty = true;
            return NoteServer.ok();
        });
        s.route("POST", "/a/openid2/auth_qq", r -> {
            // This route always answers error 60000 and never signs anyone in, whereas the service
            // the client is written for signs the user in through this QQ call.
            throw new ApiError(60000, "social sign-in is not available on this server");
        });
        // No social service is reached from here: the code the app got from the social app stands
        // for the social user. An unknown one gets a state to sign up (bind or create) with.
        s.route("POST", "/a/openid2/auth_code", r -> {
            if (bound(r.need("type"), r.need("code")) != null) {
                throw new ApiError(36011, "bound to another account");
            }
            String state = store.newToken();
            Store.child(store.root, "snsStates").put(state, new JSONObject().put("st", r.need("type")).put("id", r.need("code")));
            return NoteServer.ok().put("binding_status", "signup").put("state", state);
        });
        s.route("POST", "/a/openid2/oauth_signup", this::snsSignup);
        registerReminders();
        registerMessages();
        s.route("POST", "/web/gather/add", this::gatherAdd);
        s.route("GET", "/web/gather/status", r -> {
            JSONObject g = store.obj("gather").optJSONObject(r.need("custom_id"));
            if (g == null) {
                return new JSONObject().put("return_code", 404).put("return_message", "no such task");
            }
            return new JSONObject().put("return_code", 200).put("status", g.getString("status"))
                    .put("message", g.optString("message"));
        });
        s.route("POST", "/feedback", r -> {
            JSONObject u = store.userByToken(r.p("token"));
            JSONObject fb = new JSONObject(r.form).put("time", System.currentTimeMillis())
                    .put("userGuid", u == null ? "" : u.getString("userGuid"));
            fb.remove("token");
            store.arr("feedback").put(fb);
            return NoteServer.ok();
        });
        for (String sink : new String[] {"/analytics", "/crash"}) {
            s.route("POST", sink, r -> {
                store.arr("reports").put(new JSONObject().put("kind", sink.substring(1))
                        .put("time", System.currentTimeMillis()).put("body", NoteServer.str(r.body)));
                return new JSONObject().put("return_code", 200).put("return_message", "OK");
            });
        }
    }

    // ---- accounts

    private Object signup(Req r) throws Exception {
        JSONObject b = r.json();
        newUser(b.optString("userId").trim(), b.optString("password"));
        return NoteServer.ok();
    }

    private JSONObject newUser(String userId, String password) throws Exception {
        String id = checkNewUserId(userId);
        if (password.isEmpty()) {
            throw new ApiError(400, "empty password");
        }
        JSONObject u = new JSONObject();
        String guid = store.newGuid();
        u.put("userGuid", guid).put("userId", id).put("displayName", "").put("created", System.currentTimeMillis())
                .put("inviteCode", store.newToken().substring(0, 8)).put("mobileVerify", 0);
        setPassword(u, password);
        store.obj("users").put(guid, u);
        u.put("kbGuid", store.newKb(id, null, u, true).getString("kbGuid"));
        return u;
    }

    /** The user the social identity is bound to, or null. */
    private JSONObject bound(String st, String id) throws JSONException {
        for (JSONObject u : Store.values(store.obj("users"))) {
            if (u.optJSONObject("sns") != null && id.equals(u.getJSONObject("sns").optString(st, null))) {
                return u;
            }
        }
        return null;
    }

    /** Binds the state's social identity to an existing account (type exist) or a new one (type new). */
    private Object snsSignup(Req r) throws Exception {
        JSONObject sns = Store.child(store.root, "snsStates").optJSONObject(r.need("state"));
        if (sns == null || !sns.getString("st").equals(r.need("st"))) {
            throw new ApiError(36000, "unknown state");
        }
        String userId = r.p("userId", "").trim();
        JSONObject u;
        if ("exist".equals(r.need("type"))) {
            u = store.findUser(userId);
            if (u == null) {
                throw new ApiError(31004, "unknown user");
            }
            checkPassword(u, r.p("password", ""));
        } else if ("new".equals(r.need("type"))) {
            u = newUser(userId, r.p("password", ""));
        } else {
            // Any type other than "exist" or "new" is refused with error 60000, so this server
            // never creates the automatic account that the error text says it does not offer.
            throw new ApiError(60000, "no automatic accounts on this server");
        }
        Store.child(u, "sns").put(sns.getString("st"), sns.getString("id"));
        store.obj("snsStates").remove(r.need("state"));
        return NoteServer.ok().put("user_id", u.getString("userId")).put("access_token",
                java.util.Base64.getEncoder().encodeToString(r.p("password", "").getBytes(StandardCharsets.UTF_8)));
    }

    private Object login(Req r) throws Exception {
        JSONObject b = r.json();
        JSONObject u = store.findUser(b.optString("userId").trim());
        if (u == null) {
            throw new ApiError(31001, "unknown user");
        }
        checkPassword(u, b.optString("password"));
        markDay(u);
        return NoteServer.ok(userResult(u, store.issueToken(u), r.base));
    }

    /** The login result in the flat shape JsonUtil.parseUser reads. */
    private static JSONObject userResult(JSONObject u, String token, String base) throws JSONException {
        String id = u.getString("userId");
        return new JSONObject().put("token", token).put("kbGuid", u.getString("kbGuid"))
                .put("userGuid", u.getString("userGuid")).put("email", id.contains("@") ? id : "")
                .put("displayname", u.optString("displayName")).put("created", u.optLong("created"))
                .put("mobile", u.has("mobile") ? u.get("mobile") : JSONObject.NULL)
                .put("mobileVerify", String.valueOf(u.optInt("mobileVerify"))).put("emailVerify", "0")
                .put("userLevel", String.valueOf(1 + u.optInt("points") / 100)).put("userLevelName", "")
                .put("userPoints", String.valueOf(u.optInt("points")))
                .put("inviteCode", u.optString("inviteCode")).put("userType", "free").put("vipDate", 0)
                .put("mywizEmail", u.optString("mywizEmail")).put("uploadSizeLimit", UPLOAD_SIZE_LIMIT).put("syncType", "0")
                .put("kbServer", base).put("kbXmlRpcServer", base + "/ks");
    }

    private String checkNewUserId(String id) throws ApiError {
        if (!USER_ID.matcher(id).matches()) {
            throw new ApiError(322, "invalid user id");
        }
        if (store.findUser(id) != null) {
            throw new ApiError(31000, "user id already in use");
        }
        return id;
    }

    private void setPassword(JSONObject u, String password) throws JSONException {
        String salt = store.newToken();
        u.put("salt", salt).put("pwHash", store.hashPassword(salt, password));
    }

    private void checkPassword(JSONObject u, String password) throws ApiError {
        if (!store.hashPassword(u.optString("salt"), password).equals(u.optString("pwHash"))) {
            throw new ApiError(31002, "wrong password");
        }
    }

    /** Remembers the days the user signed in or kept the session alive (sync_days). */
    private static void markDay(JSONObject u) throws JSONException {
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        JSONArray days = u.optJSONArray("days");
        if (days == null) {
            days = new JSONArray();
            u.put("days", days);
        }
        for (int i = 0; i < days.length(); i++) {
            if (day.equals(days.optString(i))) {
                return;
            }
        }
        days.put(day);
        award(u, 1, "Daily sign-in");
        earn(u, MEDAL_FIRST_DAY);
    }

    /**
     * The medals this server gives, by what it sees: signing in, a name, an avatar (ids as the
     * client's WizMedalUtil achievements), as the catalogue /as/medals serves.
     */
    private static final long MEDAL_FIRST_DAY = 1;
    private static final Object[][] MEDALS = {
        {MEDAL_FIRST_DAY, "First day", "Sign in for the first time", 10},
        {5L, "A face", "Set an avatar", 5},
        {6L, "A name", "Set a nickname", 5},
    };

    private static JSONArray medalCatalogue() throws JSONException {
        JSONArray medals = new JSONArray();
        for (Object[] m : MEDALS) {
            medals.put(new JSONObject().put("medalId", m[0]).put("title", m[1]).put("description", m[2])
                    .put("rewardPoint", m[3]).put("isForever", true));
        }
        return new JSONArray().put(new JSONObject().put("clientType", "all").put("groupId", 1)
                .put("groupTitle", "Getting started").put("align", "left").put("headStyle", "")
                .put("textColor", "#000000").put("medals", medals));
    }

    /** Gives the medal once, with its reward points. */
    private static void earn(JSONObject u, long medalId) throws JSONException {
        JSONArray got = u.optJSONArray("medals");
        if (got == null) {
            got = new JSONArray();
            u.put("medals", got);
        }
        for (int i = 0; i < got.length(); i++) {
            if (got.getJSONObject(i).getLong("medalId") == medalId) {
                return;
            }
        }
        for (Object[] m : MEDALS) {
            if ((Long) m[0] == medalId) {
                got.put(new JSONObject().put("medalId", medalId).put("noticeStatus", true)
                        .put("time", System.currentTimeMillis()));
                award(u, (Integer) m[3], "Medal: " + m[1]);
            }
        }
    }

    /** Adds points and their line in the user's point log. */
    private static void award(JSONObject u, int points, String reason) throws JSONException {
        u.put("points", u.optInt("points") + points);
        JSONArray log = u.optJSONArray("pointLog");
        if (log == null) {
            log = new JSONArray();
            u.put("pointLog", log);
        }
        log.put(new JSONObject().put("time", System.currentTimeMillis()).put("points", points).put("reason", reason));
    }

    private JSONObject ownKvUser(Req r) throws Exception {
        JSONObject u = s.user(r);
        if (!u.getString("userGuid").equals(r.var("user"))) {
            throw new ApiError(333, "no permission");
        }
        return u;
    }

    private JSONObject ownKv(Req r) throws Exception {
        return ownKvUser(r).optJSONObject("kv");
    }

    private Object uploadAvatar(Req r) throws Exception {
        JSONObject u = s.user(r);
        byte[] part = r.files.get("avatar");
        if (part == null) {
            throw new ApiError(400, "no avatar part");
        }
        String guid = u.getString("userGuid");
        int index = (int) r.num("partIndex", 0);
        int count = (int) r.num("partCount", 1);
        List<byte[]> parts = index == 0 ? new ArrayList<>() : avatarParts.get(guid);
        if (parts == null || parts.size() != index) {
            throw new ApiError(400, "avatar part out of order");
        }
        parts.add(part);
        avatarParts.put(guid, parts);
        if (index == count - 1) {
            store.putBlob("avatar/" + guid, Store.concat(parts));
            earn(u, 5);
            avatarParts.remove(guid);
        }
        return NoteServer.ok();
    }

    // ---- groups, bizs, certificates, invites

    private Object groups(Req r) throws Exception {
        JSONObject u = s.user(r);
        JSONArray list = new JSONArray();
        for (JSONObject kb : store.kbsOf(u)) {
            if (kb.optBoolean("personal")) {
                continue;
            }
            JSONObject biz = store.obj("bizs").optJSONObject(kb.optString("bizGuid"));
            list.put(new JSONObject().put("kbGuid", kb.getString("kbGuid")).put("name", kb.optString("name"))
                    .put("bizGuid", biz == null ? JSONObject.NULL : biz.getString("bizGuid"))
                    .put("bizName", biz == null ? JSONObject.NULL : biz.optString("name"))
                    .put("myWizEmail", kb.optString("mywizEmail")).put("userGroup", String.valueOf(Store.role(kb, u)))
                    .put("isEncrypt", kb.optBoolean("encrypt")).put("offlineRead", 0).put("kbServer", r.base));
        }
        return NoteServer.ok(list);
    }

    private Object bizs(Req r) throws Exception {
        JSONObject u = s.user(r);
        JSONArray list = new JSONArray();
        for (JSONObject biz : Store.values(store.obj("bizs"))) {
            JSONObject users = biz.optJSONObject("users");
            if (users != null && users.has(u.getString("userGuid"))) {
                list.put(new JSONObject().put("bizGuid", biz.getString("bizGuid")).put("bizName", biz.optString("name"))
                        .put("userRole", users.getInt(u.getString("userGuid"))).put("level", biz.optInt("level")));
            }
        }
        return NoteServer.ok(list);
    }

    private Object bizUsers(Req r) throws Exception {
        JSONObject kb = s.kb(s.user(r), r.need("kb_guid"), Store.ROLE_READER);
        JSONArray list = new JSONArray();
        JSONObject members = kb.getJSONObject("members");
        for (String guid : keys(members)) {
            JSONObject m = store.userByGuid(guid);
            if (m != null) {
                list.put(new JSONObject().put("userGuid", guid).put("userId", m.getString("userId"))
                        .put("alias", NoteServer.alias(m)).put("pinyin", NoteServer.alias(m))
                        .put("userRole", members.getInt(guid)));
            }
        }
        return NoteServer.ok(list);
    }

    /** The biz certificate is the one a biz admin stored under "BizCert/<bizGuid>". */
    private Object bizCert(Req r) throws Exception {
        JSONObject u = s.user(r);
        JSONObject biz = store.obj("bizs").optJSONObject(r.var("biz"));
        if (biz == null || !biz.getJSONObject("users").has(u.getString("userGuid"))) {
            throw new ApiError(333, "no permission");
        }
        JSONObject users = biz.getJSONObject("users");
        for (String guid : keys(users)) {
            JSONObject admin = store.userByGuid(guid);
            if (users.getInt(guid) <= Store.ROLE_SUPER && admin != null) {
                String value = KbApi.kvGet(admin.optJSONObject("kv"), "BizCert/" + r.var("biz")).optString("value");
                if (!value.isEmpty()) {
                    return NoteServer.ok(new JSONObject(value));
                }
            }
        }
        throw new ApiError(2004, "no certificate");
    }

    private static void setInvite(JSONObject inv, Req r) throws JSONException {
        inv.put("userRole", (int) r.num("user_role", Store.ROLE_AUTHOR))
                .put("needAdminPermit", "true".equals(r.p("need_admin_permit")) ? 1 : 0);
    }

    // ---- templates: the .ziw files in <dataDir>/templates, with <name>_icon.png, <name>_thumb.png
    // and template.js beside them when present; a server whose folder holds none offers its own

    /** The server's own templates: file name, title of new notes ({date} filled in), body. */
    private static final String[][] OWN_TEMPLATES = {
            {"Meeting", "Meeting {date}", "<h1>Meeting</h1><p>Attendees:</p><p>Agenda:</p><p>Actions:</p>"},
            {"Journal", "Journal {date}", "<h1>Journal</h1><p>Today:</p><p>Grateful for:</p><p>Tomorrow:</p>"}};

    private File templateDir() {
        return store.dir == null ? new File("/nonexistent") : new File(store.dir, "templates");
    }

    /** id -> {file name, title, body, or null and the .ziw file's path}. */
    private Map<String, String[]> templates() {
        Map<String, String[]> map = new HashMap<>();
        File[] files = templateDir().listFiles((d, n) -> n.endsWith(".ziw"));
        if (files != null && files.length > 0) {
            Arrays.sort(files);
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName().replaceAll("\\.ziw$", "");
                map.put(String.valueOf(i + 1), new String[] {name, name, null, files[i].getPath()});
            }
        } else {
            for (int i = 0; i < OWN_TEMPLATES.length; i++) {
                map.put(String.valueOf(i + 1), OWN_TEMPLATES[i]);
            }
        }
        return map;
    }

    private static byte[] templateZiw(String[] t) throws Exception {
        if (t[2] == null) {
            return Files.readAllBytes(new File(t[3]).toPath());
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(buf)) {
            zip.putNextEntry(new java.util.zip.ZipEntry("index.html"));
            zip.write(("<html><head><title>" + t[0] + "</title></head><body>" + t[2] + "</body></html>")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return buf.toByteArray();
    }

    private Object templates(Req r) throws Exception {
        s.user(r);
        String files = r.base + "/as/templates/file/";
        File js = new File(templateDir(), "template.js");
        JSONObject res = NoteServer.ok().put("template_js_link", files + "template.js")
                .put("template_js_version", String.valueOf(js.lastModified()))
                .put("preview_link", files + "{file_name}_thumb.png")
                .put("icon_link", files + "{file_name}_icon.png")
                .put("default_icon_link", files + "{file_name}_icon.png")
                .put("thumb_link", files + "{file_name}_thumb.png");
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String[]> e : templates().entrySet()) {
            String[] t = e.getValue();
            list.put(new JSONObject().put("id", Long.parseLong(e.getKey())).put("fileName", t[0]).put("folder", "")
                    .put("isFree", price(t[0]) == 0).put("price", price(t[0])).put("name", t[0]).put("title", t[1])
                    .put("version", t[2] != null ? "1" : String.valueOf(new File(t[3]).lastModified())));
        }
        return res.put("templates", list);
    }

    /** The price (yuan) the store's operator set for the template (NoteServer.priceTemplate); 0: free. */
    private int price(String fileName) {
        JSONObject prices = store.obj("templatePrices");
        return prices == null ? 0 : prices.optInt(fileName);
    }

    // ---- reminders

    private void registerReminders() {
        s.route("POST", "/as/remind/task", r -> {
            JSONObject u = s.user(r);
            JSONObject kb = s.kb(u, r.need("kb_guid"), Store.ROLE_READER);
            JSONObject doc = kb.optJSONObject("docs") == null ? null
                    : kb.getJSONObject("docs").optJSONObject(r.need("document_guid"));
            long id = store.nextSeq();
            JSONObject task = new JSONObject().put("id", id).put("creatorGuid", u.getString("userGuid"))
                    .put("kbGuid", kb.getString("kbGuid")).put("bizGuid", kb.optString("bizGuid"))
                    .put("documentGuid", r.p("document_guid"))
                    .put("documentTitle", doc == null ? "" : doc.optString("title"))
                    .put("documentOwnerGuid", doc == null ? "" : doc.optString("_ownerGuid"))
                    .put("dtCreated", System.currentTimeMillis()).put("priority", 0).put("status", 0);
            setSchedule(task, r.need("receiver_guids"), r);
            store.obj("tasks").put(String.valueOf(id), task);
            for (String guid : task.getString("receiverGuid").split(",")) {
                s.addMessage(store.userByGuid(guid), 60, u, kb, task.getString("documentGuid"),
                        task.getString("documentTitle"), "");
            }
            return NoteServer.ok(taskOut(task));
        });
        s.route("GET", "/as/remind/task", r -> {
            JSONObject u = s.user(r);
            r.dirty = advanceTasks();
            JSONArray list = new JSONArray();
            for (JSONObject t : Store.values(store.obj("tasks"))) {
                if (concerns(t, u)) {
                    list.put(taskOut(t));
                }
            }
            return NoteServer.ok(list);
        });
        s.route("PUT", "/as/remind/task/{id}", r -> {
            JSONObject task = remind(r, "tasks");
            if (r.p("status") != null) {
                task.put("status", "1".equals(r.p("status")) ? 1 : 0);
                if (task.getInt("status") == 0 && task.optLong("nextRemindTime") <= System.currentTimeMillis()) {
                    task.put("nextRemindTime", next(task, System.currentTimeMillis()));
                }
            } else {
                setSchedule(task, r.need("receiver_guid"), r);
            }
            return NoteServer.ok(taskOut(task));
        });
        s.route("DELETE", "/as/remind/task/{id}", r -> {
            remind(r, "tasks");
            store.obj("tasks").remove(r.var("id"));
            return done(NoteServer.ok());
        });
        s.route("GET", "/as/remind/record/status", r -> {
            JSONObject u = s.user(r);
            r.dirty = advanceTasks();
            JSONArray list = new JSONArray();
            for (JSONObject rec : Store.values(store.obj("records"))) {
                if (concerns(rec, u)) {
                    list.put(rec);
                }
            }
            return NoteServer.ok().put("list", list);
        });
        s.route("PUT", "/as/remind/record/{id}", r -> {
            JSONObject rec = remind(r, "records");
            boolean finish = "1".equals(r.need("status"));
            rec.put("status", finish ? 1 : 2).put("finishTime", finish ? System.currentTimeMillis() : 0);
            return done(NoteServer.ok(rec));
        });
        s.route("DELETE", "/as/remind/record/{id}", r -> {
            remind(r, "records");
            store.obj("records").remove(r.var("id"));
            return done(NoteServer.ok());
        });
    }

    /** The older reminder screens (RemindTaskHelper) read the outcome as return_message "success". */
    private static JSONObject done(JSONObject answer) throws JSONException {
        return answer.put("return_message", "success");
    }

    private static boolean concerns(JSONObject remind, JSONObject u) {
        String guid = u.optString("userGuid");
        return guid.equals(remind.optString("creatorGuid"))
                || Arrays.asList(remind.optString("receiverGuid").split(",")).contains(guid);
    }

    /** A task or record the user created or receives, else 333 (404 when missing). */
    private JSONObject remind(Req r, String table) throws Exception {
        JSONObject u = s.user(r);
        JSONObject o = store.obj(table).optJSONObject(r.var("id"));
        if (o == null) {
            throw new ApiError(404, "no such reminder");
        }
        if (!concerns(o, u)) {
            throw new ApiError(333, "no permission");
        }
        return o;
    }

    private void setSchedule(JSONObject task, String receivers, Req r) throws Exception {
        List<String> guids = new ArrayList<>();
        for (String each : receivers.split(",")) {
            JSONObject ru = store.findUser(each.trim());
            if (ru == null) {
                throw new ApiError(31001, "unknown receiver: " + each);
            }
            guids.add(ru.getString("userGuid"));
        }
        task.put("receiverGuid", String.join(",", guids)).put("repeatType", r.p("repeat_type", "none"))
                .put("remindMonth", (int) r.num("remind_month", 0)).put("remindDay", (int) r.num("remind_day", 0))
                .put("remindTimeText", r.need("remind_time")).put("status", 0);
        task.put("nextRemindTime", next(task, System.currentTimeMillis()));
    }

    /**
     * The first occurrence after the given time: a one-off reminder at its date and time ("y-M-d
     * H:m[:s]", even when past), otherwise the time of day ("H:m[:s]") on the next matching day
     * (week days 1 = Monday .. 7 = Sunday; month and year by remind_day / remind_month).
     */
    static long next(JSONObject task, long after) throws ApiError {
        try {
            ZoneId zone = ZoneId.systemDefault();
            String text = task.optString("remindTimeText").trim();
            String type = task.optString("repeatType");
            if (text.contains(" ")) {
                String[] dt = text.split("\\s+");
                String[] d = dt[0].split("-");
                LocalDateTime at = LocalDate.of(Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2]))
                        .atTime(time(dt[1]));
                if ("none".equals(type) || type.isEmpty()) {
                    return at.atZone(zone).toInstant().toEpochMilli();
                }
                text = dt[1];
            }
            LocalTime time = time(text);
            LocalDateTime from = LocalDateTime.ofInstant(new Date(after).toInstant(), zone);
            LocalDate day = from.toLocalDate();
            for (int i = 0; i < 800; i++, day = day.plusDays(1)) {
                LocalDateTime at = day.atTime(time);
                boolean match;
                switch (type) {
                    case "week":
                        match = day.getDayOfWeek() == DayOfWeek.of(task.optInt("remindDay"));
                        break;
                    case "month":
                        match = day.getDayOfMonth() == task.optInt("remindDay");
                        break;
                    case "year":
                        match = day.getMonthValue() == task.optInt("remindMonth")
                                && day.getDayOfMonth() == task.optInt("remindDay");
                        break;
                    default:
                        match = true;
                }
                if (match && at.isAfter(from)) {
                    return at.atZone(zone).toInstant().toEpochMilli();
                }
            }
            throw new ApiError(400, "no such date");
        } catch (RuntimeException e) {
            throw new ApiError(400, "bad remind time: " + e.getMessage());
        }
    }

    private static LocalTime time(String s) {
        String[] t = s.split(":");
        return LocalTime.of(Integer.parseInt(t[0]), Integer.parseInt(t[1]), t.length > 2 ? Integer.parseInt(t[2]) : 0);
    }

    /** Due active tasks leave an over record (and a message); repeating ones move on. */
    private boolean advanceTasks() throws Exception {
        boolean changed = false;
        long now = System.currentTimeMillis();
        for (JSONObject task : Store.values(store.obj("tasks"))) {
            long due = task.optLong("nextRemindTime");
            if (task.optInt("status") != 0 || due > now) {
                continue;
            }
            changed = true;
            long id = store.nextSeq();
            JSONObject rec = new JSONObject().put("id", id).put("tsakId", task.getLong("id"))
                    .put("creatorGuid", task.optString("creatorGuid"))
                    .put("receiverGuid", task.optString("receiverGuid"))
                    .put("kbGuid", task.optString("kbGuid")).put("bizGuid", task.optString("bizGuid"))
                    .put("documentGuid", task.optString("documentGuid"))
                    .put("documentTitle", task.optString("documentTitle")).put("remindTime", due)
                    .put("status", 2).put("finishTime", 0);
            store.obj("records").put(String.valueOf(id), rec);
            JSONObject kb = store.kb(task.optString("kbGuid"));
            for (String guid : task.optString("receiverGuid").split(",")) {
                s.addMessage(store.userByGuid(guid), 61, null, kb, task.optString("documentGuid"),
                        task.optString("documentTitle"), "");
            }
            if ("none".equals(task.optString("repeatType"))) {
                task.put("status", 2);
            } else {
                task.put("nextRemindTime", next(task, now));
            }
        }
        return changed;
    }

    private static JSONObject taskOut(JSONObject task) throws JSONException {
        JSONObject out = new JSONObject(task.toString());
        out.put("remindTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(task.optLong("nextRemindTime"))));
        out.remove("remindTimeText");
        return out;
    }

    // ---- messages

    private void registerMessages() {
        s.route("GET", "/wizmessage/messages/version", r -> {
            JSONObject u = s.user(r);
            long max = 0;
            for (JSONObject m : myMessages(u)) {
                max = Math.max(max, m.getLong("version"));
            }
            return NoteServer.ok(max);
        });
        s.route("GET", "/msg/messages", r -> {
            long from = r.num("version", 0);
            int size = (int) r.num("page_size", 100);
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject m : myMessages(s.user(r))) {
                if (m.getLong("version") >= from) {
                    list.add(m);
                }
            }
            list.sort((a, b) -> Long.compare(a.optLong("version"), b.optLong("version")));
            return NoteServer.ok(new JSONArray(list.subList(0, Math.min(size, list.size()))));
        });
        s.route("POST", "/msg/messages/status", r -> {
            int status = (int) r.num("status", 1);
            for (JSONObject m : selectMessages(r)) {
                m.put("read_status", status).put("version", store.nextSeq());
            }
            return NoteServer.ok();
        });
        s.route("DELETE", "/msg/messages", r -> {
            for (JSONObject m : selectMessages(r)) {
                m.put("delete_status", 1).put("version", store.nextSeq());
            }
            return NoteServer.ok();
        });
        s.route("POST", "/msg/devices/add", r -> {
            JSONObject u = s.user(r);
            store.obj("devices").put(r.need("deviceToken"),
                    new JSONObject(r.form).put("userGuid", u.getString("userGuid")));
            return NoteServer.ok();
        });
        s.route("DELETE", "/msg/devices/delete", r -> {
            s.user(r);
            store.obj("devices").remove(r.need("device_token"));
            return NoteServer.ok();
        });
    }

    private List<JSONObject> myMessages(JSONObject u) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = store.arr("messages");
        for (int i = 0; i < all.length(); i++) {
            JSONObject m = all.optJSONObject(i);
            if (m.optString("receiver_guid").equals(u.optString("userGuid"))) {
                list.add(m);
            }
        }
        return list;
    }

    private List<JSONObject> selectMessages(Req r) throws Exception {
        List<String> ids = Arrays.asList(r.need("ids").split(","));
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : myMessages(s.user(r))) {
            if (ids.contains(String.valueOf(m.getLong("id")))) {
                list.add(m);
            }
        }
        return list;
    }

    // ---- saving web pages as notes

    /** Fetches the page in the background and saves it as a note in the user's personal kb. */
    private Object gatherAdd(Req r) throws Exception {
        JSONObject u = s.user(r);
        Map<String, String> data = Req.parseForm(r.need("data"));
        String url = data.get("url");
        if (url == null || url.isEmpty()) {
            throw new ApiError(400, "no url");
        }
        String id = r.p("custom_id", store.newGuid());
        store.obj("gather").put(id, new JSONObject().put("status", "running").put("url", url));
        String folder = data.getOrDefault("folder", "");
        String userGuid = u.getString("userGuid");
        Thread t = new Thread(() -> gather(id, url, folder, userGuid), "note-server-gather");
        t.setDaemon(true);
        t.start();
        return NoteServer.ok();
    }

    private void gather(String id, String url, String folder, String userGuid) {
        String status = "0";
        String message;
        String html = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                int n;
                while ((n = in.read(b)) > 0) {
                    out.write(b, 0, n);
                }
                html = new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
            Matcher m = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(html);
            message = m.find() ? m.group(1).trim() : url;
        } catch (Exception e) {
            status = "error";
            message = String.valueOf(e.getMessage());
        }
        synchronized (store) {
            try {
                JSONObject u = store.userByGuid(userGuid);
                if (html != null && u != null) {
                    s.kbApi.saveHtmlNote(store.kb(u.getString("kbGuid")), u, message, folder, url, html);
                }
                store.obj("gather").put(id, new JSONObject().put("status", status).put("message", message)
                        .put("url", url));
                store.save();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static List<String> keys(JSONObject o) {
        List<String> list = new ArrayList<>();
        if (o != null) {
            java.util.Iterator<String> it = o.keys();
            while (it.hasNext()) {
                list.add(it.next());
            }
        }
        return list;
    }
}
