package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;

import cn.lormeza.sdk.util.WizMisc;

/**
 * Plain-text editor for an existing note, which the older viewer opens for short simple notes
 * (written from its caller, ViewNoteBaseActivity). The extras are the ones EditNoteBaseActivity
 * reads.
 */
public class EditNoteActivity extends EditTextNoteBaseActivity {
    public static final int ACTIVITY_ID = WizMisc.getActivityId();

    public static void startForResult(Activity activity, String kbGuid, String documentGuid) {
        Intent intent = new Intent(activity, EditNoteActivity.class);
        intent.putExtra("keyOfGroupKbGuid", kbGuid);
        intent.putExtra("keyofNoteGuid", documentGuid);
        activity.startActivityForResult(intent, ACTIVITY_ID);
    }
}
