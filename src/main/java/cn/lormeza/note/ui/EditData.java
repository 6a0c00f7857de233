/*
 * Handles a note's data while it is open in the editor. It drives the background timers, prompts
 * for the certificate password on encrypted notes, and reports edit status to the server. It also
 * saves HTML to the database and index file, unzips and downloads the note, checks free space,
 * prunes the edit cache, and opens PDF attachments. onResume starts either an autosave timer (edit
 * mode) or a status-polling timer (view mode, team knowledge bases only), and onPause cancels
 * both. Each timer task checks isDestroyed and the mode again because it runs later on a timer
 * thread. The space and cache methods share the edit root directory from WizStorageManager and
 * measure sizes in decimal megabytes.
 */
package cn.lormeza.note.ui;

import android.content.DialogInterface;
import android.text.TextUtils;

import cn.lormeza.note.R;
import cn.lormeza.note.sdk.EditViewInterface;
import cn.lormeza.note.sdk.InputCertPassword;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.api.WizDocumentEditStatus;
import cn.lormeza.sdk.api.WizKSXmlRpcServer;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizStorageManager;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.CertHelper;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;
import cn.lormeza.sdk.util.ZiwUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;

public class EditData extends EditBase {

    //=================status

    private Timer saveTimer;
    /**
     * Timer and task pairs are created by the start methods and set back to null by the stop
     * methods, so null means not running.
     */
    private TimerTask saveTimerTask;
    private Timer statusTimer;
    private TimerTask statusTimerTask;

    public EditData(final EditViewInterface evi) {
        super(evi);
    }

    //=================action

    @Override
    public void onResume() {
        // Only one of the two timers actually starts, because each start method returns early for
        // the opposite mode.
        startAutoSaveTimer();
        startCheckStatusTimer();
        checkCertPassword();
    }

    @Override
    public void onPause() {
        // Cancels both timers so that no save or status call runs while the screen is paused.
        stopAutoSaveTimer();
        stopCheckStatusTimer();
    }

    private void checkCertPassword() {
        final WizObject.WizDocument doc = getDocument();
        // The prompt appears only for encrypted notes with no stored certificate password for the
        // knowledge base; cancelling it clears and exits the editor.
        if (doc.encrypted) {
            final String bizGuid = getDb().getBizGuid();
            String certPassword = CertHelper.getInstance().getCertPassword(bizGuid);
            if (TextUtils.isEmpty(certPassword)) {
                InputCertPassword.inputPassword(getActivity(), true, bizGuid, new CertHelper.CertListener() {
                    @Override
                    public void onResult(CertHelper.CertResult result) {
                        if (result == CertHelper.CertResult.SUCCESS) {
                            new Exception().printStackTrace();
                        } else if (result == CertHelper.CertResult.CANCEL) {
                            clearAndExit();
                        }
                    }
                });
            }
        }
    }

    /////////////////////////////////////////////////////////
    //
    // timer, auto save doc, auto change status
    //
    /////////////////////////////////////////////////////////

    private void startAutoSaveTimer() {
        // Autosave applies only in edit mode.
        if (isView()) {
            return;
        }
        if (saveTimer == null) {
            saveTimer = new Timer();
        }
        if (saveTimerTask == null) {
            saveTimerTask = new TimerTask() {
                @Override
                public void run() {
                    if (isDestroyed() || isView()) {
                        return;
                    }
                    jsFinalSave(false);
                }
            };
            // The first save runs 120 s after resume and then every 120 s; the task skips its work
            // if the editor has been destroyed or switched to view mode.
            saveTimer.schedule(saveTimerTask, 120000, 120000);
        }
    }

    /**
     * Both are set to null after cancel because a cancelled Timer or TimerTask cannot be scheduled
     * again; the next start method builds new ones.
     */
    private void stopAutoSaveTimer() {
        if (saveTimer != null) {
            saveTimer.cancel();
            saveTimer = null;
        }
        if (saveTimerTask != null) {
            saveTimerTask.cancel();
            saveTimerTask = null;
        }
    }

    /**
     * Edit-status polling runs only in view mode and never for a personal knowledge base.
     */
    private void startCheckStatusTimer() {
        if (!isView()) {
            return;
        }
        if (getDb().isPersonalKb()) {
            return;
        }
        if (statusTimer == null) {
            statusTimer = new Timer();
        }
        if (statusTimerTask == null) {
            statusTimerTask = new TimerTask() {
                @Override
                public void run() {
                    if (isDestroyed() || !isView()) {
                        return;
                    }
                    WizDocumentEditStatus.checkEditingStatus(getKbGuid(), getDocument().guid);
                }
            };
            // Checks immediately, then every 60 s.
            statusTimer.schedule(statusTimerTask, 0, 60000);
        }
    }

    private void stopCheckStatusTimer() {
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }
        if (statusTimerTask != null) {
            statusTimerTask.cancel();
            statusTimerTask = null;
        }
    }

    //=================status

    public enum EditStatus {
        // 开始编辑
        Start,
        // 修改
        Modify,
        // 结束编辑
        Stop
    }

    /**
     * Maps each EditStatus value to the matching WizDocumentEditStatus call for this note's
     * knowledge base and GUID.
     */
    public void changeEditStatusOnServer(EditStatus status) {
        switch (status) {
            case Start:
                WizDocumentEditStatus.startEditingDocument(getActivity(), getKbGuid(), getDocument().guid);
                break;
            case Modify:
                WizDocumentEditStatus.setEditingDocumentsModified(getKbGuid(), getDocument().guid);
                break;
            case Stop:
                WizDocumentEditStatus.stopEditingDocument(getActivity(), getKbGuid(), getDocument().guid);
                break;
            default:
                break;
        }
    }

    /////////////////////////////////////////////////////////
    //
    // save
    //
    /////////////////////////////////////////////////////////

    public void saveDocument(String html) throws Exception {
        WizObject.WizDocument doc = getDocument();
        WizDatabase db = getDb();
        // A localChanged of 0 skips saving entirely.
        if (doc.localChanged == 0) {
            return;
        }
        // For value 2 the document record is saved through saveLocalDocument and the html argument
        // is not written.
        if (doc.localChanged == 2) {
            db.saveLocalDocument(doc, true);
        }
        // For value 1, remote images are first saved locally, and the HTML that method returns is
        // used unless it is empty. The record is then written to the database with the tag GUIDs
        // split on '*', and the HTML is also written to the edit index.html file.
        if (doc.localChanged == 1) {
            String tempHtml = WizLocalMisc.saveRemoteImgToLocal(doc, getActivity(), html);
            if (!TextUtils.isEmpty(tempHtml)) {
                html = tempHtml;
            }
            // 保存到本地数据库
            db.saveDocument2(doc.guid, doc.location, WizMisc.string2HashSet(doc.tagGUIDs, '*'), doc.type, doc.fileType, doc.dateCreated,
                    doc.localChanged, doc.title, html, true, doc.encrypted, doc.url);
            // 保存 index.html 文件
            FileUtils.writeStringToFile(getEditIndexHtml(), html);
        }
    }

    /////////////////////////////////////////////////////////
    //
    // unzip and download
    //
    /////////////////////////////////////////////////////////

    public void unzipDocument() throws Exception {
        // The certificate and its stored password for the knowledge base are passed to the unzip
        // of the note's ziw file into the edit directory.
        WizObject.WizCert cert = CertHelper.getInstance().getCert(getDb().getBizGuid());
        String password = CertHelper.getInstance().getCertPassword(getDb().getBizGuid());
        ZiwUtil.unzipZiwFile(getZiwFile(), getEditDir(), "", password, cert);
    }

    public void downloadDocument(WizKSXmlRpcServer.WizDownloadDocumentEvents events) throws Exception {
        WizLocalMisc.downloadData(getDocument(), getDb(), events);
    }

    /////////////////////////////////////////////////////////
    //
    // check available space
    //
    /////////////////////////////////////////////////////////

    public void checkAvailableSpace() throws AvailableSpaceException {
        // Shows a toast and throws when free space is below the low limit; shows only the toast
        // when space is below 100 MB.
        long availableSpace = getAvailableSpace();
        // Example: with a 5 MB ziw file the limit is 15 MB, so 12 MB free throws, while 50 MB free
        // passes with a warning toast.
        if (availableSpace < getLowSpaceLimit()) {
            // 说明空间不足
            showFreeSpace(availableSpace);
            throw new AvailableSpaceException(availableSpace);
        }
        if (availableSpace < getSover()) {
            // 说明空间不多
            showFreeSpace(availableSpace);
        }
    }

    /**
     * Decimal megabyte; 200 × MB still fits in an int.
     */
    private static final int MB = 1000 * 1000;

    // 文档总缓存空间
    private static final int CacheSpace = 200 * MB;

    private long getAvailableSpace() {
        return WizStorageManager.getFreeSpace(WizStorageManager.getEditRootDir(getActivity()));
    }

    private long getSover() {
        return 100 * MB;
    }

    /**
     * The limit is 10 MB plus the size of the ziw file, or 10 MB when the file does not exist.
     */
    private long getLowSpaceLimit() {
        long ziwSize = getZiwFile().exists() ? FileUtils.sizeOf(getZiwFile()) : 0;
        return 10 * MB + ziwSize;
    }

    private void showFreeSpace(long space) {
        // Integer division truncates, so 12,345,678 bytes shows as "12M".
        ToastUtil.showShortToastInThread(getActivity(), R.string.free_space, space/1000/1000 + "M");
    }

    /**
     * Extends IOException, so callers catching IOException also catch this.
     */
    public static class AvailableSpaceException extends IOException {
        public AvailableSpaceException(long availableSpace) {
            super(String.format("available space: %s", availableSpace));
        }
    }

    /////////////////////////////////////////////////////////
    //
    // clear old documents cache
    //
    /////////////////////////////////////////////////////////

    public void clearOldDocumentsCache() {
        clearDirtyCache();
        clearIfNeeded();
    }

    private void clearIfNeeded() {
        // 每天最多清理一次
        if (WizSystemSettings.clearedDocumentCacheToday(getActivity())) {
            return;
        }
        // The daily flag is set before any cleanup, so an exception later in this method still
        // counts as today's run.
        WizSystemSettings.setClearedDocumentCacheToday(getActivity());
        File dir = WizStorageManager.getEditRootDir(getActivity());
        // Pruning happens only when the edit root exceeds 200 MB.
        if (FileUtils.sizeOf(dir) > CacheSpace) {
            List<File> files = Arrays.asList(dir.listFiles());
            // 按修改时间从新到旧排序
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return Long.compare(o2.lastModified(), o1.lastModified());
                }
            });
            WizDatabase db = getPersonalDb();
            // Skips the newest entries and considers the rest. With 8 entries, subList(5, 8)
            // leaves the 3 oldest; with 3 entries, min(5, 2) = 2 leaves only the oldest.
            for (File file : files.subList(Math.min(5, files.size() - 1), files.size())) {
                // An entry is deleted only when its name is not a known edit GUID in the personal
                // database.
                if (!db.editGuidExist(file.getName())) {
                    FileUtils.deleteQuietly(file);
                }
            }
        }
    }

    private void clearDirtyCache() {
        // 清除历史遗留的不应该存在的缓存
        if (WizSystemSettings.hasClearedDirtyCache(getActivity())) {
            return;
        }
        // Every entry in the edit root whose name is not an edit GUID in the personal database is
        // removed.
        File[] files = WizStorageManager.getEditRootDir(getActivity()).listFiles();
        WizDatabase db = getPersonalDb();
        for (File file : files) {
            if (!db.editGuidExist(file.getName())) {
                FileUtils.deleteQuietly(file);
            }
        }
        // The flag is set only after the loop finishes, so an interrupted run is attempted again
        // next time.
        WizSystemSettings.setClearedDirtyCache(getActivity());
    }

    @Override
    public void onInitial() {
        // Runs the PDF auto-open check when the editor is initialised.
        autoOpenPDF();
    }

    private void autoOpenPDF() {
        boolean autoOpenPDF = WizSystemSettings.isAutoOpenPDF(getActivity());
        // Matches only notes whose fileType is exactly ".pdf".
        boolean isPDF = TextUtils.equals(getDocument().fileType, ".pdf");

        if (isPDF) {
            if (autoOpenPDF) {
                startViewPDF();
            } else {
                // The first listener only dismisses the dialog; the second also turns auto-open
                // on, so later PDFs open without asking, and then opens this one.
                WizDialogHelper.showTwoOkCancelWizDialog(getActivity(), R.string.auto_open_pdf_tip,
                        new WizDialogHelper.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        },
                        new WizDialogHelper.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                WizSystemSettings.setAutoOpenPDFOn(getActivity());
                                startViewPDF();
                            }
                        }
                );
            }
        }
    }

    private void startViewPDF() {
        List<WizObject.WizAttachment> attachments = getDb().getDocumentAttachments(getDocument().guid);
        for (WizObject.WizAttachment attachment : attachments) {
            // Opens the first attachment whose name ends with lowercase ".pdf" and ignores any
            // others.
            if (attachment.name.endsWith(".pdf")) {
                getListenerHelper().onViewAttachment(attachment);
                break;
            }
        }
    }

}
