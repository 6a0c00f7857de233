package cn.lormeza.sdk.api;

import android.content.Context;
import android.text.TextUtils;

import cn.lormeza.sdk.api.WizEventsCenter.WizObjectSyncStatus;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.exception.ReturnCodeException;
import cn.lormeza.sdk.exception.ServerAttachmentNotExistsException;
import cn.lormeza.sdk.exception.ServerDocumentNotExistsException;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter.WizSearchDocument;
import cn.lormeza.sdk.util.HttpUtil;
import cn.lormeza.sdk.util.JsonUtil;
import cn.lormeza.sdk.util.TimeUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the knowledge-base server for one kb (an empty or null guid, or the personal kb's
 * guid, is the personal kb). The kb server address and the guid the server knows the kb by are
 * read from the database when a call is made; the token is that of the account server.
 */
public class WizKSXmlRpcServer extends WizXmlRpcServer {

    /** The note or attachment is being downloaded by another thread; try again later. */
    public static class WizDownloadingException extends IOException {
        public WizDownloadingException(String guid) {
            super("downloading: " + guid);
        }
    }

    /** The note or attachment is being uploaded by another thread; try again later. */
    public static class WizUploadingException extends IOException {
        public WizUploadingException(String guid) {
            super("uploading: " + guid);
        }
    }

    /**
     * The object changed here while it was uploaded: the server has the older data, and the
     * object stays changed here so that the next upload sends the new one.
     */
    public static class WizAlterModifiedException extends IOException {
        public WizAlterModifiedException(String guid) {
            super("modified while uploading: " + guid);
        }
    }

    /**
     * The data is not here as the call needs it: the server wants data that was never saved here
     * (no ziw file), or new data would overwrite a note changed here and not uploaded yet.
     */
    public static class WizLocalNotSaveException extends IOException {
        public WizLocalNotSaveException(String guid) {
            super("local data not saved: " + guid);
        }
    }

    public enum SearchSwitch {
        ON, OFF
    }

    public interface WizDownloadDocumentEvents {
        void onProgress(int progress);

        /** index.html of the note, as soon as it is here (before its images). */
        void onHtmlDownloaded(File file) throws IOException;

        /** One file of the note's index_files folder, named as in the note. */
        void onResourceDownloaded(File file) throws IOException;
    }

    public interface WizDownloadDataEvents extends WizDownloadDocumentEvents {
        default void onDataSize(long dataSize, long downloadedSize) {
        }

        @Override
        default void onHtmlDownloaded(File file) {
        }

        @Override
        default void onResourceDownloaded(File file) {
        }
    }

    private static final Map<String, WizKSXmlRpcServer> ksServers = new ConcurrentHashMap<>();
    private static final Set<String> downloading = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> uploading = Collections.synchronizedSet(new HashSet<String>());

    /** As the caller gave it: "" for the personal kb, or a kb guid. */
    private final String mKbGuid;

    /** Given by the older callers; null: the account server's token. */
    private String mToken;

    private WizKSXmlRpcServer(Context context, String userId, String kbGuid) {
        super(context, userId);
        mKbGuid = kbGuid;
    }

    /**
     * The older form, with the token given. kbDatabaseUrl is not used: the kb server address is
     * the one stored for the kb.
     */
    public WizKSXmlRpcServer(Context context, String kbDatabaseUrl, String userId, String token, String kbGuid) {
        this(context, userId, kbGuid == null ? "" : kbGuid);
        mToken = token;
    }

    /** One instance per user and kb; nothing is asked of a server here. */
    public static WizKSXmlRpcServer getInstance(String kbGuid) {
        Context context = WizSDK.getApplicationContext();
        String userId = WizAccountSettings.getUserId(context);
        String kb = kbGuid == null ? "" : kbGuid;
        String key = userId + "/" + kb;
        WizKSXmlRpcServer server = ksServers.get(key);
        if (server == null) {
            synchronized (WizKSXmlRpcServer.class) {
                server = ksServers.get(key);
                if (server == null) {
                    server = new WizKSXmlRpcServer(context, userId, kb);
                    ksServers.put(key, server);
                }
            }
        }
        return server;
    }

    public static WizKSXmlRpcServer getKsServer(WizDatabase db) {
        return getInstance(db.getKbGuid());
    }

    public static void clearCaches() {
        ksServers.clear();
    }

    @Override
    public String getToken() throws IOException {
        return mToken != null ? mToken : WizASXmlRpcServer.getInstance().getToken();
    }

    /** The guid the servers know the kb by. */
    @Override
    public String getKbGuid() {
        return getDb().getRealKbGuid();
    }

    private WizDatabase getDb() {
        return WizDatabase.getDb(mContext, mUserId, mKbGuid);
    }

    /**
     * The kb server's URL of route for this kb, e.g. "<server>/ks/note/list/version/<kb>", with
     * more path parts after it. The token is asked for first: the first login stores the user
     * info that the personal kb's guid and server are read from.
     */
    private String kbUrl(String route, String... more) throws IOException {
        getToken();
        StringBuilder url = new StringBuilder(getApiUrl().getKbServer(mKbGuid));
        url.append(route).append('/').append(getKbGuid());
        for (String part : more) {
            url.append('/').append(part);
        }
        return url.toString();
    }

    private static Map<String, String> versionParams(long version, int count) {
        Map<String, String> params = new HashMap<>();
        params.put("version", Long.toString(version));
        params.put("count", Integer.toString(count));
        return params;
    }

    private static JSONArray resultArray(String result) throws JSONException {
        return new JSONObject(result).getJSONArray("result");
    }

    ////////////////////////////////////////////////////////////
    // versions and lists

    public WizObject.WizKbVersion getVersions() throws IOException, JSONException {
        String result = doGet(getKbInfoUrl());
        return JsonUtil.parseKbVersion(new JSONObject(result).getJSONObject("result"));
    }

    public WizObject.WizKbInfo getInfo() throws IOException, JSONException {
        String result = doGet(getKbInfoUrl());
        return JsonUtil.parseKbInfo(new JSONObject(result).getJSONObject("result"));
    }

    private String getKbInfoUrl() throws IOException {
        return kbUrl("/ks/kb") + "/info";
    }

    public ArrayList<WizObject.WizDocument> getDocuments(long version, int count) throws IOException, JSONException {
        String result = doGet(kbUrl("/ks/note/list/version"), versionParams(version, count));
        return parseDocuments(resultArray(result));
    }

    private static ArrayList<WizObject.WizDocument> parseDocuments(JSONArray array) throws JSONException {
        ArrayList<WizObject.WizDocument> documents = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            documents.add(JsonUtil.parseDocument(array.getJSONObject(i)));
        }
        return documents;
    }

    /**
     * The note as the server has it now; ServerDocumentNotExistsException when the server does not
     * have it (any more).
     */
    public WizObject.WizDocument getDocumentByGuid(String docGuid) throws IOException, JSONException {
        JSONArray guids = new JSONArray();
        guids.put(docGuid);
        String result = doPost(kbUrl("/ks/note/list/guids"), guids, new HashMap<String, String>());
        ArrayList<WizObject.WizDocument> documents = parseDocuments(resultArray(result));
        if (documents.isEmpty()) {
            throw new ServerDocumentNotExistsException(docGuid);
        }
        return documents.get(0);
    }

    public ArrayList<WizObject.WizAttachment> getAttachments(long version, int count) throws IOException, JSONException {
        JSONArray array = resultArray(doGet(kbUrl("/ks/attachment/list/version"), versionParams(version, count)));
        ArrayList<WizObject.WizAttachment> attachments = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            attachments.add(JsonUtil.parseAttachment(array.getJSONObject(i)));
        }
        return attachments;
    }

    public ArrayList<WizObject.WizTag> getTags(long version, int count) throws IOException, JSONException {
        JSONArray array = resultArray(doGet(kbUrl("/ks/tag/list/version"), versionParams(version, count)));
        ArrayList<WizObject.WizTag> tags = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject each = array.getJSONObject(i);
            WizObject.WizTag tag = new WizObject.WizTag();
            tag.guid = each.getString("tagGuid");
            tag.name = each.getString("name");
            // a root tag has no parent: "" (JSON null reads as "null")
            tag.parentGuid = each.isNull("parentTagGuid") ? "" : each.getString("parentTagGuid");
            tag.description = "";
            tag.version = each.getLong("version");
            tag.dateModified = TimeUtil.getSQLDateTimeString(new Date(each.getLong("modified")));
            tags.add(tag);
        }
        return tags;
    }

    public void uploadTags(List<WizObject.WizTag> tags) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (WizObject.WizTag tag : tags) {
            JSONObject obj = new JSONObject();
            obj.put("tagGuid", tag.guid);
            obj.put("parentTagGuid", tag.parentGuid == null ? "" : tag.parentGuid);
            obj.put("name", tag.name);
            obj.put("modified", TextUtils.isEmpty(tag.dateModified) ? System.currentTimeMillis()
                    : TimeUtil.getDateFromSqlDateTimeString(tag.dateModified).getTime());
            array.put(obj);
        }
        doPost(kbUrl("/ks/tag/upload"), array, new HashMap<String, String>());
    }

    public ArrayList<WizObject.WizDeletedGUID> getDeleteds(long version, int count) throws IOException, JSONException {
        JSONArray array = resultArray(doGet(kbUrl("/ks/deleted/list/version"), versionParams(version, count)));
        ArrayList<WizObject.WizDeletedGUID> deleteds = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject each = array.getJSONObject(i);
            WizObject.WizDeletedGUID deleted = JsonUtil.parseDeleted(each);
            deleted.dateDeleted = each.optLong("created");
            deleteds.add(deleted);
        }
        return deleteds;
    }

    public void uploadDeletedGuids(List<WizObject.WizDeletedGUID> deleteds) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (WizObject.WizDeletedGUID deleted : deleteds) {
            JSONObject obj = new JSONObject();
            obj.put("deletedGuid", deleted.guid);
            obj.put("type", deleted.type);
            obj.put("created", deleted.dateDeleted);
            array.put(obj);
        }
        doPost(kbUrl("/ks/deleted/upload"), array, new HashMap<String, String>());
    }

    public ArrayList<WizObject.WizParam> getParamList(long version, int count) throws IOException, JSONException {
        JSONArray array = resultArray(doGet(kbUrl("/ks/param/list/version"), versionParams(version, count)));
        String kbGuid = getKbGuid();
        ArrayList<WizObject.WizParam> params = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            WizObject.WizParam param = WizObject.WizParam.fromJson(array.getJSONObject(i));
            param.kbGuid = kbGuid;
            params.add(param);
        }
        return params;
    }

    public void uploadParamList(List<WizObject.WizParam> params) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (WizObject.WizParam param : params) {
            array.put(param.toJson());
        }
        doPost(kbUrl("/ks/param/upload"), array, new HashMap<String, String>());
    }

    ////////////////////////////////////////////////////////////
    // key values of the kb

    public WizObject.WizKeyValue getValue(final String key) throws IOException, JSONException {
        String result = doGet(kbUrl("/ks/kv/value"), new HashMap<String, String>() {{
            put("key", key);
        }});
        return JsonUtil.parseKeyValue(new JSONObject(result).getJSONObject("result"));
    }

    public long getValueVersion(final String key) throws IOException, JSONException {
        String result = doGet(kbUrl("/ks/kv/version"), new HashMap<String, String>() {{
            put("key", key);
        }});
        return new JSONObject(result).getLong("result");
    }

    /** Returns the value's new version. */
    public long setValue(String key, String value) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("key", key);
        body.put("value", value);
        return new JSONObject(doPut(kbUrl("/ks/kv/value"), body)).getLong("result");
    }

    ////////////////////////////////////////////////////////////
    // search

    public ArrayList<WizObject.WizDocument> getDocumentsBykey(String key, int count) throws IOException, JSONException {
        Map<String, String> params = new HashMap<>();
        params.put("ss", key);
        params.put("count", Integer.toString(count));
        return parseDocuments(resultArray(doGet(kbUrl("/ks/note/search"), params)));
    }

    /**
     * The server's hits (at most 200) in its order. The server marks nothing, so the words are
     * marked in the titles here, as the local search does; there is no text excerpt.
     */
    public ArrayList<WizSearchDocument> getSearchResultDocuments(String key) throws IOException, JSONException {
        HashSet<String> patterns = new HashSet<>();
        StringBuilder regex = new StringBuilder();
        for (String word : WizMisc.string2Array(key, ' ')) {
            if (!TextUtils.isEmpty(word) && patterns.add(word)) {
                regex.append(regex.length() == 0 ? "" : "|").append(Pattern.quote(word));
            }
        }
        Pattern words = regex.length() == 0 ? null : Pattern.compile("(" + regex + ")", Pattern.CASE_INSENSITIVE);
        ArrayList<WizSearchDocument> results = new ArrayList<>();
        for (WizObject.WizDocument doc : getDocumentsBykey(key, 200)) {
            String title = words == null ? doc.title : words.matcher(doc.title).replaceAll("<font color='red'>$1</font>");
            results.add(new WizSearchDocument(doc, "", title, patterns));
        }
        return results;
    }

    ////////////////////////////////////////////////////////////
    // downloads

    /** True for the answer HttpUtil gives to an HTTP 404 of a binary download. */
    private static boolean isNotFound(IOException e) {
        return !(e instanceof ReturnCodeException) && e.getMessage() != null
                && e.getMessage().startsWith("unexpected code: 404");
    }

    private void downloadObject(String docGuid, String objType, String objId, File file,
                                WizDownloadDataEvents events) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("token", getToken());
        params.put("objType", objType);
        if (objId != null) {
            params.put("objId", objId);
        }
        HttpUtil.download(kbUrl("/ks/object/download", docGuid), file, params, events);
    }

    /** The note's data (.ziw) into file. */
    public void downloadDocument(String docGuid, File file) throws IOException {
        downloadDocument(docGuid, file, null);
    }

    public void downloadDocument(String docGuid, File file, WizDownloadDataEvents events) throws IOException {
        downloadObject(docGuid, "document", null, file, events);
    }

    /** The attachment's data (.ziw) into file. */
    public void downloadAttachment(String attGuid, File file) throws IOException {
        downloadAttachment(attGuid, file, null);
    }

    public void downloadAttachment(String attGuid, File file, WizDownloadDataEvents events) throws IOException {
        WizObject.WizAttachment att = getDb().getAttachmentByGuid(attGuid);
        downloadObject(att == null ? attGuid : att.docGuid, "attachment", attGuid, file, events);
    }

    /** Progress 0..100 of one step, passed on as from..to of the whole. */
    private static WizDownloadDataEvents progressPart(final WizDownloadDocumentEvents events, final int from,
                                                      final int to) {
        if (events == null) {
            return null;
        }
        return new WizDownloadDataEvents() {
            @Override
            public void onProgress(int progress) {
                events.onProgress(from + progress * (to - from) / 100);
            }
        };
    }

    /**
     * Downloads the note's data into its ziw file and marks it downloaded in the database. With
     * events, an unencrypted note's index.html and then its images are handed over one by one
     * first (onHtmlDownloaded, onResourceDownloaded), so it can be shown before the whole file is
     * here; progress 100 comes when the ziw file is stored.
     */
    public void downloadDocumentData(WizObject.WizDocument doc, WizDownloadDocumentEvents events)
            throws IOException, JSONException {
        if (!downloading.add(doc.guid)) {
            throw new WizDownloadingException(doc.guid);
        }
        try {
            WizDatabase db = getDb();
            WizObject.WizDocument local = db.getDocumentByGuid(doc.guid);
            File ziw = doc.getZiwFile(mContext, db.getUserId());
            if (local != null && local.localChanged == 1 && ziw.exists()) {
                throw new WizLocalNotSaveException(doc.guid);
            }
            int ziwFrom = 0;
            if (events != null && !doc.encrypted && downloadHtmlAndResources(doc, events)) {
                ziwFrom = 50;
            }
            db.onBeforeDownloadDocument(doc);
            try {
                downloadDocument(doc.guid, ziw, progressPart(events, ziwFrom, 99));
            } catch (IOException e) {
                if (isNotFound(e)) {
                    getDocumentByGuid(doc.guid);
                }
                throw e;
            }
            db.onDocumentDownloaded(doc);
            if (events != null) {
                events.onProgress(100);
            }
        } finally {
            downloading.remove(doc.guid);
        }
    }

    /** False when the server has no html of the note (no data, or encrypted). */
    private boolean downloadHtmlAndResources(WizObject.WizDocument doc, WizDownloadDocumentEvents events)
            throws IOException, JSONException {
        Map<String, String> params = new HashMap<>();
        params.put("downloadInfo", "1");
        params.put("downloadData", "1");
        String result;
        try {
            result = doGet(kbUrl("/ks/note/download", doc.guid), params);
        } catch (ReturnCodeException e) {
            if (e.getCode() == 404) {
                throw new ServerDocumentNotExistsException(doc.guid);
            }
            throw e;
        }
        JSONObject obj = new JSONObject(result);
        if (!obj.has("html")) {
            return false;
        }
        // the files are copied by the events, and go when all are handed over
        File dir = new File(new File(WizStorageManager.getCacheDirectory(mContext), "download"), doc.guid);
        FileUtils.deleteQuietly(dir);
        try {
            File html = new File(dir, "index.html");
            FileUtils.writeStringToFile(html, obj.getString("html"), "UTF-8");
            events.onHtmlDownloaded(html);

            JSONArray resources = obj.optJSONArray("resources");
            int count = resources == null ? 0 : resources.length();
            Map<String, String> tokenParams = new HashMap<>();
            tokenParams.put("token", getToken());
            for (int i = 0; i < count; i++) {
                JSONObject resource = resources.getJSONObject(i);
                File file = new File(new File(dir, "index_files"), resource.getString("name"));
                FileUtils.forceMkdir(file.getParentFile());
                HttpUtil.download(resource.getString("url"), file, tokenParams, null);
                events.onResourceDownloaded(file);
                events.onProgress((i + 1) * 50 / count);
            }
        } finally {
            FileUtils.deleteQuietly(dir);
        }
        return true;
    }

    /**
     * Downloads the attachment's data into its ziw file and marks it downloaded;
     * ServerAttachmentNotExistsException when the server does not have it (any more).
     */
    public void downloadAttachmentData(WizObject.WizAttachment att, WizDownloadDataEvents events) throws IOException {
        if (!downloading.add(att.guid)) {
            throw new WizDownloadingException(att.guid);
        }
        try {
            WizDatabase db = getDb();
            db.onBeforeDownloadAttachment(att);
            try {
                downloadObject(att.docGuid, "attachment", att.guid, att.getZiwFile(mContext, db.getUserId()), events);
            } catch (IOException e) {
                if (isNotFound(e)) {
                    throw new ServerAttachmentNotExistsException(att.guid);
                }
                throw e;
            }
            db.onAttachmentDownloaded(att);
        } finally {
            downloading.remove(att.guid);
        }
    }

    ////////////////////////////////////////////////////////////
    // uploads

    /**
     * Sends the info; when the server does not have the data with that md5 yet it answers a key,
     * and the ziw file follows in parts. Returns the version.
     */
    private long upload(String url, JSONObject info, File ziw, String docGuid, String objType, String objId,
                        String guid) throws IOException, JSONException {
        JSONObject answer = new JSONObject(doPost(url, info));
        if (answer.has("version")) {
            return answer.getLong("version");
        }
        if (!ziw.exists()) {
            throw new WizLocalNotSaveException(guid);
        }
        Map<String, String> params = new HashMap<>();
        params.put("key", answer.getString("key"));
        params.put("objType", objType);
        if (objId != null) {
            params.put("objId", objId);
        }
        return HttpUtil.uploadFile(kbUrl("/ks/object/upload", docGuid), ziw, params, getToken());
    }

    /**
     * Uploads the note (info, and its data when the server needs it) and marks it uploaded here.
     * WizAlterModifiedException when it was changed here meanwhile (it stays changed).
     */
    public void uploadDocument(WizObject.WizDocument doc) throws IOException, JSONException {
        if (!uploading.add(doc.guid)) {
            throw new WizUploadingException(doc.guid);
        }
        try {
            WizDatabase db = getDb();
            File ziw = doc.getZiwFile(mContext, db.getUserId());
            long ziwModified = ziw.lastModified();
            String md5 = ziw.exists() ? WizMisc.MD5Util.makeMD5ForFile(ziw) : doc.dataMd5;
            String userGuid = WizASXmlRpcServer.getInstance().getUserInfo().userGuid;
            JSONObject info = doc.toJson(getKbGuidAfterLogin(), userGuid, null);
            info.put("dataMd5", md5);
            long version = upload(kbUrl("/ks/note/upload", doc.guid), info, ziw, doc.guid, "document", null, doc.guid);

            WizObject.WizDocument local = db.getDocumentByGuid(doc.guid);
            if (local == null) {
                return;
            }
            if (ziw.lastModified() != ziwModified || !TextUtils.equals(local.dateModified, doc.dateModified)
                    || !TextUtils.equals(local.title, doc.title) || !TextUtils.equals(local.location, doc.location)
                    || !TextUtils.equals(local.tagGUIDs, doc.tagGUIDs)) {
                throw new WizAlterModifiedException(doc.guid);
            }
            local.localChanged = 0;
            local.dataMd5 = md5;
            local.version = version;
            db.saveLocalDocument(local, true);
            doc.localChanged = 0;
            doc.version = version;
            WizEventsCenter.sendObjectSyncStatusChangedMessage(local, WizObjectSyncStatus.ObjectUploaded);
        } finally {
            uploading.remove(doc.guid);
        }
    }

    /**
     * Uploads the attachment; the server answers 3330 (ReturnCodeException) when its note is not
     * there. Marks it uploaded here, unless it changed meanwhile (WizAlterModifiedException).
     */
    public void uploadAttachment(WizObject.WizAttachment att) throws IOException, JSONException {
        if (!uploading.add(att.guid)) {
            throw new WizUploadingException(att.guid);
        }
        try {
            WizDatabase db = getDb();
            File ziw = att.getZiwFile(mContext, db.getUserId());
            long ziwModified = ziw.lastModified();
            String md5 = ziw.exists() ? WizMisc.MD5Util.makeMD5ForFile(ziw) : att.dataMd5;
            JSONObject info = att.toJson(ziw.exists() ? ziw : null, getKbGuidAfterLogin());
            info.put("dataMd5", md5);
            long version = upload(kbUrl("/ks/attachment/upload", att.docGuid, att.guid), info, ziw, att.docGuid,
                    "attachment", att.guid, att.guid);

            WizObject.WizAttachment local = db.getAttachmentByGuid(att.guid);
            if (local == null) {
                return;
            }
            if (ziw.lastModified() != ziwModified || !TextUtils.equals(local.dateModified, att.dateModified)) {
                throw new WizAlterModifiedException(att.guid);
            }
            local.localChanged = 0;
            local.dataMd5 = md5;
            local.version = version;
            db.saveAttachment(local, true);
            att.localChanged = 0;
            att.version = version;
            WizEventsCenter.sendObjectSyncStatusChangedMessage(local, WizObjectSyncStatus.ObjectUploaded);
        } finally {
            uploading.remove(att.guid);
        }
    }

    ////////////////////////////////////////////////////////////
    // shares

    private static Map<String, String> shareParams(int days, int readCount, String password) {
        Map<String, String> params = new HashMap<>();
        if (days != -1) {
            long expired = System.currentTimeMillis() + days * 24L * 60 * 60 * 1000;
            params.put("expiredAt", TimeUtil.toIso8601StringWithMilliseconds(new Date(expired)));
        }
        if (readCount != -1) {
            params.put("readCountLimit", Integer.toString(readCount));
        }
        if (!TextUtils.isEmpty(password)) {
            params.put("password", password);
        }
        return params;
    }

    /** A new share link of the note; -1 days or reads for no limit, an empty password for none. */
    public String getShareNewDocumentUrl(String docGuid, int days, int readCount, String password)
            throws IOException, JSONException {
        Map<String, String> params = shareParams(days, readCount, password);
        params.put("kbGuid", getKbGuidAfterLogin());
        params.put("documentGuid", docGuid);
        String result = doPostForm(getShareServerURL() + "/new", params);
        return new JSONObject(result).getJSONObject("result").getString("url");
    }

    /** Changes the limits of an existing share (and of status) and returns its link. */
    public String getShareExistDocumentUrl(String shareId, int days, int readCount, String password,
                                           WizObject.WizDocumentShareStatus status) throws IOException, JSONException {
        String result = doPutForm(getShareServerURL() + "/" + shareId, shareParams(days, readCount, password));
        JSONObject share = new JSONObject(result).getJSONObject("result");
        if (status != null) {
            readShareStatus(share, status);
        }
        return share.getString("url");
    }

    /** The note's share, or null when it has none. */
    public WizObject.WizDocumentShareStatus queryShareStatus(String docGuid) throws IOException, JSONException {
        Map<String, String> params = new HashMap<>();
        params.put("kb_guid", getKbGuidAfterLogin());
        params.put("document_guid", docGuid);
        JSONObject share = new JSONObject(doGet(getShareServerURL() + "/status", params)).optJSONObject("result");
        if (share == null) {
            return null;
        }
        return readShareStatus(share, new WizObject.WizDocumentShareStatus());
    }

    private static WizObject.WizDocumentShareStatus readShareStatus(JSONObject share,
                                                                    WizObject.WizDocumentShareStatus status) {
        status.shareId = share.optString("shareId");
        status.password = share.optString("password");
        status.daysLimit = share.optInt("daysLimit", -1);
        status.readCountLimit = share.optInt("readCountLimit", -1);
        return status;
    }

    private String getKbGuidAfterLogin() throws IOException {
        getToken();
        return getKbGuid();
    }

    /** The server sends the note to mailTo (addresses as typed), replies going to replyTo. */
    public void shareDocumentByEmail(String docGuid, String mailTo, String subject, boolean ccToSelf,
                                     String replyTo, String note) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("api_version", Integer.toString(WIZKM_XMLRPC_API_VERSION));
        params.put("kb_guid", getKbGuidAfterLogin());
        params.put("document_guid", docGuid);
        params.put("mail_to", mailTo);
        params.put("subject", subject);
        params.put("cc_to_self", String.valueOf(ccToSelf));
        params.put("reply_to", replyTo == null ? "" : replyTo);
        params.put("note", note == null ? "" : note);
        doPostForm(getApiUrl().getMainShare2(mKbGuid), params);
    }

    ////////////////////////////////////////////////////////////
    // favorites and comments

    /** The server's answer as it is: {favor_count, favor_status, favor_users}. */
    public String getDocumentFavorStatus(String docGuid) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("document_guid", docGuid);
        return doGet(kbUrl("/ks/favor/status"), params);
    }

    /** Takes the note out of the user's favorites when isFavor, else adds it. */
    public boolean handleDocumentFavorStatus(boolean isFavor, String docGuid) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("document_guid", docGuid);
        doGet(kbUrl(isFavor ? "/ks/favor/delete" : "/ks/favor/add"), params);
        return true;
    }

    /** Null when the server has no comment count URL. */
    public Integer getCommentCount(String docGuid) throws IOException, JSONException {
        String url = getApiUrl().getCommentCount(mKbGuid, docGuid, getToken());
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return new JSONObject(doGet(url)).getInt("comment_count");
    }

    ////////////////////////////////////////////////////////////
    // who is editing a note

    private Map<String, String> editParams(String docGuid, String userAlias) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("obj_id", createValueKey(getKbGuidAfterLogin(), docGuid));
        if (userAlias != null) {
            params.put("user_id", userAlias);
        }
        return params;
    }

    /** A JSON array of the names of those editing the note now, as the server sends it. */
    public String getDocumentEditStatus(String docGuid) throws IOException {
        return doGet(getApiUrl().getEditStatus() + "/status", editParams(docGuid, null));
    }

    public void reportDocumentEditingStatus(String docGuid, String userAlias) throws IOException {
        doGet(getApiUrl().getEditStatus() + "/editing", editParams(docGuid, userAlias));
    }

    public boolean reportDocumentEditedStatus(String docGuid, String userAlias) throws IOException {
        String result = doGet(getApiUrl().getEditStatus() + "/edited", editParams(docGuid, userAlias));
        return "\"success\"".equals(result);
    }
}
