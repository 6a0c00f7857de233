/*
 * Prepares an attachment for opening on a background action, hands it to another app to view, and
 * later saves back any attachment whose file changed after it was opened. startViewAttachment runs
 * a worker that downloads the attachment's zip if its status calls for it, unzips it into the note
 * folder, and then requires the status to be viewable. The worker's status messages come back
 * through onStatus, which passes progress to the optional listener. A successful run records the
 * file's last-modified time in mAttachmentMap and launches a viewer, and saveModifiedAttachment
 * later compares against those times. onDestroy sets a flag that stops the callbacks from touching
 * the UI.
 */
package cn.lormeza.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.lormeza.note.ui.WizWindow;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizAsyncAction.WizAction;
import cn.lormeza.sdk.api.WizAsyncAction.WizAsyncActionThread;
import cn.lormeza.sdk.api.WizAsyncAction.WizAsyncThread;
import cn.lormeza.sdk.api.WizKSXmlRpcServer;
import cn.lormeza.sdk.api.WizKSXmlRpcServer.WizDownloadDataEvents;
import cn.lormeza.sdk.api.WizObject.WizAttachment;
import cn.lormeza.sdk.api.WizObject.WizDataStatus;
import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.api.WizObject.WizKb;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import redstone.xmlrpc.XmlRpcException;
import redstone.xmlrpc.XmlRpcFault;

public class ViewAttachmentUtil
{
    private WizDatabase mDatabase;
    private Activity mContext;
    /**
     * Set only by onDestroy. Every callback of the action checks it first, and the worker checks
     * it once after downloading, so no UI or viewer work happens after the owner is gone.
     */
    private boolean mDestroyed = false;
    private OnStatusListener mOnStatusListener;
    /**
     * Maps each opened attachment to its file's last-modified time at first open. This is the
     * baseline that saveModifiedAttachment compares against.
     */
    public HashMap<WizAttachment, Long> mAttachmentMap = new HashMap<WizAttachment, Long>();

    public void onDestroy()
    {
        mDestroyed = true;
    }

    public ViewAttachmentUtil(Activity ctx, String userId, String kbGuid)
    {
        mContext = ctx;
        // The database for this user and knowledge base. Download bookkeeping and saving of
        // modified attachments go through it.
        mDatabase = WizDatabase.getDb(ctx, userId, kbGuid);
    }

    public void startViewAttachment(final WizAttachment att)
    {
        // A null attachment is ignored with no message.
        if (att != null)
        {
            // The user id comes from the account settings rather than from the userId given to the
            // constructor, and it is used for status, paths and login.
            final String userId = WizAccountSettings.getUserId(mContext);
            WizAsyncAction.startAsyncAction(null, new WizAction()
            {
                // Codes sent as arg1 of sendStatusMessage and dispatched in onStatus; for
                // STATUS_SET_PROGRESS, arg2 carries the percent.
                final int STATUS_SHOW_PROGRESS = 1;
                final int STATUS_HIDE_PROGRESS = 2;
                final int STATUS_SET_PROGRESS = 3;
                final int STATUS_SET_STATUS_TEXT = 4;

                @Override
                public Object work(WizAsyncActionThread thread, Object actionData) throws Exception
                {
                    // Shown before any work and hidden in the finally block, so the indicator is
                    // removed whether the work returns or throws.
                    thread.sendStatusMessage(null, STATUS_SHOW_PROGRESS, 0, null);
                    try
                    {
                        // The status is queried again before each stage instead of once, so a
                        // change made by one stage is seen by the next check in the same pass.
                        if (WizDataStatus.DOWNLOADDATA == att.getAttachmentStatus(mContext, userId))
                        {
                            thread.sendStatusMessage(mContext.getString(R.string.downloading_attachment), STATUS_SET_STATUS_TEXT, 0, null);
                            downloadData(mDatabase, thread);
                        }
                        // Stops before unzipping if the owner was destroyed during the download.
                        // onEnd also returns early in that case.
                        if (mDestroyed)
                            return false;
                        if (WizDataStatus.UNZIPDATA == att.getAttachmentStatus(mContext, userId))
                        {
                            String zipFile = att.getZipFileName(mContext, userId);
                            String notePath = WizDocument.getNotePath(mContext, att.docGuid, true);
                            // Extracts the entry for the attachment's name from the zip into the
                            // note's folder. A failure becomes an exception naming the zip file,
                            // which onException shows.
                            boolean success = ZipUtil.unZipData(zipFile, notePath, att.name);
                            if (!success)
                            {
                                throw new Exception(mContext.getString(R.string.prompt_cannot_unzip_file, zipFile));
                            }
                        }
                        if (WizDataStatus.VIEWDATA == att.getAttachmentStatus(mContext, userId))
                        {
                            return true;
                        }
                        // Reached when the status is still not VIEWDATA after both stages, and
                        // reported as a file that cannot be found.
                        throw new Exception(mContext.getString(R.string.prompt_cannot_find_file, att.name));
                    } finally
                    {
                        thread.sendStatusMessage(null, STATUS_HIDE_PROGRESS, 0, null);
                    }
                }

                @Override
                public void onBegin(Object actionData)
                {
                    if (mDestroyed)
                        return;
                }

                @Override
                public void onEnd(Object actionData, Object ret)
                {
                    if (mDestroyed)
                        return;
                    // The worker's result is true only when the attachment reached the viewable
                    // state.
                    Boolean b = (Boolean) ret;
                    if (b)
                    {
                        try
                        {
                            String attFilePath = att.getAttachmentFileName(mContext);
                            File file = new File(attFilePath);
                            // Only the first open records a time, so reopening an edited file does
                            // not move the baseline and hide the edit from saveModifiedAttachment.
                            if (!mAttachmentMap.containsKey(att))
                            {
                                mAttachmentMap.put(att, file.lastModified());
                            }
                            viewFile(mContext, file);
                        } catch (Exception e)
                        {
                            // Failures while locating or opening the file are shown the same way
                            // as worker errors.
                            onException(actionData, e);
                        }
                    }
                }

                @Override
                public void onException(Object actionData, Exception e)
                {
                    if (mDestroyed)
                        return;
                    WizWindow.showMessage(mContext, e.getMessage());
                }

                @Override
                public void onStatus(Object actionData, String status, int arg1, int arg2, Object obj)
                {
                    if (mDestroyed)
                        return;
                    // arg1 picks the action; status text is only meaningful for
                    // STATUS_SET_STATUS_TEXT.
                    if (STATUS_SHOW_PROGRESS == arg1)
                    {
                        showProgress(att);
                    } else if (STATUS_HIDE_PROGRESS == arg1)
                    {
                        hideProgress(att);
                    } else if (STATUS_SET_PROGRESS == arg1)
                    {
                        setProgress(att, arg2);
                    } else if (STATUS_SET_STATUS_TEXT == arg1)
                    {
                        showStatusText(status);
                    }
                }

                private void showProgress(WizAttachment att)
                {
                    if (mOnStatusListener != null)
                    {
                        mOnStatusListener.showProgress(att);
                    }
                }

                private void hideProgress(WizAttachment att)
                {
                    if (mOnStatusListener != null)
                    {
                        mOnStatusListener.hideProgress(att);
                    }
                }

                private void setProgress(WizAttachment att, int progress)
                {
                    if (mOnStatusListener != null)
                    {
                        mOnStatusListener.setProgress(att, progress);
                    }
                }

                // Status text goes straight to a message, not to the listener.
                private void showStatusText(String text)
                {
                    WizWindow.showMessage(mContext, text);
                }

                // Gets a token with the stored password, opens a client on the knowledge base's
                // database URL and downloads into the attachment's zip file. The database hooks
                // wrap the download, and onAttachmentDownloaded runs only if the download does not
                // throw.
                private void downloadData(WizDatabase db, final WizAsyncThread thread) throws XmlRpcException, XmlRpcFault, IOException, Exception
                {
                    String password = WizAccountSettings.getAccountPasswordByUserId(mContext, userId);
                    String token = WizASXmlRpcServer.getToken(mContext, userId, password);
                    WizKb kb = mDatabase.getKb();
                    WizKSXmlRpcServer ks = new WizKSXmlRpcServer(mContext, kb.kbDatabaseUrl, userId, token, kb.kbGuid);
                    db.onBeforeDownloadAttachment(att);
                    File destFile = att.getZipFile(mContext, userId);
                    ks.downloadAttachment(att.guid, destFile, new WizDownloadDataEvents()
                    {
                        @Override
                        public void onProgress(int percent)
                        {
                            // Runs on the worker. The percent travels as arg2 and reaches the
                            // listener through onStatus.
                            thread.sendStatusMessage(null, STATUS_SET_PROGRESS, percent, null);
                        }

                        @Override
                        public void onDataSize(long objSize, long partSize)
                        {
                        }
                    });
                    db.onAttachmentDownloaded(att);
                }
            });
        }
    }

    /**
     * The listener is optional; without one, the progress callbacks do nothing.
     */
    public void setOnStatusListener(OnStatusListener listener)
    {
        mOnStatusListener = listener;
    }

    /**
     * Receives progress events keyed by attachment. Status text is not routed here.
     */
    public static interface OnStatusListener
    {
        void showProgress(WizAttachment att);

        void hideProgress(WizAttachment att);

        void setProgress(WizAttachment att, int progress);
    }

    private void viewFile(Activity ctx, File info)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String filePath = info.getAbsolutePath();
        Uri uri = Uri.parse("file://" + filePath);
        try
        {
            String type = FileUtil.getFileMIMEType(info);
            if (!TextUtils.isEmpty(type))
            {
                intent.setDataAndType(uri, type);
                ctx.startActivity(intent);
            } else
            {
                FileUtil.FileType attachmentType = FileUtil.getFileTypeByFilePath(filePath);
                if (FileUtil.FileType.AUDIO == attachmentType)
                {
                    playAudio(ctx, info);
                } else
                {
                    // Sends an unsupported type into the catch, so it shares the open-error
                    // message.
                    throw new Exception();
                }
            }
        } catch (Exception e)
        {
            WizWindow.showMessage(ctx, R.string.att_open_errormessage);
        }
    }

    /**
     * 播放音频
     *
     * @param f
     */
    private void playAudio(Activity ctx, File f)
    {
        // Views the file with the type string "audio" in a new task.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(f), "audio");
        ctx.startActivity(intent);
    }

    /**
     * 保存所有修改过的附件
     */
    public void saveModifiedAttachment()
    {
        // Each recorded attachment is checked on its own; an exception for one is ignored so the
        // rest are still saved.
        Set<WizAttachment> attachments = mAttachmentMap.keySet();
        for (WizAttachment attachment : attachments)
        {
            try
            {
                String filePath = attachment.getAttachmentFileName(mContext);
                if (isModified(filePath, mAttachmentMap.get(attachment)))
                {
                    // Marks the attachment as locally changed before saving the file into the
                    // database.
                    attachment.localChanged = 1;
                    mDatabase.saveAttachment(attachment, filePath);
                }
            } catch (Exception e)
            {
            }
        }
    }

    /**
     * A missing file counts as modified. Otherwise the file is modified only if it is strictly
     * newer: a recorded time of 1000 and a current one of 1500 gives true, while 1000 and 1000
     * gives false.
     */
    private boolean isModified(String filePath, long oldFileLastModified)
    {
        File infoFile = new File(filePath);
        if (!FileUtil.fileExists(infoFile))
            return true;
        else
        {
            return infoFile.lastModified() > oldFileLastModified;
        }
    }
}
