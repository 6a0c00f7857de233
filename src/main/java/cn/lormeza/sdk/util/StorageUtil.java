/*
 * Works out the app's own files and cache folders on a chosen storage volume, after checking that
 * the volume's root is one of the mounted roots found now. Those roots come from the app's
 * external files folders, cut back to the volume root, plus the primary external storage folder
 * and "/sdcard" when mounted. It also checks whether a path is on primary storage and whether a
 * destination has room for a copy.
 */
package cn.lormeza.sdk.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageUtil {

    private static final String DIR_ANDROID = "Android";
    private static final String DIR_DATA = "data";
    private static final String DIR_FILES = "files";
    private static final String DIR_CACHE = "cache";


    /**
     * Returns <root>/Android/data/<package>/files. The root must equal a mounted root as an
     * absolute path string, so a subfolder of a volume or an alias that is not in the list is
     * logged and then rejected with a RuntimeException.
     */
    public static synchronized File getExternalFilesDirByExternalStorageDirectory(Context context, File externalStorageDirectory) {

        List<String> storagePaths = StorageUtil.getCompatibleStoragePaths(context);
        if (!storagePaths.contains(externalStorageDirectory.getAbsolutePath())) {
            logExternalStorageNotAvailableException(storagePaths, externalStorageDirectory);
            throw new RuntimeException("The storage is not available, file : " + externalStorageDirectory.getAbsolutePath());
        }

        File rootPath = externalStorageDirectory;
        return FileUtil.buildPath(rootPath, DIR_ANDROID, DIR_DATA, context.getPackageName(), DIR_FILES);
    }

    /**
     * Same mounted-root check as the files variant, but the built path ends in the cache folder.
     */
    public static synchronized File getExternalCacheDirByExternalStorageDirectory(Context context, File externalStorageDirectory) {
        List<String> storagePaths = StorageUtil.getCompatibleStoragePaths(context);
        if (!storagePaths.contains(externalStorageDirectory.getAbsolutePath())) {
            logExternalStorageNotAvailableException(storagePaths, externalStorageDirectory);
            throw new RuntimeException("The storage is not available, file : " + externalStorageDirectory.getAbsolutePath());
        }

        File rootPath = externalStorageDirectory;
        return FileUtil.buildPath(rootPath, DIR_ANDROID, DIR_DATA, context.getPackageName(), DIR_CACHE);
    }

    /**
     * Joins every root with a trailing comma, e.g. "/a,/b,", and writes the text through Logger
     * wrapped in an Exception, so it goes to the exception log.
     */
    private static void logExternalStorageNotAvailableException(List<String> storagePaths, File externalStorageDirectory) {
        StringBuilder sb = new StringBuilder();
        for (String s : storagePaths) {
            sb.append(s).append(",");
        }

        String content = String.format("paths: %s path: %s", sb.toString(),  externalStorageDirectory.getAbsolutePath());
        Logger.printExceptionToFile(new Exception(content));
    }

    /**
     * The list can hold duplicates, since the primary root may come from both sources; the
     * contains() checks are not affected by them.
     */
    private static List<String> getCompatibleStoragePaths(Context context) {
        List<String> res = StorageUtil.getStoragePaths(context);

        String externalSdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (StorageUtil.isMediaMounted(new File(externalSdcard))) {
            res.add(externalSdcard);
        }

        // This literal spelling is added so callers that pass "/sdcard" as-is still match when it
        // is mounted.
        String externalSdcard2 = "/sdcard";
        if (StorageUtil.isMediaMounted(new File(externalSdcard2))) {
            res.add(externalSdcard2);
        }

        return res;
    }

    public static List<String> getStoragePaths(Context context) {
        List<String> res = new ArrayList<>();

        // Entries can be null for volumes that are not available, and those are skipped.
        for (File f : context.getExternalFilesDirs(null)) {
            if (f != null) {
                if (StorageUtil.isMediaMounted(f)) {
                    String p = f.getAbsolutePath();
                    // Cuts at the separator just before the first "Android", e.g.
                    // "/storage/emulated/0/Android/data/pkg/files" becomes "/storage/emulated/0".
                    p = p.substring(0, p.indexOf("Android") - 1);
                    res.add(p);
                }
            }
        }

        return res;
    }

    public static boolean isMediaMounted(File file) {
        return TextUtils.equals(Environment.getExternalStorageState(file), Environment.MEDIA_MOUNTED);
    }

    /**
     * A substring test against the primary files folder, so "/storage/emulated/0" matches
     * "/storage/emulated/0/Android/data/pkg/files".
     */
    public static boolean isPrimaryStorage(Context context, String path) {
        File realPrimaryRootDir = context.getExternalFilesDir(null);
        if (realPrimaryRootDir == null) {
            return true;   // if android can't get files dir, the rootPath must be the primary storage
        }

        String realPrimaryRootPath = realPrimaryRootDir.getAbsolutePath();
        return realPrimaryRootPath.contains(path);
    }

    /**
     * Free space is block size times available blocks on the destination's filesystem, e.g. 4096 ×
     * 1000 = 4,096,000 bytes. The source size must be strictly smaller, so an exact fit returns
     * false.
     */
    public static boolean isEnoughToCopy(File src, File dst) {
        StatFs stat = new StatFs(dst.getAbsolutePath());
        long bytesPerBlock = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        long dstSize = bytesPerBlock * availableBlocks;
        long srcSize = FileUtil.sizeOf(src);

        return dstSize > srcSize;
    }

}
