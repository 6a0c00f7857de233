/*
 * Runs audio recording inside a bindable Android service and reports the elapsed time through a
 * foreground notification. A bound client gets a RecordServiceHelper binder whose startRecord and
 * stopRecord forward to startRecordCore and stopRecordCore. The recorder is held in a static
 * field, so recording state is shared process-wide and isRecordRunning can be queried without a
 * service instance. While recording, a Handler tick each second adds 1000 ms to mTotalTime,
 * formats it with getDuration and passes it to WizNotification. Stopping stops the recorder, drops
 * the pending tick, cancels the notification and resets the counter.
 */
package cn.lormeza.note.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import cn.lormeza.note.MainActivity;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.RecordForMP3Util;
import cn.lormeza.sdk.util.RecordUtil;

import java.io.File;
import java.util.List;

public class RecordService extends Service {
    /**
     * Message code for the one-second tick; it is the only code the handler callback reacts to.
     */
    private static final int HANDLER_WHAT_TIMER = 1;
    /**
     * Self-rearming one-second timer. Each tick posts the next one while mRecord is set. Once
     * stopRecordCore clears mRecord and removes the pending tick, the loop ends.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_WHAT_TIMER:
                    // A tick that arrives after stopRecordCore has cleared mRecord falls through
                    // to return false, so it neither re-posts nor updates anything.
                    if (mRecord != null) {
                        mHandler.sendEmptyMessageDelayed(HANDLER_WHAT_TIMER, 1000);
                        // The counter grows by whole seconds, so the third tick gives 3000 ms,
                        // which getDuration shows as "00:03".
                        mTotalTime += 1000;
                        onDurationChangedCore(getDuration(mTotalTime), false);
                        return true;
                    }
                    break;
            }
            return false;
        }
    });
    /**
     * Elapsed milliseconds since the current recording started, advanced only by ticks and reset
     * to 0 on stop.
     */
    private long mTotalTime;

    public RecordService() {
    }

    /**
     * The binder returned by onBind implements this, so a bound client can drive the recorder
     * through it.
     */
    public interface RecordServiceHelper {
        void startRecord(File file, RecordUtil.OnVolumeListener l);

        void stopRecord();
    }

    /**
     * Non-null exactly while a recording runs: it is set before start, and cleared when start
     * fails or on stop. Being static, it is shared by every service instance and by the static
     * isRecordRunning.
     */
    private static RecordUtil mRecord;

    private class RecordBinder extends Binder implements RecordServiceHelper {
        @Override
        public void startRecord(File file, RecordUtil.OnVolumeListener l) {
            startRecordCore(file, l);
        }

        @Override
        public void stopRecord() {
            stopRecordCore();
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running, so binding alone is enough to
     * obtain the helper.
     */
    public static void bind(Context context, ServiceConnection conn) {
        Intent intent = new Intent(context, RecordService.class);
        context.bindService(intent, conn, BIND_AUTO_CREATE);
    }

    public static void unbind(Context context, ServiceConnection conn) {
        // A null connection is accepted and ignored, so callers that never bound can still call
        // this.
        if (conn == null)
            return;
        context.unbindService(conn);
    }

    public static void start(Context context) {
        // An Activity is replaced by its application context before starting; any other context is
        // used as given.
        if (context instanceof Activity)
            context = context.getApplicationContext();
        Intent intent = new Intent(context, RecordService.class);
        context.startService(intent);
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, RecordService.class);
        context.stopService(intent);
    }

    @Override
    public boolean onUnbind(Intent i) {
        return super.onUnbind(i);
    }

    @Override
    public IBinder onBind(Intent i) {
        // A new binder is created for each bind, and every one acts on the same static recorder.
        return new RecordBinder();
    }

    /**
     * Formats elapsed ms as mm:ss, with a two-digit hour prefix from one hour up. For example,
     * 3725000 ms gives second=3725, h=1, m=2, s=5, so "01:02:05"; 65000 ms gives "01:05".
     */
    @SuppressLint({"SimpleDateFormat", "DefaultLocale"})
    private String getDuration(long miniSecond) {
        long day = miniSecond / AlarmManager.INTERVAL_DAY;
        // Anything of one day (AlarmManager.INTERVAL_DAY ms) or more returns this marker instead
        // of a time, which also keeps the int cast below in range.
        if (day > 0)
            return "stop!!";
        int second = (int) (miniSecond / 1000);
        StringBuilder sb = new StringBuilder();

        int h = second / 3600;
        int m = second / 60 % 60;
        int s = second % 60;

        if (h > 0) {
            if (h < 10)
                sb.append("0");
            sb.append(h);
            sb.append(":");
        }

        if (m < 10)
            sb.append(0);
        sb.append(m);
        sb.append(":");

        if (s < 10)
            sb.append(0);
        sb.append(s);

        return sb.toString();
    }

    public static boolean isRecordRunning() {
        return mRecord != null;
    }

    private void startRecordCore(File file, RecordUtil.OnVolumeListener l) {
        // A second start while recording only swaps the volume listener: the file argument is
        // ignored and the timer is not restarted.
        if (isRecordRunning()) {
            mRecord.setOnVolumeChanged(l);
            return;
        }
        mRecord = new RecordForMP3Util(file);
        try {
            mRecord.start();
        } catch (Exception e) {
            Logger.printExceptionToFile(e);
            // Clearing the field after a failed start leaves the service reporting no recording,
            // and no tick is scheduled.
            mRecord = null;
            return;
        }
        mRecord.setOnVolumeChanged(l);
        // The first tick is posted only after the recorder started successfully, and it fires one
        // second later.
        mHandler.sendEmptyMessageDelayed(HANDLER_WHAT_TIMER, 1000);
        // The empty time with ticker true posts the initial foreground notification and shows its
        // ticker text.
        onDurationChangedCore("", true);
    }

    private void onDurationChangedCore(String s, boolean ticker) {
        // Without this guard, a late call after stop would show the record notification again and
        // put the service back into the foreground.
        if (mRecord == null)
            return;
        WizNotification.getInstance(this).showRecordNotification(this, s, ticker);
    }


    private PendingIntent getWizTopActivityPendingIntent() {
        Class<?> cls = getWizTopActivityClass();
        Intent i = new Intent(this, cls);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Class<?> getWizTopActivityClass() {
        Class<?> cls = null;
        ActivityManager as = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> l = as.getRunningTasks(100);
        String packageName = getPackageName();
        Class<?> firstClass = MainActivity.class;
        for (ActivityManager.RunningTaskInfo info : l) {
            if (info.topActivity.getPackageName().equals(packageName) ||
                    info.baseActivity.getPackageName().equals(packageName)) {
                String className = info.topActivity.getClassName();
                try {
                    cls = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        return cls != null ? cls : firstClass;
    }

    public void stopRecordCore() {
        if (mRecord != null) {
            // Clearing mRecord and removing the pending tick ends the timer loop.
            mRecord.stop();
            mRecord = null;
            mHandler.removeMessages(HANDLER_WHAT_TIMER);
            // This removes the record notification by its fixed id.
            WizNotification.getInstance(this).cancelRecordNotification();
            // The counter is reset so the next recording counts from zero.
            mTotalTime = 0;
        }
    }
}
