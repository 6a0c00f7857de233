package cn.lormeza.sdk.util2;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Collection;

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

}
