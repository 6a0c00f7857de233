/*
 * Shows all of the user's reminders in one list, grouped under section headers for today, later,
 * expired and completed. It plugs into BaseRemindActivity by supplying the layout, the action bar
 * title, the RecyclerView, the list data and the per-row binding. startForResult opens it with
 * ACTIVITY_ID as the request code, so the caller can match the result in onActivityResult.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.util.WizMisc;

import java.util.ArrayList;
import java.util.List;

public class AllRemindActivity extends BaseRemindActivity {

    /**
     * Request code passed to startActivityForResult; callers compare it against the requestCode
     * they get back.
     */
    public static final int ACTIVITY_ID = WizMisc.getActivityId();

    public AllRemindActivity() {
        super();
    }

    public static void startForResult(Activity activity) {
        activity.startActivityForResult(new Intent(activity,
                AllRemindActivity.class), ACTIVITY_ID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init(), because getRecyclerView finds the list by id
        // inside this layout.
        setContentView(R.layout.activity_all_task);
        init();
    }

    @Override
    protected void setActionBarTitle() {
        // The action bar may be absent, so the title is only set when there is one.
        if (null != getSupportActionBar()) {
            getSupportActionBar().setTitle(R.string.remind_my_reminders);
        }
    }

    @Override
    protected RecyclerView getRecyclerView() {
        return (RecyclerView) findViewById(R.id.all_task_list);
    }

    @Override
    protected List<WizObject.WizRemind> getRemind() throws Exception {
        // Builds one flat list in which each non-empty group is preceded by a header entry from
        // generateCategory. An empty group adds neither header nor rows. For example, 2 today, 0
        // later, 1 expired and 0 completed give five entries: today header, two tasks, expired
        // header, one task.
        List<WizObject.WizRemind> remindList = new ArrayList<>();
        List<WizObject.WizRemind> todayTaskList = mRemindHelper.getTodayTasks();
        List<WizObject.WizRemind> laterTaskList = mRemindHelper.getLaterTasks();
        List<WizObject.WizRemind> hasExpiredList = mRemindHelper.getOverRecords();
        List<WizObject.WizRemind> hasFinishList = mRemindHelper.getFinishRecords();

        if (!WizMisc.isEmptyArray(todayTaskList)) {
            remindList.add(WizObject.WizRemind.generateCategory(R.string.today, 0));
            remindList.addAll(todayTaskList);
        }
        if (!WizMisc.isEmptyArray(laterTaskList)) {
            remindList.add(WizObject.WizRemind.generateCategory(R.string.remind_feature, 0));
            remindList.addAll(laterTaskList);
        }
        if (!WizMisc.isEmptyArray(hasExpiredList)) {
            remindList.add(WizObject.WizRemind.generateCategory(R.string.remind_expired, 2));
            remindList.addAll(hasExpiredList);
        }
        if (!WizMisc.isEmptyArray(hasFinishList)) {
            remindList.add(WizObject.WizRemind.generateCategory(R.string.remind_completed, 1));
            remindList.addAll(hasFinishList);
        }
        return remindList;
    }

    @Override
    protected void setItemData(BaseRemindActivity.RemindListAdapter.RemindHolder holder, int color , WizObject.WizRemind remind) {
        // Rows use the first content layout only, so the second is hidden. The caller's color
        // tints both the time and the repeat text.
        holder.contentLayoutSecond.setVisibility(View.GONE);
        holder.contentLayout.setVisibility(View.VISIBLE);
        holder.titleTv.setText(remind.documentTitle);
        holder.secondTv.setTextColor(color);
        holder.secondTv.setText(remind.getRemindTimeStr());
        holder.repeatTv.setText(remind.getRepeatStr());
        holder.repeatTv.setTextColor(color);
    }
}
