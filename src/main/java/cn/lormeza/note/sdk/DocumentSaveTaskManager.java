/*
 * Queues document saves and writes them to a database on one background thread. Callers append
 * tasks to a shared synchronized list and start the thread lazily. A final save cancels the
 * auto-save timer, discards pending tasks and, once written, ends the loop. It then runs an
 * optional callback on the save thread and posts an optional UI callback through the Handler made
 * in initAutoSaveTask. Each write holds a per-document lock.
 */
package cn.lormeza.note.sdk;

import android.os.Handler;
import android.os.SystemClock;

import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.WizGlobalLocker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DocumentSaveTaskManager {
    /**
     * Synchronized because callers add and clear tasks while the save thread removes them.
     */
    private List<DocumentSaveTask> mTasks = Collections.synchronizedList(new ArrayList<DocumentSaveTask>());
    private DocumentSaveThread mSaveThread;
    private Handler mHandler;
    /**
     * A cancelled Timer cannot schedule again, so once a final save or stop has run,
     * initAutoSaveTask on this instance throws IllegalStateException.
     */
    private Timer mAutoSaveTimer = new Timer();
    /**
     * Volatile so the save thread sees the flag cleared by stop() or by a final save on its next
     * loop check.
     */
    private volatile boolean mIsRunning = true;

    private void initThreadIfNeed() {
        // Nothing sets mIsRunning back to true, so a thread started after it went false leaves its
        // loop at once and leaves queued tasks unsaved.
        if (mSaveThread == null || !mSaveThread.isAlive()) {
            mSaveThread = new DocumentSaveThread();
            mSaveThread.start();
        }
    }

    private void stopRunning() {
        mIsRunning = false;
    }

    public void addAutoSaveTask(WizDocument doc, WizDatabase db, String content,
                                String html, String[] needDelTagIds) {
        // Auto-saves never ask for a refresh notification.
        mTasks.add(new DocumentSaveTask(doc, db, content, html, false, needDelTagIds));
        initThreadIfNeed();
    }

    public void addFinalSaveTask(WizDocument doc, WizDatabase db, String content,
                                 String html, boolean needNotifyRefresh, String[] needDelTagIds) {
        addFinalSaveTask(doc, db, content, html, needNotifyRefresh, needDelTagIds, null, null);
    }

    public void addFinalSaveTask(WizDocument doc, WizDatabase db, String content,
                                 String html, boolean needNotifyRefresh, String[] needDelTagIds, Runnable uiRunnable) {
        addFinalSaveTask(doc, db, content, html, needNotifyRefresh, needDelTagIds, null, uiRunnable);
    }

    public void addFinalSaveTask(WizDocument doc, WizDatabase db, String content,
                                 String html, boolean needNotifyRefresh, String[] needDelTagIds,
                                 Runnable asyncRunnable, Runnable uiRunnable) {
        // Clearing drops queued auto-saves so the final content is the only pending write. A task
        // the thread has already removed still completes first.
        mAutoSaveTimer.cancel();
        mTasks.clear();
        mTasks.add(new DocumentFinalSaveTask(doc, db, content, html, needNotifyRefresh, needDelTagIds, asyncRunnable, uiRunnable));
        initThreadIfNeed();
    }

    public void initAutoSaveTask(TimerTask task, long delay) {
        // The delay serves as both first delay and period: 30000 runs the task at 30 s, 60 s, 90 s
        // and so on.
        mAutoSaveTimer.scheduleAtFixedRate(task, delay, delay);
        // The Handler binds to the calling thread's Looper, so call this from such a thread.
        // Without this call, UI runnables are never posted.
        mHandler = new Handler();
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    public void stop() {
        mAutoSaveTimer.cancel();
        stopRunning();
    }

    private class DocumentSaveThread extends Thread {

        @Override
        public void run() {
            while (mIsRunning) {
                // Polling once per second means a new task may wait up to a second before it is
                // saved.
                if (mTasks.isEmpty())
                    SystemClock.sleep(1000);
                else {
                    try {
                        // Tasks run in FIFO order. If a final save clears the list between isEmpty
                        // and remove, the IndexOutOfBoundsException is caught below.
                        DocumentSaveTask task = mTasks.remove(0);
                        WizDocument doc = task.getDocument();
                        // Holds the lock shared by all code that locks on this document's guid, so
                        // their writes do not interleave.
                        synchronized (WizGlobalLocker.getDocumentLockObject(doc.guid)) {
                            // local change state 2 is saved as a whole local document
                            if (doc.localChanged == 2) {
                                task.getDatabase().saveLocalDocument(doc, true);
                            } else {
                                // Other states save the document's metadata with the content, HTML
                                // and tag ids taken from the task.
                                task.getDatabase().saveDocument(
                                        doc.guid, doc.location, doc.tagGUIDs, doc.type, doc.fileType,
                                        doc.dateCreated, doc.localChanged, doc.title, task.getDocumentContent(),
                                        task.getDocumentHtml(), task.isNeedNotifyRefresh(), task.getNeedDelTagIds(), doc.encrypted);
                            }
                        }
                        // The loop ends after this task. The callbacks run only after the save has
                        // finished.
                        if (task instanceof DocumentFinalSaveTask) {
                            stopRunning();
                            DocumentFinalSaveTask finalTask = (DocumentFinalSaveTask) task;
                            finalTask.runAsyncRunnable();

                            Runnable uiTask = finalTask.getUIRunnable();
                            // With no Handler or no UI runnable, nothing is posted.
                            if (mHandler != null && uiTask != null)
                                mHandler.post(uiTask);
                        }
                    } catch (Exception e) {
                        // The loop continues after a logged failure. A final save that throws
                        // before stopRunning leaves the thread running.
                        Logger.printExceptionToFile(e);
                    }
                }
            }
        }
    }

    /**
     * Holds the arguments for one save until the thread writes it.
     */
    private class DocumentSaveTask {
        private WizDocument mDocument;
        private WizDatabase mDb;
        private String mDocumentContent;
        private String mDocumentHtml;
        private boolean mNotifyRefresh;
        private String[] mNeedDelTagIds;

        DocumentSaveTask(WizDocument doc, WizDatabase db, String content, String html,
                         boolean notify, String[] needdelTagIds) {
            mDocument = doc;
            mDb = db;
            mDocumentContent = content;
            mDocumentHtml = html;
            mNotifyRefresh = notify;
            mNeedDelTagIds = needdelTagIds;
        }

        public WizDatabase getDatabase() {
            return mDb;
        }

        public WizDocument getDocument() {
            return mDocument;
        }

        public String getDocumentContent() {
            return mDocumentContent;
        }

        public String getDocumentHtml() {
            return mDocumentHtml;
        }

        public String[] getNeedDelTagIds() {
            return mNeedDelTagIds;
        }

        public boolean isNeedNotifyRefresh() {
            return mNotifyRefresh;
        }

    }

    private class DocumentFinalSaveTask extends DocumentSaveTask {
        private Runnable mAsyncRunnable;
        private Runnable mUIRunnable;

        DocumentFinalSaveTask(WizDocument doc, WizDatabase db, String content, String html,
                              boolean notify, String[] needdelTagIds, Runnable asyncRunnable, Runnable uiRunnable) {
            super(doc, db, content, html, notify, needdelTagIds);
            mAsyncRunnable = asyncRunnable;
            mUIRunnable = uiRunnable;
        }

        public Runnable getUIRunnable() {
            return mUIRunnable;
        }

        /**
         * Runs synchronously on whichever thread calls it, here the save thread.
         */
        public void runAsyncRunnable() {
            if (mAsyncRunnable != null)
                mAsyncRunnable.run();
        }
    }

}
