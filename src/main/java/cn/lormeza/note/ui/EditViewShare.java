/*
 * Handles a note viewer's share button. It shows a share sheet and sends the chosen item to a
 * link-sharing screen, an email screen, a group picker or an export routine. The image export
 * renders the whole web view into a JPEG on a worker thread, and the PDF export prints it to a
 * file. Both then register the file with the media scanner and offer it through the system
 * chooser. Copying to a group is a two-step flow: the picker's result comes back through
 * onActivityResult, and share2WizGroup then clones the note and its attachments into the chosen
 * group's database.
 */
package cn.lormeza.note.ui;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;

import cn.lormeza.custom.WizWebView;
import cn.lormeza.note.R;
import cn.lormeza.note.SelectGroupLocationActivity;
import cn.lormeza.note.ShareLinkForCopyActivity;
import cn.lormeza.note.ShareLinkGroupCopyActivity;
import cn.lormeza.note.ShareLinkToMomentsActivity;
import cn.lormeza.note.ShareLinkToOtherAppActivity;
import cn.lormeza.note.ShareLinkToWeChatActivity;
import cn.lormeza.note.ShareLinkToWeiboActivity;
import cn.lormeza.note.ShareNoteByEmailActivity;
import cn.lormeza.note.sdk.EditViewInterface;
import cn.lormeza.note.sdk.PermissionUtil;
import cn.lormeza.note.sdk.ShareNoteHelper;
import cn.lormeza.note.sdk.ShareUtil;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject.WizAttachment;
import cn.lormeza.sdk.api.WizObject.WizDataStatus;
import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.api.WizStorageManager;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizUserPreferences;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Acts as the listener for both the app's share sheet and the system share sheet, so every pick
 * from either one comes back to onShareItemClick.
 */
public class EditViewShare extends EditBase implements ShareUtil.ShareItemClickListener {

    // bitmap configs tried in turn when capturing the web view runs out of memory
    private List<Bitmap.Config> configs = new ArrayList<Bitmap.Config>() {{
        add(Bitmap.Config.ARGB_8888);
        add(Bitmap.Config.ARGB_4444);
        add(Bitmap.Config.RGB_565);
    }};

    EditViewShare(EditViewInterface activity) {
        super(activity);
    }

    @Override
    public void onViewClick(View v) {
        // Clicks on any other view are ignored.
        if (v.getId() == R.id.view_note_action_share) {
            ShareUtil.showShareDocumentSheet(getDb(), getActivity(), this);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker's result intent carries the chosen group and folder, which share2WizGroup
        // reads on its worker thread.
        if (requestCode == SelectGroupLocationActivity.ACTIVITY_ID) {
            share2WizGroup(data);
        }
    }

    @Override
    public void onShareItemClick(int titleId, ResolveInfo resolveInfo) {
        // Every item, including the one that opens the system sheet, must pass this check before
        // anything happens.
        if (!ShareNoteHelper.checkCanShare(getActivity(), getDb(), getDocument(), titleId)) {
            return;
        }
        String kbGuid = getDb().getKbGuid();
        switch (titleId) {
            // Opens the system sheet with this object as its listener, so an app picked there
            // comes back through this method and takes the default branch.
            case R.string.more:
                ShareUtil.showSystemShareDocumentSheet(getDb(), getActivity(), this);
                break;
            case R.string.action_share_to_wiz_group:
                // The group picker reports back through onActivityResult, which matches it by
                // ACTIVITY_ID.
                SelectGroupLocationActivity.startForResult(getActivity(), R.string.action_share_to_wiz_group);
                break;
            case R.string.action_share_to_moments:
                ShareLinkToMomentsActivity.start(getActivity(), kbGuid, getDocument());
                break;
            case R.string.action_share_to_wechat:
                ShareLinkToWeChatActivity.start(getActivity(), kbGuid, getDocument());
                break;
            case R.string.action_share_to_weibo:
                ShareLinkToWeiboActivity.start(getActivity(), kbGuid, getDocument());
                break;
            case R.string.action_share_copy_link:
                // A personal knowledge base and a group base use different copy-link screens.
                if (getDb().isPersonalKb())
                    ShareLinkForCopyActivity.start(getActivity(), kbGuid, getDocument());
                else
                    ShareLinkGroupCopyActivity.start(getActivity(), kbGuid, getDocument());
                break;
            case R.string.action_share_copy_inner_link:
                ShareNoteHelper.copyDocumentInnerLink(getDocument(), getDb(),
                        getActivity());
                break;
            case R.string.email:
                ShareNoteByEmailActivity.startActivityForResult(getActivity(), getDb().getKbGuid(), getDocument().guid);
                break;
            case R.string.pdf:
                // The export methods are named here by string, so exportPDF and exportImage must
                // keep exactly these names.
                PermissionUtil.executeWithCheckExternal(getActivity(), this, getClass(), "exportPDF", null);
                break;
            case R.string.image:
                PermissionUtil.executeWithCheckExternal(getActivity(), this, getClass(), "exportImage", null);
                break;
            case R.string.opml:
                break;
            // Any title id not listed above is treated as an app chosen from the system sheet. Its
            // ResolveInfo is stored under the user id before the link is shared to that app.
            default:
                WizUserPreferences.addAccountShareLinkAppActivityInfoName(getActivity(), getDb().getUserId(), resolveInfo);
                ShareLinkToOtherAppActivity.start(getActivity(), kbGuid, getDocument(), resolveInfo);
                break;
        }
    }

    public void exportImage() {
        // The loading window stays up until onEnd or onException dismisses it.
        WizLoading.showLoading(getActivity(), R.string.hint_loading);
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, String>() {

            @Override
            public String work(WizAsyncAction.WizAsyncActionThread<Object, String> wizAsyncAction, Object o) throws Exception {
                // Runs off the main thread and returns the absolute path of the saved JPEG.
                return webView2File();
            }

            @Override
            public void onEnd(Object o, String s) {
                // The user sees where the image was saved, and then the same path is offered for
                // sharing.
                ToastUtil.showLongToast(getActivity(),
                        getActivity().getString(R.string.select_location_title_save_to) + s);
                dismissLoadingWindow();
                EditViewShare.this.share(new File(s));
            }

            @Override
            public void onException(Object o, Exception e) {
                dismissLoadingWindow();
                // Failures are only logged, and the user gets no toast.
                Logger.printExceptionToFile(e);
            }
        });
    }

    private String webView2File() throws Exception {
        File fileDir = WizStorageManager.getExternalPictureDir();
        String fileName = getFileNameFromTitle(".jpg");
        File file = new File(fileDir, fileName);
        // Level 0 starts with ARGB_8888, the first entry of configs.
        Bitmap bitmap = captureWebView(getWebView(), 0);
        // A scale of 1 saves the capture at full size on the first attempt.
        boolean saveResult = bitmap2File(bitmap, file, 1f);
        // The bitmap is recycled whatever the result, since only the file is used afterwards.
        bitmap.recycle();
        // Turning a failed save into an exception routes it to onException instead of onEnd.
        if (!saveResult) throw new Exception("save bitmap to file error");
        return file.getAbsolutePath();
    }

    private boolean bitmap2File(Bitmap bitmap, File file, float percent) throws IOException {
        // Scaling happens only on retries, when percent is not 1.
        if (percent != 1f) {
            bitmap = scaleBitmap(bitmap, percent);
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // The JPEG quality of 80 is fixed. Only the dimensions shrink on a retry.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos)) {
                return true;
            }
            // When compress returns false, the call retries at 90 percent of the current size, for
            // example 1080x20000 becomes 972x18000. The retry opens a new stream on the same file,
            // so the partial output is overwritten.
            System.gc();
            return bitmap2File(bitmap, file, 0.9f);
        } finally {
            // closeQuietly also copes with fos still being null when the stream could not be
            // opened.
            IOUtils.closeQuietly(fos);
        }
    }

    private Bitmap scaleBitmap(Bitmap bm, float percent) {
        try {
            // The new size is always taken from the bitmap passed in, so percent is relative to
            // that bitmap.
            int width = bm.getWidth();
            int height = bm.getHeight();
            // CREATE A MATRIX FOR THE MANIPULATION
            Matrix matrix = new Matrix();
            // RESIZE THE BIT MAP
            matrix.preScale(percent, percent);
            // "RECREATE" THE NEW BITMAP
            return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        } catch (OutOfMemoryError e) {
            // Each OutOfMemoryError retries with 0.1 less, so 0.9 becomes 0.8, then 0.7.
            System.gc();
            return scaleBitmap(bm, percent - 0.1f);
        }
    }

    /**
     * Renders the whole web view, not just the visible part, into one bitmap. On OutOfMemoryError
     * it retries with the next entry of configs, which uses fewer bytes per pixel. For example, a
     * 1080x20000 page is 86.4 MB at ARGB_8888 and 43.2 MB at ARGB_4444 or RGB_565.
     */
    private Bitmap captureWebView(WizWebView view, int level) throws Exception {
        // With three configs, level 3 is the first level that throws instead of trying another
        // config.
        if (level > (configs.size() - 1)) {
            throw new OutOfMemoryError();
        }
        try {
            Bitmap screenshot;
            // An UNSPECIFIED spec of 0 lets the view report its full content size rather than the
            // size shown on screen.
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(spec, spec);
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();
            // A view that measures 0 in either direction gets an exception here instead of a
            // zero-sized bitmap.
            if (width > 0 && height > 0) {
                screenshot = Bitmap.createBitmap(width, height, configs.get(level));
            } else throw new Exception("with or height less than 0");
            Canvas canvas = new Canvas(screenshot);
            canvas.drawBitmap(screenshot, 0, 0, new Paint());
            // view.draw paints the whole measured content into the bitmap through the canvas.
            view.draw(canvas);
            return screenshot;
        } catch (OutOfMemoryError e) {
            System.gc();
            // The next level uses the next config in the list, which takes fewer bytes per pixel.
            return captureWebView(view, level + 1);
        }
    }

    private void share2WizGroup(final Intent data) {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, Object>() {
            @Override
            public void onBegin(Object object) {
                // onBegin shows the loading window before work starts. Both onEnd and onException
                // close it.
                WizLoading.showLoading(getActivity(), R.string.preparing);
            }

            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread<Object, Object> wizAsyncAction, Object o) throws Exception {
                // The group's knowledge base id and the folder location both come from the
                // picker's result.
                String kbGuid = SelectGroupLocationActivity.getKbGuidFromIntent(data);
                String location = SelectGroupLocationActivity.getLocationFromIntent(data);
                // The target database is opened for the chosen group, while getDb() stays the
                // source of the note.
                WizDatabase db = WizDatabase.getDb(getActivity(), getUserId_2(), kbGuid);
                // The target must be a group, and the user must be its author. Either failure goes
                // to onException, so the user sees only the generic failure toast.
                if (db.isPersonalKb()) {
                    throw new Exception("personal");
                }
                if (!db.getKb().isAuthor()) {
                    throw new Exception("permission");
                }
                String userId = WizAccountSettings.getUserId(getActivity());
                ArrayList<WizAttachment> attachments = getDb().getDocumentAttachments(getDocument().guid);
                // Attachments whose data is not local yet are downloaded first so their files can
                // be copied. A failed download is logged and stops the copy before anything is saved.
                for (WizAttachment attachment : attachments) {
                    if (attachment.getAttachmentStatus(getActivity(), userId) == WizDataStatus.DOWNLOADDATA) {
                        try {
                            WizLocalMisc.downloadAttachmentData(getActivity(), getDb(), attachment);
                        } catch (Exception e) {
                            Logger.printExceptionToFile(e);
                            throw e;
                        }
                    }
                }
                // The open note is cloned, so it keeps its own guid. The copy gets a fresh guid,
                // the chosen location and a local-change mark.
                WizDocument document = getDocument().clone();
                document.tagGUIDs = location;
                document.guid = WizMisc.genGUID();
                document.localChanged = 1;
                // The target file path is computed after the guid changes, and the source path is
                // read from the unchanged original.
                File desZiwFile = document.getZiwFile(getActivity(), userId);
                File srcZiwFile = getDocument().getZiwFile(getActivity(), userId);
                // The note body file is copied before its record is saved to the group database.
                FileUtils.copyFile(srcZiwFile, desZiwFile);
                db.saveLocalDocument(document, true);
                for (WizAttachment attachment : attachments) {
                    // The source path is read before the guid and docGuid change, and the target
                    // path after. This moves each attachment file from the original's location to
                    // the new one's.
                    File attachmentFile = attachment.getZiwFile(getActivity(), userId);
                    attachment.guid = WizMisc.genGUID();
                    attachment.docGuid = document.guid;
                    attachment.localChanged = 1;
                    FileUtils.copyFile(attachmentFile, attachment.getZiwFile(getActivity(), userId));
                    db.saveAttachment(attachment, true);
                }
                return null;
            }

            @Override
            public void onEnd(Object object, Object o) {
                // Once the screen is destroyed, no loading window or toast is touched.
                if (isDestroyed())
                    return;
                WizLoading.dismissLoading();
                ToastUtil.showShortToast(getActivity(), R.string.prompt_success_to_share);
            }

            @Override
            public void onException(Object object, Exception e) {
                if (isDestroyed())
                    return;
                Logger.printExceptionToFile(e);
                WizLoading.dismissLoading();
                ToastUtil.showShortToast(getActivity(), R.string.prompt_fail_to_share);
            }
        });
    }

    private String getFileNameFromTitle(String ext) {
        // Strips path separators, wildcard characters and some full-width punctuation. For
        // example, "Plan: A/B test 2" becomes "Plan AB test 2", and the next line removes its
        // whitespace to give "PlanABtest2".
        String reg = "[\\\\/:*?、“”？@&$￥\"<>|]";
        String fileName = getDocument().title;
        fileName = fileName.replaceAll(reg, "");
        fileName = fileName.replaceAll("\\s+", "");
        int maxLength = 16;
        // Keeps at most 16 characters before the extension is added, so "PlanABtest2" becomes
        // "PlanABtest2.pdf".
        fileName = fileName.substring(0, Math.min(fileName.length(), maxLength)) + ext;
        return fileName;
    }

    public void exportPDF() {
        WizLoading.showLoading(getActivity(), R.string.hint_loading);
        // The PDF goes to the external document directory. The print job reports back through the
        // callback, so no worker thread is started here.
        File fileDir = WizStorageManager.getExternalDocumentDir();
        String fileName = getFileNameFromTitle(".pdf");

        com.webviewtopdf.PdfView.createWebPrintJob(getActivity(), getWebView(), fileDir, fileName,
                new com.webviewtopdf.PdfView.Callback() {
                    @Override
                    public void success(String path) {
                        ToastUtil.showLongToast(getActivity(),
                                getActivity().getString(R.string.select_location_title_save_to) + path);
                        WizLoading.dismissLoading();
                        EditViewShare.this.share(new File(path));
                    }

                    @Override
                    public void failure() {
                        // On failure the loading window is closed and nothing else happens.
                        WizLoading.dismissLoading();
                    }
                });
    }

    private void share(File file) {
        // The dot is removed so the MIME lookup gets a bare extension, for example "jpg" gives
        // "image/jpeg".
        String ext = FileUtil.extractFileExt(file.getAbsolutePath()).replaceAll("\\.", "");
        final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // Scanning registers the file with the media store. The callback then receives a content
        // Uri, which is what the send intent carries.
        MediaScannerConnection.scanFile(getActivity(), new String[]{file.getAbsolutePath()}, new String[]{type},
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.setType(type);
                        // The chooser is titled with the app name and lists every app that accepts
                        // this MIME type.
                        getActivity().startActivity(Intent.createChooser(intent, getActivity().getString(R.string.app_name)));
                    }
                });
    }
}
