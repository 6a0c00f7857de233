/*
 * Builds the PendingIntents used by notification taps and buttons: they open note creation, the
 * notification settings or the document screen, or send a command to ClipboardWatchService. Every
 * call draws a new request code from one shared atomic counter, so PendingIntents from separate
 * calls stay distinct even when their intents match.
 */
package cn.lormeza.note.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.lormeza.note.CreateNoteActivity;
import cn.lormeza.note.NotificationSettingsActivity;
import cn.lormeza.note.WizDocumentActivity;

import java.util.concurrent.atomic.AtomicInteger;

public class WizPendingIntent {
    /**
     * The counter starts at 0 and getAndIncrement is atomic, so concurrent callers still get
     * different codes.
     */
    private static final AtomicInteger RequestCode = new AtomicInteger();

    public static PendingIntent getCreateNotePendingIntent(Context c) {
        Intent i = new Intent(c, CreateNoteActivity.class);
        // NEW_TASK is needed because callers may pass a non-Activity context, such as the
        // application context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(c, RequestCode.getAndIncrement(), i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent getNotifySettingsPendingIntent(Context c) {
        Intent i = new Intent(c, NotificationSettingsActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(c, RequestCode.getAndIncrement(), i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent getClipPendingIntent(Context c, int command) {
        Intent i = new Intent(c, ClipboardWatchService.class);
        i.putExtra("command", command);
        // The four clipboard intents differ only in this extra, which intent matching ignores.
        // Without distinct request codes they would share one PendingIntent, and the last command
        // set would win.
        return PendingIntent.getService(c, RequestCode.getAndIncrement(), i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent getRecordPendingIntent(Context c) {
        Intent i = new Intent(c, WizDocumentActivity.class);
        // SINGLE_TOP reuses the activity if it is already on top instead of stacking a second
        // copy.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(c, RequestCode.getAndIncrement(), i, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
