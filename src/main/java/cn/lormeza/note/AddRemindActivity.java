/*
 * Screen for adding a reminder to one document, built on BaseEditRemindActivity. startForAdd
 * checks permission and passes the document and kbGuid as extras, initData fills in the defaults,
 * and doSave sends the task through WizRemindHelper.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.ActionBar;

import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizRemindHelper;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.WizMisc;

import java.util.Calendar;

public class AddRemindActivity extends BaseEditRemindActivity {

    public static final int ACTIVITY_ID = WizMisc.getActivityId();

    public static void startForAdd(Activity activity, WizObject.WizDocument doc, String kbGuid, String userGuid) {
        // Without permission nothing starts, so the caller gets no result.
        if (!hasPermission(activity, userGuid, kbGuid)) {
            return;
        }
        Intent intent = new Intent(activity, AddRemindActivity.class);
        intent.putExtra("document", doc);
        intent.putExtra("kbGuid", kbGuid);
        activity.startActivityForResult(intent, ACTIVITY_ID);
    }


    private WizObject.WizDocument getIntentDocument() {
        Intent intent = getIntent();
        // Returns the document put in by startForAdd; getDocumentGuid needs it to be present.
        return intent.getParcelableExtra("document");
    }

    private String getDocumentGuid() {
        return getIntentDocument().guid;
    }

    @Override
    protected void setActionBarTitle(ActionBar actionBar) {
        actionBar.setTitle(R.string.remind_add_reminders);
    }

    @Override
    protected void initData() {
        // Defaults: the current user as sole receiver, labelled oneself, repeat "none", and date
        // and time both taken from the same current instant.
        setReceiveUsers(WizAccountSettings.getUserGuid(this), getString(R.string.oneself));
        setRepeatType("none");
        Calendar now = Calendar.getInstance();
        setDate(now);
        setTime(now);
    }

    @Override
    protected void doSave(WizRemindHelper remindHelper) throws Exception {
        // The document guid comes from the intent extra; the receivers, repeat type, month, day
        // and time come from what the user set on top of the defaults.
        remindHelper.addTask(getDocumentGuid(), getReceiverGuids(), getRepeatType(),
                getRemindMonth(), getRemindDay(), getRemindTime(), getIntentKbGuid());
    }
}
