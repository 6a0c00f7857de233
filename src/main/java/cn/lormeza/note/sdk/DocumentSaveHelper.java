/*
 * Queues note and attachment saves onto one background worker thread, and also handles the final
 * save and the cancel flow for an editing screen. Callers add work through addTempTask or
 * addAttachTask. addTask starts the worker when none is alive, and the worker takes tasks in
 * insertion order from a synchronized list, polling once a second while the list is empty.
 * Attachment tasks go to saveAttachment and all others go to saveTemp. Callbacks are posted
 * through a Handler on the main looper, so UI runnables run on the UI thread. stopThread ends the
 * loop and isAllTaskDone reports whether queued work has finished.
 */
package cn.lormeza.note.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cn.lormeza.note.R;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.api.WizObject.WizAttachment;
import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.api.WizSDK;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.TimeUtil;
import cn.lormeza.sdk.util.WizMisc;
import cn.lormeza.sdk.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Document保存辅助类，将耗时的保存任务放到线程内执行。
 */
public class DocumentSaveHelper {
    /**
     * Pending tasks, shared between callers that append and the worker that removes from index 0;
     * the synchronized wrapper makes each single add, remove or isEmpty call atomic.
     */
    private List<TempSaveTask> mTasks = Collections.synchronizedList(new ArrayList<TempSaveTask>());
    /** 当前任务是否在运行*/
    private boolean isCurrentTaskRunning = false;
    /** 线程是否在运行*/
    private volatile boolean isRunning = true;
    /**
     * Bound to the main looper, so every runnable posted here runs on the UI thread, whichever
     * thread posts it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Worker thread; addTask replaces it with a new one when it has never been started or has
     * ended.
     */
    private Thread mThread;

    /**
     * 新增一个临时任务
     *
     * @param db 本地数据库
     * @param document Document对象
     * @param html HTML内容
     * @param body HTML内容
     * @param isCreateDocument 是否是新建的笔记
     */
    public void addTempTask(WizDatabase db, WizDocument document, String html, String body, boolean isCreateDocument) {
        Logger.printDebugInfo();
        addTask(new TempSaveTask(db, document, html, body, isCreateDocument));
    }

    /**
     * 新增一个附件保存任务
     *
     * @param db 本地数据库
     * @param document   Document对象
     * @param srcFile    附件在本地的路径
     * @param uiRunnable 保存完后UI的回调函数
     * @return 返回被添加的附件，以供UI显示使用
     */
    public WizAttachment addAttachTask(WizDatabase db, WizDocument document, String srcFile, Runnable uiRunnable) {
        Logger.printDebugInfo();
        // The constructor already builds the attachment object with a fresh GUID, so it can be
        // returned before the worker has written anything.
        TempSaveAttachTask tempSaveAttachTask = new TempSaveAttachTask(db, document, srcFile, uiRunnable);
        addTask(tempSaveAttachTask);
        // The returned attachment is the same instance the worker later passes to
        // db.saveAttachment.
        return tempSaveAttachTask.attachment;
    }

    /**
     * 新增一个保存任务
     *
     * @param task 保存任务
     */
    private void addTask(TempSaveTask task) {
        // Checks liveness as well as null, so a thread whose run loop has returned is replaced by
        // a new one.
        if (mThread == null || !mThread.isAlive()) {
            startTempSaveThread();
        }
        // Adding after the start is harmless: an empty queue only makes the worker sleep for up to
        // one second before it picks the task up.
        mTasks.add(task);
    }

    /**
     * 启动保存线程
     */
    private void startTempSaveThread() {
        mThread = new Thread(new Runnable() {
            public void run() {
                // isRunning is volatile, so a stopThread call from another thread is seen here;
                // the loop exits once the current task or sleep finishes.
                while (isRunning) {
                    if (mTasks.isEmpty()) {
                        // Polls instead of waiting on a signal, so a new task may wait about one
                        // second before it starts.
                        SystemClock.sleep(1000);
                    } else {
                        // Set before the removal so that isAllTaskDone never sees an empty list
                        // with no running task while the removed task is still being processed.
                        isCurrentTaskRunning = true;
                        TempSaveTask task = mTasks.remove(0);
                        // TempSaveAttachTask extends TempSaveTask, so this subclass check must
                        // come first to keep attachment tasks out of saveTemp.
                        if(task instanceof TempSaveAttachTask){
                            saveAttachment((TempSaveAttachTask)task);
                        }else{
                            saveTemp(task);
                        }
                        isCurrentTaskRunning = false;
                    }
                }
            }
        });
        mThread.start();
    }

    /**
     * 关闭线程
     */
    public void stopThread() {
        Logger.printDebugInfo();
        isRunning = false;
    }

    /**
     * 是否所有任务都完成了
     *
     * @return 任务完成返回true，否则返回false
     */
    public boolean isAllTaskDone() {
        Logger.printDebugInfo();
        // Both conditions are needed: an empty list alone would report done while the worker is
        // still saving the last task it removed.
        return mTasks.isEmpty() && !isCurrentTaskRunning;
    }

    /**
     * 保存附件
     * @param task 保存任务
     */
    private void saveAttachment(TempSaveAttachTask task){
        try {
            Logger.printDebugInfo();
            String filePath = task.srcFile;
            // The attachment record was built when the task was created; here it is stored
            // together with the file at srcFile.
            task.db.saveAttachment(task.attachment, filePath);

            // The UI callback is posted only after a successful save; on an exception it is
            // skipped and the error is only logged.
            if (task.uiRunnable != null) {
                Logger.printDebugInfo();
                mHandler.post(task.uiRunnable);
            }
        } catch (Exception e) {
            Logger.printDebugInfo(e.getMessage());
            Logger.printExceptionToFile(e);
        }
    }

    /**
     * 生成附件对象
     * @param document {@link WizDocument}
     * @param fileName 文件名
     * @return 附件对象
     */
    private WizAttachment generateWizAttachment(WizDocument document, String fileName) {
        WizAttachment att = new WizAttachment();
        // Each call gets a new GUID, so two attachments with the same file name are still distinct
        // records, tied to the note only through docGuid.
        att.guid = WizMisc.genGUID();
        att.docGuid = document.guid;
        att.localChanged = 1;
        att.name = fileName;
        att.serverChanged = 0;
        att.version = -1;
        att.dataMd5 = "";
        att.dateModified = TimeUtil.getCurrentSQLDateTimeString();
        att.description = "";
        return att;
    }

    /**
     * 笔记保存Task
     */
    private class TempSaveTask {
        public WizDatabase db;
        public WizDocument document;
        public String html;
        public String body;
        /**
         * Read only by saveTemp, where true also writes the note to the database.
         */
        public boolean isCreateDocument = false;

        /**
         * 构造函数
         * @param db 本地数据库
         * @param document   笔记对象
         * @param html       笔记HTML内容
         * @param body       笔记Body内容
         * @param isCreateDocument 保存的是否是新建的笔记
         */
        public TempSaveTask(WizDatabase db, WizDocument document, String html, String body, boolean isCreateDocument) {
            this.db = db;
            this.document = document;
            this.html = html;
            this.body = body;
            this.isCreateDocument = isCreateDocument;
        }
    }

    /**
     * 附件保存Task
     */
    private class TempSaveAttachTask extends TempSaveTask {
        public String srcFile;
        public Runnable uiRunnable;
        public WizAttachment attachment;

        /**
         * 构造一个新的{@link TempSaveAttachTask}
         *
         * @param db         本地数据库
         * @param document   Document对象
         * @param srcFile    源文件
         * @param uiRunnable UI回调函数
         */
        public TempSaveAttachTask(WizDatabase db, WizDocument document, String srcFile, Runnable uiRunnable) {
            // Attachment tasks carry no note content, so html and body are empty and
            // isCreateDocument is false; saveAttachment reads none of them.
            super(db, document, "", "", false);
            this.srcFile = srcFile;
            this.uiRunnable = uiRunnable;
            // Only the last path component becomes the attachment name; for example, a srcFile of
            // /sdcard/a/photo.jpg gives photo.jpg.
            String name = new File(srcFile).getName();
            attachment = generateWizAttachment(document, name);
        }
    }

    /**
     * 保存当前临时数据
     * @param task 临时保存Task
     */
    private void saveTemp(TempSaveTask task) {
        Logger.printDebugInfo();
        WizDocument document = task.document;
        // Only localChanged 1 writes anything; 0 and every other value just log and return.
        switch (document.localChanged) {
            case 0:
                Logger.printDebugInfo();
                break;
            case 1:
                try {
                    Logger.printDebugInfo();
                    //保存外部编辑文件
                    FileUtils.writeStringToFile(new File(document.getEditNoteFileName(WizSDK.getApplicationContext())), task.html, "UTF-8", false);
                    // For a new note the HTML is also saved to the database, which is asked to
                    // remove the elements with these four ids; other notes only get the edit file
                    // here.
                    if (task.isCreateDocument) {
                        Logger.printDebugInfo();
                        String[] needDelTagIds = {WizLocalMisc.INJECT_EDIT_JS_ID, WizLocalMisc.INJECT_VIEW_JS_ID, "wiz_html_default_meta", "wiz_img_default_css",};
                        task.db.saveDocument2(document.guid, document.location, WizMisc.string2HashSet(document.tagGUIDs, '*'), document.type, document.fileType, document.dateCreated, document.localChanged, document.title, task.html, false, needDelTagIds, document.encrypted);
                    }
                } catch (Exception e) {
                    // A failure in either write is logged and the task is dropped; the worker then
                    // goes on to the next task.
                    Logger.printExceptionToFile(e);
                    Logger.printDebugInfo(e.getMessage());
                }
                break;
            default:
                Logger.printDebugInfo();
                break;
        }
    }


    /**
     * 退出保存笔记
     *
     * @param db 本地数据库
     * @param document         需要保存的笔记
     * @param activity         编辑笔记的Activity
     * @param finishRunnable   退出接口
     * @param isCopy           是否复制保存
     * @param isCreateDocument 是否创建笔记
     */
    public void cancelSaveDocument(WizDatabase db, final WizDocument document, final Activity activity, final Runnable finishRunnable, boolean isCopy, boolean isCreateDocument) {
        Logger.printDebugInfo();
        // For a new note or a copy, cancelling removes the document from the database and finishes
        // without asking.
        if (isCreateDocument || isCopy) {
            Logger.printDebugInfo();
            db.removeDocument(document.guid, true, true, true, false);
            mHandler.post(finishRunnable);
        } else {
            // An unchanged existing note finishes at once; a changed one asks the user first, and
            // finishRunnable runs only after confirmation.
            if (document.localChanged == 0) {
                Logger.printDebugInfo();
                mHandler.post(finishRunnable);
                Logger.printDebugInfo();
            } else {
                Logger.printDebugInfo();
                //提示是否取消
                WizDialogHelper.OnClickListener okListener = new WizDialogHelper.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mHandler.post(finishRunnable);
                        Logger.printDebugInfo();
                    }
                };
                WizDialogHelper.showTwoOkCancelWizDialog(activity, R.string.prompt_save_cancel_note, null, okListener);
            }
        }
    }

    /**
     * 保存笔记
     *
     * @param db 本地数据库
     * @param document             需要保存的笔记
     * @param html                 笔记的全部内容
     * @param body                 笔记body内容(不包括标签<body>)
     * @param finishRunnable       保存完后调用的方法
     * @param needRefreshImageFlag 是否需要刷新
     * @param needDelTags          需要删除的标签
     * @throws Exception 异常
     */
    public void finalSaveDocument(WizDatabase db, WizDocument document, String html, String body, Runnable finishRunnable, boolean needRefreshImageFlag, String[] needDelTags) throws Exception {
        Logger.printDebugInfo();
        // localChanged 1 saves the HTML through saveDocument2, and 2 depends on whether the note's
        // ziw file exists; any other value saves nothing, yet finishRunnable is still posted.
        if (document.localChanged == 1) {
            Logger.printDebugInfo();
            db.saveDocument2(document.guid, document.location, WizMisc.string2HashSet(document.tagGUIDs, '*'), document.type, document.fileType, document.dateCreated, document.localChanged, document.title, html, needRefreshImageFlag, needDelTags, document.encrypted);
        } else if (document.localChanged == 2) {
            Logger.printDebugInfo();
            Context context = WizSDK.getApplicationContext();
            String userId = db.getUserId();
            File ziwFile = document.getZiwFile(context, userId);

            // With the ziw file present, saveLocalDocument stores the note and html is not used;
            // otherwise localChanged is set to 1 on the document itself and the HTML is saved as
            // in the first branch.
            if (FileUtil.fileExists(ziwFile.getAbsolutePath())) {
                Logger.printDebugInfo();
                db.saveLocalDocument(document, true);
            } else {
                Logger.printDebugInfo();
                document.localChanged = 1;
                db.saveDocument2(document.guid, document.location, WizMisc.string2HashSet(document.tagGUIDs, '*'), document.type, document.fileType, document.dateCreated, document.localChanged, document.title, html, needRefreshImageFlag, needDelTags, document.encrypted);
            }
        }
        // Reached only when no save threw, since exceptions propagate to the caller and then
        // finishRunnable is never posted.
        mHandler.post(finishRunnable);
    }
}
