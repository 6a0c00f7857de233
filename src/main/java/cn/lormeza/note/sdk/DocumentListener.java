/*
 * Callback contract for parts of the note editor. It covers lifecycle forwarding, activity
 * results, saved state, menus, configuration changes and editor events such as word count,
 * selection, undo and redo, image editing, attachments and outlines.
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

/**
 * Implementations are called through DocumentListenerHelper, which looks the methods up by name on
 * each listener.
 */
public interface DocumentListener {

  /**
   * resume
   */
  void onResume();

  /**
   * pause
   */
  void onPause();

  /**
   * destroy
   */
  void onDestroy();

  /**
   * 接受其他activity返回的值
   */
  void onActivityResult(int requestCode, int resultCode, Intent data);

  /**
   * 保存数据，方便还原
   */
  void onSaveInstanceState(Bundle outState);

  /**
   * 还原数据
   */
  void onRestoreInstanceState(Bundle savedInstanceState);

  /**
   * 选中菜单
   */
  void onOptionsItemSelected(MenuItem item);

  /**
   * 准备菜单
   */
  void onCreateOptionsMenu(Menu menu);

  /**
   * 界面显示变化，例如宽窄屏幕转换
   */
  void onConfigurationChanged(Configuration newConfig);

  /**
   * 更换编辑类型
   */
  void onEditTypeChange();

  /**
   * 初始化完成
   */
  void onInitial();

  /**
   * 更新字数
   */
  void updateWordCount(String number);

  /**
   * 检测当前选中了那个东西
   */
  void onSelectionChangePanel(String execType);

  /**
   * 获取标记的信息
   */
  void onSelectionChangeMarker(String type);

  /**
   * 撤销和重复的处理
   */
  void onUndoRedoChange(boolean undo, boolean redo);

  /**
   * 点击某些东西
   */
  void onViewClick(View v);

  /**
   * 编辑图片
   */
  void onEditImage(EditImage.UseImgType useImg, EditImage.ImgSourceType imgSource, String imgPath);

  /**
   * 添加附件快捷方式
   */
  void addAttachmentsShortcuts(Intent attachment);

  /**
   * 预览附件
   */
  void onViewAttachment(WizObject.WizAttachment attachment);

  /**
   * 生成大纲处理
   */
  void onGetOutline(String objString);
}
