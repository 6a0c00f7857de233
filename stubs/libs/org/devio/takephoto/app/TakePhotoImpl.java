// Replacement for the TakePhoto library (not served by any registry): photos come from the
// camera or gallery app through plain intents; images come back scaled down as the compress
// config asks.
package org.devio.takephoto.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.devio.takephoto.compress.CompressConfig;
import org.devio.takephoto.model.CropOptions;
import org.devio.takephoto.model.LubanOptions;
import org.devio.takephoto.model.TImage;
import org.devio.takephoto.model.TResult;

public class TakePhotoImpl implements TakePhoto {
    private static final int REQUEST_CAPTURE = 0x7101;
    private static final int REQUEST_PICK = 0x7102;
    private static final int MAX_CROP_SIDE = 2048;

    private final Activity activity;
    private final TakeResultListener listener;
    /** The file the photo or the cropped image goes to; null for a plain gallery pick. */
    private Uri outUri;
    /** Where the camera writes: outUri, or a MediaStore entry when outUri is a file Uri. */
    private Uri captureUri;
    private int limit = 1;
    private int cropX;
    private int cropY;
    /** How each image handed back is compressed; null for as taken. */
    private CompressConfig compressConfig;

    public TakePhotoImpl(Activity activity, TakeResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            outUri = savedInstanceState.getParcelable("takephoto_out");
            captureUri = savedInstanceState.getParcelable("takephoto_capture");
            limit = savedInstanceState.getInt("takephoto_limit", 1);
            cropX = savedInstanceState.getInt("takephoto_crop_x");
            cropY = savedInstanceState.getInt("takephoto_crop_y");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("takephoto_out", outUri);
        outState.putParcelable("takephoto_capture", captureUri);
        outState.putInt("takephoto_limit", limit);
        outState.putInt("takephoto_crop_x", cropX);
        outState.putInt("takephoto_crop_y", cropY);
    }

    @Override
    public void onEnableCompress(CompressConfig config, boolean showCompressDialog) {
        // showCompressDialog is ignored here, so no dialog appears while images are compressed,
        // whereas the TakePhoto library shows a progress dialog during compression when this flag
        // is true.
        compressConfig = config;
    }

    @Override
    public void onPickFromCapture(Uri outUri) {
        setCrop(null);
        capture(outUri);
    }

    @Override
    public void onPickFromCaptureWithCrop(Uri outUri, CropOptions options) {
        setCrop(options);
        capture(outUri);
    }

    @Override
    public void onPickMultiple(int limit) {
        setCrop(null);
        outUri = null;
        pick(limit);
    }

    @Override
    public void onPickFromGalleryWithCrop(Uri outUri, CropOptions options) {
        setCrop(options);
        this.outUri = outUri;
        pick(1);
    }

    private void setCrop(CropOptions options) {
        cropX = options == null ? 0 : options.getAspectX();
        cropY = options == null ? 0 : options.getAspectY();
    }

    private void capture(Uri outUri) {
        this.outUri = outUri;
        captureUri = outUri;
        // A file Uri may not be handed to another app, so the camera writes a MediaStore entry
        // that is copied to the file afterwards.
        if ("file".equals(outUri.getScheme()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            captureUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new ContentValues());
            if (captureUri == null) {
                fail("Cannot create the picture file");
                return;
            }
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        start(intent, REQUEST_CAPTURE);
    }

    private void pick(int limit) {
        this.limit = Math.max(1, limit);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (this.limit > 1) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        start(intent, REQUEST_PICK);
    }

    private void start(Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            fail("No app can provide a picture");
        }
    }

    private void fail(String message) {
        listener.takeFail(new TResult(new ArrayList<TImage>()), message);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAPTURE && requestCode != REQUEST_PICK) {
            return;
        }
        boolean tempEntry = requestCode == REQUEST_CAPTURE && !captureUri.equals(outUri);
        try {
            if (resultCode != Activity.RESULT_OK) {
                listener.takeCancel();
                return;
            }
            ArrayList<TImage> images = new ArrayList<>();
            if (requestCode == REQUEST_CAPTURE) {
                File file = new File(outUri.getPath());
                if (tempEntry) {
                    copy(captureUri, file);
                }
                images.add(new TImage(file.getPath()));
            } else {
                List<Uri> picked = pickedUris(data);
                for (int i = 0; i < picked.size() && i < limit; i++) {
                    File file = outUri != null ? new File(outUri.getPath()) : newPickFile(picked.get(i), i);
                    copy(picked.get(i), file);
                    images.add(new TImage(file.getPath()));
                }
            }
            if (images.isEmpty()) {
                fail("No picture was chosen");
                return;
            }
            // No crop screen is opened here. Only the first image is cut, by keeping its middle at
            // the cropX : cropY ratio, and the withOwnCrop choice in CropOptions is never read.
            // The TakePhoto library instead hands the image to a crop activity where the user
            // chooses the area.
            if (cropX > 0 && cropY > 0) {
                crop(new File(images.get(0).getCompressPath()));
            }
            for (int i = 0; compressConfig != null && i < images.size(); i++) {
                images.set(i, new TImage(compress(new File(images.get(i).getCompressPath())).getPath()));
            }
            listener.takeSuccess(new TResult(images));
        } catch (IOException | SecurityException e) {
            fail(e.toString());
        } finally {
            if (tempEntry) {
                activity.getContentResolver().delete(captureUri, null, null);
            }
        }
    }

    private static List<Uri> pickedUris(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data == null) {
            return uris;
        }
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }

    private File newPickFile(Uri uri, int index) {
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(activity.getContentResolver().getType(uri));
        File dir = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
        return new File(dir, System.currentTimeMillis() + "_" + index + "." + (ext == null ? "jpg" : ext));
    }

    private void copy(Uri from, File to) throws IOException {
        File dir = to.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        try (InputStream in = activity.getContentResolver().openInputStream(from);
             OutputStream out = new FileOutputStream(to)) {
            if (in == null) {
                throw new IOException("Cannot read " + from);
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** Keeps the middle of the image at the ratio cropX : cropY, written back to the same file. */
    private void crop(File file) throws IOException {
        BitmapFactory.Options bounds = bounds(file);
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX_CROP_SIDE) {
            sample *= 2;
        }
        Bitmap source = decode(file, sample);
        int w = source.getWidth();
        int h = source.getHeight();
        int cw = w;
        int ch = h;
        if ((long) w * cropY > (long) h * cropX) {
            cw = (int) ((long) h * cropX / cropY);
        } else {
            ch = (int) ((long) w * cropY / cropX);
        }
        Bitmap cropped = Bitmap.createBitmap(source, (w - cw) / 2, (h - ch) / 2, Math.max(1, cw), Math.max(1, ch));
        write(cropped, file, 90);
    }

    private static BitmapFactory.Options bounds(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        return bounds;
    }

    /** The image at 1/sample of its size. */
    private static Bitmap decode(File file, int sample) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap image = BitmapFactory.decodeFile(file.getPath(), options);
        if (image == null) {
            throw new IOException("Not an image: " + file);
        }
        return image;
    }

    private static boolean isPng(File file) {
        return file.getName().toLowerCase().endsWith(".png");
    }

    /** Writes the image as PNG or JPEG, after the file's name (quality applies to JPEG only). */
    private static void write(Bitmap image, File file, int quality) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            image.compress(isPng(file) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, out);
        }
    }

    /**
     * Scales the image down so that its longer side is the maximum width, its ratio kept (a smaller
     * image is left as it is), and lowers the JPEG quality while the file is larger than the maximum
     * size. The result replaces the file, or goes beside it when the raw image is kept.
     */
    private File compress(File file) throws IOException {
        LubanOptions limits = compressConfig.getLubanOptions();
        BitmapFactory.Options bounds = bounds(file);
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        int side = compressConfig.isEnablePixelCompress() && limits.getMaxWidth() > 0
                ? Math.min(longest, limits.getMaxWidth()) : longest;
        boolean tooLarge = compressConfig.isEnableQualityCompress() && limits.getMaxSize() > 0
                && file.length() > limits.getMaxSize();
        if (longest <= 0 || side == longest && !tooLarge) {
            return file;
        }
        int sample = 1;
        while (longest / (sample * 2) >= side) {
            sample *= 2;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(decode(file, sample),
                Math.max(1, (int) ((long) bounds.outWidth * side / longest)),
                Math.max(1, (int) ((long) bounds.outHeight * side / longest)), true);
        File out = compressConfig.isEnableReserveRaw()
                ? new File(file.getParentFile(), "compressed_" + file.getName()) : file;
        int quality = 90;
        write(scaled, out, quality);
        while (tooLarge && !isPng(out) && quality > 10 && out.length() > limits.getMaxSize()) {
            quality -= 10;
            write(scaled, out, quality);
        }
        return out;
    }
}
