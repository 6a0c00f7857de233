/*
 * Describes what an editor host exposes to its helpers and listeners: the database and knowledge
 * base, the document and its working files, the launch mode and edit-type flags, loading dialogs,
 * JavaScript calls and saving, the hosting activity and its web view, and listener registration.
 */
package cn.lormeza.note.sdk;

import android.view.View;
import android.view.ViewGroup;

import cn.lormeza.custom.WizWebView;
import cn.lormeza.note.WizDocumentActivity;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;

import java.io.File;

/**
 * getListenerHelper returns the DocumentListenerHelper whose fire checks getActivity for a
 * destroyed activity.
 */
public interface EditViewInterface {

    void addListener(DocumentListener listener);

    String getUserId_2();

    File getEditDir();

    WizDatabase getDb();

    LaunchEditDocumentHelper.LaunchType getLaunchType();

    boolean isInitial();

    boolean isView();

    WizDatabase getPersonalDb();

    String getKbGuid();

    File getEditIndexFilesDir();

    void showLoadingWindow(int resId);

    DocumentListenerHelper getListenerHelper();

    boolean isCreate();

    File getEditIndexHtml();

    void dismissLoadingWindow();

    void exeJsMethod(String string);

    File getZiwFile();

    WizObject.WizDocument getDocument();

    void jsFinalSave(boolean saveHtml);

    void setGroupChildOnClickListener(ViewGroup vp, View.OnClickListener listener);

    void clearAndExit();

    boolean isClipNote();

    boolean isMarkdown();

    boolean isMarker();

    String getDocumentType();

    WizDocumentActivity getActivity();

    WizWebView getWebView();
}
