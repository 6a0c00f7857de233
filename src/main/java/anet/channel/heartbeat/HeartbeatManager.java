/*
 * Schedules a one-shot heartbeat alarm with AlarmManager that broadcasts a command intent to the
 * nested Receiver, which then calls f.a().onPing(). Callers get the shared instance from
 * getInstance and call startAlarm with a delay in milliseconds. startAlarm builds the
 * PendingIntent on its first call and reuses it on every later call. The static alarmSet flag is
 * set when an alarm is scheduled and cleared when Receiver gets any broadcast.
 */
package anet.channel.heartbeat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import anet.channel.f;
import anet.channel.util.ALog;

import java.util.Calendar;

/**
 * 心跳管理器 <br>
 * 触发类 :  Receiver <br>
 * 处理类 : f <br>
 */
public final class HeartbeatManager {

    private static final int[] INTERVALS = new int[]{20, 65, 70};
    private Context appContext;
    private int[] counts = new int[]{0, 0, 0};
    private PendingIntent alarmIntent;
    private static HeartbeatManager instance;
    private static boolean alarmSet = false;
    private boolean started = false;

    /**
     * 上次心跳时间
     */
    private long lastTime;

    private int index;
    private AlarmManager alarmManager;

    /**
     * HeartbeatManager constructor
     */
    private HeartbeatManager(Context context) {
        // Any failure here, such as getSystemService throwing, is only logged; alarmManager then
        // stays null and every later startAlarm call returns at once.
        try {
            appContext = context;
            index = 0;
            lastTime = System.currentTimeMillis();
            alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        } catch (Throwable e) {
            ALog.b("HeartbeatManager", null, e);
        }
    }

    /**
     * Synchronized lazy singleton: the context from the first call is kept in the static instance,
     * and contexts passed later are ignored.
     */
    public static synchronized HeartbeatManager getInstance(Context context) {
        if (instance == null) {
            instance = new HeartbeatManager(context);
        }
        return instance;
    }

    /**
     * index is set to 0 by the constructor and nothing in this class changes it, so this returns
     * INTERVALS[0], which is 20.
     */
    public final int currentInterval() {
        return INTERVALS[index];
    }

    /**
     * Synchronized so that two concurrent callers cannot both build the PendingIntent or
     * interleave their alarm setup.
     */
    public final synchronized void startAlarm(int interval) {
        if (alarmManager == null) {
            return;
        }

        if (lastTime < 0) {
            lastTime = System.currentTimeMillis();
        }

        // Reusing one PendingIntent means AlarmManager replaces the earlier pending alarm on each
        // call instead of adding a second one.
        if (alarmIntent == null) {
            Intent intent = new Intent(appContext, Receiver.class);
            intent.setAction("anetwork.channel.intent.action.COMMAND");
            intent.putExtra("command", 1);
            alarmIntent = PendingIntent.getBroadcast(appContext, 0, intent, 0);
        }

        if (ALog.a(ALog.Level.D)) {
            ALog.a("heartbeat interval:" + interval + " ms", null);
        }
        // Calendar is only used for adding here: with elapsedRealtime() at 1,000,000 and interval
        // 20000, getTimeInMillis() gives 1,020,000, which ELAPSED_REALTIME reads as time since
        // boot, not wall-clock time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(SystemClock.elapsedRealtime());
        calendar.add(Calendar.MILLISECOND, interval);
        //set alarm
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // setExact is available from API 19; if it throws, the finally block still schedules
            // the alarm with the inexact set call.
            boolean exactSet = false;
            try {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, calendar.getTimeInMillis(), alarmIntent);
                exactSet = true;
            } catch (Exception ex) {
                ALog.c(ex.toString(), null);
                ex.printStackTrace();
            } finally {
                // fall back to an inexact alarm when the exact one could not be set
                if (!exactSet) {
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME, calendar.getTimeInMillis(), alarmIntent);
                }
            }
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, calendar.getTimeInMillis(), alarmIntent);
        }

        alarmSet = true;
    }

    /**
     * Clears alarmSet for any broadcast it gets, but pings only for the COMMAND action carrying
     * command 1; a missing extra reads as -1 and does nothing.
     */
    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            ALog.a("[onReceive]", null);
            alarmSet = false;
            if ("anetwork.channel.intent.action.COMMAND".equals(intent.getAction())) {
                int command = intent.getIntExtra("command", -1);
                if (command == 1) {
                    f.a().onPing();
                }
            }
        }
    }


}
