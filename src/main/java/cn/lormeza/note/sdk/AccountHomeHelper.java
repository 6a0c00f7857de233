package cn.lormeza.note.sdk;

import androidx.appcompat.widget.Toolbar;

import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;

import com.google.ui.widget.SlidingTabLayout;

import java.util.List;

/**
 * Gives account-home pieces access to the current user, the knowledge base guid and the personal
 * database, the group lists, the toolbar and tab strip, plus actions to switch the content
 * fragment, log out and show the messages dialog.
 */
public interface AccountHomeHelper {

  String getUserId_2();

  String getUnreadMessagesCount();

  void switchContentFragment();

  void logoutCurrentAccount(String userId_1);

  String getKbGuid();

  WizDatabase getPersonalDb();

  List<WizObject.WizKb> getAllGroups();

  List<WizObject.WizKb> getBizGroups();

  Toolbar getToolbar();

  SlidingTabLayout getSlidingTabLayout();

  void showSwitch2MessagesDialogIfNeed();
}
