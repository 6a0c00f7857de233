/*
 * Creates or edits a reminder for a note. The static start methods first check the account's right
 * to reminders, then launch with either a document (add) or an existing task (update) in the
 * intent. Setup fills the shared string fields from the current time or the task's next remind
 * time. The date, time, repeat and receiver pickers each rewrite those fields and their label. The
 * toolbar action hands the fields to RemindTaskHelper. A personal library shows date, time and
 * repeat; a business library shows the receiver row and a checkbox that reveals date and time.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.core.util.Pair;
import androidx.appcompat.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.lormeza.note.fragment.SublimePickerFragment;
import cn.lormeza.note.sdk.PayHelper;
import cn.lormeza.note.sdk.RemindTaskHelper;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.WizMisc;
import cn.lormeza.sdk.util.Logger;

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AddRemindTaskActivity extends WizBaseActivity implements View.OnClickListener,
        RemindTaskHelper.AddTaskCallback {
    /**
     * Request code used by both start methods for startActivityForResult.
     */
    public static final int ACTIVITY_ID = WizMisc.getActivityId();

    private RemindTaskHelper taskHelper;

    /**
     * Reminder date parts kept as strings, always set together by initData and the date picker.
     * month is already one-based, and each part has passed through addZero.
     */
    private String year;
    private String month;
    private String dayOfMonth;
    private String dayOfWeek;
    /**
     * time is hour and minute joined by a colon, built by buildTime; addTask and updateTask append
     * the seconds. date is only the label text from packageDate and is not sent.
     */
    private String time;
    private String date;
    /**
     * Receiver GUIDs and display names. For a new task both start as the current user, and
     * onActivityResult replaces them after group members are picked.
     */
    private String receiverGuids;
    private String receiverNames;
    private String kbGuid;

    private TextView receiveUserTv;
    private TextView dateTv;
    private TextView timeTv;
    private TextView repeatTv;

    private WizObject.WizRemindTask.RepeatType repeatType = WizObject.WizRemindTask.RepeatType.None;//重复提醒类型

    /**
     * Returns true at once, with no dialog, when the library belongs to a business that is found
     * in the user's biz infos and is paid. In every other case the result is the
     * advanced_add_remind feature flag: for a personal library (empty kbGuid), or for an unpaid or
     * unknown business. When that flag is false, the deny dialog is shown before returning.
     */
    private static boolean hasPermission(Activity activity, String accountUserId, String kbGuid) {
        boolean gotAdvanceFeature;
        if (TextUtils.isEmpty(kbGuid)) {
            //个人库
            Logger.printDebugInfo();
            gotAdvanceFeature = WizMisc.isAdvanceFeatureGot("advanced_add_remind", accountUserId);
            showDenyDialog(activity, gotAdvanceFeature, R.string.free_can_not_create_reminders);
        } else {
            //企业库
            WizDatabase database = WizDatabase.getDb(activity, accountUserId, kbGuid);
            WizObject.WizKb kb = database.getKb();
            WizDatabase userDatabase = WizDatabase.getDb(activity, accountUserId, null);
            WizObject.BizInfo info = (WizObject.BizInfo) userDatabase.getAllBizInfos().get(kb.bizGuid);
            if (info == null || !info.isPayedBiz()) {
                //没有购买企业或已经过期
                gotAdvanceFeature = WizMisc.isAdvanceFeatureGot("advanced_add_remind", accountUserId);
                showDenyDialog(activity, gotAdvanceFeature, R.string.free_can_not_create_reminders);
            } else {
                return true;
            }
        }
        return gotAdvanceFeature;
    }

    /**
     * Shows nothing when the feature is owned. Otherwise a one-button dialog explains the limit;
     * its OK closes it and opens the purchase dialog for the reminders item. That dialog's
     * callbacks only run the default PayCallback behaviour.
     */
    private static void showDenyDialog(Activity activity, boolean gotAdvanceFeature, int stringId) {
        if (!gotAdvanceFeature) {
            WizDialogHelper.showOneOkWizDialog(activity, stringId, new WizDialogHelper.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    PayHelper.PayCallback payCallback = new PayHelper.PayCallback() {
                        @Override
                        protected void onPaySuccess(PayHelper.PayGoods goods) {
                            super.onPaySuccess(goods);

                        }

                        @Override
                        protected void onPayFailed(PayHelper.PayGoods goods, String errorMessage) {
                            super.onPayFailed(goods, errorMessage);
                        }
                    };
                    WizDialogHelper.showBuyFeatureDialog(activity, payCallback, WizStoreActivity.generateReminders(false));
                }
            });
        }
    }

    /**
     * Sends the current fields with seconds fixed at :00, so time 09:05 becomes 09:05:00, plus the
     * guid of the document passed to startForAdd. This activity is passed as the AddTaskCallback.
     */
    private void addTask() {
        RemindTaskHelper.AddTaskHelper addTaskHelper = new RemindTaskHelper.AddTaskHelper(repeatType, year, month, dayOfMonth, dayOfWeek, time + ":00",
                receiverGuids, kbGuid, getDocument().guid);
        taskHelper.addRemindTask(addTaskHelper, this);
    }

    /**
     * initView must run first because initData writes into the TextViews it looks up. initData
     * also creates taskHelper, which buildTime and both pickers depend on.
     */
    private void init() {
        initView();
        initActionbar();
        initData();
    }

    private void initActionbar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The add or modify title depends on whether a remindTask extra was passed.
        actionBar.setTitle(getIntentTask() == null ? R.string.remind_add_reminders : R.string.remind_modify_reminders);
    }

    private void initData() {
        String userGuid = WizAccountSettings.getUserId(this);
        taskHelper = RemindTaskHelper.createAddTaskHelper(this, this);
        WizDatabase db = WizDatabase.getDb(this, userGuid, null);
        Calendar calendar;
        // Add mode: the receiver is the current user under a fixed label, and the starting moment
        // is now.
        if (getIntentTask() == null) {
            kbGuid = getKbGuid();
            receiverGuids = db.getUserInfo().userGuid;
            receiverNames = "自己";
            calendar = Calendar.getInstance();
        } else {
            WizObject.WizRemindTask task = getIntentTask().wrapperTask(this);
            kbGuid = task.kbGuid;
            receiverGuids = task.receiverGuid;
            receiverNames = task.receiverAlias;
            repeatType = task.repeatType;
            // The stored next remind time is read with pattern yyyy-MM-dd HH:mm:ss and becomes the
            // starting date and time shown.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date nextTime = null;
            try {
                nextTime = format.parse(task.nextRemindTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            calendar = Calendar.getInstance();
            calendar.setTime(nextTime);

        }
        int y = calendar.get(Calendar.YEAR);
        year = y + "";
        // Calendar.MONTH is zero-based, so March (2) is stored as the helper's form of 3.
        int m = calendar.get(Calendar.MONTH) + 1;
        month = taskHelper.addZero(m);
        int dayOfM = calendar.get(Calendar.DAY_OF_MONTH);
        dayOfMonth = taskHelper.addZero(dayOfM);
        // Calendar's DAY_OF_WEEK (Sunday is 1) goes through getDayOfWeek before addZero. The
        // stored value is whatever that helper maps it to.
        int dayOfW = calendar.get(Calendar.DAY_OF_WEEK);
        dayOfWeek = taskHelper.addZero(taskHelper.getDayOfWeek(dayOfW));
        date = taskHelper.packageDate(year, month, dayOfMonth);
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        buildTime(h, min);

        receiveUserTv.setText(receiverNames);
        dateTv.setText(date);
        timeTv.setText(time);
        repeatTv.setText(repeatType.getAddStr());
    }

    /**
     * Personal library (no kbGuid): the date, time, divider and repeat rows show, while the
     * receiver row, hint, at-time label and checkbox are hidden. Business library: the reverse, so
     * date and time stay hidden until the checkbox is ticked.
     */
    private void initView() {
        final boolean self = isPersonalKb();

        final View receiveLayout = findViewById(R.id.remind_add_receive_layout);
        receiveLayout.setVisibility(self ? View.GONE : View.VISIBLE);
        receiveLayout.setOnClickListener(this);
        receiveUserTv = (TextView) findViewById(R.id.remind_add_receive_users);
        final View repeatLayout = findViewById(R.id.remind_add_repeat_layout);
        repeatLayout.setVisibility(self ? View.VISIBLE : View.GONE);
        repeatLayout.setOnClickListener(this);
        repeatTv = (TextView) findViewById(R.id.remind_add_repeat);
        final View hint = findViewById(R.id.remind_add_hint);
        hint.setVisibility(self ? View.GONE : View.VISIBLE);
        final View atRemind = findViewById(R.id.remind_add_at_time);
        atRemind.setVisibility(self ? View.GONE : View.VISIBLE);
        // atRemindBtn and nozzleBtn are the same remind_add_check view looked up twice.
        final View atRemindBtn = findViewById(R.id.remind_add_check);
        atRemindBtn.setVisibility(self ? View.GONE : View.VISIBLE);
        final CheckBox nozzleBtn = (CheckBox) findViewById(R.id.remind_add_check);
        // Ticking shows the repeat row, date, time row and divider and hides the hint; unticking
        // reverses all of it. dateTv is read when the box changes, which is after it is assigned
        // below.
        nozzleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                repeatLayout.setVisibility(b ? View.VISIBLE : View.GONE);
                dateTv.setVisibility(b ? View.VISIBLE : View.GONE);
                findViewById(R.id.remind_add_time_layout).setVisibility(b ? View.VISIBLE : View.GONE);
                findViewById(R.id.remind_add_divider).setVisibility(b ? View.VISIBLE : View.GONE);
                hint.setVisibility(b ? View.GONE : View.VISIBLE);
            }
        });
        dateTv = (TextView) findViewById(R.id.remind_add_date);
        dateTv.setVisibility(self ? View.VISIBLE : View.GONE);
        dateTv.setOnClickListener(this);
        timeTv = (TextView) findViewById(R.id.remind_add_time);
        findViewById(R.id.remind_add_time_layout).setVisibility(self ? View.VISIBLE : View.GONE);
        findViewById(R.id.remind_add_divider).setVisibility(self ? View.VISIBLE : View.GONE);
        timeTv.setOnClickListener(this);
    }

    /**
     * Judged from the intent's kbGuid extra; an empty or missing value means personal.
     */
    private boolean isPersonalKb() {
        return TextUtils.isEmpty(getKbGuid());
    }

    /**
     * Only the date parts and their label change here; time keeps its value. A picked day fills
     * year, month, day of month, day of week and date in the same way initData does.
     */
    private void selectDateDialog() {
        final SublimePickerFragment.Callback callback = new SublimePickerFragment.Callback() {
            @Override
            public void onCancelled() {

            }

            @Override
            public void onDateTimeRecurrenceSet(SelectedDate selectedDate,
                                                int hourOfDay, int minute,
                                                SublimeRecurrencePicker.RecurrenceOption recurrenceOption,
                                                String recurrenceRule) {
                Calendar calendar = selectedDate.getStartDate();
                int y = calendar.get(Calendar.YEAR);
                year = y + "";
                int m = calendar.get(Calendar.MONTH) + 1;
                month = taskHelper.addZero(m);
                int dayOfM = calendar.get(Calendar.DAY_OF_MONTH);
                dayOfMonth = taskHelper.addZero(dayOfM);
                int dayOfW = calendar.get(Calendar.DAY_OF_WEEK);
                dayOfWeek = taskHelper.addZero(taskHelper.getDayOfWeek(dayOfW));
                date = taskHelper.packageDate(year, month, dayOfMonth);
                dateTv.setText(date);
            }
        };

        SublimeOptions options = new SublimeOptions();
        options.setPickerToShow(SublimeOptions.Picker.DATE_PICKER);
        options.setDisplayOptions(SublimeOptions.ACTIVATE_DATE_PICKER);

        Pair<Boolean, SublimeOptions> optionsPair = new Pair<>(true, options);
        showPickerDialog(callback, optionsPair);
    }

    /**
     * The picked members come back through onActivityResult with
     * SelectGroupMembersActivity.ACTIVITY_ID.
     */
    private void selectReceiveUser() {
        SelectGroupMembersActivity.startForResult(this, kbGuid);
    }

    /**
     * Only hour and minute are taken from the picker; the date fields are left untouched.
     */
    private void selectTimeDialog() {
        final SublimePickerFragment.Callback callback = new SublimePickerFragment.Callback() {
            @Override
            public void onCancelled() {

            }

            @Override
            public void onDateTimeRecurrenceSet(SelectedDate selectedDate,
                                                int hourOfDay, int minute,
                                                SublimeRecurrencePicker.RecurrenceOption recurrenceOption,
                                                String recurrenceRule) {
                buildTime(hourOfDay, minute);
                timeTv.setText(time);
            }
        };

        SublimeOptions options = new SublimeOptions();
        options.setPickerToShow(SublimeOptions.Picker.TIME_PICKER);
        options.setDisplayOptions(SublimeOptions.ACTIVATE_TIME_PICKER);

        Pair<Boolean, SublimeOptions> optionsPair = new Pair<>(true, options);
        showPickerDialog(callback, optionsPair);
    }

    /**
     * Shared by both pickers. The options travel in the fragment arguments under SUBLIME_OPTIONS,
     * and only the Pair's second value is read.
     */
    private void showPickerDialog(SublimePickerFragment.Callback callback, Pair<Boolean, SublimeOptions> optionsPair) {
        SublimePickerFragment dialog = new SublimePickerFragment();
        dialog.setCallback(callback);

        Bundle bundle = new Bundle();
        bundle.putParcelable("SUBLIME_OPTIONS", optionsPair.second);
        dialog.setArguments(bundle);
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        dialog.show(getSupportFragmentManager(), "SUBLIME_PICKER");
    }

    /**
     * The dialog reports a list position. items maps it to a string id, and the switch turns that
     * id into a RepeatType; for example, position 2 is recurrence_weekly and gives Week. The
     * switch matches ids, not positions, so reordering items changes only the display order.
     */
    private void showRepeatTypeDialog() {
        final int[] items = new int[]{R.string.recurrence_does_not_repeat, R.string.recurrence_dayly,
                R.string.recurrence_weekly, R.string.recurrence_monthly, R.string.recurrence_yearly};
        WizDialogHelper.showMultiItemsDialog(this, R.string.recurrence_heading, items, new WizDialogHelper.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (items[which]) {
                    case R.string.recurrence_does_not_repeat:
                        repeatType = WizObject.WizRemindTask.RepeatType.None;
                        break;
                    case R.string.recurrence_dayly:
                        repeatType = WizObject.WizRemindTask.RepeatType.Day;
                        break;
                    case R.string.recurrence_weekly:
                        repeatType = WizObject.WizRemindTask.RepeatType.Week;
                        break;
                    case R.string.recurrence_monthly:
                        repeatType = WizObject.WizRemindTask.RepeatType.Month;
                        break;
                    case R.string.recurrence_yearly:
                        repeatType = WizObject.WizRemindTask.RepeatType.Year;
                        break;
                    default:
                        repeatType = WizObject.WizRemindTask.RepeatType.None;
                        break;
                }
                repeatTv.setText(repeatType.getAddStr());
            }
        });
    }

    /**
     * When hasPermission is false nothing is launched, and any deny dialog it showed is all the
     * user sees. No remindTask extra is set, which puts the screen in add mode.
     */
    public static void startForAdd(Activity activity, WizObject.WizDocument document, String kbGuid, String userId) {
        final boolean gotAdvanceFeature = hasPermission(activity, userId, kbGuid);
        if (gotAdvanceFeature) {
            Intent intent = new Intent(activity, AddRemindTaskActivity.class);
            intent.putExtra("document", document);
            intent.putExtra("kbGuid", kbGuid);
            activity.startActivityForResult(intent, ACTIVITY_ID);
        }
    }

    /**
     * The remindTask extra puts the screen in update mode; permission is checked against the given
     * kbGuid.
     */
    public static void startForUpdate(Activity activity, WizObject.WizRemindTask task, String userId, String kbGuid) {
        final boolean gotAdvanceFeature = hasPermission(activity, userId, kbGuid);
        if (gotAdvanceFeature) {
            Intent intent = new Intent(activity, AddRemindTaskActivity.class);
            intent.putExtra("remindTask", task);
            intent.putExtra("kbGuid", kbGuid);
            activity.startActivityForResult(intent, ACTIVITY_ID);
        }
    }

    /**
     * Sends the same fields as addTask, but with an empty document guid, and the existing task's
     * id names the task to change. No callback is passed on this path.
     */
    private void updateTask() {
        RemindTaskHelper.AddTaskHelper updateTaskHelper = new RemindTaskHelper.AddTaskHelper(repeatType, year, month, dayOfMonth, dayOfWeek, time + ":00",
                receiverGuids, kbGuid, "");
        taskHelper.updateRemindTask(updateTaskHelper, getIntentTask().id);
    }

    /**
     * The mode depends only on whether a remindTask extra is present.
     */
    public void addOrUpdateTask() {
        if (getIntentTask() == null) {
            addTask();
        } else {
            updateTask();
        }
    }

    /**
     * Stores the result in time instead of returning it; callers then copy time into timeTv.
     */
    public void buildTime(int h, int min) {
        time = taskHelper.addZero(h) + ":" + taskHelper.addZero(min);
    }

    public WizObject.WizDocument getDocument() {
        return getIntent().getParcelableExtra("document");
    }

    public WizObject.WizRemindTask getIntentTask() {
        return getIntent().getParcelableExtra("remindTask");
    }

    public String getKbGuid() {
        return getIntent().getStringExtra("kbGuid");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful member pick is handled. The first comma in the GUID string is dropped
        // before storing, and the names string goes to the label unchanged.
        if (Activity.RESULT_OK == resultCode && SelectGroupMembersActivity.ACTIVITY_ID == requestCode) {
            receiverGuids = SelectGroupMembersActivity.getSelectedGoupMembersGuidsStr(data).replaceFirst(",", "");
            receiverNames = SelectGroupMembersActivity.getSelectedGroupMembersStr(data);
            receiveUserTv.setText(receiverNames);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.remind_add_receive_layout:
                selectReceiveUser();
                break;
            case R.id.remind_add_date:
                selectDateDialog();
                break;
            case R.id.remind_add_time:
                selectTimeDialog();
                break;
            case R.id.remind_add_repeat_layout:
                showRepeatTypeDialog();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_remind_task);
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // R.string.add serves as both the item id and its title, and onOptionsItemSelected matches
        // on that same id.
        menu.add(Menu.NONE, R.string.add, Menu.NONE, R.string.add).
                setIcon(R.drawable.select_tag_acion_ok)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Save action. In add mode the screen stays open until taskAdded finishes it.
            case R.string.add:
                addOrUpdateTask();
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * RESULT_OK tells the caller that started this screen with ACTIVITY_ID that a task was added.
     */
    @Override
    public void taskAdded() {
        setResult(Activity.RESULT_OK);
        finish();
    }


}
