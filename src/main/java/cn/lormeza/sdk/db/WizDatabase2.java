/*
 * Keeps one opened SQLite database per account and knowledge base, shared across callers through a
 * static map. getPersonalDatabase and getKbDatabase delegate to the subclasses' getDatabase
 * methods. Under one shared lock, each of these looks up a lower-cased key; on a miss it
 * constructs an instance, opens it, and caches it only when opening produced a connection. Both
 * kinds keep their file under the account path from WizAccountSettings: index.db when the kb guid
 * is empty, otherwise the guid followed by .db.
 */
package cn.lormeza.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.FileUtil;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 数据库基类
 */
public class WizDatabase2 {
    /**
     * 普通数据库
     */
    public static class WizKbDatabase extends WizBaseDatabase {
        /**
         *
         * @return 获取数据库
         */
        static WizKbDatabase getDatabase(Context context, String userId, String kbguid) {
            synchronized (mLock) {
                // A null kbguid is treated as empty, which maps the file to index.db and the key
                // to a form such as kb/user1/.
                if (kbguid == null)
                    kbguid = "";
                String key = "kb/" + userId + "/" + kbguid;
                // Keys are lower-cased, so user ids and kb guids differing only in case share one
                // instance. For example, user "User1" and kb "ABC" give "kb/user1/abc".
                key = key.toLowerCase();
                WizKbDatabase db = (WizKbDatabase) mDatabaseMap.get(key);
                // A cache hit returns the shared instance without opening it again.
                if (db != null)
                    return db;
                db = new WizKbDatabase(context, userId, kbguid);
                // The database is opened before it is cached, so every cached instance has been
                // opened successfully.
                db.open();
                if (((WizBaseDatabase) db).mDB != null)
                    mDatabaseMap.put(key, db);
                // When opening failed, the uncached instance is still returned without a
                // connection, and the next call tries again.
                return db;
            }

        }

        private WizKbDatabase(Context context, String userId, String kbguid) {
            super(context, userId, kbguid);
        }
    }

    public static class WizPersonalDatabase extends WizBaseDatabase {
        /**
         * @param context 上下文
         * @return 获取数据库
         */
        static WizPersonalDatabase getDatabase(Context context, String userId) {
            synchronized (mLock) {
                // Personal keys have no kb prefix; for example, user User1 gives /user1/, which
                // cannot collide with kb keys such as kb/user1/.
                String key = "/" + userId + "/";
                key = key.toLowerCase();
                WizPersonalDatabase db = (WizPersonalDatabase) mDatabaseMap.get(key);
                if (db != null)
                    return db;
                // The empty kb guid selects index.db as the file.
                db = new WizPersonalDatabase(context, userId, "");
                db.open();
                if (((WizBaseDatabase) db).mDB != null)
                    mDatabaseMap.put(key, db);
                return db;
            }

        }

        private WizPersonalDatabase(Context context, String userId, String kbguid) {
            super(context, userId, kbguid);
        }
    }

    public static class WizBaseDatabase {
        private final static String ANONYMOUS_USER_ID = "anonymous@notes.example";
        /**
         * One lock serves both subclasses, so the lookup and the insert into the shared map happen
         * as a single step and one key is never opened twice into the cache.
         */
        final static Object mLock = new Object();
        /**
         * Keyed by the lower-cased strings built in getDatabase; personal and kb entries share
         * this one map.
         */
        static ConcurrentHashMap<String, WizBaseDatabase> mDatabaseMap = new ConcurrentHashMap<String, WizBaseDatabase>();
        private String mDbFile;
        private SQLiteDatabase mDB;
        private String mUserId;
        private String mKbGuid;
        private Context mContext;

        public static WizPersonalDatabase getPersonalDatabase(Context context, String userId) {
            return WizPersonalDatabase.getDatabase(context, userId);
        }

        public static WizKbDatabase getKbDatabase(Context context, String userId, String kbGuid) {
            return WizKbDatabase.getDatabase(context, userId, kbGuid);
        }

        /**
         * The account path goes through FileUtil.pathAddBackslash before the name is appended; an
         * empty or null kbGuid gives index.db, while a kb guid of abc gives abc.db.
         */
        private String getDbFileName(Context context, String userId, String kbGuid) {
            String file = WizAccountSettings.getRamAccountPath(context, userId);
            file = FileUtil.pathAddBackslash(file);
            if (TextUtils.isEmpty(kbGuid))
                return file + "index.db";
            return file + kbGuid + ".db";
        }

        /**
         * Only computes the file path; no database is opened until open() is called.
         */
        private WizBaseDatabase(Context context, String userId, String kId) {
            mContext = context;
            mUserId = userId;
            mDbFile = getDbFileName(context, userId, kId);
        }

        protected void open() {
            // Does nothing if already open. openOrCreateDatabase creates the file when it is
            // absent; any exception is printed and mDB stays null, which getDatabase checks before
            // caching.
            if (mDB == null) {
                try {
                    mDB = SQLiteDatabase.openOrCreateDatabase(mDbFile, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
