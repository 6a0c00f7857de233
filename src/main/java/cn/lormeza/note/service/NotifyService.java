/*
 * Keeps up to three status-bar features running: alerts for new unread messages, a clipboard panel
 * that saves copied text as a note or appends it to the last such note, and an ongoing create-note
 * shortcut. A repeating alarm built by the static helpers starts the service. Each fire carries no
 * command, so onStartCommand only restarts the message looper, and the looper's sync end leads to
 * showWizMessageNotification. Buttons and callers send a NotifyCommand extra, which onStartCommand
 * routes to one handler. Static state (unread count and lines, mStopBySelf, the channel flag, the
 * request-code counter) outlives any one service instance. tryStop ends the service once none of
 * the three settings is on.
 */
package cn.lormeza.note.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import cn.lormeza.note.CreateNoteActivity;
import cn.lormeza.note.DesktopListenerActivity;
import cn.lormeza.note.EmptyActivity;
import cn.lormeza.note.R;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizAsyncAction.WizAsyncActionThread;
import cn.lormeza.sdk.api.WizAsyncAction.WizSimpleAction;
import cn.lormeza.sdk.api.WizEventsCenter;
import cn.lormeza.sdk.api.WizKSXmlRpcServer;
import cn.lormeza.sdk.api.WizMessageLooper;
import cn.lormeza.sdk.api.WizObject.WizAvatar;
import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.api.WizObject.WizMessage;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.db.WizGlobalDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.AssetsUtil;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.HTMLUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.TimeUtil;
import cn.lormeza.sdk.util.WizMedalUtil;
import cn.lormeza.sdk.util.WizMisc;
import cn.lormeza.sdk.util.ZiwUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Listens for the end of message syncs (onMessagesSyncEnd) and for clipboard text changes
 * (onTextChange), besides handling started intents.
 */
public class NotifyService extends Service implements WizEventsCenter.WizMessagesListener, ClipboardWatchService.OnClipboardTextChange {

    /**
     * Sent as a Serializable extra under COMMAND. NOTIFY_MORE and NOTIFY_BACK have no case in
     * onStartCommand, so they reach the default branch and nothing happens.
     */
    public enum NotifyCommand {
        START_MSG, START_CLIP, START_CREATE, STOP_MSG, STOP_CLIP, STOP_CREATE, NOTIFY_MORE, NOTIFY_BACK, NOTIFY_APPEND, NOTIFY_CREATE, NOTIFY_DEL, NOTIFY_EXPAND, LAUNCH_SET_ATY, LAUNCH_CREATE_ATY
    }

    public static final String COMMAND = "notifycommand";
    private static final String GROUP_KEY_MESSAGES = "group_key_wiz_messages";
    private static final int INBOX_STYLE_LINE_MAX_COUNT = 5;

    /**
     * Grows across syncs in addUnreadMessages until resetUnreadMessagesCount is called. Being
     * static, it is kept when the service is destroyed and created again in the same process.
     */
    private static int mUnreadMessagesCount;//存储未读消息的数量
    /**
     * Kept oldest first. showMessagesOnHandheldDevices walks it backwards so the newest line shows
     * on top.
     */
    private static List<String> mUnreadMessagesContentText = new ArrayList<>();//存储未读消息的内容，INBOX_STYLE_LINE_MAX_COUNT条数限制

    /**
     * Set by stop() so the next stopAll cancels the alarm. When the service is destroyed any other
     * way, the alarm keeps firing and brings the service back.
     */
    private static boolean mStopBySelf = false;
    //如果用户不选择，则不再重复打开NotifyService，不在打开一些监听器
    private LockScreenReceiver mLockScreenReceiver;
    private UnLockScreenReceiver mUnlockScreenReceiver;
    /**
     * Guards startMsgNotify so the listener and both screen receivers are registered once per
     * instance.
     */
    private boolean mHasStartMsgNotify;

    public interface NotificationConstant {
        int MESSAGE_NOTIFICATION_ID = 0;
        int RECORD_NOTIFICATION_ID = 1;
        int CREATE_NOTIFICATION_ID = 2;
        int CLIP_NOTIFICATION_ID = 3;
    }

    public static String URGENT_CHANNEL_ID = "wiz_urgent_channel_id";//重要和紧急的通知，例如收到消息，有声音而且在顶部弹出通知
    public static String MEDIUM_CHANNEL_ID = "wiz_medium_channel_id";//不需要马上响应的通知，通知下拉菜单有，但是不响声，通知不会浮动显示在通知栏上
    public static String LOW_CHANNEL_ID = "wiz_low_channel_id";//通知优先级低的用于通过在通知栏的底部显示来提醒用户他们已经订阅的活动，例如常驻菜单
    private static boolean ChannelsCreated = false;

    /**
     * Each call to getPendingIntent takes the next code. Button intents differ only in their
     * extras, so with a shared code FLAG_UPDATE_CURRENT would overwrite one button's command with
     * another's. Starting at 20 keeps them apart from the looper's fixed code 0.
     */
    private static AtomicInteger mRequestCode = new AtomicInteger(20);

    /**
     * Starts at 4, one past CLIP_NOTIFICATION_ID, and is never reset. Each wearable message
     * therefore gets its own notification id instead of replacing an earlier one.
     */
    private static int WEARABLE_MESSAGE_NOTIFICATION_ID = NotificationConstant.CLIP_NOTIFICATION_ID + 1;

    private NotificationManagerCompat mNotificationManager;

    /**
     * Text the clip panel shows and saves. It is replaced by each clipboard change, by the merged
     * HTML in appendToExistNote, and by the "saved" string after a save.
     */
    private String mContent = "";//clip to create note

    /**
     * Read from the title of the inflated create layout, so the clipboard prefix takes the
     * layout's own title color.
     */
    private int mClipPrefixColor;

    private WizDatabase mDb;

    /**
     * True while a save is in flight. saveSuccessful (after its delay) or saveFailed clears it,
     * and both save and append return at once while it is set.
     */
    private boolean mSaving = false;

    /**
     * Built on the first showClipNotification and reused afterwards; later calls only change its
     * text and the append button.
     */
    private Notification mClipiNotification;

    public static void resetUnreadMessagesCount() {
        mUnreadMessagesCount = 0;
        mUnreadMessagesContentText.clear();
    }

    /**
     * Adds to the running count and keeps only the last five bodies. Example: with 4 lines stored
     * and 3 new messages, the list reaches 7, the two oldest are dropped, and the count rises by
     * 3.
     */
    private void addUnreadMessages(List<WizMessage> list, int messagesCount) {
        mUnreadMessagesCount += messagesCount;
        for (WizMessage message : list) {
            mUnreadMessagesContentText.add(message.body);
            if (mUnreadMessagesContentText.size() > INBOX_STYLE_LINE_MAX_COUNT) {//如果多于限制的话，去掉老数据
                mUnreadMessagesContentText.remove(0);
            }
        }
    }

    /**
     * Does nothing unless one of the three settings is on, or if the service already runs.
     * Otherwise it only arms the alarm, and the alarm's first fire creates the service.
     */
    public static void start(Context context) {
        if (!shouldStartService(context))
            return;
        if (!isNotifyServiceRunning(context)) {
            startService(context);
        }
    }

    /**
     * Arms the repeating alarm with the user's interval. Service creation waits for the alarm,
     * which first fires at once.
     */
    private static void startService(Context context) {
        startLooper(context, WizSystemSettings.getIntervalTimeInMilliseconds(context));
    }

    /**
     * True when any of the three features (messages, clipboard, create) is enabled in settings;
     * tryStop uses the negation.
     */
    private static boolean shouldStartService(Context context) {
        return shouldNotifyMsg(context) || shouldNotifyClipOrCreate(context);
    }

    private static boolean shouldNotifyClipOrCreate(Context context) {
        return shouldNotifyClip(context) || shouldNotifyCreate(context);
    }

    private static boolean shouldNotifyClip(Context context) {
        return WizSystemSettings.isStatusBarClipOpen(context);
    }

    private static boolean shouldNotifyCreate(Context context) {
        return WizSystemSettings.isStatusBarCreateOpen(context);
    }

    private static boolean shouldNotifyMsg(Context context) {
        return WizSystemSettings.isNotificationsOpen(context);
    }

    private static Intent getNotifyIntent(Context context) {
        return new Intent(context, NotifyService.class);
    }

    /**
     * ELAPSED_REALTIME does not wake the device. The first trigger is now, so the service starts
     * right away and then every period ms. setRepeating replaces an existing alarm with an equal
     * PendingIntent, so calling again only changes the period.
     */
    private static void startLooper(Context context, long period) {
        AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long startMode = SystemClock.elapsedRealtime();
        mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, startMode, period,
                getLooperPendingIntent(context));
    }

    /**
     * Cancels the alarm whose PendingIntent equals the one built by startLooper.
     */
    private static void stopLooper(Context context) {
        AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mAlarmManager.cancel(getLooperPendingIntent(context));
    }

    private static PendingIntent getLooperPendingIntent(Context context) {
        // The fixed request code 0 and the extra-less intent let startLooper and stopLooper build
        // equal PendingIntents. cancel only matches an equal one. Alarm fires carry no COMMAND, so
        // they create the service and poll the messages (onStartCommand).
        int request_code = 0;
        return PendingIntent.getService(context, request_code, getNotifyIntent(context),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Sets the static flag before stopService, so the onDestroy that follows cancels the alarm
     * too.
     */
    public static void stop(Context context) {
        mStopBySelf = true;
        context.stopService(getNotifyIntent(context));
    }

    /**
     * Channels must exist before any notify on API 26+. The database is opened for the current
     * user before startAll, because the clip panel's append check reads it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannels(this);
        mNotificationManager = NotificationManagerCompat.from(this);
        mDb = WizDatabase.getDb(this, WizAccountSettings.getUserId(this), null);
        startAll();
    }

    /**
     * Idempotent within a process through ChannelsCreated. Below API 26 the flag stays false and
     * nothing is created. Messages go to a high-importance channel, the clipboard to a low one and
     * the create shortcut to a minimal one.
     */
    public static void createNotificationChannels(Context context) {
        if (ChannelsCreated) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelsCreated = true;
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence urgentChannelName = context.getString(R.string.messages_settings_notifications); // The user-visible name of the channel.
            CharSequence mediumChannelName = context.getString(R.string.clipboard); // The user-visible name of the channel.
            CharSequence lowChannelName = context.getString(R.string.create_note); // The user-visible name of the channel.
            NotificationChannel urgentChannel = new NotificationChannel(URGENT_CHANNEL_ID, urgentChannelName, NotificationManager.IMPORTANCE_HIGH);
            urgentChannel.setDescription(urgentChannelName.toString());
            NotificationChannel mediumChannel = new NotificationChannel(MEDIUM_CHANNEL_ID, mediumChannelName, NotificationManager.IMPORTANCE_LOW);
            mediumChannel.setDescription(mediumChannelName.toString());
            NotificationChannel lowChannel = new NotificationChannel(LOW_CHANNEL_ID, lowChannelName, NotificationManager.IMPORTANCE_MIN);
            lowChannel.setDescription(lowChannelName.toString());
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            List<NotificationChannel> channelList = new ArrayList<>();
            channelList.add(urgentChannel);
            channelList.add(mediumChannel);
            channelList.add(lowChannel);
            notificationManager.createNotificationChannels(channelList);
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Calls the hidden StatusBarManager through reflection: "collapse" on API 16 and below,
     * "collapsePanels" after that. Any failure is printed and ignored, so the caller's flow goes
     * on.
     */
    public void collapseStatusBar() {
        try {
            Object statusBarService = getSystemService("statusbar");
            Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
            if (Build.VERSION.SDK_INT <= 16)
                statusBarManager.getMethod("collapse").invoke(statusBarService);
            else
                statusBarManager.getMethod("collapsePanels").invoke(statusBarService);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates the manager lazily, in case a notification is posted before onCreate has set it.
     */
    private void showNotification(int nid, Notification notification) {
        if (mNotificationManager == null) {
            mNotificationManager = NotificationManagerCompat.from(this);
        }
        mNotificationManager.notify(nid, notification);
    }

    /**
     * Uses the manager set in onCreate; unlike showNotification it does not create one.
     */
    private void cancelNotification(int nid) {
        mNotificationManager.cancel(nid);
    }

    /**
     * Looks up the document in the database opened in onCreate for the current user.
     */
    private WizDocument getDocument(String docGuid) {
        return mDb.getDocumentByGuid(docGuid);
    }

    /**
     * Posts the ongoing minimal-priority shortcut. Tapping the body sends LAUNCH_CREATE_ATY, and
     * the settings button in the custom layout sends LAUNCH_SET_ATY.
     */
    private void showCreateNotification() {
        RemoteViews createView = new RemoteViews(getPackageName(), R.layout.notify_create_note);
        createView.setOnClickPendingIntent(R.id.notify_settings, getPendingIntent(NotifyCommand.LAUNCH_SET_ATY));

        // Create Notification instance
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(getPendingIntent(NotifyCommand.LAUNCH_CREATE_ATY))
                .setPriority(Notification.PRIORITY_MIN).setChannelId(LOW_CHANNEL_ID).setOngoing(true);
        builder.setSmallIcon(R.drawable.wiz_logo).setColor(Color.parseColor("#222222"));
        Notification notification = builder.build();
        // Assigned after build(), so the custom layout replaces the template content view of the
        // built notification.
        notification.contentView = createView;
        showNotification(NotificationConstant.CREATE_NOTIFICATION_ID, notification);
    }

    /**
     * The collapsed view is the create layout with a hint text, and tapping it sends
     * NOTIFY_EXPAND. The expanded view is the clip layout with append, delete, create and settings
     * buttons. Each call re-renders the cached notification with the current mContent.
     */
    private void showClipNotification() {
        if (mClipiNotification == null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            RemoteViews clipView = new RemoteViews(getPackageName(), R.layout.notify_clip);
            RemoteViews createView = new RemoteViews(getPackageName(), R.layout.notify_create_note);
            // Inflates the RemoteViews locally only to read the title's default text color.
            View normalCreateView = createView.apply(NotifyService.this, null);//get default create view
            TextView prefix = (TextView) normalCreateView.findViewById(R.id.title);
            mClipPrefixColor = prefix.getTextColors().getDefaultColor();
            clipView.setOnClickPendingIntent(R.id.notify_settings, getPendingIntent(NotifyCommand.LAUNCH_SET_ATY));
            clipView.setOnClickPendingIntent(R.id.notify_clip_append_enable, getPendingIntent(NotifyCommand.NOTIFY_APPEND));
            clipView.setOnClickPendingIntent(R.id.notify_clip_del, getPendingIntent(NotifyCommand.NOTIFY_DEL));
            clipView.setOnClickPendingIntent(R.id.notify_clip_del_tv, getPendingIntent(NotifyCommand.NOTIFY_DEL));
            clipView.setOnClickPendingIntent(R.id.notify_clip_create, getPendingIntent(NotifyCommand.NOTIFY_CREATE));

            createView.setOnClickPendingIntent(R.id.status_bar_latest_event_content, getPendingIntent(NotifyCommand.NOTIFY_EXPAND));
            createView.setTextViewText(R.id.info, getString(R.string.slip_to_edit_board));
            createView.setOnClickPendingIntent(R.id.notify_settings, getPendingIntent(NotifyCommand.LAUNCH_SET_ATY));

            builder.setPriority(Notification.PRIORITY_MAX).setChannelId(MEDIUM_CHANNEL_ID).setOngoing(true).setTicker(getString(R.string.clip_ticker));
            builder.setSmallIcon(R.drawable.wiz_logo).setColor(Color.parseColor("#222222"));
            mClipiNotification = builder.build();//compat(support) notification not support BigTextView
            mClipiNotification.contentView = createView;
            mClipiNotification.bigContentView = clipView;
        }

        // Example: with a label "Clipboard" and mContent "abc", the text becomes "[ Clipboard ]
        // abc", and the span colors the first 13 characters, the bracketed prefix.
        String title = "[ " + getString(R.string.clipboard) + " ]";
        String content = title + " " + mContent;
        SpannableString ss = new SpannableString(content);
        ForegroundColorSpan span2 = new ForegroundColorSpan(mClipPrefixColor);
        ss.setSpan(span2, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mClipiNotification.bigContentView.setTextViewText(R.id.notify_clip_content, ss);
        // The append button shows only while the guid stored by the last save still resolves to a
        // document.
        if (getLastDocument() == null) {
            mClipiNotification.bigContentView.setViewVisibility(R.id.notify_clip_append_enable, View.GONE);
        } else {
            mClipiNotification.bigContentView.setViewVisibility(R.id.notify_clip_append_enable, View.VISIBLE);
        }
        // Integer.MAX_VALUE ms is about 24.8 days ahead, so in a time-ordered shade this panel
        // sorts above recent notifications.
        mClipiNotification.when = System.currentTimeMillis() + Integer.MAX_VALUE;
        showNotification(NotificationConstant.CLIP_NOTIFICATION_ID, mClipiNotification);
    }

    /**
     * Looks up framework layout and view ids by name at run time. It hides the framework content
     * in the media template and nests that template inside the clip layout, then puts the custom
     * views on the built notification.
     */
    @Deprecated
    private Notification initLollipopNotification(NotificationCompat.Builder builder, RemoteViews clipView, RemoteViews createView) {
        int textId = Resources.getSystem().getIdentifier("status_bar_latest_event_content", "id", "android");
        int bigTextId = Resources.getSystem().getIdentifier("notification_template_material_big_base", "layout", "android");
        int smallTextId = Resources.getSystem().getIdentifier("notification_template_material_base", "layout", "android");
        RemoteViews originBigView = new RemoteViews("android", Resources.getSystem().getIdentifier("notification_template_material_big_media", "layout", "android"));
        originBigView.setViewVisibility(textId, View.GONE);//hide android's default notification
        clipView.addView(R.id.status_bar_latest_event_content, originBigView);//料到考验的时候到了，将别人的未知布局放到自己的布局里面
        RemoteViews finalClipView = new RemoteViews("android", bigTextId);
        finalClipView.removeAllViews(textId);
        finalClipView.addView(textId, clipView);

        RemoteViews finalCreateView = new RemoteViews("android", smallTextId);
        finalCreateView.removeAllViews(textId);
        finalCreateView.addView(textId, createView);

        builder.setSmallIcon(R.drawable.wiz_logo).setColor(Color.parseColor("#222222"));
        Notification notification = builder.build();
        notification.contentView = createView;
        notification.bigContentView = clipView;//compat(support) notification not support BigTextView
        return notification;
    }

    /**
     * Each call takes a new request code. PendingIntents that differ only in extras then stay
     * separate, and every button keeps its own command.
     */
    private PendingIntent getPendingIntent(NotifyCommand command) {
        Intent i = new Intent(this, NotifyService.class);
        i.putExtra(COMMAND, command);
        return PendingIntent.getService(this, mRequestCode.getAndAdd(1), i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * If the service is not running, only the alarm is armed and this command is not delivered.
     * The new instance's onCreate runs startAll instead, which applies the current settings.
     */
    public static void excuteCommand(Context context, NotifyCommand command) {
        Intent intent = getNotifyIntent(context);
        intent.putExtra(COMMAND, command);
        if (!isNotifyServiceRunning(context)) {
            startService(context);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Any command extra is routed to its handler. Without one (alarm fires, plain starts), only
     * the message looper runs, and only if message alerts are on.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getSerializableExtra(COMMAND) != null) {
            NotifyCommand command = (NotifyCommand) intent.getSerializableExtra(COMMAND);
            switch (command) {
                case START_CLIP:
                    startClipNotify();
                    break;
                case START_MSG:
                    startMsgNotify();
                    break;
                case START_CREATE:
                    startCreateNotify();
                    break;
                case STOP_CLIP:
                    stopClipNotify();
                    break;
                case STOP_MSG:
                    stopMsgNotify();
                    break;
                case STOP_CREATE:
                    stopCreateNotify();
                    break;
                case NOTIFY_CREATE:
                    saveNote(null);
                    break;
                case NOTIFY_APPEND:
                    appendToExistNote();
                    break;
                case NOTIFY_DEL:
                    delNotification();
                    break;
                case NOTIFY_EXPAND:
                    showClipNotification();
                    break;
                case LAUNCH_CREATE_ATY:
                    launchCreateActivity();
                    break;
                case LAUNCH_SET_ATY:
                    launchSetActivity();
                    break;
                default:
                    break;
            }
        } else if (shouldNotifyMsg(this)) {
            // The looper syncs messages, and its sync end calls back into onMessagesSyncEnd to
            // build the alerts.
            WizMessageLooper.startWizMessageLooperThread(this);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Delete button: removes the clip panel and collapses the shade; mContent is kept.
     */
    private void delNotification() {
        cancelNotification(NotificationConstant.CLIP_NOTIFICATION_ID);
        collapseStatusBar();
    }

    /**
     * Collapses first so the settings screen is not hidden behind the open shade.
     */
    private void launchSetActivity() {
        collapseStatusBar();
        EmptyActivity.startSetActivity(NotifyService.this);
    }

    private void launchCreateActivity() {
        CreateNoteActivity.start(this);
    }

    /**
     * Registers once per instance. Screen-off then doubles the polling interval and screen-on
     * restores it, both by re-arming the alarm.
     */
    private void startMsgNotify() {
        if (!shouldNotifyMsg(this)) {
            return;
        }
        if (!mHasStartMsgNotify) {
            mHasStartMsgNotify = true;
            WizEventsCenter.addMessagesListener(this);
            mLockScreenReceiver = new LockScreenReceiver();
            IntentFilter lockFilter = new IntentFilter();
            lockFilter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(mLockScreenReceiver, lockFilter);
            mUnlockScreenReceiver = new UnLockScreenReceiver();
            IntentFilter unLockFilter = new IntentFilter();
            unLockFilter.addAction(Intent.ACTION_SCREEN_ON);
            registerReceiver(mUnlockScreenReceiver, unLockFilter);
        }
    }

    /**
     * Removing before adding keeps a single entry even when START_CLIP arrives several times.
     */
    private void startClipNotify() {
        if (!shouldNotifyClip(this)) {
            return;
        }
        ClipboardWatchService.TEXTCHANGELISTENERS.remove(this);
        ClipboardWatchService.TEXTCHANGELISTENERS.add(this);
    }

    /**
     * The shortcut shows only while its setting is on; re-posting under the same id replaces the
     * old one.
     */
    private void startCreateNotify() {
        if (!shouldNotifyCreate(this)) {
            return;
        }
        showCreateNotification();
    }

    /**
     * Each start checks its own setting, so only the enabled features come up.
     */
    private void startAll() {
        startMsgNotify();
        startClipNotify();
        startCreateNotify();
    }

    /**
     * unregisterReceiver throws when a receiver was never registered (for example, message alerts
     * off). That is caught here, and the finally block still clears the fields and checks whether
     * the service should stop.
     */
    private void stopMsgNotify() {
        try {
            mHasStartMsgNotify = false;
            WizEventsCenter.removeMessagesListener(this);
            unregisterReceiver(mLockScreenReceiver);
            unregisterReceiver(mUnlockScreenReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mLockScreenReceiver = null;
            mUnlockScreenReceiver = null;
            tryStop();
        }
    }

    /**
     * Drops the clipboard listener and the panel, then stops the service if nothing else is
     * enabled.
     */
    private void stopClipNotify() {
        ClipboardWatchService.TEXTCHANGELISTENERS.remove(this);
        cancelNotification(NotificationConstant.CLIP_NOTIFICATION_ID);
        tryStop();
    }

    private void stopCreateNotify() {
        cancelNotification(NotificationConstant.CREATE_NOTIFICATION_ID);
        tryStop();
    }

    /**
     * Stops the service only when every one of the three settings reads off. A STOP_ command for
     * one feature thus leaves the service running while another is still enabled.
     */
    private void tryStop() {
        if (!shouldStartService(NotifyService.this)) {
            stop(NotifyService.this);
        }
    }

    /**
     * Called by ClipboardWatchService on each text change. The newest text replaces the old and
     * the panel is refreshed.
     */
    @Override
    public void onTextChange(String text) {
        mContent = text;
        showClipNotification();
    }

    private WizDocument getLastDocument() {
        return getDocument(getLastDocGuid());
    }

    /**
     * A null doc means a new note from the clipboard: the text is HTML-encoded and the title comes
     * from it. A non-null doc is rewritten with mContent, which appendToExistNote already built as
     * HTML. mSaving blocks overlapping saves.
     */
    private void saveNote(final WizDocument doc) {
        if (mSaving) {
            return;
        }
        mSaving = true;
        WizAsyncAction.startAsyncAction(doc, new WizSimpleAction() {
            @Override
            public Object work(WizAsyncActionThread actionThread, Object arg)
                    throws Exception {
                WizDocument asyncDoc = (WizDocument) arg;
                // New notes get a fresh guid; appends reuse the existing document's guid, so the
                // save overwrites it.
                String docID = asyncDoc == null ? WizMisc.genGUID() : asyncDoc.guid;
                WizDatabase tDB = WizDatabase.getDb(NotifyService.this,
                        WizAccountSettings.getUserId(NotifyService.this), "");
                String title = asyncDoc != null ? asyncDoc.title : WizLocalMisc.getTitleFromTextContent(mContent);
                WizLocalMisc.saveTextAsDocument(NotifyService.this, asyncDoc != null ? mContent : TextUtils.htmlEncode(mContent), title, docID, tDB);
                // Stored so a later NOTIFY_APPEND targets this note and the append button stays
                // visible.
                setLastDocGuid(docID);
                // The refresh in saveSuccessful then shows this confirmation text in place of the
                // saved clipboard content.
                mContent = getString(R.string.hava_save);
                WizDocument doc = getDocument(docID);
                // Removes the note's edit cache so later edits or appends start from the saved
                // package.
                onClearEditDirectory(getNoteCachePath(doc));
                return doc;
            }

            @Override
            public void onEnd(Object arg, Object result) {
                WizMedalUtil.getNewMedal(29, true);

                WizDocument doc = (WizDocument) result;
                saveSuccessful(doc);
            }

            @Override
            public void onException(Object arg, Exception e) {
                Logger.printExceptionToFile(NotifyService.this, e);
                saveFailed();
            }
        });
    }

    private void setLastDocGuid(String guid) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = mPrefs.edit();
        String key = "keyOfNotifyCreateGuid";
        editor.putString(key, guid).apply();
    }

    private String getLastDocGuid() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        return mPrefs.getString("keyOfNotifyCreateGuid", "");
    }


    /**
     * Shows the confirmation and, 500 ms later, removes the panel, collapses the shade, pauses 100
     * ms, then clears mSaving and uploads. Saves stay blocked until that delayed step has run.
     */
    private void saveSuccessful(final WizDocument doc) {
        showClipNotification();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                cancelNotification(NotificationConstant.CLIP_NOTIFICATION_ID);
                collapseStatusBar();
                SystemClock.sleep(100);
                mSaving = false;
                uploadDocument(doc);
            }
        }, 500);
    }

    /**
     * Uploads in the background through a database opened for the current user, reaching the
     * server through that knowledge base's guid. The action defines no end or error handler.
     */
    private void uploadDocument(final WizDocument doc) {
        WizSimpleAction uploadDocumentAction = new WizSimpleAction() {
            @Override
            public Object work(WizAsyncActionThread actionThread, Object arg) throws Exception {
                Application application = getApplication();
                WizDatabase db = WizDatabase.getDb(application, WizAccountSettings.getUserId(application), null);
                WizKSXmlRpcServer.getInstance(db.getKbGuid()).uploadDocument(doc);
                return null;
            }
        };
        WizAsyncAction.startAsyncAction(null, uploadDocumentAction);
    }

    private void saveFailed() {
        mSaving = false;
    }

    /**
     * In the background this reloads the last saved note, downloads it first if the server copy
     * changed, and unzips it into the edit path to read its body. onEnd hands the document to
     * saveNote, which overwrites it with the merged HTML. mSaving is checked but not set here.
     */
    private void appendToExistNote() {
        if (mSaving) {
            return;
        }
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
            @Override
            public Object work(WizAsyncActionThread actionThread, Object arg) throws Exception {

                WizDocument doc = getLastDocument();
                if (doc == null) {
                    // Clears the stored guid so the append button hides next time, then throws so
                    // onException resets the save state.
                    setLastDocGuid("");//do not have doc
                    throw new NullPointerException("do not have doc created by notification");
                }

                Context context = getApplicationContext();
                boolean needDownLoad = WizLocalMisc.checkDocumentChangedOnServer(doc, mDb);//check if download document
                if (needDownLoad) {
                    actionThread.sendStatusMessage(getString(R.string.downloading_note), 0, 0, null);
                    WizLocalMisc.downloadData(doc, mDb, null);
                }

                // Unzip file to note path
                File f = doc.getZiwFile(context, mDb.getUserId());
                String noteCachePath = doc.getEditNotePath(context);
                File fNotePath = new File(noteCachePath);
                // The note package is unpacked so its index file can be read and the icon copied
                // next to it.
                ZiwUtil.unzipZiwFile(f, fNotePath, "");
                String indexFilePath = doc.getEditNoteFileName(NotifyService.this);

                String originContent = FileUtil.loadTextFromFile(indexFilePath);
                String originBody = HTMLUtil.getBodyContent(originContent);

                String imgIconName = "notify-append-cut.png";
                String imgName = FileUtil.extractFileName(imgIconName);
                // The icon goes into the note's index-files directory, which the img src below
                // references, and is copied from assets only once.
                String imgPath = FileUtil.pathAddBackslash(doc.getEditNoteIndexFilePath(NotifyService.this)) + imgName;
                File img = new File(imgPath);
                if (!img.exists()) {
                    AssetsUtil.copyAssetsFile(NotifyService.this, "img/" + imgIconName, imgPath);
                }
                // The stamp is the append icon plus the current time formatted yyyy-MM-dd HH:mm:ss
                // in grey.
                String imgWithText = "<div> <img style=\"vertical-align:middle\" src=\"index_files/" + imgIconName + "\" height=\"20\" width=\"20\"/> <font style=\"vertical-align:middle\" color=\"#78909c\">" + TimeUtil.getDateLong2String(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss") + "</font> </div>";

                String div = HTMLUtil.getDashDivider("#cfd8dc", 10);
                // Example: body "<p>a</p>" and clipboard "x<y" give "<p>a</p>" + dashed divider +
                // stamp + "x&lt;y"; only the new text is encoded.
                mContent = originBody + div + imgWithText + TextUtils.htmlEncode(mContent);
                return doc;
            }

            @Override
            public void onEnd(Object arg, Object result) {
                WizDocument doc = (WizDocument) result;
                saveNote(doc);
            }

            @Override
            public void onException(Object arg, Exception object) {
                saveFailed();
            }

        });
    }

    /**
     * The alarm is cancelled only when stop() started this teardown, and the flag is then reset.
     * All three features are torn down either way.
     */
    private void stopAll() {
        if (mStopBySelf) {
            stopLooper(this);
            mStopBySelf = false;
        }
        stopMsgNotify();
        stopClipNotify();
        stopCreateNotify();
    }

    @Override
    public void onDestroy() {
        stopAll();
        super.onDestroy();
    }

    @Override
    public void onMessagesSyncBegin() {

    }

    @Override
    public void onMessagesSyncEnd() {
        showWizMessageNotification();
    }

    /**
     * Keeps the unread messages that pass the filters, adds them to the running count, and shows
     * one summary plus one wearable notification per message. setAllMessageNotify marks them
     * notified, so the notifyStatus check skips them on the next sync.
     */
    private void showWizMessageNotification() {
        WizDatabase db = WizDatabase.getDb(this, WizAccountSettings.getUserId(NotifyService.this), null);
        List<WizMessage> unreads = db.getUnreadMessages();
        List<WizMessage> messages = getUnreadMessages(unreads);
        int unreadMessagesCount = messages.size();
        if (unreadMessagesCount < 1) {
            return;
        }

        addUnreadMessages(messages, unreadMessagesCount);
        showMessagesOnHandheldDevices(messages, mUnreadMessagesCount);
        showMessagesOnWearableDevices(messages);
        db.setAllMessageNotify();
    }

    /**
     * Each message gets its own auto-cancelling notification in the shared group, under a new id
     * from the static counter.
     */
    private void showMessagesOnWearableDevices(List<WizMessage> messages) {
        for (WizMessage m : messages) {
            String title = m.senderAlias;
            String contentText = m.body;
            Intent intent = DesktopListenerActivity.getViewNoteIntent(this, m.kbGuid, m.documentGuid, true);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder noti = new NotificationCompat.Builder(this);
            noti.setContentTitle(title).setContentText(contentText).setContentIntent(pendingIntent).setTicker(contentText).
                    setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setGroup(GROUP_KEY_MESSAGES)
                    .setSmallIcon(R.drawable.ic_notification);

            Notification notification = noti.build();
            showNotification(WEARABLE_MESSAGE_NOTIFICATION_ID, notification);
            WEARABLE_MESSAGE_NOTIFICATION_ID++;
        }
    }

    /**
     * A cumulative count of 1 shows that message's sender, avatar and full text, opening the note.
     * Larger counts show up to five recent lines, opening the message list. Both post under
     * MESSAGE_NOTIFICATION_ID as the group summary, replacing the previous summary.
     */
    private void showMessagesOnHandheldDevices(List<WizMessage> messages, int unreadMessagesCount) {

        NotificationCompat.Builder noti = new NotificationCompat.Builder(this);
        String title, text;
        Intent intent;

        // Uses messages.get(0) only when the total is 1, which needs this sync to have found
        // exactly one message and no earlier ones to be pending.
        if (unreadMessagesCount == 1) {
            WizMessage m = messages.get(0);
            title = m.senderAlias;
            text = m.body;
            intent = DesktopListenerActivity.getViewNoteIntent(this, m.kbGuid, m.documentGuid, true);
            WizAvatar avatar = WizGlobalDatabase.getInstance(this).getAvatarByUserId(m.senderId);
            if (avatar != null) {
                if (avatar.bitmap != null) {
                    noti.setLargeIcon(avatar.bitmap);
                }
            }
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(text);
            noti.setStyle(bigTextStyle);
        } else {
            title = getString(R.string.app_name);
            text = getString(R.string.new_messages_receive, unreadMessagesCount);
            intent = DesktopListenerActivity.getMessagesIntent(this);
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            int size = mUnreadMessagesContentText.size();
            for (int i = size - 1; i >= 0; i--) {//显示的时候，新的在前面，老的在后面
                style.addLine(mUnreadMessagesContentText.get(i));
            }

            style.setBigContentTitle(text);
            // Example: a count of 8 with 5 stored lines gives a summary of 3 more.
            int unShow = (unreadMessagesCount - size);//未显示 或者已经被清理掉的数量
            if (unShow > 0) {
                style.setSummaryText(getString(R.string.notification_message_more, Integer.toString(unShow)));
            }
            noti.setSmallIcon(R.drawable.wiz_logo);
            noti.setColor(getResources().getColor(R.color.wiz_blue));
            noti.setStyle(style);
        }


        // Request code 0 with FLAG_UPDATE_CURRENT makes the summary's PendingIntent take the
        // newest intent's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.background_wear);
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender().setBackground(background);
        noti.setContentTitle(title).setContentText(text).setContentIntent(pendingIntent)
                .extend(wearableExtender).setTicker(text).setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setChannelId(URGENT_CHANNEL_ID)
                .setGroup(GROUP_KEY_MESSAGES)
                .setGroupSummary(true);
        noti.setSmallIcon(R.drawable.wiz_logo);
        noti.setColor(getResources().getColor(R.color.wiz_blue));
        Notification notification = noti.build();
        showNotification(NotificationConstant.MESSAGE_NOTIFICATION_ID, notification);
    }

    /**
     * Skips read, already-notified and type-disabled messages, and those whose note can't be found
     * in the personal or group database. The order of the input list is kept.
     */
    private List<WizMessage> getUnreadMessages(List<WizMessage> unreads) {
        List<WizMessage> messages = new LinkedList<WizMessage>();
        for (WizMessage message : unreads) {
            //消息已读不用通知
            if (message.readCount > 0) {
                continue;
            }
            //消息已经通知过不通知
            if (message.notifyStatus == 1) {
                continue;
            }
            //没打开的消息通知，不通知
            boolean disable = false;
            switch (message.getMessageType()) {
                case NEWS:
                    disable = !WizSystemSettings.isReceiveAtAlertMessage(this);
                    break;
                case EDIT:
                    disable = !WizSystemSettings.isReceiveEditAlertMessage(this);
                    break;
                case COMMENT:
                    disable = !WizSystemSettings.isReceiveCommentAlertMessage(this);
                    break;
                default:
                    break;
            }
            if (disable) {
                continue;
            }
            //如果笔记和消息都不影响通知，显示未读消息
            boolean isGroupKb = false;
            WizDatabase db = WizDatabase.getDb(this, WizAccountSettings.getUserId(this), null);
            // A message whose knowledge base differs from the user's personal one belongs to a
            // group.
            if (!TextUtils.equals(db.getUserInfo().personalKbGuid, message.kbGuid)) {
                isGroupKb = true;
            }
            //笔记已经不存在的不通知，比如群被删除了，用户被移除群都不会通知
            db = WizDatabase.getDb(this, WizAccountSettings.getUserId(this), isGroupKb ? message.kbGuid : null);
            WizDocument document = db.getDocumentByGuid(message.documentGuid);
            if (document == null) {
                continue;
            }
            messages.add(message);
        }
        return messages;
    }

    /**
     * Cancel then re-arm. The new alarm fires at once, so each screen on or off also causes an
     * immediate poll.
     */
    private static void changeLooperPeriod(Context context, long newPeriod) {
        stopLooper(context);
        startLooper(context, newPeriod);
    }

    public static void changeLooperPeriodIfServiceRun(Context context, long newPeriod) {
        if (isNotifyServiceRunning(context)) {
            changeLooperPeriod(context, newPeriod);
        }
    }

    /**
     * Compares by fully qualified class name through isServiceRunning.
     */
    public static boolean isNotifyServiceRunning(Context context) {
        return isServiceRunning(context, "cn.lormeza.note.service.NotifyService");
    }


    /**
     * Scans at most 100 running services reported by ActivityManager. On Android 8.0 and later
     * that list holds only the caller's own services, which still covers this one.
     */
    public static boolean isServiceRunning(Context context, String serviceClassName) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> services = activityManager
                .getRunningServices(100);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (serviceClassName.equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private class LockScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Example: a 5-minute interval becomes 10 minutes while the screen is off.
            changeLooperPeriod(context, 2L * WizSystemSettings.getIntervalTimeInMilliseconds(context));
        }
    }

    private class UnLockScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            changeLooperPeriod(context, WizSystemSettings.getIntervalTimeInMilliseconds(context));
        }
    }

    /**
     * Deletes files and subdirectories, then the directory itself. The result reflects only
     * whether the top directory could be deleted, and a missing or non-directory path returns
     * true.
     */
    private boolean onClearEditDirectory(String path) {
        boolean result = true;
        File notePath = new File(path);
        if (notePath.exists() && notePath.isDirectory()) {
            File[] listFiles = notePath.listFiles();
            for (File file : listFiles) {
                if (file.isDirectory()) {
                    onClearEditDirectory(file.getAbsolutePath());
                } else if (file.isFile()) {
                    if (!TextUtils.isEmpty(file.getAbsolutePath())) {
                        FileUtil.deleteFileOrDirectoryQuietly(file.getAbsolutePath());
                    }
                }
            }
            if (notePath.exists() && !notePath.delete()) {
                result = false;
            }
        }
        return result;
    }


    /**
     * Any exception gives an empty string instead of a throw, so the cache cleanup in saveNote's
     * work does not fail the save.
     */
    protected String getNoteCachePath(WizDocument doc) {
        try {
            return FileUtil.pathAddBackslash(doc.getEditNotePath(this));
        } catch (Exception e) {
            return "";
        }
    }

}
