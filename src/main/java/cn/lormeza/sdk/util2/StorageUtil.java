/*
 * Finds which external storage volumes are mounted and builds this app's files and cache
 * directories under a given volume. getStoragePaths lists volume roots, from getExternalFilesDirs
 * on KitKat and later or from the hidden getVolumePaths through reflection before that. It keeps
 * only the roots that isMediaMounted reports as mounted, and the two directory getters reject a
 * volume missing from that list. The remaining helpers tell whether a path belongs to the primary
 * volume and whether a target has room for a source directory.
 */
package cn.lormeza.sdk.util2;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import cn.lormeza.sdk.exception.ExternalStorageNotAvailableException;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class StorageUtil {

    private static final String DIR_FILES = "files";
    private static final String DIR_CACHE = "cache";
    private static final String DIR_DATA = "data";
    private static final String DIR_ANDROID = "Android";

    /**
     * The volume's absolute path must equal one of the listed roots exactly, so a subdirectory of
     * a mounted volume is rejected too; the result is volume/Android/data/package/files.
     */
    public static synchronized File getExternalFilesDirByExternalStorageDirectory(Context context, File externalStorageDirectory) throws ExternalStorageNotAvailableException {

        List<String> storagePaths = getStoragePaths(context);

        if(!storagePaths.contains(externalStorageDirectory.getAbsolutePath())){
            // 此外部存储已经不可用了
            throw new ExternalStorageNotAvailableException(externalStorageDirectory);
        }

        return FileUtil.buildPath(externalStorageDirectory,DIR_ANDROID, DIR_DATA, context.getPackageName(), DIR_FILES);
    }

    /**
     * Same check as the files variant, ending in the cache directory instead.
     */
    public static synchronized File getExternalCacheDirByExternalStorageDirectory(Context context, File externalStorageDirectory) throws ExternalStorageNotAvailableException {

        List<String> storagePaths = getStoragePaths(context);

        if(!storagePaths.contains(externalStorageDirectory.getAbsolutePath())){
            // 此外部存储已经不可用了
            throw new ExternalStorageNotAvailableException(externalStorageDirectory);
        }

        return FileUtil.buildPath(externalStorageDirectory,DIR_ANDROID, DIR_DATA, context.getPackageName(), DIR_CACHE);
    }

    /**
     * 获取所有可用的外部存储路径
     * @param context 上下文
     * @return 可用的外部存储路径列表
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static List<String> getStoragePaths(Context context){

        List<String> paths = new ArrayList<String>();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){

            final File[] files = context.getExternalFilesDirs(null);

            for (File file : files) {
                // Entries can be null for a volume that is not currently available.
                if(file != null){
                    if(isMediaMounted(context,file)){

                        //Android目录之前的目录为实际的外部存储地址
                        String path = file.getAbsolutePath();
                        // Each entry is the app's files dir on one volume; cutting before
                        // "Android" and the separator ahead of it leaves the root, e.g.
                        // /storage/sdcard1/Android/data/p/files gives /storage/sdcard1.
                        paths.add(path.substring(0, path.indexOf("Android") - 1));
                    }
                }
            }

        }else{
            try {
                StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                // getVolumePaths is called by reflection; any failure keeps only the paths
                // collected so far, possibly none.
                Method method = sm.getClass().getMethod("getVolumePaths");
                String[] files = (String[]) method.invoke(sm);
                for (String file : files) {
                    if(isMediaMounted(context,file)){
                        paths.add(file);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return paths;
    }

    private static boolean isMediaMounted(Context context, File file) {

        // Starts as unmounted, so a failed reflective lookup on old releases reports false.
        String state = Environment.MEDIA_UNMOUNTED;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            state = Environment.getExternalStorageState(file);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            state = Environment.getStorageState(file);
        } else {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            try {
                Method getVolumeState = sm.getClass().getMethod("getVolumeState", String.class);
                state = (String) getVolumeState.invoke(sm, file.getAbsolutePath());
            } catch (Exception e) {
                Logger.printExceptionToFile(e);
            }
        }

        // TextUtils.equals accepts a null state, which also counts as not mounted.
        return TextUtils.equals(state, Environment.MEDIA_MOUNTED);
    }

    public static boolean isMediaMounted(Context context, String path) {
        return isMediaMounted(context, new File(path));
    }


    public static boolean isPrimaryStorage(Context context, String storagePath){
        File primaryStorageFilePath = context.getExternalFilesDir(null);
        boolean isPrimaryStorage;
        // Without a primary external files dir, the path is treated as primary.
        if(primaryStorageFilePath == null){
            isPrimaryStorage = true;
        }else{
            String primaryStorageRealPath = primaryStorageFilePath.getAbsolutePath();
            // Substring test: /storage/emulated/0/Android/data/p/files contains
            // /storage/emulated/0, so that root counts as primary.
            isPrimaryStorage = primaryStorageRealPath.contains(storagePath);
        }
        return isPrimaryStorage;
    }

    /**
     * 判断目标空间是否足以容纳源目录
     * @param sourceDirPath 源目录
     * @param targetDirPath 目标目录
     * @return 是否足够
     */
    public static boolean isEnoughToCopy(File sourceDirPath, File targetDirPath) {

        StatFs stat = new StatFs(targetDirPath.getAbsolutePath());
        long blocSize = stat.getBlockSize();
        long availaBlock = stat.getAvailableBlocks();
        // Free bytes are the available blocks times the block size, e.g. 1000 blocks of 4096 bytes
        // give 4,096,000.
        long availableSpare = availaBlock * blocSize;

        long neededSize = FileUtils.sizeOf(sourceDirPath);
        // sizeOf sums the source recursively, and the target needs strictly more free space, so an
        // exact fit returns false.
        return availableSpare > neededSize;
    }



}
