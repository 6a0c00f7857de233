/*
 * Lists all of the user's reminders by filling in the hooks of BaseRemindTaskActivity: the list
 * view, the task source, the toolbar title and how one row is drawn.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.util.WizMisc;

import java.util.List;

public class AllRemindTaskActivity extends BaseRemindTaskActivity {
    public static final int ACTIVITY_ID = WizMisc.getActivityId();

    /**
     * Started for a result under ACTIVITY_ID, so the caller can react when the screen closes.
     */
    public static void startForResult(Activity activity) {
        Intent intent = new Intent(activity, AllRemindTaskActivity.class);
        activity.startActivityForResult(intent, ACTIVITY_ID);
    }

    @Override
    protected RecyclerView getRecyclerView() {
        return (RecyclerView) findViewById(R.id.all_task_list);
    }

    @Override
    protected List<WizObject.WizRemindTask> getRemindTasks() {
        return getTaskHelper().initAllTasks();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_task);
        init();
    }

    @Override
    protected void setActionBarTitle(ActionBar actionBar) {
        actionBar.setTitle(R.string.remind_my_reminders);
    }

    @Override
    protected void setItemData(RemindHolder holder, WizObject.WizRemindTask task, int color) {
        holder.secondTv.setTextColor(color);
        holder.repeatTv.setTextColor(color);
        holder.secondTv.setText(task.getRemindDisplayTime());
        holder.titleTv.setText(task.docTitle);
    }
}
