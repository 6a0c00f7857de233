package cn.lormeza.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.lormeza.sdk.api.WizObject.WizAvatar;
import cn.lormeza.sdk.api.WizStorageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Data shared by every account: the avatars of users, by user id. One SQLite file, global.db, in
 * the data directory of the current storage path.
 */
public class WizGlobalDatabase {
    private static WizGlobalDatabase sInstance;

    private final SQLiteDatabase mDb;

    private WizGlobalDatabase(Context ctx) {
        File file = new File(WizStorageManager.getDataDirectory(ctx), "global.db");
        mDb = SQLiteDatabase.openOrCreateDatabase(file, null);
        mDb.execSQL("CREATE TABLE IF NOT EXISTS WIZ_AVATAR (USER_ID TEXT PRIMARY KEY, BITMAP BLOB, DT_MODIFIED INTEGER)");
    }

    public static synchronized WizGlobalDatabase getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new WizGlobalDatabase(ctx.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Closes the database; the next getInstance opens it again, on the storage path set by then.
     */
    public static synchronized void reset() {
        if (sInstance != null) {
            sInstance.mDb.close();
            sInstance = null;
        }
    }

    /** Null when the user has no stored avatar. */
    public synchronized WizAvatar getAvatarByUserId(String userId) {
        Cursor cursor = mDb.rawQuery("SELECT BITMAP FROM WIZ_AVATAR WHERE USER_ID = ?", new String[]{userId});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            byte[] data = cursor.getBlob(0);
            Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) {
                return null;
            }
            WizAvatar avatar = new WizAvatar();
            avatar.userId = userId;
            avatar.bitmap = bitmap;
            return avatar;
        } finally {
            cursor.close();
        }
    }

    /** When the user's avatar was stored, in milliseconds; 0 when there is none. */
    public synchronized long getAvatarModified(String userId) {
        Cursor cursor = mDb.rawQuery("SELECT DT_MODIFIED FROM WIZ_AVATAR WHERE USER_ID = ?", new String[]{userId});
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public synchronized void saveAvatar(String userId, Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        ContentValues values = new ContentValues();
        values.put("USER_ID", userId);
        values.put("BITMAP", out.toByteArray());
        values.put("DT_MODIFIED", System.currentTimeMillis());
        mDb.insertWithOnConflict("WIZ_AVATAR", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void deleteAvatar(String userId) {
        mDb.delete("WIZ_AVATAR", "USER_ID = ?", new String[]{userId});
    }
}
