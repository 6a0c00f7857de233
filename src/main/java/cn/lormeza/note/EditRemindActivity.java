package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.appcompat.app.ActionBar;

import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizRemindHelper;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.WizMisc;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Changes the receivers, repeat and time of an existing reminder task.
 */
public class EditRemindActivity extends BaseEditRemindActivity {

    public static final int ACTIVITY_ID = WizMisc.getActivityId();

    /**
     * The task travels as its id, receivers, repeat type and next time. Without permission nothing
     * is started.
     */
    public static void startForUpdate(Activity activity, WizObject.WizTask task, String userId, String kbGuid) {
        if (!hasPermission(activity, userId, kbGuid)) {
            return;
        }
        Intent intent = new Intent(activity, EditRemindActivity.class);
        intent.putExtra("kbGuid", kbGuid);
        intent.putExtra("taskId", task.id);
        intent.putExtra("receiverGuid", task.receiverGuid);
        intent.putExtra("repeatType", task.repeatType);
        intent.putExtra("remindTime", task.nextRemindTime != 0 ? task.nextRemindTime : task.remindTime);
        activity.startActivityForResult(intent, ACTIVITY_ID);
    }

    @Override
    protected void setActionBarTitle(ActionBar actionBar) {
        actionBar.setTitle(R.string.remind_modify_reminders);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        String receiverGuids = intent.getStringExtra("receiverGuid");
        setReceiveUsers(receiverGuids, getReceiverNames(receiverGuids));
        setRepeatType(intent.getStringExtra("repeatType"));
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(intent.getLongExtra("remindTime", System.currentTimeMillis()));
        setDate(time);
        setTime(time);
    }

    /**
     * The current user shows as oneself, a group member by alias, anyone else by guid.
     */
    private String getReceiverNames(String receiverGuids) {
        String myGuid = WizAccountSettings.getUserGuid(this);
        WizDatabase db = WizDatabase.getDb(this, WizAccountSettings.getUserId(this), null);
        ArrayList<String> names = new ArrayList<>();
        for (String guid : WizMisc.string2ArrayList(receiverGuids, ',')) {
            WizObject.BizGroupUser user = db.getBizGroupUserByUserGuidAndKbGuid(guid, getIntentKbGuid());
            names.add(TextUtils.equals(guid, myGuid) ? getString(R.string.oneself) : user != null ? user.alias : guid);
        }
        return WizMisc.stringArray2Strings(names, ", ");
    }

    @Override
    protected void doSave(WizRemindHelper remindHelper) throws Exception {
        // updateRemind hands its first five arguments on in this order: receivers, repeat type,
        // month, day, time.
        remindHelper.updateRemind(getReceiverGuids(), getRepeatType(), getRemindMonth(), getRemindDay(),
                getRemindTime(), getIntentKbGuid(), getIntent().getLongExtra("taskId", 0));
    }
}
