/*
 * Base class for the editor's feature parts. Every getter and action is passed on to the
 * EditViewInterface it wraps, and every DocumentListener callback is an empty default for
 * subclasses to override. The constructor registers the new object as a listener through that
 * interface. So constructing a subclass is enough for it to receive document events, even when no
 * reference to it is kept.
 */
package cn.lormeza.note.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import cn.lormeza.custom.WizWebView;
import cn.lormeza.note.WizDocumentActivity;
import cn.lormeza.note.sdk.DocumentListener;
import cn.lormeza.note.sdk.DocumentListenerHelper;
import cn.lormeza.note.sdk.EditViewInterface;
import cn.lormeza.note.sdk.LaunchEditDocumentHelper;
import cn.lormeza.sdk.api.WizObject.WizAttachment;
import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.db.WizDatabase;

import java.io.File;

public class EditBase implements EditViewInterface,DocumentListener {

    /**
     * The host editor that every call is passed to; it is set once in the constructor.
     */
    protected EditViewInterface editViewInterface;

    public EditBase(EditViewInterface editViewInterface){
        this.editViewInterface = editViewInterface;
        // Registration goes through the host stored on the line above, so editViewInterface must
        // be assigned first; a subclass constructor body runs only after this registration.
        this.addListener(this);
    }

    <T extends View> T findViewById(int res){
        // Looks up views in the host activity's layout, so it finds views only after the
        // activity's content is set; the generic return type saves callers a cast.
        return getActivity().findViewById(res);
    }

    @Override
    public WizDocumentActivity getActivity() {
        return editViewInterface.getActivity();
    }

    @Override
    public WizDatabase getDb() {
        return editViewInterface.getDb();
    }

    @Override
    public WizDatabase getPersonalDb() {
        return editViewInterface.getPersonalDb();
    }

    @Override
    public String getUserId_2() {
        return editViewInterface.getUserId_2();
    }

    @Override
    public WizDocument getDocument() {
        return editViewInterface.getDocument();
    }

    @Override
    public WizWebView getWebView() {
        return editViewInterface.getWebView();
    }

    @Override
    public void showLoadingWindow(int resId) {
        editViewInterface.showLoadingWindow(resId);
    }

    @Override
    public void dismissLoadingWindow() {
        editViewInterface.dismissLoadingWindow();
    }

    @Override
    public void setGroupChildOnClickListener(ViewGroup viewGroup, View.OnClickListener onClickListener) {
        editViewInterface.setGroupChildOnClickListener(viewGroup,onClickListener);
    }

    @Override
    public File getEditDir() {
        return editViewInterface.getEditDir();
    }

    @Override
    public File getEditIndexFilesDir() {
        return editViewInterface.getEditIndexFilesDir();
    }

    @Override
    public File getEditIndexHtml() {
        return editViewInterface.getEditIndexHtml();
    }

    @Override
    public File getZiwFile() {
        return editViewInterface.getZiwFile();
    }

    @Override
    public boolean isMarker() {
        return editViewInterface.isMarker();
    }

    @Override
    public boolean isMarkdown() {
        return editViewInterface.isMarkdown();
    }

    @Override
    public void exeJsMethod(String method) {
        editViewInterface.exeJsMethod(method);
    }

    @Override
    public String getKbGuid() {
        return editViewInterface.getKbGuid();
    }

    @Override
    public boolean isView() {
        return editViewInterface.isView();
    }

    @Override
    public boolean isCreate() {
        return editViewInterface.isCreate();
    }

    @Override
    public LaunchEditDocumentHelper.LaunchType getLaunchType() {
        return editViewInterface.getLaunchType();
    }

    /**
     * Synchronized on this object only, so it orders calls made through one EditBase instance but
     * not calls made on the host directly or through other parts.
     */
    @Override
    public synchronized void jsFinalSave(boolean needReload) {
        editViewInterface.jsFinalSave(needReload);
    }

    /**
     * A null activity counts as destroyed, and the activity checks run only after the null test; a
     * finishing activity is treated the same as a destroyed one.
     */
    public boolean isDestroyed(){
        return getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing();
    }

    @Override
    public boolean isInitial() {
        return editViewInterface.isInitial();
    }
    @Override
    public void addListener(DocumentListener listener) {
        editViewInterface.addListener(listener);
    }

    @Override
    public DocumentListenerHelper getListenerHelper() {
        return editViewInterface.getListenerHelper();
    }

    @Override
    public String getDocumentType() {
        return editViewInterface.getDocumentType();
    }

    @Override
    public boolean isClipNote() {
        return editViewInterface.isClipNote();
    }

    @Override
    public void clearAndExit() {
        editViewInterface.clearAndExit();
    }

    /**
     * The lifecycle and editor callbacks below do nothing by default; a subclass overrides only
     * the ones it needs.
     */
    @Override
    public void onResume() {

    }

    @Override
    public void updateWordCount(String words) {

    }

    @Override
    public void addAttachmentsShortcuts(Intent intent) {

    }

    @Override
    public void onEditTypeChange() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu) {

    }

    @Override
    public void onOptionsItemSelected(MenuItem item) {

    }

    @Override
    public void onEditImage(EditImage.UseImgType useImgType, EditImage.ImgSourceType sourceType, String path) {

    }

    @Override
    public void onInitial() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    @Override
    public void onViewClick(View v) {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onGetOutline(String data) {

    }

    @Override
    public void onViewAttachment(WizAttachment attachment) {

    }

    @Override
    public void onSelectionChangePanel(String panelType) {

    }

    @Override
    public void onSelectionChangeMarker(String makerContent) {

    }

    @Override
    public void onUndoRedoChange(boolean undo, boolean redo) {

    }
}
