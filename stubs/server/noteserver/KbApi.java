// Part of the stand-in for the note service (see NoteServer, whose header lists the routes): the
// knowledge-base server, written from the kb calls of the older sdk.util.HttpURLConnectionUtil
// (parameters and parsed JSON) and the sync in sdk.api.WizSyncKbDocument. The paths are this
// server's own.
package noteserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import noteserver.NoteServer.ApiError;
import noteserver.NoteServer.Bin;
import noteserver.NoteServer.HttpError;
import noteserver.NoteServer.Req;

class KbApi {
    static final long STORAGE_LIMIT = 10L << 30;
    static final long TRAFFIC_LIMIT = 10L << 30;
    static final long UPLOAD_SIZE_LIMIT = 50L << 20;
    static final long NOTE_COUNT_LIMIT = 100000;
    private static final long EDITING_TTL = 3 * 60 * 1000;

    private final NoteServer s;
    private final Store store;
    /** Uploads waiting for their data, by key: {kbGuid, docGuid, objType, objId, info, userGuid}. */
    private final Map<String, JSONObject> pending = new HashMap<>();
    private final Map<String, List<byte[]>> parts = new HashMap<>();
    /** "kb/doc" -> user -> time of the last editing report. */
    private final Map<String, Map<String, Long>> editing = new HashMap<>();

    KbApi(NoteServer server) {
        s = server;
        store = server.store;
    }

    void register() {
        s.route("GET", "/ks/kb/{kb}/info", r -> NoteServer.ok(kbInfo(store, kb(r, Store.ROLE_READER))));
        s.route("GET", "/ks/note/list/version/{kb}", r -> listByVersion(kb(r, Store.ROLE_READER), "docs", r));
        s.route("POST", "/ks/note/list/guids/{kb}", r -> {
            JSONObject docs = Store.child(kb(r, Store.ROLE_READER), "docs");
            JSONArray guids = r.jsonArray();
            JSONArray list = new JSONArray();
            for (int i = 0; i < guids.length(); i++) {
                JSONObject doc = docs.optJSONObject(guids.getString(i));
                if (doc != null) {
                    list.put(out(doc));
                }
            }
            return NoteServer.ok(list);
        });
        s.route("GET", "/ks/note/search/{kb}", this::search);
        s.route("GET", "/ks/note/download/{kb}/{doc}", this::downloadNote);
        s.route("POST", "/ks/note/upload/{kb}/{doc}", this::uploadNote);
        s.route("GET", "/ks/attachment/list/version/{kb}", r -> listByVersion(kb(r, Store.ROLE_READER), "atts", r));
        s.route("POST", "/ks/attachment/upload/{kb}/{doc}/{att}", this::uploadAttachment);
        s.route("POST", "/ks/object/upload/{kb}/{doc}", this::uploadObject);
        s.route("GET", "/ks/object/download/{kb}/{doc}", this::downloadObject);
        s.route("GET", "/ks/tag/list/version/{kb}", r -> listByVersion(kb(r, Store.ROLE_READER), "tags", r));
        s.route("POST", "/ks/tag/upload/{kb}", r -> {
            JSONObject kb = kb(r, Store.ROLE_AUTHOR);
            JSONArray list = r.jsonArray();
            long v = 0;
            for (int i = 0; i < list.length(); i++) {
                JSONObject t = list.getJSONObject(i);
                v = Store.nextVersion(kb);
                Store.child(kb, "tags").put(t.getString("tagGuid"), new JSONObject()
                        .put("tagGuid", t.getString("tagGuid")).put("parentTagGuid", t.optString("parentTagGuid"))
                        .put("name", t.optString("name")).put("modified", millis(t.opt("modified")))
                        .put("version", v));
            }
            return NoteServer.ok().put("version", v);
        });
        s.route("GET", "/ks/deleted/list/version/{kb}", r -> listByVersion(kb(r, Store.ROLE_READER), "deleted", r));
        s.route("POST", "/ks/deleted/upload/{kb}", this::uploadDeleted);
        s.route("GET", "/ks/param/list/version/{kb}", r -> listByVersion(kb(r, Store.ROLE_READER), "params", r));
        s.route("POST", "/ks/param/upload/{kb}", r -> {
            JSONObject kb = kb(r, Store.ROLE_AUTHOR);
            JSONArray list = r.jsonArray();
            long v = 0;
            for (int i = 0; i < list.length(); i++) {
                JSONObject p = list.getJSONObject(i);
                v = Store.nextVersion(kb);
                Store.child(kb, "params").put(p.getString("docGuid") + "/" + p.getString("name"), new JSONObject()
                        .put("docGuid", p.getString("docGuid")).put("name", p.getString("name"))
                        .put("value", p.isNull("value") ? "" : p.optString("value")).put("version", v));
            }
            return NoteServer.ok().put("version", v);
        });
        s.route("GET", "/ks/kv/value/{kb}", r -> NoteServer.ok(kvGet(kb(r, Store.ROLE_READER).optJSONObject("kv"),
                r.need("key"))));
        s.route("GET", "/ks/kv/version/{kb}", r ->
                NoteServer.ok(kvGet(kb(r, Store.ROLE_READER).optJSONObject("kv"), r.need("key")).optLong("version")));
        s.route("PUT", "/ks/kv/value/{kb}", r -> {
            JSONObject kb = kb(r, Store.ROLE_AUTHOR);
            JSONObject body = r.json();
            long v = Store.nextVersion(kb);
            Store.child(kb, "kv").put(body.getString("key"), new JSONObject().put("value", body.opt("value"))
                    .put("version", v));
            return NoteServer.ok(v);
        });
        registerShares();
        s.route("GET", "/ks/favor/status/{kb}", r -> {
            JSONObject u = s.user(r);
            JSONArray favors = favors(kb(r, Store.ROLE_READER), r.need("document_guid"));
            JSONArray users = new JSONArray();
            boolean mine = false;
            for (int i = 0; i < favors.length(); i++) {
                JSONObject f = store.userByGuid(favors.getString(i));
                if (f != null) {
                    users.put(new JSONObject().put("userGuid", f.getString("userGuid"))
                            .put("userId", f.getString("userId")).put("alias", NoteServer.alias(f)));
                }
                mine |= favors.getString(i).equals(u.getString("userGuid"));
            }
            return NoteServer.ok().put("favor_count", users.length()).put("favor_status", mine)
                    .put("favor_users", users);
        });
        s.route("GET", "/ks/favor/add/{kb}", r -> favor(r, true));
        s.route("GET", "/ks/favor/delete/{kb}", r -> favor(r, false));
        s.route("GET", "/ks/comment/count/{kb}/{doc}", r -> {
            JSONArray list = Store.child(kb(r, Store.ROLE_READER), "comments").optJSONArray(r.var("doc"));
            return NoteServer.ok().put("comment_count", list == null ? 0 : list.length());
        });
        s.route("GET", "/ks/edit/status", r -> {
            editKb(r);
            JSONArray users = new JSONArray();
            Map<String, Long> map = editing.get(r.need("obj_id"));
            if (map != null) {
                long now = System.currentTimeMillis();
                for (Map.Entry<String, Long> e : map.entrySet()) {
                    if (now - e.getValue() < EDITING_TTL) {
                        users.put(e.getKey());
                    }
                }
            }
            return users;
        });
        s.route("GET", "/ks/edit/editing", r -> {
            editKb(r);
            editing.computeIfAbsent(r.need("obj_id"), k -> new LinkedHashMap<>())
                    .put(r.need("user_id"), System.currentTimeMillis());
            return JSONObject.quote("success");
        });
        s.route("GET", "/ks/edit/edited", r -> {
            editKb(r);
            Map<String, Long> map = editing.get(r.need("obj_id"));
            if (map != null) {
                map.remove(r.need("user_id"));
            }
            return JSONObject.quote("success");
        });
    }

    private JSONObject kb(Req r, int maxRole) throws Exception {
        return s.kb(s.user(r), r.var("kb"), maxRole);
    }

    private void editKb(Req r) throws Exception {
        String objId = r.need("obj_id");
        s.kb(s.user(r), objId.substring(0, Math.max(0, objId.indexOf('/'))), Store.ROLE_READER);
    }

    /** The stored object without the server's own fields (those starting with "_"). */
    static JSONObject out(JSONObject o) throws JSONException {
        JSONObject copy = new JSONObject(o.toString());
        for (String k : AccountApi.keys(o)) {
            if (k.startsWith("_")) {
                copy.remove(k);
            }
        }
        return copy;
    }

    private static JSONObject listByVersion(JSONObject kb, String table, Req r) throws JSONException {
        long from = r.num("version", 0);
        int count = (int) r.num("count", 200);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : Store.values(kb.optJSONObject(table))) {
            if (o.optLong("version") >= from) {
                list.add(o);
            }
        }
        list.sort((a, b) -> Long.compare(a.optLong("version"), b.optLong("version")));
        JSONArray result = new JSONArray();
        for (int i = 0; i < list.size() && i < count; i++) {
            result.put(out(list.get(i)));
        }
        return NoteServer.ok(result);
    }

    static JSONObject kvGet(JSONObject kv, String key) throws JSONException {
        JSONObject e = kv == null ? null : kv.optJSONObject(key);
        JSONObject res = new JSONObject().put("key", key).put("version", e == null ? 0 : e.optLong("version"));
        if (e != null && e.has("value") && !e.isNull("value")) {
            res.put("value", e.get("value"));
        }
        return res;
    }

    static JSONObject kbInfo(Store store, JSONObject kb) throws JSONException {
        long storage = 0;
        for (JSONObject d : Store.values(kb.optJSONObject("docs"))) {
            storage += d.optLong("_size");
        }
        for (JSONObject a : Store.values(kb.optJSONObject("atts"))) {
            storage += a.optLong("dataSize");
        }
        long traffic = kb.optLong("traffic");
        JSONObject docs = kb.optJSONObject("docs");
        return new JSONObject().put("kbGuid", kb.getString("kbGuid")).put("name", kb.optString("name"))
                .put("uploadSizeLimit", UPLOAD_SIZE_LIMIT).put("uploadSizeLimitString", size(UPLOAD_SIZE_LIMIT))
                .put("trafficUsage", traffic).put("trafficUsageString", size(traffic))
                .put("trafficLimit", TRAFFIC_LIMIT).put("trafficLimitString", size(TRAFFIC_LIMIT))
                .put("storageUsage", storage).put("storageUsageString", size(storage))
                .put("storageLimit", STORAGE_LIMIT).put("storageLimitString", size(STORAGE_LIMIT))
                .put("noteCountLimit", NOTE_COUNT_LIMIT).put("noteCount", docs == null ? 0 : docs.length())
                .put("docVersion", maxVersion(kb, "docs")).put("tagVersion", maxVersion(kb, "tags"))
                .put("deletedVersion", maxVersion(kb, "deleted")).put("attVersion", maxVersion(kb, "atts"))
                .put("paramVersion", maxVersion(kb, "params")).put("styleVersion", 0)
                .put("userVersion", kb.optLong("userVersion"));
    }

    private static long maxVersion(JSONObject kb, String table) {
        long max = 0;
        for (JSONObject o : Store.values(kb.optJSONObject(table))) {
            max = Math.max(max, o.optLong("version"));
        }
        return max;
    }

    static String size(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double v = bytes;
        int i = -1;
        while (v >= 1024 && i < units.length - 1) {
            v /= 1024;
            i++;
        }
        return String.format(Locale.US, v == Math.floor(v) ? "%.0f %s" : "%.1f %s", v, units[i]);
    }

    private static long millis(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(String.valueOf(value)).getTime();
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }

    // ---- notes and attachments

    private Object search(Req r) throws Exception {
        JSONObject kb = kb(r, Store.ROLE_READER);
        String[] words = r.need("ss").toLowerCase(Locale.ROOT).trim().split("\\s+");
        int count = (int) r.num("count", 200);
        JSONArray list = new JSONArray();
        for (JSONObject doc : Store.values(kb.optJSONObject("docs"))) {
            String text = (doc.optString("title") + "\n" + doc.optString("_text")).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) {
                all &= text.contains(w);
            }
            if (all && list.length() < count) {
                list.put(out(doc).put("kbGuid", kb.getString("kbGuid")));
            }
        }
        return NoteServer.ok(list);
    }

    private Object downloadNote(Req r) throws Exception {
        JSONObject kb = kb(r, Store.ROLE_READER);
        JSONObject doc = Store.child(kb, "docs").optJSONObject(r.var("doc"));
        if (doc == null) {
            throw new ApiError(404, "no such note");
        }
        JSONObject res = NoteServer.ok();
        if (!"0".equals(r.p("downloadInfo"))) {
            res.put("info", out(doc));
        }
        byte[] ziw = store.getBlob(docKey(kb, doc.getString("docGuid")));
        if ("1".equals(r.p("downloadData")) && ziw != null) {
            Map<String, byte[]> files = unzip(ziw);
            byte[] html = files.remove("index.html");
            res.put("html", html == null ? "" : NoteServer.str(html));
            JSONArray resources = new JSONArray();
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                if (e.getKey().startsWith("index_files/")) {
                    String name = e.getKey().substring("index_files/".length());
                    resources.put(new JSONObject().put("name", name).put("size", e.getValue().length)
                            .put("url", r.base + "/ks/object/download/" + kb.getString("kbGuid") + "/"
                                    + doc.getString("docGuid") + "?objType=resource&objId=" + name));
                }
            }
            res.put("resources", resources);
        }
        return res;
    }

    private static String docKey(JSONObject kb, String docGuid) throws JSONException {
        return "doc/" + kb.getString("kbGuid") + "/" + docGuid;
    }

    private static String attKey(JSONObject kb, String attGuid) throws JSONException {
        return "att/" + kb.getString("kbGuid") + "/" + attGuid;
    }

    /** Authors may change only their own notes; editors and above any note. */
    private static void checkCanEdit(JSONObject kb, JSONObject user, JSONObject doc) throws ApiError {
        int role = Store.role(kb, user);
        if (doc != null && role > Store.ROLE_EDITOR
                && !user.optString("userGuid").equals(doc.optString("_ownerGuid"))) {
            throw new ApiError(333, "no permission");
        }
    }

    private Object uploadNote(Req r) throws Exception {
        JSONObject user = s.user(r);
        JSONObject kb = s.kb(user, r.var("kb"), Store.ROLE_AUTHOR);
        String guid = r.var("doc");
        JSONObject doc = Store.child(kb, "docs").optJSONObject(guid);
        checkCanEdit(kb, user, doc);
        JSONObject info = r.json();
        boolean hasData = doc != null && store.getBlob(docKey(kb, guid)) != null
                && doc.optString("dataMd5").equals(info.optString("dataMd5"));
        // a collaboration note's body lives with the co-editing service: it has no .ziw here
        hasData |= "collaboration".equals(info.optString("type"));
        if (hasData) {
            return NoteServer.ok().put("version", saveNoteInfo(kb, user, guid, info, null));
        }
        return NoteServer.ok().put("key", expectData(kb, user, guid, "document", "", info));
    }

    private Object uploadAttachment(Req r) throws Exception {
        JSONObject user = s.user(r);
        JSONObject kb = s.kb(user, r.var("kb"), Store.ROLE_AUTHOR);
        JSONObject doc = Store.child(kb, "docs").optJSONObject(r.var("doc"));
        if (doc == null) {
            throw new ApiError(3330, "note not on the server");
        }
        checkCanEdit(kb, user, doc);
        String attGuid = r.var("att");
        JSONObject att = Store.child(kb, "atts").optJSONObject(attGuid);
        JSONObject info = r.json();
        if (att != null && store.getBlob(attKey(kb, attGuid)) != null
                && att.optString("dataMd5").equals(info.optString("dataMd5"))) {
            return NoteServer.ok().put("version", saveAttachmentInfo(kb, r.var("doc"), attGuid, info, -1));
        }
        return NoteServer.ok().put("key", expectData(kb, user, r.var("doc"), "attachment", attGuid, info));
    }

    private String expectData(JSONObject kb, JSONObject user, String docGuid, String objType, String objId,
            JSONObject info) throws JSONException {
        String key = store.newToken();
        pending.put(key, new JSONObject().put("kbGuid", kb.getString("kbGuid")).put("docGuid", docGuid)
                .put("objType", objType).put("objId", objId).put("info", info)
                .put("userGuid", user.getString("userGuid")));
        return key;
    }

    private Object uploadObject(Req r) throws Exception {
        JSONObject user = s.user(r);
        String key = r.need("key");
        JSONObject p = pending.get(key);
        if (p == null || !p.getString("kbGuid").equals(r.var("kb")) || !p.getString("docGuid").equals(r.var("doc"))
                || !p.getString("objType").equals(r.p("objType"))
                || !p.getString("userGuid").equals(user.getString("userGuid"))) {
            throw new ApiError(400, "unknown upload key");
        }
        byte[] data = r.files.get("data");
        int index = (int) r.num("partIndex", 0);
        int count = (int) r.num("partCount", 1);
        List<byte[]> got = parts.computeIfAbsent(key, k -> new ArrayList<>());
        if (data == null || index != got.size()) {
            throw new ApiError(400, "part out of order");
        }
        got.add(data);
        if (index < count - 1) {
            return NoteServer.ok();
        }
        pending.remove(key);
        parts.remove(key);
        byte[] all = Store.concat(got);
        JSONObject kb = s.kb(user, r.var("kb"), Store.ROLE_AUTHOR);
        kb.put("traffic", kb.optLong("traffic") + all.length);
        long version;
        if ("document".equals(p.getString("objType"))) {
            store.putBlob(docKey(kb, r.var("doc")), all);
            version = saveNoteInfo(kb, user, r.var("doc"), p.getJSONObject("info"), all);
        } else {
            store.putBlob(attKey(kb, p.getString("objId")), all);
            version = saveAttachmentInfo(kb, r.var("doc"), p.getString("objId"), p.getJSONObject("info"), all.length);
        }
        return NoteServer.ok().put("version", version);
    }

    /** Stores the note's info (and, with data, its text, size and a history entry). */
    long saveNoteInfo(JSONObject kb, JSONObject user, String guid, JSONObject info, byte[] data) throws Exception {
        JSONObject docs = Store.child(kb, "docs");
        JSONObject old = docs.optJSONObject(guid);
        JSONObject doc = old == null ? new JSONObject().put("_ownerGuid", user.getString("userGuid")) : old;
        String was = old == null ? "" : old.optString("title") + " " + old.optString("_text");
        long now = System.currentTimeMillis();
        doc.put("docGuid", guid);
        for (String k : new String[] {"title", "category", "url", "tags", "type", "fileType", "dataMd5", "keywords"}) {
            doc.put(k, info.isNull(k) ? doc.optString(k) : info.optString(k));
        }
        String owner = info.isNull("owner") ? doc.optString("owner", user.getString("userId")) : info.getString("owner");
        doc.put("owner", owner)
                .put("created", info.optLong("created", doc.optLong("created", now)))
                .put("dataModified", info.optLong("dataModified", doc.optLong("dataModified", now)))
                .put("attachmentCount", info.optInt("attachmentCount", doc.optInt("attachmentCount")))
                .put("protected", info.optInt("protected", doc.optInt("protected")));
        long v = Store.nextVersion(kb);
        doc.put("version", v);
        if (data != null) {
            doc.put("_size", data.length).put("_text", doc.optInt("protected") == 1 ? "" : text(data));
            JSONObject history = Store.child(kb, "history");
            JSONArray list = history.optJSONArray(guid);
            if (list == null) {
                list = new JSONArray();
                history.put(guid, list);
            }
            list.put(new JSONObject().put("version", v).put("time", now).put("userGuid", user.getString("userGuid"))
                    .put("alias", NoteServer.alias(user)).put("size", data.length));
        }
        if (!kb.optBoolean("personal")) {
            // a new text to the owner; to each member the note names with "@" for the first time
            String title = doc.optString("title");
            String text = title + " " + doc.optString("_text");
            String change = changeSummary(was, text);
            if (data != null) {
                s.addMessage(store.userByGuid(doc.optString("_ownerGuid")), 1, user, kb, guid, title, change);
            }
            for (JSONObject member : s.named(kb, text)) {
                if (!NoteServer.names(was, member)) {
                    s.addMessage(member, 0, user, kb, guid, title, change);
                }
            }
        }
        docs.put(guid, doc);
        return v;
    }

    /** What an edit changed: the words it added or, when it only took text away, those; cut short. */
    static String changeSummary(String before, String after) {
        int start = 0;
        while (start < before.length() && start < after.length() && before.charAt(start) == after.charAt(start)) {
            start++;
        }
        int b = before.length();
        int a = after.length();
        while (b > start && a > start && before.charAt(b - 1) == after.charAt(a - 1)) {
            b--;
            a--;
        }
        String summary = a > start ? words(after, start, a) : b > start ? "Removed: " + words(before, start, b) : "";
        return summary.length() > 100 ? summary.substring(0, 100) + "..." : summary;
    }

    /** The part of the text from..to, widened to whole words. */
    private static String words(String text, int from, int to) {
        int end = text.indexOf(' ', to);
        return text.substring(text.lastIndexOf(' ', from - 1) + 1, end < 0 ? text.length() : end).trim();
    }

    private long saveAttachmentInfo(JSONObject kb, String docGuid, String attGuid, JSONObject info, long size)
            throws JSONException {
        JSONObject atts = Store.child(kb, "atts");
        JSONObject att = atts.optJSONObject(attGuid) == null ? new JSONObject() : atts.getJSONObject(attGuid);
        long v = Store.nextVersion(kb);
        att.put("attGuid", attGuid).put("docGuid", docGuid).put("name", info.optString("name"))
                .put("dataMd5", info.optString("dataMd5"))
                .put("dataModified", info.optLong("dataModified", System.currentTimeMillis()))
                .put("dataSize", size >= 0 ? size : att.optLong("dataSize")).put("version", v);
        atts.put(attGuid, att);
        return v;
    }

    private Object downloadObject(Req r) throws Exception {
        JSONObject kb;
        try {
            kb = kb(r, Store.ROLE_READER);
        } catch (ApiError e) {
            throw new HttpError(e.code == 301 ? 401 : e.code == 333 ? 403 : 404, e.getMessage());
        }
        String type = r.p("objType", "document");
        byte[] data = null;
        if ("document".equals(type)) {
            data = store.getBlob(docKey(kb, r.var("doc")));
        } else if ("attachment".equals(type)) {
            JSONObject att = Store.child(kb, "atts").optJSONObject(r.p("objId", ""));
            data = att == null ? null : store.getBlob(attKey(kb, att.getString("attGuid")));
        } else if ("resource".equals(type)) {
            byte[] ziw = store.getBlob(docKey(kb, r.var("doc")));
            data = ziw == null ? null : unzip(ziw).get("index_files/" + r.p("objId", ""));
        }
        if (data == null) {
            throw new HttpError(404, "no such data");
        }
        return new Bin("application/octet-stream", data);
    }

    private Object uploadDeleted(Req r) throws Exception {
        JSONObject user = s.user(r);
        JSONObject kb = s.kb(user, r.var("kb"), Store.ROLE_AUTHOR);
        JSONArray list = r.jsonArray();
        long v = 0;
        for (int i = 0; i < list.length(); i++) {
            JSONObject d = list.getJSONObject(i);
            String guid = d.getString("deletedGuid");
            String type = d.optString("type");
            String title = "";
            if ("document".equals(type)) {
                JSONObject doc = Store.child(kb, "docs").optJSONObject(guid);
                checkCanEdit(kb, user, doc);
                if (doc != null) {
                    title = doc.optString("title");
                    removeNote(kb, guid);
                }
            } else if ("attachment".equals(type)) {
                Store.child(kb, "atts").remove(guid);
                store.deleteBlob(attKey(kb, guid));
            } else if ("tag".equals(type)) {
                Store.child(kb, "tags").remove(guid);
            }
            v = Store.nextVersion(kb);
            Store.child(kb, "deleted").put(guid, new JSONObject().put("deletedGuid", guid).put("type", type)
                    .put("created", millis(d.opt("created"))).put("version", v).put("_title", title)
                    .put("_by", NoteServer.alias(user)));
        }
        return NoteServer.ok().put("version", v);
    }

    private void removeNote(JSONObject kb, String guid) throws JSONException {
        Store.child(kb, "docs").remove(guid);
        store.deleteBlob(docKey(kb, guid));
        for (JSONObject att : Store.values(kb.optJSONObject("atts"))) {
            if (guid.equals(att.optString("docGuid"))) {
                kb.getJSONObject("atts").remove(att.getString("attGuid"));
                store.deleteBlob(attKey(kb, att.getString("attGuid")));
            }
        }
        for (String key : AccountApi.keys(kb.optJSONObject("params"))) {
            if (key.startsWith(guid + "/")) {
                kb.getJSONObject("params").remove(key);
            }
        }
        Store.child(kb, "favors").remove(guid);
        Store.child(kb, "comments").remove(guid);
    }

    /** Saves a note made of one html page (web gathering) and returns its guid. */
    String saveHtmlNote(JSONObject kb, JSONObject user, String title, String folder, String url, String html)
            throws Exception {
        String guid = store.newGuid();
        saveHtml(kb, user, guid, new JSONObject().put("title", title).put("category", folder.isEmpty() ? "/My Notes/" : folder)
                .put("url", url).put("type", "webnote").put("created", System.currentTimeMillis()), html);
        return guid;
    }

    /** Stores the html (one page in a .ziw) as the note's data with the info, as an upload does. */
    void saveHtml(JSONObject kb, JSONObject user, String guid, JSONObject info, String html) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buf)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write(html.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        byte[] ziw = buf.toByteArray();
        store.putBlob(docKey(kb, guid), ziw);
        info.put("dataModified", info.optLong("created", System.currentTimeMillis()))
                .put("dataMd5", Store.hex(MessageDigest.getInstance("MD5").digest(ziw)));
        saveNoteInfo(kb, user, guid, info, ziw);
    }

    /** The files of a plain (zip) .ziw; empty for an encrypted one. */
    static Map<String, byte[]> unzip(byte[] ziw) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        if (ziw.length < 2 || ziw[0] != 'P' || ziw[1] != 'K') {
            return files;
        }
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(ziw))) {
            ZipEntry e;
            byte[] b = new byte[8192];
            while ((e = in.getNextEntry()) != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int n;
                while ((n = in.read(b)) > 0) {
                    out.write(b, 0, n);
                }
                String name = e.getName().replace('\\', '/');
                files.put(name.equalsIgnoreCase("index.html") ? "index.html" : name, out.toByteArray());
            }
        } catch (Exception e) {
            files.clear();
        }
        return files;
    }

    /** The text of the note's index.html, for search. */
    static String text(byte[] ziw) {
        byte[] html = unzip(ziw).get("index.html");
        if (html == null) {
            return "";
        }
        String t = NoteServer.str(html).replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ")
                .replaceAll("(?s)<[^>]*>", " ").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&amp;", "&").replaceAll("\\s+", " ").trim();
        return t.length() > 100000 ? t.substring(0, 100000) : t;
    }

    // ---- shares, mail, favorites

    private void registerShares() {
        s.route("POST", "/ks/share/new", r -> {
            JSONObject user = s.user(r);
            JSONObject kb = s.kb(user, r.need("kbGuid"), Store.ROLE_READER);
            String docGuid = r.need("documentGuid");
            if (Store.child(kb, "docs").optJSONObject(docGuid) == null) {
                throw new ApiError(404, "no such note");
            }
            String id = store.newToken().substring(0, 16);
            JSONObject share = new JSONObject().put("shareId", id).put("kbGuid", kb.getString("kbGuid"))
                    .put("documentGuid", docGuid).put("userGuid", user.getString("userGuid")).put("readCount", 0)
                    .put("created", System.currentTimeMillis());
            setShare(share, r);
            store.obj("shares").put(id, share);
            return NoteServer.ok(shareOut(share, r));
        });
        s.route("PUT", "/ks/share/{id}", r -> {
            JSONObject user = s.user(r);
            JSONObject share = store.obj("shares").optJSONObject(r.var("id"));
            if (share == null) {
                throw new ApiError(404, "no such share");
            }
            s.kb(user, share.getString("kbGuid"), Store.ROLE_READER);
            setShare(share, r);
            return NoteServer.ok(shareOut(share, r));
        });
        s.route("GET", "/ks/share/status", r -> {
            JSONObject kb = s.kb(s.user(r), r.need("kb_guid"), Store.ROLE_READER);
            for (JSONObject share : Store.values(store.obj("shares"))) {
                if (share.optString("kbGuid").equals(kb.getString("kbGuid"))
                        && share.optString("documentGuid").equals(r.p("document_guid"))) {
                    return NoteServer.ok(shareOut(share, r));
                }
            }
            return NoteServer.ok(null);
        });
        // Stands in for the mail gateway: the mail is kept in the outbox.
        s.route("POST", "/ks/share/mail", r -> {
            JSONObject user = s.user(r);
            JSONObject kb = s.kb(user, r.need("kb_guid"), Store.ROLE_READER);
            JSONObject doc = Store.child(kb, "docs").optJSONObject(r.need("document_guid"));
            if (doc == null) {
                throw new ApiError(404, "no such note");
            }
            JSONObject mail = new JSONObject(r.form).put("from", user.getString("userId"))
                    .put("title", doc.optString("title")).put("time", System.currentTimeMillis());
            mail.remove("token");
            store.arr("outbox").put(mail);
            return NoteServer.ok();
        });
    }

    private static void setShare(JSONObject share, Req r) throws JSONException {
        String expired = r.p("expiredAt");
        long at = expired == null || expired.isEmpty() ? 0 : Instant.parse(expired).toEpochMilli();
        share.put("expiredAt", at)
                .put("daysLimit", at == 0 ? -1 : Math.round((at - System.currentTimeMillis()) / 86400000.0))
                .put("readCountLimit", (int) r.num("readCountLimit", -1)).put("password", r.p("password", ""));
    }

    private static JSONObject shareOut(JSONObject share, Req r) throws JSONException {
        return new JSONObject(share.toString()).put("url", r.base + "/page/share/" + share.getString("shareId")
                + "/index.html");
    }

    private JSONArray favors(JSONObject kb, String docGuid) throws JSONException {
        JSONObject favors = Store.child(kb, "favors");
        if (!favors.has(docGuid)) {
            favors.put(docGuid, new JSONArray());
        }
        return favors.getJSONArray(docGuid);
    }

    private Object favor(Req r, boolean add) throws Exception {
        JSONObject user = s.user(r);
        JSONObject kb = kb(r, Store.ROLE_READER);
        String docGuid = r.need("document_guid");
        JSONObject doc = Store.child(kb, "docs").optJSONObject(docGuid);
        if (doc == null) {
            throw new ApiError(404, "no such note");
        }
        JSONArray list = favors(kb, docGuid);
        JSONArray rest = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            if (!list.getString(i).equals(user.getString("userGuid"))) {
                rest.put(list.getString(i));
            }
        }
        if (add) {
            rest.put(user.getString("userGuid"));
            if (rest.length() > list.length()) {
                s.addMessage(store.userByGuid(doc.optString("_ownerGuid")), 40, user, kb, docGuid,
                        doc.optString("title"), "");
            }
        }
        kb.getJSONObject("favors").put(docGuid, rest);
        r.dirty = true;
        return NoteServer.ok();
    }
}
