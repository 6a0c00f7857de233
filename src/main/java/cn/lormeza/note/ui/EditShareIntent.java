/*
 * Imports content shared into the editor from another app. For a Share launch whose intent is not
 * yet consumed, it waits half a second and checks external storage permission. It then tries text,
 * images and attachments in that order inside an async action, stopping at the first kind the
 * intent carries. Images are copied into the edit's index-files directory under unique timestamp
 * names and inserted through one editor JavaScript call; other streams become attachments of the
 * document. Both normal completion and failure dismiss the loading indicator and close
 * ShareListenerActivity.
 */
package cn.lormeza.note.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import cn.lormeza.note.R;
import cn.lormeza.note.ShareListenerActivity;
import cn.lormeza.note.WizApplication;
import cn.lormeza.note.sdk.EditViewInterface;
import cn.lormeza.note.sdk.LaunchEditDocumentHelper;
import cn.lormeza.note.sdk.PermissionUtil;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EditShareIntent
        extends EditBase {
    public EditShareIntent(EditViewInterface editViewInterface) {
        super(editViewInterface);
    }

    @Override
    public void onInitial() {
        LaunchEditDocumentHelper.LaunchType launchType = getLaunchType();
        if (launchType != null &&
                !getActivity().getIntent().getBooleanExtra("consumed", false)) {
            if (launchType == LaunchEditDocumentHelper.LaunchType.Share) {
                // processShare runs half a second later on this thread's looper, while consumed is
                // set at once so that a repeat onInitial with the same intent does not queue it
                // again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        processShare();
                    }
                }, 500);
                getIntent().putExtra("consumed", true);
            }
        }
    }

    public void processShare() {
        // handleShare is given only as a string, so renaming that private method needs this string
        // changed too.
        PermissionUtil.executeWithCheckExternal(getActivity(), this, EditShareIntent.class, "handleShare", null);
    }

    private Intent getIntent() {
        return getActivity().getIntent();
    }

    private void handleShare() {
        // Returns before any loading UI appears when WizLocalMisc judges the intent not to be a
        // share.
        if (WizLocalMisc.notFromShare(getIntent())) return;

        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, Object>() {
            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread<Object, Object> thread, Object o) throws Exception {
                WizLoading.showLoading(getActivity(), R.string.hint_loading);
                // The order sets priority: an intent with EXTRA_TEXT is handled as text even if it
                // also carries a stream. Attachments are tried only when neither text nor an image
                // type matched.
                boolean hasProgress = handleShareText(getIntent());
                if (!hasProgress) {
                    hasProgress = handleShareImg(getIntent());
                }
                if (!hasProgress) {
                    handleShareAttachment(getIntent());
                }
                return null;
            }

            @Override
            public void onEnd(Object o, Object obj) {
                WizLoading.dismissLoading();
                closeShareListenerActivity();
            }

            @Override
            public void onException(Object o, Exception e) {
                // Reached for errors such as the IOException from getNewImgFileWithSrc when a
                // shared path cannot be found; the share screen still closes.
                closeShareListenerActivity();
                WizLoading.dismissLoading();
                Logger.printExceptionToFile(e);
                ToastUtil.showShortToast(getActivity(), R.string.tip_sava_failed);
            }

            private void closeShareListenerActivity() {
                WizApplication.closeActivity(ShareListenerActivity.class.getName());
            }
        });
    }

    private boolean handleShareText(Intent intent) {
        // Any EXTRA_TEXT counts, whatever the action or MIME type.
        CharSequence cs = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (cs != null) {
            String text = cs.toString();
            getActivity().insertText(text);
            return true;
        }
        return false;
    }

    private boolean handleShareImg(Intent intent) throws IOException {
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSharedImage(intent);
                return true;
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)
                && type != null) {
            if (type.startsWith("image/")) {
                handleSharedMultipleImages(intent);
                return true;
            }
        }
        return false;
    }

    private void handleSharedImage(Intent intent) throws IOException {
        Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI is resolved to a local file path, which must exist for the copy below to
        // succeed.
        String srcPath = WizMisc.getFileNameFromUri(getActivity(), imageUri);

        String newImgPath = getNewImgFileWithSrc(srcPath);
        FileUtil.copyFile(new File(srcPath), new File(newImgPath));

        jsInsertImages(WizMisc.asList(new String[]{newImgPath}));
    }

    private String getNewImgFileWithSrc(String src) throws IOException {
        if (TextUtils.isEmpty(src) || !FileUtil.fileExists(src)) {
            throw new IOException("src file not exist");
        }
        File srcFile = new File(src);
        String extName = FileUtil.getFileExtensionByFile(srcFile);
        // The copy goes into index_files under the edit dir, named by the current milliseconds
        // (raised until no file has that name) plus the source extension.
        String dir = FileUtil.pathAddBackslash(getEditIndexFilesDir().getAbsolutePath());
        long stamp = System.currentTimeMillis();
        // Worked case: if <stamp>.jpg already exists, <stamp+1>.jpg is tried next, and so on, so
        // an existing file of that name is not overwritten.
        while (FileUtil.fileExists(dir + stamp + extName)) {
            stamp++;
        }
        return dir + stamp + extName;
    }

    private void handleSharedMultipleImages(Intent intent) throws IOException {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        List<String> srcList = new ArrayList<>();
        // Each image is copied before the next name is chosen, so the next name check sees the
        // previous copy on disk and picks a different stamp.
        for (Uri imageUri : imageUris) {
            String srcPath = WizMisc.getFileNameFromUri(getActivity(), imageUri);
            String newImgPath = getNewImgFileWithSrc(srcPath);
            FileUtil.copyFile(new File(srcPath), new File(newImgPath));
            srcList.add(newImgPath);
        }

        jsInsertImages(srcList);
    }

    private void jsInsertImages(List<String> fileNames) {
        StringBuilder sBuilder = new StringBuilder();
        for (String fileName : fileNames) {
            sBuilder.append("index_files/");
            sBuilder.append(FileUtil.extractFileName(fileName));
            sBuilder.append("*");
        }
        // Drops the trailing separator; for 1.jpg and 2.png the argument becomes
        // index_files/1.jpg*index_files/2.png.
        sBuilder.deleteCharAt(sBuilder.length() - 1);
        String js = "WizEditor.img.insertByPath('" + sBuilder.toString() + "')";
        getActivity().exeJsMethod(js);
    }

    private void handleShareAttachment(Intent intent) throws IOException {
        final List<Uri> uris = new ArrayList<>();

        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            // SEND carries one stream and SEND_MULTIPLE a list; any other action leaves the list
            // empty, and nothing is attached.
            uris.add((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            uris.addAll(intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        }
        if (uris.isEmpty()) return;

        final ArrayList<WizObject.WizAttachment> attaches = new ArrayList<>();

        for (Uri uri : uris) {
            String fileName = WizMisc.getFileNameFromUri(getActivity(), uri);
            File file = new File(fileName);
            // Each file is saved through the activity; an exception on one ends the loop before
            // shortcuts are added for any of them.
            WizObject.WizAttachment attachment = getActivity().saveAttachment(file);
            attaches.add(attachment);
        }

        Intent i = new Intent();
        i.putParcelableArrayListExtra("attaches", attaches);
        // All saved attachments go to the listener together under the attaches extra.
        getListenerHelper().addAttachmentsShortcuts(i);
    }
}
