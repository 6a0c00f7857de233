package cn.lormeza.sdk.api;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Process-wide state: the sync thread of each user, the message looper threads, the document
 * being edited and a few flags kept as strings.
 */
public class WizStatusCenter {

    /** Toggled from the feedback screen; turns on extra debug output. */
    public static boolean ISDEBUGENABLE = false;

    private static final Map<String, Thread> sSyncThreads = new HashMap<>();
    private static final Map<String, Thread> sMessageLooperThreads = new HashMap<>();
    /** Sync threads that were told to stop; each ends at its next isStop check. */
    private static final Set<Thread> sStoppedThreads = Collections.newSetFromMap(new WeakHashMap<Thread, Boolean>());
    private static final Map<String, String> sStringMap = new HashMap<>();

    private static final String KEY_EDITING_DOCUMENT = "editing_document";

    ////////////////////////////////////////////////////////////
    // threads

    public static synchronized void setCurrentSyncThread(String userId, WizSync thread) {
        sSyncThreads.put(userId, thread);
    }

    /**
     * Asking for the user's sync thread means a sync is wanted again: a thread that was told to
     * stop and is still running is kept going, so two sync threads never run for one user.
     */
    public static synchronized Thread getCurrentSyncThread(String userId) {
        Thread thread = sSyncThreads.get(userId);
        if (thread != null && thread.isAlive())
            sStoppedThreads.remove(thread);
        return thread;
    }

    public static synchronized void setCurrentWizMessageLooperThread(String key, Thread thread) {
        sMessageLooperThreads.put(key, thread);
    }

    public static synchronized Thread getCurrentWizMessageLooperThread(String key) {
        return sMessageLooperThreads.get(key);
    }

    /**
     * Starts the user's sync thread, which begins with a full sync. Anonymous users do not sync.
     */
    public static void startAllThreads(Context ctx, String userId) {
        WizSync.syncManually(userId);
    }

    /**
     * Tells the user's sync thread to stop at its next check, unless a sync is asked for before.
     */
    public static void stopAll(String userId) {
        setStoppingSyncAll(userId, true);
    }

    /**
     * Only true stops anything.
     */
    public static synchronized void setStoppingSyncAll(String userId, boolean stopping) {
        Thread thread = sSyncThreads.get(userId);
        if (stopping && thread != null)
            sStoppedThreads.add(thread);
    }

    /**
     * Asked from within the sync work: true when the calling sync thread was told to stop.
     */
    public static synchronized boolean isStoppingSyncThread(String userId) {
        return sStoppedThreads.contains(Thread.currentThread());
    }

    /** True while the user's sync thread is running a sync task. */
    public static boolean isSyncingAll(String userId) {
        Thread thread;
        synchronized (WizStatusCenter.class) {
            thread = sSyncThreads.get(userId);
        }
        return thread != null && thread.isAlive() && ((WizSync) thread).syncingTask != null;
    }

    ////////////////////////////////////////////////////////////
    // strings and flags

    public static synchronized void setEditingDocument(String documentGuid) {
        sStringMap.put(KEY_EDITING_DOCUMENT, documentGuid);
    }

    public static synchronized String getEditingDocument() {
        return sStringMap.get(KEY_EDITING_DOCUMENT);
    }

    public static synchronized void deleteEditingDocument() {
        sStringMap.remove(KEY_EDITING_DOCUMENT);
    }

    public static synchronized void setBool(String owner, String key, boolean value) {
        sStringMap.put(getBoolKey(owner, key), Boolean.toString(value));
    }

    public static synchronized boolean getBool(String owner, String key, boolean defValue) {
        String value = sStringMap.get(getBoolKey(owner, key));
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    private static String getBoolKey(String owner, String key) {
        return "bool/" + owner + "/" + key;
    }

    /** Forgets the editing document and every flag; used when the account changes. */
    public static synchronized void clearStringMap() {
        sStringMap.clear();
    }
}
