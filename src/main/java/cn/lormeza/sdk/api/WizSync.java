/*
 * Runs one background sync thread per user, which works through a queue of WizSyncKb jobs. The
 * static entry points find the user's live thread in WizStatusCenter, or start a new one, and
 * queue a manual, message or document job. Duplicates are dropped by WizSyncKb.equals. The run
 * loop takes a job, syncs it, and on failure backs off for longer with each consecutive error and
 * requeues the job. It always reports the end of the pass, and it stops when a stop is requested
 * or the network wait fails. When the queue stays empty, the thread queues a manual sync by itself
 * after a growing idle period.
 */
package cn.lormeza.sdk.api;

import android.os.Process;
import android.os.SystemClock;

import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

public class WizSync extends Thread {

    public interface GetHighPriorityTaskCallback {
        WizSyncKb getHighPriorityTask();
    }

    public interface StopCondition {
        boolean isStop();
    }

    /**
     * The unlocked check is the fast path. The check is repeated under the class lock so that two
     * callers cannot each start a thread for the same user.
     */
    public static WizSync ensureSyncThread(String userId){
        Thread thread = WizStatusCenter.getCurrentSyncThread(userId);
        if(thread!=null && thread.isAlive()){
            return (WizSync) thread;
        }

        synchronized (WizSync.class){
            thread = WizStatusCenter.getCurrentSyncThread(userId);
            if(thread!=null && thread.isAlive()){
                return (WizSync) thread;
            }else {
                WizSync sync = new WizSync(userId);
                WizStatusCenter.setCurrentSyncThread(userId, sync);
                sync.start();
                return sync;
            }
        }
    }

    public static void syncManually(String userId) {
        if (WizDatabase.isAnonymousUserId(userId)) {
            return;
        }

        WizSync thread = ensureSyncThread(userId);
        thread.addManualTask();
    }

    public static void syncMessage(String userId){
        if (WizDatabase.isAnonymousUserId(userId)) {
            return;
        }

        WizSync thread = ensureSyncThread(userId);
        thread.addMessageTask();
    }

    public static void syncDocument(String userId, String documentGuid) {
        if (WizDatabase.isAnonymousUserId(userId)) {
            return;
        }

        WizSync thread = ensureSyncThread(userId);
        thread.addDocumentTask(documentGuid);
    }

    /**
     * If no thread is alive for the user, this starts one as a side effect.
     */
    public static boolean isSyncing(String userId) {
        WizSync thread =  ensureSyncThread(userId);
        return thread.syncingTask != null;
    }

    //////////////////////////////////

    private String userId;

    private List<WizSyncKb> tasks = new ArrayList<>();
    private int autoAddedCount = 0;
    WizSyncKb syncingTask = null;
    private int errorCount = 0;

    private WizSync(String userId){
        this.userId = userId;

        setPriority(Thread.MIN_PRIORITY);
        setName("WizSync");

        // Each new thread starts with a manual sync job already queued, so it begins work straight
        // away.
        addManualTask();
    }

    private void addManualTask(){
        addIfNeeded(WizSyncKbManual.createManual(getUserId(), new GetHighPriorityTaskCallback() {
            @Override
            public WizSyncKb getHighPriorityTask() {
                // Scans the queue under the thread's lock and returns the first pending document
                // job, or null if there is none, so the manual job can look up queued document
                // work.
                synchronized (WizSync.this) {
                    for(WizSyncKb task : tasks){
                        if(task instanceof WizSyncKbDocument){ // is document task
                            return task;
                        }
                    }
                }

                return null;
            }
        }));
    }

    private void addMessageTask(){
        addIfNeeded(WizSyncKbMessage.createMessage(getUserId()));
    }

    private void addDocumentTask(String documentGuid){
        addIfNeeded(new WizSyncKbDocument(getUserId(), documentGuid));
    }

    /**
     * A job is skipped when it is null, when an equal job is already queued, or when it equals the
     * job now syncing. Equality comes from WizSyncKb.equals.
     */
    private synchronized void addIfNeeded(WizSyncKb task){
        if(task == null){
            return;
        }else if (tasks.contains(task)){ // if exist already
            return;
        }else if (task.equals(syncingTask)){ // is syncing
            return;
        }else {
            tasks.add(task);
        }
    }

    private WizSyncKb poll() {
        // The loop checks every 2 seconds. With no automatic adds yet, 60 checks make 120 seconds.
        // After one automatic manual sync, the wait grows to 120 checks, or 240 seconds. Taking a
        // queued job resets the counter.
        int idle = (autoAddedCount + 1) * 60; // means 120 seconds
        for (int i = 0; i < idle; i++) {
            synchronized (this) {
                if (!tasks.isEmpty()) {
                    autoAddedCount = 0; // clear
                    return tasks.remove(0);
                }
            }
            SystemClock.sleep(2000); // sleep 2 seconds;
        }

        // After the wait runs out with nothing queued, a manual sync is added automatically and
        // the next wait becomes longer.
        addManualTask();
        autoAddedCount += 1;

        synchronized (this) {
            return tasks.remove(0);
        }
    }

    private void doIdle(){
        // The back-off is 10 seconds per consecutive error, capped at 10 minutes. Three errors
        // give 30 seconds, and 60 or more give the full 600,000 ms.
        SystemClock.sleep(Math.min(10 * 60 * 1000, errorCount * 10000)); // less than 10 minutes.
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
        // isStop blocks in NetworkUtil.waitOnline until the device is online. The loop ends only
        // when a stop is requested or that wait returns false.
        while (!isStop()) {
            try {
                syncingTask = poll();
                WizEventsCenter.sendSyncBeginMessage();
                syncingTask.sync();
                errorCount = 0;

                // Pauses 5 seconds after each successful job before the next poll.
                SystemClock.sleep(5000); // sleep 5 seconds.
            }catch(Exception e){
                Logger.printExceptionToFile(e);
                errorCount += 1; // add error count
                doIdle(); // idle if error.
                WizSyncKb failedTask = syncingTask;
                // syncingTask is cleared before requeueing, because otherwise addIfNeeded would
                // see the failed job as still syncing and drop it.
                syncingTask = null;
                addIfNeeded(failedTask); // if the task is error, need to try again
                WizEventsCenter.sendSyncExceptionMessage(e);
            }finally {
                syncingTask = null;
                // This runs on success and failure alike, so the last sync time records the last
                // attempt, not only the last success.
                WizSystemSettings.setLastSyncTime(WizSDK.getApplicationContext(), getUserId(), System.currentTimeMillis());
                WizSyncProgressHelper.onSyncDocumentsEnd(getUserId());
                WizEventsCenter.sendSyncEndMessage();
            }


        }
    }

    private String getUserId(){
        return userId;
    }

    protected boolean isStop() {
        if (WizStatusCenter.isStoppingSyncThread(getUserId())) {
            return true;
        } else {
            return !NetworkUtil.waitOnline();
        }
    }
}
