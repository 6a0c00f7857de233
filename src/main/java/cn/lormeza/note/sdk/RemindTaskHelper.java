/*
 * Implements the reminder feature: it creates, updates, completes and deletes reminder tasks on
 * the server, mirrors each result into the user's local database, and builds the flattened lists
 * that reminder screens display. Network work for add, update and delete runs through
 * WizAsyncAction, and the outcome is reported back through the callback chosen by the factory
 * method. The list builders read the local database and mix Category header rows in with tasks
 * wrapped via wrapperTask, so one list holds both headers and items. Each remind record is joined
 * back to its task by taskId, which turns finished or overdue occurrences into task rows.
 */
package cn.lormeza.note.sdk;

import cn.lormeza.note.ui.WizLoading;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import cn.lormeza.note.AddRemindTaskActivity;
import cn.lormeza.note.AllRemindTaskActivity;
import cn.lormeza.note.R;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizApiUrl;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizAsyncAction.WizAsyncActionThread;
import cn.lormeza.sdk.api.WizObject.WizRemindRecord;
import cn.lormeza.sdk.api.WizObject.WizRemindTask;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.JsonUtil;
import cn.lormeza.sdk.util.WizMisc;
import cn.lormeza.sdk.util.HttpURLConnectionUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 任务助手，负责提醒业务的具体实现
 */
public class RemindTaskHelper {
    /**
     * Activity used for toasts, the loading indicator and string lookups in the async callbacks
     * and list builders; nested listeners sometimes use this instead of the Activity passed to
     * them.
     */
    private Activity context;
    /**
     * Local database of the signed-in user, resolved once in the constructor; every local read and
     * write in the helper goes through it except addRemindTask, which looks the database up again.
     */
    private WizDatabase personalDb;
    /**
     * Fallback knowledge base for new tasks whose helper has no kbGuid, and the knowledge base
     * passed to the JSON parsers and XML-RPC reads.
     */
    private String personalKbGuid;
    /**
     * GUID of the signed-in user; the list builders query by it, and initDocumentTasks compares it
     * with creator and receiver GUIDs.
     */
    private String userGuid;
    /**
     * Declared as the marker type; methods cast it to AddTaskCallback or TaskListCallback
     * depending on which factory built the helper.
     */
    private TaskCallback taskCallback;

    /**
     * Private so that a helper can only be built through the two factories, each of which fixes
     * which callback type taskCallback holds.
     */
    private RemindTaskHelper(Activity context, TaskCallback taskCallback) {
        this.taskCallback = taskCallback;
        this.context = context;
        // Looks up the database for the account id stored in settings, so an account must be
        // signed in before a helper is created.
        personalDb = WizDatabase.getDb(context, WizAccountSettings.getUserId(context), null);
        userGuid = personalDb.getUserInfo().userGuid;
        personalKbGuid = personalDb.getUserInfo().personalKbGuid;
    }

    /**
     * Builds a helper for the add and edit screen; addRemindTask and updateRemindTask report to
     * this callback through taskAdded.
     */
    public static RemindTaskHelper createAddTaskHelper(Activity context, AddTaskCallback callback) {
        return new RemindTaskHelper(context, callback);
    }

    /**
     * Builds a header row whose only meaningful field is the label text; initAllTasks places these
     * in front of each non-empty group.
     */
    private Category createCategory(String text) {
        Category category = new Category();
        category.category = text;
        return category;
    }

    /**
     * Builds a helper for list screens; deleteTask casts the callback to TaskListCallback, so
     * deletion needs a helper made here.
     */
    public static RemindTaskHelper createListTaskHelper(Activity context, TaskListCallback callback) {
        return new RemindTaskHelper(context, callback);
    }

    /**
     * Asks the user to confirm before deleting; deleteTask runs only when the OK button is
     * pressed, and cancelling does nothing.
     */
    private void showDeleteDialog(Activity context, final WizRemindTask remindTask, final int position) {
        WizDialogHelper.showTwoOkCancelWizDialog(context, R.string.remind_delete_tip, null, new WizDialogHelper.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteTask(remindTask, position);
            }
        });
    }

    /**
     * 向服务器添加任务
     *
     * @param helper,用于获取添加任务需要的数据
     */
    public void addRemindTask(final AddTaskHelper helper, final Activity context) {
        // The caller argument is null; the four overrides split the work into UI feedback on the
        // main side and the HTTP call in work.
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
            @Override
            public void onBegin(Object caller) {
                WizLoading.showLoading(context, R.string.prompt_processing);
            }

            @Override
            public void onEnd(Object caller, Object result) {
                // The result is the task list returned by work, and an empty or null list counts
                // as a failed add even when the request itself succeeded.
                WizLoading.dismissLoading();
                List<WizRemindTask> tasks = (List<WizRemindTask>) result;
                if (WizMisc.isEmptyArray(tasks)) {
                    ToastUtil.showShortToast(RemindTaskHelper.this.context, R.string.add_failed);
                } else if (taskCallback != null && taskCallback instanceof AddTaskCallback) {
                    ToastUtil.showShortToast(RemindTaskHelper.this.context, R.string.add_success);
                    ((AddTaskCallback) taskCallback).taskAdded();
                }
            }

            @Override
            public void onException(Object caller, Exception e) {
                // Any exception thrown in work, such as a network or parse error, lands here, and
                // the user sees the same failure toast as an empty result.
                WizLoading.dismissLoading();
                Logger.printExceptionToFile(e);
                ToastUtil.showShortToast(RemindTaskHelper.this.context, R.string.add_failed);
            }

            @Override
            public Object work(WizAsyncActionThread thread, Object caller) throws Exception {
                String url = WizApiUrl.getAddRemindTaskUrl();
                String token = WizMisc.getToken();
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                params.add(new BasicNameValuePair("token", token));
                // An empty or null kbGuid in the helper sends the task to the personal knowledge
                // base.
                String kbGuid = TextUtils.isEmpty(helper.getKbGuid()) ? personalKbGuid : helper.getKbGuid();
                params.add(new BasicNameValuePair("kb_guid", kbGuid));
                params.add(new BasicNameValuePair("document_guid", helper.getDocGuid()));
                params.add(new BasicNameValuePair("receiver_guids", helper.getGuids()));
                // Month, day and time are derived from the repeat type by the AddTaskHelper
                // getters, so the same helper fields produce different request values for daily,
                // weekly, monthly or yearly reminders.
                params.add(new BasicNameValuePair("repeat_type", helper.repeatType.getSqlStr()));
                params.add(new BasicNameValuePair("remind_month", helper.getRemindMonth() + ""));
                params.add(new BasicNameValuePair("remind_day", helper.getRemindDay() + ""));
                params.add(new BasicNameValuePair("remind_time", helper.getRemindTime()));

                String response = HttpURLConnectionUtil.sendRequest(url, "POST", params);
                // The server reply is parsed into tasks tagged with the personal knowledge base;
                // only a non-empty list is saved locally, and the same list becomes the result
                // handed to onEnd.
                List<WizRemindTask> tasks = JsonUtil.parseRemindTasks(response, personalKbGuid);
                if (!WizMisc.isEmptyArray(tasks)) {
                    WizDatabase db = WizDatabase.getDb(RemindTaskHelper.this.context, WizAccountSettings.getUserId(RemindTaskHelper.this.context), null);
                    db.saveServerRemindTasks(tasks);
                }
                return tasks;
            }
        });
    }

    //此方法用于将整数值转化为字符串,如2被转化成"02”
    public String addZero(int num) {
        if (num < 10) {
            return "0" + num;
        } else {
            return num + "";
        }
    }

    /**
     * Runs synchronously on the calling thread and throws on network or JSON errors, so callers
     * must run it off the main thread and handle the exception; it returns true only when the
     * server confirms the change.
     */
    public boolean changeTaskStatus(WizRemindTask remindTask) throws Exception {
        boolean result = false;
        String token = WizMisc.getToken();
        // A recordId of 0 means the task has no occurrence record yet, so the task itself is
        // marked done with status 1; otherwise the existing record is sent status 0.
        if (remindTask.recordId == 0) {
            String url = WizApiUrl.getUpdateRemindTaskUrl(remindTask.id);
            List<BasicNameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("token", token));
            params.add(new BasicNameValuePair("status", "1"));
            String response = HttpURLConnectionUtil.sendRequest(url, "PUT", params);
            WizRemindTask task = JsonUtil.parseUpdateRemindTask(response, personalKbGuid);
            WizRemindRecord remindRecord = JsonUtil.parseUpdateRemindRecord(response, personalKbGuid);
            // Both the updated task and the new record must parse from the same response; if
            // either is missing nothing is saved and false is returned.
            if (task != null && remindRecord != null) {
                personalDb.saveRemindTask(task);
                personalDb.saveServerRemindRecord(remindRecord);
                // Copies the record's finish time and id back into the caller's object, so a
                // second call on the same object takes the record branch and sends status 0
                // instead.
                remindTask.finishTime = remindRecord.finishTime;
                remindTask.recordId = remindRecord.id;
                result = true;
            }
        } else {
            String url = WizApiUrl.getUpdateRemindRecordUrl(remindTask.recordId);
            final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            if (TextUtils.isEmpty(token)) {
                token = WizMisc.getToken();
            }
            params.add(new BasicNameValuePair("token", token));
            params.add(new BasicNameValuePair("status", "0"));
            String response = HttpURLConnectionUtil.sendRequest(url, "PUT", params);
            JSONObject jsonObject = new JSONObject(response);
            // Success is decided only by return_message equal to "success"; this branch does not
            // touch the local database, and a missing key makes getString throw.
            result = TextUtils.equals(jsonObject.getString("return_message"), "success");
        }
        return result;
    }

    /**
     * Deletes on a background thread and always reports to the list callback with the adapter
     * position it was given, so the screen can remove or restore that row.
     */
    public void deleteTask(final WizRemindTask remindTask, final int position) {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
            @Override
            public void onEnd(Object caller, Object result) {
                Boolean deleteSuccess = (Boolean) result;
                // The result is the Boolean returned by work, and it picks the toast text passed
                // on to onDeleteTask.
                String tip = (deleteSuccess) ? context.getString(R.string.delete_success) : context.getString(R.string.delete_failed);
                ((TaskListCallback) taskCallback).onDeleteTask(remindTask, deleteSuccess, tip, position);
            }

            // On an exception the list callback is told the delete failed.
            @Override
            public void onException(Object caller, Exception e) {
                Logger.printExceptionToFile(e);
                ((TaskListCallback) taskCallback).onDeleteTask(remindTask, false, context.getString(R.string.delete_failed), position);
            }

            @Override
            public Object work(WizAsyncActionThread thread, Object caller) throws Exception {
                String token = WizMisc.getToken();
                // A task with no record is deleted as a whole; one carrying a recordId removes
                // just that occurrence record on the server and locally.
                if (remindTask.recordId == 0) {

                    final String url = WizApiUrl.getRemoveRemindTaskUrl(remindTask.id);
                    final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                    params.add(new BasicNameValuePair("token", token));
                    String response = HttpURLConnectionUtil.sendRequest(url, "DELETE", params);
                    JSONObject jsonObject = new JSONObject(response);
                    // The local row is deleted only after the server answers "success"; any other
                    // message falls through and returns false, and a missing return_message key
                    // throws into onException.
                    if (TextUtils.equals(jsonObject.getString("return_message"), "success")) {
                        personalDb.deleteRemindTask(remindTask);
                        return true;
                    }
                } else {
                    final String url = WizApiUrl.getRemoveRemindRecordUrl(remindTask.recordId);
                    final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                    params.add(new BasicNameValuePair("token", token));
                    String response = HttpURLConnectionUtil.sendRequest(url, "DELETE", params);
                    JSONObject jsonObject = new JSONObject(response);
                    if (TextUtils.equals(jsonObject.getString("return_message"), "success")) {
                        personalDb.deleteRemindRecordById(remindTask.recordId);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Returns one row per finished record, not per task: each record is joined to its task by
     * taskId, and the task is relabelled Finish with the record's remind time and id. A task with
     * three finished records therefore appears three times, and each lookup must find a local
     * task.
     */
    public List<WizRemindTask> getAllFinishTasks(String userId) {
        List<WizRemindRecord> finishRecords = personalDb.getAllFinishRecords(userId);

        List<WizRemindTask> list = new ArrayList<WizRemindTask>();
        for (WizRemindRecord record : finishRecords) {
            WizRemindTask task = personalDb.getRemindTaskById(record.taskId);
            task.status = WizRemindTask.TaskStatus.Finish;
            // The finish time shown is the record's remindTime, the moment that occurrence was
            // due.
            task.finishTime = record.remindTime;
            task.recordId = record.id;
            list.add(task);
        }
        return list;
    }

    /**
     * Pass-through to the database query for tasks due after today; no record joining happens
     * here.
     */
    public List<WizRemindTask> getAllLaterTasks(String userId) {
        List<WizRemindTask> list = personalDb.getAllLaterTasks(userId);
        return list;
    }

    /**
     * Same record-to-task join as getAllFinishTasks, but for overdue records, and each row is
     * labelled Over.
     */
    public List<WizRemindTask> getAllOverTasks(String userId) {
        List<WizRemindRecord> overRecords = personalDb.getAllOverRecords(userId);

        List<WizRemindTask> list = new ArrayList<WizRemindTask>();
        for (WizRemindRecord record : overRecords) {
            WizRemindTask task = personalDb.getRemindTaskById(record.taskId);
            task.status = WizRemindTask.TaskStatus.Over;
            task.finishTime = record.remindTime;
            task.recordId = record.id;
            list.add(task);
        }
        return list;
    }

    /**
     * Pass-through to the database query for tasks due today.
     */
    public List<WizRemindTask> getAllTodayTasks(String userId) {
        List<WizRemindTask> list = personalDb.getAllTodayTasks(userId);
        return list;
    }

    /**
     * 将系统的星期转化为自己的定义，星期一～星期天对应1～7
     *
     * @param day 系统中，星期天是1，星期一是2
     * @return 转化为星期1～7，星期天是返回7
     */
    public int getDayOfWeek(int day) {
        if (day == 1) {
            day = 7;
        } else if (day == 7) {
            day = 6;
        } else {
            day = day - 1;
        }
        return day;
    }

    /**
     * 查找当前用户创建的提醒记录
     *
     * @return 从数据库中查找出来的本笔记的提醒记录列表
     */
    public List<WizRemindTask> getDocumentCreateTasks(String kbGuid, String userGuid) {
        List<WizRemindTask> list = new ArrayList<>();
        List<WizRemindTask> activeTasks = personalDb.getDocumentTaskByCreator(kbGuid, userGuid, WizRemindTask.TaskStatus.Active);
        List<WizRemindTask> overTasks = new ArrayList<>();
        List<WizRemindTask> finishTasks = new ArrayList<>();

        List<WizRemindRecord> overRecords = personalDb.getDocumentRecordByCreator(kbGuid, userGuid, WizRemindTask.TaskStatus.Over);
        List<WizRemindRecord> finishedRecords = personalDb.getDocumentRecordByCreator(kbGuid, userGuid, WizRemindTask.TaskStatus.Finish);
        for (WizRemindRecord record : overRecords) {
            WizRemindTask task = personalDb.getRemindTaskById(record.taskId);
            task.status = WizRemindTask.TaskStatus.Over;
            task.finishTime = record.remindTime;
            task.recordId = record.id;
            overTasks.add(task);
        }
        for (WizRemindRecord record : finishedRecords) {
            WizRemindTask task = personalDb.getRemindTaskById(record.taskId);
            task.status = WizRemindTask.TaskStatus.Finish;
            task.finishTime = record.remindTime;
            task.recordId = record.id;
            finishTasks.add(task);
        }
        list.addAll(activeTasks);
        list.addAll(overTasks);
        list.addAll(finishTasks);
        return list;
    }

    /**
     * 查找由当前用户接收的提醒记录
     *
     * @return 从数据库中查找出来的本笔记的提醒记录列表
     */
    public List<WizRemindTask> getDocumentReceiveTasks(String kbGuid, String userGuid) {
        List<WizRemindTask> result = new ArrayList<>();
        List<WizRemindTask> activeTasks = personalDb.getDocumentTaskByReceiver(kbGuid, userGuid, WizRemindTask.TaskStatus.Active);
        List<WizRemindTask> overTasks = new ArrayList<>();
        List<WizRemindTask> finishTasks = new ArrayList<>();

        List<WizRemindRecord> overRecords = personalDb.getDocumentRecordByReceiver(kbGuid, userGuid, WizRemindTask.TaskStatus.Over);
        List<WizRemindRecord> finishedRecords = personalDb.getDocumentRecordByReceiver(kbGuid, userGuid, WizRemindTask.TaskStatus.Finish);
        for (WizRemindRecord record : overRecords) {
            WizRemindTask task = personalDb.getRemindTaskById(record.taskId);
            task.status = WizRemindTask.TaskStatus.Over;
            task.finishTime = record.remindTime;
            task.recordId = record.id;
            overTasks.add(task);
        }
        for (WizRemindRecord record : finishedRecords) {
            WizRemindTask task = personalDb.getRemindTaskById(record.taskId);
            task.status = WizRemindTask.TaskStatus.Finish;
            task.finishTime = record.remindTime;
            task.recordId = record.id;
            finishTasks.add(task);
        }
        result.addAll(activeTasks);
        result.addAll(overTasks);
        result.addAll(finishTasks);
        return result;
    }

    public String getUserId() {
        return personalDb.getUserId();
    }

    /**
     * Blocks on XML-RPC calls, so it must run off the main thread. A server failure is only
     * logged, and the lists are then built from whatever is already stored locally.
     */
    public List<WizRemindTask> initAllTasks() {
        try {
            String pwd = WizAccountSettings.getAccountPasswordByUserId(context, getUserId());
            WizASXmlRpcServer server = WizASXmlRpcServer.getInstance();
            List<WizRemindTask> remindTasks = server.getRemindTasks(personalKbGuid);
            if (!WizMisc.isEmptyArray(remindTasks)) {
                // The local tables are replaced only when the server returns a non-empty list, so
                // an empty server reply keeps the old local tasks or records.
                personalDb.clearLocalRemindTasks();
                personalDb.saveServerRemindTasks(remindTasks);
            }
            List<WizRemindRecord> remindRecords = server.getRemindRecords(personalKbGuid);
            if (!WizMisc.isEmptyArray(remindRecords)) {
                personalDb.clearLocalRemindRecords();
                personalDb.saveServerRemindRecords(remindRecords);
            }

        } catch (Exception e) {
            Logger.printExceptionToFile(e);
        }

        // All four groups are read before any row is added; the output order is today, later,
        // expired, completed, whatever order they were read in.
        List<WizRemindTask> todayTasks = getAllTodayTasks(userGuid);
        List<WizRemindTask> remindTasks = getAllLaterTasks(userGuid);
        List<WizRemindTask> finishTasks = getAllFinishTasks(userGuid);
        List<WizRemindTask> overTasks = getAllOverTasks(userGuid);

        List<WizRemindTask> result = new ArrayList<WizRemindTask>();
        // Each non-empty group contributes one Category header followed by its wrapped tasks, and
        // empty groups get no header. For example, two tasks today and one expired give five rows:
        // header, task, task, header, task.
        if (!WizMisc.isEmptyArray(todayTasks)) {
            result.add(createCategory(context.getString(R.string.today)));
            for (WizRemindTask task : todayTasks) {
                result.add(task.wrapperTask(context));
            }
        }

        if (!WizMisc.isEmptyArray(remindTasks)) {
            result.add(createCategory(context.getString(R.string.remind_feature)));

            for (WizRemindTask task : remindTasks) {
                result.add(task.wrapperTask(context));
            }
        }

        if (!WizMisc.isEmptyArray(overTasks)) {
            result.add(createCategory(context.getString(R.string.remind_expired)));
            for (WizRemindTask task : overTasks) {
                result.add(task.wrapperTask(context));
            }
        }

        if (!WizMisc.isEmptyArray(finishTasks)) {
            Category completeCategory = createCategory(context.getString(R.string.remind_completed));
            // The completed header and its rows carry status Finish, which the other headers do
            // not, so the list view can set them apart.
            completeCategory.status = WizRemindTask.TaskStatus.Finish;
            result.add(completeCategory);
            for (WizRemindTask task : finishTasks) {
                task.status = WizRemindTask.TaskStatus.Finish;
                result.add(task.wrapperTask(context));
            }
        }
        return result;
    }

    /**
     * With onlyShowMe only received reminders are returned, with no headers. Otherwise received
     * reminders come under one header and reminders created for others under a second one.
     */
    public List<WizRemindTask> initDocumentTasks(String kbGuid, boolean onlyShowMe) {
        List<WizRemindTask> result = new ArrayList<>();
        List<WizRemindTask> receiveTasks = getDocumentReceiveTasks(kbGuid, userGuid);
        List<WizRemindTask> createTasks = getDocumentCreateTasks(kbGuid, userGuid);
        Iterator<WizRemindTask> it = createTasks.iterator();
        while (it.hasNext()) {
            WizRemindTask task = it.next();
            // Drops tasks the user both created and receives, so the created section keeps only
            // reminders assigned to other people.
            if (TextUtils.equals(userGuid, task.receiverGuid) && TextUtils.equals(userGuid, task.creatorGuid)) {
                it.remove();
            }
        }
        if (onlyShowMe) {
            for (WizRemindTask task : receiveTasks) {
                result.add(task.wrapperTask(context));
            }
        } else {
            if (!WizMisc.isEmptyArray(receiveTasks)) {
                Category taskCategory = new Category();
                taskCategory.category = context.getString(R.string.remind_my_reminders);
                result.add(taskCategory);
                for (WizRemindTask remindTask : receiveTasks) {
                    result.add(remindTask.wrapperTask(context));
                }
            }
            if (!WizMisc.isEmptyArray(createTasks)) {
                Category receiveCategory = new Category();
                receiveCategory.category = context.getString(R.string.remind_i_assign_others);
                result.add(receiveCategory);
                for (WizRemindTask remindTask : createTasks) {
                    result.add(remindTask.wrapperTask(context));
                }
            }
        }
        return result;
    }

    /**
     * 为某一条提醒设置点击事件，跳转到笔记
     */
    public void onClick(View group, final Activity context, final WizRemindTask remindTask) {
        // The click opens the note only when the Activity passed in is AllRemindTaskActivity; on
        // any other screen the click is ignored.
        group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context instanceof AllRemindTaskActivity) {
                    WizLocalMisc.openDocument(RemindTaskHelper.this.context, remindTask.kbGuid, remindTask.docGuid);
                }
            }
        });
    }

    public void onLongClick(View group, final Activity context, final WizRemindTask remindTask, final int position) {
        group.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The dialog reports the position of the chosen item, and this array maps that
                // position back to a string resource id, which the switch below dispatches on.
                final int[] items = {R.string.action_edit_note, R.string.del};
                WizDialogHelper.showMultiItemsDialog(context, R.string.remind_my_reminders, items, new WizDialogHelper.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int itemPos = items[which];
                        switch (itemPos) {

                            case R.string.action_edit_note: {
                                // Finished and expired reminders cannot be edited; only an active
                                // one opens the edit screen, with the task, user id and its
                                // knowledge base.
                                if (remindTask.isFinish())
                                    ToastUtil.showShortToast(context, R.string.remind_update_finish_tip);
                                else if (remindTask.isExpired())
                                    ToastUtil.showShortToast(context, R.string.remind_update_expired_tip);
                                else {
                                    AddRemindTaskActivity.startForUpdate(context, remindTask, getUserId(), remindTask.kbGuid);
                                }
                                break;
                            }
                            case R.string.del:
                                // Creators delete at once, while other users confirm first through
                                // showDeleteDialog; both paths end in deleteTask.
                                if (remindTask.isCreator) {
                                    deleteTask(remindTask, position);
                                } else {
                                    showDeleteDialog(context, remindTask, position);
                                }
                                break;
                        }
                    }
                });
                // Returning true consumes the long press, so the plain click listener does not
                // fire afterwards.
                return true;
            }
        });
    }

    //将年月日拼接成固定格式
    public String packageDate(String year, String month, String dayOfMonth) {
        StringBuilder builder = new StringBuilder();
        builder.append(year);
        builder.append("-");
        builder.append(month);
        builder.append("-");
        builder.append(dayOfMonth);
        return builder.toString();
    }

    /**
     * 修改已添加的任务
     *
     * @param helper 用于获取修改任务可能需要修改的数据
     */
    public void updateRemindTask(final AddTaskHelper helper, final int taskId) {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
            @Override
            public void onBegin(Object caller) {
                WizLoading.showLoading(context, R.string.prompt_processing);
            }

            @Override
            public void onEnd(Object caller, Object result) {
                // Unboxes the Boolean from work; work never returns null, because an exception
                // goes to onException instead.
                Boolean success = (Boolean) result;
                WizLoading.dismissLoading();
                if (success) {
                    ((AddTaskCallback) taskCallback).taskAdded();
                    ToastUtil.showShortToast(context, R.string.modify_success);
                } else ToastUtil.showShortToast(context, R.string.modify_failed);
            }

            @Override
            public void onException(Object caller, Exception e) {
                Logger.printExceptionToFile(e);
                WizLoading.dismissLoading();
                ToastUtil.showShortToast(context, R.string.modify_failed);
            }

            @Override
            public Object work(WizAsyncActionThread thread, Object caller) throws Exception {
                String url = WizApiUrl.getUpdateRemindTaskUrl(taskId);
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                String token = WizMisc.getToken();
                params.add(new BasicNameValuePair("token", token));
                params.add(new BasicNameValuePair("receiver_guid", helper.getGuids()));
                params.add(new BasicNameValuePair("repeat_type", helper.repeatType.getSqlStr()));
                params.add(new BasicNameValuePair("remind_month", helper.getRemindMonth()));
                params.add(new BasicNameValuePair("remind_day", helper.getRemindDay()));
                params.add(new BasicNameValuePair("remind_time", helper.getRemindTime()));
                String response = HttpURLConnectionUtil.sendRequest(url, "PUT", params);
                // The update counts as a success only if the response parses into a task, which
                // then overwrites the local copy.
                WizRemindTask result = JsonUtil.parseUpdateRemindTask(response, personalKbGuid);
                Boolean success = false;
                if (result != null) {
                    personalDb.saveRemindTask(result);
                    success = true;
                }
                return success;
            }
        });
    }

    /**
     * Marker type, so that one field can hold either callback.
     */
    public static interface TaskCallback {
    }

    /**
     * Notified after a task has been added or updated successfully.
     */
    public static interface AddTaskCallback extends TaskCallback {
        public void taskAdded();
    }

    /**
     * Receives every delete result, success or failure, with the tip text and the row position
     * that was long-pressed.
     */
    public static interface TaskListCallback extends TaskCallback {
        public void onDeleteTask(WizRemindTask task, boolean success, String tip, int clickPosition);
    }

    /**
     * 创建任务需要的数据，以此对象封装
     */
    public static class AddTaskHelper {
        private WizRemindTask.RepeatType repeatType;
        private String year;
        private String month;
        private String dayOfMonth;
        private String dayOfWeek;
        private String time;
        /**
         * Receiver GUIDs already joined into one string; the add and update requests send it as
         * is.
         */
        private String guids;
        private String kbGuid;
        private String docGuid;

        public String getDocGuid() {
            return docGuid;
        }

        public String getGuids() {
            return guids;
        }

        public String getKbGuid() {
            return kbGuid;
        }

        public AddTaskHelper(WizRemindTask.RepeatType repeatType, String year, String month, String dayOfMonth, String dayOfWeek, String time, String guids, String kbGuid, String docGuid) {
            this.repeatType = repeatType;
            this.year = year;
            this.month = month;
            this.dayOfMonth = dayOfMonth;
            this.dayOfWeek = dayOfWeek;
            this.time = time;
            this.guids = guids;
            this.kbGuid = kbGuid;
            this.docGuid = docGuid;
        }

        /**
         * Daily reminders send an empty day, weekly ones send dayOfWeek, and monthly, yearly and
         * one-off reminders send dayOfMonth.
         */
        public String getRemindDay() {
            String day = dayOfMonth;
            switch (repeatType) {
                case Day:
                    day = "";
                    break;
                case Week:
                    day = dayOfWeek;
                    break;
                case Month:
                    day = dayOfMonth;
                    break;
                case Year:
                    day = dayOfMonth;
                    break;
                default:
                    day = dayOfMonth;
            }
            return day;
        }

        /**
         * Only yearly and one-off reminders send the stored month; daily, weekly and monthly ones
         * send "0", since the month plays no part in how they repeat.
         */
        public String getRemindMonth() {
            String month = this.month;
            switch (repeatType) {
                case Day:
                    month = "0";
                    break;
                case Week:
                    month = "0";
                    break;
                case Month:
                    month = "0";
                    break;
                case Year:
                    month = this.month;
                    break;
                default:
                    month = this.month;
            }
            return month;
        }

        /**
         * Repeating reminders send only the time of day. A one-off reminder (None) sends a full
         * timestamp: year, month and day joined by hyphens, then a space, then the time.
         */
        public String getRemindTime() {
            String result = time;
            if (repeatType == WizRemindTask.RepeatType.None) {
                result = packageDate(year, month, dayOfMonth) + " " + time;
            }
            return result;
        }

        //将年月日拼接成固定格式
        public String packageDate(String year, String month, String dayOfMonth) {
            StringBuilder builder = new StringBuilder();
            builder.append(year);
            builder.append("-");
            builder.append(month);
            builder.append("-");
            builder.append(dayOfMonth);
            return builder.toString();
        }

        /**
         * Debug dump of every field, one per line, with repeatType shown by its display string.
         */
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("option = " + repeatType.getShowStr() + "\n");
            builder.append("year = " + year + "\n");
            builder.append("month = " + month + "\n");
            builder.append("dayOfMonth = " + dayOfMonth + "\n");
            builder.append("dayOfWeek = " + dayOfWeek + "\n");
            builder.append("time = " + time + "\n");
            builder.append("guid = " + guids + "\n");
            builder.append("kbGUid = " + kbGuid + "\n");
            builder.append("docGudi = " + docGuid);
            return builder.toString();
        }
    }

    /**
     * Header row placed into task lists; it extends WizRemindTask so it can sit in the same list
     * as task rows, and only category and, for the completed group, status are set.
     */
    public static class Category extends WizRemindTask {
        public String category;

        public Category() {
        }

        public Category(Parcel source) {
            category = source.readString();
        }

        /**
         * Parcelable factory, so Category rows can be written into and rebuilt from a Parcel.
         */
        public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
            @Override
            public Category createFromParcel(Parcel source) {
                return new Category(source);
            }

            @Override
            public Category[] newArray(int size) {
                return new Category[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The parent task fields are written first and the label last.
            super.writeToParcel(dest, flags);
            dest.writeString(category);
        }
    }
}
