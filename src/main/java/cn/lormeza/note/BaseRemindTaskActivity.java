package cn.lormeza.note;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.lormeza.note.sdk.RemindTaskHelper;
import cn.lormeza.note.sdk.ResourceUtils;
import cn.lormeza.note.ui.WizLoading;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.util.ArrayList;
import java.util.List;

/**
 * The older reminder lists: loads the subclass's tasks through RemindTaskHelper off the main
 * thread and shows them, category rows and task rows, in the subclass's RecyclerView.
 */
public abstract class BaseRemindTaskActivity extends WizBaseActivity implements RemindTaskHelper.TaskListCallback {
    private RemindTaskHelper mTaskHelper;
    private final List<WizObject.WizRemindTask> mTasks = new ArrayList<>();
    private RecyclerView.Adapter<RemindHolder> mAdapter;

    protected abstract RecyclerView getRecyclerView();

    protected abstract List<WizObject.WizRemindTask> getRemindTasks();

    protected abstract void setActionBarTitle(ActionBar actionBar);

    protected abstract void setItemData(RemindHolder holder, WizObject.WizRemindTask task, int color);

    protected RemindTaskHelper getTaskHelper() {
        if (mTaskHelper == null) {
            mTaskHelper = RemindTaskHelper.createListTaskHelper(this, this);
        }
        return mTaskHelper;
    }

    protected void init() {
        if (getSupportActionBar() != null) {
            setActionBarTitle(getSupportActionBar());
        }
        RecyclerView recyclerView = getRecyclerView();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new RecyclerView.Adapter<RemindHolder>() {
            @Override
            public int getItemViewType(int position) {
                return mTasks.get(position) instanceof RemindTaskHelper.Category ? 1 : 2;
            }

            @Override
            public RemindHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                int layout = viewType == 1 ? R.layout.list_item_remind_task_category : R.layout.list_item_remind_task;
                return new RemindHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
            }

            @Override
            public void onBindViewHolder(RemindHolder holder, int position) {
                WizObject.WizRemindTask task = mTasks.get(position);
                if (task instanceof RemindTaskHelper.Category) {
                    holder.categoryTitleTv.setText(((RemindTaskHelper.Category) task).category);
                    return;
                }
                int color = task.isExpired() ? Color.RED : ResourceUtils.getColor(BaseRemindTaskActivity.this, R.attr.colorWizSecondText);
                holder.finishCb.setChecked(task.isFinish());
                holder.repeatTv.setText(task.repeatType.getShowStr());
                setItemData(holder, task, color);
                getTaskHelper().onClick(holder.itemView, BaseRemindTaskActivity.this, task);
                getTaskHelper().onLongClick(holder.itemView, BaseRemindTaskActivity.this, task, position);
            }

            @Override
            public int getItemCount() {
                return mTasks.size();
            }
        };
        recyclerView.setAdapter(mAdapter);
        loadTasks();
    }

    private void loadTasks() {
        WizLoading.showLoading(this, R.string.prompt_processing);
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread thread, Object actionData) throws Exception {
                return getRemindTasks();
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onEnd(Object actionData, Object ret) {
                WizLoading.dismissLoading();
                mTasks.clear();
                mTasks.addAll((List<WizObject.WizRemindTask>) ret);
                findViewById(R.id.layout_empty).setVisibility(WizMisc.isEmptyArray(mTasks) ? View.VISIBLE : View.GONE);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onException(Object actionData, Exception e) {
                WizLoading.dismissLoading();
                Logger.printExceptionToFile(e);
                ToastUtil.showShortToast(BaseRemindTaskActivity.this, R.string.init_failed_later);
            }
        });
    }

    @Override
    public void onDeleteTask(WizObject.WizRemindTask task, boolean success, String tip, int clickPosition) {
        ToastUtil.showShortToast(this, tip);
        if (success) {
            loadTasks();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == AddRemindTaskActivity.ACTIVITY_ID) {
            loadTasks();
        }
    }

    public static class RemindHolder extends RecyclerView.ViewHolder {
        public CheckBox finishCb;
        public TextView titleTv;
        public TextView secondTv;
        public TextView repeatTv;
        public TextView categoryTitleTv;

        RemindHolder(View view) {
            super(view);
            finishCb = view.findViewById(R.id.item_task_cb);
            titleTv = view.findViewById(R.id.item_task_title);
            secondTv = view.findViewById(R.id.item_task_second);
            repeatTv = view.findViewById(R.id.item_task_repeat);
            categoryTitleTv = view.findViewById(R.id.item_category_task_title);
        }
    }
}
