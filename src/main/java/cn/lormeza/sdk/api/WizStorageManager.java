/*
 * Builds and creates the SDK's directory and file locations. Account data lives under the external
 * storage root in a "data" folder, then a per-account folder, then a subfolder named from a note's
 * GUID prefix. Editing scratch space sits in the app's internal files directory, and small caches
 * sit in the internal or external cache directories. Most getters create the directory before
 * returning it. Some log and throw if creation fails, while others return the path regardless of
 * whether creation worked.
 */
package cn.lormeza.sdk.api;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.StorageUtil;

import java.io.File;
import java.io.IOException;

public class WizStorageManager {
    private static File getExternalStorageDirectory(Context ctx) {
        String path = WizSystemSettings.getExternalStoragePath(ctx);
        File file = new File(path);

        return file;
    }

    public static File getDataDirectory(Context ctx) {
        File root = getExternalStorageDirectory(ctx);
        // The external storage path from settings is resolved through StorageUtil to an
        // app-specific files directory, and "data" is appended to that.
        File dataDir = new File(StorageUtil.getExternalFilesDirByExternalStorageDirectory(ctx, root), "data");
        FileUtil.mkdirsSafely(dataDir);
        return dataDir;
    }

    public static File getZiwDirectory(Context ctx, String userId, String noteGuid) {
        String accountDir = getAccountDataDirectory(ctx, userId);
        // Notes are spread over subfolders named by the first three characters of the GUID, so
        // "abc123..." goes into "abc". A GUID shorter than three characters throws
        // StringIndexOutOfBoundsException.
        String dirName = noteGuid.substring(0, 3);
        File file = new File(accountDir, dirName);
        FileUtil.mkdirsSafely(file);
        return file;
    }

    public static String getAccountDataDirectory(Context ctx, String userId) {
        File root = getDataDirectory(ctx);
        String accountDir = WizAccountSettings.getAccountDataFolderByUserId(ctx, userId);
        File file = FileUtil.buildPath(root, accountDir);

        FileUtil.mkdirsSafely(file);
        return file.getAbsolutePath();
    }

    /**
     * Static synchronized, so concurrent callers resolve the cache root one at a time on the class
     * lock.
     */
    synchronized public static File getCacheDirectory(Context ctx) {
        File root = getExternalStorageDirectory(ctx);
        return StorageUtil.getExternalCacheDirByExternalStorageDirectory(ctx, root);
    }

    //////////////////////////////////

    public static File getEditRootDir(Context ctx) {
        File root = getRamDataDir(ctx);
        File dir = new File(root, "note_edit");

        // Failure here is fatal: the problem is logged to file first and then thrown as a
        // RuntimeException, because callers expect a usable directory.
        if (!FileUtil.mkdirsSafely(dir)) {
            Logger.printExceptionToFile(new Exception("failed to mk note edit dir: " + dir.getAbsolutePath()));
            throw new RuntimeException("failed to mk note edit dir: " + dir.getAbsolutePath());
        }

        return dir;
    }

    public static File getEditRecordDir(Context ctx) {
        File root = getRamDataDir(ctx);
        File dir = new File(root, "note_record");

        if (!FileUtil.mkdirsSafely(dir)) {
            Logger.printExceptionToFile(new Exception("failed to mk note edit dir: " + dir.getAbsolutePath()));
            throw new RuntimeException("failed to mk note edit dir: " + dir.getAbsolutePath());
        }

        return dir;
    }

    //////////////////////////////////

    public static long getFreeSpace(File directory) {
        StatFs sf = new StatFs(directory.getAbsolutePath());
        // Free space is block size times available blocks. For example, 4096-byte blocks with 1000
        // available give 4,096,000 bytes.
        long freeBytes = sf.getBlockSizeLong() * sf.getAvailableBlocksLong();

        return freeBytes;
    }

    public static File getAlbumExternalStorageDir(String albumName) {
        // Get the directory for the user's public pictures directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
        FileUtil.mkdirsSafely(file);
        return file;
    }

    public static String getTempImageFile(Context context) {
        File fileDir = getNoMediaImageCacheDir(context);
        // The same file name is returned on every call, so each caller overwrites the previous
        // temporary image.
        return new File(fileDir, "temp_image.png").getAbsolutePath();
    }

    public static String getAbstractDatabaseFile(Context context, String userId) {
        String dataDir = getAccountDataDirectory(context, userId);
        return new File(dataDir, "temp.db").getAbsolutePath();
    }

    public static long getNotesCapacityOfAccount(Context context, String userId) {
        String ziws = getAccountDataDirectory(context, userId);
        // Reports whatever FileUtil.sizeOfDirectory computes for the account folder with the "ziw"
        // argument.
        return FileUtil.sizeOfDirectory(new File(ziws), "ziw");
    }

    ///////////////////////////////////
    private static File getRamCacheDir(Context ctx) {
        return ctx.getCacheDir();
    }

    private static File getRamDataDir(Context ctx) {
        return ctx.getFilesDir();
    }

    public static File getTemplatesDir(Context ctx) {
        File file = new File(getRamCacheDir(ctx), ".templates");
        if (!file.exists()) {
            file.mkdirs();
        }
        // If a plain file already holds this name, it is deleted and replaced with a directory, so
        // callers always get a folder.
        if (file.isFile()) {
            file.delete();
            file.mkdirs();
        }
        return file;
    }

    public static File getMedalsDir(Context ctx) {
        File file = new File(getRamCacheDir(ctx), ".medals");
        if (!file.exists()) {
            file.mkdirs();
        }
        if (file.isFile()) {
            file.delete();
            file.mkdirs();
        }
        return file;
    }

    public static File getAdDir(Context ctx) {
        File file = new File(getRamCacheDir(ctx), ".ads");
        if (!file.exists()) {
            file.mkdirs();
        }
        if (file.isFile()) {
            file.delete();
            file.mkdirs();
        }
        return file;
    }

    ///////////////////////////////////

    public static File getNoMediaImageCacheDir(Context ctx) {
        File dir = ensureCacheDir(ctx, ".wiz_image");

        // add ".nomedia" if not exists
        File nomedia = new File(dir, ".nomedia");
        // The ".nomedia" marker stops the Android media scanner from indexing these cached images.
        // A failure to create it is only logged, and the directory is still returned.
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                Logger.printExceptionToFile(e);
            }
        }

        return dir;
    }

    public static File getClipImageCacheDirectory(Context ctx) {
        return ensureCacheDir(ctx, ".clip_image");
    }

    /**
     * A scratch file that a certificate password is checked with, by encrypting and decrypting it.
     */
    public static File getTempCertFileForValid(Context ctx) {
        return new File(getRamCacheDir(ctx), "temp_cert_valid.dat");
    }

    public static File getMediaImageDataDir(Context ctx) {
        return ensureDataDir(ctx, "wiz_image");
    }

    public static File getMediaDocumentDataDir(Context ctx) {
        return ensureDataDir(ctx, "wiz_doc");
    }

    private static File ensureCacheDir(Context ctx, String kind) {
        File root = getCacheDirectory(ctx);
        return ensureDir(root, kind);
    }

    private static File ensureDataDir(Context ctx, String kind) {
        File root = getDataDirectory(ctx);
        return ensureDir(root, kind);
    }

    /**
     * The directory is created if it is missing. The later isFile check covers the case where a
     * plain file already holds the name: it is deleted and a directory is made in its place.
     */
    private static File ensureDir(File parent, String kind) {
        File path = new File(parent, kind);

        if (!path.exists()) {
            path.mkdirs();
        }

        // in case we have created a file with the same name
        if (path.isFile()) {
            path.delete();
            path.mkdirs();
        }

        return path;
    }

    public static File getExternalPictureDir() {
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        FileUtil.mkdirsSafely(file);
        return file;
    }

    public static File getExternalDocumentDir() {
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        FileUtil.mkdirsSafely(file);
        return file;
    }


}
