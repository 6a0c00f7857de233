/*
 * Builds and posts the app's notifications through one process-wide instance: message summaries,
 * recording progress, a create-note shortcut and clipboard content with action buttons. The
 * constructor runs once through getInstance and registers three channels on API 26 and later, and
 * each builder picks one of them by Channel id. Every kind uses a fixed ID, so posting again
 * replaces the previous notification and cancelling removes it. Tap and button targets come from
 * WizPendingIntent. The recording notification goes through Service.startForeground instead of the
 * notification manager. checkPermission and checkPermissionOnce offer to open the app settings
 * when notifications are disabled.
 */
package cn.lormeza.note.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import cn.lormeza.note.DesktopListenerActivity;
import cn.lormeza.note.R;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizGlobalDatabase;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class WizNotification {

    /**
     * The field is volatile so that, with the double-checked locking below, another thread never
     * sees a partly built instance.
     */
    private static volatile WizNotification instance;

    /**
     * Only the first caller's context builds the instance; contexts passed on later calls are
     * ignored.
     */
    public static WizNotification getInstance(Context c) {
        if (instance == null) {
            synchronized (WizNotification.class) {
                if (instance == null) {
                    instance = new WizNotification(c);
                }
            }
        }
        return instance;
    }

    public void checkPermissionOnce(final Activity activity) {
        // The tip flag is cleared after the first check whether or not the dialog appeared, so the
        // prompt is offered at most once.
        if (WizSystemSettings.showNotificationTip(activity)) {
            checkPermission(activity);
            WizSystemSettings.setShowNotificationTip(activity, false);
        }
    }

    public void checkPermission(final Activity activity) {
        // Nothing is shown when notifications are enabled. Otherwise the confirming button opens
        // the system app-details screen for this package, and any failure to start it is logged.
        if (managerCompat.areNotificationsEnabled())
            return;
        WizDialogHelper.showTwoOkCancelWizDialog(activity, R.string.notification_settings_tip
                , new WizDialogHelper.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }, new WizDialogHelper.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        try {
                            Intent intent = new Intent();
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Logger.printExceptionToFile(e);
                        }
                    }
                });

    }

    private NotificationManagerCompat managerCompat;

    private WizNotification(Context c) {
        // The singleton outlives activities, so an Activity is swapped for its application context
        // before the manager is obtained.
        if (c instanceof Activity)
            c = c.getApplicationContext();
        managerCompat = NotificationManagerCompat.from(c);

        // Channels exist only from API 26. Below that level NotificationCompat ignores the channel
        // ids given to the builders.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = c.getString(R.string.messages_settings_notifications);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Importance runs HIGH for URGENT, LOW for MEDIUM and MIN for LOW, and each channel's
            // description reuses its display name.
            NotificationChannel urgentChannel = new NotificationChannel(Channel.URGENT, name, importance);
            urgentChannel.setDescription(name.toString());

            CharSequence nameMedium = c.getString(R.string.clipboard);
            int importanceMedium = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mediumChannel = new NotificationChannel(Channel.MEDIUM, nameMedium, importanceMedium);
            mediumChannel.setDescription(nameMedium.toString());

            CharSequence nameLow = c.getString(R.string.create_note);
            int importanceLow = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel lowChannel = new NotificationChannel(Channel.LOW, nameLow, importanceLow);
            lowChannel.setDescription(nameLow.toString());

            // Register the channels with the system
            NotificationManager notificationManager = c.getSystemService(NotificationManager.class);

            List<NotificationChannel> channels = new ArrayList<NotificationChannel>();
            channels.add(urgentChannel);
            channels.add(mediumChannel);
            channels.add(lowChannel);
            // Registering again at a later process start with the same ids only updates the
            // existing channels' name and description.
            notificationManager.createNotificationChannels(channels);

        }
    }


    /**
     * This overload posts normally. The Service overload below instead promotes the service to the
     * foreground with the notification.
     */
    private void showNotification(int id, Notification notification) {
        managerCompat.notify(id, notification);
    }

    private void showNotification(Service service, int id, Notification notification) {
        service.startForeground(id, notification);
    }

    private void cancelNotification(int id) {
        managerCompat.cancel(id);
    }

    /**
     * Collapses the status bar by calling StatusBarManager.collapsePanels through reflection. Any
     * failure, such as a missing class or method or a refused call, is printed and otherwise
     * ignored.
     */
    public void collapseStatusBar(Context c) {
        try {
            Object statusBarService = c.getSystemService("statusbar");
            Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
            Method collapse = statusBarManager.getMethod("collapsePanels");
            collapse.invoke(statusBarService);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Deprecated
    private Notification initLollipopNotification(NotificationCompat.Builder builder, RemoteViews content, RemoteViews small) {
        int bodyId = Resources.getSystem().getIdentifier("status_bar_latest_event_content", "id", "android");
        int bigTemplateId = Resources.getSystem().getIdentifier("notification_template_material_big_base", "layout", "android");
        int base = Resources.getSystem().getIdentifier("notification_template_material_base", "layout", "android");
        int resBig = Resources.getSystem().getIdentifier("notification_template_material_big_media", "layout", "android");

        RemoteViews big = new RemoteViews("android", resBig);
        big.setViewVisibility(bodyId, View.GONE);
        content.addView(R.id.status_bar_latest_event_content, big);

        RemoteViews builderContent = new RemoteViews("android", bigTemplateId);
        builderContent.removeAllViews(bodyId);
        builderContent.addView(bodyId, content);
        RemoteViews builderSmall = new RemoteViews("android", base);
        builderSmall.removeAllViews(bodyId);
        builderSmall.addView(bodyId, small);

        builder.setSmallIcon(R.drawable.wiz_logo).setColor(Color.parseColor("#222222"));
        Notification n = builder.build();
        n.contentView = small;
        n.bigContentView = content;
        return n;
    }

    /**
     * Posts an ongoing create-note notification whose body opens note creation and whose settings
     * button opens the notification settings.
     */
    void showCreateNotification(Context context) {
        Context c = context.getApplicationContext();
        RemoteViews content = new RemoteViews(c.getPackageName(), R.layout.notify_create_note);
        content.setOnClickPendingIntent(R.id.notify_settings, WizPendingIntent.getNotifySettingsPendingIntent(c));

        NotificationCompat.Builder builderCompat = new NotificationCompat.Builder(c, Channel.LOW);
        builderCompat
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(WizPendingIntent.getCreateNotePendingIntent(c))
                .setPriority(NotificationCompat.PRIORITY_MIN);

        Notification notification;
        {
            // The wiz_logo icon set here replaces the ic_notification icon set above, because the
            // last setSmallIcon call wins.
            builderCompat.setSmallIcon(R.drawable.wiz_logo).setColor(Color.parseColor("#222222"));
            {
                notification = builderCompat.build();
                // Assigning contentView after build replaces the builder's standard layout with
                // the custom one.
                notification.contentView = content;
            }
            // FLAG_NO_CLEAR and FLAG_ONGOING_EVENT stop the user from swiping or clearing it.
            notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        }
        showNotification(ID.CREATE, notification);
    }

    void cancelCreateNotification() {
        cancelNotification(ID.CREATE);
    }

    /**
     * The collapsed view reuses the create-note layout with a hint line, and the expanded view
     * shows the clip text with its action buttons.
     */
    public void showClipNotification(Context c, String content, boolean showAppend, boolean showUrl) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, Channel.MEDIUM);

        RemoteViews contentV = new RemoteViews(c.getPackageName(), R.layout.notify_clip);
        RemoteViews smallV = new RemoteViews(c.getPackageName(), R.layout.notify_create_note);
        // The small layout is inflated locally only to read the title's default text color, which
        // then tints the clipboard prefix to match.
        View defView = smallV.apply(c, null);
        TextView tv = defView.findViewById(R.id.title);
        int color = tv.getTextColors().getDefaultColor();

        contentV.setOnClickPendingIntent(R.id.notify_settings, WizPendingIntent.getNotifySettingsPendingIntent(c));
        // Commands reach ClipboardWatchService as the "command" extra: 1 create, 2 append, 3
        // delete, 4 open URL.
        contentV.setOnClickPendingIntent(R.id.notify_clip_append, WizPendingIntent.getClipPendingIntent(c, 2));
        contentV.setOnClickPendingIntent(R.id.notify_clip_del_tv, WizPendingIntent.getClipPendingIntent(c, 3));
        contentV.setOnClickPendingIntent(R.id.notify_clip_create, WizPendingIntent.getClipPendingIntent(c, 1));
        contentV.setOnClickPendingIntent(R.id.notify_clip_url, WizPendingIntent.getClipPendingIntent(c, 4));

        smallV.setTextViewText(R.id.info, c.getString(R.string.slip_to_edit_board));
        smallV.setOnClickPendingIntent(R.id.notify_settings, WizPendingIntent.getNotifySettingsPendingIntent(c));

        b.setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setTicker(c.getString(R.string.clip_ticker));

        Notification n;
        b.setSmallIcon(R.drawable.wiz_logo).setColor(Color.parseColor("#222222"));
        {
            n = b.build();
            n.contentView = smallV;
            n.bigContentView = contentV;

            String title = "[ " + c.getString(R.string.clipboard) + " ]";
            SpannableString span = new SpannableString(title + " " + content);
            // Only the bracketed title is colored. With a title of length 5, characters 0 to 4 are
            // tinted, and the space and content after them keep the default color.
            span.setSpan(new ForegroundColorSpan(color), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            n.bigContentView.setTextViewText(R.id.notify_clip_content, span);
            // The append and URL buttons are shown only when their flags are true, and are
            // otherwise removed from the layout.
            n.bigContentView.setViewVisibility(R.id.notify_clip_append, showAppend ? View.VISIBLE : View.GONE);
            n.bigContentView.setViewVisibility(R.id.notify_clip_url, showUrl ? View.VISIBLE : View.GONE);
        }
        // The timestamp is set Integer.MAX_VALUE ms (about 24.8 days) after the current time.
        n.when = System.currentTimeMillis() + Integer.MAX_VALUE;
        showNotification(ID.CLIP, n);
    }

    public void cancelClipNotification() {
        cancelNotification(ID.CLIP);
    }

    /**
     * These ids must match the channels created in the constructor, because builders look channels
     * up by these strings.
     */
    private static class Channel {
        static String URGENT = "wiz_urgent_channel_id";
        static String MEDIUM = "wiz_medium_channel_id";
        static String LOW = "wiz_low_channel_id";
    }

    /**
     * One fixed id per kind, so each kind has at most one notification showing at a time.
     */
    private static class ID {
        static final int MESSAGE = 0;
        static final int RECORD = 1;
        static final int CREATE = 2;
        static final int CLIP = 3;
    }

    /**
     * Show a single notification summarizing the given messages
     */
    public void showMessageNotification(Context context, List<WizObject.WizMessage> messages) {
        // Get the number of new messages
        final int messageCount = messages.size();
        // An empty list posts nothing and leaves any existing message notification in place.
        if (messageCount == 0)
            return;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Channel.URGENT);

        String title;
        String content;
        Intent intent;

        // More than one message
        if (messageCount != 1) {
            title = context.getString(R.string.app_name);
            content = context.getString(R.string.new_messages_receive, messageCount);
            intent = DesktopListenerActivity.getMessagesIntent(context);

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

            int i = 0;
            for (i = 0; i < messages.size(); i++) {
                WizObject.WizMessage message = messages.get(i);
                inboxStyle.addLine(message.body);
                // The loop breaks after adding the fifth line, leaving i at 4. If it finishes
                // without breaking, i equals the size.
                if (i == 4)
                    break;
            }
            inboxStyle.setBigContentTitle(content);
            // This counts the messages that were not listed. With 8 messages i is 4, so c is 3 and
            // a "more" summary appears. With 3 messages i is 3, so c is -1 and no summary is
            // shown.
            int c = messageCount - (i + 1);
            if (c > 0)
                inboxStyle.setSummaryText(context.getString(R.string.notification_message_more, Integer.toString(c)));

            // Show the info
            builder.setSmallIcon(R.drawable.wiz_logo);
            builder.setColor(context.getResources().getColor(R.color.wiz_blue));
            builder.setStyle(inboxStyle);

        } else {
            // Only one message
            WizObject.WizMessage message = messages.get(0);
            title = message.senderAlias;
            content = message.body;
            // A single message opens its note directly, using its knowledge-base and document
            // guids.
            intent = DesktopListenerActivity.getViewNoteIntent(context, message.kbGuid, message.documentGuid, true);
            WizGlobalDatabase db = WizGlobalDatabase.getInstance(context);
            WizObject.WizAvatar avatar = db.getAvatarByUserId(message.senderId);
            // The sender's avatar from the global database becomes the large icon only when a
            // cached bitmap exists.
            if (avatar != null && avatar.bitmap != null)
                builder.setLargeIcon(avatar.bitmap);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means a later equivalent intent reuses this
        // PendingIntent and replaces its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.background_wear);
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender().setBackground(bg);

        // Posted as an auto-cancelling group summary with DEFAULT_ALL, so the default sound,
        // vibration and lights apply.
        builder.setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .extend(wearableExtender)
                .setTicker(content)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setGroup("group_key_wiz_messages")
                .setGroupSummary(true);

        // Show the info
        builder.setSmallIcon(R.drawable.wiz_logo);
        builder.setColor(context.getResources().getColor(R.color.wiz_blue));

        // only one total notification
        showNotification(ID.MESSAGE, builder.build());
    }

    public void cancelMessageNotification() {
        cancelNotification(ID.MESSAGE);
    }

    /**
     * This is called once at start and then on every tick. Each call rebuilds the notification and
     * passes it to startForeground under the same id, which updates the shown time.
     */
    public void showRecordNotification(Service service, String time, boolean ticker) {
        String title = service.getString(R.string.prompt_recording, WizLocalMisc.getAppName());

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(service, Channel.MEDIUM);

        // Show the info
        builder.setSmallIcon(R.drawable.wiz_logo);
        builder.setColor(service.getResources().getColor(R.color.wiz_blue));

        builder.setContentTitle(title)
                .setContentText(time)
                .setContentIntent(WizPendingIntent.getRecordPendingIntent(service));
        // Ticker text is added only when ticker is true, which RecordService passes just on the
        // first post.
        if (ticker)
            builder.setTicker(title + " " + time);

        showNotification(service, ID.RECORD, builder.build());
    }

    public void cancelRecordNotification() {
        cancelNotification(ID.RECORD);
    }


}
