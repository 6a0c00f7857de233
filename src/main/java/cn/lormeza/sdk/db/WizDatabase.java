/*
 * Keeps the local SQLite copy of one kb's notes, attachments, folder tags, params, deletions and
 * sync versions, along with account-wide rows, and serves both the queries the lists run and the
 * writes made by editing and syncing. Instances come only from getDb, which caches one per user
 * and kb under a lower-cased key and always opens the personal instance first, because a group
 * instance reads the account tables through it. Local edits set LOCAL_CHANGED or log a row in
 * WIZ_DELETED_GUID; the sync reads these through the getModified methods and clears them through
 * the onUpload methods. The saveServer methods merge server rows without overwriting unsent local
 * changes, and mark notes and attachments SERVER_CHANGED so the download loop picks them up.
 * Changes are announced through WizEventsCenter so the lists can reload.
 */
package cn.lormeza.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Formatter;

import cn.lormeza.sdk.R;
import cn.lormeza.sdk.api.WizAsyncAction.WizAsyncActionThread;
import cn.lormeza.sdk.api.WizEventsCenter;
import cn.lormeza.sdk.api.WizEventsCenter.WizDatabaseObjectType;
import cn.lormeza.sdk.api.WizEventsCenter.WizObjectSyncStatus;
import cn.lormeza.sdk.api.WizObject.BizGroupUser;
import cn.lormeza.sdk.api.WizObject.BizInfo;
import cn.lormeza.sdk.api.WizObject.WizAttachment;
import cn.lormeza.sdk.api.WizObject.WizCert;
import cn.lormeza.sdk.api.WizObject.WizDeletedGUID;
import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.api.WizObject.WizGroupKb;
import cn.lormeza.sdk.api.WizObject.WizKb;
import cn.lormeza.sdk.api.WizObject.WizKbInfo;
import cn.lormeza.sdk.api.WizObject.WizKbVersion;
import cn.lormeza.sdk.api.WizObject.WizKeyValue;
import cn.lormeza.sdk.api.WizObject.WizLocation;
import cn.lormeza.sdk.api.WizObject.WizMessage;
import cn.lormeza.sdk.api.WizObject.WizObjectBase;
import cn.lormeza.sdk.api.WizObject.WizParam;
import cn.lormeza.sdk.api.WizObject.WizRemindRecord;
import cn.lormeza.sdk.api.WizObject.WizRemindTask;
import cn.lormeza.sdk.api.WizObject.WizTag;
import cn.lormeza.sdk.api.WizObject.WizUserInfo;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.settings.WizSystemSettings.DownloadDataType;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.HTMLUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.TimeUtil;
import cn.lormeza.sdk.util.WizMisc;
import cn.lormeza.sdk.util.ZiwUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local database of one knowledge base of one user, an SQLite file in the account's folder:
 * "index.db" for the personal kb and "&lt;kbGuid&gt;.db" for a group kb (the layout of
 * WizDatabase2). The personal file also holds the data of the whole account (user, kbs, bizs,
 * certificates, messages, reminders, favorites, ...); those members read and write it whatever
 * instance they are called on.
 * <p>
 * localChanged of notes and attachments: 0 none, 1 data (and info) changed, 2 only the info
 * changed. serverChanged = 1: the data on the server is newer than the local file, or there is no
 * local file yet; the download step fetches it.
 */
public class WizDatabase {

    /**
     * Ids of the elements that the viewer and template scripts add to a page. saveDocumentData
     * always strips elements with these ids before packing, so injected script never reaches the
     * stored note file.
     */
    public static final String INJECT_VIEW_JS_ID = "wiz_inject_view_js";
    public static final String INJECT_TEMPLATE_JS_ID = "wiz_inject_template_js";

    /**
     * The fixed id of the user who tries the app without an account; copyAnonymousData moves this
     * user's data into a real account.
     */
    private static final String ANONYMOUS_USER_ID = "anonymous@lormeza.cn";
    /**
     * The folder given to a new group note that was saved without one; getDefaultGroupLocation
     * returns it.
     */
    private static final String DEFAULT_GROUP_LOCATION = "/My Notes/";
    /**
     * The name of the note param whose value is copied into the DOCUMENT_FLAGS column of the note,
     * in saveParams and updateDocumentFlags.
     */
    private static final String DOCUMENT_FLAGS = "DOCUMENT_FLAGS";
    private static final String KEY_FAVORITES = "favorites";
    /** Key values that the personal kb syncs even before any is stored here. */
    private static final String[] SYNCED_KEYS = {KEY_FAVORITES};
    /**
     * Type names written into WIZ_DELETED_GUID. saveServerDeletedGUIDs matches them against the
     * server's deletion types, ignoring case.
     */
    private static final String TYPE_DOCUMENT = "document";
    private static final String TYPE_ATTACHMENT = "attachment";
    private static final String TYPE_TAG = "tag";
    /**
     * TYPE values of the WIZ_OFFLINE rows: a personal folder path, or a group root tag guid. Both
     * kinds share one table, so the pair (TYPE, VALUE) is the key.
     */
    private static final String OFFLINE_LOCATION = "location";
    private static final String OFFLINE_TAG = "tag";
    /**
     * Separator of the lists kept in a single text column: a note's tag guids, the favorites and
     * the users followed in a dynamics kb. An entry that itself holds '*' would split into two.
     */
    private static final char LIST_SEPARATOR = '*';

    // WIZ_META keys
    private static final String META_DOCUMENT_VERSION = "DOCUMENT_VERSION";
    /**
     * Per-kb sync versions, kept as text in WIZ_META. A missing or unparsable value reads as 0
     * through getMetaLong.
     */
    private static final String META_TAG_VERSION = "TAG_VERSION";
    private static final String META_ATTACHMENT_VERSION = "ATTACHMENT_VERSION";
    private static final String META_DELETED_VERSION = "DELETED_VERSION";
    private static final String META_PARAM_VERSION = "PARAM_VERSION";
    private static final String META_BIZ_MEMBER_VERSION = "BIZ_MEMBER_VERSION";
    /**
     * Kept only in the personal file, since messages are account data; see getMessageVersion.
     */
    private static final String META_MESSAGE_VERSION = "MESSAGE_VERSION";
    /**
     * Holds the JSON text of the kb's usage and limits, written by saveKbInfo and read by
     * readKbInfo.
     */
    private static final String META_KB_INFO = "KB_INFO";

    /**
     * open builds the tables only while the file's user_version is below this. Every statement
     * uses IF NOT EXISTS, so raising the number adds new tables and indexes but leaves the columns
     * of existing tables unchanged.
     */
    private static final int SCHEMA_VERSION = 1;

    /**
     * Tables that every kb file gets. WIZ_DOCUMENT.TEXT holds the plain text used for search. It
     * is left out of DOCUMENT_COLUMNS so list queries do not load it; only writeDocument,
     * onDocumentDownloaded and searchDocumentsByKeys touch it.
     */
    private static final String[] KB_TABLES = {
            "CREATE TABLE IF NOT EXISTS WIZ_DOCUMENT (GUID TEXT PRIMARY KEY, TITLE TEXT, LOCATION TEXT, URL TEXT,"
                    + " TAG_GUIDS TEXT, TYPE TEXT, FILE_TYPE TEXT, OWNER TEXT, DT_CREATED TEXT, DT_MODIFIED TEXT,"
                    + " DT_LAST_READ TEXT, DATA_MD5 TEXT, KEYWORDS TEXT, GPS_ADDRESS TEXT, GPS_COUNTRY TEXT,"
                    + " GPS_DESCRIPTION TEXT, DOCUMENT_FLAGS TEXT, ATTACHMENT_COUNT INTEGER, READ_COUNT INTEGER,"
                    + " LOCAL_CHANGED INTEGER, SERVER_CHANGED INTEGER, GPS_LATITUDE REAL, GPS_LONGTITUDE REAL,"
                    + " GPS_ALTITUDE REAL, GPS_DOP REAL, READ_PROGRESS_X REAL, READ_PROGRESS_Y REAL,"
                    + " ENCRYPTED INTEGER, VERSION INTEGER, TEXT TEXT)",
            "CREATE INDEX IF NOT EXISTS WIZ_DOCUMENT_LOCATION ON WIZ_DOCUMENT (LOCATION)",
            "CREATE TABLE IF NOT EXISTS WIZ_ATTACHMENT (GUID TEXT PRIMARY KEY, DOCUMENT_GUID TEXT, NAME TEXT,"
                    + " DESCRIPTION TEXT, DATA_MD5 TEXT, DT_MODIFIED TEXT, VERSION INTEGER, LOCAL_CHANGED INTEGER,"
                    + " SERVER_CHANGED INTEGER)",
            "CREATE INDEX IF NOT EXISTS WIZ_ATTACHMENT_DOCUMENT ON WIZ_ATTACHMENT (DOCUMENT_GUID)",
            "CREATE TABLE IF NOT EXISTS WIZ_TAG (GUID TEXT PRIMARY KEY, PARENT_GUID TEXT, NAME TEXT,"
                    + " DESCRIPTION TEXT, DT_MODIFIED TEXT, VERSION INTEGER, LOCAL_CHANGED INTEGER)",
            "CREATE TABLE IF NOT EXISTS WIZ_LOCATION (LOCATION TEXT PRIMARY KEY)",
            "CREATE TABLE IF NOT EXISTS WIZ_OFFLINE (TYPE TEXT, VALUE TEXT, PRIMARY KEY (TYPE, VALUE))",
            "CREATE TABLE IF NOT EXISTS WIZ_DELETED_GUID (GUID TEXT PRIMARY KEY, TYPE TEXT, DT_DELETED INTEGER,"
                    + " VERSION INTEGER)",
            "CREATE TABLE IF NOT EXISTS WIZ_PARAM (DOCUMENT_GUID TEXT, NAME TEXT, VALUE TEXT, VERSION INTEGER,"
                    + " LOCAL_CHANGED INTEGER, PRIMARY KEY (DOCUMENT_GUID, NAME))",
            "CREATE TABLE IF NOT EXISTS WIZ_META (KEY TEXT PRIMARY KEY, VALUE TEXT)",
            "CREATE TABLE IF NOT EXISTS WIZ_KEY_VALUE (KEY TEXT PRIMARY KEY, VALUE TEXT, VERSION INTEGER)",
    };

    /**
     * Account tables, created only in the personal file. Every method that uses them goes through
     * account(), so a group instance reads and writes them in index.db, never in its own file.
     */
    private static final String[] ACCOUNT_TABLES = {
            "CREATE TABLE IF NOT EXISTS WIZ_USER (USER_ID TEXT PRIMARY KEY, USER_GUID TEXT, TOKEN TEXT, EMAIL TEXT,"
                    + " EMAIL_VERIFIED TEXT, MOBILE TEXT, MOBILE_VERIFIED TEXT, NICK_NAME TEXT, DISPLAY_NAME TEXT,"
                    + " DT_CREATED TEXT, PERSONAL_KB_GUID TEXT, PERSONAL_KB_DATABASE_URL TEXT, KB_SERVER_URL TEXT,"
                    + " KB_XML_RPC_SERVER_URL TEXT, MYWIZ_EMAIL TEXT, WIZ_MYWIZ_EMAIL TEXT, INVITE_CODE TEXT,"
                    + " USER_TYPE TEXT, USER_LEVEL TEXT, USER_LEVEL_NAME TEXT, USER_POINTS TEXT, VIP_DATE TEXT,"
                    + " SYNC_TYPE TEXT, TIME_ZONE TEXT, QQ TEXT, SINA TEXT, WEIXIN TEXT, COMMENT_COUNTS TEXT,"
                    + " SYNC_DAYS TEXT, UPLOAD_SIZE_LIMIT INTEGER)",
            "CREATE TABLE IF NOT EXISTS WIZ_KB (KB_GUID TEXT PRIMARY KEY, NAME TEXT, BIZ_GUID TEXT, BIZ_NAME TEXT,"
                    + " KB_SERVER TEXT, KB_DATABASE_URL TEXT, MYWIZ_EMAIL TEXT, USER_ROLE INTEGER, ENCRYPT INTEGER,"
                    + " OFFLINE_READ INTEGER, SORT_ORDER INTEGER)",
            "CREATE TABLE IF NOT EXISTS WIZ_BIZ (BIZ_GUID TEXT PRIMARY KEY, NAME TEXT, USER_ROLE INTEGER,"
                    + " LEVEL INTEGER)",
            "CREATE TABLE IF NOT EXISTS WIZ_BIZ_USER (KB_GUID TEXT, USER_GUID TEXT, USER_ID TEXT, ALIAS TEXT,"
                    + " PINYIN TEXT, PRIMARY KEY (KB_GUID, USER_GUID))",
            "CREATE TABLE IF NOT EXISTS WIZ_CERT (BIZ_GUID TEXT PRIMARY KEY, N TEXT, E TEXT, ENCRYPTED_D TEXT,"
                    + " HINT TEXT)",
            "CREATE TABLE IF NOT EXISTS WIZ_MESSAGE (MESSAGE_ID INTEGER PRIMARY KEY, BIZ_GUID TEXT, KB_GUID TEXT,"
                    + " DOCUMENT_GUID TEXT, TITLE TEXT, SENDER_GUID TEXT, SENDER_ID TEXT, SENDER_ALIAS TEXT,"
                    + " RECEIVER_GUID TEXT, RECEIVER_ID TEXT, RECEIVER_ALIAS TEXT, DT_CREATED TEXT, BODY TEXT,"
                    + " NOTE TEXT, MESSAGE_TYPE INTEGER, EMAIL_STATUS INTEGER, SMS_STATUS INTEGER,"
                    + " READ_COUNT INTEGER, NOTIFY_STATUS INTEGER, DELETED INTEGER, LOCAL_READ INTEGER,"
                    + " LOCAL_DELETED INTEGER, VERSION INTEGER)",
            "CREATE TABLE IF NOT EXISTS WIZ_REMIND_TASK (ID INTEGER PRIMARY KEY, KB_GUID TEXT, DOC_GUID TEXT,"
                    + " DOC_TITLE TEXT, CREATOR_GUID TEXT, RECEIVER_GUID TEXT, RECEIVER_ALIAS TEXT,"
                    + " NEXT_REMIND_TIME TEXT, FINISH_TIME INTEGER, STATUS TEXT, REPEAT_TYPE TEXT)",
            "CREATE TABLE IF NOT EXISTS WIZ_REMIND_RECORD (ID INTEGER PRIMARY KEY, TASK_ID INTEGER,"
                    + " REMIND_TIME INTEGER, FINISH_TIME INTEGER)",
            "CREATE TABLE IF NOT EXISTS WIZ_DYNAMICS_KB (KB_GUID TEXT PRIMARY KEY, USERS TEXT)",
            "CREATE TABLE IF NOT EXISTS WIZ_LOCATION_HISTORY (KB_GUID TEXT, TAG_GUID TEXT, DT_USED INTEGER,"
                    + " PRIMARY KEY (KB_GUID, TAG_GUID))",
            "CREATE TABLE IF NOT EXISTS WIZ_EDITED (DOC_GUID TEXT PRIMARY KEY, KB_GUID TEXT)",
    };

    /**
     * The order matters: readDocument reads these columns by position in exactly this order, and
     * documentValues writes the same names. A new column means changing all three together.
     */
    private static final String[] DOCUMENT_COLUMNS = {"GUID", "TITLE", "LOCATION", "URL", "TAG_GUIDS", "TYPE",
            "FILE_TYPE", "OWNER", "DT_CREATED", "DT_MODIFIED", "DT_LAST_READ", "DATA_MD5", "KEYWORDS",
            "GPS_ADDRESS", "GPS_COUNTRY", "GPS_DESCRIPTION", "DOCUMENT_FLAGS", "ATTACHMENT_COUNT", "READ_COUNT",
            "LOCAL_CHANGED", "SERVER_CHANGED", "GPS_LATITUDE", "GPS_LONGTITUDE", "GPS_ALTITUDE", "GPS_DOP",
            "READ_PROGRESS_X", "READ_PROGRESS_Y", "ENCRYPTED", "VERSION"};
    /**
     * Shared by queryDocuments and getRecentDocuments, so both hand readDocument the same column
     * positions.
     */
    private static final String DOCUMENT_SELECT = "SELECT " + TextUtils.join(", ", DOCUMENT_COLUMNS)
            + " FROM WIZ_DOCUMENT";
    /**
     * Column order must match readAttachment. getNextAttachmentNeedToBeDownloaded repeats this
     * list with the a. alias and must keep the same order.
     */
    private static final String ATTACHMENT_SELECT = "SELECT GUID, DOCUMENT_GUID, NAME, DESCRIPTION, DATA_MD5,"
            + " DT_MODIFIED, VERSION, LOCAL_CHANGED, SERVER_CHANGED FROM WIZ_ATTACHMENT";
    private static final String TAG_SELECT = "SELECT GUID, PARENT_GUID, NAME, DESCRIPTION, DT_MODIFIED, VERSION"
            + " FROM WIZ_TAG";
    /**
     * readMessage reads these columns by position. LOCAL_READ and LOCAL_DELETED are not selected,
     * so they never reach a WizMessage.
     */
    private static final String MESSAGE_SELECT = "SELECT MESSAGE_ID, BIZ_GUID, KB_GUID, DOCUMENT_GUID, TITLE,"
            + " SENDER_GUID, SENDER_ID, SENDER_ALIAS, RECEIVER_GUID, RECEIVER_ID, RECEIVER_ALIAS, DT_CREATED, BODY,"
            + " NOTE, MESSAGE_TYPE, EMAIL_STATUS, SMS_STATUS, READ_COUNT, NOTIFY_STATUS, DELETED, VERSION"
            + " FROM WIZ_MESSAGE";
    /**
     * Column order must match readTask, which reads STATUS and REPEAT_TYPE as enum names.
     */
    private static final String TASK_SELECT = "SELECT ID, KB_GUID, DOC_GUID, DOC_TITLE, CREATOR_GUID,"
            + " RECEIVER_GUID, RECEIVER_ALIAS, NEXT_REMIND_TIME, FINISH_TIME, STATUS, REPEAT_TYPE"
            + " FROM WIZ_REMIND_TASK";
    private static final String BIZ_USER_SELECT = "SELECT USER_GUID, USER_ID, ALIAS, PINYIN FROM WIZ_BIZ_USER";

    /**
     * Dates are stored as text. DESC gives newest first only while every row uses the same
     * zero-padded time pattern.
     */
    private static final String ORDER_MODIFIED = " ORDER BY DT_MODIFIED DESC";
    private static final String ORDER_CREATED = " ORDER BY DT_CREATED DESC";
    /**
     * A note that was never read has an empty DT_LAST_READ, which sorts last in DESC. DT_MODIFIED
     * then orders the ties, for example all the unread notes.
     */
    private static final String ORDER_LAST_VIEWED = " ORDER BY DT_LAST_READ DESC, DT_MODIFIED DESC";
    /**
     * SQLite's NOCASE folds only ASCII letters, so titles in other scripts sort by their code
     * values.
     */
    private static final String ORDER_TITLE = " ORDER BY TITLE COLLATE NOCASE ASC";

    /** The name and kb of a group folder the user saved a note into lately. */
    public static class HistoryItem {
        public String kbGuid;
        /** The guid of the folder tag. */
        public String name;

        HistoryItem(String kbGuid, String name) {
            this.kbGuid = kbGuid;
            this.name = name;
        }
    }

    /** Where shareDocument2Wiz puts the copy of a note: its kb, new guid, title and folder. */
    public static class SharedDocument {
        /**
         * The target passed to shareDocument2Wiz. An empty title keeps the source note's title.
         */
        public final String kbGuid;
        public final String docGuid;
        public final String title;
        public final String location;

        public SharedDocument(String kbGuid, String docGuid, String title, String location) {
            this.kbGuid = kbGuid;
            this.docGuid = docGuid;
            this.title = title;
            this.location = location;
        }
    }

    /** A note being edited, by kb and guid. */
    public static class WizKbDocGuid {
        public final String kbGuid;
        public final String docGuid;

        public WizKbDocGuid(String kbGuid, String docGuid) {
            this.kbGuid = kbGuid;
            this.docGuid = docGuid;
        }
    }

    /**
     * The value getUserType derives from isVip; only these two kinds exist.
     */
    public enum UserType {
        FREE, VIP
    }

    //////////////////////////////////////////////////////////
    // instances

    private static final Object sLock = new Object();
    /**
     * Cache of open instances keyed by cacheKey. sLock guards both getDb and clearDb, so a clear
     * cannot interleave with an instance being created and put in.
     */
    private static final Map<String, WizDatabase> sDatabases = new HashMap<>();

    /**
     * With getDb this is the application context. It is used for file paths, settings and strings.
     */
    private final Context mContext;
    private final String mUserId;
    /** "" for the personal kb. */
    private final String mKbGuid;
    /**
     * This kb's own file. Account data lives in mPersonal.mDb instead.
     */
    private final SQLiteDatabase mDb;
    /** The instance of the personal kb, which holds the account's data; this one for it. */
    private final WizDatabase mPersonal;

    /**
     * A null personal marks the personal instance: mPersonal then points to the instance itself,
     * and its file is opened with the account tables as well.
     */
    private WizDatabase(Context ctx, String userId, String kbGuid, WizDatabase personal) {
        mContext = ctx;
        mUserId = userId;
        mKbGuid = kbGuid;
        // Set before the file is opened, so isPersonalKb already answers correctly during
        // construction.
        mPersonal = personal == null ? this : personal;
        mDb = open(getDbFile(ctx, userId, kbGuid), personal == null);
    }

    private static String getDbFile(Context ctx, String userId, String kbGuid) {
        String path = FileUtil.pathAddBackslash(WizAccountSettings.getRamAccountPath(ctx, userId));
        // For example, kbGuid "" gives index.db in the account folder, and kbGuid "k1" gives k1.db
        // there.
        return path + (TextUtils.isEmpty(kbGuid) ? "index.db" : kbGuid + ".db");
    }

    /**
     * openOrCreateDatabase creates the file on first use. The schema statements and setVersion run
     * in one transaction, so if a statement fails, user_version stays below SCHEMA_VERSION and the
     * next open tries again.
     */
    private static SQLiteDatabase open(String file, boolean personal) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        if (db.getVersion() < SCHEMA_VERSION) {
            db.beginTransaction();
            try {
                for (String sql : KB_TABLES) {
                    db.execSQL(sql);
                }
                // Only the personal file gets the account tables; a group file never does, even
                // when its schema is built again.
                if (personal) {
                    for (String sql : ACCOUNT_TABLES) {
                        db.execSQL(sql);
                    }
                }
                db.setVersion(SCHEMA_VERSION);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return db;
    }

    /**
     * Lower-cased with a fixed locale, so "User@X" and "user@x" share one instance and the key
     * does not change with the device language. Example: ("A@b", "K1") gives "/a@b/k1".
     */
    private static String cacheKey(String userId, String kbGuid) {
        return ("/" + userId + "/" + kbGuid).toLowerCase(Locale.ENGLISH);
    }

    /**
     * The database of a kb of the user, opened once and cached. A null or empty kbGuid, or the
     * guid of the user's personal kb, gives the personal database.
     */
    public static WizDatabase getDb(Context ctx, String userId, String kbGuid) {
        synchronized (sLock) {
            // Falls back to the given context when getApplicationContext returns null. Holding the
            // application context keeps the cached instances from holding on to an activity.
            Context appCtx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
            String personalKey = cacheKey(userId, "");
            WizDatabase personal = sDatabases.get(personalKey);
            // The personal instance is created first in every case. A group instance needs it as
            // mPersonal, and the personal kb guid read from it decides whether kbGuid names the
            // personal kb.
            if (personal == null) {
                personal = new WizDatabase(appCtx, userId, "", null);
                sDatabases.put(personalKey, personal);
            }
            // Before sign-in getPersonalKbGuid is "", which no non-empty kbGuid equals, so such a
            // guid opens a group file. Example: with a personal guid "ABC", getDb(ctx, u, "abc")
            // returns the personal instance.
            if (TextUtils.isEmpty(kbGuid) || kbGuid.equalsIgnoreCase(personal.getPersonalKbGuid())) {
                return personal;
            }
            String key = cacheKey(userId, kbGuid);
            WizDatabase db = sDatabases.get(key);
            if (db == null) {
                db = new WizDatabase(appCtx, userId, kbGuid, personal);
                sDatabases.put(key, db);
            }
            return db;
        }
    }

    /** Closes every open database and forgets them; the next getDb opens them again. */
    public static void clearDb() {
        // Closes and clears under the same lock as getDb. An instance a caller still holds keeps
        // its closed SQLiteDatabase, so callers must fetch a fresh one through getDb.
        synchronized (sLock) {
            for (WizDatabase db : sDatabases.values()) {
                db.mDb.close();
            }
            sDatabases.clear();
        }
    }

    /**
     * TextUtils.equals accepts null; a null user id is not anonymous.
     */
    public static boolean isAnonymousUserId(String userId) {
        return TextUtils.equals(ANONYMOUS_USER_ID, userId);
    }

    public String getUserId() {
        return mUserId;
    }

    /** "" for the personal kb. */
    public String getKbGuid() {
        return mKbGuid;
    }

    /** The guid the servers know the kb by; for the personal kb that of the user info. */
    public String getRealKbGuid() {
        // mKbGuid is "" for the personal instance, so the real guid comes from WIZ_USER. That guid
        // is also "" before the first sign-in.
        return isPersonalKb() ? getPersonalKbGuid() : mKbGuid;
    }

    /**
     * True only for the instance built with a null personal.
     */
    public boolean isPersonalKb() {
        return mPersonal == this;
    }

    public boolean isAnonymous() {
        return isAnonymousUserId(mUserId);
    }

    /**
     * The database that holds the account tables. For a group instance this is the personal file,
     * not mDb.
     */
    private SQLiteDatabase account() {
        return mPersonal.mDb;
    }

    private String getPersonalKbGuid() {
        // nn turns a missing user row into "", the value getDb and getKbByGuid compare against.
        return nn(queryString(account(), "SELECT PERSONAL_KB_GUID FROM WIZ_USER WHERE USER_ID = ?", mUserId));
    }

    private void notifyRefresh(WizDatabaseObjectType type) {
        // Passes this instance along with the type, so the message carries which kb changed.
        WizEventsCenter.sendDatabaseRefreshObjectMessage(this, type);
    }

    //////////////////////////////////////////////////////////
    // helpers

    private static String nn(String s) {
        // Most text columns are written and read through this, so a null field is stored as "" and
        // comes back as "". Code that must tell "missing" apart uses queryString directly, which
        // keeps null.
        return s == null ? "" : s;
    }

    private static String[] args(Object... values) {
        // Converts each value with String.valueOf, so a null becomes the text "null" and a number
        // becomes its decimal form. Example: args(5L, "x") gives {"5", "x"}.
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = String.valueOf(values[i]);
        }
        return result;
    }

    private static String queryString(SQLiteDatabase db, String sql, String... selectionArgs) {
        Cursor c = db.rawQuery(sql, selectionArgs);
        try {
            // null when the query returns no row.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private static long queryLong(SQLiteDatabase db, String sql, String... selectionArgs) {
        Cursor c = db.rawQuery(sql, selectionArgs);
        try {
            // 0 when the query returns no row, so callers cannot tell a missing row from a stored
            // 0.
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Each row of the query, read by reader. */
    private static <T> ArrayList<T> queryList(SQLiteDatabase db, String sql, String[] selectionArgs, RowReader<T> reader) {
        // Rows are collected in cursor order, and the cursor is closed even when reader throws.
        ArrayList<T> result = new ArrayList<>();
        Cursor c = db.rawQuery(sql, selectionArgs);
        try {
            while (c.moveToNext()) {
                result.add(reader.read(c));
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Maps the cursor's current row to an object. It must not move the cursor, because queryList
     * steps it.
     */
    private interface RowReader<T> {
        T read(Cursor c);
    }

    private static ArrayList<String> queryStrings(SQLiteDatabase db, String sql, String... selectionArgs) {
        return queryList(db, sql, selectionArgs, c -> c.getString(0));
    }

    /** Text matched literally by LIKE ... ESCAPE '\'. */
    private static String escapeLike(String s) {
        // Backslashes are escaped first, so the backslashes added before % and _ are not doubled
        // again. Example: "50%_a\b" becomes "50\%\_a\\b". The result works only in a LIKE that
        // ends with ESCAPE '\'.
        return nn(s).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * Time text in TimeUtil's SQL pattern. The date columns compare as this text, so every writer
     * must use the same pattern.
     */
    private static String now() {
        return TimeUtil.getCurrentStringWithSqlPattern();
    }

    private static String sqlTime(long millis) {
        return TimeUtil.getStringByDateWithSqlPattern(new Date(millis));
    }

    /**
     * Takes the database as a parameter, so the account meta (the message version) in the personal
     * file and the kb's own meta share this code.
     */
    private String getMeta(SQLiteDatabase db, String key) {
        return queryString(db, "SELECT VALUE FROM WIZ_META WHERE KEY = ?", key);
    }

    private void setMeta(SQLiteDatabase db, String key, String value) {
        ContentValues v = new ContentValues();
        v.put("KEY", key);
        v.put("VALUE", value);
        // REPLACE on the KEY primary key works as an upsert: one value per key.
        db.insertWithOnConflict("WIZ_META", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * A missing key gives null, nn makes it "", and parsing "" throws. So both a missing value and
     * a malformed one read as 0.
     */
    private long getMetaLong(String key) {
        try {
            return Long.parseLong(nn(getMeta(mDb, key)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void setMetaLong(String key, long value) {
        setMeta(mDb, key, String.valueOf(value));
    }

    /**
     * The first '*'-separated entry, which is the folder tag of a group note; "" when the note has
     * no tags.
     */
    private static String firstTag(String tagGuids) {
        ArrayList<String> tags = WizMisc.string2ArrayList(tagGuids, LIST_SEPARATOR);
        return tags.isEmpty() ? "" : tags.get(0);
    }

    //////////////////////////////////////////////////////////
    // documents: reading

    private static WizDocument readDocument(Cursor c) {
        WizDocument d = new WizDocument();
        // i counts up with each read and follows DOCUMENT_COLUMNS. A single read out of place
        // shifts every later field.
        int i = 0;
        d.guid = c.getString(i++);
        d.title = nn(c.getString(i++));
        d.location = nn(c.getString(i++));
        d.url = nn(c.getString(i++));
        d.tagGUIDs = nn(c.getString(i++));
        d.type = nn(c.getString(i++));
        d.fileType = nn(c.getString(i++));
        d.owner = nn(c.getString(i++));
        d.dateCreated = nn(c.getString(i++));
        d.dateModified = nn(c.getString(i++));
        d.dateLastRead = nn(c.getString(i++));
        d.dataMd5 = nn(c.getString(i++));
        d.keywords = nn(c.getString(i++));
        d.gpsAddress = nn(c.getString(i++));
        d.gpsCountry = nn(c.getString(i++));
        d.gpsDescription = nn(c.getString(i++));
        d.DOCUMENT_FLAGS = nn(c.getString(i++));
        d.attachmentCount = c.getInt(i++);
        d.readCount = c.getInt(i++);
        d.localChanged = c.getInt(i++);
        d.serverChanged = c.getInt(i++);
        d.gpsLatitude = c.getDouble(i++);
        d.gpsLongtitude = c.getDouble(i++);
        d.gpsAltitude = c.getDouble(i++);
        d.gpsDop = c.getDouble(i++);
        d.readProgressX = c.getDouble(i++);
        d.readProgressY = c.getDouble(i++);
        d.encrypted = c.getInt(i++) != 0;
        // The last column, so i is not incremented.
        d.version = c.getLong(i);
        return d;
    }

    private static ContentValues documentValues(WizDocument d) {
        // Every text field goes through nn, so a null is stored as "" rather than NULL. Conditions
        // such as URL = '' and TAG_GUIDS = '' rely on this. TEXT is never set here.
        ContentValues v = new ContentValues();
        v.put("GUID", d.guid);
        v.put("TITLE", nn(d.title));
        v.put("LOCATION", nn(d.location));
        v.put("URL", nn(d.url));
        v.put("TAG_GUIDS", nn(d.tagGUIDs));
        v.put("TYPE", nn(d.type));
        v.put("FILE_TYPE", nn(d.fileType));
        v.put("OWNER", nn(d.owner));
        v.put("DT_CREATED", nn(d.dateCreated));
        v.put("DT_MODIFIED", nn(d.dateModified));
        v.put("DT_LAST_READ", nn(d.dateLastRead));
        v.put("DATA_MD5", nn(d.dataMd5));
        v.put("KEYWORDS", nn(d.keywords));
        v.put("GPS_ADDRESS", nn(d.gpsAddress));
        v.put("GPS_COUNTRY", nn(d.gpsCountry));
        v.put("GPS_DESCRIPTION", nn(d.gpsDescription));
        v.put("DOCUMENT_FLAGS", nn(d.DOCUMENT_FLAGS));
        v.put("ATTACHMENT_COUNT", d.attachmentCount);
        v.put("READ_COUNT", d.readCount);
        v.put("LOCAL_CHANGED", d.localChanged);
        v.put("SERVER_CHANGED", d.serverChanged);
        v.put("GPS_LATITUDE", d.gpsLatitude);
        v.put("GPS_LONGTITUDE", d.gpsLongtitude);
        v.put("GPS_ALTITUDE", d.gpsAltitude);
        v.put("GPS_DOP", d.gpsDop);
        v.put("READ_PROGRESS_X", d.readProgressX);
        v.put("READ_PROGRESS_Y", d.readProgressY);
        v.put("ENCRYPTED", d.encrypted ? 1 : 0);
        v.put("VERSION", d.version);
        return v;
    }

    /** where: a condition with its arguments, or null for all; tail: ORDER BY / LIMIT. */
    private ArrayList<WizDocument> queryDocuments(String where, String tail, String... selectionArgs) {
        // where and tail are pasted into the SQL text, so callers pass only fixed fragments and
        // put every value into selectionArgs.
        String sql = DOCUMENT_SELECT + (where == null ? "" : " WHERE " + where) + (tail == null ? "" : tail);
        return queryList(mDb, sql, selectionArgs, WizDatabase::readDocument);
    }

    private int countDocuments(String where, String... selectionArgs) {
        // where is required here; unlike queryDocuments there is no null case.
        return (int) queryLong(mDb, "SELECT COUNT(*) FROM WIZ_DOCUMENT WHERE " + where, selectionArgs);
    }

    public WizDocument getDocumentByGuid(String guid) {
        // nn keeps a null guid from being bound. The query then looks for "" and returns null
        // unless some row has an empty guid.
        ArrayList<WizDocument> docs = queryDocuments("GUID = ?", null, nn(guid));
        return docs.isEmpty() ? null : docs.get(0);
    }

    public ArrayList<WizDocument> getAllDocuments() {
        return queryDocuments(null, ORDER_MODIFIED);
    }

    /** The notes whose data file is here. */
    public ArrayList<WizDocument> getAllDownloadedDocuments() {
        ArrayList<WizDocument> result = new ArrayList<>();
        for (WizDocument doc : getAllDocuments()) {
            // Checks the disk once per note, so the cost grows with the number of notes.
            if (doc.getZiwFile(mContext, mUserId).exists()) {
                result.add(doc);
            }
        }
        return result;
    }

    public ArrayList<WizDocument> getModifiedDocuments() {
        // Both 1 (data changed) and 2 (only the info changed) count as modified.
        return queryDocuments("LOCAL_CHANGED <> 0", ORDER_MODIFIED);
    }

    public boolean hasDocuments() {
        return queryLong(mDb, "SELECT COUNT(*) FROM WIZ_DOCUMENT") > 0;
    }

    public boolean hasDocumentsByLocation(String location) {
        return countDocuments("LOCATION = ?", nn(location)) > 0;
    }

    public String getDocumentLocation(String guid) {
        return queryString(mDb, "SELECT LOCATION FROM WIZ_DOCUMENT WHERE GUID = ?", nn(guid));
    }

    public String getDocumentLastViewed(String guid) {
        return nn(queryString(mDb, "SELECT DT_LAST_READ FROM WIZ_DOCUMENT WHERE GUID = ?", nn(guid)));
    }

    public int getDocumentServerChanged(String guid) {
        // Also 0 for an unknown note, because queryLong returns 0 when there is no row.
        return (int) queryLong(mDb, "SELECT SERVER_CHANGED FROM WIZ_DOCUMENT WHERE GUID = ?", nn(guid));
    }

    /** The condition for the notes in location, or also in its subfolders. */
    private static String locationWhere(boolean includeChildren) {
        // Example: location "/A/" with children matches "/A/" and "/A/B/" but not "/AB/", because
        // the argument keeps the closing slash.
        return includeChildren ? "LOCATION LIKE ? ESCAPE '\\'" : "LOCATION = ?";
    }

    private static String locationArg(String location, boolean includeChildren) {
        // escapeLike keeps a '%' or '_' in a folder name from acting as a wildcard.
        return includeChildren ? escapeLike(location) + "%" : nn(location);
    }

    private ArrayList<WizDocument> getDocumentsByLocation(String location, boolean includeChildren, String order) {
        return queryDocuments(locationWhere(includeChildren), order, locationArg(location, includeChildren));
    }

    public ArrayList<WizDocument> getDocumentsByLocationSortByModifiedTime(String location, boolean includeChildren) {
        return getDocumentsByLocation(location, includeChildren, ORDER_MODIFIED);
    }

    public ArrayList<WizDocument> getDocumentsByLocationSortByCreatedTime(String location, boolean includeChildren) {
        return getDocumentsByLocation(location, includeChildren, ORDER_CREATED);
    }

    public ArrayList<WizDocument> getDocumentsByLocationSortByLastViewedTime(String location, boolean includeChildren) {
        return getDocumentsByLocation(location, includeChildren, ORDER_LAST_VIEWED);
    }

    public ArrayList<WizDocument> getDocumentsByLocationSortByTitle(String location, boolean includeChildren) {
        return getDocumentsByLocation(location, includeChildren, ORDER_TITLE);
    }

    /**
     * The condition for the notes that have one of the tags (TAG_GUIDS is a '*' list); in a group
     * kb the kb's own guid stands for its root folder, the notes without a folder tag.
     */
    private String tagsWhere(Collection<String> tagGuids, ArrayList<String> selectionArgs) {
        // The builder starts as "(", so a length of 1 means no term has been added yet; that is
        // how the loop decides whether an OR is needed.
        StringBuilder where = new StringBuilder("(");
        for (String guid : tagGuids) {
            if (where.length() > 1) {
                where.append(" OR ");
            }
            // The kb's own guid arrives here from the root entry of getRootTags. In the personal
            // kb the same guid is treated as an ordinary tag.
            if (!isPersonalKb() && guid.equalsIgnoreCase(mKbGuid)) {
                where.append("TAG_GUIDS = ''");
            } else {
                where.append("TAG_GUIDS LIKE ? ESCAPE '\\'");
                // A substring match over the '*' list. Callers that need exact entries check the
                // split set as well; see removeTagFromDocuments.
                selectionArgs.add("%" + escapeLike(guid) + "%");
            }
        }
        // With no guids the result is "0", a condition no row meets, instead of "()", which SQLite
        // rejects. Example: guids {t1, kbGuid} in a group kb give "(TAG_GUIDS LIKE ? ESCAPE '\' OR
        // TAG_GUIDS = '')" with the single argument "%t1%".
        return where.length() == 1 ? "0" : where.append(")").toString();
    }

    private ArrayList<WizDocument> getDocumentsByTag(String tagGuid, boolean includeChildren, String order) {
        // LinkedHashSet keeps the requested tag first and drops a child that is met twice, so each
        // guid adds only one term.
        Set<String> guids = new LinkedHashSet<>();
        guids.add(nn(tagGuid));
        if (includeChildren) {
            for (WizTag tag : getAllChildTags(tagGuid)) {
                guids.add(tag.guid);
            }
        }
        ArrayList<String> selectionArgs = new ArrayList<>();
        String where = tagsWhere(guids, selectionArgs);
        return queryDocuments(where, order, selectionArgs.toArray(new String[0]));
    }

    public ArrayList<WizDocument> getDocumentsByTagSortByModifiedTime(String tagGuid, boolean includeChildren) {
        return getDocumentsByTag(tagGuid, includeChildren, ORDER_MODIFIED);
    }

    public ArrayList<WizDocument> getDocumentsByTagSortByCreatedTime(String tagGuid, boolean includeChildren) {
        return getDocumentsByTag(tagGuid, includeChildren, ORDER_CREATED);
    }

    public ArrayList<WizDocument> getDocumentsByTagSortByLastViewedTime(String tagGuid, boolean includeChildren) {
        return getDocumentsByTag(tagGuid, includeChildren, ORDER_LAST_VIEWED);
    }

    public ArrayList<WizDocument> getDocumentsByTagSortByTitle(String tagGuid, boolean includeChildren) {
        return getDocumentsByTag(tagGuid, includeChildren, ORDER_TITLE);
    }

    /** The count notes modified last, newest first. */
    public ArrayList<WizDocument> getDocumentsByModifiedTime(int count) {
        // count is bound as text, and SQLite converts it to a number for LIMIT. A negative count
        // means no limit in SQLite.
        return queryDocuments(null, ORDER_MODIFIED + " LIMIT ?", String.valueOf(count));
    }

    /** Of the recentCount notes modified last, the first count in the given order. */
    private ArrayList<WizDocument> getRecentDocuments(int recentCount, int count, String order) {
        // The inner query takes the recentCount notes modified last; the outer query sorts those
        // by order and keeps count. Example: recentCount 100, count 20 and ORDER_TITLE give the
        // first 20 titles among the 100 newest notes. The subquery returns exactly the
        // DOCUMENT_COLUMNS, so readDocument's positions still hold.
        String sql = "SELECT * FROM (" + DOCUMENT_SELECT + ORDER_MODIFIED + " LIMIT ?)" + order + " LIMIT ?";
        return queryList(mDb, sql, args(recentCount, count), WizDatabase::readDocument);
    }

    public ArrayList<WizDocument> getRecentDocumentsByCreatedTime(int count) {
        // The one-argument forms pass count twice, so they sort exactly the count newest notes.
        return getRecentDocuments(count, count, ORDER_CREATED);
    }

    public ArrayList<WizDocument> getRecentDocumentsByCreatedTime(int recentCount, int count) {
        return getRecentDocuments(recentCount, count, ORDER_CREATED);
    }

    public ArrayList<WizDocument> getRecentDocumentsByTitle(int count) {
        return getRecentDocuments(count, count, ORDER_TITLE);
    }

    public ArrayList<WizDocument> getRecentDocumentsByTitle(int recentCount, int count) {
        return getRecentDocuments(recentCount, count, ORDER_TITLE);
    }

    public ArrayList<WizDocument> getRecentDocumentsByLastViewedTime(int count) {
        return getRecentDocuments(count, count, ORDER_LAST_VIEWED);
    }

    public ArrayList<WizDocument> getRecentDocumentsByLastViewedTime(int recentCount, int count) {
        return getRecentDocuments(recentCount, count, ORDER_LAST_VIEWED);
    }

    /** The notes modified in the last weeks weeks, newest first. */
    public ArrayList<WizDocument> getDocumentsByWeek(int weeks) {
        // WEEK_IN_MILLIS is a long, so the product is computed in long. Example: weeks 2 gives a
        // cut-off 14 days before now, compared as text with DT_MODIFIED.
        String since = sqlTime(System.currentTimeMillis() - weeks * DateUtils.WEEK_IN_MILLIS);
        return queryDocuments("DT_MODIFIED >= ?", ORDER_MODIFIED, since);
    }

    /** Notes whose title, text or keywords hold every space-separated key. */
    public ArrayList<WizDocument> searchDocumentsByKeys(String keys) {
        StringBuilder where = new StringBuilder();
        ArrayList<String> selectionArgs = new ArrayList<>();
        // Splitting on single spaces leaves empty pieces where there are double spaces; the next
        // check skips them.
        for (String key : WizMisc.string2Array(nn(keys), ' ')) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append("(TITLE LIKE ? ESCAPE '\\' OR TEXT LIKE ? ESCAPE '\\' OR KEYWORDS LIKE ? ESCAPE '\\')");
            // Each key adds three bound copies of the same pattern, one for each column in the OR.
            // A key such as "a_b" is matched literally through escapeLike.
            String pattern = "%" + escapeLike(key) + "%";
            selectionArgs.add(pattern);
            selectionArgs.add(pattern);
            selectionArgs.add(pattern);
        }
        // When every key was empty, the result is empty rather than the whole kb.
        if (where.length() == 0) {
            return new ArrayList<>();
        }
        return queryDocuments(where.toString(), ORDER_MODIFIED, selectionArgs.toArray(new String[0]));
    }

    private static String dayStart(Date date) {
        // Whole-day bounds. With start and end on the same day, DT_CREATED from 00:00:00 to
        // 23:59:59 of that day is counted.
        return TimeUtil.getStringByDate(date, "yyyy-MM-dd") + " 00:00:00";
    }

    private static String dayEnd(Date date) {
        return TimeUtil.getStringByDate(date, "yyyy-MM-dd") + " 23:59:59";
    }

    /** Notes created from the day of start to the day of end, both included. */
    public int getDocumentsCountFromDb(Date start, Date end) {
        return countDocuments("DT_CREATED >= ? AND DT_CREATED <= ?", dayStart(start), dayEnd(end));
    }

    /** The notes of the user (owner) created in the days from start to end. */
    public int getDocumentsCountFromDb(Date start, Date end, String userId) {
        return countDocuments("DT_CREATED >= ? AND DT_CREATED <= ? AND OWNER = ?", dayStart(start), dayEnd(end),
                nn(userId));
    }

    /** The notes in location or its subfolders created in the days from start to end. */
    public int getDocumentsCountFromDb(WizLocation location, Date start, Date end) {
        // A prefix match covers the folder and everything below it. location must not be null,
        // because getLocation is called on it.
        return countDocuments("DT_CREATED >= ? AND DT_CREATED <= ? AND LOCATION LIKE ? ESCAPE '\\'",
                dayStart(start), dayEnd(end), escapeLike(location.getLocation()) + "%");
    }

    /** Notes written here: those without a source url. */
    public int getOriginalDocumentsCountFromDb(Date start, Date end) {
        // URL = '' matches notes without a url because documentValues stores a missing url as "".
        return countDocuments("DT_CREATED >= ? AND DT_CREATED <= ? AND URL = ''", dayStart(start), dayEnd(end));
    }

    /** Notes saved from the web: those with a source url. */
    public int getWebDocumentsCountFromDb(Date start, Date end) {
        return countDocuments("DT_CREATED >= ? AND DT_CREATED <= ? AND URL <> ''", dayStart(start), dayEnd(end));
    }

    /** Notes under location (or only in it) whose data file is not here. */
    public ArrayList<WizDocument> getUnDownloadDocumentsByLocation(String location, boolean includeChildren) {
        return filterUndownloaded(getDocumentsByLocation(location, includeChildren, ORDER_MODIFIED));
    }

    public ArrayList<WizDocument> getUnDownloadDocumentsByTag(String tagGuid, boolean includeChildren) {
        return filterUndownloaded(getDocumentsByTag(tagGuid, includeChildren, ORDER_MODIFIED));
    }

    /**
     * Keeps the order of the list it is given. Each note costs one file check.
     */
    private ArrayList<WizDocument> filterUndownloaded(ArrayList<WizDocument> docs) {
        ArrayList<WizDocument> result = new ArrayList<>();
        for (WizDocument doc : docs) {
            if (!doc.getZiwFile(mContext, mUserId).exists()) {
                result.add(doc);
            }
        }
        return result;
    }

    //////////////////////////////////////////////////////////
    // documents: local changes

    private void writeDocument(WizDocument doc, String text) {
        // Updates first and inserts only when no row changed. Unlike REPLACE, this keeps the
        // stored TEXT when text is null, since documentValues does not include TEXT. A non-null
        // text, even "", overwrites it.
        ContentValues v = documentValues(doc);
        if (text != null) {
            v.put("TEXT", text);
        }
        if (mDb.update("WIZ_DOCUMENT", v, "GUID = ?", args(doc.guid)) == 0) {
            mDb.insert("WIZ_DOCUMENT", null, v);
        }
    }

    /** A group note remembers its folder (first tag) in the account's recently used folders. */
    private void rememberGroupLocation(WizDocument doc) {
        // Only group notes are recorded. The history is account data, so it is written to the
        // personal file.
        if (isPersonalKb()) {
            return;
        }
        String tag = firstTag(doc.tagGUIDs);
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        ContentValues v = new ContentValues();
        v.put("KB_GUID", mKbGuid);
        v.put("TAG_GUID", tag);
        v.put("DT_USED", System.currentTimeMillis());
        // Keyed by (KB_GUID, TAG_GUID), so saving again into the same folder only moves its
        // DT_USED forward; the history never lists a folder twice.
        account().insertWithOnConflict("WIZ_LOCATION_HISTORY", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The text of the note file's page, for search; null when the file can't be read as a zip. */
    private String ziwText(WizDocument doc) {
        // try-with-resources closes the zip on every path. A missing or unreadable file throws
        // IOException and yields null, and callers then keep the stored text.
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(doc.getZiwFile(mContext, mUserId))) {
            java.util.zip.ZipEntry page = zip.getEntry("index.html");
            if (page == null) {
                return null;
            }
            java.io.InputStream in = zip.getInputStream(page);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[8192];
            // Copies the entry until read signals its end.
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
            // Decoded as UTF-8 and stripped of tags through HTMLUtil; entities are left as they
            // are.
            return HTMLUtil.delAllTag(out.toString("UTF-8"));
        } catch (IOException e) {
            return null;
        }
    }

    private void updateDataMd5(WizDocument doc) {
        // When the file is missing, or hashing fails, dataMd5 keeps its old value; a failure is
        // only logged.
        File ziw = doc.getZiwFile(mContext, mUserId);
        if (ziw.exists()) {
            try {
                doc.dataMd5 = WizMisc.MD5Util.makeMD5ForFile(ziw);
            } catch (IOException e) {
                Logger.printExceptionToFile(e);
            }
        }
    }

    /**
     * Stores the note as it is given, its localChanged included. With localChanged 1 the data md5
     * is taken from the note file again.
     */
    public void saveLocalDocument(WizDocument doc, boolean notify) {
        // Defaults fill only empty fields: a missing created time becomes now, a missing modified
        // time copies the created time, and a missing owner becomes this user.
        if (TextUtils.isEmpty(doc.dateCreated)) {
            doc.dateCreated = now();
        }
        if (TextUtils.isEmpty(doc.dateModified)) {
            doc.dateModified = doc.dateCreated;
        }
        if (TextUtils.isEmpty(doc.owner)) {
            doc.owner = mUserId;
        }
        String text = null;
        // Only a data change (1) hashes and reads the file again. With 0 or 2, writeDocument gets
        // a null text, so the stored hash and TEXT stay.
        if (doc.localChanged == 1) {
            updateDataMd5(doc);
            text = ziwText(doc);
        }
        writeDocument(doc, text);
        rememberGroupLocation(doc);
        if (notify) {
            notifyRefresh(WizDatabaseObjectType.DOCUMENT);
        }
    }

    /** Every file in dir and its subfolders. */
    private static void listFiles(File dir, List<String> files) {
        // listFiles returns null for a folder that is missing or cannot be read, for example a
        // note without index_files; nothing is added then.
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                listFiles(child, files);
            } else {
                files.add(child.getAbsolutePath());
            }
        }
    }

    /**
     * Writes html as index.html into dir, packs it with dir/index_files into the note file
     * (encrypted with the certificate of the kb when encrypted), and stores the note with
     * localChanged. The scripts the views inject, and the elements of needDelTagIds, are taken
     * out first.
     */
    private void saveDocumentData(String guid, String location, String tagGuids, String type, String fileType,
            String dateCreated, int localChanged, String title, String text, String html, boolean notify,
            String[] needDelTagIds, boolean encrypted, String url, boolean inViewFolder) throws Exception {
        // An existing note keeps every field not passed in, such as its read count, GPS data,
        // version and, when url is null, its url.
        WizDocument doc = getDocumentByGuid(guid);
        if (doc == null) {
            doc = new WizDocument();
            doc.guid = guid;
            doc.owner = mUserId;
        }
        // With an empty location, a personal note goes to the default folder from the settings and
        // a group note to DEFAULT_GROUP_LOCATION.
        if (TextUtils.isEmpty(location)) {
            location = isPersonalKb() ? WizSystemSettings.getDefaultDirectory(mContext) : getDefaultGroupLocation();
        }
        doc.location = location;
        doc.tagGUIDs = nn(tagGuids);
        doc.type = nn(type);
        doc.fileType = nn(fileType);
        doc.title = nn(title);
        if (url != null) {
            doc.url = url;
        }
        // A given created time is used. Otherwise an existing note keeps its own and a new note
        // gets now. The modified time is always now.
        if (!TextUtils.isEmpty(dateCreated)) {
            doc.dateCreated = dateCreated;
        } else if (TextUtils.isEmpty(doc.dateCreated)) {
            doc.dateCreated = now();
        }
        doc.dateModified = now();
        doc.localChanged = localChanged;
        // serverChanged 0: the local file about to be written is the current data.
        doc.serverChanged = 0;
        doc.encrypted = encrypted;

        // The ids of the injected scripts always come first, then the caller's ids.
        // delAllHtmlTagByIds removes the elements that carry them.
        ArrayList<String> ids = new ArrayList<>();
        ids.add(INJECT_VIEW_JS_ID);
        ids.add(INJECT_TEMPLATE_JS_ID);
        if (needDelTagIds != null) {
            Collections.addAll(ids, needDelTagIds);
        }
        html = HTMLUtil.delAllHtmlTagByIds(nn(html), ids.toArray(new String[0]));

        // With inViewFolder the html came from the reading view, so it is written into the reading
        // copy's folder; otherwise into the edit folder.
        File dir = new File(inViewFolder ? doc.getNotePath(mContext) : doc.getEditNotePath(mContext));
        FileUtil.mkdirsSafely(dir);
        FileUtil.writeStringToFile(new File(dir, "index.html"), html);
        List<String> files = new ArrayList<>();
        files.add(new File(dir, "index.html").getAbsolutePath());
        // Only index.html and the files under index_files are packed; any other file in dir is
        // left out.
        listFiles(new File(dir, "index_files"), files);

        String password = null;
        WizCert cert = null;
        // An encrypted note needs both a password for the biz and a full certificate. Otherwise
        // the save throws WizInvalidPasswordException before packing and before the row changes,
        // although index.html has already been written into dir. In the personal kb getBizGuid is
        // "", which selects the personal certificate.
        if (encrypted) {
            String bizGuid = getBizGuid();
            password = WizAccountSettings.getCertPassword(bizGuid);
            cert = getCert(bizGuid);
            if (TextUtils.isEmpty(password) || !cert.isFullCert()) {
                throw new ZiwUtil.WizInvalidPasswordException();
            }
        }
        // The hash is taken from the packed file, so it changes with the encryption as well as
        // with the content.
        File ziw = doc.getZiwFile(mContext, mUserId);
        ZiwUtil.zipZiwFile(files, ziw, dir.getAbsolutePath(), password, cert);
        doc.dataMd5 = WizMisc.MD5Util.makeMD5ForFile(ziw);

        // The search text is the caller's text when given, otherwise the html; either way tags are
        // removed. The row is written only after packing succeeded, so a failed save leaves the
        // old row.
        writeDocument(doc, HTMLUtil.delAllTag(text != null ? text : html));
        rememberGroupLocation(doc);
        if (notify) {
            notifyRefresh(WizDatabaseObjectType.DOCUMENT);
        }
    }

    private static String joinTags(HashSet<String> tags) {
        // A null set gives "", meaning no tags.
        return tags == null ? "" : WizMisc.hashSet2String(tags, LIST_SEPARATOR);
    }

    /** text is the plain text of the note, kept for searching. */
    public void saveDocument(String guid, String location, String tagGuids, String type, String fileType,
            String dateCreated, int localChanged, String title, String text, String html, boolean notify,
            String[] needDelTagIds, boolean encrypted) throws Exception {
        saveDocumentData(guid, location, tagGuids, type, fileType, dateCreated, localChanged, title, text, html,
                notify, needDelTagIds, encrypted, null, false);
    }

    public void saveDocument(String guid, String location, String tagGuids, String type, String fileType,
            String dateCreated, int localChanged, String title, String html, boolean notify,
            String[] needDelTagIds, boolean encrypted) throws Exception {
        // No text is given, so the search text comes from the html with its tags removed.
        saveDocumentData(guid, location, tagGuids, type, fileType, dateCreated, localChanged, title, null, html,
                notify, needDelTagIds, encrypted, null, false);
    }

    public void saveDocumentWithRamHtml(String guid, String location, String tagGuids, String type,
            String fileType, String dateCreated, int localChanged, String title, String text, String html,
            boolean notify, String[] needDelTagIds) throws Exception {
        // Keeps the encryption of the stored note; a note not yet stored is saved unencrypted.
        WizDocument old = getDocumentByGuid(guid);
        saveDocumentData(guid, location, tagGuids, type, fileType, dateCreated, localChanged, title, text, html,
                notify, needDelTagIds, old != null && old.encrypted, null, false);
    }

    /**
     * These overloads take the tags as a set and join them with '*'; all of them write to the edit
     * folder.
     */
    public void saveDocument2(String guid, String location, HashSet<String> tags, String type, String fileType,
            String dateCreated, int localChanged, String title, String html, boolean notify,
            String[] needDelTagIds, boolean encrypted, String url) throws Exception {
        saveDocumentData(guid, location, joinTags(tags), type, fileType, dateCreated, localChanged, title, null,
                html, notify, needDelTagIds, encrypted, url, false);
    }

    public void saveDocument2(String guid, String location, HashSet<String> tags, String type, String fileType,
            String dateCreated, int localChanged, String title, String html, boolean notify,
            String[] needDelTagIds, boolean encrypted) throws Exception {
        saveDocumentData(guid, location, joinTags(tags), type, fileType, dateCreated, localChanged, title, null,
                html, notify, needDelTagIds, encrypted, null, false);
    }

    public void saveDocument2(String guid, String location, HashSet<String> tags, String type, String fileType,
            String dateCreated, int localChanged, String title, String html, boolean notify, boolean encrypted,
            String url) throws Exception {
        saveDocumentData(guid, location, joinTags(tags), type, fileType, dateCreated, localChanged, title, null,
                html, notify, null, encrypted, url, false);
    }

    /** A new note in folder that links to url. */
    public void saveDocumentByUrl(String guid, String title, String url, String folder) throws Exception {
        // The url is html-encoded both in the href and in the link text, so quotes or '<' in it
        // cannot break the markup. The url also becomes the note's search text and URL, which
        // counts the note as a web note in getWebDocumentsCountFromDb.
        String link = "<a href=\"" + TextUtils.htmlEncode(nn(url)) + "\">" + TextUtils.htmlEncode(nn(url)) + "</a>";
        saveDocumentData(guid, folder, "", "document", "", null, 1, title, url, HTMLUtil.text2Html(link, TextUtils.htmlEncode(nn(title))),
                true, null, false, url, false);
    }

    /** Saves the html of a note changed while it is read (a ticked check box). */
    public void saveDocumentOnViewNoteIfUseCheck(WizDocument doc, String html) throws Exception {
        saveDocumentOnViewNoteIfUseCheck(doc, html, doc.encrypted);
    }

    public void saveDocumentOnViewNoteIfUseCheck(WizDocument doc, String html, boolean encrypted) throws Exception {
        // Saved with localChanged 1 into the reading copy's folder (inViewFolder true). The note
        // keeps its folder, tags, type, created time and url.
        saveDocumentData(doc.guid, doc.location, doc.tagGUIDs, doc.type, doc.fileType, doc.dateCreated, 1,
                doc.title, null, html, true, null, encrypted, doc.url, true);
        // Copies back the fields the save changed, so the caller's object matches the stored row.
        WizDocument saved = getDocumentByGuid(doc.guid);
        doc.localChanged = saved.localChanged;
        doc.dateModified = saved.dateModified;
        doc.dataMd5 = saved.dataMd5;
    }

    public void removeDocument(String guid, boolean logDeleted) {
        removeDocument(guid, true, true, true, logDeleted);
    }

    /**
     * deleteData: the note file and its cached copies; deleteAttachments: its attachments, rows
     * and files; notify: tell the lists; logDeleted: remember the deletion for the server.
     */
    public void removeDocument(String guid, boolean deleteData, boolean deleteAttachments, boolean notify,
            boolean logDeleted) {
        // Read before the transaction deletes the row, because the file paths are taken from it
        // afterwards.
        WizDocument doc = getDocumentByGuid(guid);
        mDb.beginTransaction();
        try {
            // Attachment files are deleted before their rows. Attachment deletions are not logged
            // for the server; only the note's deletion is, when logDeleted is set.
            if (deleteAttachments) {
                for (WizAttachment att : getDocumentAttachments(guid)) {
                    FileUtil.deleteFileOrDirectoryQuietly(att.getZiwFile(mContext, mUserId));
                }
                mDb.delete("WIZ_ATTACHMENT", "DOCUMENT_GUID = ?", args(guid));
            }
            // The note's params are always deleted with it, whatever the flags say.
            mDb.delete("WIZ_PARAM", "DOCUMENT_GUID = ?", args(guid));
            mDb.delete("WIZ_DOCUMENT", "GUID = ?", args(guid));
            if (logDeleted) {
                logDeletedGuid(guid, TYPE_DOCUMENT);
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        // Files are deleted after the commit, and only when the row existed; a guid without a row
        // deletes no files.
        if (deleteData && doc != null) {
            FileUtil.deleteFileOrDirectoryQuietly(doc.getZiwFile(mContext, mUserId));
            FileUtil.deleteFileOrDirectoryQuietly(doc.getNotePath(mContext, false));
            doc.deleteEditCacheFiles(mContext);
            // The abstract and its cache entry are deleted together with the note's data.
            WizAbstractDatabase.deleteAbstract(mContext, mUserId, guid);
        }
        if (notify) {
            notifyRefresh(WizDatabaseObjectType.DOCUMENT);
        }
    }

    /** Marks a note whose data did not change as having changed info, so it is uploaded. */
    private static void markInfoChanged(WizDocument doc) {
        // A note already at 1 stays at 1, since the data upload carries the info as well; 0
        // becomes 2.
        if (doc.localChanged == 0) {
            doc.localChanged = 2;
        }
    }

    public void addDocumentTag(String docGuid, WizTag tag) {
        WizDocument doc = getDocumentByGuid(docGuid);
        if (doc == null) {
            return;
        }
        HashSet<String> tags = WizMisc.string2HashSet(doc.tagGUIDs, LIST_SEPARATOR);
        // add returns false when the note already has the tag; then nothing is written or
        // announced.
        if (tags.add(tag.guid)) {
            doc.tagGUIDs = joinTags(tags);
            markInfoChanged(doc);
            writeDocument(doc, null);
            notifyRefresh(WizDatabaseObjectType.DOCUMENT);
        }
    }

    /** One more reading, now. */
    public void setDocumentReaded(WizDocument doc) {
        // Changes the caller's object as well as the row. Only the read count and last-read time
        // are written, so localChanged stays and reading is not uploaded as an edit.
        doc.readCount++;
        doc.dateLastRead = now();
        ContentValues v = new ContentValues();
        v.put("READ_COUNT", doc.readCount);
        v.put("DT_LAST_READ", doc.dateLastRead);
        mDb.update("WIZ_DOCUMENT", v, "GUID = ?", args(doc.guid));
        List<WizObjectBase> changed = new ArrayList<>();
        changed.add(doc);
        WizEventsCenter.sendReadStausChangedMessage(changed);
    }

    public void updateDocumentReadInfo(String guid, double readProgressX, double readProgressY) {
        ContentValues v = new ContentValues();
        v.put("READ_PROGRESS_X", readProgressX);
        v.put("READ_PROGRESS_Y", readProgressY);
        // Reading progress is local only; it does not mark the note as changed.
        mDb.update("WIZ_DOCUMENT", v, "GUID = ?", args(guid));
    }

    public void clearAllReadProgress() {
        ContentValues v = new ContentValues();
        v.put("READ_PROGRESS_X", 0);
        v.put("READ_PROGRESS_Y", 0);
        // With no where clause, every note of this kb is reset.
        mDb.update("WIZ_DOCUMENT", v, null, null);
    }

    /** Copies the value of a DOCUMENT_FLAGS param onto its note. */
    public void updateDocumentFlags(WizParam param, boolean notify) {
        ContentValues v = new ContentValues();
        // Only the column changes. The note's localChanged stays, since the flags travel as a
        // param.
        v.put("DOCUMENT_FLAGS", nn(param.value));
        mDb.update("WIZ_DOCUMENT", v, "GUID = ?", args(param.docGuid));
        if (notify) {
            notifyRefresh(WizDatabaseObjectType.DOCUMENT);
        }
    }

    /** The note's data is to be downloaded again. */
    public void setDocumentServerChanged(String guid) {
        // The download step also needs LOCAL_CHANGED = 0 to pick the note; see
        // documentsToDownloadWhere.
        ContentValues v = new ContentValues();
        v.put("SERVER_CHANGED", 1);
        mDb.update("WIZ_DOCUMENT", v, "GUID = ?", args(guid));
    }

    /** The reading copy of the old data goes; it is made again from the new file. */
    public void onBeforeDownloadDocument(WizDocument doc) {
        // Only the unpacked reading folder is removed; the note file itself is replaced by the
        // download.
        FileUtil.deleteFileOrDirectoryQuietly(doc.getNotePath(mContext, false));
    }

    public void onDocumentDownloaded(WizDocument doc) {
        ContentValues v = new ContentValues();
        v.put("SERVER_CHANGED", 0);
        // The search text is refreshed from the new file; when it cannot be read the old TEXT
        // stays.
        String text = ziwText(doc);
        if (text != null) {
            v.put("TEXT", text);
        }
        mDb.update("WIZ_DOCUMENT", v, "GUID = ?", args(doc.guid));
        // The caller's object is updated too, before listeners are told.
        doc.serverChanged = 0;
        WizEventsCenter.sendObjectSyncStatusChangedMessage(doc, WizObjectSyncStatus.ObjectDownloaded);
    }

    /**
     * Copies a note (and its attachments when copyAttachments) into the kb of target, under the
     * new guid, title (the old one when empty) and folder of target.
     */
    public void shareDocument2Wiz(String guid, SharedDocument target, boolean copyAttachments) throws Exception {
        WizDocument doc = getDocumentByGuid(guid);
        if (doc == null) {
            // Without a source row nothing is copied, and the caller gets an IOException.
            throw new IOException("no document: " + guid);
        }
        // The destination comes from the cache, so copying within the same kb works as well.
        WizDatabase dest = getDb(mContext, mUserId, target.kbGuid);
        // The clone keeps the source's content fields. The copy then becomes a new unsynced note:
        // new guid, version 0, localChanged 1, created and modified now, owned by this user.
        WizDocument copy = doc.clone();
        copy.guid = target.docGuid;
        if (!TextUtils.isEmpty(target.title)) {
            copy.title = target.title;
        }
        copy.location = target.location;
        // Tags are cleared; the target folder is given by location only.
        copy.tagGUIDs = "";
        copy.owner = mUserId;
        copy.localChanged = 1;
        copy.serverChanged = 0;
        copy.version = 0;
        copy.dateCreated = now();
        copy.dateModified = copy.dateCreated;
        // The note file is copied before any row is written.
        FileUtil.copyFile(doc.getZiwFile(mContext, mUserId), copy.getZiwFile(mContext, mUserId));
        // Counted here rather than by updateAttachmentCount. writeAttachment runs before the
        // copy's note row exists in dest, so its count update finds no row. Example: 3
        // attachments, one without a file, give attachmentCount 2.
        copy.attachmentCount = 0;
        if (copyAttachments) {
            for (WizAttachment att : getDocumentAttachments(guid)) {
                File src = att.getZiwFile(mContext, mUserId);
                // An attachment whose data was never downloaded has no file, so it is skipped.
                if (!src.exists()) {
                    continue;
                }
                WizAttachment attCopy = att.clone();
                attCopy.guid = WizMisc.genGUID();
                attCopy.docGuid = copy.guid;
                attCopy.localChanged = 1;
                attCopy.serverChanged = 0;
                attCopy.version = 0;
                FileUtil.copyFile(src, attCopy.getZiwFile(mContext, mUserId));
                dest.writeAttachment(attCopy);
                copy.attachmentCount++;
            }
        }
        // saveLocalDocument with localChanged 1 hashes the copied file and reads its text for
        // search, then announces the change.
        dest.saveLocalDocument(copy, true);
    }

    /**
     * Personal kb: always; group kb: editors and above, and authors for their own notes (or a
     * note that is not saved yet).
     */
    public boolean canEditCurrentDocument(String docGuid) {
        if (isPersonalKb()) {
            return true;
        }
        WizKb kb = getKb();
        // The code treats a smaller role number as more rights. Editor or above may edit any note,
        // and any role above author may edit none.
        if (kb.userRole <= WizKb.ROLE_EDITOR) {
            return true;
        }
        if (kb.userRole > WizKb.ROLE_AUTHOR) {
            return false;
        }
        WizDocument doc = getDocumentByGuid(docGuid);
        // An author may edit a note with no owner, a note owned by their own id (in any case), or
        // a note not yet in the database.
        return doc == null || TextUtils.isEmpty(doc.owner) || doc.owner.equalsIgnoreCase(mUserId);
    }

    //////////////////////////////////////////////////////////
    // attachments

    private static WizAttachment readAttachment(Cursor c) {
        // Positions follow ATTACHMENT_SELECT.
        WizAttachment a = new WizAttachment();
        a.guid = c.getString(0);
        a.docGuid = nn(c.getString(1));
        a.name = nn(c.getString(2));
        a.description = nn(c.getString(3));
        a.dataMd5 = nn(c.getString(4));
        a.dateModified = nn(c.getString(5));
        a.version = c.getLong(6);
        a.localChanged = c.getInt(7);
        a.serverChanged = c.getInt(8);
        return a;
    }

    private ArrayList<WizAttachment> queryAttachments(String sql, String... selectionArgs) {
        return queryList(mDb, sql, selectionArgs, WizDatabase::readAttachment);
    }

    private void writeAttachment(WizAttachment a) {
        ContentValues v = new ContentValues();
        v.put("GUID", a.guid);
        v.put("DOCUMENT_GUID", nn(a.docGuid));
        v.put("NAME", nn(a.name));
        v.put("DESCRIPTION", nn(a.description));
        v.put("DATA_MD5", nn(a.dataMd5));
        v.put("DT_MODIFIED", nn(a.dateModified));
        v.put("VERSION", a.version);
        v.put("LOCAL_CHANGED", a.localChanged);
        v.put("SERVER_CHANGED", a.serverChanged);
        // REPLACE swaps the whole row; the attachment count of its note is then recounted from the
        // rows.
        mDb.insertWithOnConflict("WIZ_ATTACHMENT", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        updateAttachmentCount(a.docGuid);
    }

    /** The note's attachment count follows its attachment rows. */
    private void updateAttachmentCount(String docGuid) {
        ContentValues v = new ContentValues();
        // Example: after a note's third attachment row is written, its ATTACHMENT_COUNT becomes 3.
        // When the note row is missing, the update changes nothing.
        v.put("ATTACHMENT_COUNT", getAttachmentsCountFromDb(docGuid));
        mDb.update("WIZ_DOCUMENT", v, "GUID = ?", args(nn(docGuid)));
    }

    public WizAttachment getAttachmentByGuid(String guid) {
        ArrayList<WizAttachment> list = queryAttachments(ATTACHMENT_SELECT + " WHERE GUID = ?", nn(guid));
        return list.isEmpty() ? null : list.get(0);
    }

    public ArrayList<WizAttachment> getDocumentAttachments(String docGuid) {
        // Ordered by name, as SQLite compares it by default (case matters).
        return queryAttachments(ATTACHMENT_SELECT + " WHERE DOCUMENT_GUID = ? ORDER BY NAME", nn(docGuid));
    }

    public ArrayList<WizAttachment> getModifiedAttachments() {
        return queryAttachments(ATTACHMENT_SELECT + " WHERE LOCAL_CHANGED <> 0");
    }

    /** The attachments whose data file is here. */
    public ArrayList<WizAttachment> getAllDownloadedAttachments() {
        ArrayList<WizAttachment> result = new ArrayList<>();
        for (WizAttachment a : queryAttachments(ATTACHMENT_SELECT)) {
            if (a.getZiwFile(mContext, mUserId).exists()) {
                result.add(a);
            }
        }
        return result;
    }

    /** Counts the attachment rows of the note. */
    public int getAttachmentsCountFromDb(String docGuid) {
        return (int) queryLong(mDb, "SELECT COUNT(*) FROM WIZ_ATTACHMENT WHERE DOCUMENT_GUID = ?", nn(docGuid));
    }

    /**
     * Same as getAttachmentsCountFromDb: it counts rows, not the stored column.
     */
    public int getDocumentAttachmentCount(String docGuid) {
        return getAttachmentsCountFromDb(docGuid);
    }

    /** The count stored with the note, as the server last gave it or as kept by the attachment rows. */
    public int getAttachmentsCountFromCache(String docGuid) {
        return (int) queryLong(mDb, "SELECT ATTACHMENT_COUNT FROM WIZ_DOCUMENT WHERE GUID = ?", nn(docGuid));
    }

    /** Packs the file at srcPath as the attachment's data and stores it as changed here. */
    public void saveAttachment(WizAttachment att, String srcPath) throws IOException {
        File src = new File(srcPath);
        File ziw = att.getZiwFile(mContext, mUserId);
        List<String> files = new ArrayList<>();
        files.add(src.getAbsolutePath());
        // The source file is packed with its own folder as the base folder.
        ZiwUtil.zipZiwFile(files, ziw, src.getParentFile().getAbsolutePath());
        // A missing name takes the source file's name. localChanged 1 queues the upload, and the
        // hash is taken from the packed file.
        if (TextUtils.isEmpty(att.name)) {
            att.name = src.getName();
        }
        att.dataMd5 = WizMisc.MD5Util.makeMD5ForFile(ziw);
        att.dateModified = now();
        att.localChanged = 1;
        att.serverChanged = 0;
        writeAttachment(att);
        notifyRefresh(WizDatabaseObjectType.DOCUMENT);
    }

    /** Stores the attachment as it is given; its data file is already in place. */
    public void saveAttachment(WizAttachment att, boolean notify) {
        // Only the modified time gets a default; localChanged and serverChanged are stored exactly
        // as given.
        if (TextUtils.isEmpty(att.dateModified)) {
            att.dateModified = now();
        }
        writeAttachment(att);
        if (notify) {
            notifyRefresh(WizDatabaseObjectType.DOCUMENT);
        }
    }

    public void deleteAttachment(WizAttachment att) {
        // Deleting the row, logging the deletion and updating the note's count commit together;
        // the file is removed after the commit.
        mDb.beginTransaction();
        try {
            mDb.delete("WIZ_ATTACHMENT", "GUID = ?", args(att.guid));
            logDeletedGuid(att.guid, TYPE_ATTACHMENT);
            updateAttachmentCount(att.docGuid);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        FileUtil.deleteFileOrDirectoryQuietly(att.getZiwFile(mContext, mUserId));
        notifyRefresh(WizDatabaseObjectType.DOCUMENT);
    }

    public void setAttachmentServerChanged(String guid, boolean changed) {
        ContentValues v = new ContentValues();
        v.put("SERVER_CHANGED", changed ? 1 : 0);
        mDb.update("WIZ_ATTACHMENT", v, "GUID = ?", args(guid));
    }

    /** The unpacked copy of the old data goes; it is made again from the new file. */
    public void onBeforeDownloadAttachment(WizAttachment att) {
        // getAttachmentFileName names the unpacked copy. Deleting it means the next open unpacks
        // the new data.
        FileUtil.deleteFileOrDirectoryQuietly(new File(att.getAttachmentFileName(mContext)));
    }

    public void onAttachmentDownloaded(WizAttachment att) {
        setAttachmentServerChanged(att.guid, false);
        att.serverChanged = 0;
        WizEventsCenter.sendObjectSyncStatusChangedMessage(att, WizObjectSyncStatus.ObjectDownloaded);
    }

    //////////////////////////////////////////////////////////
    // data to download

    private static DownloadDataType toDownloadDataType(String ordinal) {
        // The stored text is an enum ordinal. Example: "1" gives values()[1]; "", "x", "-1" or a
        // number past the last constant gives DOWNLOAD_NULL.
        DownloadDataType[] types = DownloadDataType.values();
        try {
            int i = Integer.parseInt(nn(ordinal).trim());
            return i >= 0 && i < types.length ? types[i] : DownloadDataType.DOWNLOAD_NULL;
        } catch (NumberFormatException e) {
            return DownloadDataType.DOWNLOAD_NULL;
        }
    }

    /**
     * Which notes keep their data here (prefix: the table alias of WIZ_DOCUMENT): those of the
     * offline folders (personal) or offline folder tags (group), and those modified in the time
     * the offline setting of the kb names.
     */
    private String downloadScopeWhere(DownloadDataType type, String prefix, ArrayList<String> selectionArgs) {
        // Starts with the time scope, then ORs in the offline terms. Example: personal kb,
        // DOWNLOAD_A_WEEK, offline folder "/A/" gives "(DT_MODIFIED >= ? OR LOCATION LIKE ? ESCAPE
        // '\')" with the arguments now minus 7 days and "/A/%".
        StringBuilder where = new StringBuilder("(");
        switch (type) {
            case DOWNLOAD_ALL:
                where.append("1");
                break;
            case DOWNLOAD_A_MONTH:
            case DOWNLOAD_A_WEEK:
                // A month is counted as 30 days.
                long days = type == DownloadDataType.DOWNLOAD_A_MONTH ? 30 : 7;
                where.append(prefix).append("DT_MODIFIED >= ?");
                selectionArgs.add(sqlTime(System.currentTimeMillis() - days * DateUtils.DAY_IN_MILLIS));
                break;
            // DOWNLOAD_NULL and any other type give "0", so only the offline folders or tags are
            // in scope.
            default:
                where.append("0");
                break;
        }
        if (isPersonalKb()) {
            for (String location : getAllOfflineLocations()) {
                where.append(" OR ").append(prefix).append("LOCATION LIKE ? ESCAPE '\\'");
                selectionArgs.add(escapeLike(location) + "%");
            }
        } else {
            // Offline tags are root tags (see setOfflineTagIfRoot). Their children at any depth
            // are added, and the set drops repeats.
            Set<String> tags = new HashSet<>();
            for (String tag : getAllOfflineTags()) {
                tags.add(tag);
                for (WizTag child : getAllChildTags(tag)) {
                    tags.add(child.guid);
                }
            }
            for (String tag : tags) {
                where.append(" OR ").append(prefix).append("TAG_GUIDS LIKE ? ESCAPE '\\'");
                selectionArgs.add("%" + escapeLike(tag) + "%");
            }
        }
        return where.append(")").toString();
    }

    private DownloadDataType getDocumentDownloadType() {
        // Notes take their type directly as a DownloadDataType from the settings; attachments read
        // an ordinal string and convert it.
        return isPersonalKb() ? WizSystemSettings.getPersonalDownLoadDataType(mContext)
                : WizSystemSettings.getGroupDownLoadDataType(mContext);
    }

    private DownloadDataType getAttachmentDownloadType() {
        return toDownloadDataType(isPersonalKb() ? WizSystemSettings.getPersonalDownLoadDataTypeStringAtt(mContext)
                : WizSystemSettings.getGroupDownLoadDataTypeStringAtt(mContext));
    }

    private String documentsToDownloadWhere(ArrayList<String> selectionArgs) {
        // A note with local edits is never downloaded over; it waits until the upload clears
        // LOCAL_CHANGED.
        return "LOCAL_CHANGED = 0 AND SERVER_CHANGED = 1 AND "
                + downloadScopeWhere(getDocumentDownloadType(), "", selectionArgs);
    }

    /** The newest note whose newer data is on the server, of those kept here, not in failedGuids. */
    public WizDocument getNextDocumentNeedToBeDownloaded(Set<String> failedGuids) {
        ArrayList<String> selectionArgs = new ArrayList<>();
        String where = documentsToDownloadWhere(selectionArgs);
        // LIMIT size+1: at most size of the fetched rows can be failed guids, so if any eligible
        // note is not failed, one of the first size+1 rows is. Example: two failed guids fetch
        // three notes; if the top two are the failed ones, the third is returned.
        selectionArgs.add(String.valueOf(failedGuids.size() + 1));
        for (WizDocument doc : queryDocuments(where, ORDER_MODIFIED + " LIMIT ?",
                selectionArgs.toArray(new String[0]))) {
            if (!failedGuids.contains(doc.guid)) {
                return doc;
            }
        }
        return null;
    }

    public int getNeedToBeDownloadedDocumentsCount() {
        ArrayList<String> selectionArgs = new ArrayList<>();
        String where = documentsToDownloadWhere(selectionArgs);
        // The count includes notes that failed to download, since it has no failed set.
        return countDocuments(where, selectionArgs.toArray(new String[0]));
    }

    /** Like getNextDocumentNeedToBeDownloaded, for the attachments of the notes kept here. */
    public WizAttachment getNextAttachmentNeedToBeDownloaded(Set<String> failedGuids) {
        ArrayList<String> selectionArgs = new ArrayList<>();
        // The attachment setting is applied to the parent note's folder, tags and modified time
        // through the d. alias.
        String scope = downloadScopeWhere(getAttachmentDownloadType(), "d.", selectionArgs);
        selectionArgs.add(String.valueOf(failedGuids.size() + 1));
        String sql = "SELECT a.GUID, a.DOCUMENT_GUID, a.NAME, a.DESCRIPTION, a.DATA_MD5, a.DT_MODIFIED, a.VERSION,"
                + " a.LOCAL_CHANGED, a.SERVER_CHANGED FROM WIZ_ATTACHMENT a JOIN WIZ_DOCUMENT d"
                + " ON a.DOCUMENT_GUID = d.GUID WHERE a.LOCAL_CHANGED = 0 AND a.SERVER_CHANGED = 1 AND " + scope
                + " ORDER BY d.DT_MODIFIED DESC LIMIT ?";
        for (WizAttachment a : queryAttachments(sql, selectionArgs.toArray(new String[0]))) {
            if (!failedGuids.contains(a.guid)) {
                return a;
            }
        }
        return null;
    }

    //////////////////////////////////////////////////////////
    // tags (the folders of a group kb)

    private static WizTag readTag(Cursor c) {
        // Positions follow TAG_SELECT.
        WizTag t = new WizTag();
        t.guid = c.getString(0);
        t.parentGuid = nn(c.getString(1));
        t.name = nn(c.getString(2));
        t.description = nn(c.getString(3));
        t.dateModified = nn(c.getString(4));
        t.version = c.getLong(5);
        return t;
    }

    private ArrayList<WizTag> queryTags(String where, String... selectionArgs) {
        // Sorted by name, ignoring ASCII case, so every tag list from this method comes in that
        // order.
        return queryList(mDb, TAG_SELECT + (where == null ? "" : " WHERE " + where)
                + " ORDER BY NAME COLLATE NOCASE",
                selectionArgs, WizDatabase::readTag);
    }

    private void writeTag(WizTag tag, int localChanged) {
        ContentValues v = new ContentValues();
        v.put("GUID", tag.guid);
        v.put("PARENT_GUID", nn(tag.parentGuid));
        v.put("NAME", nn(tag.name));
        v.put("DESCRIPTION", nn(tag.description));
        // An empty modified time becomes now; a given one, such as one from the server, is kept.
        v.put("DT_MODIFIED", TextUtils.isEmpty(tag.dateModified) ? now() : tag.dateModified);
        v.put("VERSION", tag.version);
        v.put("LOCAL_CHANGED", localChanged);
        mDb.insertWithOnConflict("WIZ_TAG", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public WizTag getTagByGuid(String guid) {
        ArrayList<WizTag> tags = queryTags("GUID = ?", nn(guid));
        return tags.isEmpty() ? null : tags.get(0);
    }

    public boolean isRootTag(WizTag tag) {
        // Both null and "" mean no parent.
        return TextUtils.isEmpty(tag.parentGuid);
    }

    /**
     * The tags without a parent, by name. In a group kb, includeUnGrouped puts first the kb's root
     * folder (guid = the kb guid), which holds the notes that have no folder tag.
     */
    public ArrayList<WizTag> getRootTags(boolean includeUnGrouped) {
        // Matches NULL parents as well as '' ones.
        ArrayList<WizTag> tags = queryTags("PARENT_GUID IS NULL OR PARENT_GUID = ''");
        if (includeUnGrouped && !isPersonalKb()) {
            // This root entry is not a row of WIZ_TAG; tagsWhere turns its guid into TAG_GUIDS =
            // ''.
            WizTag root = new WizTag(getKb().name, mKbGuid);
            tags.add(0, root);
        }
        return tags;
    }

    /** Every tag below the tag, at any depth. */
    public ArrayList<WizTag> getAllChildTags(String guid) {
        // Breadth-first: each child found is queued so its own children are searched. seen holds
        // every guid met, starting with the asked one, so a parent loop in the data cannot repeat
        // a tag or loop forever. Example: A has B and B has C, so getAllChildTags(A) gives B, then
        // C.
        ArrayList<WizTag> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        seen.add(nn(guid));
        ArrayList<String> parents = new ArrayList<>();
        parents.add(nn(guid));
        while (!parents.isEmpty()) {
            String parent = parents.remove(0);
            for (WizTag child : queryTags("PARENT_GUID = ?", parent)) {
                if (seen.add(child.guid)) {
                    result.add(child);
                    parents.add(child.guid);
                }
            }
        }
        return result;
    }

    public ArrayList<String> getAllChildTagsName(String guid) {
        ArrayList<String> names = new ArrayList<>();
        for (WizTag tag : getAllChildTags(guid)) {
            names.add(tag.name);
        }
        return names;
    }

    public ArrayList<WizTag> getModifiedTags() {
        return queryTags("LOCAL_CHANGED <> 0");
    }

    public boolean tagExistsByName(String name, String parentGuid) {
        // IFNULL lets a NULL parent equal "" (a root tag). Names are compared exactly, case
        // included.
        return queryLong(mDb, "SELECT COUNT(*) FROM WIZ_TAG WHERE NAME = ? AND IFNULL(PARENT_GUID, '') = ?",
                nn(name), nn(parentGuid)) > 0;
    }

    public void createTag(WizTag tag, boolean notify) {
        // localChanged 1 means the tag is uploaded with the next sync.
        writeTag(tag, 1);
        if (notify) {
            notifyRefresh(WizDatabaseObjectType.TAG);
        }
    }

    public void modifyTag(WizTag tag, boolean notify) {
        // The modified time is set to now before writing.
        tag.dateModified = now();
        writeTag(tag, 1);
        if (notify) {
            notifyRefresh(WizDatabaseObjectType.TAG);
        }
    }

    /** New tags made here, to be uploaded. */
    public void saveLocalTags(List<WizTag> tags) {
        // One transaction: either all tags are stored or none, followed by one refresh.
        mDb.beginTransaction();
        try {
            for (WizTag tag : tags) {
                writeTag(tag, 1);
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        notifyRefresh(WizDatabaseObjectType.TAG);
    }

    /** Takes the tag out of the tag lists of the notes that have it. */
    private void removeTagFromDocuments(String tagGuid) {
        ArrayList<String> selectionArgs = new ArrayList<>();
        // LIKE picks the candidates and the split set decides: only a note whose list holds
        // exactly this guid is rewritten. Only TAG_GUIDS is updated, so the note's localChanged
        // stays as it was.
        String where = tagsWhere(Collections.singletonList(tagGuid), selectionArgs);
        for (WizDocument doc : queryDocuments(where, null, selectionArgs.toArray(new String[0]))) {
            HashSet<String> tags = WizMisc.string2HashSet(doc.tagGUIDs, LIST_SEPARATOR);
            if (tags.remove(tagGuid)) {
                ContentValues v = new ContentValues();
                v.put("TAG_GUIDS", joinTags(tags));
                mDb.update("WIZ_DOCUMENT", v, "GUID = ?", args(doc.guid));
            }
        }
    }

    private void deleteTagRow(String guid, boolean logDeleted) {
        mDb.delete("WIZ_TAG", "GUID = ?", args(guid));
        // Any offline mark on the tag is removed together with it.
        mDb.delete("WIZ_OFFLINE", "TYPE = ? AND VALUE = ?", args(OFFLINE_TAG, guid));
        if (logDeleted) {
            logDeletedGuid(guid, TYPE_TAG);
        }
    }

    /** Deletes the tag and the tags below it; their notes keep going without them. */
    public void deleteTagAndChildren(WizAsyncActionThread thread, String guid) {
        // The tag itself goes first, then its descendants in breadth-first order. Even when the
        // tag row is missing, its children are still deleted.
        ArrayList<WizTag> tags = getAllChildTags(guid);
        WizTag tag = getTagByGuid(guid);
        if (tag != null) {
            tags.add(0, tag);
        }
        for (int i = 0; i < tags.size(); i++) {
            WizTag t = tags.get(i);
            if (thread != null) {
                // Reports the tag with its index and the total, before it is deleted.
                thread.sendStatusMessage(t.name, i, tags.size(), t);
            }
            // One transaction per tag, so a failure stops with the earlier tags already gone.
            mDb.beginTransaction();
            try {
                deleteTagRow(t.guid, true);
                removeTagFromDocuments(t.guid);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
        notifyRefresh(WizDatabaseObjectType.TAG);
        notifyRefresh(WizDatabaseObjectType.DOCUMENT);
    }

    /** Deletes a group folder (tag), the folders below it and all their notes. */
    public void localDeleteGroupFolderAndDocuments(WizAsyncActionThread thread, String tagGuid) {
        // Notes are fetched before any tag is deleted, because getDocumentsByTag needs the child
        // tags to find them. Each removal deletes data and attachments and logs the deletion, with
        // notify false; one refresh follows at the end.
        ArrayList<WizDocument> docs = getDocumentsByTag(tagGuid, true, ORDER_MODIFIED);
        for (int i = 0; i < docs.size(); i++) {
            WizDocument doc = docs.get(i);
            if (thread != null) {
                thread.sendStatusMessage(doc.title, i, docs.size(), doc);
            }
            removeDocument(doc.guid, true, true, false, true);
        }
        ArrayList<WizTag> tags = getAllChildTags(tagGuid);
        mDb.beginTransaction();
        try {
            for (WizTag tag : tags) {
                deleteTagRow(tag.guid, true);
            }
            // The tag itself is deleted last, in the same transaction as its children.
            deleteTagRow(tagGuid, true);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        notifyRefresh(WizDatabaseObjectType.TAG);
        notifyRefresh(WizDatabaseObjectType.DOCUMENT);
    }

    //////////////////////////////////////////////////////////
    // folders of the personal kb: "/A/B/" paths

    /** "/A/B/" for "A/B", "/A/B/" or "A//B"; "/" for no name at all. */
    public static String makeMultiLocation(String path) {
        // Splits on '/', trims each part and drops empty parts. Example: " A //B " gives "/A/B/";
        // null or "" gives "/".
        StringBuilder sb = new StringBuilder("/");
        for (String part : nn(path).split("/")) {
            String name = part.trim();
            if (!name.isEmpty()) {
                sb.append(name).append('/');
            }
        }
        return sb.toString();
    }

    /** The root folder named name; a '/' in the name is dropped. */
    public static String makeSingleLocation(String name) {
        // Example: " a/b " gives "/ab/"; an empty name gives "//".
        return "/" + nn(name).replace("/", "").trim() + "/";
    }

    /** The folder name in parent ("" or "/" for the root). */
    public static String makeLocation(String parent, String name) {
        // Example: ("/A/", "B") gives "/A/B/", and ("", "B") gives "/B/".
        return makeMultiLocation(parent) + nn(name).replace("/", "").trim() + "/";
    }

    public void localCreateLocation(String location) {
        ContentValues v = new ContentValues();
        v.put("LOCATION", makeMultiLocation(location));
        // IGNORE makes creating an existing folder a no-op, but the refresh is still sent.
        mDb.insertWithOnConflict("WIZ_LOCATION", null, v, SQLiteDatabase.CONFLICT_IGNORE);
        notifyRefresh(WizDatabaseObjectType.FOLDER);
    }

    public void localCreateLocation(String parent, String name) {
        localCreateLocation(makeLocation(parent, name));
    }

    /** Whether the folder is known here, as a folder or as the folder of a note. */
    public boolean locationExistsLocal(String location) {
        // A prefix match: the folder counts as known when it or any folder below it exists, or
        // when a note lies in it or below it.
        String prefix = escapeLike(location) + "%";
        return queryLong(mDb, "SELECT COUNT(*) FROM WIZ_LOCATION WHERE LOCATION LIKE ? ESCAPE '\\'", prefix) > 0
                || countDocuments("LOCATION LIKE ? ESCAPE '\\'", prefix) > 0;
    }

    /** Every folder known here: the folders made here (empty ones too) and the folders of the notes. */
    public ArrayList<String> getAllLocations() {
        // UNION drops duplicates. A note with an empty location adds "".
        return queryStrings(mDb, "SELECT LOCATION FROM WIZ_LOCATION UNION SELECT LOCATION FROM WIZ_DOCUMENT");
    }

    /** The top folders, of the folders made here and the folders of the notes, by name. */
    public ArrayList<WizLocation> getRootLocations() {
        TreeSet<String> roots = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (String location : getAllLocations()) {
            // Empty and root paths have no top folder, so they are skipped. The TreeSet ignores
            // case, so "/A/" and "/a/" give one entry.
            if (!TextUtils.isEmpty(location) && !"/".equals(location)) {
                roots.add(new WizLocation(location).getRootLocation());
            }
        }
        ArrayList<WizLocation> result = new ArrayList<>();
        for (String root : roots) {
            result.add(new WizLocation(root));
        }
        return result;
    }

    private static String replacePrefix(String location, String oldPrefix, String newPrefix) {
        // Example: location "/A/B/x/", old "/A/B/" and new "/A/C/" give "/A/C/x/". location must
        // start with oldPrefix.
        return newPrefix + location.substring(oldPrefix.length());
    }

    /** Renames the folder: its notes (changed info), subfolders and offline mark move with it. */
    public void renamePersonalFolder(String location, String newName) {
        String parent = new WizLocation(location).getParent();
        String newLocation = makeLocation(parent, newName);
        // When the path does not change, nothing is written or announced.
        if (TextUtils.equals(location, newLocation)) {
            return;
        }
        // The prefix keeps its trailing slash, so renaming "/A/" does not touch "/AB/".
        String prefix = escapeLike(location) + "%";
        mDb.beginTransaction();
        try {
            // Each note in or below the folder moves and is marked info-changed (see
            // markInfoChanged), so its new location is uploaded.
            for (WizDocument doc : queryDocuments("LOCATION LIKE ? ESCAPE '\\'", null, prefix)) {
                doc.location = replacePrefix(doc.location, location, newLocation);
                markInfoChanged(doc);
                writeDocument(doc, null);
            }
            for (String old : queryStrings(mDb, "SELECT LOCATION FROM WIZ_LOCATION WHERE LOCATION LIKE ? ESCAPE '\\'",
                    prefix)) {
                // Deleted and inserted again because LOCATION is the key; IGNORE keeps a row that
                // already has the new path.
                mDb.delete("WIZ_LOCATION", "LOCATION = ?", args(old));
                ContentValues v = new ContentValues();
                v.put("LOCATION", replacePrefix(old, location, newLocation));
                mDb.insertWithOnConflict("WIZ_LOCATION", null, v, SQLiteDatabase.CONFLICT_IGNORE);
            }
            // Only an offline mark on the folder itself moves; marks below it stay as they were.
            if (mDb.delete("WIZ_OFFLINE", "TYPE = ? AND VALUE = ?", args(OFFLINE_LOCATION, location)) > 0) {
                setOffline(OFFLINE_LOCATION, newLocation);
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        notifyRefresh(WizDatabaseObjectType.FOLDER);
        notifyRefresh(WizDatabaseObjectType.DOCUMENT);
    }

    /** Deletes the folder, its subfolders and all their notes. */
    public void localDeleteFolderAndDocuments(WizAsyncActionThread thread, String location) {
        // Notes are removed one by one, each in its own transaction. Then the folder rows and
        // offline marks under the prefix go, without a transaction.
        ArrayList<WizDocument> docs = getDocumentsByLocation(location, true, ORDER_MODIFIED);
        for (int i = 0; i < docs.size(); i++) {
            WizDocument doc = docs.get(i);
            if (thread != null) {
                thread.sendStatusMessage(doc.title, i, docs.size(), doc);
            }
            removeDocument(doc.guid, true, true, false, true);
        }
        String prefix = escapeLike(location) + "%";
        mDb.delete("WIZ_LOCATION", "LOCATION LIKE ? ESCAPE '\\'", args(prefix));
        mDb.delete("WIZ_OFFLINE", "TYPE = ? AND VALUE LIKE ? ESCAPE '\\'", args(OFFLINE_LOCATION, prefix));
        notifyRefresh(WizDatabaseObjectType.FOLDER);
        notifyRefresh(WizDatabaseObjectType.DOCUMENT);
    }

    /** The folder of new group notes that were given none. */
    public String getDefaultGroupLocation() {
        return DEFAULT_GROUP_LOCATION;
    }

    //////////////////////////////////////////////////////////
    // offline folders: their notes are always downloaded

    private void setOffline(String type, String value) {
        ContentValues v = new ContentValues();
        v.put("TYPE", type);
        v.put("VALUE", value);
        // IGNORE: marking something twice leaves one row.
        mDb.insertWithOnConflict("WIZ_OFFLINE", null, v, SQLiteDatabase.CONFLICT_IGNORE);
    }

    private HashSet<String> getOffline(String type) {
        // A new set is built on each call, so callers may change it.
        return new HashSet<>(queryStrings(mDb, "SELECT VALUE FROM WIZ_OFFLINE WHERE TYPE = ?", type));
    }

    /** Only a top folder can be kept offline. */
    public void setOfflineLocationIfRoot(String location) {
        // WizLocation.isRoot decides. A subfolder gets no mark and no error.
        if (new WizLocation(location).isRoot()) {
            setOffline(OFFLINE_LOCATION, location);
        }
    }

    public void cancelOfflineLocationIfRoot(String location) {
        if (new WizLocation(location).isRoot()) {
            mDb.delete("WIZ_OFFLINE", "TYPE = ? AND VALUE = ?", args(OFFLINE_LOCATION, location));
        }
    }

    public void setOfflineTagIfRoot(String tagGuid) {
        WizTag tag = getTagByGuid(tagGuid);
        // Unknown tags and child tags are ignored without error.
        if (tag != null && isRootTag(tag)) {
            setOffline(OFFLINE_TAG, tagGuid);
        }
    }

    public void cancelOfflineTagIfRoot(String tagGuid) {
        WizTag tag = getTagByGuid(tagGuid);
        if (tag != null && isRootTag(tag)) {
            mDb.delete("WIZ_OFFLINE", "TYPE = ? AND VALUE = ?", args(OFFLINE_TAG, tagGuid));
        }
    }

    public HashSet<String> getAllOfflineLocations() {
        return getOffline(OFFLINE_LOCATION);
    }

    public HashSet<String> getAllOfflineTags() {
        return getOffline(OFFLINE_TAG);
    }

    //////////////////////////////////////////////////////////
    // params of notes (DOCUMENT_FLAGS holds the stick flag)

    private ArrayList<WizParam> queryParams(String where, String... selectionArgs) {
        return queryList(mDb, "SELECT DOCUMENT_GUID, NAME, VALUE, VERSION, LOCAL_CHANGED FROM WIZ_PARAM WHERE "
                + where,
                selectionArgs, c -> {
            WizParam p = new WizParam();
            p.kbGuid = getRealKbGuid();
            p.docGuid = c.getString(0);
            p.name = c.getString(1);
            p.value = nn(c.getString(2));
            p.version = c.getLong(3);
            p.localChanged = c.getInt(4);
            return p;
        });
    }

    private void writeParam(WizParam param, int localChanged) {
        ContentValues v = new ContentValues();
        v.put("DOCUMENT_GUID", param.docGuid);
        v.put("NAME", param.name);
        v.put("VALUE", nn(param.value));
        v.put("VERSION", param.version);
        v.put("LOCAL_CHANGED", localChanged);
        // The key is (DOCUMENT_GUID, NAME), so REPLACE keeps one row per note and name.
        mDb.insertWithOnConflict("WIZ_PARAM", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** A param set here; it is uploaded while its localChanged is not 0. */
    public void saveParam(WizParam param) {
        // Stored with the param's own localChanged; it must be non-zero for the param to be
        // uploaded.
        writeParam(param, param.localChanged);
    }

    public ArrayList<WizParam> getModifiedParams() {
        return queryParams("LOCAL_CHANGED <> 0");
    }

    public void onUploadParams(List<WizParam> params) {
        ContentValues v = new ContentValues();
        v.put("LOCAL_CHANGED", 0);
        for (WizParam p : params) {
            // Clears only rows still at the uploaded version; a param written again with another
            // version keeps its mark.
            mDb.update("WIZ_PARAM", v, "DOCUMENT_GUID = ? AND NAME = ? AND VERSION = ?",
                    args(p.docGuid, p.name, p.version));
        }
    }

    /** Params from the server; a param changed here and not uploaded yet is kept. */
    public void saveParams(List<WizParam> params) {
        mDb.beginTransaction();
        try {
            for (WizParam p : params) {
                // 0 both when there is no row and when the row is synced. Any other value is a
                // local change not yet uploaded, and it wins over the server.
                long changed = queryLong(mDb, "SELECT LOCAL_CHANGED FROM WIZ_PARAM WHERE DOCUMENT_GUID = ? AND NAME = ?",
                        nn(p.docGuid), nn(p.name));
                if (changed != 0) {
                    continue;
                }
                writeParam(p, 0);
                // DOCUMENT_FLAGS is also copied into the note's column, with notify false because
                // one refresh follows the loop.
                if (DOCUMENT_FLAGS.equals(p.name)) {
                    updateDocumentFlags(p, false);
                }
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        notifyRefresh(WizDatabaseObjectType.DOCUMENT);
    }

    /** The DOCUMENT_FLAGS params of the stuck notes. */
    public ArrayList<WizParam> getStickParams(String kbGuid) {
        ArrayList<WizParam> result = new ArrayList<>();
        for (WizParam p : queryParams("NAME = ?", DOCUMENT_FLAGS)) {
            // A throwaway note holds the value so that WizDocument.isStickied can read it.
            WizDocument flags = new WizDocument();
            flags.DOCUMENT_FLAGS = p.value;
            if (flags.isStickied()) {
                // The kb guid from queryParams is replaced by the caller's kbGuid.
                p.kbGuid = kbGuid;
                result.add(p);
            }
        }
        return result;
    }

    //////////////////////////////////////////////////////////
    // deleted objects

    private void logDeletedGuid(String guid, String type) {
        ContentValues v = new ContentValues();
        v.put("GUID", guid);
        v.put("TYPE", type);
        v.put("DT_DELETED", System.currentTimeMillis());
        // Always stored with version -1. Every row here is a local deletion, since server
        // deletions are not logged.
        v.put("VERSION", -1);
        mDb.insertWithOnConflict("WIZ_DELETED_GUID", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The objects deleted here that the server does not know of yet. */
    public ArrayList<WizDeletedGUID> getModifiedDeletedGUIDs() {
        // Oldest deletions first.
        return queryList(mDb, "SELECT GUID, TYPE, DT_DELETED, VERSION FROM WIZ_DELETED_GUID ORDER BY DT_DELETED",
                null, c -> {
            WizDeletedGUID d = new WizDeletedGUID();
            d.guid = c.getString(0);
            d.type = c.getString(1);
            d.dateDeleted = c.getLong(2);
            d.version = c.getLong(3);
            return d;
        });
    }

    public void onUploadedDeletedGUIDs(List<WizDeletedGUID> deleted) {
        for (WizDeletedGUID d : deleted) {
            // Rows are removed by guid alone.
            mDb.delete("WIZ_DELETED_GUID", "GUID = ?", args(d.guid));
        }
    }

    /** Objects deleted on the server go here too, without being reported back. */
    public void saveServerDeletedGUIDs(List<WizDeletedGUID> deleted) {
        boolean tags = false;
        for (WizDeletedGUID d : deleted) {
            if (TYPE_DOCUMENT.equalsIgnoreCase(d.type)) {
                // The note is removed completely with its files, but with logDeleted false, so the
                // deletion is not sent back to the server.
                removeDocument(d.guid, true, true, false, false);
            } else if (TYPE_ATTACHMENT.equalsIgnoreCase(d.type)) {
                // For an attachment: its row, its note's count and its file. An unknown guid is
                // skipped.
                WizAttachment att = getAttachmentByGuid(d.guid);
                if (att != null) {
                    mDb.delete("WIZ_ATTACHMENT", "GUID = ?", args(d.guid));
                    updateAttachmentCount(att.docGuid);
                    FileUtil.deleteFileOrDirectoryQuietly(att.getZiwFile(mContext, mUserId));
                }
            } else if (TYPE_TAG.equalsIgnoreCase(d.type)) {
                // For a tag: its row, its offline mark and its entries in the notes' tag lists.
                // Its child tags stay.
                deleteTagRow(d.guid, false);
                removeTagFromDocuments(d.guid);
                tags = true;
            }
        }
        // The document refresh is sent even for an empty list.
        notifyRefresh(WizDatabaseObjectType.DOCUMENT);
        if (tags) {
            notifyRefresh(WizDatabaseObjectType.TAG);
        }
    }

    //////////////////////////////////////////////////////////
    // versions and kb info

    /** The versions of the objects that this kb has from the server. */
    public WizKbVersion getVersions() {
        WizKbVersion v = new WizKbVersion();
        // Each version reads 0 until it is first set.
        v.documentVersion = getMetaLong(META_DOCUMENT_VERSION);
        v.tagVersion = getMetaLong(META_TAG_VERSION);
        v.attachmentVersion = getMetaLong(META_ATTACHMENT_VERSION);
        v.deletedVersion = getMetaLong(META_DELETED_VERSION);
        v.paramVersion = getMetaLong(META_PARAM_VERSION);
        v.bizMemberVersion = getMetaLong(META_BIZ_MEMBER_VERSION);
        return v;
    }

    public void setDocumentsVersion(long version) {
        setMetaLong(META_DOCUMENT_VERSION, version);
    }

    public void setTagsVersion(long version) {
        setMetaLong(META_TAG_VERSION, version);
    }

    public void setAttachmentsVersion(long version) {
        setMetaLong(META_ATTACHMENT_VERSION, version);
    }

    public void setDeletedGUIDsVersion(long version) {
        setMetaLong(META_DELETED_VERSION, version);
    }

    public void setParamVersion(long version) {
        setMetaLong(META_PARAM_VERSION, version);
    }

    public void setBizMemberVersion(long version) {
        setMetaLong(META_BIZ_MEMBER_VERSION, version);
    }

    public void saveKbInfo(WizKbInfo info) {
        // A null info leaves the stored one as it is.
        if (info == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("storageLimit", info.storageLimit);
            json.put("storageUsage", info.storageUsage);
            json.put("trafficLimit", info.trafficLimit);
            json.put("trafficUsage", info.trafficUsage);
            json.put("notesCount", info.notesCount);
            json.put("notesCountLimit", info.notesCountLimit);
            json.put("uploadSizeLimit", info.uploadSizeLimit);
            // All seven values are stored as one JSON text under a single meta key; a JSON error
            // is only logged.
            setMeta(mDb, META_KB_INFO, json.toString());
        } catch (JSONException e) {
            Logger.printExceptionToFile(e);
        }
    }

    /** The usage and limits last saved for the kb, or null before the first sync. */
    private WizKbInfo readKbInfo(SQLiteDatabase db) {
        String text = getMeta(db, META_KB_INFO);
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            WizKbInfo info = new WizKbInfo();
            // optLong gives 0 for a missing key, so older or partial JSON still reads.
            info.storageLimit = json.optLong("storageLimit");
            info.storageUsage = json.optLong("storageUsage");
            info.trafficLimit = json.optLong("trafficLimit");
            info.trafficUsage = json.optLong("trafficUsage");
            info.notesCount = json.optLong("notesCount");
            info.notesCountLimit = json.optLong("notesCountLimit");
            info.uploadSizeLimit = json.optLong("uploadSizeLimit");
            return info;
        } catch (JSONException e) {
            Logger.printExceptionToFile(e);
            return null;
        }
    }

    /** The kb info last saved, all 0 before the first sync. */
    public WizKbInfo getKbInfo() {
        WizKbInfo info = readKbInfo(mDb);
        // Never null: a fresh WizKbInfo is returned when nothing is stored.
        return info == null ? new WizKbInfo() : info;
    }

    public long getNotesCount() {
        return getKbInfo().notesCount;
    }

    public long getNotesCountLimit() {
        return getKbInfo().notesCountLimit;
    }

    /** The monthly traffic limit of the account (its personal kb), -1 before the first sync. */
    public long getTrafficLimit() {
        // Traffic is read from the personal file's meta, whichever instance is asked.
        WizKbInfo info = readKbInfo(account());
        return info == null ? -1 : info.trafficLimit;
    }

    public long getTrafficUsage() {
        WizKbInfo info = readKbInfo(account());
        return info == null ? -1 : info.trafficUsage;
    }

    /** "" before the first sync. */
    public String getTrafficLimitString() {
        long limit = getTrafficLimit();
        // Formatter formats the byte count for the device locale; -1 (nothing saved yet) gives "".
        return limit < 0 ? "" : Formatter.formatFileSize(mContext, limit);
    }

    public String getTrafficUsageString() {
        long usage = getTrafficUsage();
        return usage < 0 ? "" : Formatter.formatFileSize(mContext, usage);
    }

    /** The largest note the account may upload, in bytes. */
    public long getUploadSizeLimite() {
        WizKbInfo info = readKbInfo(account());
        // 1 and 2 are no sizes but the server's flags for accounts that may not sync
        if (info != null && info.uploadSizeLimit > 2) {
            return info.uploadSizeLimit;
        }
        // The user info's value is used when the kb info has none or holds only a flag value.
        return getUserInfo().uploadSizeLimit;
    }

    //////////////////////////////////////////////////////////
    // key values: settings of the account synced with the server (favorites); version -1 marks a
    // value changed here that is not uploaded yet

    /** The keys the sync handles: those stored here and those it always syncs. */
    public Collection<String> getAllKeys() {
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        // SYNCED_KEYS come first, then the stored keys; the LinkedHashSet keeps that order and
        // drops repeats.
        Collections.addAll(keys, SYNCED_KEYS);
        keys.addAll(queryStrings(mDb, "SELECT KEY FROM WIZ_KEY_VALUE"));
        return keys;
    }

    /** null when there is no value. */
    public String getKeyValue(String key) {
        return queryString(mDb, "SELECT VALUE FROM WIZ_KEY_VALUE WHERE KEY = ?", key);
    }

    /** 0 when there is no value, -1 for a value changed here. */
    public long getKeyValueVersion(String key) {
        return queryLong(mDb, "SELECT VERSION FROM WIZ_KEY_VALUE WHERE KEY = ?", key);
    }

    public void setKeyValueVersion(String key, long version) {
        ContentValues v = new ContentValues();
        v.put("VERSION", version);
        // Only an existing row changes; an unknown key stays missing.
        mDb.update("WIZ_KEY_VALUE", v, "KEY = ?", args(key));
    }

    private void writeKeyValue(String key, String value, long version) {
        ContentValues v = new ContentValues();
        v.put("KEY", key);
        v.put("VALUE", value);
        v.put("VERSION", version);
        // REPLACE swaps value and version together under the key.
        mDb.insertWithOnConflict("WIZ_KEY_VALUE", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * A value from the server. The sync saves each value twice, the second time (notify) after
     * all other data has come down; that time the lists showing it are told.
     */
    public void saveKeyValue(String key, WizKeyValue keyValue, boolean notify) {
        writeKeyValue(key, keyValue.value, keyValue.version);
        if (notify) {
            // The refresh is of type FOLDER.
            notifyRefresh(WizDatabaseObjectType.FOLDER);
        }
    }

    //////////////////////////////////////////////////////////
    // favorites: the "favorites" key value, a '*' list of entries such as
    // "/Type=folder /Location=/A/" (account data)

    public HashSet<String> getAllFavoritesSet() {
        // Always read from the personal instance, so the favorites are the same whichever kb's
        // instance is asked.
        String value = mPersonal.getKeyValue(KEY_FAVORITES);
        HashSet<String> set = WizMisc.string2HashSet(nn(value), LIST_SEPARATOR);
        // Drops an empty entry, should the split yield one, for example from a missing value.
        set.remove("");
        return set;
    }

    private void saveFavorites(HashSet<String> favorites) {
        // Version -1 marks the value as changed here and waiting for upload. The order of entries
        // follows the set's iteration.
        mPersonal.writeKeyValue(KEY_FAVORITES, WizMisc.hashSet2String(favorites, LIST_SEPARATOR), -1);
    }

    public boolean favoriteExists(String favorite) {
        return getAllFavoritesSet().contains(favorite);
    }

    /** false when it is a favorite already. */
    public boolean localAddFavorite(String favorite) {
        HashSet<String> favorites = getAllFavoritesSet();
        // An empty or null favorite is refused, as is one already present; nothing is written
        // then.
        if (TextUtils.isEmpty(favorite) || !favorites.add(favorite)) {
            return false;
        }
        saveFavorites(favorites);
        return true;
    }

    /** false when it is no favorite. */
    public boolean localDeleteFavorite(String favorite) {
        HashSet<String> favorites = getAllFavoritesSet();
        // A null favorite or one not present returns false without writing.
        if (favorite == null || !favorites.remove(favorite)) {
            return false;
        }
        saveFavorites(favorites);
        return true;
    }

    //////////////////////////////////////////////////////////
    // objects from the server

    /**
     * Notes from the server. A note changed here keeps its local edit; when the server has the
     * same data (after the note was uploaded) its local change is cleared. A note whose data is
     * new or differs from the local file is marked serverChanged, to be downloaded.
     */
    public void saveServerDocuments(List<WizDocument> documents) {
        // The folder set is taken before the merge, so the code can tell afterwards whether a new
        // folder appeared.
        HashSet<String> folders = new HashSet<>(getAllLocations());
        ArrayList<WizDocument> uploaded = new ArrayList<>();
        ArrayList<WizDocument> toDownload = new ArrayList<>();
        mDb.beginTransaction();
        try {
            for (WizDocument server : documents) {
                WizDocument local = getDocumentByGuid(server.guid);
                WizDocument doc = server.clone();
                // A new note takes the server fields with its reading state reset. Its data is not
                // here yet, so serverChanged 1 queues the download.
                if (local == null) {
                    doc.localChanged = 0;
                    doc.serverChanged = 1;
                    doc.readCount = 0;
                    doc.dateLastRead = "";
                    doc.readProgressX = 0;
                    doc.readProgressY = 0;
                    writeDocument(doc, null);
                    toDownload.add(doc);
                    continue;
                }
                boolean sameData = TextUtils.equals(local.dataMd5, server.dataMd5);
                if (local.localChanged != 0) {
                    // A local edit stays unless the server already has it. With localChanged 1, a
                    // matching hash means both data and info were uploaded; with 2 the data
                    // already matched, so the info must match too. The row then keeps its local
                    // fields, takes the server version and counts as uploaded.
                    if (sameData && (local.localChanged == 1 || sameInfo(local, server))) {
                        local.localChanged = 0;
                        local.version = server.version;
                        writeDocument(local, null);
                        uploaded.add(local);
                    }
                    continue;
                }
                doc.localChanged = 0;
                // For a note not changed here, the server fields win. A matching hash keeps the
                // download state, and a different hash queues a download. Reading state and
                // DOCUMENT_FLAGS stay local, since the flags come through params.
                doc.serverChanged = sameData ? local.serverChanged : 1;
                doc.readCount = local.readCount;
                doc.dateLastRead = local.dateLastRead;
                doc.readProgressX = local.readProgressX;
                doc.readProgressY = local.readProgressY;
                doc.DOCUMENT_FLAGS = local.DOCUMENT_FLAGS;
                // "" clears the search text of outdated data; onDocumentDownloaded fills it again
                // from the new file.
                writeDocument(doc, sameData ? null : "");
                if (!sameData) {
                    toDownload.add(doc);
                }
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        // Events are sent only after the commit.
        for (WizDocument doc : uploaded) {
            WizEventsCenter.sendObjectSyncStatusChangedMessage(doc, WizObjectSyncStatus.ObjectUploaded);
        }
        for (WizDocument doc : toDownload) {
            WizEventsCenter.sendObjectSyncStatusChangedMessage(doc, WizObjectSyncStatus.ObjectToBeDownloaded);
        }
        notifyRefresh(WizDatabaseObjectType.DOCUMENT);
        // Any location not known before the merge triggers a FOLDER refresh.
        if (!folders.containsAll(getAllLocations())) {
            notifyRefresh(WizDatabaseObjectType.FOLDER);
        }
    }

    private static boolean sameInfo(WizDocument a, WizDocument b) {
        // Tags are compared as sets, so their order in the '*' list does not matter. Example:
        // "a*b" and "b*a" count as the same info.
        return TextUtils.equals(nn(a.title), nn(b.title)) && TextUtils.equals(nn(a.location), nn(b.location))
                && WizMisc.string2HashSet(nn(a.tagGUIDs), LIST_SEPARATOR)
                .equals(WizMisc.string2HashSet(nn(b.tagGUIDs), LIST_SEPARATOR));
    }

    /** Attachments from the server, kept like notes in saveServerDocuments. */
    public void saveServerAttachments(List<WizAttachment> attachments) {
        HashSet<String> docGuids = new HashSet<>();
        mDb.beginTransaction();
        try {
            for (WizAttachment server : attachments) {
                WizAttachment local = getAttachmentByGuid(server.guid);
                // false when there is no local row, which also makes sure local.serverChanged
                // below is read only when local exists.
                boolean sameData = local != null && TextUtils.equals(local.dataMd5, server.dataMd5);
                // Unlike notes, attachments have no info-only check: any local change counts as
                // uploaded once the hashes match.
                if (local != null && local.localChanged != 0) {
                    if (sameData) {
                        local.localChanged = 0;
                        local.version = server.version;
                        writeAttachment(local);
                        WizEventsCenter.sendObjectSyncStatusChangedMessage(local, WizObjectSyncStatus.ObjectUploaded);
                    }
                    continue;
                }
                WizAttachment att = server.clone();
                att.localChanged = 0;
                // An attachment that is new or unchanged here gets serverChanged 1, unless the
                // hash matches, in which case its download state is kept.
                att.serverChanged = sameData ? local.serverChanged : 1;
                writeAttachment(att);
                docGuids.add(att.docGuid);
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        // A refresh is sent only when some attachment row was written from the server.
        if (!docGuids.isEmpty()) {
            notifyRefresh(WizDatabaseObjectType.DOCUMENT);
        }
    }

    /** Tags from the server; a tag changed here and not uploaded yet is kept. */
    public void saveServerTags(List<WizTag> tags) {
        mDb.beginTransaction();
        try {
            for (WizTag tag : tags) {
                // A tag changed here (non-zero) is skipped, so the local edit is uploaded first;
                // an unknown tag reads 0 and is stored.
                long changed = queryLong(mDb, "SELECT LOCAL_CHANGED FROM WIZ_TAG WHERE GUID = ?", nn(tag.guid));
                if (changed == 0) {
                    writeTag(tag, 0);
                }
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        notifyRefresh(WizDatabaseObjectType.TAG);
    }

    public void onUploadedTags(List<WizTag> tags) {
        ContentValues v = new ContentValues();
        v.put("LOCAL_CHANGED", 0);
        for (WizTag tag : tags) {
            // Cleared only while the name and parent still match what was uploaded, so a tag
            // renamed or moved since keeps its mark.
            mDb.update("WIZ_TAG", v, "GUID = ? AND NAME = ? AND IFNULL(PARENT_GUID, '') = ?",
                    args(tag.guid, nn(tag.name), nn(tag.parentGuid)));
        }
    }

    //////////////////////////////////////////////////////////
    // the account: user, kbs, bizs, certificates

    private WizUserInfo readUserInfo() {
        // The positions below follow this column list; UPLOAD_SIZE_LIMIT, the last column, is read
        // as an int.
        Cursor c = account().rawQuery("SELECT USER_ID, USER_GUID, TOKEN, EMAIL, EMAIL_VERIFIED, MOBILE,"
                + " MOBILE_VERIFIED, NICK_NAME, DISPLAY_NAME, DT_CREATED, PERSONAL_KB_GUID, PERSONAL_KB_DATABASE_URL,"
                + " KB_SERVER_URL, KB_XML_RPC_SERVER_URL, MYWIZ_EMAIL, WIZ_MYWIZ_EMAIL, INVITE_CODE, USER_TYPE,"
                + " USER_LEVEL, USER_LEVEL_NAME, USER_POINTS, VIP_DATE, SYNC_TYPE, TIME_ZONE, QQ, SINA, WEIXIN,"
                + " COMMENT_COUNTS, SYNC_DAYS, UPLOAD_SIZE_LIMIT FROM WIZ_USER WHERE USER_ID = ?", args(mUserId));
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            WizUserInfo u = new WizUserInfo();
            int i = 0;
            u.userId = c.getString(i++);
            u.userGuid = c.getString(i++);
            u.token = c.getString(i++);
            u.email = c.getString(i++);
            u.emailVerified = c.getString(i++);
            u.mobile = c.getString(i++);
            u.mobileVerified = c.getString(i++);
            u.nickName = c.getString(i++);
            u.displayName = c.getString(i++);
            u.dateCreated = c.getString(i++);
            u.personalKbGuid = c.getString(i++);
            u.personalKbDatabaseUrl = c.getString(i++);
            u.kbServerUrl = c.getString(i++);
            u.kbXmlRpcServerUrl = c.getString(i++);
            u.mywizEmail = c.getString(i++);
            u.wizMyWizEmail = c.getString(i++);
            u.inviteCode = c.getString(i++);
            u.userType = c.getString(i++);
            u.userLevel = c.getString(i++);
            u.userLevelName = c.getString(i++);
            u.userPoints = c.getString(i++);
            u.vipDate = c.getString(i++);
            u.syncType = c.getString(i++);
            u.timeZone = c.getString(i++);
            u.qq = c.getString(i++);
            u.sina = c.getString(i++);
            u.weixin = c.getString(i++);
            u.commentCounts = c.getString(i++);
            u.syncDays = c.getString(i++);
            u.uploadSizeLimit = c.getInt(i);
            return u;
        } finally {
            c.close();
        }
    }

    /** Stores the user info the account server gave at sign-in (or later). */
    public void onUserLogin(WizUserInfo u) {
        ContentValues v = new ContentValues();
        // Keyed by this instance's user id rather than the id in u, so readUserInfo finds the row.
        // REPLACE overwrites every column.
        v.put("USER_ID", mUserId);
        v.put("USER_GUID", u.userGuid);
        v.put("TOKEN", u.token);
        v.put("EMAIL", u.email);
        v.put("EMAIL_VERIFIED", u.emailVerified);
        v.put("MOBILE", u.mobile);
        v.put("MOBILE_VERIFIED", u.mobileVerified);
        v.put("NICK_NAME", u.nickName);
        v.put("DISPLAY_NAME", u.displayName);
        v.put("DT_CREATED", u.dateCreated);
        v.put("PERSONAL_KB_GUID", u.personalKbGuid);
        v.put("PERSONAL_KB_DATABASE_URL", u.personalKbDatabaseUrl);
        v.put("KB_SERVER_URL", u.kbServerUrl);
        v.put("KB_XML_RPC_SERVER_URL", u.kbXmlRpcServerUrl);
        v.put("MYWIZ_EMAIL", u.mywizEmail);
        v.put("WIZ_MYWIZ_EMAIL", u.wizMyWizEmail);
        v.put("INVITE_CODE", u.inviteCode);
        v.put("USER_TYPE", u.userType);
        v.put("USER_LEVEL", u.userLevel);
        v.put("USER_LEVEL_NAME", u.userLevelName);
        v.put("USER_POINTS", u.userPoints);
        v.put("VIP_DATE", u.vipDate);
        v.put("SYNC_TYPE", u.syncType);
        v.put("TIME_ZONE", u.timeZone);
        v.put("QQ", u.qq);
        v.put("SINA", u.sina);
        v.put("WEIXIN", u.weixin);
        v.put("COMMENT_COUNTS", u.commentCounts);
        v.put("SYNC_DAYS", u.syncDays);
        v.put("UPLOAD_SIZE_LIMIT", u.uploadSizeLimit);
        account().insertWithOnConflict("WIZ_USER", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The stored user info; before the first sign-in one with only the user id. */
    public WizUserInfo getUserInfo() {
        WizUserInfo info = readUserInfo();
        if (info == null) {
            info = new WizUserInfo();
            info.userId = mUserId;
        }
        return info;
    }

    public String getKeyOfAccountDisplayName() {
        return getUserInfo().displayName;
    }

    public String getMywizEmail() {
        // A group kb has its own address, taken from its WIZ_KB row.
        return isPersonalKb() ? getUserInfo().mywizEmail : getKb().mywizEmail;
    }

    public String getUserPoints() {
        return getUserInfo().userPoints;
    }

    /** Whether the VIP date (yyyy-MM-dd, its last day) has passed. */
    private static boolean isVipDatePassed(String vipDate) {
        // vipDate names the last VIP day, so the date plus one day must lie before now. An empty
        // date counts as not passed.
        return !TextUtils.isEmpty(vipDate)
                && TimeUtil.getDateByStringWithSqlPattern(vipDate).getTime() + DateUtils.DAY_IN_MILLIS
                < System.currentTimeMillis();
    }

    public boolean isVip() {
        WizUserInfo info = getUserInfo();
        // VIP needs a user type containing "vip" in any case, and a VIP date that has not passed
        // or is empty.
        return info.userType != null && info.userType.toLowerCase(Locale.ENGLISH).contains("vip")
                && !isVipDatePassed(info.vipDate);
    }

    /** The account was VIP, and is no more. */
    public boolean isExpiredVip() {
        // Needs both a date that has passed and isVip being false.
        return !isVip() && isVipDatePassed(getUserInfo().vipDate);
    }

    public UserType getUserType() {
        return isVip() ? UserType.VIP : UserType.FREE;
    }

    private static WizKb readKb(Cursor c) {
        // Group kb rows are read as WizGroupKb; SORT_ORDER is not read.
        WizGroupKb kb = new WizGroupKb();
        kb.kbGuid = c.getString(0);
        kb.name = nn(c.getString(1));
        kb.bizGuid = nn(c.getString(2));
        kb.bizName = nn(c.getString(3));
        kb.kbServer = c.getString(4);
        kb.kbDatabaseUrl = c.getString(5);
        kb.mywizEmail = c.getString(6);
        kb.userRole = c.getInt(7);
        kb.encrypt = c.getInt(8);
        kb.offlineRead = c.getInt(9);
        return kb;
    }

    private ArrayList<WizKb> queryKbs(String where, String... selectionArgs) {
        // Ordered by SORT_ORDER, the position saveDownloadKbs stored.
        return queryList(account(), "SELECT KB_GUID, NAME, BIZ_GUID, BIZ_NAME, KB_SERVER, KB_DATABASE_URL,"
                + " MYWIZ_EMAIL, USER_ROLE, ENCRYPT, OFFLINE_READ FROM WIZ_KB"
                + (where == null ? "" : " WHERE " + where) + " ORDER BY SORT_ORDER",
                selectionArgs, WizDatabase::readKb);
    }

    /** The group kbs of the account (WizGroupKb), in the order the server gave them. */
    public ArrayList<WizKb> getAllGroups() {
        return queryKbs(null);
    }

    /** Replaces the account's group kbs with those the server listed. */
    public void saveDownloadKbs(List<WizKb> kbs) {
        SQLiteDatabase db = account();
        db.beginTransaction();
        try {
            // Deletes all rows, then inserts in the given order, in one transaction. SORT_ORDER 0,
            // 1, 2 and so on keeps the server's order, and a kb missing from the list is removed.
            db.delete("WIZ_KB", null, null);
            int order = 0;
            for (WizKb kb : kbs) {
                ContentValues v = new ContentValues();
                v.put("KB_GUID", kb.kbGuid);
                v.put("NAME", kb.name);
                v.put("BIZ_GUID", kb.bizGuid);
                v.put("BIZ_NAME", kb.bizName);
                v.put("KB_SERVER", kb.kbServer);
                v.put("KB_DATABASE_URL", kb.kbDatabaseUrl);
                v.put("MYWIZ_EMAIL", kb.mywizEmail);
                v.put("USER_ROLE", kb.userRole);
                v.put("ENCRYPT", kb.encrypt);
                v.put("OFFLINE_READ", kb.offlineRead);
                v.put("SORT_ORDER", order++);
                db.insertWithOnConflict("WIZ_KB", null, v, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The personal kb, made from the user info (a plain WizKb). */
    public WizKb getPersonalKb() {
        WizUserInfo info = getUserInfo();
        WizKb kb = new WizKb();
        kb.kbGuid = info.personalKbGuid;
        // The name comes from the app's strings, and the role is always admin.
        kb.name = mContext.getString(R.string.personal_notes);
        kb.bizGuid = "";
        kb.bizName = "";
        kb.kbServer = info.kbServerUrl;
        kb.kbDatabaseUrl = info.personalKbDatabaseUrl;
        kb.mywizEmail = info.mywizEmail;
        kb.userRole = WizKb.ROLE_ADMIN;
        return kb;
    }

    /** The personal kb for an empty guid or its own; a group kb (WizGroupKb) or null else. */
    public WizKb getKbByGuid(String kbGuid) {
        // Compared against the personal instance's user info, ignoring case.
        if (TextUtils.isEmpty(kbGuid) || kbGuid.equalsIgnoreCase(mPersonal.getPersonalKbGuid())) {
            return getPersonalKb();
        }
        ArrayList<WizKb> kbs = queryKbs("KB_GUID = ?", kbGuid);
        return kbs.isEmpty() ? null : kbs.get(0);
    }

    /** The kb of this database; a group the account does not list (any more) as a reader's. */
    public WizKb getKb() {
        WizKb kb = getKbByGuid(mKbGuid);
        // A kb the account does not list gets a WizGroupKb with empty names and the reader role.
        if (kb == null) {
            kb = new WizGroupKb();
            kb.kbGuid = mKbGuid;
            kb.name = "";
            kb.bizGuid = "";
            kb.bizName = "";
            kb.userRole = WizKb.ROLE_READER;
        }
        return kb;
    }

    public String getKbName() {
        return getKb().name;
    }

    public String getBizGuid() {
        // The personal kb gives "", which getCert maps to the personal certificate.
        return isPersonalKb() ? "" : nn(getKb().bizGuid);
    }

    public boolean isBizGroupKb() {
        return !isPersonalKb() && getKb().isBizGroupKb();
    }

    public boolean hasBizGroup() {
        // True when any listed kb has a non-empty biz guid.
        return queryLong(account(), "SELECT COUNT(*) FROM WIZ_KB WHERE IFNULL(BIZ_GUID, '') <> ''") > 0;
    }

    private boolean hasRole(int role) {
        // The personal kb passes every role check; a group kb passes when its role number is at
        // most role.
        return isPersonalKb() || getKb().userRole <= role;
    }

    public boolean isAdmin() {
        return hasRole(WizKb.ROLE_ADMIN);
    }

    public boolean isSuper() {
        return hasRole(WizKb.ROLE_SUPER);
    }

    public boolean isEditor() {
        return hasRole(WizKb.ROLE_EDITOR);
    }

    public boolean isAuthor() {
        return hasRole(WizKb.ROLE_AUTHOR);
    }

    /**
     * The bizs of the account from the account server's answer:
     * {"result": [{"bizGuid", "bizName", "bizUserRole", "bizLevel"}, ...]}.
     */
    public void saveBizInfos(String json) throws JSONException {
        // getJSONArray and getString throw JSONException for a missing result or bizGuid. The
        // transaction then ends without success, so the old rows stay.
        JSONArray result = new JSONObject(json).getJSONArray("result");
        SQLiteDatabase db = account();
        db.beginTransaction();
        try {
            db.delete("WIZ_BIZ", null, null);
            for (int i = 0; i < result.length(); i++) {
                JSONObject o = result.getJSONObject(i);
                ContentValues v = new ContentValues();
                v.put("BIZ_GUID", o.getString("bizGuid"));
                v.put("NAME", o.optString("bizName"));
                // A missing role is stored as 1000.
                v.put("USER_ROLE", o.optInt("bizUserRole", 1000));
                v.put("LEVEL", o.optInt("bizLevel"));
                db.insertWithOnConflict("WIZ_BIZ", null, v, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public HashMap<String, BizInfo> getAllBizInfos() {
        HashMap<String, BizInfo> result = new HashMap<>();
        Cursor c = account().rawQuery("SELECT BIZ_GUID, NAME, USER_ROLE, LEVEL FROM WIZ_BIZ", null);
        try {
            while (c.moveToNext()) {
                BizInfo biz = new BizInfo();
                biz.guid = c.getString(0);
                biz.name = nn(c.getString(1));
                biz.userRole = c.getInt(2);
                biz.level = c.getInt(3);
                result.put(biz.guid, biz);
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * The members of a biz group kb from the account server's answer:
     * {"result": [{"userGuid", "userId", "alias", "pinyin"}, ...]}.
     */
    public void saveBizGroupUsers(String kbGuid, String json) throws JSONException {
        JSONArray result = new JSONObject(json).getJSONArray("result");
        SQLiteDatabase db = account();
        db.beginTransaction();
        try {
            // Replaces only this kb's members; the members of other kbs stay.
            db.delete("WIZ_BIZ_USER", "KB_GUID = ?", args(kbGuid));
            for (int i = 0; i < result.length(); i++) {
                JSONObject o = result.getJSONObject(i);
                ContentValues v = new ContentValues();
                v.put("KB_GUID", kbGuid);
                v.put("USER_GUID", o.getString("userGuid"));
                v.put("USER_ID", o.optString("userId"));
                v.put("ALIAS", o.optString("alias"));
                v.put("PINYIN", o.optString("pinyin"));
                db.insertWithOnConflict("WIZ_BIZ_USER", null, v, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private ArrayList<BizGroupUser> queryBizUsers(String where, String... selectionArgs) {
        // Ordered by pinyin, then alias.
        return queryList(account(), BIZ_USER_SELECT + (where == null ? "" : " WHERE " + where)
                + " ORDER BY PINYIN, ALIAS",
                selectionArgs, c -> {
            BizGroupUser u = new BizGroupUser();
            u.userGuid = c.getString(0);
            u.userId = nn(c.getString(1));
            u.alias = nn(c.getString(2));
            u.pinyin = nn(c.getString(3));
            return u;
        });
    }

    /** The members of this kb; in the personal kb the members of all groups, each once. */
    public ArrayList<BizGroupUser> getAllBizGroupUsers() {
        return getBizGroupUsers("");
    }

    /** The members whose alias, id or pinyin holds text. */
    public ArrayList<BizGroupUser> getBizGroupUsers(String text) {
        // Trimmed text is put inside %...%. An empty text gives "%%", which matches every row,
        // since rows are written with optString values and never hold NULL.
        String pattern = "%" + escapeLike(nn(text).trim()) + "%";
        String match = "(ALIAS LIKE ? ESCAPE '\\' OR USER_ID LIKE ? ESCAPE '\\' OR PINYIN LIKE ? ESCAPE '\\')";
        if (isPersonalKb()) {
            ArrayList<BizGroupUser> result = new ArrayList<>();
            HashSet<String> seen = new HashSet<>();
            // The personal kb searches every kb. A user who is in several groups is kept once, as
            // the first row in pinyin order.
            for (BizGroupUser u : queryBizUsers(match, pattern, pattern, pattern)) {
                if (seen.add(u.userGuid)) {
                    result.add(u);
                }
            }
            return result;
        }
        return queryBizUsers("KB_GUID = ? AND " + match, mKbGuid, pattern, pattern, pattern);
    }

    public BizGroupUser getBizGroupUserByUserGuidAndKbGuid(String userGuid, String kbGuid) {
        ArrayList<BizGroupUser> users = queryBizUsers("USER_GUID = ? AND KB_GUID = ?", nn(userGuid), nn(kbGuid));
        return users.isEmpty() ? null : users.get(0);
    }

    /** The members of the kb by user id. */
    public HashMap<String, BizGroupUser> getBizGroupUsersByKbGuid(String kbGuid) {
        HashMap<String, BizGroupUser> result = new HashMap<>();
        for (BizGroupUser u : queryBizUsers("KB_GUID = ?", nn(kbGuid))) {
            // Keyed by user id; a later row with the same id replaces an earlier one.
            result.put(u.userId, u);
        }
        return result;
    }

    /** The certificate of the biz ("" for the personal one); an empty one when there is none. */
    public WizCert getCert(String bizGuid) {
        // The fields stay unset when no row exists; callers check the result with isFullCert.
        WizCert cert = new WizCert();
        Cursor c = account().rawQuery("SELECT N, E, ENCRYPTED_D, HINT FROM WIZ_CERT WHERE BIZ_GUID = ?",
                args(nn(bizGuid)));
        try {
            if (c.moveToFirst()) {
                cert.n = c.getString(0);
                cert.e = c.getString(1);
                cert.encryptedD = c.getString(2);
                cert.hint = c.getString(3);
            }
        } finally {
            c.close();
        }
        return cert;
    }

    /** The personal certificate. */
    public WizCert getCert() {
        return getCert("");
    }

    public void saveCert(WizCert cert, String bizGuid) {
        ContentValues v = new ContentValues();
        v.put("BIZ_GUID", nn(bizGuid));
        v.put("N", cert.n);
        v.put("E", cert.e);
        v.put("ENCRYPTED_D", cert.encryptedD);
        v.put("HINT", cert.hint);
        // One certificate per biz guid; "" is the personal one.
        account().insertWithOnConflict("WIZ_CERT", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveCert(WizCert cert) {
        saveCert(cert, "");
    }

    //////////////////////////////////////////////////////////
    // messages of the account. readCount 0: unread; notifyStatus 1: notified. LOCAL_READ and
    // LOCAL_DELETED mark what was done here and is not uploaded yet.

    private static WizMessage readMessage(Cursor c) {
        WizMessage m = new WizMessage();
        int i = 0;
        m.messageId = c.getLong(i++);
        m.bizGuid = nn(c.getString(i++));
        m.kbGuid = nn(c.getString(i++));
        m.documentGuid = nn(c.getString(i++));
        m.title = nn(c.getString(i++));
        m.senderGuid = nn(c.getString(i++));
        m.senderId = nn(c.getString(i++));
        m.senderAlias = nn(c.getString(i++));
        m.receiverGuid = nn(c.getString(i++));
        m.receiverId = nn(c.getString(i++));
        m.receiverAlias = nn(c.getString(i++));
        m.dateCreated = nn(c.getString(i++));
        m.body = nn(c.getString(i++));
        m.note = nn(c.getString(i++));
        m.messageType = c.getInt(i++);
        m.emailStatus = c.getInt(i++);
        m.smsStatus = c.getInt(i++);
        m.readCount = c.getInt(i++);
        m.notifyStatus = c.getInt(i++);
        m.deleted = c.getInt(i++) != 0;
        m.version = c.getLong(i);
        return m;
    }

    private ArrayList<WizMessage> queryMessages(String where, String... selectionArgs) {
        return queryList(account(), MESSAGE_SELECT + " WHERE " + where + " ORDER BY DT_CREATED DESC, MESSAGE_ID DESC",
                selectionArgs, WizDatabase::readMessage);
    }

    /** Messages from the server; what was done here and not uploaded yet stays. */
    public void saveServerMessages(List<WizMessage> messages) {
        SQLiteDatabase db = account();
        db.beginTransaction();
        try {
            for (WizMessage m : messages) {
                String id = String.valueOf(m.messageId);
                // Three lookups of the old row before it is replaced; for a new message all three
                // read 0.
                boolean localRead = queryLong(db, "SELECT LOCAL_READ FROM WIZ_MESSAGE WHERE MESSAGE_ID = ?", id) != 0;
                boolean localDeleted = queryLong(db, "SELECT LOCAL_DELETED FROM WIZ_MESSAGE WHERE MESSAGE_ID = ?",
                        id) != 0;
                long notified = queryLong(db, "SELECT NOTIFY_STATUS FROM WIZ_MESSAGE WHERE MESSAGE_ID = ?", id);
                // Deleted on the server but not here: the row goes. Deleted here too: the row is
                // kept with DELETED 1 until the upload is confirmed.
                if (m.deleted && !localDeleted) {
                    db.delete("WIZ_MESSAGE", "MESSAGE_ID = ?", args(id));
                    continue;
                }
                ContentValues v = new ContentValues();
                v.put("MESSAGE_ID", m.messageId);
                v.put("BIZ_GUID", m.bizGuid);
                v.put("KB_GUID", m.kbGuid);
                v.put("DOCUMENT_GUID", m.documentGuid);
                v.put("TITLE", m.title);
                v.put("SENDER_GUID", m.senderGuid);
                v.put("SENDER_ID", m.senderId);
                v.put("SENDER_ALIAS", m.senderAlias);
                v.put("RECEIVER_GUID", m.receiverGuid);
                v.put("RECEIVER_ID", m.receiverId);
                v.put("RECEIVER_ALIAS", m.receiverAlias);
                v.put("DT_CREATED", m.dateCreated);
                v.put("BODY", m.body);
                v.put("NOTE", m.note);
                v.put("MESSAGE_TYPE", m.messageType);
                v.put("EMAIL_STATUS", m.emailStatus);
                v.put("SMS_STATUS", m.smsStatus);
                // A local read not yet uploaded keeps the message read. Example: server readCount
                // 0 with LOCAL_READ set stores 1.
                v.put("READ_COUNT", localRead ? Math.max(1, m.readCount) : m.readCount);
                // The notify status never goes back, so a message notified here stays notified.
                v.put("NOTIFY_STATUS", Math.max(notified, m.notifyStatus));
                // DELETED follows the local mark only, since a message deleted on the server
                // without a local mark has already left the loop.
                v.put("DELETED", localDeleted ? 1 : 0);
                v.put("LOCAL_READ", localRead ? 1 : 0);
                v.put("LOCAL_DELETED", localDeleted ? 1 : 0);
                v.put("VERSION", m.version);
                db.insertWithOnConflict("WIZ_MESSAGE", null, v, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyRefresh(WizDatabaseObjectType.MESSAGE);
    }

    public long getMessageVersion() {
        try {
            // Stored in the personal file's meta, not in this kb's.
            return Long.parseLong(nn(getMeta(account(), META_MESSAGE_VERSION)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setMessageVersion(long version) {
        setMeta(account(), META_MESSAGE_VERSION, String.valueOf(version));
    }

    public WizMessage getMessageByMsgId(long messageId) {
        ArrayList<WizMessage> list = queryMessages("MESSAGE_ID = ?", String.valueOf(messageId));
        return list.isEmpty() ? null : list.get(0);
    }

    /** typeCode: a message type code; "" for all. */
    public ArrayList<WizMessage> getMessagesByMessageType(String typeCode) {
        if (TextUtils.isEmpty(typeCode)) {
            return queryMessages("DELETED = 0");
        }
        return queryMessages("DELETED = 0 AND MESSAGE_TYPE = ?", typeCode);
    }

    public ArrayList<WizMessage> getUnreadMessagesByMessageType(String typeCode) {
        if (TextUtils.isEmpty(typeCode)) {
            return queryMessages("DELETED = 0 AND READ_COUNT = 0");
        }
        return queryMessages("DELETED = 0 AND READ_COUNT = 0 AND MESSAGE_TYPE = ?", typeCode);
    }

    public ArrayList<WizMessage> getUnreadMessages() {
        return getUnreadMessagesByMessageType("");
    }

    public int getUnreadMessagesCount() {
        return (int) queryLong(account(), "SELECT COUNT(*) FROM WIZ_MESSAGE WHERE DELETED = 0 AND READ_COUNT = 0");
    }

    /** Unread messages no notification has shown yet. */
    public ArrayList<WizMessage> getUnNotifyMessages() {
        return queryMessages("DELETED = 0 AND READ_COUNT = 0 AND NOTIFY_STATUS = 0");
    }

    public void setAllMessageNotify() {
        ContentValues v = new ContentValues();
        v.put("NOTIFY_STATUS", 1);
        // Only rows still at 0 change.
        account().update("WIZ_MESSAGE", v, "NOTIFY_STATUS = 0", null);
    }

    public void setMessageRead(WizMessage message) {
        ContentValues v = new ContentValues();
        // READ_COUNT = 0 in the where clause makes a second call change nothing and send no event.
        // The new count is at least 1.
        v.put("READ_COUNT", Math.max(1, message.readCount + 1));
        v.put("LOCAL_READ", 1);
        if (account().update("WIZ_MESSAGE", v, "MESSAGE_ID = ? AND READ_COUNT = 0",
                args(message.messageId)) > 0) {
            message.readCount = Math.max(1, message.readCount + 1);
            List<WizObjectBase> changed = new ArrayList<>();
            changed.add(message);
            WizEventsCenter.sendReadStausChangedMessage(changed);
        }
    }

    public void setAllMessageRead() {
        // The unread list is taken before the update, to report exactly the messages that changed.
        ArrayList<WizMessage> unread = getUnreadMessages();
        ContentValues v = new ContentValues();
        v.put("READ_COUNT", 1);
        v.put("LOCAL_READ", 1);
        account().update("WIZ_MESSAGE", v, "DELETED = 0 AND READ_COUNT = 0", null);
        for (WizMessage m : unread) {
            m.readCount = 1;
        }
        WizEventsCenter.sendReadStausChangedMessage(new ArrayList<WizObjectBase>(unread));
        notifyRefresh(WizDatabaseObjectType.MESSAGE);
    }

    /** Hides the message here; the deletion is uploaded with the next message sync. */
    public void deleteMessageByMessageId(long messageId) {
        ContentValues v = new ContentValues();
        v.put("DELETED", 1);
        v.put("LOCAL_DELETED", 1);
        // Marked rather than removed: DELETED hides the message from the lists, and LOCAL_DELETED
        // queues the upload.
        account().update("WIZ_MESSAGE", v, "MESSAGE_ID = ?", args(messageId));
        notifyRefresh(WizDatabaseObjectType.MESSAGE);
    }

    public ArrayList<WizMessage> getModifiedReadedMessages() {
        // Messages read here and not deleted; deleted ones go through getModifiedDeletedMessages
        // instead.
        return queryMessages("LOCAL_READ <> 0 AND LOCAL_DELETED = 0");
    }

    public ArrayList<WizMessage> getModifiedDeletedMessages() {
        return queryMessages("LOCAL_DELETED <> 0");
    }

    /** The server has the read and deleted marks of these messages (ids as text). */
    public void onUploadedMessages(String[] messageIds) {
        SQLiteDatabase db = account();
        db.beginTransaction();
        try {
            ContentValues v = new ContentValues();
            v.put("LOCAL_READ", 0);
            for (String id : messageIds) {
                // A confirmed local deletion removes the row; for the other rows LOCAL_READ is
                // cleared. After both steps, no confirmed id remains queued.
                db.delete("WIZ_MESSAGE", "MESSAGE_ID = ? AND LOCAL_DELETED <> 0", args(id));
                db.update("WIZ_MESSAGE", v, "MESSAGE_ID = ?", args(id));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    //////////////////////////////////////////////////////////
    // reminders of the account. A record is an occurrence of a task: finished when it has a
    // finish time, over (missed) else.

    private static WizRemindTask readTask(Cursor c) {
        WizRemindTask t = new WizRemindTask();
        t.id = c.getInt(0);
        t.kbGuid = nn(c.getString(1));
        t.docGuid = nn(c.getString(2));
        t.docTitle = nn(c.getString(3));
        t.creatorGuid = nn(c.getString(4));
        t.receiverGuid = nn(c.getString(5));
        t.receiverAlias = nn(c.getString(6));
        t.nextRemindTime = nn(c.getString(7));
        t.finishTime = c.getLong(8);
        try {
            // A NULL or unknown status makes valueOf throw, and the task then reads as Active; the
            // repeat type falls back to None the same way.
            t.status = WizRemindTask.TaskStatus.valueOf(c.getString(9));
        } catch (RuntimeException e) {
            t.status = WizRemindTask.TaskStatus.Active;
        }
        try {
            t.repeatType = WizRemindTask.RepeatType.valueOf(c.getString(10));
        } catch (RuntimeException e) {
            t.repeatType = WizRemindTask.RepeatType.None;
        }
        return t;
    }

    private ArrayList<WizRemindTask> queryTasks(String where, String... selectionArgs) {
        // Ordered by next remind time, compared as text.
        return queryList(account(), TASK_SELECT + " WHERE " + where + " ORDER BY NEXT_REMIND_TIME",
                selectionArgs, WizDatabase::readTask);
    }

    private ArrayList<WizRemindRecord> queryRecords(String where, String... selectionArgs) {
        // Joined with the task so conditions can use its kb, creator and receivers through the t.
        // alias. Records whose task is gone are left out.
        return queryList(account(), "SELECT r.ID, r.TASK_ID, r.REMIND_TIME, r.FINISH_TIME FROM WIZ_REMIND_RECORD r"
                + " JOIN WIZ_REMIND_TASK t ON r.TASK_ID = t.ID WHERE " + where + " ORDER BY r.REMIND_TIME DESC",
                selectionArgs, c -> {
            WizRemindRecord r = new WizRemindRecord();
            r.id = c.getInt(0);
            r.taskId = c.getInt(1);
            r.remindTime = c.getLong(2);
            r.finishTime = c.getLong(3);
            return r;
        });
    }

    /** The condition for the tasks (alias t. or none) the user created or receives. */
    private static String involvesUser(String prefix) {
        // The creator is matched exactly and the receiver as a substring, so a RECEIVER_GUID that
        // lists several guids matches each of them. It takes two arguments: the user guid and
        // "%guid%".
        return "(" + prefix + "CREATOR_GUID = ? OR " + prefix + "RECEIVER_GUID LIKE ? ESCAPE '\\')";
    }

    private static String recordStatus(WizRemindTask.TaskStatus status) {
        // Finish means a finish time is set; any other status means none is set, which are the
        // missed occurrences.
        return status == WizRemindTask.TaskStatus.Finish ? "r.FINISH_TIME > 0" : "r.FINISH_TIME = 0";
    }

    public void saveRemindTask(WizRemindTask task) {
        ContentValues v = new ContentValues();
        v.put("ID", task.id);
        v.put("KB_GUID", task.kbGuid);
        v.put("DOC_GUID", task.docGuid);
        v.put("DOC_TITLE", task.docTitle);
        v.put("CREATOR_GUID", task.creatorGuid);
        v.put("RECEIVER_GUID", task.receiverGuid);
        v.put("RECEIVER_ALIAS", task.receiverAlias);
        v.put("NEXT_REMIND_TIME", task.nextRemindTime);
        v.put("FINISH_TIME", task.finishTime);
        // A null status or repeat type is stored as Active or None, the same defaults readTask
        // falls back to.
        v.put("STATUS", (task.status == null ? WizRemindTask.TaskStatus.Active : task.status).name());
        v.put("REPEAT_TYPE", (task.repeatType == null ? WizRemindTask.RepeatType.None : task.repeatType).name());
        // REPLACE on ID: a task from the server overwrites the local copy.
        account().insertWithOnConflict("WIZ_REMIND_TASK", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveServerRemindTasks(List<WizRemindTask> tasks) {
        SQLiteDatabase db = account();
        db.beginTransaction();
        try {
            for (WizRemindTask task : tasks) {
                // One transaction for all tasks of the list.
                saveRemindTask(task);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void saveServerRemindRecord(WizRemindRecord record) {
        ContentValues v = new ContentValues();
        v.put("ID", record.id);
        v.put("TASK_ID", record.taskId);
        v.put("REMIND_TIME", record.remindTime);
        v.put("FINISH_TIME", record.finishTime);
        account().insertWithOnConflict("WIZ_REMIND_RECORD", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveServerRemindRecords(List<WizRemindRecord> records) {
        SQLiteDatabase db = account();
        db.beginTransaction();
        try {
            for (WizRemindRecord record : records) {
                saveServerRemindRecord(record);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void clearLocalRemindTasks() {
        account().delete("WIZ_REMIND_TASK", null, null);
    }

    public void clearLocalRemindRecords() {
        account().delete("WIZ_REMIND_RECORD", null, null);
    }

    /** The task and its records. */
    public void deleteRemindTask(WizRemindTask task) {
        // The records go first, then the task.
        account().delete("WIZ_REMIND_RECORD", "TASK_ID = ?", args(task.id));
        account().delete("WIZ_REMIND_TASK", "ID = ?", args(task.id));
    }

    public void deleteRemindRecordById(int id) {
        account().delete("WIZ_REMIND_RECORD", "ID = ?", args(id));
    }

    /** null when there is no such task. */
    public WizRemindTask getRemindTaskById(int id) {
        ArrayList<WizRemindTask> tasks = queryTasks("ID = ?", String.valueOf(id));
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    private static String todayStart(int daysFromToday) {
        // Midnight of today plus daysFromToday days; Calendar rolls over month and year ends.
        // Example: 0 gives today at 00:00:00, and 1 gives tomorrow at 00:00:00.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return dayStart(day.getTime());
    }

    /** The active tasks of the user due today. */
    public ArrayList<WizRemindTask> getAllTodayTasks(String userGuid) {
        // Today means from today's midnight up to, but not including, tomorrow's. The comparison
        // is on text, so NEXT_REMIND_TIME must use the same pattern.
        return queryTasks("STATUS = ? AND NEXT_REMIND_TIME >= ? AND NEXT_REMIND_TIME < ? AND " + involvesUser(""),
                WizRemindTask.TaskStatus.Active.name(), todayStart(0), todayStart(1), nn(userGuid),
                "%" + escapeLike(userGuid) + "%");
    }

    /** The active tasks of the user due after today. */
    public ArrayList<WizRemindTask> getAllLaterTasks(String userGuid) {
        // Later means from tomorrow's midnight on, with no upper bound.
        return queryTasks("STATUS = ? AND NEXT_REMIND_TIME >= ? AND " + involvesUser(""),
                WizRemindTask.TaskStatus.Active.name(), todayStart(1), nn(userGuid),
                "%" + escapeLike(userGuid) + "%");
    }

    public ArrayList<WizRemindRecord> getAllFinishRecords(String userGuid) {
        return queryRecords(recordStatus(WizRemindTask.TaskStatus.Finish) + " AND " + involvesUser("t."),
                nn(userGuid), "%" + escapeLike(userGuid) + "%");
    }

    public ArrayList<WizRemindRecord> getAllOverRecords(String userGuid) {
        return queryRecords(recordStatus(WizRemindTask.TaskStatus.Over) + " AND " + involvesUser("t."),
                nn(userGuid), "%" + escapeLike(userGuid) + "%");
    }

    /** The tasks of the kb with the status that the user created. */
    public ArrayList<WizRemindTask> getDocumentTaskByCreator(String kbGuid, String userGuid,
            WizRemindTask.TaskStatus status) {
        return queryTasks("KB_GUID = ? AND CREATOR_GUID = ? AND STATUS = ?", nn(kbGuid), nn(userGuid), status.name());
    }

    public ArrayList<WizRemindTask> getDocumentTaskByReceiver(String kbGuid, String userGuid,
            WizRemindTask.TaskStatus status) {
        return queryTasks("KB_GUID = ? AND RECEIVER_GUID LIKE ? ESCAPE '\\' AND STATUS = ?", nn(kbGuid),
                "%" + escapeLike(userGuid) + "%", status.name());
    }

    /** The finished or over records of the tasks of the kb that the user created. */
    public ArrayList<WizRemindRecord> getDocumentRecordByCreator(String kbGuid, String userGuid,
            WizRemindTask.TaskStatus status) {
        return queryRecords("t.KB_GUID = ? AND t.CREATOR_GUID = ? AND " + recordStatus(status), nn(kbGuid),
                nn(userGuid));
    }

    public ArrayList<WizRemindRecord> getDocumentRecordByReceiver(String kbGuid, String userGuid,
            WizRemindTask.TaskStatus status) {
        return queryRecords("t.KB_GUID = ? AND t.RECEIVER_GUID LIKE ? ESCAPE '\\' AND " + recordStatus(status),
                nn(kbGuid), "%" + escapeLike(userGuid) + "%");
    }

    //////////////////////////////////////////////////////////
    // group kbs whose new notes the dynamics page shows: kb guid -> the users followed ("all")

    public HashMap<String, ArrayList<String>> getAllDynamicsKbs() {
        HashMap<String, ArrayList<String>> result = new HashMap<>();
        Cursor c = account().rawQuery("SELECT KB_GUID, USERS FROM WIZ_DYNAMICS_KB", null);
        try {
            while (c.moveToNext()) {
                result.put(c.getString(0), WizMisc.string2ArrayList(nn(c.getString(1)), LIST_SEPARATOR));
            }
        } finally {
            c.close();
        }
        return result;
    }

    private void writeDynamicsKb(String kbGuid, List<String> users) {
        ContentValues v = new ContentValues();
        v.put("KB_GUID", kbGuid);
        // The users are joined with '*' into one column.
        v.put("USERS", WizMisc.stringArray2Strings(users, LIST_SEPARATOR));
        account().insertWithOnConflict("WIZ_DYNAMICS_KB", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Follows all users of the kb, unless it is followed already. */
    public void addDynamicsKb(String kbGuid) {
        // An existing entry, with whatever users were chosen, stays as it is; a new one follows
        // "all".
        if (!getAllDynamicsKbs().containsKey(kbGuid)) {
            ArrayList<String> users = new ArrayList<>();
            users.add("all");
            writeDynamicsKb(kbGuid, users);
        }
    }

    public void addDynamicsKbs(Map<String, ArrayList<String>> kbs) {
        for (Map.Entry<String, ArrayList<String>> kb : kbs.entrySet()) {
            // REPLACE per kb, without a transaction; kbs not in the map stay.
            writeDynamicsKb(kb.getKey(), kb.getValue());
        }
    }

    public void removeAllDynamicsKbs() {
        account().delete("WIZ_DYNAMICS_KB", null, null);
    }

    //////////////////////////////////////////////////////////
    // notes being edited (account data), so an edit left by a crash can be taken up again

    public void addEditGuid(String kbGuid, String docGuid) {
        ContentValues v = new ContentValues();
        v.put("DOC_GUID", docGuid);
        v.put("KB_GUID", nn(kbGuid));
        // One row per note; adding the note again only updates its kb.
        account().insertWithOnConflict("WIZ_EDITED", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void setEditGuid(WizKbDocGuid guid) {
        addEditGuid(guid.kbGuid, guid.docGuid);
    }

    public void deleteEditGuid(String docGuid) {
        account().delete("WIZ_EDITED", "DOC_GUID = ?", args(nn(docGuid)));
    }

    public boolean editGuidExist(String docGuid) {
        return queryLong(account(), "SELECT COUNT(*) FROM WIZ_EDITED WHERE DOC_GUID = ?", nn(docGuid)) > 0;
    }

    /** Each {docGuid, kbGuid}. */
    public ArrayList<String[]> getEditedGuids() {
        // Rows come in the order SQLite returns them; a NULL kb guid becomes "".
        return queryList(account(), "SELECT DOC_GUID, KB_GUID FROM WIZ_EDITED",
                null, c -> new String[]{c.getString(0), nn(c.getString(1))});
    }

    /** The count group folders the user saved notes into last, latest first. */
    public ArrayList<HistoryItem> getGroupLocationUsedHistory(int count) {
        // Latest DT_USED first. name in each item holds the folder's tag guid.
        return queryList(account(), "SELECT KB_GUID, TAG_GUID FROM WIZ_LOCATION_HISTORY ORDER BY DT_USED DESC"
                + " LIMIT ?",
                args(count), c -> new HistoryItem(c.getString(0), c.getString(1)));
    }

    //////////////////////////////////////////////////////////
    // the anonymous user's notes

    /**
     * Copies the notes, attachments, folders and tags of the anonymous (try without sign-up) user
     * into the personal kb of userId, as new local data to upload.
     */
    public static void copyAnonymousData(Context ctx, String userId) throws IOException {
        // Copying the anonymous user into itself does nothing.
        if (isAnonymousUserId(userId)) {
            return;
        }
        WizDatabase from = getDb(ctx, ANONYMOUS_USER_ID, null);
        WizDatabase to = getDb(ctx, userId, null);
        Context appCtx = from.mContext;
        // Only folders created here are copied; the folders of notes come along with the notes.
        for (String location : queryStrings(from.mDb, "SELECT LOCATION FROM WIZ_LOCATION")) {
            to.localCreateLocation(location);
        }
        ArrayList<WizTag> tags = from.queryTags(null);
        if (!tags.isEmpty()) {
            // saveLocalTags marks every tag as changed (1), so all of them are uploaded under the
            // account.
            to.saveLocalTags(tags);
        }
        for (WizDocument doc : from.getAllDocuments()) {
            File src = doc.getZiwFile(appCtx, ANONYMOUS_USER_ID);
            // Files are copied only when present, but rows are written either way, so a note with
            // no local file gets a row without data.
            if (src.exists()) {
                FileUtil.copyFile(src, doc.getZiwFile(appCtx, userId));
            }
            for (WizAttachment att : from.getDocumentAttachments(doc.guid)) {
                File attSrc = att.getZiwFile(appCtx, ANONYMOUS_USER_ID);
                if (attSrc.exists()) {
                    FileUtil.copyFile(attSrc, att.getZiwFile(appCtx, userId));
                }
                // Marked as new local data: changed here, not from the server, with no server
                // version.
                att.localChanged = 1;
                att.serverChanged = 0;
                att.version = 0;
                // Attachment rows go in before the note row, so their count update finds no note;
                // the note keeps the count read from the anonymous database.
                to.writeAttachment(att);
            }
            doc.owner = userId;
            doc.localChanged = 1;
            doc.serverChanged = 0;
            doc.version = 0;
            // Written directly, not through saveLocalDocument. TEXT is neither read nor passed, so
            // the search text is not carried over.
            to.writeDocument(doc, null);
        }
        // One refresh for the whole copy. The anonymous data itself stays where it was.
        to.notifyRefresh(WizDatabaseObjectType.DOCUMENT);
    }
}
