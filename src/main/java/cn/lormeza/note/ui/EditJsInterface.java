/*
 * Bridges the editor's JavaScript in a WebView to the Java side of the note editor. Each
 * @JavascriptInterface method can be called from page script. It either answers a question about
 * the current document, user or knowledge base, or passes an event on to the listener helper, the
 * activity or the JsCallback given at construction. Android invokes these methods on a WebView
 * background thread, so methods that touch views go through run(), which moves the work to the UI
 * thread and drops it once the editor is destroyed. Calls back into the page go through
 * exeJsMethod.
 */
package cn.lormeza.note.ui;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import cn.lormeza.note.ImageBrowserActivity;
import cn.lormeza.note.R;
import cn.lormeza.note.SvgEditorActivity;
import cn.lormeza.note.sdk.EditViewInterface;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.api.WizDocumentEditStatus;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.ImageUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.io.File;
import java.util.ArrayList;

public class EditJsInterface extends EditBase {

    /**
     * Stores the callback that receives the page's init, save, marker and exception events.
     */
    public EditJsInterface(JsCallback callback, EditViewInterface i) {
        super(i);
        mJsCallback = callback;
    }

    /**
     * Posts the work to the UI thread; once isDestroyed() is true the runnable is discarded, so
     * script events that arrive after teardown do nothing.
     */
    private void run(Runnable run) {
        if (isDestroyed())
            return;
        getActivity().runOnUiThread(run);
    }

    @JavascriptInterface
    public void onSelectionChange(String style) {
        run(new Runnable() {
            @Override
            public void run() {
                getListenerHelper().onSelectionChangePanel(style);
            }
        });
    }

    @JavascriptInterface
    public void onClickedSvg(String filePath) {
        SvgEditorActivity.startEdit(getActivity(), filePath, getDb().getKbGuid(), getDocument().guid);
    }

    /**
     * Both flags arrive as strings; Boolean.parseBoolean returns true only for "true" in any
     * letter case, so null or any other text counts as false.
     */
    @JavascriptInterface
    public void updateMarkerUndo(String canUndo, String canRedo) {
        final boolean undo = Boolean.parseBoolean(canUndo);
        final boolean redo = Boolean.parseBoolean(canRedo);
        run(new Runnable() {
            @Override
            public void run() {
                getListenerHelper().onUndoRedoChange(undo, redo);
            }
        });
    }

    /**
     * Derives undo and redo availability from the position in the history. With loopLength 3,
     * index 0 gives undo false and redo true, and index 2 gives undo true and redo false;
     * loopLength 0 turns both off whatever the index.
     */
    @JavascriptInterface
    public void updateUndoStatus(int loopLength, int index) {
        final boolean undo = loopLength > 0 && (index > 0);
        final boolean redo = loopLength > 0 && (index < loopLength - 1);
        run(new Runnable() {
            @Override
            public void run() {
                getListenerHelper().onUndoRedoChange(undo, redo);
            }
        });
    }

    private JsCallback mJsCallback;

    @JavascriptInterface
    public void markerInitiated(final String options) {
        run(new Runnable() {
            @Override
            public void run() {
                mJsCallback.onStartMarker(options);
            }
        });
    }

    /**
     * Expects the script message, then "___", then a Base64-encoded Java-side string; without the
     * separator ss[1] throws. The decoded pair goes to logcat and to the log file before the
     * callback is told. This runs on the bridge thread, not through run().
     */
    @JavascriptInterface
    public void onJsException(String data) {
        String[] ss = data.split("___");
        String javaString = new String(Base64.decode(ss[1], Base64.DEFAULT));
        String s = String.format("js: %s\njava: %s", ss[0], javaString);
        Log.e("bug", s);
        Logger.printStringToFile(s);
        mJsCallback.onJsException();
    }

    @JavascriptInterface
    public void afterWizEditorInit() {
        run(new Runnable() {
            @Override
            public void run() {
                mJsCallback.afterWizEditorInit();
            }
        });
    }

    /**
     * Runs on the bridge thread rather than the UI thread, so the callback's doSave must cope with
     * a background caller.
     */
    @JavascriptInterface
    public void doSave(String title, String autoSave, String bidirectional) {
        if (isDestroyed())
            return;
        mJsCallback.doSave(title, autoSave, bidirectional);
    }

    @JavascriptInterface
    public boolean isPersonalDocument() {
        return getDb().isPersonalKb();
    }

    @JavascriptInterface
    public String getUserGuid() {
        // Reads the user from the personal database, even when the open document belongs to
        // another knowledge base.
        return getPersonalDb().getUserInfo().userGuid;
    }

    @JavascriptInterface
    public String getUserAlias() {
        return WizAccountSettings.getUserAlias(getDb().getKbGuid());
    }

    @JavascriptInterface
    public String getUserAvatarFileName(String userGuid) {
        return WizLocalMisc.getUserAvatarPathEnsureExist(getActivity(), getDb().getUserId());
    }

    @JavascriptInterface
    public void setDocumentType(String type) {
        getDocument().type = type;
    }

    @JavascriptInterface
    public void setDocumentModified() {
        getActivity().calcDocumentStateAndUpdate(1);
    }

    /**
     * Offers replace from camera, replace from gallery, or delete for the tapped image. The
     * dialog's row index is mapped back through itemsId, so the array order decides which row does
     * what.
     */
    @JavascriptInterface
    public void onEditorClickImage(final String src) {
        run(new Runnable() {
            @Override
            public void run() {
                final int[] itemsId = new int[]{R.string.update_imgsrc_camera,
                        R.string.update_imgsrc_select_picture,
                        R.string.update_imgsrc_delete};
                WizDialogHelper.OnClickListener clickListener = new WizDialogHelper.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (itemsId[which]) {
                            case R.string.update_imgsrc_camera:
                                getListenerHelper()
                                        .onEditImage(EditImage.UseImgType.Replace, EditImage.ImgSourceType.Camera, src);
                                break;
                            case R.string.update_imgsrc_select_picture:
                                getListenerHelper().onEditImage(EditImage.UseImgType.Replace, EditImage.ImgSourceType.Photo, src);
                                break;
                            case R.string.update_imgsrc_delete:
                                // Delete passes null for both the use type and the image source.
                                getListenerHelper().onEditImage(null, EditImage.ImgSourceType.Delete, null);
                                break;

                        }
                        dialog.cancel();
                    }
                };
                WizDialogHelper.showMultiItemsDialog(getActivity(),
                        R.string.update_imgsrc_editor_image,
                        itemsId, clickListener)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Caret restoration runs whether a row was picked or the dialog
                                // was simply closed, because cancel() above also fires this
                                // dismiss listener.
                                exeJsMethod("WizEditor.restoreCaret();");
                            }
                        });
            }
        });
    }

    @JavascriptInterface
    public void onClickImg(String src, String allSrc) {
        ArrayList<String> dataList = WizMisc.string2ArrayList(allSrc, ',');
        // A scheme is recognised only at the start, but replace() then removes every occurrence of
        // it.
        if (0 == src.indexOf("file://")) {
            src = src.replace("file://", "");
        }
        File file = new File(src);
        if (!(file.exists() && FileUtil.isImageFile(file))) {
            ToastUtil.showShortToast(getActivity(), R.string.prompt_unable_to_view_image);
            return;
        }
        // When smallerThanMinLength with threshold 100 returns true, the tap is ignored without a
        // toast.
        if (ImageUtil.smallerThanMinLength(getActivity(), src, 100))
            return;
        ArrayList<String> imgSrcs = new ArrayList<String>();
        for (String name : dataList) {
            if (TextUtils.isEmpty(name))
                continue;
            name = name.replace("file://", "");
            if (TextUtils.isEmpty(name) || imgSrcs.contains(name))
                continue;
            File imgFile = new File(name);
            if (imgFile.exists() && FileUtil.isImageFile(imgFile)) {
                imgSrcs.add(name);
            }
        }

        ImageBrowserActivity.startActivity(getActivity(), src, imgSrcs);
    }

    @JavascriptInterface
    public void onContentExtractionEnd(String results) {
        if (TextUtils.isEmpty(results)) {
            return;
        }
    }

    /**
     * Editing requires both the document-level check for the signed-in user id and the database's
     * check for this document guid.
     */
    @JavascriptInterface
    public boolean hasPermission() {
        String userId = WizAccountSettings.getUserId(getActivity());
        return getDocument().canEdit(getActivity(), userId) && getDb().canEditCurrentDocument(getDocument().guid);
    }

    /**
     * In a shared knowledge base, any entry in the editing-status list for this document makes the
     * page read-only. Otherwise this client opens the note for editing and registers itself as the
     * editor. This runs on the bridge thread, which is why the thread-posting toast is used.
     */
    @JavascriptInterface
    public void checkDocLock() {
        if (getDb().isPersonalKb() == false) {
            if (WizDocumentEditStatus.checkEditingStatus(getDb().getKbGuid(), getDocument().guid).size() > 0) {
                // 有人编辑,只读
                exeJsMethod("WizReader.todo.onCheckDocLock(true, true);");
                return;
            } else {
                // 可编辑
                exeJsMethod("WizReader.todo.onCheckDocLock(false, false);");
                // 给当前文档加锁
                ToastUtil.showShortToastInThread(getActivity(), R.string.prompt_locking_note);
                WizDocumentEditStatus.startEditingDocument(getActivity(), getDb().getKbGuid(), getDocument().guid);
                return;
            }
        } else {
            // 个人库
            // 可编辑
            exeJsMethod("WizReader.todo.onCheckDocLock(false, false);");
        }
    }

    @JavascriptInterface
    public String getDocHtml() {
        return FileUtil.loadTextFromFile(getEditIndexHtml());
    }

    @JavascriptInterface
    public void setDocHtml(String html, String title) {
        if (isDestroyed())
            return;
        mJsCallback.doSave(html, "false", "true");
    }

    /**
     * Moves the activity on to its next action unless the editor has already been destroyed.
     */
    @JavascriptInterface
    public void onWizTodoReadCheckedClose() {
        if (isDestroyed())
            return;
        getActivity().processNextAction();
    }

    @JavascriptInterface
    public void jsUpdateWordCount(final String wordCount) {
        run(new Runnable() {
            @Override
            public void run() {
                getListenerHelper().updateWordCount(wordCount);
            }
        });
    }

    @JavascriptInterface
    public void onGetOutlineFromJs(final String s) {
        run(new Runnable() {
            @Override
            public void run() {
                getListenerHelper().onGetOutline(s);
            }
        });
    }


    /**
     * Implemented by the editor host. afterWizEditorInit and onStartMarker are delivered on the UI
     * thread; doSave and onJsException arrive on the bridge thread.
     */
    public interface JsCallback {
        void afterWizEditorInit();

        void doSave(String html, String autoSave, String updateEditData);

        void onStartMarker(String options);

        void onJsException();
    }
}
