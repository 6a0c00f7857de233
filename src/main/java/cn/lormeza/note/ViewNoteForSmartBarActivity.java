/*
 * A note viewer for devices with a smart bar, where every action lives in the options menu rather
 * than a bottom bar. Menu items use the same string resource ids as action ids that the bottom-bar
 * variant produces. The first three items are always shown and the rest are collapsed. The share
 * submenu is created empty and filled only when it is selected. The show-all entry refills it with
 * the full list. Every other id is forwarded to the base class's onOptionsItemSelected(int).
 */
package cn.lormeza.note;

import android.annotation.SuppressLint;
import android.content.Context;

import cn.lormeza.custom.webview.quickreturn.QuickReturnWithBottomBarWebViewInterface;
import cn.lormeza.note.sdk.ShareNoteHelper;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.util.SmartBarUtils;

import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;

public class ViewNoteForSmartBarActivity extends ViewNoteBaseActivity {
	public static void start(Context ctx, String kbGuid, String documentGuid, ArrayList<String> documentGuids) {
		ViewNoteBaseActivity.start(ctx, kbGuid, documentGuid, documentGuids, ViewNoteForSmartBarActivity.class);
	}

	public static void start(Context ctx, String kbGuid, String documentGuid) {
		ViewNoteBaseActivity.start(ctx, kbGuid, documentGuid, ViewNoteForSmartBarActivity.class);
	}

	@Override
	protected void initContentView() {
		setContentView(R.layout.activity_view_note_for_smart_bar);
	}

	@SuppressLint("NewApi")
	@Override
	protected void initActionBar() {
		// This works on the framework action bar from getActionBar, which is why the NewApi lint
		// check is suppressed. Setting display options to 0 then clears the title and home parts
		// of the support action bar.
		SmartBarUtils.setActionBarViewCollapsable(getActionBar(), true);
		getSupportActionBar().setDisplayOptions(0);
	}

	@Override
	protected void initWebView(QuickReturnWithBottomBarWebViewInterface webview) {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.string.action_edit_note, 0, R.string.action_edit_note)
				.setIcon(R.drawable.icon_action_edit_note_mx).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// The attachments icon is chosen once, when the menu is built, from the current database
		// and document. It only changes when the menu is created again.
		menu.add(Menu.NONE, R.string.action_view_attachments, 0, R.string.action_view_attachments)
				.setIcon(WizLocalMisc.getAttachmentNumDrawableResIdForMX(getCurrentDb(), getCurrentDocumentGuid()))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Created without entries. Its items are added each time it is selected in
		// onOptionsItemSelected.
		SubMenu subMenu = menu.addSubMenu(Menu.NONE, R.string.action_share_view, 0, R.string.action_share_view).setIcon(
				R.drawable.icon_action_share_note_mx);
		subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.add(Menu.NONE, R.string.action_document_info, 0, R.string.action_document_info)
				.setIcon(R.drawable.icon_action_note_info_mx).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add(Menu.NONE, R.string.action_del_document, 0, R.string.action_del_document)
				.setIcon(R.drawable.icon_action_delete_note_mx).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add(Menu.NONE, R.string.add_to_destop, 0, R.string.add_to_destop)
				.setIcon(R.drawable.icon_action_add_to_destop_mx).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both share cases report the item as handled. Only forwarded ids take their result from
		// the base class.
		boolean ret = true;
		int itemId = item.getItemId();
		switch (itemId) {
		case R.string.action_share_view:
			// Fills the share submenu with the short list (false).
			ShareNoteHelper.addShareMenu(this, getCurrentDb(), item.getSubMenu(), this, false);
			break;
		case R.string.action_show_all:
			// The show-all entry asks for the full list (true).
			ShareNoteHelper.addShareMenu(this, getCurrentDb(), item.getSubMenu(), this, true);
			break;
		default:
			ret = onOptionsItemSelected(itemId);
			break;
		}
		return ret;
	}
}
