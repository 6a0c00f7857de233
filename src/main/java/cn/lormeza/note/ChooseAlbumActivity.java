package cn.lormeza.note;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;

import cn.lormeza.sdk.util.WizMisc;

import java.util.ArrayList;

/**
 * Picks images from the album (the system's image picker) and returns their file paths.
 */
public class ChooseAlbumActivity extends WizBaseActivity {
    public static final int ACTIVITY_ID = WizMisc.getActivityId();
    private static final int PICK_IMAGES = 1;

    public static void startForResult(Activity activity, boolean single) {
        Intent intent = new Intent(activity, ChooseAlbumActivity.class);
        intent.putExtra("single", single);
        activity.startActivityForResult(intent, ACTIVITY_ID);
    }

    public static String[] getAllPath(Intent data) {
        return data.getStringArrayExtra("all_path");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !getIntent().getBooleanExtra("single", true));
            startActivityForResult(pick, PICK_IMAGES);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ArrayList<String> paths = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    paths.add(WizMisc.getFileNameFromUri(this, clip.getItemAt(i).getUri()));
                }
            } else if (data.getData() != null) {
                paths.add(WizMisc.getFileNameFromUri(this, data.getData()));
            }
        }
        if (!paths.isEmpty()) {
            setResult(RESULT_OK, new Intent().putExtra("all_path", paths.toArray(new String[0])));
        }
        finish();
    }
}
