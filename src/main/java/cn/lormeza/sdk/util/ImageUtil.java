package cn.lormeza.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.text.Html;
import android.text.TextUtils;
import android.webkit.WebView;

import cn.lormeza.sdk.api.WizStorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Bitmap helpers. Decoding that runs out of memory gives null instead of an error.
 */
public class ImageUtil {

    /**
     * Decodes the file as it is; null when it is no image or too large.
     */
    public static Bitmap getBitmap(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        try {
            return BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public static Drawable getDrawableFromSDCard(String path) {
        Bitmap bmp = getBitmap(path);
        return bmp == null ? null : new BitmapDrawable(bmp);
    }

    /**
     * Decodes the file scaled down, keeping its shape, to fit within maxWidth x maxHeight; a
     * smaller image keeps its size.
     */
    public static Bitmap zoomBitmap(Context ctx, String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bmp;
        try {
            bmp = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
        if (bmp == null) {
            return null;
        }
        float rate = Math.max(bmp.getWidth() / (float) maxWidth, bmp.getHeight() / (float) maxHeight);
        if (rate <= 1) {
            return bmp;
        }
        int w = Math.max(1, (int) (bmp.getWidth() / rate));
        int h = Math.max(1, (int) (bmp.getHeight() / rate));
        Bitmap scaled = resizeBitmap(bmp, w, h);
        if (scaled != bmp) {
            bmp.recycle();
        }
        return scaled;
    }

    public static Bitmap zoomBitmap(Context ctx, String path, int maxLength) {
        return zoomBitmap(ctx, path, maxLength, maxLength);
    }

    public static Bitmap resizeBitmap(Bitmap bmp, int width, int height) {
        if (bmp == null || width <= 0 || height <= 0) {
            return bmp;
        }
        return Bitmap.createScaledBitmap(bmp, width, height, true);
    }

    /**
     * The bitmap turned clockwise by degree; the given one is recycled when a new one is made.
     */
    public static Bitmap rotaingBitmap(Bitmap bmp, int degree) {
        if (bmp == null || degree % 360 == 0) {
            return bmp;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        if (rotated != bmp) {
            bmp.recycle();
        }
        return rotated;
    }

    /**
     * The clockwise turn in degrees that the photo's EXIF orientation asks for; 0 when none.
     */
    public static int readBitmapDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * A mutable copy that can be drawn on; the immutable one is recycled.
     */
    public static Bitmap convertToMutable(Bitmap bmp) {
        if (bmp == null || bmp.isMutable()) {
            return bmp;
        }
        Bitmap copy = bmp.copy(bmp.getConfig() != null ? bmp.getConfig() : Bitmap.Config.ARGB_8888, true);
        if (copy != null) {
            bmp.recycle();
        }
        return copy;
    }

    public static void recycleBmp(Bitmap bmp) {
        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
        }
    }

    /**
     * Saves as PNG, or as JPEG (quality 90) when the path ends in .jpg or .jpeg. False when it
     * fails.
     */
    public static boolean saveBitmap(Bitmap bmp, String path) {
        String lower = path == null ? "" : path.toLowerCase();
        Bitmap.CompressFormat format = lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        return saveBitmap(bmp, format, 90, path);
    }

    public static boolean saveBitmap(Bitmap bmp, Bitmap.CompressFormat format, int quality, String path) {
        if (bmp == null || bmp.isRecycled() || TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            FileUtil.mkdirsSafely(file.getParentFile());
        }
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            return bmp.compress(format, quality, os);
        } catch (IOException e) {
            Logger.printExceptionToFile(e);
            return false;
        } finally {
            IOUtils.closeQuietly(os);
        }
    }

    /**
     * A copy with the corners rounded off by half the shorter side, so a square gives a circle.
     */
    public static Bitmap getRoundCornerBitmap(Bitmap bmp) {
        if (bmp == null) {
            return null;
        }
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, w, h);
        float radius = Math.min(w, h) / 2f;
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.BLACK);
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmp, rect, rect, paint);
        return output;
    }

    public static Bitmap getRoundCornerBitmap(Context ctx, Bitmap bmp) {
        return getRoundCornerBitmap(bmp);
    }

    /**
     * True when the image's longer side is shorter than minLength dp; also true when the file is
     * no image.
     */
    public static boolean smallerThanMinLength(Context ctx, String path, int minLength) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return true;
        }
        return Math.max(options.outWidth, options.outHeight) < UnitUtil.dip2px(ctx, minLength);
    }

    /**
     * True when the image is large enough to be shown on its own (see smallerThanMinLength).
     */
    public static boolean filterImageByMinLength(Context ctx, String path, int minLength) {
        return !smallerThanMinLength(ctx, path, minLength);
    }

    /**
     * Loads an image for a text span, at most as wide as the screen. The bitmap is added to
     * images so the caller can recycle it later. Null when it cannot be read.
     */
    public static Drawable getDrawableForSpan(Activity activity, String uri, String imagePath, List<Bitmap> images) {
        if (TextUtils.isEmpty(uri)) {
            return null;
        }
        String path = uri.startsWith("file://") ? uri.substring("file://".length()) : uri;
        int maxWidth = activity.getResources().getDisplayMetrics().widthPixels;
        Bitmap bmp = zoomBitmap(activity, path, maxWidth, Integer.MAX_VALUE / 2);
        if (bmp == null) {
            return null;
        }
        if (images != null) {
            images.add(bmp);
        }
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bmp);
        drawable.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
        return drawable;
    }

    /**
     * Resolves img sources for Html.fromHtml: "file://" and absolute paths as they are, other
     * sources relative to baseUrl (a folder path or file URL).
     */
    public static Html.ImageGetter getImageGetter(final Activity activity, final String baseUrl,
            final String imagePath, final List<Bitmap> images) {
        return new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                if (TextUtils.isEmpty(source)) {
                    return null;
                }
                String path = source;
                if (!source.startsWith("file://") && !source.startsWith("/") && !TextUtils.isEmpty(baseUrl)) {
                    String base = baseUrl.startsWith("file://") ? baseUrl.substring("file://".length()) : baseUrl;
                    path = new File(base, source).getAbsolutePath();
                }
                try {
                    return getDrawableForSpan(activity, path, imagePath, images);
                } catch (OutOfMemoryError e) {
                    return null;
                }
            }
        };
    }

    /**
     * Draws the whole page of the web view (not just the visible part) into an image in the
     * image cache and returns its path; null when that fails.
     */
    public static String onCutoutWebViewAndSaveImage(Activity activity, WebView webView) {
        int width = webView.getWidth();
        int height = (int) (webView.getContentHeight() * webView.getScale());
        if (height <= 0) {
            height = webView.getHeight();
        }
        if (width <= 0 || height <= 0) {
            return null;
        }
        try {
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(Color.WHITE);
            webView.draw(canvas);
            File file = new File(WizStorageManager.getNoMediaImageCacheDir(activity),
                    "note_" + System.currentTimeMillis() + ".jpg");
            boolean saved = saveBitmap(bmp, Bitmap.CompressFormat.JPEG, 90, file.getAbsolutePath());
            bmp.recycle();
            return saved ? file.getAbsolutePath() : null;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
