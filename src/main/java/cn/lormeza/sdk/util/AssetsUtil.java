/*
 * Copies a file bundled in the Android app's assets to a path on disk by streaming it through
 * Commons IO, and closes both streams whether or not the copy succeeds.
 */
package cn.lormeza.sdk.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class AssetsUtil {
    private static InputStream getInputStreamFromAssets(Context context, String fileName) throws IOException {
        return context.getAssets().open(fileName);
    }

    /**
     * The asset is opened first and the destination is created or truncated second. If the open or
     * the copy throws, the exception reaches the caller after both streams are closed quietly, and
     * a partly written destination file can remain.
     */
    public static void copyAssetsFile(Context context, String assetFileName, String destFileName) throws IOException {
        InputStream ins = null;
        OutputStream os = null;
        try {
            ins = getInputStreamFromAssets(context, assetFileName);
            os = new FileOutputStream(destFileName);
            IOUtils.copy(ins, os);
        } finally {
            IOUtils.closeQuietly(ins);
            IOUtils.closeQuietly(os);
        }
    }

    public static void copyAssetsFile(Context context, String assetFileName, File destFile) throws IOException {
        copyAssetsFile(context, assetFileName, destFile.getAbsolutePath());
    }
}
