/*
 * Takes photos with the camera and hands them to SendImageToComputerActivity. onCreate checks the
 * camera permission and calls startCamera by name, which opens WizTakePhotoActivity. The returned
 * image paths are kept in imagePaths, turned into file URIs and sent. When the send screen returns
 * RESULT_OK, the local photos are deleted and the activity finishes.
 */
package cn.lormeza.note;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.lormeza.note.sdk.PermissionUtil;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CameraForComputerActivity extends WizBaseActivity {

    /**
     * Kept across the two activity results so the photos can be deleted once they have been sent.
     */
    private List<String> imagePaths;

    public static void start(Context context) {
        Intent intent = new Intent(context, CameraForComputerActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // startCamera is invoked by name once the camera permission is granted
        PermissionUtil.executeWithCheckCamera(this, this, CameraForComputerActivity.class, "startCamera", null);
    }

    /**
     * Private and not called directly in this class; the name must stay startCamera for the
     * permission callback to find it.
     */
    private void startCamera() {
        // Request code CAMERA_CODE must match the check in onActivityResult.
        WizTakePhotoActivity.startForPicture(this, WizTakePhotoActivity.GetType.Capture, WizTakePhotoActivity.CAMERA_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WizTakePhotoActivity.CAMERA_CODE) {
            if (resultCode == RESULT_OK) {
                imagePaths = WizTakePhotoActivity.getImagePaths(data);
                // If no photo came back, a failure toast is shown and the activity closes.
                if (WizMisc.isEmptyArray(imagePaths)) {
                    ToastUtil.showShortToast(this, R.string.save_photo_failed);
                    finish();
                    return;
                }

                ArrayList<Uri> uris = new ArrayList<>();
                // Paths whose files no longer exist are skipped, so uris can hold fewer entries
                // than imagePaths.
                for (String path : imagePaths) {
                    File file = new File(path);
                    if (file.exists()) {
                        uris.add(Uri.fromFile(file));
                    }
                }
                SendImageToComputerActivity.startForResult(this, uris, R.string.camera_for_computer);
            } else {
                // A cancelled capture closes the activity.
                finish();
            }
        } else if (requestCode == SendImageToComputerActivity.ACTIVITY_ID) {
            if (resultCode == RESULT_OK) {
                if (!WizMisc.isEmptyArray(imagePaths)) {
                    for (String path : imagePaths) {
                        FileUtil.deleteFileOrDirectoryQuietly(new File(path));
                    }
                }
                finish();
            }
        }
    }
}
