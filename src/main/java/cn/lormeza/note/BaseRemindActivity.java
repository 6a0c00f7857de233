/*
 * Shows a list of reminders, with category header rows between them, and lets the user edit,
 * delete or finish a reminder, or hide the finished ones. Subclasses supply four things: the
 * RecyclerView, the reminder list, the action bar title and how an item row is filled. init loads
 * the reminders through WizRemindHelper in an async action. Its onEnd then builds a fresh adapter
 * and hands it the result. A successful delete, a status change or a confirmed add or edit all
 * call init again, so the list is rebuilt as a whole rather than patched. The hide-finished choice
 * is kept in WizSystemSettings and is toggled from the options menu.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.lormeza.note.sdk.LaunchEditDocumentHelper;
import cn.lormeza.note.sdk.ResourceUtils;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.note.ui.WizLoading;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizRemindHelper;
import cn.lormeza.sdk.exception.ReturnCodeException;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRemindActivity extends WizBaseActivity {

    /**
     * Set inside the background work of init; deleteTask and changeTaskStatus both use it, so they
     * depend on a load having run first.
     */
    protected WizRemindHelper mRemindHelper;
    /**
     * Replaced by a new adapter on every completed load and null until the first load ends, which
     * onOptionsItemSelected checks.
     */
    private RemindListAdapter mAdapter;
    /**
     * View-type codes returned by getItemViewType: CATEGORY for header rows, whose WizRemind has
     * isCategory set, and ITEM for reminder rows.
     */
    public static final int CATEGORY = 1;
    public static final int ITEM = 2;

    /**
     * Reloads every reminder: getRemind runs in the async work step, and on success the adapter
     * and title are rebuilt. On failure the only effects are the log, the toast and dismissing the
     * loading view; any existing adapter stays in place.
     */
    protected void init() {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction
                .WizSimpleAction() {
            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread thread, Object obj) throws Exception {
                WizLoading.showLoading(BaseRemindActivity.this , R.string.prompt_processing );
                mRemindHelper = WizRemindHelper.getHelper();
                // initRemind is called before getRemind on every load, including the reloads that
                // follow a delete or a status change.
                mRemindHelper.initRemind();
                return getRemind();
            }

            @Override
            public void onEnd(Object input, Object result) {
                WizLoading.dismissLoading();
                // initView has to run before addTasks because it creates the adapter that addTasks
                // fills, so each load starts with empty lists.
                initView();
                setActionBarTitle();
                // The unchecked cast relies on getRemind having returned a List of WizRemind.
                mAdapter.addTasks((List<WizObject
                        .WizRemind>) result);
            }

            @Override
            public void onException(Object input, Exception e) {
                Logger.printExceptionToFile(e);
                ToastUtil.showShortToast( BaseRemindActivity.this , R.string.init_failed_later );
                WizLoading.dismissLoading();

            }
        });

    }

    private void initView() {
        RecyclerView recyclerView = getRecyclerView();
        recyclerView.setLayoutManager(new LinearLayoutManager( this  ));
        mAdapter = new RemindListAdapter( this  , this instanceof DocumentRemindActivity);
        recyclerView.setAdapter(mAdapter);
    }

    protected abstract RecyclerView getRecyclerView ();

    /**
     * Called from the work step of init; any exception it throws goes to onException and shows the
     * init-failed toast.
     */
    protected abstract List<WizObject.WizRemind> getRemind ( ) throws Exception;

    protected abstract void setActionBarTitle();

    /**
     * Fills an ITEM row; color is Color.RED for an overdue reminder and the theme's secondary text
     * color otherwise, as onBindViewHolder computes it.
     */
    protected abstract void setItemData(RemindListAdapter.RemindHolder holder, int color, WizObject.WizRemind task);

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The string resource id R.string.app_name doubles as the menu item id, and
        // onOptionsItemSelected matches on it. The title offers to show finished reminders when
        // they are hidden and to hide them otherwise. hideFinishTasks calls invalidateOptionsMenu
        // so that this method runs again and the title flips.
        menu.add(Menu.NONE, R.string.app_name, Menu.NONE, WizSystemSettings.isHideFinishReminders(this) ? R.string.remind_show_compeleted : R.string.remind_hide_completed)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected ( MenuItem item) {
        // Before the first load ends mAdapter is null, and the tap is ignored.
        if ( item.getItemId() == R.string.app_name && mAdapter != null){
            mAdapter.hideFinishTasks();
        }
        return super.onOptionsItemSelected( item );
    }



    /**
     * Long-press menu. items maps each dialog position to a string id, so which is translated back
     * through the array and the switch works on ids rather than positions.
     */
    private void showEditDialog(final WizObject.WizRemind remind) {
        final int[] items = new int[]{R.string.action_edit_note, R.string.del};
        WizDialogHelper.showMultiItemsDialog(this, R.string.remind_my_reminders, items
                , new WizDialogHelper.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int itemId = items[which];
                        switch (itemId) {
                            case R.string.action_edit_note:
                                // The finished check comes before the overdue check, so a reminder
                                // that is both finished and overdue shows the finished tip.
                                if (remind.isFinish()) {
                                    ToastUtil.showShortToast( BaseRemindActivity.this , R.string.remind_update_finish_tip );
                                    return;
                                }
                                if (remind.isOver()) {
                                    ToastUtil.showShortToast( BaseRemindActivity.this , R.string.remind_update_expired_tip );
                                    return;
                                }
                                String accountUserId = WizAccountSettings.getUserId( BaseRemindActivity.this );
                                // The cast assumes the reminder is a WizTask instance; any other
                                // WizRemind throws ClassCastException here.
                                EditRemindActivity.startForUpdate( BaseRemindActivity.this , (WizObject.WizTask) remind, accountUserId, remind.getLocalKbGuid());
                                break;
                            case R.string.del:
                                // the creator deletes directly, others confirm first
                                if ( remind.isCreator ) {
                                    deleteTask( remind );
                                }else {
                                    showDeleteDialog(remind);
                                }
                        }
                    }
                });
    }

    /**
     * Asks first; deleteTask runs only from the listener passed to the OK/cancel dialog.
     */
    private void showDeleteDialog( final WizObject.WizRemind remindTask ) {
        WizDialogHelper.showTwoOkCancelWizDialog(this, R.string.remind_delete_tip, null,
                new WizDialogHelper.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteTask( remindTask );
                    }
                });
    }

    /**
     * Deletes through mRemindHelper asynchronously. On success it shows a toast and reloads
     * everything with init; on failure it only logs and toasts, and the list is left as it was.
     */
    private void deleteTask( final WizObject.WizRemind remind) {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction
                .WizSimpleAction() {
            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread thread, Object obj) throws Exception {
                mRemindHelper.deleteRemind( remind );
                return null;
            }

            @Override
            public void onEnd(Object input, Object result) {
                ToastUtil.showShortToast( BaseRemindActivity.this , R.string.delete_success );
                init();
            }

            @Override
            public void onException(Object input, Exception e) {
                Logger.printExceptionToFile(e);
                ToastUtil.showShortToast( BaseRemindActivity.this , R.string.delete_failed );
            }
        });    }

    /**
     * Changes the reminder's status through changeRemindStatus, then reloads with init so the
     * checkbox shows the stored state. A ReturnCodeException with code 30802 shows the
     * expired-reminder tip. Any other ReturnCodeException is only logged, and every other
     * exception shows the modify-failed toast.
     */
    private void changeTaskStatus(final WizObject.WizRemind task) {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction
                .WizSimpleAction() {
            // Captured once so that all three callbacks share one activity reference.
            Activity activity = BaseRemindActivity.this ;

            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread thread, Object obj) throws Exception {
                WizLoading.showLoading(activity, R.string.prompt_processing);
                mRemindHelper.changeRemindStatus(task);
                return null;
            }

            @Override
            public void onEnd(Object input, Object result) {
                WizLoading.dismissLoading();
                ToastUtil.showShortToast(activity, R.string.modify_success);
                init();
            }

            @Override
            public void onException(Object input, Exception e) {
                Logger.printExceptionToFile(e);
                WizLoading.dismissLoading();
                if (e instanceof ReturnCodeException) {
                    if (((ReturnCodeException) e).getCode() == 30802) {
                        ToastUtil.showShortToast(mActivity , R.string.remind_update_expired_tip );
                    }
                    return;
                }
                ToastUtil.showShortToast(activity, R.string.modify_failed );
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed add or edit triggers a reload.
        if ( resultCode == RESULT_OK && ( requestCode == AddRemindActivity.ACTIVITY_ID || requestCode == EditRemindActivity.ACTIVITY_ID)){
            init();
        }
    }

    /**
     * Keeps two lists. remindTasks is what is shown, header rows included. finishTasks holds the
     * finished reminders from the load, so they can be removed or added back when the hide setting
     * flips.
     */
    public class RemindListAdapter extends RecyclerView.Adapter<RemindListAdapter.RemindHolder> {
        private List<WizObject.WizRemind> remindTasks = new ArrayList<>();
        private List<WizObject.WizRemind> finishTasks = new ArrayList<>();

        private Context context;
        /**
         * True when the host is a DocumentRemindActivity; in that case tapping a row edits the
         * reminder instead of opening its note.
         */
        private boolean isDocumentRemindActivity;

        RemindListAdapter(Context context, boolean isDocumentRemindActivity) {
            this.context = context;
            this.isDocumentRemindActivity = isDocumentRemindActivity;

        }

        /**
         * Replaces the shown list with tasks. Example: given header H, open A and finished B with
         * hiding on, finishTasks becomes [B] and the shown list [H, A]; with hiding off all three
         * stay. The empty layout's visibility is decided from tasks before anything is hidden.
         */
        void addTasks(List<WizObject.WizRemind> tasks) {
            BaseRemindActivity.this.findViewById(R.id.layout_empty).setVisibility(( WizMisc.isEmptyArray(tasks) ? View.VISIBLE : View.GONE ));
            remindTasks.clear();
            remindTasks.addAll( tasks );

            for (WizObject.WizRemind task : remindTasks) {
                if (task.isFinish()) {
                    finishTasks.add(task);
                }
            }
            if ( WizSystemSettings.isHideFinishReminders( BaseRemindActivity.this ) ){
                // removeAll matches by equals and drops every occurrence of each finished
                // reminder.
                remindTasks.removeAll( finishTasks );
            }
            notifyDataSetChanged();
        }

        @Override
        public RemindListAdapter.RemindHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view;
            if (viewType == CATEGORY) {
                view = LayoutInflater.from( context ).inflate(R.layout.list_item_remind_task_category, viewGroup, false);
            } else {
                view = LayoutInflater.from( context ).inflate(R.layout.list_item_remind_task, viewGroup, false);
            }
            return new RemindHolder(view);
        }

        @Override
        public void onBindViewHolder(final RemindListAdapter.RemindHolder holder, int position) {
            int type = getItemViewType(holder.getAdapterPosition());
            final WizObject.WizRemind remind = remindTasks.get(position);
            if (type == CATEGORY) {
                //标题
                holder.categoryTitleTv.setText(remind.documentTitle);
            } else {
                int defaultColor = ResourceUtils.getColor( context, R.attr.colorWizSecondText);
                int color = remind.isOver() ? Color.RED : defaultColor;
                setItemData( holder,  color, remind );

                // The checkbox only mirrors the stored finish state; the touch listener below
                // consumes every event, so a tap never toggles it directly.
                holder.finishCb.setChecked(remind.isFinish());
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showEditDialog(remind);
                        return true;
                    }
                });
                // edit the reminder, or open its note
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isDocumentRemindActivity) {
                            if ( remind.isFinish() ){
                                ToastUtil.showShortToast( BaseRemindActivity.this , R.string.remind_update_finish_tip );
                                return;
                            }
                            if (remind.isOver()) {
                                ToastUtil.showShortToast( BaseRemindActivity.this , R.string.remind_update_expired_tip );
                                return;
                            }
                            String accountUserId = WizAccountSettings.getUserId( BaseRemindActivity.this );
                            EditRemindActivity.startForUpdate( BaseRemindActivity.this , (WizObject.WizTask) remind, accountUserId, remind.getLocalKbGuid());
                        } else {
                            // A null document means the note is not available locally; the toast
                            // names it by documentTitle and nothing is opened.
                            WizObject.WizDocument localDocument = remind.getDocument();
                            if (localDocument == null) {
                                ToastUtil.showShortToast( BaseRemindActivity.this , getString ( R.string.toast_note_not_exist, remind.documentTitle) );
                                return;
                            }
                            LaunchEditDocumentHelper.startView( mActivity , remind.getLocalKbGuid(), remind.documentGuid);
                        }

                    }
                });
                //完成提醒
                holder.finishCb.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only the finger-up event triggers a change, so there is one change per
                        // tap. Returning true for every event keeps the CheckBox from handling the
                        // touch itself, so its checked state changes only after the reload.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            changeTaskStatus ( remind );
                        }
                        return true;
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return remindTasks.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Header rows are reminders flagged with isCategory, so they take positions in
            // remindTasks just like reminders do.
            if (remindTasks.get(position).isCategory) {
                return CATEGORY;
            }
            return ITEM;
        }

        /**
         * Flips the stored hide setting and applies it to the shown list; the value returned by
         * changeHideFinishReminders is taken as the new hide state. Showing them again appends
         * finishTasks to the end of remindTasks.
         */
        synchronized void hideFinishTasks() {
            boolean isHided = WizSystemSettings.changeHideFinishReminders( context );
            BaseRemindActivity.this.invalidateOptionsMenu ();
            if (isHided) {
                remindTasks.removeAll(finishTasks);
            } else {
                remindTasks.addAll(finishTasks);
            }
            notifyDataSetChanged();
        }

        /**
         * Holds the views of both layouts. findViewById returns null for ids the inflated layout
         * lacks, so only the fields that belong to the matching layout can be used.
         */
        class RemindHolder extends RecyclerView.ViewHolder {
            CheckBox finishCb;
            TextView secondTv;
            TextView titleTv;
            TextView repeatTv;
            TextView categoryTitleTv;
            TextView titleSecond;
            LinearLayout contentLayout;
            LinearLayout contentLayoutSecond;
            TextView repeatSecond;
            RemindHolder(View view) {
                super(view);
                finishCb = view.findViewById(R.id.item_task_cb);
                secondTv = view.findViewById(R.id.item_task_second);
                titleTv = view.findViewById(R.id.item_task_title);
                repeatTv = view.findViewById(R.id.item_task_repeat);
                categoryTitleTv = view.findViewById(R.id.item_category_task_title);
                titleSecond = view.findViewById(R.id.item_task_title_second);
                contentLayout = view.findViewById(R.id.item_task_layout);
                contentLayoutSecond = view.findViewById(R.id.item_task_layout_second);
                repeatSecond = view.findViewById(R.id.item_task_repeat_second);
            }
        }
    }
}
