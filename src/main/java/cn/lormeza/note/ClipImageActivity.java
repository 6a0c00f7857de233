/*
 * Lets the user crop an image file and returns the crop as a PNG file path. startForResult passes
 * the source path in the intent. onCreate decodes it, rotates it by its EXIF orientation and shows
 * it in ClipImageLayout, or closes if decoding yields nothing. Tapping the done item clips the
 * image, picks a temp file path and writes the PNG in a background action, whose onEnd returns
 * RESULT_OK with that path. The saveBitmap and savePath fields carry the clip and target path from
 * the menu handler to that background work.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import cn.lormeza.custom.clip.ClipImageLayout;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizStorageManager;
import cn.lormeza.sdk.exception.ExternalStorageNotAvailableException;
import cn.lormeza.sdk.util.WizMisc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ClipImageActivity extends WizBaseActivity {
    /**
     * Request code used by startForResult, so the caller can tell this activity's result apart
     * from others.
     */
    public static final int ACTIVITY_ID = WizMisc.getActivityId();
    /**
     * Intent extra holding the source image path; startForResult writes it and onCreate reads it.
     */
    private static final String KEY = "path";
    /**
     * Extra under which the saved PNG's path is returned to the caller.
     */
    public static final String RESULT_PATH = "crop_image";

    private ClipImageLayout mClipImageLayout = null;
    /**
     * Target path and clipped image, both set in onOptionsItemSelected before saveUploadAavatar
     * starts the background write that reads them.
     */
    private String savePath;
    private Bitmap saveBitmap;

    /**
     * Decodes the file at full size (sample size 1, not bounds-only). It returns null for a null
     * path or when opening or decoding fails, because IOException is printed rather than thrown.
     * The stream is closed in finally either way.
     */
    private Bitmap createBitmap(String pathName) {
        Bitmap result = null;
        if (pathName != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inJustDecodeBounds = false;
            options.inPurgeable = true; // 同时设置才会有效
            options.inInputShareable = true; // 当系统内存不够时候图片自动被回收
            options.inDither = false;
            options.inPurgeable = true;

            FileInputStream fs = null;
            try {
                fs = new FileInputStream(pathName);
                // Decoding goes through the open stream's file descriptor rather than the path.
                result = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, options);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fs != null) {
                    try {
                        fs.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Maps the EXIF orientation tag to a clockwise rotation in degrees; ROTATE_90 gives 90. Any
     * other value, including a missing tag, flips or a read error, gives 0.
     */
    private int readBitmapDegree(String filePath) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * Builds a new bitmap through a rotation matrix without filtering, so 90 degrees turns a
     * 400x300 image into 300x400.
     */
    private Bitmap rotateBitmap(int degree, Bitmap bitmap) {
        Matrix m = new Matrix();
        m.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
    }


    /**
     * Any existing file at path is replaced. PNG is lossless, so the quality value 100 has no
     * effect. I/O errors are thrown to the caller.
     */
    private void saveBitmap(Bitmap bitmap, String path) throws IOException {
        // An existing file is deleted first, so the PNG always starts from an empty file.
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream out = null;
        try {
            file.createNewFile();
            out = new FileOutputStream(file);
            // compress reports failure by returning false; turning that into IOException lets it
            // reach the caller like any write error.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Bitmap could not be compressed");
            }
            out.flush();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs saveBitmap off the main thread through WizAsyncAction. The work step writes saveBitmap
     * to savePath, and onEnd puts savePath into the result intent under RESULT_PATH and finishes.
     * Both fields must be set before this is called.
     */
    private void saveUploadAavatar() {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizAction() {
            @Override
            public void onBegin(Object loadingDialog) {
            }

            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread asyncThread, Object param) throws Exception {
                ClipImageActivity.this.saveBitmap(saveBitmap, savePath);
                return null;
            }

            @Override
            public void onEnd(Object loadingDialog, Object context) {

                Intent data = new Intent();
                data.putExtra(RESULT_PATH, savePath);
                setResult(Activity.RESULT_OK, data);
                finish();
            }

            @Override
            public void onStatus(Object loadingDialog, String message, int errorCode, int progress, Object context) {

            }

            @Override
            public void onException(Object loadingDialog, Exception e) {

            }
        });
    }

    public static void startForResult(Activity activity, String absolutePath) {
        Intent intent = new Intent(activity, ClipImageActivity.class);
        intent.putExtra(KEY, absolutePath);
        activity.startActivityForResult(intent, ACTIVITY_ID);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip_image);
        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setTitle("");
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }
        mClipImageLayout = (ClipImageLayout) findViewById(R.id.clipImageLayout);
        String pathName = getIntent().getStringExtra(KEY);
        // The orientation is read from the same path before decoding, so the shown image can be
        // turned upright.
        int degree = readBitmapDegree(pathName);
        Bitmap bitmap = this.createBitmap(pathName);
        if (bitmap != null) {
            // A degree of 0 shows the decoded bitmap directly and skips making a rotated copy.
            if (degree == 0) {
                mClipImageLayout.setImageBitmap(bitmap);
            } else {
                mClipImageLayout.setImageBitmap(rotateBitmap(degree, bitmap));
            }
        } else {
            // With no bitmap there is nothing to crop, so the activity closes without setting a
            // result.
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The string resource id doubles as the item id, which onOptionsItemSelected matches on.
        MenuItem item = menu.add(Menu.NONE, R.string.setting_widget_ok, Menu.NONE, R.string.setting_widget_ok);
        item.setIcon(R.drawable.icon_action_done);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.string.setting_widget_ok:
                // The clip is taken first. If getTempImageFile throws, the error is printed, no
                // save starts and the activity stays open.
                saveBitmap = mClipImageLayout.clip();
                try {
                    savePath = WizStorageManager.getTempImageFile(mActivity);
                    saveUploadAavatar();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            // Up navigation closes without setting a result, so the caller sees Activity's default
            // RESULT_CANCELED.
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }
}
