// Part of the stand-in for the note service's account and knowledge-base servers (see
// NoteServer). The whole state is one JSON tree, kept in memory and, when a data folder is
// given, written to <dir>/state.json after each change; file data (note .ziw files,
// attachments, avatars) are kept apart as blobs, in memory or as files under <dir>/blobs/.
package noteserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Store {
    static final long TOKEN_TTL = 24L * 3600 * 1000;
    static final int ROLE_ADMIN = 0;
    static final int ROLE_SUPER = 10;
    static final int ROLE_EDITOR = 50;
    static final int ROLE_AUTHOR = 100;
    static final int ROLE_READER = 1000;

    final File dir;
    JSONObject root;
    private final Map<String, byte[]> memBlobs = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Store(File dir) throws IOException, JSONException {
        this.dir = dir;
        File file = dir == null ? null : new File(dir, "state.json");
        if (file != null && file.exists()) {
            root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } else {
            root = new JSONObject();
            root.put("serverId", newGuid());
        }
        for (String name : new String[] {"users", "tokens", "kbs", "bizs", "tasks", "records", "shares",
                "invites", "devices", "gather", "orders"}) {
            if (!root.has(name)) {
                root.put(name, new JSONObject());
            }
        }
        for (String name : new String[] {"messages", "outbox", "feedback", "reports"}) {
            if (!root.has(name)) {
                root.put(name, new JSONArray());
            }
        }
    }

    void save() throws IOException {
        if (dir == null) {
            return;
        }
        Files.createDirectories(dir.toPath());
        File tmp = new File(dir, "state.json.tmp");
        Files.write(tmp.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), new File(dir, "state.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    // ---- ids, counters, time

    String newGuid() {
        return UUID.randomUUID().toString();
    }

    String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    long nextSeq() throws JSONException {
        long seq = root.optLong("seq") + 1;
        root.put("seq", seq);
        return seq;
    }

    /** The kb-wide change counter: every stored change in a kb gets the next value. */
    static long nextVersion(JSONObject kb) throws JSONException {
        long v = kb.optLong("version") + 1;
        kb.put("version", v);
        return v;
    }

    JSONObject obj(String name) {
        return root.optJSONObject(name);
    }

    JSONArray arr(String name) {
        return root.optJSONArray(name);
    }

    static JSONObject child(JSONObject parent, String name) throws JSONException {
        JSONObject o = parent.optJSONObject(name);
        if (o == null) {
            o = new JSONObject();
            parent.put(name, o);
        }
        return o;
    }

    static List<JSONObject> values(JSONObject map) {
        List<JSONObject> list = new ArrayList<>();
        if (map != null) {
            Iterator<String> it = map.keys();
            while (it.hasNext()) {
                JSONObject o = map.optJSONObject(it.next());
                if (o != null) {
                    list.add(o);
                }
            }
        }
        return list;
    }

    // ---- passwords

    String hashPassword(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return hex(md.digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    // ---- users and tokens

    JSONObject userByGuid(String guid) {
        return guid == null ? null : obj("users").optJSONObject(guid);
    }

    /** By user id (case-insensitive), user guid or mobile number. */
    JSONObject findUser(String idOrGuid) {
        if (idOrGuid == null || idOrGuid.isEmpty()) {
            return null;
        }
        JSONObject byGuid = userByGuid(idOrGuid);
        if (byGuid != null) {
            return byGuid;
        }
        for (JSONObject u : values(obj("users"))) {
            if (u.optString("userId").equalsIgnoreCase(idOrGuid)
                    || (u.optInt("mobileVerify") == 1 && idOrGuid.equals(u.optString("mobile")))) {
                return u;
            }
        }
        return null;
    }

    /** The user of a live token, its expiry pushed on; null when missing, unknown or expired. */
    JSONObject userByToken(String token) throws JSONException {
        if (token == null) {
            return null;
        }
        JSONObject t = obj("tokens").optJSONObject(token);
        long now = System.currentTimeMillis();
        if (t == null || t.optLong("expires") < now) {
            if (t != null) {
                obj("tokens").remove(token);
            }
            return null;
        }
        t.put("expires", now + TOKEN_TTL);
        return userByGuid(t.optString("userGuid"));
    }

    String issueToken(JSONObject user) throws JSONException {
        String token = newToken();
        obj("tokens").put(token, new JSONObject().put("userGuid", user.getString("userGuid"))
                .put("expires", System.currentTimeMillis() + TOKEN_TTL));
        return token;
    }

    // ---- kbs

    JSONObject kb(String kbGuid) {
        return kbGuid == null ? null : obj("kbs").optJSONObject(kbGuid);
    }

    /** The member's role in the kb, or -1 when the user is not a member. */
    static int role(JSONObject kb, JSONObject user) {
        JSONObject members = kb.optJSONObject("members");
        String guid = user.optString("userGuid");
        return members != null && members.has(guid) ? members.optInt(guid) : -1;
    }

    List<JSONObject> kbsOf(JSONObject user) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject kb : values(obj("kbs"))) {
            if (role(kb, user) >= 0) {
                list.add(kb);
            }
        }
        return list;
    }

    JSONObject newKb(String name, String bizGuid, JSONObject owner, boolean personal) throws JSONException {
        JSONObject kb = new JSONObject();
        String guid = newGuid();
        kb.put("kbGuid", guid).put("name", name).put("bizGuid", bizGuid == null ? "" : bizGuid)
                .put("personal", personal).put("version", 0)
                .put("members", new JSONObject().put(owner.getString("userGuid"), ROLE_ADMIN));
        // the address mail is sent to to become a note: the account's for its personal kb, a group's own
        (personal ? owner : kb).put("mywizEmail", newToken().substring(0, 12) + "@mail.example.com");
        kb.put("userVersion", nextVersion(kb));
        obj("kbs").put(guid, kb);
        return kb;
    }

    // ---- blobs

    void putBlob(String key, byte[] data) throws IOException {
        if (dir == null) {
            memBlobs.put(key, data);
            return;
        }
        File f = blobFile(key);
        Files.createDirectories(f.getParentFile().toPath());
        Files.write(f.toPath(), data);
    }

    byte[] getBlob(String key) throws IOException {
        if (dir == null) {
            return memBlobs.get(key);
        }
        File f = blobFile(key);
        return f.exists() ? Files.readAllBytes(f.toPath()) : null;
    }

    void deleteBlob(String key) {
        if (dir == null) {
            memBlobs.remove(key);
        } else {
            blobFile(key).delete();
        }
    }

    private File blobFile(String key) {
        return new File(new File(dir, "blobs"), key.replaceAll("[^A-Za-z0-9_.-]", "_"));
    }

    static byte[] concat(List<byte[]> parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
