/*
 * Synchronizes one knowledge base between the local WizDatabase and the KS XML-RPC server in a
 * fixed order. It first fetches server versions and kb info and pulls business members. It then
 * pushes local changes (deleted GUIDs, key values, tags, params, documents, attachments) and pulls
 * server changes page by page by version number. isStop() is checked between steps, and each paged
 * download stores its progress version after every page, so a stopped sync resumes from there.
 * Uploads mark kbInfo dirty so it is refetched before being saved at the end, and quota problems
 * are reported once per instance, or once per hour for the free-sync error.
 */
package cn.lormeza.sdk.api;

import android.os.SystemClock;
import android.text.TextUtils;

import cn.lormeza.sdk.R;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.exception.ReturnCodeException;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Holds per-run state that sync() mutates as it goes: the two version snapshots, kbInfo with its
 * dirty flag, and the map of key values downloaded in this run.
 */
public class WizSyncKbDocument extends WizSyncKb {
    /**
     * Batch size for uploads and page size for downloads; a batch or page shorter than this ends
     * its loop, e.g. 120 items go as 50, 50 and then 20.
     */
    private final int LIST_COUNT = 50;
    /**
     * Server version numbers per object type; compared with localKbVersion to decide which
     * download steps run, and written as the final local version once a download loop completes.
     */
    private WizObject.WizKbVersion serverKbVersion;
    /**
     * Re-read from the local database on every initVersions call, unlike the server fields, which
     * are kept if already set.
     */
    private WizObject.WizKbVersion localKbVersion;
    /**
     * Quota and usage figures from the server; must be set before uploads, because
     * fileSizeNotMatch and isReachUploadDataLimit read its fields directly.
     */
    private WizObject.WizKbInfo kbInfo;
    /**
     * Set by upload steps; refreshKbInfo then refetches kb info instead of saving the copy taken
     * at the start.
     */
    private boolean isKbInfoDirty = false;
    /**
     * Key value versions supplied by the caller; when null, or when a key is absent,
     * getServerKeyValueVersion asks the server for that key.
     */
    private Map<String, WizObject.WizKeyValue> keyValueVersions;
    /**
     * Created in initVersions when the constructor got none; its on...End callbacks are called as
     * individual steps finish.
     */
    private WizSyncProgressHelper.WizSyncDocumentsProgressHelper helper;

    @SuppressWarnings("FieldCanBeLocal")
    private boolean isShowFreeSyncErrorDialog = false;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean isNotesCountExceedsLimitToastShow = false;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean isTrafficExhaustedToastShow = false;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean isServerStorageSpaceFullToastShow = false;
    /**
     * Key values saved during downloadKeyValues, kept until processOldKeyValues saves them a
     * second time after documents and params are downloaded.
     */
    private HashMap<String, WizObject.WizKeyValue> downloadedKeyValues = new HashMap<>();
    /**
     * Only the two-argument constructor sets this, so only that path ends sync() with a
     * WizSyncKbDownloadData pass.
     */
    private boolean downloadData = false;

    public WizSyncKbDocument(String userId, String kbGuid) {
        super(userId, kbGuid);
        downloadData = true;
    }

    /**
     * A null kbInfoVersion leaves serverKbVersion and kbInfo null, so initVersions fetches them
     * from the server; a null helper is likewise replaced there.
     */
    public WizSyncKbDocument(String userId, String kbGuid, WizObject.WizKbInfoVersion kbInfoVersion,
                             Map<String, WizObject.WizKeyValue> keyValueVersions, WizSyncProgressHelper.WizSyncDocumentsProgressHelper helper) {
        super(userId, kbGuid);
        if (kbInfoVersion != null) {
            serverKbVersion = kbInfoVersion.getVersion();
            kbInfo = kbInfoVersion.getInfo();
        }
        this.keyValueVersions = keyValueVersions;
        this.helper = helper;
    }

    public WizDatabase getDocumentDb() {
        return WizDatabase.getDb(getContext(), getUserId(), getKbGuid());
    }

    public String getBizGuid() {
        return getDocumentDb().getBizGuid();
    }

    public WizKSXmlRpcServer getKsServer() {
        return WizKSXmlRpcServer.getInstance(getKbGuid());
    }

    public boolean isPersonal() {
        return getDocumentDb().isPersonalKb();
    }

    /**
     * Must run before any step that reads the version fields or kbInfo; server values are fetched
     * only when the constructor did not supply them.
     */
    private void initVersions() throws Exception {
        if (serverKbVersion == null) {
            serverKbVersion = getKsServer().getVersions();
        }
        if (kbInfo == null) {
            kbInfo = getKsServer().getInfo();
        }
        if (helper == null) {
            helper = new WizSyncProgressHelper.WizSyncDocumentsProgressHelper(getUserId());
        }
        localKbVersion = getDocumentDb().getVersions();
    }

    @Override
    public void sync() throws Exception {
        // Anonymous users skip the whole sync, including the version fetch.
        if (WizDatabase.isAnonymousUserId(getUserId())) {
            return;
        }
        if (isStop()) {
            return;
        }
        // Deleted GUIDs are handled first in each direction, uploads all run before downloads, and
        // tags are pulled before documents.
        initVersions();
        if (isStop()) {
            return;
        }
        downloadBizMember();
        if (isStop()) {
            return;
        }
        uploadDeletedGUIDs();
        if (isStop()) {
            return;
        }
        downloadDeletedGUIDs();
        if (isStop()) {
            return;
        }
        uploadKeyValues();
        if (isStop()) {
            return;
        }
        uploadTags();
        if (isStop()) {
            return;
        }
        uploadParams();
        if (isStop()) {
            return;
        }
        uploadDocuments();
        if (isStop()) {
            return;
        }
        uploadAttachments();
        if (isStop()) {
            return;
        }
        downloadKeyValues();
        if (isStop()) {
            return;
        }
        downloadTags();
        if (isStop()) {
            return;
        }
        downloadDocuments();
        if (isStop()) {
            return;
        }
        downloadParams();
        if (isStop()) {
            return;
        }
        // Runs after documents and params are downloaded, re-saving the key values pulled earlier
        // in this run.
        processOldKeyValues();
        if (isStop()) {
            return;
        }
        downloadAttachments();
        if (isStop()) {
            return;
        }
        refreshKbInfo();
        if (isStop()) {
            return;
        }
        // The extra download pass only runs for instances built with the two-argument constructor.
        if (downloadData) {
            (new WizSyncKbDownloadData(getUserId(), getKbGuid())).sync();
        }
    }

    private void downloadBizMember() {
        if(getDocumentDb().isBizGroupKb()){
            // Skipped when the local member version already equals or exceeds the server's.
            if (serverKbVersion.bizMemberVersion <= localKbVersion.bizMemberVersion) {
                return ;
            }
            // Failures are logged, not thrown, and the member version is left unchanged, so the
            // next sync tries again.
            try {
                String response = getAsServer().downloadBizMembers(getBizGuid(), getKbGuid());
                // Members are stored in the personal database keyed by this kb GUID, while their
                // version is kept in the kb's own database.
                getPersonalDb().saveBizGroupUsers(getKbGuid(), response);
                getDocumentDb().setBizMemberVersion(serverKbVersion.bizMemberVersion);
            } catch (Exception e) {
                Logger.printExceptionToFile(e);
            }
        }
    }

    private void refreshKbInfo() throws Exception {
        if (isKbInfoDirty) {
            // kbInfo已经过期, 需要重新获取
            kbInfo = getKsServer().getInfo();
        }
        // Saved even when not dirty, so the kb info fetched at the start or passed in is persisted
        // on each sync that reaches this step.
        getDocumentDb().saveKbInfo(kbInfo);
        WizEventsCenter.sendGroupInfoDownloadedMessage();
        isKbInfoDirty = false;
    }

    private void markKbInfoDirty() {
        isKbInfoDirty = true;
    }

    /**
     * Personal kbs only; a key whose local version is -1 is uploaded, and its version is replaced
     * by the one the server returns, so it is not sent again.
     */
    private void uploadKeyValues() throws IOException, JSONException {
        if (!isPersonal()) {
            return;
        }
        Collection<String> paramNames = getDocumentDb().getAllKeys();
        for (String paramName : paramNames) {
            long version = getDocumentDb().getKeyValueVersion(paramName);
            if (version == -1) {
                String paramValue = getDocumentDb().getKeyValue(paramName);
                if (paramValue != null) {
                    long serverParamVersion = getKsServer().setValue(paramName, paramValue);
                    getDocumentDb().setKeyValueVersion(paramName, serverParamVersion);
                }
            }
        }
        helper.onUploadKeyValuesEnd();
    }

    /**
     * Personal kbs only; for each key, a server version above the local one fetches and saves the
     * value, and a failure on one key is logged without stopping the others.
     */
    private void downloadKeyValues() {
        if (!isPersonal()) {
            return;
        }
        // Cleared first so processOldKeyValues only sees values from this run.
        downloadedKeyValues.clear();
        Collection<String> paramNames = getDocumentDb().getAllKeys();
        for (String paramName : paramNames) {
            try {
                long localVersion = getDocumentDb().getKeyValueVersion(paramName);
                long serverVersion = getServerKeyValueVersion(paramName);
                if (serverVersion > localVersion) {
                    WizObject.WizKeyValue serverValue = getKsServer().getValue(paramName);
                    // A null server value is neither saved nor recorded.
                    if (serverValue.value != null) {
                        getDocumentDb().saveKeyValue(paramName, serverValue, false);
                        downloadedKeyValues.put(paramName, serverValue);
                    }
                }
            } catch (Exception e) {
                Logger.printExceptionToFile(e);
            }
        }
        helper.onDownloadKeyValuesEnd();
    }

    /**
     * Uses the caller-supplied version for this key when present; otherwise it costs one server
     * round trip per key.
     */
    private long getServerKeyValueVersion(String paramName) throws IOException, JSONException {
        return keyValueVersions != null && keyValueVersions.get(paramName) != null ? Objects.requireNonNull(keyValueVersions.get(paramName)).version : getKsServer().getValueVersion(paramName);
    }

    /**
     * Second save of the values from downloadKeyValues, this time with the flag true; the map is
     * cleared afterwards so each value is handled once.
     */
    private void processOldKeyValues() {
        if (!isPersonal() || downloadedKeyValues.isEmpty()) {
            return;
        }
        for (String paramName : downloadedKeyValues.keySet()) {
            WizObject.WizKeyValue paramValue = downloadedKeyValues.get(paramName);
            if (paramValue != null) {
                getDocumentDb().saveKeyValue(paramName, paramValue, true);
            }
        }
        downloadedKeyValues.clear();
    }

    /**
     * Moves up to count items from the front of list into a new list, shrinking list; e.g. 120
     * items with count 50 yield 50, then 50, then the last 20 and leave list empty.
     */
    private <T> ArrayList<T> extractSubList(ArrayList<T> list, int count) {
        ArrayList<T> subList = new ArrayList<>();
        if (list.size() <= count) {
            subList.addAll(list);
            list.clear();
        } else {
            for (int i = 0; i < count; i++) {
                subList.add(list.remove(0));
            }
        }
        return subList;
    }

    /**
     * Sends locally deleted GUIDs in batches of LIST_COUNT; a batch is marked uploaded in the
     * database only after the server call returns, so a thrown error leaves it pending.
     */
    private void uploadDeletedGUIDs() throws Exception {
        ArrayList<WizObject.WizDeletedGUID> deletedGUIDs =
                getDocumentDb().getModifiedDeletedGUIDs();
        int thisUploadCount = LIST_COUNT;
        // Stops after a short batch or when nothing is left; 100 items give two full batches, and
        // then the empty check ends the loop.
        while (thisUploadCount == LIST_COUNT && !deletedGUIDs.isEmpty()) {
            if (isStop()) {
                return;
            }
            // The dirty mark happens only when at least one batch is actually sent.
            markKbInfoDirty();
            ArrayList<WizObject.WizDeletedGUID> subList = extractSubList(deletedGUIDs, LIST_COUNT);
            thisUploadCount = subList.size();
            getKsServer().uploadDeletedGuids(subList);
            getDocumentDb().onUploadedDeletedGUIDs(subList);
            // Only entries of type "document" are reported to WizDocumentEditStatus.
            for (WizObject.WizDeletedGUID deletedGUID : subList) {
                if (TextUtils.equals(deletedGUID.type, "document")) {
                    WizDocumentEditStatus.onDocumentUploadDeletedGUIDs(getKbGuid(), deletedGUID.guid);
                }
            }

        }
        helper.onUploadDeletedGUIDsEnd();
    }

    /**
     * Same batching as uploadDeletedGUIDs, but with no progress helper call at the end.
     */
    private void uploadParams() throws Exception {
        ArrayList<WizObject.WizParam> modifiedParams = getDocumentDb().getModifiedParams();
        int thisCount = LIST_COUNT;
        while (thisCount == LIST_COUNT && !modifiedParams.isEmpty()) {
            if (isStop()) {
                return;
            }
            List<WizObject.WizParam> subList = extractSubList(modifiedParams, LIST_COUNT);
            thisCount = subList.size();
            getKsServer().uploadParamList(subList);
            getDocumentDb().onUploadParams(subList);
        }
    }

    /**
     * Same batching, but without an isStop check between batches.
     */
    private void uploadTags() throws Exception {
        ArrayList<WizObject.WizTag> modifiedTags = getDocumentDb().getModifiedTags();
        int thisUploadCount = LIST_COUNT;
        while (thisUploadCount == LIST_COUNT && !modifiedTags.isEmpty()) {
            ArrayList<WizObject.WizTag> subList = extractSubList(modifiedTags, LIST_COUNT);
            thisUploadCount = subList.size();
            getKsServer().uploadTags(subList);
            getDocumentDb().onUploadedTags(subList);
        }
        helper.onUploadTagsEnd();
    }

    /**
     * Returns true and shows a toast naming the note or attachment when the local ziw file is
     * larger than kbInfo.uploadSizeLimit; e.g. a 12 MB file against a 10 MB limit returns true and
     * the caller skips that item.
     */
    public boolean fileSizeNotMatch(WizObject.WizZiwFileObjectBase ziwFileObject) {
        File ziwFile = ziwFileObject.getZiwFile(getContext(), getUserId());
        if (ziwFile.length() > kbInfo.uploadSizeLimit) {
            if (ziwFileObject instanceof WizObject.WizDocument) {
                ToastUtil.showShortToastInThread(getContext(), getContext().getString(R.string.toast_note_too_big, ((WizObject.WizDocument) ziwFileObject).title));
            } else if (ziwFileObject instanceof WizObject.WizAttachment) {
                ToastUtil.showShortToastInThread(getContext(), getContext().getString(R.string.toast_attachment_too_big, ((WizObject.WizAttachment) ziwFileObject).name));
            }
            return true;
        }
        return false;
    }

    /**
     * Checks run in order and the first hit wins: notes count (skipped when its limit is 0),
     * storage, traffic, then uploadSizeLimit values of 1 and 2, each raising the free-sync error
     * with its own code.
     */
    private boolean isReachUploadDataLimit() {
        if (kbInfo.notesCountLimit != 0 && kbInfo.notesCount > kbInfo.notesCountLimit) {
            showNotesCountExceedsLimitToast();
            return true;
        }
        if (kbInfo.storageUsage > kbInfo.storageLimit) {
            showServerStorageSpaceFullToast();
            return true;
        }
        if (kbInfo.trafficUsage > kbInfo.trafficLimit) {
            showTrafficExhaustedToast();
            return true;
        }
        if (kbInfo.uploadSizeLimit == 1) {
            showFreeSyncError(30321);
            return true;
        }
        if (kbInfo.uploadSizeLimit == 2) {
            showFreeSyncError(30322);
            return true;
        }
        return false;
    }

    /**
     * The flag blocks repeat messages until the Timer clears it 60 * 60 * 1000 ms, one hour,
     * later.
     */
    private synchronized void showFreeSyncError(int errorCode) {
        if (isShowFreeSyncErrorDialog) {
            return;
        }
        isShowFreeSyncErrorDialog = true;
        // Non-personal kbs always send code 30323, whatever code was passed in.
        if (isPersonal()) {
            WizEventsCenter.sendSyncStatusMessage("wizFreeSyncError/" + errorCode);
        } else {
            WizEventsCenter.sendSyncStatusMessage("wizFreeSyncError/" + 30323);
        }

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                isShowFreeSyncErrorDialog = false;
                // Cancelling ends the Timer's background thread after its single run.
                timer.cancel();
            }
        }, 60 * 60 * 1000);
    }

    /**
     * The flag is never cleared, so this toast appears at most once per instance; the traffic and
     * storage toasts behave the same way.
     */
    private void showNotesCountExceedsLimitToast() {
        if (isNotesCountExceedsLimitToastShow) {
            return;
        }
        // The -1 means personal kbs get no toast for this limit; the storage toast does the same.
        showToast(-1,
                R.string.toast_personal_group_notes_count_exceeds_limit,
                R.string.toast_biz_group_notes_count_exceeds_limit);
        isNotesCountExceedsLimitToastShow = true;
    }

    private void showTrafficExhaustedToast() {
        if (isTrafficExhaustedToastShow) {
            return;
        }
        showToast(R.string.toast_personal_traffic_exhausted,
                R.string.toast_personal_group_traffic_exhausted,
                R.string.toast_biz_group_traffic_exhausted);
        isTrafficExhaustedToastShow = true;
    }

    private void showServerStorageSpaceFullToast() {
        if (isServerStorageSpaceFullToastShow) {
            return;
        }
        showToast(-1,
                R.string.toast_personal_group_storage_space_full,
                R.string.toast_biz_group_storage_space_full);
        isServerStorageSpaceFullToastShow = true;
    }

    /**
     * Personal kbs get a plain toast unless the personal resource is -1, group kbs without a
     * business name get a toast formatted with the kb name, and business kbs send a "wizBizLimit/"
     * sync status message with the business name instead.
     */
    private void showToast(int toastResPersonal, int toastResPersonalGroup, int toastResBizGroup) {
        if (isPersonal()) {
            if (toastResPersonal == -1) {
                return;
            }
            String toastMsg = getContext().getString(toastResPersonal);
            ToastUtil.showShortToastInThread(getContext(), toastMsg);
        } else {
            String bizName = getDocumentDb().getKb().bizName;
            if (TextUtils.isEmpty(bizName)) {
                String toastMsg = getContext().getString(toastResPersonalGroup, getDocumentDb().getKb().name);
                ToastUtil.showShortToastInThread(getContext(), toastMsg);
            } else {
                String toastMsg = "wizBizLimit/" +
                        getContext().getString(toastResBizGroup, getDocumentDb().getKb().bizName);
                WizEventsCenter.sendSyncStatusMessage(toastMsg);
            }
        }
    }

    /**
     * With nothing modified, it returns before the limit check, so an idle sync shows no quota
     * message; that case and a stop both skip onUploadDocumentsEnd.
     */
    private void uploadDocuments() throws Exception {
        ArrayList<WizObject.WizDocument> modifiedDocuments =
                getDocumentDb().getModifiedDocuments();
        if (modifiedDocuments.isEmpty()) {
            return;
        }
        if (isReachUploadDataLimit()) {
            return;
        }
        markKbInfoDirty();
        for (WizObject.WizDocument modifiedDocument : modifiedDocuments) {
            if (isStop()) {
                return;
            }
            if (fileSizeNotMatch(modifiedDocument)) {
                continue;
            }
            // The attachment count is recomputed from the local database just before each upload.
            modifiedDocument.attachmentCount = getDocumentDb().getDocumentAttachmentCount(modifiedDocument.guid);
            // Listed failures are caught per document so the rest still upload; any other
            // exception escapes and aborts the whole sync.
            try {
                getKsServer().uploadDocument(modifiedDocument);
                WizEventsCenter.sendSyncStatusMessage(R.string.sync_uploading_document, modifiedDocument.title);
                WizDocumentEditStatus.onDocumentUploaded(getKbGuid(), modifiedDocument.guid);
            } catch (WizKSXmlRpcServer.WizAlterModifiedException |
                    WizKSXmlRpcServer.WizLocalNotSaveException e) {
                Logger.printExceptionToFile(e);
            } catch (WizKSXmlRpcServer.WizUploadingException e) {
                // The document is not retried in this pass; the pause only delays the next one.
                SystemClock.sleep(1000); // sleep 1 second
            } catch (IOException e) {
                Logger.printExceptionToFile(e);
                // Code 333 additionally shows a long toast naming the note.
                if (e instanceof ReturnCodeException &&
                        ((ReturnCodeException) e).getCode() == 333) {
                    ToastUtil.showLongToastInThread(getContext(),
                            R.string.toast_no_permission_upload_document, modifiedDocument.title);
                }
            }
        }
        helper.onUploadDocumentsEnd();
    }

    /**
     * Follows uploadDocuments, but attachments whose document is missing locally or still has
     * local changes are left for a later sync.
     */
    private void uploadAttachments() throws Exception {
        ArrayList<WizObject.WizAttachment> modifiedAttachments =
                getDocumentDb().getModifiedAttachments();
        if (modifiedAttachments.isEmpty()) {
            return;
        }
        if (isReachUploadDataLimit()) {
            return;
        }
        markKbInfoDirty();
        for (WizObject.WizAttachment modifiedAttachment : modifiedAttachments) {
            if (isStop()) {
                return;
            }
            if (fileSizeNotMatch(modifiedAttachment)) {
                continue;
            }
            WizObject.WizDocument document = getDocumentDb().getDocumentByGuid(modifiedAttachment.docGuid);
            if (document == null) {
                continue;
            }
            if (document.localChanged != 0) {
                // 笔记在被修改, 所以不上传它的附件
                continue;
            }
            // Code 333 shows a toast and moves on, code 3330 logs a second exception with its own
            // message, and other IOExceptions are only logged.
            try {
                getKsServer().uploadAttachment(modifiedAttachment);
                WizEventsCenter.sendSyncStatusMessage(R.string.sync_uploading_attachment, modifiedAttachment.name);
            } catch (WizKSXmlRpcServer.WizAlterModifiedException e) {
                Logger.printExceptionToFile(e);
            } catch (IOException e) {
                Logger.printExceptionToFile(e);
                if (e instanceof ReturnCodeException &&
                        ((ReturnCodeException) e).getCode() == 333) {
                    ToastUtil.showLongToastInThread(getContext(),
                            R.string.toast_no_permission_upload_attachment, modifiedAttachment.name);
                    continue;
                }
                if (e instanceof ReturnCodeException &&
                        ((ReturnCodeException) e).getCode() == 3330) {
                    Logger.printExceptionToFile(new Exception("note not exist"));
                }
            }
        }
        helper.onUploadAttachmentsEnd();
    }

    /**
     * Pages deletions from the server starting at localVersion + 1, saving each page and its max
     * version before requesting the next.
     */
    private void downloadDeletedGUIDs() throws Exception {
        long localVersion = localKbVersion.deletedVersion;
        long serverVersion = serverKbVersion.deletedVersion;
        if (localVersion >= serverVersion) {
            return;
        }
        WizEventsCenter.sendSyncStatusMessage(R.string.sync_downloading_deleted_guids);
        int thisDownloadCount = LIST_COUNT;
        // Ends on a short page; an empty first page breaks out at once.
        while (thisDownloadCount == LIST_COUNT) {
            if (isStop()) {
                return;
            }
            ArrayList<WizObject.WizDeletedGUID> deletedGUIDs =
                    getKsServer().getDeleteds(localVersion + 1, LIST_COUNT);
            thisDownloadCount = deletedGUIDs.size();
            if (thisDownloadCount == 0) {
                break;
            }
            getDocumentDb().saveServerDeletedGUIDs(deletedGUIDs);

            // Progress is stored after every page, so a stop inside the loop leaves the version at
            // the last saved page, and the next sync resumes from there.
            localVersion = getMaxVersion(deletedGUIDs, localVersion);
            getDocumentDb().setDeletedGUIDsVersion(localVersion);

        }
        // Once the loop finishes, the stored version is set to the server version, even if the
        // last page's maximum was lower.
        getDocumentDb().setDeletedGUIDsVersion(serverVersion);
        helper.onDownloadDeletedGUIDsEnd();
    }

    /**
     * Same paging as downloadDeletedGUIDs, but without status messages or a progress callback.
     */
    private void downloadParams() throws Exception {
        long localVersion = localKbVersion.paramVersion;
        long serverVersion = serverKbVersion.paramVersion;
        if (localVersion >= serverVersion) {
            return;
        }
        int thisDownloadCount = LIST_COUNT;
        while (thisDownloadCount == LIST_COUNT) {
            if (isStop()) {
                return;
            }
            ArrayList<WizObject.WizParam> params =
                    getKsServer().getParamList(localVersion + 1, LIST_COUNT);
            thisDownloadCount = params.size();
            if (thisDownloadCount == 0) {
                break;
            }
            getDocumentDb().saveParams(params);

            localVersion = getMaxVersion(params, localVersion);
            getDocumentDb().setParamVersion(localVersion);

        }
        getDocumentDb().setParamVersion(serverVersion);
    }

    /**
     * Same paging; the first tag name of each page is sent as a status message.
     */
    private void downloadTags() throws Exception {
        long localVersion = localKbVersion.tagVersion;
        long serverVersion = serverKbVersion.tagVersion;
        if (localVersion >= serverVersion) {
            return;
        }
        WizEventsCenter.sendSyncStatusMessage(R.string.sync_downloading_tags);
        int thisDownloadCount = LIST_COUNT;
        while (thisDownloadCount == LIST_COUNT) {
            if (isStop()) {
                return;
            }
            ArrayList<WizObject.WizTag> tags =
                    getKsServer().getTags(localVersion + 1, LIST_COUNT);
            thisDownloadCount = tags.size();
            if (thisDownloadCount == 0) {
                break;
            }
            WizEventsCenter.sendSyncStatusMessage(tags.get(0).name);
            getDocumentDb().saveServerTags(tags);
            localVersion = getMaxVersion(tags, localVersion);
            getDocumentDb().setTagsVersion(localVersion);

        }
        getDocumentDb().setTagsVersion(serverVersion);
        helper.onDownloadTagsEnd();
    }

    /**
     * Same paging; after each page is saved, WizDocumentAbstractCache.removeAbstractsIfEncrypt is
     * called on it.
     */
    private void downloadDocuments() throws Exception {
        long localVersion = localKbVersion.documentVersion;
        long serverVersion = serverKbVersion.documentVersion;
        if (localVersion >= serverVersion) {
            return;
        }
        WizEventsCenter.sendSyncStatusMessage(R.string.sync_downloading_documents);
        int thisDownloadCount = LIST_COUNT;
        while (thisDownloadCount == LIST_COUNT) {
            if (isStop()) {
                return;
            }
            ArrayList<WizObject.WizDocument> documents =
                    getKsServer().getDocuments(localVersion + 1, LIST_COUNT);
            thisDownloadCount = documents.size();
            if (thisDownloadCount == 0) {
                break;
            }

            WizEventsCenter.sendSyncStatusMessage(documents.get(0).title);
            getDocumentDb().saveServerDocuments(documents);
            localVersion = getMaxVersion(documents, localVersion);
            getDocumentDb().setDocumentsVersion(localVersion);
            WizDocumentAbstractCache.removeAbstractsIfEncrypt(documents, getUserId());
        }
        getDocumentDb().setDocumentsVersion(serverVersion);
        helper.onDownloadDocumentsEnd();
    }

    /**
     * Same paging for attachments; in sync() it runs after documents are downloaded and key values
     * are re-saved.
     */
    private void downloadAttachments() throws Exception {
        long localVersion = localKbVersion.attachmentVersion;
        long serverVersion = serverKbVersion.attachmentVersion;
        if (localVersion >= serverVersion) {
            return;
        }
        WizEventsCenter.sendSyncStatusMessage(R.string.sync_downloading_attachments);
        int thisDownloadCount = LIST_COUNT;
        while (thisDownloadCount == LIST_COUNT) {
            if (isStop()) {
                return;
            }
            ArrayList<WizObject.WizAttachment> attachments =
                    getKsServer().getAttachments(localVersion + 1, LIST_COUNT);
            thisDownloadCount = attachments.size();
            if (thisDownloadCount == 0) {
                break;
            }
            WizEventsCenter.sendSyncStatusMessage(attachments.get(0).name);
            getDocumentDb().saveServerAttachments(attachments);
            localVersion = getMaxVersion(attachments, localVersion);
            getDocumentDb().setAttachmentsVersion(localVersion);
        }
        getDocumentDb().setAttachmentsVersion(serverVersion);
        helper.onDownloadAttachmentsEnd();
    }

}
