/*
 * Plain data types that the sdk passes between its local databases, server calls and screens, held
 * as nested static classes and enums of one holder class. Notes and attachments map a guid to a
 * ziw file and to cache folders for editing and viewing, and compare file timestamps to decide
 * whether data must be downloaded, decrypted or unzipped before it is shown. Several types write
 * themselves to a Parcel in a fixed field order, or to JSON objects for upload. Knowledge bases,
 * messages, reminders and templates turn stored codes into display text, many of them through
 * WizSDK.getApplicationContext. Certificates generate RSA key pairs and check a password by a
 * round trip through the key.
 */
package cn.lormeza.sdk.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import cn.lormeza.sdk.R;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.Encryption.WizCertAESUtil;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.TimeUtil;
import cn.lormeza.sdk.util.WizMisc;
import cn.lormeza.sdk.util.WizTemplateUtil;
import cn.lormeza.sdk.util.ZiwUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data model shared by the databases, the servers and the screens. The JSON keys are the
 * server's, as util.JsonUtil reads them.
 */
public class WizObject {

    /**
     * Minute-precision pattern for reminder and task times in lists; WizTask, WizRecord and
     * WizRemindTask all use it, so their times are formatted alike.
     */
    private static final String DISPLAY_TIME_PATTERN = "yyyy-MM-dd HH:mm";

    /** SQL date text ("yyyy-MM-dd HH:mm:ss") to epoch milliseconds; empty text gives 0. */
    private static long sqlTimeToMillis(String sqlTime) {
        // Used for the created and modified times sent in upload JSON and for counting trial days;
        // a missing date becomes 0, the epoch, rather than an error.
        return TextUtils.isEmpty(sqlTime) ? 0 : TimeUtil.getDateFromSqlDateTimeString(sqlTime).getTime();
    }

    /**
     * Reads the signed-in user id from account settings, for methods that have a Context but no
     * user id and still need to find a ziw file or open the personal database.
     */
    private static String getCurrentUserId(Context ctx) {
        return WizAccountSettings.getUserId(ctx);
    }

    /**
     * version is carried through every copy of an object: the WizDocument parcel and copy
     * constructor, and WizParam's JSON in both directions.
     */
    public static class WizObjectBase {
        public long version;
    }

    /**
     * A document or attachment whose data is one ziw file, "<guid>.ziw" in the account's folder
     * for that guid (WizStorageManager.getZiwDirectory).
     */
    public static class WizZiwFileObjectBase extends WizObjectBase {
        /**
         * The guid picks both the folder (through getZiwDirectory) and the file name, so a ziw
         * file's path depends only on the guid and the user id.
         */
        public String guid;

        public File getZiwFile(Context ctx, String userId) {
            return new File(WizStorageManager.getZiwDirectory(ctx, userId, guid), guid + ".ziw");
        }

        /** The older name of the ziw file. */
        public File getZipFile(Context ctx, String userId) {
            // Delegates, so both names always resolve to the same file; changing getZiwFile
            // changes both.
            return getZiwFile(ctx, userId);
        }

        public String getZipFileName(Context ctx, String userId) {
            return getZipFile(ctx, userId).getAbsolutePath();
        }
    }

    /**
     * The steps a note or attachment needs before it can be shown, in the order they apply;
     * getDocumentStatus and getAttachmentStatus return the first step still needed.
     */
    public enum WizDataStatus {
        DOWNLOADDATA, DECRYPTIONDATA, UNZIPDATA, VIEWDATA
    }

    /**
     * A note. localChanged: 0 unchanged, 1 data (content) changed, 2 only its info changed.
     * tagGUIDs is a '*'-separated guid list (in a group kb it holds the folder tag); location is a
     * "/A/B/" path.
     */
    public static class WizDocument extends WizZiwFileObjectBase implements Parcelable, Cloneable {
        /** Kinds of notes that can not be edited in place here. */
        public enum EditType {
            EDITABLE, UNEDITABLE_ENCRYPTED_DOCUMENT, UNEDITABLE_GRID_DIARY, UNEDITABLE_TO_DO_LIST_PC_ONLY,
            UNEDITABLE_OFFICE
        }

        /**
         * A bit mask inside the decimal DOCUMENT_FLAGS value; stick and unStick change only this
         * bit and keep the other bits as they are.
         */
        private static final long FLAG_STICK = 1;
        /**
         * Compared with TextUtils.equals, so a type must match these texts exactly, case included.
         */
        private static final String TYPE_COLLABORATION = "collaboration";
        private static final String TYPE_GRID_DIARY = "griddiary";
        private static final String TYPE_TODO_LIST = "todolist";
        /**
         * Matched as suffixes of the lowercased fileType, so ".DOCX" and "report.docx" both count
         * as office files.
         */
        private static final String[] OFFICE_FILE_TYPES = {".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx"};

        public String title;
        public String location;
        public String url;
        public String tagGUIDs;
        public String type;
        public String fileType;
        public String owner;
        public String dateCreated;
        public String dateModified;
        public String dateLastRead;
        public String dataMd5;
        public String keywords;
        public String gpsAddress;
        public String gpsCountry;
        public String gpsDescription;
        /** The document's flags (the "DOCUMENT_FLAGS" param) as decimal text; bit 1 = stuck on top. */
        public String DOCUMENT_FLAGS;
        public int attachmentCount;
        public int readCount;
        public int localChanged;
        public int serverChanged;
        public double gpsLatitude;
        public double gpsLongtitude;
        public double gpsAltitude;
        public double gpsDop;
        public double readProgressX;
        public double readProgressY;
        public boolean encrypted;

        public WizDocument() {
        }

        /**
         * Copies every field one by one; WizDocumentWithKb uses it to wrap an existing note. A new
         * field must also be added here, to the Parcel constructor and to writeToParcel, or it is
         * lost when a note is copied or sent.
         */
        protected WizDocument(WizDocument d) {
            guid = d.guid;
            version = d.version;
            title = d.title;
            location = d.location;
            url = d.url;
            tagGUIDs = d.tagGUIDs;
            type = d.type;
            fileType = d.fileType;
            owner = d.owner;
            dateCreated = d.dateCreated;
            dateModified = d.dateModified;
            dateLastRead = d.dateLastRead;
            dataMd5 = d.dataMd5;
            keywords = d.keywords;
            gpsAddress = d.gpsAddress;
            gpsCountry = d.gpsCountry;
            gpsDescription = d.gpsDescription;
            DOCUMENT_FLAGS = d.DOCUMENT_FLAGS;
            attachmentCount = d.attachmentCount;
            readCount = d.readCount;
            localChanged = d.localChanged;
            serverChanged = d.serverChanged;
            gpsLatitude = d.gpsLatitude;
            gpsLongtitude = d.gpsLongtitude;
            gpsAltitude = d.gpsAltitude;
            gpsDop = d.gpsDop;
            readProgressX = d.readProgressX;
            readProgressY = d.readProgressY;
            encrypted = d.encrypted;
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them; a Parcel has no field
         * names, so a read out of order or a missing read shifts every later value. encrypted
         * travels as an int, nonzero for true.
         */
        protected WizDocument(Parcel in) {
            guid = in.readString();
            version = in.readLong();
            title = in.readString();
            location = in.readString();
            url = in.readString();
            tagGUIDs = in.readString();
            type = in.readString();
            fileType = in.readString();
            owner = in.readString();
            dateCreated = in.readString();
            dateModified = in.readString();
            dateLastRead = in.readString();
            dataMd5 = in.readString();
            keywords = in.readString();
            gpsAddress = in.readString();
            gpsCountry = in.readString();
            gpsDescription = in.readString();
            DOCUMENT_FLAGS = in.readString();
            attachmentCount = in.readInt();
            readCount = in.readInt();
            localChanged = in.readInt();
            serverChanged = in.readInt();
            gpsLatitude = in.readDouble();
            gpsLongtitude = in.readDouble();
            gpsAltitude = in.readDouble();
            gpsDop = in.readDouble();
            readProgressX = in.readDouble();
            readProgressY = in.readDouble();
            encrypted = in.readInt() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // This order is the format that the Parcel constructor reads back; keep the two lists
            // in step.
            dest.writeString(guid);
            dest.writeLong(version);
            dest.writeString(title);
            dest.writeString(location);
            dest.writeString(url);
            dest.writeString(tagGUIDs);
            dest.writeString(type);
            dest.writeString(fileType);
            dest.writeString(owner);
            dest.writeString(dateCreated);
            dest.writeString(dateModified);
            dest.writeString(dateLastRead);
            dest.writeString(dataMd5);
            dest.writeString(keywords);
            dest.writeString(gpsAddress);
            dest.writeString(gpsCountry);
            dest.writeString(gpsDescription);
            dest.writeString(DOCUMENT_FLAGS);
            dest.writeInt(attachmentCount);
            dest.writeInt(readCount);
            dest.writeInt(localChanged);
            dest.writeInt(serverChanged);
            dest.writeDouble(gpsLatitude);
            dest.writeDouble(gpsLongtitude);
            dest.writeDouble(gpsAltitude);
            dest.writeDouble(gpsDop);
            dest.writeDouble(readProgressX);
            dest.writeDouble(readProgressY);
            dest.writeInt(encrypted ? 1 : 0);
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so there are no special contents to report.
            return 0;
        }

        /**
         * Android looks up this static field by name to rebuild a WizDocument from a Parcel, for
         * example from an Intent extra.
         */
        public static final Parcelable.Creator<WizDocument> CREATOR = new Parcelable.Creator<WizDocument>() {
            @Override
            public WizDocument createFromParcel(Parcel source) {
                return new WizDocument(source);
            }

            @Override
            public WizDocument[] newArray(int size) {
                return new WizDocument[size];
            }
        };

        @Override
        public WizDocument clone() {
            // super.clone copies the fields shallowly; every field is a primitive or an immutable
            // String, so the copy can be changed without touching the original. Cloneable is
            // implemented, so the catch exists only because the checked exception must be handled.
            try {
                return (WizDocument) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        /**
         * Parses DOCUMENT_FLAGS as a decimal long after trimming: " 3 " gives 3. Null, empty or
         * non-numeric text counts as 0, so a bad value reads as "no flags" and the next stick or
         * unStick overwrites it.
         */
        private long getFlags() {
            try {
                return TextUtils.isEmpty(DOCUMENT_FLAGS) ? 0 : Long.parseLong(DOCUMENT_FLAGS.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public boolean isStickied() {
            // Flags "3" give 3 & 1 = 1, stuck; flags "2" give 2 & 1 = 0, not stuck.
            return (getFlags() & FLAG_STICK) != 0;
        }

        public void stick() {
            // Sets bit 1 and keeps the rest: "2" becomes "3", and an unparsable value becomes "1".
            // Only this object changes; writing it back to the database or server is left to the
            // caller.
            DOCUMENT_FLAGS = String.valueOf(getFlags() | FLAG_STICK);
        }

        public void unStick() {
            // Clears bit 1 only: "3" becomes "2" and "0" stays "0"; a null DOCUMENT_FLAGS becomes
            // "0" instead of staying null.
            DOCUMENT_FLAGS = String.valueOf(getFlags() & ~FLAG_STICK);
        }

        public boolean isCollaboration() {
            // A null type is not a collaboration note, since TextUtils.equals treats null and text
            // as unequal.
            return TextUtils.equals(type, TYPE_COLLABORATION);
        }

        /** From the ziw file's header when the file is here, else from the encrypted field. */
        public boolean isEncrypted(Context ctx, String userId) {
            File ziw = getZiwFile(ctx, userId);
            // When the ziw file exists its header decides and the encrypted field is ignored;
            // before the download the field is all there is to go on. This reads the file from
            // disk.
            return ziw.exists() ? ZiwUtil.isEncryptedZiwWithoutException(ziw) : encrypted;
        }

        private boolean isOfficeFile() {
            if (TextUtils.isEmpty(fileType)) {
                return false;
            }
            // Lowercasing with Locale.US avoids language-specific case rules, so an upper-case
            // extension still matches on every device language.
            String ext = fileType.toLowerCase(Locale.US);
            for (String office : OFFICE_FILE_TYPES) {
                if (ext.endsWith(office)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The checks run in a fixed order and the first match wins: an encrypted grid diary is
         * reported as UNEDITABLE_ENCRYPTED_DOCUMENT, not UNEDITABLE_GRID_DIARY. The first check
         * may read the ziw header from disk.
         */
        public EditType getDocumentEditType(Context ctx, String userId) {
            if (isEncrypted(ctx, userId)) {
                return EditType.UNEDITABLE_ENCRYPTED_DOCUMENT;
            }
            if (TextUtils.equals(type, TYPE_GRID_DIARY)) {
                return EditType.UNEDITABLE_GRID_DIARY;
            }
            if (TextUtils.equals(type, TYPE_TODO_LIST)) {
                return EditType.UNEDITABLE_TO_DO_LIST_PC_ONLY;
            }
            if (isOfficeFile()) {
                return EditType.UNEDITABLE_OFFICE;
            }
            return EditType.EDITABLE;
        }

        /** Encrypted notes count as editable: they are edited once decrypted. */
        public boolean canEdit(Context ctx, String userId) {
            EditType editType = getDocumentEditType(ctx, userId);
            // canEdit is therefore false only for grid diary, to-do list and office notes.
            return editType == EditType.EDITABLE || editType == EditType.UNEDITABLE_ENCRYPTED_DOCUMENT;
        }

        /** The folder path in a personal kb; in a group kb the full path of the first (folder) tag. */
        public String getLocationString(WizDatabase db) {
            if (db.isPersonalKb()) {
                return location;
            }
            // The kb guid is the fallback tag guid when the note has no tags; if the database
            // knows no tag with it, the result falls to "/".
            String tagGuid = db.getKbGuid();
            if (!TextUtils.isEmpty(tagGUIDs)) {
                // Only the first '*'-separated guid is used: tags "g1*g2" look up g1 and ignore
                // g2.
                tagGuid = WizMisc.string2ArrayList(tagGUIDs, '*').get(0);
            }
            WizTag tag = db.getTagByGuid(tagGuid);
            // A missing tag gives the root "/" rather than null, so callers can always show a
            // path.
            return tag == null ? "/" : tag.getFullPath(db);
        }

        //////////////////////////////////////////////////////////
        // editing: <files>/note_edit/<guid>/index.html and index_files/

        private File getEditDir(Context ctx) {
            // The path depends only on the context and the note guid; no user id goes into it.
            return new File(WizStorageManager.getEditRootDir(ctx), guid);
        }

        /**
         * Creates the folder on every call, so callers can write into the returned path at once.
         */
        public String getEditNotePath(Context ctx) {
            File dir = getEditDir(ctx);
            FileUtil.mkdirsSafely(dir);
            return dir.getAbsolutePath();
        }

        public String getEditNoteFileName(Context ctx) {
            // Creates the note's edit folder as a side effect, but not index.html itself.
            return new File(getEditNotePath(ctx), "index.html").getAbsolutePath();
        }

        /** The index_files folder, with a trailing separator. */
        public String getEditNoteIndexFilePath(Context ctx) {
            return getEditNoteIndexFilePath(ctx, true);
        }

        /**
         * With create false the index_files folder is not made, but getEditNotePath still creates
         * the note folder. The trailing separator lets callers append a file name directly.
         */
        public String getEditNoteIndexFilePath(Context ctx, boolean create) {
            File dir = new File(getEditNotePath(ctx), "index_files");
            if (create) {
                FileUtil.mkdirsSafely(dir);
            }
            return FileUtil.pathAddBackslash(dir.getAbsolutePath());
        }

        public void deleteEditCacheFiles(Context ctx) {
            // Removes the whole edit folder, index.html and index_files included; the ziw file and
            // the reading folder are left alone.
            FileUtil.deleteFileOrDirectoryQuietly(getEditDir(ctx));
        }

        //////////////////////////////////////////////////////////
        // reading: <files>/note_view/<guid>/index.html and index_files/

        public static String getNotePath(Context ctx, String docGuid, boolean create) {
            // Static so callers holding only a guid can find the reading folder; like the edit
            // folder, the path carries no user id.
            File dir = new File(new File(ctx.getFilesDir(), "note_view"), docGuid);
            if (create) {
                FileUtil.mkdirsSafely(dir);
            }
            return dir.getAbsolutePath();
        }

        public String getNotePath(Context ctx) {
            // The usual form creates the folder, so files can be written there at once.
            return getNotePath(ctx, true);
        }

        public String getNotePath(Context ctx, boolean create) {
            return getNotePath(ctx, guid, create);
        }

        public String getNoteFileName(Context ctx) {
            // Goes through getNotePath(ctx), which creates the folder; so getDocumentStatus also
            // creates the reading folder even when it only checks.
            return new File(getNotePath(ctx), "index.html").getAbsolutePath();
        }

        public String getViewNoteIndexFilePath(Context ctx) {
            // Creates both the note folder and index_files before returning the path.
            File dir = new File(getNotePath(ctx), "index_files");
            FileUtil.mkdirsSafely(dir);
            return FileUtil.pathAddBackslash(dir.getAbsolutePath());
        }

        /**
         * From the files only (newer data on the server is checked apart): DOWNLOADDATA without a
         * ziw file; DECRYPTIONDATA / UNZIPDATA while the reading folder is missing or older than
         * the ziw file; else VIEWDATA.
         */
        public WizDataStatus getDocumentStatus(Context ctx, String userId) {
            File ziw = getZiwFile(ctx, userId);
            if (!ziw.exists()) {
                return WizDataStatus.DOWNLOADDATA;
            }
            // A ziw file written after the last unpack, such as a newer download, makes index.html
            // stale: ziw time 1000 with index time 900 means unpack again; index time 1000 or
            // later means VIEWDATA. Equal times count as current.
            File index = new File(getNoteFileName(ctx));
            if (!index.exists() || index.lastModified() < ziw.lastModified()) {
                // The ziw header, not the encrypted field, chooses between decrypting first and a
                // plain unzip.
                return ZiwUtil.isEncryptedZiwWithoutException(ziw) ? WizDataStatus.DECRYPTIONDATA
                        : WizDataStatus.UNZIPDATA;
            }
            return WizDataStatus.VIEWDATA;
        }

        /** The password does not change the status; decrypting uses it later. */
        public WizDataStatus getDocumentStatus(Context ctx, String userId, String certPassword) {
            return getDocumentStatus(ctx, userId);
        }

        /**
         * A file attached to a collaboration note, by name and size, in a folder beside the note's
         * ziw file; a file of another size is another file.
         */
        public File getCoAttFile(Context ctx, String userId, String name, double size) {
            // A folder "<guid>_co" beside the ziw file, with a subfolder named by the whole size:
            // 2048.7 gives "2048", since the cast drops the fraction. Both folders are created;
            // the file itself is not.
            File dir = new File(WizStorageManager.getZiwDirectory(ctx, userId, guid), guid + "_co");
            File sizeDir = new File(dir, String.valueOf((long) size));
            FileUtil.mkdirsSafely(sizeDir);
            return new File(sizeDir, name);
        }

        /** The info the server takes when a note is uploaded; resources lists its files. */
        public JSONObject toJson(String kbGuid, String userGuid, List<WizDocumentResource> resources)
                throws JSONException {
            // With Android's JSONObject, put with a null value removes the key, so null fields are
            // left out of the JSON rather than sent as null.
            JSONObject json = new JSONObject();
            json.put("kbGuid", kbGuid);
            json.put("docGuid", guid);
            json.put("title", title);
            json.put("category", location);
            json.put("owner", owner);
            json.put("url", url);
            json.put("tags", tagGUIDs);
            json.put("type", type);
            json.put("fileType", fileType);
            // Dates go as epoch milliseconds through sqlTimeToMillis; an empty date is sent as 0.
            json.put("created", sqlTimeToMillis(dateCreated));
            json.put("dataModified", sqlTimeToMillis(dateModified));
            json.put("dataMd5", dataMd5);
            json.put("keywords", keywords);
            json.put("attachmentCount", attachmentCount);
            // protected comes from the encrypted field, not from the ziw header that isEncrypted
            // would read.
            json.put("protected", encrypted ? 1 : 0);
            // The userGuid key is present only when a guid is given.
            if (userGuid != null) {
                json.put("userGuid", userGuid);
            }
            // A null list leaves out the "resources" key; an empty list sends an empty array. Each
            // entry carries a file's name and size only.
            if (resources != null) {
                JSONArray array = new JSONArray();
                for (WizDocumentResource resource : resources) {
                    JSONObject each = new JSONObject();
                    each.put("name", resource.name);
                    each.put("size", resource.size);
                    array.put(each);
                }
                json.put("resources", array);
            }
            return json;
        }
    }

    /** A note with the kb it belongs to, for lists that mix kbs. */
    public static class WizDocumentWithKb extends WizDocument {
        /**
         * The kb this note came from; both constructors leave it null, so the caller fills it in.
         */
        public String kbGuid;

        public WizDocumentWithKb() {
        }

        public WizDocumentWithKb(WizDocument document) {
            super(document);
        }
    }

    /** A file of a note that is uploaded with it. */
    public static class WizDocumentResource {
        public String name;
        public long size;

        /**
         * A null array, such as File.listFiles gives for a missing folder, yields an empty list.
         * Sizes come from File.length, which is 0 for a missing file.
         */
        public static ArrayList<WizDocumentResource> filesToResources(File[] files) {
            ArrayList<WizDocumentResource> resources = new ArrayList<>();
            if (files != null) {
                for (File file : files) {
                    WizDocumentResource resource = new WizDocumentResource();
                    resource.name = file.getName();
                    resource.size = file.length();
                    resources.add(resource);
                }
            }
            return resources;
        }
    }

    /**
     * An attachment of the note docGuid; its data is its own ziw file, found by the attachment's
     * own guid.
     */
    public static class WizAttachment extends WizZiwFileObjectBase implements Parcelable, Cloneable {
        public String docGuid;
        public String name;
        public String description;
        public String dataMd5;
        public String dateModified;
        public int localChanged;
        public int serverChanged;

        public WizAttachment() {
        }

        /**
         * Reads in the order writeToParcel writes; a change to either must be made to both.
         */
        protected WizAttachment(Parcel in) {
            guid = in.readString();
            version = in.readLong();
            docGuid = in.readString();
            name = in.readString();
            description = in.readString();
            dataMd5 = in.readString();
            dateModified = in.readString();
            localChanged = in.readInt();
            serverChanged = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(guid);
            dest.writeLong(version);
            dest.writeString(docGuid);
            dest.writeString(name);
            dest.writeString(description);
            dest.writeString(dataMd5);
            dest.writeString(dateModified);
            dest.writeInt(localChanged);
            dest.writeInt(serverChanged);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<WizAttachment> CREATOR = new Parcelable.Creator<WizAttachment>() {
            @Override
            public WizAttachment createFromParcel(Parcel source) {
                return new WizAttachment(source);
            }

            @Override
            public WizAttachment[] newArray(int size) {
                return new WizAttachment[size];
            }
        };

        /** The same attachment (guid), so a viewer keeps one entry per attachment however it is loaded. */
        @Override
        public boolean equals(Object o) {
            // Two attachments with null guids are equal, since TextUtils.equals treats two nulls
            // as equal.
            return o instanceof WizAttachment && TextUtils.equals(guid, ((WizAttachment) o).guid);
        }

        @Override
        public int hashCode() {
            // Agrees with equals: the same guid gives the same hash, and every null-guid
            // attachment hashes to 0.
            return guid == null ? 0 : guid.hashCode();
        }

        @Override
        public WizAttachment clone() {
            try {
                return (WizAttachment) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        /** A new, locally changed attachment of the note for the given file. */
        public static WizAttachment generateByFile(File file, String docGuid) throws IOException {
            WizAttachment attachment = new WizAttachment();
            // A new guid each call, so adding the same file twice gives two attachments.
            attachment.guid = WizMisc.genGUID();
            attachment.docGuid = docGuid;
            attachment.name = file.getName();
            attachment.description = "";
            // Reads the whole file to hash it; this read is where an IOException can come from.
            attachment.dataMd5 = WizMisc.MD5Util.makeMD5ForFile(file);
            attachment.dateModified = TimeUtil.getCurrentStringWithSqlPattern();
            // 1 is the value WizDocument documents as "data changed", so the attachment is marked
            // for upload.
            attachment.localChanged = 1;
            return attachment;
        }

        /** The folder the attachment is unzipped into for viewing. */
        public String getAttachmentPath(Context ctx) {
            // One folder per attachment guid under the cache directory's "attachments"; it is
            // created on every call.
            File dir = new File(new File(WizStorageManager.getCacheDirectory(ctx), "attachments"), guid);
            FileUtil.mkdirsSafely(dir);
            return dir.getAbsolutePath();
        }

        public String getAttachmentFileName(Context ctx) {
            // The viewed file keeps the attachment's name inside its own guid folder, so two
            // attachments with the same name do not overwrite each other.
            return new File(getAttachmentPath(ctx), name).getAbsolutePath();
        }

        /**
         * DOWNLOADDATA without a ziw file; UNZIPDATA while the viewed file is missing or older than
         * the ziw file; else VIEWDATA.
         */
        public WizDataStatus getAttachmentStatus(Context ctx, String userId) {
            File ziw = getZiwFile(ctx, userId);
            if (!ziw.exists()) {
                return WizDataStatus.DOWNLOADDATA;
            }
            File file = new File(getAttachmentFileName(ctx));
            // The same timestamp rule as notes, with no decrypt step: a ziw file newer than the
            // viewed file means unzip again.
            if (!file.exists() || file.lastModified() < ziw.lastModified()) {
                return WizDataStatus.UNZIPDATA;
            }
            return WizDataStatus.VIEWDATA;
        }

        /** The data size as "<n>KB", rounded up: the viewed file's, else the ziw file's. */
        public String getSizeOfKb() {
            // Uses the app context and the signed-in user rather than arguments, so it can be
            // called from list code that has neither.
            Context ctx = WizSDK.getApplicationContext();
            File file = new File(getAttachmentFileName(ctx));
            if (!file.exists()) {
                file = getZiwFile(ctx, getCurrentUserId(ctx));
            }
            // Rounds up: 1 byte and 1024 bytes both give "1KB", 1025 bytes gives "2KB"; if neither
            // file exists the length is 0 and the result is "0KB".
            return (file.length() + 1023) / 1024 + "KB";
        }

        /** The info the server takes when an attachment is uploaded; file is its data, if sent. */
        public JSONObject toJson(File file, String kbGuid) throws JSONException {
            // dataSize is sent only when a file is given; null fields drop out as in
            // WizDocument.toJson.
            JSONObject json = new JSONObject();
            json.put("kbGuid", kbGuid);
            json.put("docGuid", docGuid);
            json.put("attGuid", guid);
            json.put("name", name);
            json.put("dataMd5", dataMd5);
            json.put("dataModified", sqlTimeToMillis(dateModified));
            if (file != null) {
                json.put("dataSize", file.length());
            }
            return json;
        }
    }

    /**
     * A tag; parentGuid links it to its parent and is empty for a top-level tag. In a group kb
     * getLocationString reads a note's first tag as its folder.
     */
    public static class WizTag extends WizObjectBase {
        public String guid;
        public String name;
        public String parentGuid;
        public String description;
        public String dateModified;

        public WizTag() {
        }

        /**
         * A new top-level tag: empty parent and description, modified now.
         */
        public WizTag(String name, String guid) {
            this.name = name;
            this.guid = guid;
            this.parentGuid = "";
            this.description = "";
            this.dateModified = TimeUtil.getCurrentStringWithSqlPattern();
        }

        /** "/Parent/Child/", through the parents the database knows. */
        public String getFullPath(WizDatabase db) {
            // The path is built from the leaf upward: it starts as "Child/", each parent is put in
            // front ("Parent/Child/"), and the leading "/" is added at the end.
            StringBuilder path = new StringBuilder(name + "/");
            // Guards against a parent cycle: with A's parent B and B's parent A, starting at A
            // adds B, then finds A already seen and stops, giving "/B/A/".
            HashSet<String> seen = new HashSet<>();
            seen.add(guid);
            WizTag tag = this;
            while (!TextUtils.isEmpty(tag.parentGuid) && seen.add(tag.parentGuid)) {
                tag = db.getTagByGuid(tag.parentGuid);
                // An unknown parent ends the walk, so the path starts at the highest tag the
                // database knows.
                if (tag == null) {
                    break;
                }
                path.insert(0, tag.name + "/");
            }
            return "/" + path;
        }
    }

    /** A folder path such as "/A/B/". */
    public static class WizLocation {
        /**
         * Kept exactly as given, possibly null or without slashes; the other methods work on the
         * trimmed form.
         */
        private final String mLocation;

        public WizLocation(String location) {
            mLocation = location;
        }

        private String[] getParts() {
            String trimmed = getFullDisplayName();
            // Empty text gives no parts rather than one empty part: "/A/B/" gives ["A","B"], "/"
            // gives []. Inner double slashes, as in "A//B", give an empty part.
            return trimmed.isEmpty() ? new String[0] : trimmed.split("/");
        }

        public String getLocation() {
            return mLocation;
        }

        public String getName() {
            String[] parts = getParts();
            // "/A/B/" gives "B"; "/" and null give "".
            return parts.length == 0 ? "" : parts[parts.length - 1];
        }

        public String getDisplayName() {
            return getName();
        }

        /** The path without its outer slashes, e.g. "A/B". */
        public String getFullDisplayName() {
            String s = mLocation == null ? "" : mLocation;
            int start = 0;
            int end = s.length();
            // Both loops strip every slash at the ends: "//A/B//" gives "A/B", and "///" gives "".
            while (start < end && s.charAt(start) == '/') {
                start++;
            }
            while (end > start && s.charAt(end - 1) == '/') {
                end--;
            }
            return s.substring(start, end);
        }

        /** "/A/" for "/A/B/"; "" for a root folder. */
        public String getParent() {
            String[] parts = getParts();
            // A path with at most one part is a root folder, so "/A/" and "/" both give "";
            // "/A/B/C/" gives "/A/B/".
            if (parts.length <= 1) {
                return "";
            }
            StringBuilder sb = new StringBuilder("/");
            for (int i = 0; i < parts.length - 1; i++) {
                sb.append(parts[i]).append('/');
            }
            return sb.toString();
        }

        public String getRootLocation() {
            String[] parts = getParts();
            // "/A/B/" gives "/A/"; an empty or null path gives "/".
            return parts.length == 0 ? "/" : "/" + parts[0] + "/";
        }

        public boolean isRoot() {
            // True for "/" and for one-part paths such as "/A/", matching getParent returning ""
            // for both.
            return getParts().length <= 1;
        }
    }

    public static class WizDeletedGUID extends WizObjectBase {
        public String guid;
        public String type;
        public long dateDeleted;
    }

    /** A name/value pair of a note, such as DOCUMENT_FLAGS. */
    public static class WizParam extends WizObjectBase {
        public String kbGuid;
        public String docGuid;
        public String name;
        public String value;
        public int localChanged;

        /**
         * Sends docGuid, name, value and version; kbGuid and localChanged stay local. A null value
         * drops the key.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("docGuid", docGuid);
            json.put("name", name);
            json.put("value", value);
            json.put("version", version);
            return json;
        }

        public static WizParam fromJson(JSONObject json) throws JSONException {
            WizParam param = new WizParam();
            // getString throws JSONException when docGuid or name is missing, so a malformed entry
            // fails instead of giving a param with no name.
            param.docGuid = json.getString("docGuid");
            param.name = json.getString("name");
            // isNull is true both for a missing key and for a JSON null; it is checked first
            // because optString would read a JSON null as the text "null".
            param.value = json.isNull("value") ? "" : json.optString("value");
            // A missing version reads as 0.
            param.version = json.optLong("version");
            return param;
        }
    }

    public static class WizKeyValue {
        public String key;
        public String value;
        public long version;

        public WizKeyValue(String key, String value, long version) {
            this.key = key;
            this.value = value;
            this.version = version;
        }
    }

    /**
     * A knowledge base. userRole: the lower the more rights (ROLE_* below). A group kb is a
     * WizGroupKb (JsonUtil.parseKbs makes every group one); the personal kb is a plain WizKb.
     * Sorted, business groups come first, grouped by business, then the other groups, each by name.
     */
    public static class WizKb implements Comparable<WizKb> {
        /**
         * Roles are thresholds: a lower userRole passes every check for a higher one. An editor
         * (50) passes isAuthor (at most 100) but not isSuper (at most 10).
         */
        public static final int ROLE_ADMIN = 0;
        public static final int ROLE_SUPER = 10;
        public static final int ROLE_EDITOR = 50;
        public static final int ROLE_AUTHOR = 100;
        public static final int ROLE_READER = 1000;

        public String kbGuid;
        public String name;
        public String bizGuid;
        public String bizName;
        public String kbServer;
        public String kbDatabaseUrl;
        public String mywizEmail;
        public int userRole;
        public int encrypt;
        public int offlineRead;

        public boolean isPersonalKb() {
            // Decided by the runtime class, not by a field, so a group kb must be built as a
            // WizGroupKb to count as one.
            return !(this instanceof WizGroupKb);
        }

        public boolean isBizGroupKb() {
            // A group kb that belongs to a business, known by a non-empty bizGuid.
            return !isPersonalKb() && !TextUtils.isEmpty(bizGuid);
        }

        public boolean isEncrypt() {
            return encrypt != 0;
        }

        public boolean canOfflineRead() {
            return offlineRead != 0;
        }

        public boolean isSuper() {
            // The personal kb passes regardless of userRole.
            return isPersonalKb() || userRole <= ROLE_SUPER;
        }

        public boolean isAuthor() {
            return isPersonalKb() || userRole <= ROLE_AUTHOR;
        }

        private static int compareText(String a, String b) {
            // Collator uses the device language, so the sort follows local rules; null text sorts
            // as "".
            return Collator.getInstance().compare(a == null ? "" : a, b == null ? "" : b);
        }

        @Override
        public int compareTo(WizKb other) {
            // Business groups come first. Two business groups sort by bizName, then by name:
            // bizNames "A" and "B" put "A" first whatever the kb names. The personal kb and
            // ordinary groups are not business groups, so they sort among themselves by name.
            boolean biz = isBizGroupKb();
            if (biz != other.isBizGroupKb()) {
                return biz ? -1 : 1;
            }
            int result = biz ? compareText(bizName, other.bizName) : 0;
            return result != 0 ? result : compareText(name, other.name);
        }
    }

    public static class WizGroupKb extends WizKb {
        public boolean isAdmin() {
            // Only userRole 0 or below counts as admin.
            return userRole <= ROLE_ADMIN;
        }

        public String getGroupRoleStr() {
            int resId;
            // Each step is an upper bound: 0 or less is manager, 1 to 10 super, 11 to 50 editor,
            // 51 to 100 author, anything above reader. A role of 30 reads as editor.
            if (userRole <= ROLE_ADMIN) {
                resId = R.string.invite_permission_manager;
            } else if (userRole <= ROLE_SUPER) {
                resId = R.string.invite_permission_super;
            } else if (userRole <= ROLE_EDITOR) {
                resId = R.string.invite_permission_editor;
            } else if (userRole <= ROLE_AUTHOR) {
                resId = R.string.invite_permission_author;
            } else {
                resId = R.string.invite_permission_reader;
            }
            // Resolved on each call, so the text follows the app's current language.
            return WizSDK.getApplicationContext().getString(resId);
        }
    }

    /**
     * A kb's version marks, one per kind of synced record.
     */
    public static class WizKbVersion {
        public long documentVersion;
        public long tagVersion;
        public long deletedVersion;
        public long attachmentVersion;
        public long paramVersion;
        public long bizMemberVersion;
    }

    /** Usage and limits of a kb; an uploadSizeLimit of 1 or 2 is the server's no-sync flag. */
    public static class WizKbInfo {
        public long storageLimit;
        public long storageUsage;
        public long trafficLimit;
        public long trafficUsage;
        public long notesCount;
        public long notesCountLimit;
        public long uploadSizeLimit;
    }

    /**
     * One object filled from a single server answer; getInfo and getVersion split it into the two
     * narrower types.
     */
    public static class WizKbInfoVersion {
        public long storageLimit;
        public long storageUsage;
        public long trafficLimit;
        public long trafficUsage;
        public long notesCount;
        public long notesCountLimit;
        public long uploadSizeLimit;
        public String storageLimitStr;
        public String storageUsageStr;
        public String trafficLimitStr;
        public String trafficUsageStr;
        public String uploadSizeLimitStr;
        public long documentVersion;
        public long tagVersion;
        public long deletedVersion;
        public long attachmentVersion;
        public long styleVersion;
        public long paramVersion;
        public long bizMemberVersion;

        /**
         * Copies the numbers only; the *Str text fields stay behind.
         */
        public WizKbInfo getInfo() {
            WizKbInfo info = new WizKbInfo();
            info.storageLimit = storageLimit;
            info.storageUsage = storageUsage;
            info.trafficLimit = trafficLimit;
            info.trafficUsage = trafficUsage;
            info.notesCount = notesCount;
            info.notesCountLimit = notesCountLimit;
            info.uploadSizeLimit = uploadSizeLimit;
            return info;
        }

        /**
         * styleVersion is not copied, since WizKbVersion has no field for it.
         */
        public WizKbVersion getVersion() {
            WizKbVersion kbVersion = new WizKbVersion();
            kbVersion.documentVersion = documentVersion;
            kbVersion.tagVersion = tagVersion;
            kbVersion.deletedVersion = deletedVersion;
            kbVersion.attachmentVersion = attachmentVersion;
            kbVersion.paramVersion = paramVersion;
            kbVersion.bizMemberVersion = bizMemberVersion;
            return kbVersion;
        }
    }

    /** A business (organization) the user belongs to. userRole: 0 owner, 10 admin, more = member. */
    public static class BizInfo {
        public String guid;
        public String name;
        public int userRole;
        /** 0 for a free business, more for a paid one. */
        public int level;

        public boolean isOwner() {
            return userRole == 0;
        }

        /**
         * The owner (0) also passes, since the test is at most 10.
         */
        public boolean isAdmin() {
            return userRole <= 10;
        }

        public boolean isPayedBiz() {
            return level > 0;
        }
    }

    public static class BizGroupUser {
        public String userGuid;
        public String userId;
        public String alias;
        public String pinyin;
    }

    public static class WizMessage extends WizObjectBase {
        public enum MessageType {
            /**
             * Each constant carries the numeric code that the messageType field holds; fromCode
             * maps a code back.
             */
            NEWS(0), EDIT(1), COMMENT(10), REPLY_COMMENT(20), AT_IN_COMMENT(30), FAVORITE(40),
            APPLY_TO_JOIN(50), DEAL_JOIN_REQUEST(51), TASK_CREATE(60), TASK_EXPIRE(61), SYSTEM(100),
            /** A message_type this client does not know. */
            UNKNOWN(-1);

            private final int mCode;

            MessageType(int code) {
                mCode = code;
            }

            /**
             * The code as decimal text: COMMENT gives "10", UNKNOWN gives "-1".
             */
            public String getMessageTypeCodeStr() {
                return String.valueOf(mCode);
            }

            static MessageType fromCode(int code) {
                // A linear search over the constants; a code with no constant, such as 2, gives
                // UNKNOWN, the same as a stored -1.
                for (MessageType type : values()) {
                    if (type.mCode == code) {
                        return type;
                    }
                }
                return UNKNOWN;
            }
        }

        public long messageId;
        public String bizGuid;
        public String kbGuid;
        public String documentGuid;
        public String title;
        public String senderGuid;
        public String senderId;
        public String senderAlias;
        public String receiverGuid;
        public String receiverId;
        public String receiverAlias;
        public String dateCreated;
        public String body;
        public String note;
        /**
         * The raw code as stored; getMessageType maps it to the enum.
         */
        public int messageType;
        public int emailStatus;
        public int smsStatus;
        public int readCount;
        public int notifyStatus;
        public boolean deleted;
        /** The title as shown, filled in by the list that shows it. */
        public CharSequence formatedTitle;

        public MessageType getMessageType() {
            return MessageType.fromCode(messageType);
        }

        /** Messages about no note, opened as a web page. */
        public boolean isUrlMessage() {
            MessageType type = getMessageType();
            // These three types, and only these, are URL messages; every other type, UNKNOWN
            // included, is not.
            return type == MessageType.SYSTEM || type == MessageType.APPLY_TO_JOIN
                    || type == MessageType.DEAL_JOIN_REQUEST;
        }
    }

    public static class WizUserInfo {
        /** Days a new account may try the paid features. */
        private static final int EXPERIENCE_DAYS = 30;

        public String userId;
        public String userGuid;
        public String token;
        public String email;
        public String emailVerified;
        public String mobile;
        public String mobileVerified;
        public String nickName;
        public String displayName;
        public String dateCreated;
        public String personalKbGuid;
        public String personalKbDatabaseUrl;
        public String kbServerUrl;
        public String kbXmlRpcServerUrl;
        public String mywizEmail;
        public String wizMyWizEmail;
        public String inviteCode;
        public String userType;
        public String userLevel;
        public String userLevelName;
        public String userPoints;
        public String vipDate;
        public String syncType;
        public String timeZone;
        public String qq;
        public String sina;
        public String weixin;
        public String commentCounts;
        public String syncDays;
        public int uploadSizeLimit;

        public String getDisplayName() {
            // An empty nickname falls back to the email, which may itself be null.
            return !TextUtils.isEmpty(nickName) ? nickName : email;
        }

        private static boolean isTrue(String s) {
            // Accepts "1" or "true" in any case; null, "0" and other text are false.
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }

        /**
         * "Bound" means a non-empty value, not a verified one; mobile verification is checked
         * apart by isMobileVerified.
         */
        public boolean isBindEmail() {
            return !TextUtils.isEmpty(email);
        }

        public boolean isBindMobile() {
            return !TextUtils.isEmpty(mobile);
        }

        public boolean isMobileVerified() {
            return isTrue(mobileVerified);
        }

        public boolean isBindQq() {
            return !TextUtils.isEmpty(qq);
        }

        public boolean isBindSina() {
            return !TextUtils.isEmpty(sina);
        }

        public boolean isBindWeChat() {
            return !TextUtils.isEmpty(weixin);
        }

        /** Trial days left, counted from the account's creation; never below 0. */
        public int getLeftExperienceDays() {
            // Days are whole days, rounded toward zero: an account made 29.9 days ago has used 29
            // and has 1 left, and at 30 days none. An empty dateCreated becomes 0, so the days
            // used are huge and 0 are left. A creation time in the future makes usedDays negative,
            // and the result is then above 30.
            long created = sqlTimeToMillis(dateCreated);
            long usedDays = (System.currentTimeMillis() - created) / DateUtils.DAY_IN_MILLIS;
            return (int) Math.max(0, EXPERIENCE_DAYS - usedDays);
        }

        public boolean isExperienceExpired() {
            // Expired as soon as no whole trial day is left.
            return getLeftExperienceDays() <= 0;
        }
    }

    /**
     * An encryption certificate: an RSA key pair, n and e in hex, with the private exponent d
     * kept encrypted under the certificate password (Encryption.WizCertAESUtil).
     */
    public static class WizCert implements Parcelable {
        /**
         * Key size in bits for the pairs generateCert makes.
         */
        private static final int KEY_BITS = 1024;

        public String n;
        public String e;
        public String encryptedD;
        public String hint;

        public WizCert() {
        }

        /**
         * Reads in the order writeToParcel writes.
         */
        protected WizCert(Parcel in) {
            n = in.readString();
            e = in.readString();
            encryptedD = in.readString();
            hint = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(n);
            dest.writeString(e);
            dest.writeString(encryptedD);
            dest.writeString(hint);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<WizCert> CREATOR = new Parcelable.Creator<WizCert>() {
            @Override
            public WizCert createFromParcel(Parcel source) {
                return new WizCert(source);
            }

            @Override
            public WizCert[] newArray(int size) {
                return new WizCert[size];
            }
        };

        /** The server has no (whole) certificate for the user or group. */
        public static class NotFullCertException extends JSONException {
            /**
             * Extends JSONException, so callers that catch JSONException from json2Cert also catch
             * a missing or partial certificate.
             */
            public NotFullCertException(String message) {
                super(message);
            }
        }

        public boolean isFullCert() {
            // n, e and the encrypted d must all be non-empty; the hint may be empty.
            return !TextUtils.isEmpty(n) && !TextUtils.isEmpty(e) && !TextUtils.isEmpty(encryptedD);
        }

        /** True only when password decrypts d and d is the private key of (n, e). */
        public boolean checkPassword(String password) {
            // An incomplete certificate or an empty password fails at once, without trying to
            // decrypt.
            if (!isFullCert() || TextUtils.isEmpty(password)) {
                return false;
            }
            String d = WizCertAESUtil.decryptD(password, encryptedD);
            // An empty decryption result is treated as a wrong password.
            if (TextUtils.isEmpty(d)) {
                return false;
            }
            try {
                // A round-trip test: encrypt a fixed number m with the public key, decrypt with d,
                // and compare. With a toy key n=33, e=3, d=7 and m=4: 4^3 mod 33 = 31, and 31^7
                // mod 33 = 4, so d fits; a wrong d gives another number.
                BigInteger modulus = new BigInteger(n, 16);
                BigInteger m = BigInteger.valueOf(0x5A4957);
                BigInteger c = m.modPow(new BigInteger(e, 16), modulus);
                return c.modPow(new BigInteger(d, 16), modulus).equals(m);
            } catch (RuntimeException ex) {
                return false;
            }
        }

        public String toJsonString() throws JSONException {
            // The keys are the ones json2Cert reads, so the encrypted d goes out under "d". A null
            // hint drops its key, and json2Cert then reads it back as "".
            JSONObject json = new JSONObject();
            json.put("n", n);
            json.put("e", e);
            json.put("d", encryptedD);
            json.put("hint", hint);
            return json.toString();
        }

        public static WizCert json2Cert(String json) throws JSONException {
            // Null or empty text is reported as NotFullCertException, like an incomplete
            // certificate; text that is not valid JSON fails with a plain JSONException from the
            // constructor.
            if (TextUtils.isEmpty(json)) {
                throw new NotFullCertException("no cert");
            }
            JSONObject obj = new JSONObject(json);
            WizCert cert = new WizCert();
            // optString gives "" for a missing key, so a missing part makes isFullCert false
            // below.
            cert.n = obj.optString("n");
            cert.e = obj.optString("e");
            cert.encryptedD = obj.optString("d");
            cert.hint = obj.optString("hint");
            if (!cert.isFullCert()) {
                throw new NotFullCertException("not full cert: " + json);
            }
            return cert;
        }

        /** A new RSA key pair whose d is encrypted under password. */
        public static WizCert generateCert(String password, String hint) throws Exception {
            // An empty password is rejected before the costly key generation.
            if (TextUtils.isEmpty(password)) {
                throw new ZiwUtil.WizInvalidPasswordException();
            }
            // Uses the platform's default RSA provider; toString(16) gives lowercase hex with no
            // prefix, which checkPassword parses back with radix 16.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(KEY_BITS);
            KeyPair pair = generator.generateKeyPair();
            RSAPublicKey publicKey = (RSAPublicKey) pair.getPublic();
            RSAPrivateKey privateKey = (RSAPrivateKey) pair.getPrivate();
            WizCert cert = new WizCert();
            cert.n = publicKey.getModulus().toString(16);
            cert.e = publicKey.getPublicExponent().toString(16);
            cert.encryptedD = WizCertAESUtil.encryptD(privateKey.getPrivateExponent().toString(16), password);
            cert.hint = hint;
            return cert;
        }

        /** A copy of cert with d encrypted under newPassword; oldPassword must be right. */
        public static WizCert modifyCertPassword(WizCert cert, String oldPassword, String newPassword, String hint)
                throws Exception {
            // The checks run in order: the certificate must be complete, then the old password
            // must pass checkPassword; a wrong old password and an empty new one throw the same
            // exception.
            if (cert == null || !cert.isFullCert()) {
                throw new NotFullCertException("no cert");
            }
            if (!cert.checkPassword(oldPassword) || TextUtils.isEmpty(newPassword)) {
                throw new ZiwUtil.WizInvalidPasswordException();
            }
            // d is decrypted again because checkPassword does not return it. n and e are copied,
            // so the public key stays the same; only the encryption of d changes, and the cert
            // passed in is left as it was.
            String d = WizCertAESUtil.decryptD(oldPassword, cert.encryptedD);
            WizCert modified = new WizCert();
            modified.n = cert.n;
            modified.e = cert.e;
            modified.encryptedD = WizCertAESUtil.encryptD(d, newPassword);
            modified.hint = hint;
            return modified;
        }
    }

    public static class WizAvatar {
        public String userId;
        public String userGuid;
        public Bitmap bitmap;
    }

    public static class WizAbstract {
        public String documentGuid;
        public String abstractText;
        public Bitmap abstractImage;
    }

    public static class WizAccount {
        public String accountUserId;
        public String accountUserGuid;
    }

    public static class WizDocumentShareStatus {
        public String shareId;
        public String password;
        public int daysLimit;
        public int readCountLimit;
    }

    //////////////////////////////////////////////////////////
    // reminders of the current account server (WizRemindHelper)

    /**
     * A reminder: a task (WizTask) or one past occurrence of it (WizRecord), or a header row
     * (isCategory). status: 0 active, 1 finished, 2 over.
     */
    public static class WizRemind {
        /**
         * The status values this class and its subclasses test; WizRecord reads them in its own
         * way.
         */
        public static final int STATUS_ACTIVE = 0;
        public static final int STATUS_FINISH = 1;
        public static final int STATUS_OVER = 2;

        public long id;
        public String kbGuid;
        public String bizGuid;
        public String documentGuid;
        public String documentTitle;
        public String creatorGuid;
        /** ','-separated user guids. */
        public String receiverGuid;
        public int status;
        public boolean isCreator;
        public boolean isReceiver;
        /**
         * Header rows carry only documentTitle and status; every other field keeps its default.
         */
        public boolean isCategory;

        /** A header row titled by resId; status decides which rows it goes with. */
        public static WizRemind generateCategory(int resId, int status) {
            // The title is resolved once, here, in the app's current language.
            WizRemind category = new WizRemind();
            category.isCategory = true;
            category.documentTitle = WizSDK.getApplicationContext().getString(resId);
            category.status = status;
            return category;
        }

        public boolean isActive() {
            return status == STATUS_ACTIVE;
        }

        public boolean isFinish() {
            return status == STATUS_FINISH;
        }

        public boolean isOver() {
            return status == STATUS_OVER;
        }

        /**
         * Empty here; WizTask and WizRecord override it, so header rows show no time.
         */
        public CharSequence getRemindTimeStr() {
            return "";
        }

        public CharSequence getRepeatStr() {
            return "";
        }

        /** Sets isCreator and isReceiver for the current user. */
        public void wrapper() {
            // An empty user guid makes both flags false. receiverGuid is split on ',' and must
            // contain the user guid exactly: "a,b" with user "b" marks a receiver.
            String userGuid = WizAccountSettings.getUserGuid(WizSDK.getApplicationContext());
            isCreator = !TextUtils.isEmpty(userGuid) && TextUtils.equals(userGuid, creatorGuid);
            isReceiver = !TextUtils.isEmpty(userGuid) && !TextUtils.isEmpty(receiverGuid)
                    && WizMisc.string2ArrayList(receiverGuid, ',').contains(userGuid);
        }

        /** The kb guid to open the local database with: "" for the personal kb. */
        public String getLocalKbGuid() {
            Context ctx = WizSDK.getApplicationContext();
            // Opens the personal database only to read its kb guid; an empty or matching kbGuid is
            // returned as "", the value getDocument passes on for the personal kb.
            WizDatabase personalDb = WizDatabase.getDb(ctx, getCurrentUserId(ctx), null);
            if (TextUtils.isEmpty(kbGuid) || TextUtils.equals(kbGuid, personalDb.getKb().kbGuid)) {
                return "";
            }
            return kbGuid;
        }

        public WizDocument getDocument() {
            Context ctx = WizSDK.getApplicationContext();
            // Opens the right database for this reminder's kb on each call and looks the note up
            // there.
            return WizDatabase.getDb(ctx, getCurrentUserId(ctx), getLocalKbGuid()).getDocumentByGuid(documentGuid);
        }
    }

    public static class WizTask extends WizRemind {
        public String documentOwnerGuid;
        /** A WizRemindTask.RepeatType sql string. */
        public String repeatType;
        public long dtCreated;
        public long nextRemindTime;
        public long remindTime;
        public int remindDay;
        public int remindMonth;
        public int priority;

        public boolean isTodayTask() {
            // nextRemindTime is epoch milliseconds; DateUtils.isToday compares it in the device's
            // time zone.
            return DateUtils.isToday(nextRemindTime);
        }

        @Override
        public CharSequence getRemindTimeStr() {
            return TimeUtil.getDateLong2String(nextRemindTime, DISPLAY_TIME_PATTERN);
        }

        @Override
        public CharSequence getRepeatStr() {
            // An unknown or null repeatType reads as None and shows nothing; "week" shows the
            // weekly text.
            WizRemindTask.RepeatType type = WizRemindTask.RepeatType.fromSqlStr(repeatType);
            return type == WizRemindTask.RepeatType.None ? "" : type.getAddStr();
        }
    }

    /** An occurrence of a task; while not finished it is over. */
    public static class WizRecord extends WizRemind {
        public long taskId;
        public long remindTime;
        public long finishTime;

        @Override
        public boolean isOver() {
            // Unlike the base class, status 0 also counts as over; only 1 does not. So an active
            // record is both isActive and isOver.
            return status != STATUS_FINISH;
        }

        public boolean isTodayTask() {
            return DateUtils.isToday(remindTime);
        }

        @Override
        public CharSequence getRemindTimeStr() {
            return TimeUtil.getDateLong2String(remindTime, DISPLAY_TIME_PATTERN);
        }
    }

    /** A reminder in the local reminder tables (RemindTaskHelper). */
    public static class WizRemindTask implements Parcelable {
        /**
         * Ordinals of these constants are what the Parcel carries, so their order is part of that
         * format.
         */
        public enum TaskStatus {
            Active, Over, Finish
        }

        public enum RepeatType {
            /**
             * The first argument is the text sent to the server and database; the second the text
             * shown.
             */
            None("none", R.string.recurrence_does_not_repeat),
            Day("day", R.string.recurrence_dayly),
            Week("week", R.string.recurrence_weekly),
            Month("month", R.string.recurrence_monthly),
            Year("year", R.string.recurrence_yearly);

            private final String mSqlStr;
            private final int mTextId;

            RepeatType(String sqlStr, int textId) {
                mSqlStr = sqlStr;
                mTextId = textId;
            }

            /** The text the server and the database use. */
            public String getSqlStr() {
                return mSqlStr;
            }

            public CharSequence getAddStr() {
                // getText keeps any styling in the resource; getShowStr below gives the plain
                // String.
                return WizSDK.getApplicationContext().getText(mTextId);
            }

            public String getShowStr() {
                return getAddStr().toString();
            }

            static RepeatType fromSqlStr(String sqlStr) {
                for (RepeatType type : values()) {
                    // Matching ignores case, so "WEEK" gives Week; null is compared as "", which
                    // matches no constant and gives None.
                    if (type.mSqlStr.equalsIgnoreCase(sqlStr == null ? "" : sqlStr)) {
                        return type;
                    }
                }
                return None;
            }
        }

        public int id;
        public int recordId;
        public String kbGuid;
        public String docGuid;
        public String docTitle;
        public String creatorGuid;
        public String receiverGuid;
        public String receiverAlias;
        /** "yyyy-MM-dd HH:mm:ss". */
        public String nextRemindTime;
        public long finishTime;
        /**
         * A new task starts active and not repeating.
         */
        public TaskStatus status = TaskStatus.Active;
        public RepeatType repeatType = RepeatType.None;
        public boolean isCreator;

        public WizRemindTask() {
        }

        protected WizRemindTask(Parcel in) {
            id = in.readInt();
            recordId = in.readInt();
            kbGuid = in.readString();
            docGuid = in.readString();
            docTitle = in.readString();
            creatorGuid = in.readString();
            receiverGuid = in.readString();
            receiverAlias = in.readString();
            nextRemindTime = in.readString();
            finishTime = in.readLong();
            // Both enums travel as ordinals and are read back by index into values(), so writer
            // and reader must share the same constant order.
            status = TaskStatus.values()[in.readInt()];
            repeatType = RepeatType.values()[in.readInt()];
            isCreator = in.readInt() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeInt(recordId);
            dest.writeString(kbGuid);
            dest.writeString(docGuid);
            dest.writeString(docTitle);
            dest.writeString(creatorGuid);
            dest.writeString(receiverGuid);
            dest.writeString(receiverAlias);
            dest.writeString(nextRemindTime);
            dest.writeLong(finishTime);
            // Written as ordinals, read back in the Parcel constructor.
            dest.writeInt(status.ordinal());
            dest.writeInt(repeatType.ordinal());
            dest.writeInt(isCreator ? 1 : 0);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<WizRemindTask> CREATOR = new Parcelable.Creator<WizRemindTask>() {
            @Override
            public WizRemindTask createFromParcel(Parcel source) {
                return new WizRemindTask(source);
            }

            @Override
            public WizRemindTask[] newArray(int size) {
                return new WizRemindTask[size];
            }
        };

        public boolean isFinish() {
            return status == TaskStatus.Finish;
        }

        public boolean isExpired() {
            return status == TaskStatus.Over;
        }

        /** When it was done or missed for finished and over tasks, else the next remind time. */
        public String getRemindDisplayTime() {
            // Finished or over tasks with a finish time show it in the minute pattern; otherwise
            // the stored nextRemindTime text is returned as it is, in its own seconds pattern.
            if (status != TaskStatus.Active && finishTime > 0) {
                return TimeUtil.getDateLong2String(finishTime, DISPLAY_TIME_PATTERN);
            }
            return nextRemindTime;
        }

        /** Fills in what the list shows: the note's title and whether the user created it. */
        public WizRemindTask wrapperTask(Context ctx) {
            // No user info means not the creator.
            String userId = getCurrentUserId(ctx);
            WizDatabase personalDb = WizDatabase.getDb(ctx, userId, null);
            WizUserInfo userInfo = personalDb.getUserInfo();
            isCreator = userInfo != null && TextUtils.equals(userInfo.userGuid, creatorGuid);
            // Only a missing title is looked up; a title already set is kept as it is.
            if (TextUtils.isEmpty(docTitle) && !TextUtils.isEmpty(docGuid)) {
                // The same personal-kb test as WizRemind.getLocalKbGuid, but the personal database
                // is opened with null instead of "".
                boolean personal = TextUtils.isEmpty(kbGuid) || TextUtils.equals(kbGuid, personalDb.getKb().kbGuid);
                WizDocument doc = WizDatabase.getDb(ctx, userId, personal ? null : kbGuid).getDocumentByGuid(docGuid);
                if (doc != null) {
                    docTitle = doc.title;
                }
            }
            // Returns this so the call can be chained while building a list.
            return this;
        }
    }

    public static class WizRemindRecord {
        public int id;
        public int taskId;
        public long remindTime;
        public long finishTime;
    }

    //////////////////////////////////////////////////////////
    // templates

    /** A note template; its files are kept in WizStorageManager.getTemplatesDir. */
    public static class WizTemplate2 implements Serializable {
        /**
         * A fixed serialVersionUID keeps earlier serialized templates readable after compatible
         * field changes.
         */
        private static final long serialVersionUID = 1L;

        public String fileName;
        /** A "/A/{year}/{month}/" folder for new notes, or empty. */
        public String folder;
        public long id;
        public boolean isFree;
        public String name;
        /** The title of new notes ("{date}" is filled in), or empty for the name. */
        public String title;
        public String version;
        public String preview;

        public WizTemplate2() {
        }

        public WizTemplate2(String fileName, String folder, long id, boolean isFree, String name, String title,
                String version, String preview) {
            this.fileName = fileName;
            this.folder = folder;
            this.id = id;
            this.isFree = isFree;
            this.name = name;
            this.title = title;
            this.version = version;
            this.preview = preview;
        }

        public boolean isMarkdown() {
            // A fileName of "markdown" marks the markdown template.
            return TextUtils.equals(fileName, "markdown");
        }

        private File getFile(Context ctx, String suffix) {
            // Every file of a template is named from fileName plus a suffix in the templates
            // folder.
            return new File(WizStorageManager.getTemplatesDir(ctx), fileName + suffix);
        }

        /** The template's ziw file; a new version is another file. */
        public File getTemplate(Context ctx) {
            // "<fileName>_<version>.ziw": fileName "weekly" with version "3" gives "weekly_3.ziw",
            // so a file of an older version is not found by this name.
            return getFile(ctx, "_" + version + ".ziw");
        }

        public File getIcon(Context ctx) {
            return getFile(ctx, "_icon.png");
        }

        public File getDefaultIcon(Context ctx) {
            return getFile(ctx, "_default_icon.png");
        }

        public File getThumb(Context ctx) {
            return getFile(ctx, "_thumb.png");
        }
    }

    /** A template of the older template store. */
    public static class WizTemplate implements Serializable {
        private static final long serialVersionUID = 1L;

        public long id;
        public String name;
        public String previewLink;
        /** In yuan; 0 for a free template. */
        public int price;
        public boolean bought;

        /**
         * Static: one script file serves the whole store, not one per template.
         */
        public static File getJsFile() {
            return WizTemplateUtil.getTemplateJsFile(WizSDK.getApplicationContext());
        }

        public static boolean isJsDownloaded() {
            return getJsFile().exists();
        }

        private File getFile(String suffix) {
            // Named "store_<id><suffix>": id 12 gives "store_12.ziw" and "store_12_icon.png"; the
            // prefix keeps them apart from WizTemplate2 files in the same folder.
            return new File(WizStorageManager.getTemplatesDir(WizSDK.getApplicationContext()), "store_" + id + suffix);
        }

        public File getIconImg() {
            return getFile("_icon.png");
        }

        public File getTemplateFile() {
            return getFile(".ziw");
        }

        public boolean isTemplateDownloaded() {
            return getTemplateFile().exists();
        }

        public boolean hasPermissionToUse() {
            // Free templates are always usable; paid ones only once bought.
            return price == 0 || bought;
        }

        public CharSequence getPriceString() {
            // Free templates show no price; otherwise the price is formatted into the R.string.rmb
            // text.
            return price == 0 ? "" : WizSDK.getApplicationContext().getString(R.string.rmb, price);
        }

        public boolean isDefaultTemplate() {
            // The default is a single id in system settings, so setting one template replaces the
            // previous default.
            return WizSystemSettings.getDefaultTemplateId(WizSDK.getApplicationContext()) == id;
        }

        public void setAsDefaultTemplate() {
            WizSystemSettings.setDefaultTemplateId(WizSDK.getApplicationContext(), id);
        }
    }

    /** A paid feature of the store; title, icon and intro are resource ids. */
    public static class WizAdvanceFeature {
        public String name;
        public int icon;
        public String preViewUrl;
        public int title;
        public int price;
        public boolean got;
        public int intro;

        public WizAdvanceFeature() {
        }

        public WizAdvanceFeature(String name, int icon, String preViewUrl, int title, int price, boolean got,
                int intro) {
            this.name = name;
            this.icon = icon;
            this.preViewUrl = preViewUrl;
            this.title = title;
            this.price = price;
            this.got = got;
            this.intro = intro;
        }
    }

    //////////////////////////////////////////////////////////
    // medals (WizMedalUtil); the images are kept in WizStorageManager.getMedalsDir

    public static class WizMedal2 {
        public boolean isForever;
        public int rewardPoint;
        public String description;
        public String title;
        public long medalId;
        public String helpLink;
        public String grayLink;
        public String colorLink;
        public boolean got;
        public boolean noticed;

        public WizMedal2(boolean isForever, int rewardPoint, String description, String title, long medalId,
                String helpLink, String grayLink, String colorLink) {
            this.isForever = isForever;
            this.rewardPoint = rewardPoint;
            this.description = description;
            this.title = title;
            this.medalId = medalId;
            this.helpLink = helpLink;
            this.grayLink = grayLink;
            this.colorLink = colorLink;
        }

        /**
         * Image files are named from medalId with no extension: medal 7 gives "medal_7_gray" and
         * "medal_7_color".
         */
        public File getGrayImage(Context ctx) {
            return new File(WizStorageManager.getMedalsDir(ctx), "medal_" + medalId + "_gray");
        }

        public File getColorImage(Context ctx) {
            return new File(WizStorageManager.getMedalsDir(ctx), "medal_" + medalId + "_color");
        }
    }

    public static class WizMedalGroup {
        public String clientType;
        public long groupId;
        public String groupTitle;
        public String align;
        public String headStyle;
        public String textColor;
        public String backgroundLink;
        /**
         * medalId values of the WizMedal2 medals in this group, kept as the list passed in.
         */
        public List<Long> medalsId;

        public WizMedalGroup(String clientType, long groupId, String groupTitle, String align, String headStyle,
                String textColor, String backgroundLink, List<Long> medalsId) {
            this.clientType = clientType;
            this.groupId = groupId;
            this.groupTitle = groupTitle;
            this.align = align;
            this.headStyle = headStyle;
            this.textColor = textColor;
            this.backgroundLink = backgroundLink;
            this.medalsId = medalsId;
        }

        public File getBackground(Context ctx) {
            // Named from groupId: group 3 gives "group_3_background".
            return new File(WizStorageManager.getMedalsDir(ctx), "group_" + groupId + "_background");
        }
    }

    //////////////////////////////////////////////////////////
    // ads and payment

    /**
     * An ad from the server. start and end are epoch milliseconds or "yyyy-MM-dd[ HH:mm:ss]";
     * aimUser is "all", "vip" or "free"; an adType of "vip" is an ad for the VIP upgrade.
     */
    public static class WizAd {
        public String adName;
        public String adTitle;
        public String aimUser;
        public String adDescription;
        public String start;
        public String end;
        public String image;
        public String link;
        public boolean isVip;
        public String adType;

        public WizAd(String adName, String adTitle, String aimUser, String adDescription, String start, String end,
                String image, String link, boolean isVip, String adType) {
            this.adName = adName;
            this.adTitle = adTitle;
            this.aimUser = aimUser;
            this.adDescription = adDescription;
            this.start = start;
            this.end = end;
            this.image = image;
            this.link = link;
            this.isVip = isVip;
            this.adType = adType;
        }

        /**
         * All-digit text is taken as epoch milliseconds ("1000" gives 1000); anything else is
         * parsed as a SQL date. Empty text gives 0.
         */
        private static long toMillis(String time) {
            if (TextUtils.isEmpty(time)) {
                return 0;
            }
            try {
                return Long.parseLong(time.trim());
            } catch (NumberFormatException e) {
                return TimeUtil.getDateByStringWithSqlPattern(time).getTime();
            }
        }

        /** Within [start, end] and meant for this user. */
        public boolean isShowAd() {
            long now = System.currentTimeMillis();
            // Both bounds are inclusive. An empty start means the ad runs from the epoch; an empty
            // end becomes 0, so such an ad is not shown.
            if (now < toMillis(start) || now > toMillis(end)) {
                return false;
            }
            // aimUser is matched ignoring case; any other value, or null, shows the ad to
            // everyone.
            if ("vip".equalsIgnoreCase(aimUser)) {
                return isVip;
            }
            if ("free".equalsIgnoreCase(aimUser)) {
                return !isVip;
            }
            return true;
        }

        public boolean isVipAd() {
            return "vip".equalsIgnoreCase(adType);
        }

        /** The link with the token: in place of "{token}", else as a token parameter. */
        public String getLink(String token) {
            String t = token == null ? "" : token;
            // Every "{token}" in the link is replaced; otherwise the token is appended: "page"
            // gives "page?token=T" and "page?a=1" gives "page?a=1&token=T". A null token becomes
            // "".
            if (link.contains("{token}")) {
                return link.replace("{token}", t);
            }
            return link + (link.contains("?") ? "&" : "?") + "token=" + t;
        }
    }

    public static class WizAliPayParam {
        public String payId;
        public String body;
        public String orderInfo;
        public String outTradeNo;
        public String partner;
        public String sign;
        public String signType;
        public String subject;
    }

    public static class WizWeChatPayParam {
        public String payId;
        public String appId;
        public String nonceStr;
        public String packageStr;
        public String partnerId;
        public String prepayId;
        public String sign;
        public long timestamp;
    }

    //////////////////////////////////////////////////////////
    // sign-in with other accounts

    public enum SnsType {
        QQ("qq_app"), SINA("sina"), WEIXIN("weixin");

        /**
         * The text the account server expects, which differs from the constant's own name.
         */
        private final String mSnsType;

        SnsType(String snsType) {
            mSnsType = snsType;
        }

        /** The name the account server uses. */
        public String getSnsType() {
            return mSnsType;
        }
    }

    public enum StartType {
        Login, Bind
    }

    public enum SignUpType {
        /**
         * Each constant carries the lower-case text of the server's sign-up mode.
         */
        AutoCreate("auto_create"), Exist("exist"), New("new");

        private final String mSignUpType;

        SignUpType(String signUpType) {
            mSignUpType = signUpType;
        }

        public String getSignUpType() {
            return mSignUpType;
        }
    }

    /** The answer to an sns sign-in; the server's details are kept on the constant. */
    public enum BindStatus {
        BindLogin, BindSignUp, BindSuccess, BindedOtherAccount;

        /**
         * Enum constants are single shared objects, so these fields are shared by every holder of
         * a constant and keep their values until set again; one sign-in can still see what an
         * earlier one left.
         */
        public String userId;
        public String password;
        public String avatarUrl;
        public String weixinName;
        public String state;
    }

    public static class WizOpenIdAuthCodeRet {
        public int returnCode;
        public String bindingStatus;
        public String accessToken;
        public String userGuid;
        public String userId;
        public String state;
    }
}
