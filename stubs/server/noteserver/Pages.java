// Part of the stand-in for the note service (see NoteServer, whose header lists the pages): the
// web pages the app opens in its WebView, as plain HTML forms. Pages that stand for outside
// services (social sign-in, the blog, the drawing editor, mail-based password reset, ads) are
// plain stand-ins.
package noteserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import noteserver.NoteServer.ApiError;
import noteserver.NoteServer.Bin;
import noteserver.NoteServer.Html;
import noteserver.NoteServer.Redirect;
import noteserver.NoteServer.Req;

class Pages {
    private final NoteServer s;
    private final Store store;

    Pages(NoteServer server) {
        s = server;
        store = server.store;
    }

    void register() {
        s.route("GET", "/page/comment", this::comments);
        s.route("POST", "/page/comment", this::comments);
        s.route("GET", "/page/note/{token}/{kb}/{doc}/*", this::note);
        s.route("GET", "/page/share/{id}/*", this::share);
        s.route("POST", "/page/share/{id}/*", this::share);
        s.route("GET", "/page/shares", this::shares);
        s.route("GET", "/page/history", this::history);
        s.route("GET", "/page/recycle", this::recycle);
        s.route("GET", "/page/points", r -> {
            JSONObject u = s.user(r);
            StringBuilder rows = new StringBuilder();
            JSONArray log = u.optJSONArray("pointLog") == null ? new JSONArray() : u.getJSONArray("pointLog");
            for (int i = 0; i < log.length(); i++) {
                JSONObject line = log.getJSONObject(i);
                rows.append("<tr><td>").append(time(line.getLong("time"))).append("</td><td>")
                        .append(esc(line.getString("reason"))).append("</td><td>+").append(line.getInt("points"))
                        .append("</td></tr>");
            }
            return page("Points", "<p>Points: " + u.optInt("points") + "</p><table>" + rows + "</table>");
        });
        s.route("GET", "/page/link/{kb}/{doc}", r -> page("Open note", signInForm("")));
        s.route("POST", "/page/link/{kb}/{doc}", this::link);
        s.route("GET", "/page/invite/{code}", this::invite);
        s.route("POST", "/page/invite/{code}", this::invite);
        s.route("GET", "/page/message/{type}", this::message);
        s.route("GET", "/page/img/*", r -> new Bin("image/png", png(color(r.var("*")))));
        s.route("GET", "/page/standin", r -> standIn(r.p("what", "")));
    }

    Object command(Req r, String c) throws Exception {
        switch (c) {
            case "ad":
                // the splash ad the operator published (NoteServer.publishAd), or none
                return store.root.has("ad") ? store.root.getJSONObject("ad") : new JSONObject();
            case "price":
                return new JSONObject().put("vip_month", AccountApi.PRICES.get("v031"))
                        .put("vip_year", AccountApi.PRICES.get("v366"));
            case "create_biz":
                return createGroup(r);
            case "manage_personal_group":
            case "manage_biz_group":
                return manageGroup(r);
            case "manage_biz":
                return manageBiz(r);
            case "account_delete":
                return deleteAccount(r);
            case "svg_editor":
                return SVG_EDITOR;
            default:
                return standIn(c);
        }
    }

    /**
     * The drawing editor (type=createNote|editNote): strokes drawn on an SVG. The app calls
     * wizSvgPainter.importData(data) and save({closeDialog}); the page answers through
     * window.WizNote.loadData(fileName, callback) and saveData(options, svg, html).
     */
    private static final Html SVG_EDITOR = page("Handwriting", "<svg id=\"pad\" xmlns=\"http://www.w3.org/2000/svg\""
            + " width=\"100%\" height=\"400\" style=\"border:1px solid #ccc;touch-action:none\"></svg><script>"
            + "var pad=document.getElementById('pad'),line=null,old='';"
            + "pad.onpointerdown=function(e){line=document.createElementNS(pad.namespaceURI,'polyline');"
            + "line.setAttribute('fill','none');line.setAttribute('stroke','#000');pad.appendChild(line);move(e);};"
            + "pad.onpointermove=move;pad.onpointerup=function(){line=null;};"
            + "function move(e){if(line)line.setAttribute('points',(line.getAttribute('points')||'')+' '+e.offsetX+','+e.offsetY);}"
            + "var wizSvgPainter={importData:function(d){old=d.fileName||d;WizNote.loadData(old,'wizSvgPainter.load');},"
            + "load:function(s){pad.innerHTML=new DOMParser().parseFromString(s,'image/svg+xml').documentElement.innerHTML;},"
            + "save:function(o){var name='handwriting_'+Date.now()+'.svg';"
            + "WizNote.saveData(JSON.stringify({fileName:name,oldFileName:old,isFullHtml:false,closeDialog:!!o.closeDialog}),"
            + "new XMLSerializer().serializeToString(pad),'<img src=\"index_files/'+name+'\">');old=name;}};"
            + "</script>");

    // ---- helpers

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    static Html page(String title, String body) {
        return new Html("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title) + "</title></head>"
                + "<body><h3>" + esc(title) + "</h3>" + body + "</body></html>");
    }

    private static Html standIn(String what) {
        return page("Not available",
                "<p>\"" + esc(what) + "\" is a service this stand-in server does not provide.</p>");
    }

    private static String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(ms));
    }

    private static String signInForm(String message) {
        return (message.isEmpty() ? "" : "<p>" + esc(message) + "</p>")
                + "<form method=\"post\"><input name=\"userId\" placeholder=\"user id\">"
                + "<input name=\"password\" type=\"password\" placeholder=\"password\">"
                + "<button type=\"submit\">OK</button></form>";
    }

    /** The user for userId/password in the form, or null with the reason in why[0]. */
    private JSONObject signIn(Req r, String[] why) throws JSONException {
        JSONObject u = store.findUser(r.p("userId", "").trim());
        if (u == null) {
            why[0] = "Unknown user.";
            return null;
        }
        if (!store.hashPassword(u.optString("salt"), r.p("password", "")).equals(u.optString("pwHash"))) {
            why[0] = "Wrong password.";
            return null;
        }
        return u;
    }

    private static Map<String, String> a(Req r) {
        return Req.parseForm(r.query.get("a"));
    }

    private JSONObject userOf(Map<String, String> a) throws Exception {
        JSONObject u = store.userByToken(a.get("token"));
        if (u == null) {
            throw new ApiError(301, "invalid token");
        }
        return u;
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String type(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) {
            return "image/png";
        }
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (n.endsWith(".gif")) {
            return "image/gif";
        }
        if (n.endsWith(".svg")) {
            return "image/svg+xml";
        }
        if (n.endsWith(".css")) {
            return "text/css";
        }
        if (n.endsWith(".js")) {
            return "application/javascript";
        }
        return n.endsWith(".html") || n.endsWith(".htm") ? "text/html; charset=utf-8" : "application/octet-stream";
    }

    /** A file of a note's .ziw: "index.html" or "index_files/...". */
    private Object noteFile(JSONObject kb, JSONObject doc, String path) throws Exception {
        if (doc.optInt("protected") == 1) {
            return page(doc.optString("title"), "<p>This note is encrypted; open it in the app.</p>");
        }
        byte[] ziw = store.getBlob("doc/" + kb.getString("kbGuid") + "/" + doc.getString("docGuid"));
        byte[] data = ziw == null ? null : KbApi.unzip(ziw).get(path);
        if (data == null) {
            throw new NoteServer.HttpError(404, "no such file");
        }
        return new Bin(type(path), data);
    }

    // ---- notes, comments, shares

    private Object comments(Req r) throws Exception {
        JSONObject u = s.user(r);
        JSONObject kb = s.kb(u, r.need("kb_guid"), Store.ROLE_READER);
        String docGuid = r.need("document_guid");
        JSONObject doc = Store.child(kb, "docs").optJSONObject(docGuid);
        if (doc == null) {
            return page("Comments", "<p>This note is not on the server yet.</p>");
        }
        JSONArray list = commentsOf(kb, docGuid);
        String text = "POST".equals(r.method) ? r.p("text", "").trim() : "";
        addComment(u, kb, docGuid, doc, text);
        StringBuilder body = new StringBuilder("<p>" + esc(doc.optString("title")) + "</p><ul>");
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            body.append("<li><b>").append(esc(c.optString("alias"))).append("</b> ")
                    .append(time(c.optLong("time"))).append("<br>").append(esc(c.optString("text"))).append("</li>");
        }
        body.append("</ul><form method=\"post\"><textarea name=\"text\"></textarea>")
                .append("<button type=\"submit\">Comment</button></form>");
        if (!text.isEmpty()) {
            // a comment was posted: the app's screen closes with a result that refreshes the note's count
            body.append("<script>if (window.WizNoteAndroid) WizNoteAndroid.setResultCode('1');</script>");
        }
        return page("Comments (" + list.length() + ")", body.toString());
    }

    private static JSONArray commentsOf(JSONObject kb, String docGuid) throws JSONException {
        JSONObject all = Store.child(kb, "comments");
        JSONArray list = all.optJSONArray(docGuid);
        if (list == null) {
            list = new JSONArray();
            all.put(docGuid, list);
        }
        return list;
    }

    /** u's comment on the note: messages 10 to the note's owner and 30 to each "@user" named. */
    void addComment(JSONObject u, JSONObject kb, String docGuid, JSONObject doc, String text) throws Exception {
        if (!text.isEmpty()) {
            commentsOf(kb, docGuid).put(new JSONObject().put("id", store.nextSeq()).put("userGuid", u.getString("userGuid"))
                    .put("alias", NoteServer.alias(u)).put("text", text).put("time", System.currentTimeMillis()));
            u.put("commentCount", u.optInt("commentCount") + 1);
            String title = doc.optString("title");
            s.addMessage(store.userByGuid(doc.optString("_ownerGuid")), 10, u, kb, docGuid, title, text);
            for (JSONObject m : s.named(kb, text)) {
                s.addMessage(m, 30, u, kb, docGuid, title, text);
            }
        }
    }

    private Object note(Req r) throws Exception {
        JSONObject u = store.userByToken(r.var("token"));
        if (u == null) {
            return page("Sign in needed", "<p>The link has expired.</p>");
        }
        JSONObject kb = s.kb(u, r.var("kb"), Store.ROLE_READER);
        JSONObject doc = Store.child(kb, "docs").optJSONObject(r.var("doc"));
        if (doc == null) {
            return page("Note", "<p>This note is not on the server.</p>");
        }
        return noteFile(kb, doc, r.var("*"));
    }

    private Object share(Req r) throws Exception {
        JSONObject share = store.obj("shares").optJSONObject(r.var("id"));
        JSONObject kb = share == null ? null : store.kb(share.getString("kbGuid"));
        JSONObject doc = kb == null ? null : Store.child(kb, "docs").optJSONObject(share.getString("documentGuid"));
        if (doc == null) {
            return page("Shared note", "<p>This share does not exist.</p>");
        }
        long expired = share.optLong("expiredAt");
        if (expired != 0 && System.currentTimeMillis() > expired) {
            return page("Shared note", "<p>This share has expired.</p>");
        }
        if (!"index.html".equals(r.var("*"))) {
            return noteFile(kb, doc, r.var("*"));
        }
        int limit = share.optInt("readCountLimit", -1);
        if (limit >= 0 && share.optInt("readCount") >= limit) {
            return page("Shared note", "<p>This share has been read as often as allowed.</p>");
        }
        String password = share.optString("password");
        if (!password.isEmpty() && !password.equals(r.p("password"))) {
            return page("Shared note", "<form method=\"post\"><input name=\"password\" type=\"password\">"
                    + "<button type=\"submit\">Open</button></form>");
        }
        share.put("readCount", share.optInt("readCount") + 1);
        r.dirty = true;
        return noteFile(kb, doc, "index.html");
    }

    private Object shares(Req r) throws Exception {
        JSONObject u = s.user(r);
        StringBuilder body = new StringBuilder("<ul>");
        for (JSONObject share : Store.values(store.obj("shares"))) {
            JSONObject kb = store.kb(share.optString("kbGuid"));
            JSONObject doc = kb == null ? null : Store.child(kb, "docs").optJSONObject(share.optString("documentGuid"));
            boolean match = u.getString("userGuid").equals(share.optString("userGuid"))
                    && (r.p("kb_guid") == null || r.p("kb_guid").equals(share.optString("kbGuid")))
                    && (r.p("doc_guid") == null || r.p("doc_guid").equals(share.optString("documentGuid")));
            if (doc != null && match) {
                body.append("<li><a href=\"/page/share/").append(esc(share.getString("shareId")))
                        .append("/index.html\">").append(esc(doc.optString("title"))).append("</a> ")
                        // in the app's list the note opens in the app
                        .append("<button onclick=\"window.WizNote.openDocument('").append(esc(share.optString("kbGuid")))
                        .append("','").append(esc(share.optString("documentGuid"))).append("')\">Open</button> read ")
                        .append(share.optInt("readCount")).append(share.optLong("expiredAt") == 0 ? ""
                                : ", until " + time(share.optLong("expiredAt"))).append("</li>");
            }
        }
        return page("My shares", body.append("</ul>").toString());
    }

    private Object history(Req r) throws Exception {
        JSONObject kb = s.kb(s.user(r), r.need("kb_guid"), Store.ROLE_READER);
        JSONArray list = Store.child(kb, "history").optJSONArray(r.need("obj_guid"));
        StringBuilder body = new StringBuilder("<ul>");
        for (int i = list == null ? -1 : list.length() - 1; i >= 0; i--) {
            JSONObject h = list.getJSONObject(i);
            body.append("<li>").append(time(h.optLong("time"))).append(" ").append(esc(h.optString("alias")))
                    .append(" (version ").append(h.optLong("version")).append(", ")
                    .append(KbApi.size(h.optLong("size"))).append(")</li>");
        }
        return page("History", body.append("</ul>").toString());
    }

    private Object recycle(Req r) throws Exception {
        JSONObject kb = s.kb(s.user(r), r.need("kb_guid"), Store.ROLE_READER);
        StringBuilder body = new StringBuilder("<ul>");
        for (JSONObject d : Store.values(kb.optJSONObject("deleted"))) {
            if ("document".equals(d.optString("type"))) {
                body.append("<li>").append(esc(d.optString("_title"))).append(" - ").append(esc(d.optString("_by")))
                        .append(", ").append(time(d.optLong("created"))).append("</li>");
            }
        }
        return page("Deleted notes", body.append("</ul>").toString());
    }

    private Object link(Req r) throws Exception {
        String[] why = new String[1];
        JSONObject u = signIn(r, why);
        if (u == null) {
            return page("Open note", signInForm(why[0]));
        }
        JSONObject kb = store.kb(r.var("kb"));
        if (kb == null || Store.role(kb, u) < 0) {
            return page("Open note", "<p>You are not a member of this group.</p>");
        }
        return new Redirect("/page/note/" + store.issueToken(u) + "/" + r.var("kb") + "/" + r.var("doc")
                + "/index.html");
    }

    private Object message(Req r) throws Exception {
        String type = r.var("type");
        String kb = r.p("kb_guid", "");
        String doc = r.p("document_guid", "");
        String token = r.p("token", "");
        switch (type) {
            case "10":
            case "20":
            case "30":
                return new Redirect("/page/comment?kb_guid=" + enc(kb) + "&document_guid=" + enc(doc)
                        + "&token=" + enc(token));
            case "0":
            case "1":
            case "40":
            case "60":
            case "61":
                return new Redirect("/page/note/" + enc(token) + "/" + enc(kb) + "/" + enc(doc) + "/index.html");
            case "50":
            case "51":
                return new Redirect("/?p=wiz&c=manage_personal_group&a=" + enc("kb=" + kb + "&token=" + token));
            default:
                return page("Message", "<p>There is nothing more to show for this message.</p>");
        }
    }

    // ---- groups

    private Object invite(Req r) throws Exception {
        JSONObject inv = null;
        for (JSONObject i : Store.values(store.obj("invites"))) {
            if (i.optString("code").equals(r.var("code")) && i.optInt("active") == 1) {
                inv = i;
            }
        }
        JSONObject kb = inv == null ? null : store.kb(inv.getString("kbGuid"));
        if (kb == null) {
            return page("Invitation", "<p>This invitation is not valid.</p>");
        }
        String title = "Join " + kb.optString("name");
        if (!"POST".equals(r.method)) {
            return page(title, signInForm(""));
        }
        String[] why = new String[1];
        JSONObject u = signIn(r, why);
        if (u == null) {
            return page(title, signInForm(why[0]));
        }
        if (Store.role(kb, u) >= 0) {
            return page(title, "<p>You are already a member.</p>");
        }
        if (inv.optInt("needAdminPermit") == 1) {
            Store.child(kb, "applications").put(u.getString("userGuid"), inv.optInt("userRole", Store.ROLE_AUTHOR));
            for (String guid : AccountApi.keys(kb.getJSONObject("members"))) {
                if (kb.getJSONObject("members").getInt(guid) <= Store.ROLE_SUPER) {
                    s.addMessage(store.userByGuid(guid), 50, u, kb, "", kb.optString("name"), "");
                }
            }
            return page(title, "<p>Your request has been sent to the group's admins.</p>");
        }
        addMember(kb, u, inv.optInt("userRole", Store.ROLE_AUTHOR));
        return page(title, "<p>You have joined the group.</p>");
    }

    private void addMember(JSONObject kb, JSONObject u, int role) throws JSONException {
        String guid = u.getString("userGuid");
        kb.getJSONObject("members").put(guid, role);
        kb.put("userVersion", Store.nextVersion(kb));
        JSONObject biz = store.obj("bizs").optJSONObject(kb.optString("bizGuid"));
        if (biz != null && !biz.getJSONObject("users").has(guid)) {
            biz.getJSONObject("users").put(guid, Store.ROLE_AUTHOR);
        }
    }

    private Object createGroup(Req r) throws Exception {
        JSONObject u = userOf(a(r));
        String form = "<form method=\"post\"><input name=\"groupName\" placeholder=\"group name\">"
                + "<input name=\"bizName\" placeholder=\"team name (optional)\">"
                + "<button type=\"submit\">Create</button></form>";
        String name = r.p("groupName", "").trim();
        if (!"POST".equals(r.method) || name.isEmpty()) {
            return page("Create a group", form);
        }
        String bizGuid = null;
        String bizName = r.p("bizName", "").trim();
        if (!bizName.isEmpty()) {
            bizGuid = store.newGuid();
            store.obj("bizs").put(bizGuid, new JSONObject().put("bizGuid", bizGuid).put("name", bizName)
                    .put("level", 0).put("users", new JSONObject().put(u.getString("userGuid"), Store.ROLE_ADMIN)));
        }
        store.newKb(name, bizGuid, u, false);
        return page("Create a group", "<p>The group " + esc(name) + " has been created.</p>"
                // the app's page object (WebViewAsyncGetURLActivity): refresh, then close
                + "<script>if (window.WizNoteAndroid) { WizNoteAndroid.setResultCode('1'); WizNoteAndroid.close(); }"
                // NetworkActivity's page object: the function it adds to the page
                + " if (window.successCreateGroup) { successCreateGroup(); }</script>");
    }

    private Object manageGroup(Req r) throws Exception {
        Map<String, String> a = a(r);
        JSONObject u = userOf(a);
        JSONObject kb = s.kb(u, a.get("kb"), Store.ROLE_READER);
        JSONObject members = kb.getJSONObject("members");
        boolean admin = Store.role(kb, u) <= Store.ROLE_SUPER;
        String msg = "";
        if ("POST".equals(r.method)) {
            if (!admin) {
                throw new ApiError(333, "no permission");
            }
            String action = r.p("action", "");
            int role = (int) r.num("role", Store.ROLE_AUTHOR);
            JSONObject m = store.findUser(r.p("user", "").trim());
            if (m == null) {
                msg = "Unknown user.";
            } else if ("add".equals(action) || "approve".equals(action)) {
                if ("approve".equals(action)) {
                    role = Store.child(kb, "applications").optInt(m.getString("userGuid"), role);
                    kb.getJSONObject("applications").remove(m.getString("userGuid"));
                    s.addMessage(m, 51, u, kb, "", kb.optString("name"), "");
                }
                addMember(kb, m, role);
            } else if ("role".equals(action) && members.has(m.getString("userGuid"))) {
                members.put(m.getString("userGuid"), role);
                kb.put("userVersion", Store.nextVersion(kb));
            } else if ("remove".equals(action) && !m.getString("userGuid").equals(u.getString("userGuid"))) {
                members.remove(m.getString("userGuid"));
                kb.put("userVersion", Store.nextVersion(kb));
            }
        }
        StringBuilder body = new StringBuilder(msg.isEmpty() ? "" : "<p>" + esc(msg) + "</p>").append("<ul>");
        for (String guid : AccountApi.keys(members)) {
            JSONObject m = store.userByGuid(guid);
            if (m != null) {
                body.append("<li>").append(esc(NoteServer.alias(m))).append(" (").append(esc(m.getString("userId")))
                        .append(") role ").append(members.getInt(guid)).append("</li>");
            }
        }
        body.append("</ul>");
        JSONObject applications = kb.optJSONObject("applications");
        for (String guid : AccountApi.keys(applications)) {
            JSONObject m = store.userByGuid(guid);
            if (m != null && admin) {
                body.append("<form method=\"post\">").append(esc(m.getString("userId"))).append(" asks to join ")
                        .append("<input type=\"hidden\" name=\"action\" value=\"approve\">")
                        .append("<input type=\"hidden\" name=\"user\" value=\"").append(esc(guid)).append("\">")
                        .append("<button type=\"submit\">Approve</button></form>");
            }
        }
        if (admin) {
            body.append("<form method=\"post\"><select name=\"action\"><option value=\"add\">add</option>")
                    .append("<option value=\"role\">set role</option><option value=\"remove\">remove</option></select>")
                    .append("<input name=\"user\" placeholder=\"user id\"><select name=\"role\">")
                    .append("<option value=\"0\">admin</option><option value=\"10\">super</option>")
                    .append("<option value=\"50\">editor</option><option value=\"100\" selected>author</option>")
                    .append("<option value=\"1000\">reader</option></select>")
                    .append("<button type=\"submit\">OK</button></form>");
        }
        return page(kb.optString("name"), body.toString());
    }

    private Object manageBiz(Req r) throws Exception {
        Map<String, String> a = a(r);
        JSONObject u = userOf(a);
        JSONObject biz = store.obj("bizs").optJSONObject(a.get("biz"));
        if (biz == null || !biz.getJSONObject("users").has(u.getString("userGuid"))) {
            throw new ApiError(333, "no permission");
        }
        StringBuilder body = new StringBuilder("<p>Members</p><ul>");
        JSONObject users = biz.getJSONObject("users");
        for (String guid : AccountApi.keys(users)) {
            JSONObject m = store.userByGuid(guid);
            if (m != null) {
                body.append("<li>").append(esc(NoteServer.alias(m))).append(" role ").append(users.getInt(guid))
                        .append("</li>");
            }
        }
        body.append("</ul><p>Groups</p><ul>");
        for (JSONObject kb : Store.values(store.obj("kbs"))) {
            if (biz.getString("bizGuid").equals(kb.optString("bizGuid"))) {
                body.append("<li>").append(esc(kb.optString("name"))).append("</li>");
            }
        }
        return page(biz.optString("name"), body.append("</ul>").toString());
    }

    private Object deleteAccount(Req r) throws Exception {
        JSONObject u = s.user(r);
        if (!"POST".equals(r.method)) {
            return page("Delete account", "<form method=\"post\"><input name=\"password\" type=\"password\">"
                    + "<button type=\"submit\">Delete my account</button></form>");
        }
        if (!store.hashPassword(u.optString("salt"), r.p("password", "")).equals(u.optString("pwHash"))) {
            return page("Delete account", "<p>Wrong password.</p>");
        }
        String guid = u.getString("userGuid");
        for (String token : AccountApi.keys(store.obj("tokens"))) {
            if (guid.equals(store.obj("tokens").getJSONObject(token).optString("userGuid"))) {
                store.obj("tokens").remove(token);
            }
        }
        store.obj("kbs").remove(u.optString("kbGuid"));
        for (JSONObject kb : Store.values(store.obj("kbs"))) {
            kb.getJSONObject("members").remove(guid);
        }
        for (JSONObject biz : Store.values(store.obj("bizs"))) {
            biz.getJSONObject("users").remove(guid);
        }
        store.obj("users").remove(guid);
        store.deleteBlob("avatar/" + guid);
        return page("Delete account", "<p>The account has been deleted.</p>");
    }

    // ---- placeholder images: one solid square each

    private static int color(String name) {
        if (name.contains("apply")) {
            return 0x1e88e5;
        }
        if (name.contains("permit")) {
            return 0x43a047;
        }
        if (name.contains("system")) {
            return 0xfb8c00;
        }
        return 0x9e9e9e;
    }

    static byte[] png(int rgb) {
        try {
            int size = 48;
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < size; y++) {
                raw.write(0);
                for (int x = 0; x < size; x++) {
                    raw.write(rgb >> 16);
                    raw.write(rgb >> 8);
                    raw.write(rgb);
                }
            }
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
                z.write(raw.toByteArray());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(ihdr);
            h.writeInt(size);
            h.writeInt(size);
            h.write(new byte[] {8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", idat.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
