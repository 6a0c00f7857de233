/*
 * Fans every DocumentListener callback out to the registered listeners. Each public method
 * forwards its arguments to fire with the method name and exact parameter types. fire first drops
 * the event if the editor's activity is destroyed, unless the method is pause, stop or destroy. It
 * then looks up the same-named method on each listener with reflection and invokes it. Listeners
 * are called in the order they were added.
 */
package cn.lormeza.note.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import cn.lormeza.note.ui.EditImage;
import cn.lormeza.sdk.api.WizObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * DocumentListener事件调用帮助类
 */
public class DocumentListenerHelper implements DocumentListener {

  /**
   * Only used to reach the activity for the destroyed check.
   */
  private EditViewInterface editViewInterface;
  /**
   * Duplicates are kept and called once per registration. Null entries are skipped in fire.
   */
  private List<DocumentListener> listeners = new ArrayList<>();

  public DocumentListenerHelper(EditViewInterface editViewInterface) {
    this.editViewInterface = editViewInterface;
  }

  public void addListener(DocumentListener listener) {
    listeners.add(listener);
  }

  /**
   * These method names still fire after the activity is destroyed. Every other event is dropped
   * then.
   */
  private static List<String> IGNORE_DESTROY_METHOD = new ArrayList<String>() {{
    add("onPause");
    add("onStop");
    add("onDestroy");
  }};


  /**
   * Returns true when the destroyed-activity check applies to methodName.
   */
  private boolean checkDestroy(String methodName) {
    return !IGNORE_DESTROY_METHOD.contains(methodName);
  }

  private void fire(String methodName, Class[] paramTypes, Object... args) {
    // The check runs once per event, before any listener is called.
    if (checkDestroy(methodName) && editViewInterface.getActivity().isDestroyed()) return;
    for (DocumentListener listener : listeners) {
      if (listener == null) continue;
      try {
        // getDeclaredMethod searches only the listener's own class. A callback inherited from a
        // superclass is not found, and that listener is skipped through NoSuchMethodException.
        Method method = paramTypes == null ? listener.getClass().getDeclaredMethod(methodName)
            : listener.getClass().getDeclaredMethod(methodName, paramTypes);
        // Needed when the method or its class is not public, for example in a private inner
        // listener. Without it, invoke throws IllegalAccessException and the listener is skipped.
        if (!method.isAccessible()) {
          method.setAccessible(true);
        }
        // If a listener throws, the exception arrives wrapped in InvocationTargetException and is
        // dropped in the empty catch, so the remaining listeners still run.
        method.invoke(listener, args);
      } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
      }
    }
  }

  @Override
  public void onResume() {
    fire("onResume", null);
  }

  @Override
  public void onPause() {
    fire("onPause", null);
  }

  @Override
  public void onDestroy() {
    fire("onDestroy", null);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The types must match the declared signature exactly, using int.class rather than
    // Integer.class. Otherwise the lookup fails for every listener.
    fire("onActivityResult", new Class[]{int.class, int.class, Intent.class}, requestCode,
        resultCode, data);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    fire("onSaveInstanceState", new Class[]{Bundle.class}, outState);
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    // A null bundle, as on a first launch, reaches no listener.
    if (null == savedInstanceState)
      return;
    fire("onRestoreInstanceState", new Class[]{Bundle.class}, savedInstanceState);
  }

  @Override
  public void onOptionsItemSelected(MenuItem item) {
    fire("onOptionsItemSelected", new Class[]{MenuItem.class}, item);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu) {
    fire("onCreateOptionsMenu", new Class[]{Menu.class}, menu);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    fire("onConfigurationChanged", new Class[]{Configuration.class}, newConfig);
  }

  @Override
  public void onEditTypeChange() {
    fire("onEditTypeChange", null);
  }

  @Override
  public void onInitial() {
    fire("onInitial", null);
  }

  @Override
  public void updateWordCount(String jsonStr) {
    fire("updateWordCount", new Class[]{String.class}, jsonStr);
  }

  @Override
  public void onSelectionChangePanel(String type) {
    fire("onSelectionChangePanel", new Class[]{String.class}, type);
  }

  @Override
  public void onSelectionChangeMarker(String type) {
    fire("onSelectionChangeMarker", new Class[]{String.class}, type);
  }

  @Override
  public void onUndoRedoChange(boolean undo, boolean redo) {
    // invoke unboxes the boxed arguments to match the primitive boolean.class parameter types.
    fire("onUndoRedoChange", new Class[]{boolean.class, boolean.class}, undo, redo);
  }

  @Override
  public void onViewClick(View v) {
    fire("onViewClick", new Class[]{View.class}, v);
  }

  @Override
  public void onEditImage(EditImage.UseImgType useImg, EditImage.ImgSourceType imgSource, String imgPath) {
    fire("onEditImage", new Class[]{EditImage.UseImgType.class, EditImage.ImgSourceType.class, String.class}, useImg, imgSource, imgPath);
  }

  @Override
  public void addAttachmentsShortcuts(Intent attachment) {
    fire("addAttachmentsShortcuts", new Class[]{Intent.class}, attachment);
  }

  @Override
  public void onViewAttachment(WizObject.WizAttachment attachment) {
    fire("onViewAttachment", new Class[]{WizObject.WizAttachment.class}, attachment);
  }

  @Override
  public void onGetOutline(String objString) {
    fire("onGetOutline", new Class[]{String.class}, objString);
  }
}
