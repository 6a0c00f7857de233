/*
 * Static entry points that open screens for account home, messages, title editing, folder or
 * location selection and tag selection. The home and messages launches pick the tablet or phone
 * activity by device type. Folder moves choose between a picker limited to the current knowledge
 * base and one that spans all knowledge bases, based on encryption and edit rights. Each picker is
 * started for a result, so the caller (an Activity or a PreferenceFragment) receives the choice.
 */
package cn.lormeza.note.sdk;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceFragment;

import cn.lormeza.note.AccountHomeActivity;
import cn.lormeza.note.EditTitleActivity;
import cn.lormeza.note.R;
import cn.lormeza.note.SelectAllLocationActivity;
import cn.lormeza.note.SelectFolderActivity;
import cn.lormeza.note.SelectTagActivity;
import cn.lormeza.note.tablet.AccountHomeTabletActivity;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.util.ToastUtil;

public class ActivityHelper {

  /**
   * Tablets get AccountHomeTabletActivity, and every other device gets AccountHomeActivity.
   */
  public static void startAccountHomeActivity(Context context) {
    if (WizLocalDeviceUtil.isTablet(context)) {
      AccountHomeTabletActivity.start(context);
    } else {
      AccountHomeActivity.start(context);
    }
  }

  public static void startMessages(Context context) {
    if (WizLocalDeviceUtil.isTablet(context)) {
      AccountHomeTabletActivity.startMessages(context);
    } else {
      AccountHomeActivity.startMessages(context);
    }
  }

  public static void modifyDocumentName(Activity activity, WizDatabase db, String docGuid,
      String title) {
    // Without edit rights the call does nothing. It shows no toast, unlike modifyDocumentFolder.
    if (db.canEditCurrentDocument(docGuid)) {
      EditTitleActivity.startForResult(activity, title, false, db.getKbGuid());
    }
  }

  /**
   * 调用选择文件夹界面。
   */
  private static void modifyDocumentFolderInSelfKb(Activity activity, String kbGuid, String title) {
    SelectFolderActivity.startForResult(activity, kbGuid, title);
  }

  /**
   * A PreferenceFragment overload, so the folder result is delivered to the fragment rather than
   * to its activity.
   */
  private static void modifyDocumentFolderInSelfKb(PreferenceFragment activity, String kbGuid,
      String title) {
    SelectFolderActivity.startForResult(activity, kbGuid, title);
  }

  /**
   * 调用移动笔记界面。
   */
  private static void modifyDocumentFolderInAllKb(Activity activity, String title, String kbGuid,
      String locations) {
    SelectAllLocationActivity.startForResult(activity, title, kbGuid, locations);
  }

  /**
   * 选择默认文件夹
   */
  public static void modifyDocumentDefaultFolder(PreferenceFragment activity, String kbGuid) {
    modifyDocumentFolderInSelfKb(activity, kbGuid,
        activity.getActivity().getString(R.string.modify_document_folder));
  }

  /**
   * 移动笔记到任意文件夹
   */
  public static void modifyDocumentFolder(Activity activity, WizDatabase db, WizObject.WizDocument document) {

    // A null document means no single note is targeted. The all-location picker then opens with no
    // current location, and only for a personal knowledge base or an editor.
    if (document == null) {
      if (db.isPersonalKb() || db.isEditor()) {
        modifyDocumentFolderInAllKb(activity, activity.getString(R.string.modify_document_folder),
            db.getKbGuid(), null);
      } else {
        ToastUtil.showShortToast(activity, R.string.no_permission_handle_note);
      }
    } else {
      // Encryption on the knowledge base or the note limits the move to folders in the same
      // knowledge base. This is checked before edit rights.
      if (db.getKb().isEncrypt() || document.encrypted) {
        modifyDocumentFolderInSelfKb(activity, db.getKbGuid(),
            activity.getString(R.string.modify_document_folder));
      } else if (db.canEditCurrentDocument(document.guid)) {
        // The note's current location is passed in, so the picker can start from where the note is
        // now.
        String location = db.getDocumentLocation(document.guid);
        modifyDocumentFolderInAllKb(activity, activity.getString(R.string.modify_document_folder),
            db.getKbGuid(), location);
      } else {
        ToastUtil.showShortToast(activity, R.string.no_permission_handle_note);
      }
    }
  }

  public static void modifyPersonalDocumentTag(Activity activity, WizDatabase db, String tagGuid) {
    SelectTagActivity.startForResult(activity, db.getKbGuid(), tagGuid);
  }
}
