package cn.lormeza.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import cn.lormeza.sdk.api.WizDocumentAbstractCache;
import cn.lormeza.sdk.api.WizObject.WizAbstract;
import cn.lormeza.sdk.api.WizStorageManager;
import cn.lormeza.sdk.util.HTMLUtil;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The abstracts of notes (a plain-text start and a thumbnail of the first image) that the note
 * lists show. One SQLite file per user, WizStorageManager.getAbstractDatabaseFile.
 */
public class WizAbstractDatabase {
    /**
     * ZIW_MODIFIED is the modification time of the note file the abstract was made from, so a
     * changed file can be told apart. It is -1 for an abstract that the co-editor supplied.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS WIZ_ABSTRACT ("
            + "DOCUMENT_GUID TEXT PRIMARY KEY, ABSTRACT_TEXT TEXT, ABSTRACT_IMAGE BLOB, ZIW_MODIFIED INTEGER)";

    public static final long COLLABORATION_ZIW_MODIFIED = -1;

    private static final Map<String, WizAbstractDatabase> sDatabases = new HashMap<>();

    private final SQLiteDatabase mDb;

    private WizAbstractDatabase(Context ctx, String userId) {
        mDb = SQLiteDatabase.openOrCreateDatabase(WizStorageManager.getAbstractDatabaseFile(ctx, userId), null);
        mDb.execSQL(CREATE_TABLE);
    }

    public static synchronized WizAbstractDatabase getDb(Context ctx, String userId) {
        String key = userId == null ? "" : userId.toLowerCase(Locale.ENGLISH);
        WizAbstractDatabase db = sDatabases.get(key);
        if (db == null) {
            db = new WizAbstractDatabase(ctx.getApplicationContext(), userId);
            sDatabases.put(key, db);
        }
        return db;
    }

    /**
     * Closes every open database; they are opened again, on the storage path set by then, when
     * next used.
     */
    public static synchronized void reset() {
        for (WizAbstractDatabase db : sDatabases.values()) {
            db.mDb.close();
        }
        sDatabases.clear();
    }

    public static void deleteAbstract(Context ctx, String userId, String documentGuid) {
        getDb(ctx, userId).deleteAbstract(documentGuid);
        WizDocumentAbstractCache.removeAbstractFromCache(userId, documentGuid);
    }

    /**
     * Stores the abstract text that the co-editor reports for a note; it stays until the note's
     * abstract is deleted or made again.
     */
    public static void setCollaborationAbstract(Context ctx, String userId, String documentGuid, String text) {
        WizAbstract abs = new WizAbstract();
        abs.documentGuid = documentGuid;
        abs.abstractText = text;
        getDb(ctx, userId).saveAbstract(abs, COLLABORATION_ZIW_MODIFIED);
        WizDocumentAbstractCache.removeAbstractFromCache(userId, documentGuid);
    }

    /**
     * The stored abstract if it was made from a note file modified at ziwModified, or came from
     * the co-editor; else null.
     */
    public synchronized WizAbstract getAbstract(String documentGuid, long ziwModified) {
        Cursor cursor = mDb.rawQuery("SELECT ABSTRACT_TEXT, ABSTRACT_IMAGE, ZIW_MODIFIED FROM WIZ_ABSTRACT WHERE DOCUMENT_GUID = ?",
                new String[]{documentGuid});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            long modified = cursor.getLong(2);
            if (modified != ziwModified && modified != COLLABORATION_ZIW_MODIFIED) {
                return null;
            }
            WizAbstract abs = new WizAbstract();
            abs.documentGuid = documentGuid;
            abs.abstractText = cursor.getString(0);
            byte[] image = cursor.getBlob(1);
            if (image != null) {
                abs.abstractImage = BitmapFactory.decodeByteArray(image, 0, image.length);
            }
            return abs;
        } finally {
            cursor.close();
        }
    }

    public synchronized void saveAbstract(WizAbstract abs, long ziwModified) {
        ContentValues values = new ContentValues();
        values.put("DOCUMENT_GUID", abs.documentGuid);
        values.put("ABSTRACT_TEXT", abs.abstractText);
        if (abs.abstractImage != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            abs.abstractImage.compress(Bitmap.CompressFormat.PNG, 100, out);
            values.put("ABSTRACT_IMAGE", out.toByteArray());
        } else {
            values.putNull("ABSTRACT_IMAGE");
        }
        values.put("ZIW_MODIFIED", ziwModified);
        mDb.insertWithOnConflict("WIZ_ABSTRACT", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void deleteAbstract(String documentGuid) {
        mDb.delete("WIZ_ABSTRACT", "DOCUMENT_GUID = ?", new String[]{documentGuid});
    }

    ////////////////////////////////////////////////////////////

    private static final Pattern BLOCK_END = Pattern.compile("(?i)<br\\s*/?>|</(p|div|li|tr|td|h[1-6]|pre|blockquote)\\s*>");
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");
    private static final Pattern SPACES = Pattern.compile("[\\s\\u00a0\\u3000]+");

    /**
     * The visible text of the body: tags, scripts and styles taken out, entities decoded and runs
     * of white space made one space. At most maxLength characters; a maxLength of 0 or less does
     * not cut.
     */
    public static String getPlainTextFromHtml(String html, int maxLength) {
        if (TextUtils.isEmpty(html)) {
            return "";
        }
        String body = HTMLUtil.getBodyContent(html);
        body = BLOCK_END.matcher(body).replaceAll(" ");
        String text = decodeEntities(HTMLUtil.delAllTag(body));
        text = SPACES.matcher(text).replaceAll(" ").trim();
        if (maxLength > 0 && text.length() > maxLength) {
            text = text.substring(0, maxLength);
        }
        return text;
    }

    private static String decodeEntities(String text) {
        Matcher m = ENTITY.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String value;
            try {
                if (name.startsWith("#x") || name.startsWith("#X")) {
                    value = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
                } else if (name.startsWith("#")) {
                    value = new String(Character.toChars(Integer.parseInt(name.substring(1))));
                } else {
                    value = namedEntity(name);
                }
            } catch (IllegalArgumentException e) {
                value = null;
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String namedEntity(String name) {
        switch (name) {
            case "amp":
                return "&";
            case "lt":
                return "<";
            case "gt":
                return ">";
            case "quot":
                return "\"";
            case "apos":
                return "'";
            case "nbsp":
                return " ";
            default:
                return null;
        }
    }
}
