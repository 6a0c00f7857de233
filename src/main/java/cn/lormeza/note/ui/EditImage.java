/*
 * Adds, replaces and removes pictures in the note's web editor. A toolbar tap or an editor image
 * action records whether the picture will be inserted or will replace the clicked one, saves the
 * editor caret, and opens the camera or gallery picker after a permission check. The picker result
 * returns through onActivityResult and the caret is restored. A background action then copies each
 * picture into the edit index_files directory under a fresh name and tells the editor through
 * JavaScript to insert or replace it. mUseImgType and mClickedImgSrc carry that choice across the
 * trip and are saved with the instance state.
 */
package cn.lormeza.note.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.lormeza.note.R;
import cn.lormeza.note.WizTakePhotoActivity;
import cn.lormeza.note.sdk.EditViewInterface;
import cn.lormeza.note.sdk.PermissionUtil;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMedalUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EditImage extends EditBase {
    /**
     * Where an editor image action gets its picture: from the gallery, from the camera, or from
     * nowhere when the current image is deleted.
     */
    public enum ImgSourceType {
        Photo,
        Camera,
        Delete,
    }

    /**
     * Insert adds new pictures at the caret; Replace swaps the clicked image and allows only a
     * single gallery pick.
     */
    public enum UseImgType {
        Insert,
        Replace,
    }

    /**
     * Set before each picker opens and read when its result arrives; defaults to Insert.
     */
    private UseImgType mUseImgType = UseImgType.Insert;
    private String mClickedImgSrc;

    public EditImage(EditViewInterface activity) {
        super(activity);
    }

    public void camera(UseImgType type) {
        // The caret is saved before leaving the editor so the picture lands where it was; the
        // result handlers restore it.
        backupCaret();
        mUseImgType = type;
        // The method is handed over by name together with this instance and class, so the string
        // must match the private openCamera below.
        PermissionUtil.executeWithCheckCamera(getActivity(), this, EditImage.class,
                "openCamera", null);
    }

    private void gallery(UseImgType type) {
        backupCaret();
        mUseImgType = type;
        PermissionUtil.executeWithCheckExternal(getActivity(), this, EditImage.class,
                "openGallery", null);
    }

    @Override
    public void onEditImage(UseImgType type, ImgSourceType imgSourceType, String imgSrc) {
        // Stored for every action so that a later replace knows which file it removes.
        mClickedImgSrc = imgSrc;
        switch (imgSourceType) {
            case Delete:
                deleteImg();
                break;
            case Photo:
                gallery(type);
                break;
            case Camera:
                camera(type);
                break;
        }
    }

    public void onEditorClickImage(String attrSrc) {
        mClickedImgSrc = attrSrc;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 600) {// picture taken with the camera
            onCameraResult(data);
        } else if (requestCode == 601) { // when pic from gallery
            onOpenGalleryResult(data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        // Both fields are saved so that a result arriving after the activity is recreated still
        // inserts or replaces the right image.
        out.putSerializable("useImgType", mUseImgType);
        out.putString("click_img_src", mClickedImgSrc);
    }

    @Override
    public void onRestoreInstanceState(Bundle saveInstanceState) {
        mUseImgType = (UseImgType) saveInstanceState.getSerializable("useImgType");
        mClickedImgSrc = saveInstanceState.getString("click_img_src");
    }

    private void backupCaret() {
        exeJsMethod("WizEditor.backupCaret();");
    }

    private void restoreCaret() {
        exeJsMethod("WizEditor.restoreCaret();");
    }

    @Override
    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.toolCamera:
            case R.id.markdownCamera:
                camera(UseImgType.Insert);
                break;
            case R.id.toolPhoto:
            case R.id.outlinePicture:
            case R.id.markdownPhoto:
                gallery(UseImgType.Insert);
                break;
        }
    }

    private void openCamera() {
        // Request code 600 matches the camera branch of onActivityResult.
        WizTakePhotoActivity.startForPicture(getActivity(), WizTakePhotoActivity.GetType.Capture, 600);
    }

    private void openGallery() {
        // Replace needs exactly one picture, so it uses single pick; inserts may take several.
        if (mUseImgType == UseImgType.Replace) {
            WizTakePhotoActivity.startForPicture(getActivity(), WizTakePhotoActivity.GetType.SinglePick, 601);
        } else {
            WizTakePhotoActivity.startForPicture(getActivity(), WizTakePhotoActivity.GetType.MultiPick, 601);
        }
    }

    private void useImg(String imgPath) {
        switch (mUseImgType) {
            case Insert:
                insertImages(WizMisc.asList(new String[]{imgPath}));// 个数只能为1
                break;
            case Replace:
                replaceImg(imgPath);
                break;
        }
    }

    private void jsInsertImages(List<String> resultPaths) {
        // Builds the editor's path list, with each entry prefixed by index_files/ and joined by
        // '*'. For example, /a/1.png and /a/2.png give index_files/1.png*index_files/2.png.
        StringBuilder builder = new StringBuilder();
        for (String resultPath : resultPaths) {
            builder.append("index_files/");
            String fineName = FileUtil.extractFileName(resultPath);
            builder.append(fineName);
            builder.append("*");
        }
        // Drops the trailing '*'. The list must hold at least one path, and both callers ensure
        // this: the gallery handler returns on an empty list and useImg passes one path.
        builder.deleteCharAt(builder.length() - 1);
        exeJsMethod("WizEditor.img.insertByPath('" + builder.toString() + "')");
    }

    private void insertImages(List<String> resultPaths) {
        jsInsertImages(resultPaths);
    }

    private void deleteImg() {
        exeJsMethod("WizEditor.img.removeCur();");
    }

    private void replaceImg(String resultPath) {
        String imgPath;
        // An empty result replaces the image with an empty path.
        if (TextUtils.isEmpty(resultPath)) {
            imgPath = "";
        } else {
            String fileName = FileUtil.extractFileName(resultPath);
            imgPath = "index_files/" + fileName;
        }
        exeJsMethod("WizEditor.img.replaceCur('" + imgPath + "')");

        if (!TextUtils.equals(FileUtil.extractFileName(mClickedImgSrc),
                FileUtil.extractFileName(imgPath))) {
            //替换去除这张图
            FileUtil.deleteFileOrDirectoryQuietly(mClickedImgSrc.replace("file://", ""));
        }
    }

    private void onOpenGalleryResult(final Intent data) {
        // The caret goes back first so the pictures land where the user was.
        restoreCaret();
        showLoadingWindow(R.string.prompt_adding_image);
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.
                WizSimpleAction() {
            @Override
            public Object work(
                    WizAsyncAction.WizAsyncActionThread thread, Object input) throws Exception {
                List<String> resultPaths = WizTakePhotoActivity.getImagePaths(data);
                List<String> newFileNames = new ArrayList<>();
                // Each picked file that still exists is copied under a new name and the original
                // is deleted; files that no longer exist are skipped.
                for (String path : resultPaths) {
                    File oriFile = new File(path);
                    if (!oriFile.exists()) {
                        continue;
                    }
                    String fileName = getNewImgFile();
                    FileUtil.copyFile(oriFile, new File(fileName));
                    FileUtil.deleteFileOrDirectory(oriFile);
                    newFileNames.add(fileName);
                }
                // Nothing usable was picked, so the editor is left untouched.
                if (newFileNames.isEmpty()) {
                    return null;
                }
                // Replace takes only the first copied picture; Insert adds all of them.
                if (mUseImgType == UseImgType.Replace) {
                    useImg(newFileNames.get(0));
                } else {
                    insertImages(newFileNames);
                }
                return null;
            }

            @Override
            public void onEnd(Object input, Object output) {
                // Once the screen is destroyed the loading window is not dismissed.
                if (isDestroyed()) {
                    return;
                }
                dismissLoadingWindow();
            }

            @Override
            public void onException(Object input, Exception e) {
                Logger.printExceptionToFile(e);
                if (isDestroyed()) {
                    return;
                }
                dismissLoadingWindow();
            }
        });
    }

    private void onCameraResult(final Intent data) {
        restoreCaret();
        WizMedalUtil.getNewMedal(9, true);
        WizAsyncAction.startAsyncAction(null,
                new WizAsyncAction.WizSimpleAction() {
                    @Override
                    public Object work(WizAsyncAction.WizAsyncActionThread thread, Object input) throws Exception {
                        showLoadingWindow(R.string.prompt_adding_image);
                        List<String> resultPaths = WizTakePhotoActivity.getImagePaths(data);
                        // An empty path list or a missing file shows a failure toast and leaves
                        // the editor unchanged.
                        if (WizMisc.isEmptyArray(resultPaths)) {
                            ToastUtil.showShortToastInThread(getActivity(), R.string.save_photo_failed);
                            return null;
                        }

                        // Only the first returned path is used.
                        String oriFilePath = resultPaths.get(0);
                        File oriFile = new File(oriFilePath);
                        if (!oriFile.exists()) {
                            ToastUtil.showShortToastInThread(getActivity(), R.string.save_photo_failed);
                            return null;
                        }

                        // The photo is moved into index_files under a fresh name; useImg then
                        // inserts it or replaces the clicked image, depending on mUseImgType.
                        String fileName = getNewImgFile();
                        FileUtil.copyFile(oriFile, new File(fileName));
                        FileUtil.deleteFileOrDirectory(oriFile);

                        useImg(fileName);
                        return null;
                    }

                    @Override
                    public void onEnd(Object input, Object output) {
                        if (isDestroyed()) {
                            return;
                        }
                        dismissLoadingWindow();
                    }

                    @Override
                    public void onException(Object input, Exception e) {
                        Logger.printExceptionToFile(e);
                        if (isDestroyed()) {
                            return;
                        }
                        dismissLoadingWindow();
                    }
                });
    }

    /**
     * The name is the current time in milliseconds plus ".png", for example 1234567890123.png,
     * inside the edit index_files directory, moved to a later millisecond while that file already
     * exists. The extension is always .png.
     */
    private String getNewImgFile() {
        File imgDir = getEditIndexFilesDir();
        long time = System.currentTimeMillis();
        File imgFile = new File(imgDir, time + ".png");
        while (imgFile.exists()) {
            time++;
            imgFile = new File(imgDir, time + ".png");
        }

        // Returns an absolute path; callers copy into it and later reduce it to its file name for
        // the editor.
        return imgFile.getAbsolutePath();
    }
}
