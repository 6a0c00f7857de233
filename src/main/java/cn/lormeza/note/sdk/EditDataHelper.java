package cn.lormeza.note.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import cn.lormeza.note.R;
import cn.lormeza.note.service.RecordService;
import cn.lormeza.note.service.RecordService.RecordServiceHelper;
import cn.lormeza.sdk.api.WizDocumentEditStatus;
import cn.lormeza.sdk.api.WizObject.WizCert;
import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.exception.ExternalStorageNotAvailableException;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.HTMLUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.RecordUtil.OnVolumeListener;
import cn.lormeza.sdk.util.TimeUtil;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMedalUtil;
import cn.lormeza.sdk.util.WizMisc;
import cn.lormeza.sdk.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;

/**
 * The activity both resolves cache paths and receives the save result. timer and the record fields
 * hold state between the matching start and stop calls.
 */
public class EditDataHelper {
    private Activity             mActivity;
    private DataInterface        mInterface;
    private Timer                timer;
    private ServiceConnection    mRecordServiceConnection;

    private RecordServiceHelper  mRecordServiceHelper;

    private EditJsHelper         mJsHelper;

    public EditDataHelper(DataInterface mInterface, Activity mActivity, EditJsHelper mJsHelper) {
        super();
        this.mInterface = mInterface;
        this.mActivity = mActivity;
        this.mJsHelper = mJsHelper;
    }

    private File getEditCacheDir(WizDocument document) throws ExternalStorageNotAvailableException {
        String sEditPath = document.getEditNotePath(mActivity);
        return new File(sEditPath);
    }

    private File getEditIndexFile(WizDocument document) throws ExternalStorageNotAvailableException {
        String sIndexFilePath = document.getEditNoteFileName(mActivity);
        return new File(sIndexFilePath);
    }

    /**
     * Maps each EditStatus to the editing-status call for this knowledge base and document guid;
     * Modify needs no context.
     */
    public void changeEditStatusOnServer(EditStatus status, WizDatabase db, WizDocument document) {
        switch (status) {
            case Start:
                WizDocumentEditStatus.startEditingDocument(mActivity, db.getKbGuid(), document.guid);
                break;
            case Modify:
                WizDocumentEditStatus.setEditingDocumentsModified(db.getKbGuid(), document.guid);
                break;
            case Stop:
                WizDocumentEditStatus.stopEditingDocument(mActivity, db.getKbGuid(), document.guid);
                break;
            default:
                // do nothing
        }
    }

    /**
     * Failures are only logged, so a cache that cannot be deleted does not stop the editor from
     * opening.
     */
    public void clearOldCacheFile(WizDocument document) {
        try {
            document.deleteEditCacheFiles(mActivity);
        } catch (Exception e) {
            Logger.printExceptionToFile(e);
        }
    }

    /**
     * With updateVersion true, a local snapshot (2) is promoted to edited (1) and saved with its
     * HTML. Example: localChanged 2 with updateVersion false calls saveLocalDocument and never
     * reads html. With updateVersion true it becomes 1 and goes through saveDocument2. Any other
     * value reports onSaveNothing and sets no result.
     */
    public void finalSave(WizDatabase db, WizDocument document, String html, String[] tags, boolean updateVersion,
            double readProgressY) throws Exception {
        // localChanged: 2 = local snapshot, 1 = edited
        if (updateVersion && document.localChanged == 2) {
            document.localChanged = 1;
        }
        if (document.localChanged == 2) {
            db.saveLocalDocument(document, true);
            Intent intent = new Intent();
            intent.putExtra("readProgressY", readProgressY);
            intent.putExtra("kbGuid", db.getKbGuid());
            intent.putExtra("docGuid", document.guid);
            // The result carries the reading position and ids so the launching screen can reopen
            // the same spot.
            mActivity.setResult(Activity.RESULT_OK, intent);
        } else if (document.localChanged == 1) {

            // Remote images are stored locally and the rewritten HTML is saved; an empty return
            // keeps the editor's HTML unchanged.
            String newHtml = WizLocalMisc.saveRemoteImgToLocal(document, mActivity, html);
            if (TextUtils.isEmpty(newHtml)) {
                newHtml = html;
            }

            // tagGUIDs is a '*'-separated string, split into a set here.
            db.saveDocument2(document.guid, document.location, WizMisc.string2HashSet(document.tagGUIDs, '*'),
                    document.type, document.fileType, document.dateCreated, document.localChanged, document.title,
                    newHtml, true, tags, document.encrypted, document.url);
            Intent intent = new Intent();
            intent.putExtra("readProgressY", readProgressY);
            intent.putExtra("kbGuid", db.getKbGuid());
            intent.putExtra("docGuid", document.guid);
            mActivity.setResult(Activity.RESULT_OK, intent);
        } else {
            mInterface.onSaveNothing();
        }
    }

    public File getEditIndexDir(WizDocument document) throws ExternalStorageNotAvailableException {
        return new File(document.getEditNoteIndexFilePath(mActivity, true));
    }

    /**
     * The name is the current time string plus ".png" inside the index directory. Only a path is
     * returned, and no file is created.
     */
    public String getNewImgFile(WizDocument document) throws ExternalStorageNotAvailableException {
        String fileName = TimeUtil.getCurrentDateTimeForMSString() + ".png";
        return new File(getEditIndexDir(document), fileName).getAbsolutePath();
    }

    /**
     * Fails with IOException for an empty or missing source path. The new path keeps the source's
     * extension and only builds a name under the index directory; nothing is copied.
     */
    public String getNewImgFileWithSrc(String path, WizDocument document) throws IOException,
            ExternalStorageNotAvailableException {
        if (TextUtils.isEmpty(path) || !FileUtil.fileExists(path)) {
            throw new IOException("src file not exist");
        }
        String ext = FileUtil.getFileExtensionByFile(new File(path));
        return FileUtil.pathAddBackslash(getEditIndexDir(document).getAbsolutePath())
                + TimeUtil.getCurrentDateTimeForMSString() + ext;
    }

    /**
     * Rewrites the index file in place: it is read, editor JS is injected under INJECT_EDIT_JS_ID,
     * CSS is added to that result, and it is written back with a UTF-8 header. Calling it on an
     * already injected file runs the injection again on that content.
     */
    public void injectCssAndJs(WizDocument document) throws ExternalStorageNotAvailableException, IOException {
        final String data = FileUtil.loadTextFromFile(getEditIndexFile(document));
        String[] editJs = HTMLUtil.getEditJs(mActivity);
        String js = HTMLUtil.WizJSAction.injectRamJS2HtmlContent(mActivity, data, WizLocalMisc.INJECT_EDIT_JS_ID,
                editJs);
        String css = HTMLUtil.injectEditCss(js);
        FileUtil.writeStringToFileWithUTF8Head(getEditIndexFile(document), css);
    }

    /**
     * Returns null if the index path could not be resolved. If only the editor load throws, it
     * still returns the URL; errors are logged and never thrown.
     */
    public String loadDocument(WizDocument document) {
        String sPathFullFileName = null;
        try {
            sPathFullFileName = "file://" + getEditIndexFile(document).getAbsolutePath();
            mJsHelper.loadDocument(sPathFullFileName);
        } catch (Exception e) {
            Logger.printExceptionToFile(e);
        }
        return sPathFullFileName;
    }

    /**
     * The first save also comes after 180000 ms, not at once. The task runs on the Timer's
     * background thread, not the UI thread.
     */
    public void startAutoSaveTimer() {
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                mJsHelper.tempSave(true);
            }
        };
        // auto save every 3 minutes
        timer.schedule(task, 180000L, 180000L);
    }

    /**
     * Returns the target .mp3 file at once, under the edit cache directory, but recording only
     * starts once the service binding connects. It returns null if a recording is already running
     * or storage is unavailable.
     */
    public File startRecord(WizDocument document) {
        if (RecordService.isRecordRunning()) {
            ToastUtil.showShortToast(mActivity, R.string.prompt_is_recording_now);
            return null;
        } else {
            File voiceFile = null;
            try {
                File fileCache = getEditCacheDir(document);
                String fileName = TimeUtil.getCurrentDateTimeForMSString() + ".mp3";
                voiceFile = new File(fileCache, fileName);
            } catch (ExternalStorageNotAvailableException e2) {
                Logger.printExceptionToFile(e2);
                ToastUtil.showShortToast(mActivity, R.string.err_external_storage_unavailable);
                return null;
            }
            final File recordFile = voiceFile;
            mRecordServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Logger.printExceptionToFile(new Exception());
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    mRecordServiceHelper = (RecordServiceHelper) service;
                    mRecordServiceHelper.startRecord(recordFile, new OnVolumeListener() {
                        @Override
                        public void onVolumeChanged(int volume, int volumeMax) {
                            // The volume is scaled to a percentage, e.g. volume 30 of volumeMax
                            // 120 gives 30*100/120 = 25.
                            int progress = volume * 100 / volumeMax;
                            mInterface.onVolumeChanged(progress);
                        }
                    });
                    // onRecordStart and the toast are skipped when the service did not actually
                    // start recording.
                    if (!RecordService.isRecordRunning()) {
                        return;
                    }

                    mInterface.onRecordStart();
                    ToastUtil.showShortToast(mActivity, R.string.voice_record_start);
                }
            };
            RecordService.bind(mActivity, mRecordServiceConnection);
            return voiceFile;
        }
    }

    /**
     * Safe to call before startAutoSaveTimer; cancel drops pending runs, so a new timer needs
     * startAutoSaveTimer again.
     */
    public void stopAutoSaveTimer() {
        if (null != timer) {
            timer.cancel();
        }
    }

    /**
     * Does nothing unless a recording is running, so it relies on startRecord's connection having
     * set the helper and connection.
     */
    public void stopRecord() {
        if (RecordService.isRecordRunning()) {
            mRecordServiceHelper.stopRecord();
            RecordService.unbind(mActivity, mRecordServiceConnection);
            WizMedalUtil.getNewMedal(10, true);
            mInterface.onRecordStop();
            ToastUtil.showShortToast(mActivity, R.string.voice_record_stop);
        }
    }

    /**
     * Runs the same localChanged logic as finalSave, without setting an activity result or calling
     * onSaveNothing. Without saveToDatabase it only overwrites the index file with the raw HTML in
     * UTF-8. All exceptions are logged and swallowed, so a failed autosave never stops editing.
     */
    public void tempSave(WizDatabase db, WizDocument document, String html, String[] tags, boolean updateVersion,
            double readProgressY, boolean saveToDatabase) {
        try {
            if (saveToDatabase) {
                if (updateVersion && document.localChanged == 2) {
                    document.localChanged = 1;
                }
                if (document.localChanged == 2) {
                    db.saveLocalDocument(document, true);
                } else if (document.localChanged == 1) {
                    String newHtml = WizLocalMisc.saveRemoteImgToLocal(document, mActivity, html);
                    if (TextUtils.isEmpty(newHtml)) {
                        newHtml = html;
                    }

                    db.saveDocument2(document.guid, document.location, WizMisc.string2HashSet(document.tagGUIDs, '*'),
                            document.type, document.fileType, document.dateCreated, document.localChanged,
                            document.title, newHtml, true, tags, document.encrypted, document.url);
                }
            } else {
                FileUtils.writeStringToFile(getEditIndexFile(document), html, "UTF-8", false);
            }
        } catch (Exception e) {
            Logger.printExceptionToFile(e);
        }
    }

    /**
     * Encrypted documents are decrypted with the certificate password stored for bizGuid, so that
     * password must already be prepared, as CertHelper does. A false result becomes a bare
     * Exception. Plain documents are unzipped from their ziw file straight into the edit cache
     * directory.
     */
    public void unZipDocument(WizDocument document, String kbGUID, String bizGuid, WizCert cert) throws Exception {
        // unzip data
        if (document.isEncrypted(mActivity, kbGUID)) {
            String password = WizAccountSettings.getCertPassword(bizGuid);
            if (!WizMisc.decryptAndUnzipDocumentForEditing(mActivity, kbGUID, document, password, cert)) {
                throw new Exception();
            }
        } else {
            File zipFile = document.getZiwFile(mActivity, kbGUID);
            ZipUtil.unZipData(zipFile, getEditCacheDir(document).getAbsolutePath(), "");
        }
    }

    /**
     * Callbacks for recording state, input level as a 0–100 percentage, and a final save that
     * found no changes.
     */
    public static interface DataInterface {
        void onRecordStart();

        void onRecordStop();

        void onVolumeChanged(int progress);

        void onSaveNothing();
    }

    public static enum EditStatus {
        Start, Modify, Stop
    }
}
