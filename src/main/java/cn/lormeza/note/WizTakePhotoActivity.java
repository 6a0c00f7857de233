/*
 * Shows no visible screen of its own: it runs the TakePhoto library to take a photo or pick
 * gallery images, compresses the results, and returns their file paths to the caller. The caller
 * starts it through startForPicture with a GetType, and onCreate launches the matching capture or
 * pick flow once. The library reports back through onActivityResult and then takeSuccess, takeFail
 * or takeCancel, each of which finishes the activity. The library's calls pass through invoke for
 * permission checks. When a permission must first be requested, onRequestPermissionsResult resumes
 * the call stored in invokeParam.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import cn.lormeza.note.ui.WizLoading;
import cn.lormeza.sdk.api.WizStorageManager;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.devio.takephoto.app.TakePhoto;
import org.devio.takephoto.app.TakePhotoImpl;
import org.devio.takephoto.compress.CompressConfig;
import org.devio.takephoto.model.CropOptions;
import org.devio.takephoto.model.InvokeParam;
import org.devio.takephoto.model.LubanOptions;
import org.devio.takephoto.model.TContextWrap;
import org.devio.takephoto.model.TImage;
import org.devio.takephoto.model.TResult;
import org.devio.takephoto.permission.InvokeListener;
import org.devio.takephoto.permission.PermissionManager;
import org.devio.takephoto.permission.TakePhotoInvocationHandler;

/**
 * 拍照和选择图片
 */

public class WizTakePhotoActivity extends WizBaseActivity implements TakePhoto.TakeResultListener, InvokeListener {


    private TakePhoto takePhoto;
    private InvokeParam invokeParam;

    //拍照
    public static final int CAMERA_CODE = 600;
    //从图库选择
    public static final int PICK_CODE = 601;

    /**
     * The GetType travels under the "get_type" extra that onCreate reads back. The caller's
     * onActivityResult receives the given request code, and getImagePaths extracts the returned
     * paths.
     */
    public static void startForPicture(Activity context, GetType types, int code) {
        Intent i = new Intent(context, WizTakePhotoActivity.class);
        i.putExtra("get_type", types);
        context.startActivityForResult(i, code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The library restores its own state from the same bundle, and getTakePhoto builds the
        // instance on this first call.
        getTakePhoto().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        Toolbar toolbar = new Toolbar(getApplicationContext());
        // The toolbar is installed only so the support action bar exists and can be hidden right
        // away.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // After a recreation the flow is not launched again; the pending result still arrives
        // through onActivityResult, with the library state restored above.
        if (savedInstanceState != null) {
            return;
        }

        // The extra must be present, because switching on a null enum value throws a
        // NullPointerException.
        GetType type = (GetType) getIntent().getSerializableExtra("get_type");
        // Only the capture and crop modes use this target: a .png named by the current time in
        // milliseconds, inside the no-media image cache directory.
        Uri tempUri = Uri.fromFile(new File(WizStorageManager.getNoMediaImageCacheDir(getApplicationContext()), System.currentTimeMillis() + ".png"));

        switch (type) {
            case Capture://拍照
                getTakePhoto().onPickFromCapture(tempUri);
                break;
            case SinglePick://单选
                getTakePhoto().onPickMultiple(1);
                break;
            case MultiPick://多选,最多选择100张
                getTakePhoto().onPickMultiple(100);
                break;
            case CaptureWithCrop://拍照并裁剪
                getTakePhoto().onPickFromCaptureWithCrop(tempUri, getCropOptions());
                break;
            case SinglePickWithCrop://单选并裁剪
                getTakePhoto().onPickFromGalleryWithCrop(tempUri, getCropOptions());
                break;
        }

    }

    private CropOptions getCropOptions() {
        // Equal X and Y aspect values of 300 give a square 1:1 crop.
        return new CropOptions.Builder().setAspectX(300).setAspectY(300).setWithOwnCrop(false).create();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        getTakePhoto().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The loading indicator stays up while the library processes and compresses; takeSuccess,
        // takeFail and takeCancel each dismiss it.
        WizLoading.showLoading(this, R.string.prompt_adding_image);
        getTakePhoto().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This resumes the call that invoke stored when the check returned WAIT.
        PermissionManager.handlePermissionsResult(this, type, invokeParam, this);
    }

    public TakePhoto getTakePhoto() {
        if (takePhoto == null) {
            // The proxy routes each library call through invoke() for its permission check before
            // it reaches TakePhotoImpl. It is created only once and then reused.
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));

            //设置压缩参数
            takePhoto.onEnableCompress(getCompressConfig(), false);
        }
        return takePhoto;
    }

    private CompressConfig getCompressConfig() {
        // The quality setting is a string parsed as an int, so a non-numeric value throws
        // NumberFormatException. The number is then used as the maximum width or height.
        int quality = Integer.parseInt(WizSystemSettings.getUploadImageQuality(this));
        LubanOptions option = new LubanOptions.Builder()
                .setMaxSize(5 * 1024 * 1024)//设置压缩后图片的最大大小
                .setMaxWidth(quality)//设置压缩后图片宽或高的最大值,保持宽高比例
                .create();
        CompressConfig config = CompressConfig.ofLuban(option);
        config.enableReserveRaw(false);//是否保留原图
        config.enableQualityCompress(true);//是否启用质量压缩
        config.enablePixelCompress(true);//是否启用像素压缩
        return config;
    }

    public static List<String> getImagePaths(Intent data) {
        // Returns null when the result intent has no "images" extra. takeFail and takeCancel
        // finish without setting one.
        return data.getStringArrayListExtra("images");
    }

    //成功回调
    @Override
    public void takeSuccess(TResult result) {
        WizLoading.dismissLoading();
        ArrayList<TImage> images = result.getImages();
        ArrayList<String> imagePaths = new ArrayList<>();
        for (TImage image : images) {
            // The compressed path is used because getTakePhoto always enables compression.
            imagePaths.add(image.getCompressPath());
        }
        Intent intent = new Intent();
        intent.putExtra("images", imagePaths);
        // The paths go under "images", the key read by getImagePaths.
        setResult(RESULT_OK, intent);
        finish();
    }

    //失败回调
    @Override
    public void takeFail(TResult result, String msg) {
        WizLoading.dismissLoading();
        ToastUtil.showShortToast(this, msg);
        finish();
    }

    //取消回调
    @Override
    public void takeCancel() {
        WizLoading.dismissLoading();
        ToastUtil.showShortToast(this, R.string.cancel);
        finish();
    }

    //授权请求
    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        // The parameter is kept only while the permission request is pending, so that
        // onRequestPermissionsResult can hand it back to the library.
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            this.invokeParam = invokeParam;
        }
        return type;
    }

    /**
     * As an enum it is Serializable, which is what lets startForPicture put it in an intent extra.
     */
    public enum GetType {
        Capture, SinglePick, MultiPick, CaptureWithCrop, SinglePickWithCrop
    }

}
