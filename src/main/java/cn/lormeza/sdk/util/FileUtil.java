package cn.lormeza.sdk.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import cn.lormeza.sdk.api.WizStorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Stateless file helpers. Extensions in this class keep their leading dot, e.g. ".png".
 */
@SuppressWarnings("unused")
public class FileUtil {

    public enum FileType {
        AUDIO(""), IMAGE("image/*"), VIDEO("video/*"), WEB_PAGE("text/html"), WEB_STYLE("text/css"), WORD(
                "application/msword"), WORDX(
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document"), PPT(
                "application/vnd.ms-powerpoint"), PPTX(
                "application/vnd.openxmlformats-officedocument.presentationml.presentation"), EXCEL(
                "application/vnd.ms-excel"), EXCELX("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"), TXT(
                "text/plain"), PDF("application/pdf"), OTHERS("*/*"), EPUB("application/epub+zip"), MOBI(
                "application/x-mobipocket-ebook"), UMD("application/umd");

        private String mimeType;

        FileType(String mimeType) {
            this.mimeType = mimeType;
        }

        public String getMimeType() {
            return mimeType;
        }
    }

    /**
     * 基于parent，循环生成路径，如果parent为null，则new File(segments[0]) 依次创建
     * File(File,String)构造函数，最后生成路径的层级为segments的长度
     */
    public static File buildPath(File parent, String... segments) {
        File result = parent;
        for (String segment : segments) {
            if (result == null) {
                // This runs only while there is no base yet. A null first segment with a null
                // parent would pass null to File(String).
                result = new File(segment);
            } else if (segment != null) {
                result = new File(result, segment);
            }
        }
        return result;
    }

    // 遇到同名文件时，避免目录创建不了。
    public static synchronized boolean mkdirsSafely(File folde) {
        boolean isFolde = false;
        if (folde.isDirectory()) {
            isFolde = true;
        } else {
            if (folde.isFile()) {
                // A regular file with the same name would make mkdirs fail, so it is removed
                // first. Its content is lost.
                folde.delete();
            }
            folde.mkdirs();
            isFolde = folde.isDirectory();
        }
        return isFolde;
    }

    public static String getFileExtensionByFile(File file) {
        return getFileExtensionByFileName(file.getName());
    }

    /**
     * 根据文件名返回文后缀名
     * 
     * @param fileName
     * @return
     */
    private static String getFileExtensionByFileName(String fileName) {
        // The extension includes the dot and only the last one counts: "a.tar.gz" gives ".gz",
        // "notes" gives "". A name like ".txt" gives ".txt".
        int lastDot = fileName.lastIndexOf(".");

        if (lastDot < 0) {
            return "";
        }

        String extension = fileName.substring(lastDot);
        return extension;
    }

    public static FileType getFileTypeByFile(File file) {
        return getFileTypeByFileExtension(getFileExtensionByFile(file));
    }

    public static FileType getFileTypeByFileName(String fileName) {
        return getFileTypeByFileExtension(getFileExtensionByFileName(fileName));
    }

    /**
     * 根据文件后缀名获得对应的FileType类型
     * 
     * @param extension
     * @return
     */
    private static FileType getFileTypeByFileExtension(String extension) {
        // Matching ignores case, so ".JPG" is an image. A missing or unlisted extension gives
        // OTHERS.
        FileType type = FileType.OTHERS;

        if (TextUtils.isEmpty(extension)) {
            return type;
        }

        switch (extension.toLowerCase()) {
            case ".jpg":
            case ".png":
            case ".jpeg":
            case ".gif":
            case ".bmp":
                type = FileType.IMAGE;
                break;
            case ".mp3":
            case ".wav":
            case ".amr":
            case ".m4a":
                type = FileType.AUDIO;
                break;
            case ".avi":
            case ".rmvb":
            case ".mp4":
            case ".flv":
                type = FileType.VIDEO;
                break;

            case ".doc":
                type = FileType.WORD;
                break;
            case ".docx":
                type = FileType.WORDX;
                break;

            case ".xls":
                type = FileType.EXCEL;
                break;
            case ".xlsx":
                type = FileType.EXCELX;
                break;

            case ".ppt":
                type = FileType.PPT;
                break;
            case ".pptx":
                type = FileType.PPTX;
                break;

            case ".html":
            case ".xhtml":
            case ".mht":
                type = FileType.WEB_PAGE;
                break;

            case ".css":
                type = FileType.WEB_STYLE;
                break;

            case ".txt":
                type = FileType.TXT;
                break;
            case ".pdf":
                type = FileType.PDF;
                break;

            case ".epub":
                type = FileType.EPUB;
                break;

            case ".mobi":
                type = FileType.MOBI;
                break;
            case ".umd":
                type = FileType.UMD;
                break;

            default:
                break;
        }

        return type;
    }

    public static boolean isImageFile(File file) {
        return FileType.IMAGE.equals(getFileTypeByFile(file));
    }

    public static boolean isWebPage(File file) {
        return FileType.WEB_PAGE.equals(getFileTypeByFile(file));
    }

    public static boolean isWebStyle(File file) {
        return FileType.WEB_STYLE.equals(getFileTypeByFile(file));
    }

    /**
     * 计算directory目录中所有后缀名为为extension的所有的文件的总大小。
     * 
     * @param directory
     * @param extension
     * @return
     */
    public static long sizeOfDirectory(File directory, String extension) {
        if (directory == null) {
            throw new NullPointerException();
        }
        long size = 0;
        // A path that exists but is not a directory, or does not exist, sums to 0.
        if (directory.isDirectory()) {
            size = 0;
            // Commons IO adds the dot itself here, so extension must be passed without it, e.g.
            // "txt" and not ".txt". Subdirectories are searched too.
            Collection<File> listFiles = FileUtils.listFiles(directory, new String[]{extension}, true);
            for (File tmpFile : listFiles) {
                size += tmpFile.length();
            }
        }
        return size;
    }

    /**
     * Truncates any existing file, then writes the UTF-8 header bytes followed by data as UTF-8.
     */
    public static void writeStringToFileWithUTF8Head(File file, String data) throws IOException {
        OutputStreamWriter osw = null;
        try {
            FileOutputStream fos = new FileOutputStream(file);
            String utf8 = "UTF-8";
            osw = new OutputStreamWriter(fos, utf8);
            // The header goes straight to fos before osw has written anything, so it lands at the
            // start of the file.
            addUTF8Head(utf8, fos);
            osw.write(data);
        } finally {
            // Closing osw flushes the encoded text and also closes fos.
            IOUtils.closeQuietly(osw);
        }
    }

    /**
     * Overwrites the file with no header bytes.
     */
    public static void writeStringToFile(File file, String data) throws IOException {
        OutputStreamWriter osw = null;
        try {
            FileOutputStream fos = new FileOutputStream(file);
            String utf8 = "UTF-8";
            osw = new OutputStreamWriter(fos, utf8);
            osw.write(data);
        } finally {
            IOUtils.closeQuietly(osw);
        }
    }

    /*
     * 添加文件头，16进制st2(3) BYTE[] 解决文件编码问题
     */
    private static void addUTF8Head(String charset, FileOutputStream fos) {
        // Only the exact spellings "utf-8" and "UTF-8" get the header. A failed header write is
        // logged, and the caller still writes the data.
        if (!charset.equals("utf-8") && !charset.equals("UTF-8")) {
            return;
        }
        byte[] b = new byte[3];
        b[0] = (byte)0xEF;
        b[1] = (byte)0xBB;
        b[2] = (byte)0xBF;
        try {
            fos.write(b);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 移动目录，先将目标位置的目录删除，再移动。
     * 
     * @param srcDir
     * @param destDir
     * @throws IOException
     */
    public static void moveDirectory(File srcDir, File destDir) throws IOException {
        // Commons IO refuses to move onto an existing directory, so the destination is removed
        // first. Whatever it held is lost even if the move then fails.
        FileUtils.deleteDirectory(destDir);
        FileUtils.moveDirectory(srcDir, destDir);
    }

    /**
     * 通过inJustDecodeBounds检索图片属性，而不将图片内容读取到内存中。
     * 
     * @param filepath
     *            图片路径。
     * @return 且是否展示的是图片
     */
    public static boolean isImgFile(String filepath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filepath, options);
        // With inJustDecodeBounds only the header is read. outWidth stays -1 when the file cannot
        // be decoded as a bitmap.
        return options.outWidth != -1;
    }

    /**
     * Thrown when the storage chosen for the app's data is not mounted.
     */
    public static class StorageUnAvailable extends Exception {
        public StorageUnAvailable() {
            super("storage unavailable");
        }
    }

    public static boolean isImageFile(String path) {
        return !TextUtils.isEmpty(path) && isImageFile(new File(path));
    }

    public static FileType getFileTypeByFilePath(String filePath) {
        return getFileTypeByFileName(new File(filePath).getName());
    }

    /**
     * The MIME type the system knows for the file's extension, or null when it knows none.
     */
    public static String getFileMIMEType(File file) {
        String ext = getFileExtensionByFile(file);
        if (ext.length() <= 1) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1).toLowerCase());
    }

    /**
     * The last segment of a path or URL, after the last '/' or '\\'.
     */
    public static String extractFileName(String path) {
        if (path == null) {
            return "";
        }
        int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(index + 1);
    }

    /**
     * The extension of the path's file name with its dot, e.g. ".png"; "" when it has none.
     */
    public static String extractFileExt(String path) {
        return getFileExtensionByFileName(extractFileName(path));
    }

    /**
     * Appends the separator unless the path already ends with one. An empty path stays empty.
     */
    public static String pathAddBackslash(String path) {
        if (TextUtils.isEmpty(path) || path.endsWith(File.separator)) {
            return path;
        }
        return path + File.separator;
    }

    public static boolean fileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean fileExists(File file) {
        return file != null && file.exists();
    }

    /**
     * Size in bytes of a file, or of everything in a directory; 0 when it does not exist.
     */
    public static long sizeOf(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        return FileUtils.sizeOf(file);
    }

    /**
     * Copies the file, creating the destination's folder when needed.
     */
    public static void copyFile(File src, File dest) throws IOException {
        FileUtils.copyFile(src, dest);
    }

    /**
     * Deletes a plain file; a directory or a missing path is left alone.
     */
    public static void deleteFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            deleteFile(new File(path));
        }
    }

    public static void deleteFile(File file) {
        if (file != null && file.isFile()) {
            file.delete();
        }
    }

    /**
     * Deletes a file, or a directory with all it holds. A missing path is not an error.
     */
    public static void deleteFileOrDirectory(File file) throws IOException {
        if (file != null && file.exists()) {
            FileUtils.forceDelete(file);
        }
    }

    /**
     * As deleteFileOrDirectory, but failures are ignored.
     */
    public static void deleteFileOrDirectoryQuietly(File file) {
        if (file != null) {
            FileUtils.deleteQuietly(file);
        }
    }

    public static void deleteFileOrDirectoryQuietly(String path) {
        if (!TextUtils.isEmpty(path)) {
            deleteFileOrDirectoryQuietly(new File(path));
        }
    }

    /**
     * Deletes the directory with all it holds; failures are ignored.
     */
    public static void deleteDirectory(String path) {
        deleteFileOrDirectoryQuietly(path);
    }

    public static void moveDirectory(String srcDir, String destDir) throws IOException {
        moveDirectory(new File(srcDir), new File(destDir));
    }

    /**
     * Reads a text file. A byte order mark picks UTF-8, UTF-16LE or UTF-16BE and is dropped;
     * without one the text is read as UTF-8. A missing or unreadable file gives "".
     */
    public static String loadTextFromFile(File file) {
        if (file == null || !file.isFile()) {
            return "";
        }
        try {
            byte[] data = FileUtils.readFileToByteArray(file);
            int skip = 0;
            String charset = "UTF-8";
            if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB
                    && (data[2] & 0xFF) == 0xBF) {
                skip = 3;
            } else if (data.length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE) {
                skip = 2;
                charset = "UTF-16LE";
            } else if (data.length >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF) {
                skip = 2;
                charset = "UTF-16BE";
            }
            return new String(data, skip, data.length - skip, charset);
        } catch (IOException e) {
            Logger.printExceptionToFile(e);
            return "";
        }
    }

    public static String loadTextFromFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        return loadTextFromFile(new File(path));
    }

    /**
     * Writes text in the given charset, creating the folder when needed. For UTF-8 the file
     * starts with the UTF-8 header bytes.
     */
    public static void saveTextToFile(String path, String text, String charset) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            mkdirsSafely(parent);
        }
        OutputStreamWriter osw = null;
        try {
            FileOutputStream fos = new FileOutputStream(file);
            osw = new OutputStreamWriter(fos, Charset.forName(charset));
            addUTF8Head(charset, fos);
            osw.write(text == null ? "" : text);
        } finally {
            IOUtils.closeQuietly(osw);
        }
    }

    /**
     * Rewrites a text file (read as loadTextFromFile reads it) as UTF-8 with the header bytes.
     * A missing file is left alone; a failed write is logged.
     */
    public static void reSaveFileToUTF8(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return;
        }
        try {
            writeStringToFileWithUTF8Head(file, loadTextFromFile(file));
        } catch (IOException e) {
            Logger.printExceptionToFile(e);
        }
    }

    /**
     * Copies an asset to destFileName, creating its folder. False when the asset is missing or
     * the copy fails.
     */
    public static boolean copyAssetsFile(Context ctx, String assetFileName, String destFileName) {
        File dest = new File(destFileName);
        File parent = dest.getParentFile();
        if (parent != null) {
            mkdirsSafely(parent);
        }
        try {
            AssetsUtil.copyAssetsFile(ctx, assetFileName, dest);
            return true;
        } catch (IOException e) {
            dest.delete();
            return false;
        }
    }

    public static String loadStringFromAssetsFile(Context ctx, String assetFileName) {
        InputStream in = null;
        try {
            in = ctx.getAssets().open(assetFileName);
            return IOUtils.toString(in, "UTF-8");
        } catch (IOException e) {
            Logger.printExceptionToFile(e);
            return "";
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Internal folder for images the editor page loads (copied from the assets).
     */
    public static String getRamImagePath(Context ctx) {
        File dir = new File(ctx.getFilesDir(), "img");
        mkdirsSafely(dir);
        return dir.getAbsolutePath();
    }

    /**
     * Internal folder for the scripts that HTMLUtil.WizJSAction injects into note pages.
     */
    public static String getRamJavaScriptPath(Context ctx) {
        File dir = new File(ctx.getFilesDir(), "js");
        mkdirsSafely(dir);
        return dir.getAbsolutePath();
    }

    /**
     * The external cache folder on the storage chosen in the settings.
     */
    public static String getCacheRootPath(Context ctx) {
        return WizStorageManager.getCacheDirectory(ctx).getAbsolutePath();
    }

    /**
     * Roots of the mounted storages, e.g. "/storage/emulated/0".
     */
    public static String[] getStoragePaths(Context ctx) {
        List<String> paths = StorageUtil.getStoragePaths(ctx);
        return paths.toArray(new String[paths.size()]);
    }

    /**
     * True when the storage root is one of the mounted ones that hold an app folder.
     */
    public static boolean isSdCardAvailable(Context ctx, String storagePath) {
        return !TextUtils.isEmpty(storagePath) && StorageUtil.getStoragePaths(ctx).contains(storagePath);
    }

}
