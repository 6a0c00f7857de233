/*
 * Lets the user pick how much note data and attachment data to download for offline use, for
 * either group or personal knowledge bases. The category comes from the "type" extra. init labels
 * two radio groups from resource arrays and pre-checks the saved choice, treating the stored
 * string as a button index. When the screen closes by finish or back, beforeCloseActivity maps the
 * checked buttons back to value strings. It saves both only if either changed, and only then sets
 * RESULT_OK for the calling fragment.
 */
package cn.lormeza.note;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.WizMisc;

public class OfflineSettingsActivity extends WizBaseActivity {

    /**
     * Value strings indexed by button position. Both the note and attachment selections are mapped
     * back through this array on close.
     */
    private String[] valueArray;
    private int[] noteButtonIds;
    private RadioGroup noteGroup;
    private String mNoteValue;
    private RadioGroup attGroup;
    private String mAttValue;
    private int[] attButtonIds;
    private WizSystemSettings.DownloadDataCategory mType;
    /**
     * Request code used with the fragment's startActivityForResult, so the result goes back to
     * that fragment.
     */
    public static int ACTIVITY_ID = WizMisc.getActivityId();

    public static void start(Fragment context, WizSystemSettings.DownloadDataCategory type) {
        Intent intent = new Intent(context.getActivity(), OfflineSettingsActivity.class);
        intent.putExtra("type", type);
        context.startActivityForResult(intent, ACTIVITY_ID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_settings);
        init();
    }

    private void init() {
        setTitle(R.string.offline_settings);
        // The category extra decides which pair of settings is read and written. Anything other
        // than GROUP is treated as personal.
        mType = (WizSystemSettings.DownloadDataCategory) getIntent().getSerializableExtra("type");
        RadioButton radioBtn;
        String[] noteTitleArray = getResources().getStringArray(R.array.download_document_data_department);
        String[] attTitleArray = getResources().getStringArray(R.array.download_attachment_data_department);
        valueArray = getResources().getStringArray(R.array.download_document_data_department_value);
        int id;
        noteGroup = (RadioGroup) findViewById(R.id.note_offline);
        // Room for four buttons. A group with more children would overrun this array, and the
        // title arrays need at least as many entries as buttons.
        noteButtonIds = new int[4];
        for (int i = 0; i < noteGroup.getChildCount(); i++) {
            radioBtn = (RadioButton) noteGroup.getChildAt(i);
            radioBtn.setText(noteTitleArray[i]);
            id = radioBtn.getId();
            noteButtonIds[i] = id;
        }
        mNoteValue = getNoteValue();
        // The stored value must parse as an index into the buttons. For example, a stored "2"
        // checks the third note button.
        noteGroup.check(noteButtonIds[Integer.parseInt(mNoteValue)]);

        attGroup = (RadioGroup) findViewById(R.id.att_offline);
        attButtonIds = new int[4];
        for (int i = 0; i < attGroup.getChildCount(); i++) {
            radioBtn = (RadioButton) attGroup.getChildAt(i);
            radioBtn.setText(attTitleArray[i]);
            id = radioBtn.getId();
            attButtonIds[i] = id;
        }
        mAttValue = getAttValue();
        attGroup.check(attButtonIds[Integer.parseInt(mAttValue)]);
    }

    private String getNoteValue() {
        // Read after mType is set in init, since the choice of group or personal settings depends
        // on it.
        return mType == WizSystemSettings.DownloadDataCategory.GROUP ? WizSystemSettings
                .getGroupDownLoadDataTypeString(mActivity) : WizSystemSettings
                .getPersonalDownLoadDataTypeString(mActivity);
    }

    private String getAttValue() {
        return mType == WizSystemSettings.DownloadDataCategory.GROUP ? WizSystemSettings
                .getGroupDownLoadDataTypeStringAtt(mActivity) : WizSystemSettings
                .getPersonalDownLoadDataTypeStringAtt(mActivity);
    }

    @Override
    public void finish() {
        // Saves before the activity closes, so setResult is applied before super.finish.
        beforeCloseActivity();
        super.finish();
    }

    @Override
    public void onBackPressed() {
        beforeCloseActivity();
        super.onBackPressed();
    }

    private void beforeCloseActivity() {
        // "0" is the fallback when no button in a group is checked.
        String mIdValue = "0";
        String mAttNewValue = "0";
        for (int i = 0; i < noteButtonIds.length; i++) {
            if (noteButtonIds[i] == noteGroup.getCheckedRadioButtonId()) {
                mIdValue = valueArray[i];
                break;
            }
        }

        for (int i = 0; i < attButtonIds.length; i++) {
            if (attButtonIds[i] == attGroup.getCheckedRadioButtonId()) {
                mAttNewValue = valueArray[i];
                break;
            }
        }
        // Both settings are written together when either one changed, so unchanged dialogs leave
        // the result unset.
        if (!mNoteValue.equals(mIdValue) || !mAttValue.equals(mAttNewValue)) {
            if (mType == WizSystemSettings.DownloadDataCategory.GROUP) {
                WizSystemSettings.setGroupDownloadDataTypeString(mActivity, mIdValue);
                WizSystemSettings.setGroupDownloadDataTypeStringAtt(mActivity, mAttNewValue);
            } else {
                WizSystemSettings.setPersonalDownloadTypeString(mActivity, mIdValue);
                WizSystemSettings.setPersonalDownloadTypeStringAtt(mActivity, mAttNewValue);
            }

            setResult(RESULT_OK);
        }
    }
}
