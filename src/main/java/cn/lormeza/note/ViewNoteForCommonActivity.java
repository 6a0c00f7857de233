/*
 * A note viewer that hides the action bar and drives its actions from a bottom bar of buttons
 * instead. Each button click is mapped to a string resource id, which is used as an action id and
 * passed to the base class's onOptionsItemSelected(int). The share button opens a popup list just
 * above the bottom bar. ShareAdapter fills that list with a short set of share targets plus a
 * "show all" row, which reloads the full set in place. Choosing a target that has a ResolveInfo
 * hands it to onClickShareMenu and closes the popup. supportInvalidateOptionsMenu is reused to
 * refresh the attachments icon.
 */
package cn.lormeza.note;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.lormeza.custom.webview.quickreturn.QuickReturnWithBottomBarWebViewInterface;
import cn.lormeza.note.sdk.ShareNoteHelper;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.util.WizMisc;

import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class ViewNoteForCommonActivity extends ViewNoteBaseActivity implements View.OnClickListener {
	private View mBottomBar;
	private LinearLayout mBottomBarContainer;
	private ListView mShareListMenu;
	private PopupWindow mShareListMenuWindow;

	public static void start(Context ctx, String kbGuid, String documentGuid, ArrayList<String> documentGuids) {
		ViewNoteBaseActivity.start(ctx, kbGuid, documentGuid, documentGuids, ViewNoteForCommonActivity.class);
	}

	public static void start(Context ctx, String kbGuid, String documentGuid) {
		ViewNoteBaseActivity.start(ctx, kbGuid, documentGuid, ViewNoteForCommonActivity.class);
	}

	@Override
	protected void initContentView() {
		setContentView(R.layout.activity_view_note_for_common);
		mBottomBarContainer = (LinearLayout) findViewById(R.id.view_note_bottom_bar_container);
		// Every direct child of the container gets this activity as its click listener, and
		// onClick tells them apart by view id. Children whose id is not matched fall through to
		// the default case.
		for (int i = 0, count = mBottomBarContainer.getChildCount(); i < count; i++) {
			View view = mBottomBarContainer.getChildAt(i);
			view.setOnClickListener(this);
		}

		View view = View.inflate(this, R.layout.popup_window_view_note_share_menu, null);
		// The popup has a fixed width of 262 dp, converted to pixels, and its height wraps the
		// list.
		mShareListMenuWindow = new PopupWindow(view, WizMisc.dip2px(this, 262), ViewGroup.LayoutParams.WRAP_CONTENT);
		mShareListMenuWindow.setFocusable(true);
		// Together with focusable and outside-touchable, a non-null background lets a touch
		// outside the popup or the back key dismiss it.
		mShareListMenuWindow.setBackgroundDrawable(new BitmapDrawable());
		mShareListMenuWindow.setOutsideTouchable(true);
		mShareListMenu = (ListView) view.findViewById(R.id.view_note_share_menu);
		mShareListMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ShareAdapter adapter = (ShareAdapter) parent.getAdapter();
				// The row's view type decides whether it is a share target or the "show all" row.
				int type = adapter.getItemViewType(position);
				switch (type) {
				case ShareAdapter.SHARE_ITEM_ICON_AND_NAME:
					ShareNoteHelper.ShareItem item = (ShareNoteHelper.ShareItem) adapter.getItem(position);
					ResolveInfo info = item.getResolveInfo();
					// Items without a ResolveInfo are forwarded by id, and the popup is left open.
					// Only real share targets dismiss it.
					if (info == null) {
						onOptionsItemSelected(item.getId());
					} else {
						onClickShareMenu(info);
						mShareListMenuWindow.dismiss();
					}

					break;
				case ShareAdapter.SHARE_ITEM_SHOW_ALL:
					// Only the adapter's list is replaced, so the popup stays open and grows to
					// the full list.
					adapter.showAll();
					break;

				default:
					break;
				}
			}
		});
	}

	@Override
	protected void initWebView(QuickReturnWithBottomBarWebViewInterface quickReturnWebView) {
		// Looked up in the layout that initContentView set, and kept for onClick, which uses its
		// height to place the share popup.
		mBottomBar = findViewById(R.id.view_note_bottom_bar);
		quickReturnWebView.setBottomBar(mBottomBar, this);
	}

	@Override
	@TargetApi(11)
	protected void initActionBar() {
		// The bottom bar takes the place of the action bar, so the action bar is hidden.
		getSupportActionBar().hide();
	}

	@Override
	public void onClick(View v) {
		// Each matched button sets a string resource id here as its action id. The share button
		// and unmatched views leave it at 0.
		int resId = 0;
		switch (v.getId()) {
		case R.id.view_note_action_edit_note:
			resId = R.string.action_edit_note;
			break;
		case R.id.view_note_action_view_attachments:
			resId = R.string.action_view_attachments;
			break;
		case R.id.view_note_action_share_view:
			View share = findViewById(R.id.view_note_action_share_view);
			// The popup is placed with bottom-left gravity, so x is measured from the left edge
			// and y from the bottom. For example, a share button at x = 300 px and a bar 120 px
			// high put the popup's left edge at 300 and its bottom 120 px up, right on top of the
			// bar.
			int x = (int) ViewHelper.getX(share);
			mShareListMenuWindow
					.showAtLocation(findViewById(android.R.id.content).getRootView(), Gravity.BOTTOM | Gravity.LEFT, x, mBottomBar.getHeight());
			// A new adapter built with false is set on each open, so a previous "show all" does
			// not carry over to the next time the menu is shown.
			mShareListMenu.setAdapter(new ShareAdapter(this, ShareNoteHelper.getShareMenuListData(this, getCurrentDb(), false)));
			break;
		case R.id.view_note_action_document_info:
			resId = R.string.action_document_info;
			break;
		case R.id.view_note_action_del_document:
			resId = R.string.action_del_document;
			break;
		case R.id.view_note_add_to_destop:
			resId = R.string.add_to_destop;
			break;

		default:
			break;
		}
		// This runs for every click, including share, with whatever resId ended up as.
		onOptionsItemSelected(resId);
	}

	@Override
	public void supportInvalidateOptionsMenu() {
		// Instead of rebuilding a menu, this sets the attachments icon to the drawable
		// WizLocalMisc picks for the current database and document.
		int attachmentResId = WizLocalMisc
				.getAttachmentNumDrawableResIdForNormal(getCurrentDb(), getCurrentDocumentGuid());
		ImageView icon = (ImageView) findViewById(R.id.view_note_action_view_attachments_icon);
		icon.setImageResource(attachmentResId);
	}

	/**
	 * Adapter for the share popup. It holds share targets and, possibly, one ShareShowAllItem row
	 * that swaps in the full list.
	 */
	private class ShareAdapter extends BaseAdapter {
		private List<ShareNoteHelper.ShareItem> mItems;

		private static final int SHARE_ITEM_ICON_AND_NAME = 0;
		private static final int SHARE_ITEM_SHOW_ALL = 1;

		private Context mContext;

		public ShareAdapter(Context ctx, List<ShareNoteHelper.ShareItem> items) {
			mItems = items;
			mContext = ctx;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every id is 0. The click handler works from position and view type, not from the id.
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			// With two view types, ListView only recycles a convertView into a row of the same
			// type, so the ViewHolder read from getTag always matches the layout being filled.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			Object item = getItem(position);
			// Only a ShareShowAllItem counts as the expand row. Any other item is treated as a
			// ShareItem with an icon and a name.
			if (item instanceof ShareNoteHelper.ShareShowAllItem) {
				return SHARE_ITEM_SHOW_ALL;
			}

			return SHARE_ITEM_ICON_AND_NAME;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			switch (type) {
			case SHARE_ITEM_ICON_AND_NAME:
				ViewHolder viewHolder;
				if (convertView == null) {
					convertView = View.inflate(mContext, R.layout.list_item_view_note_share_menu, null);
					viewHolder = new ViewHolder();
					viewHolder.icon = (ImageView) convertView.findViewById(R.id.view_note_share_item_icon);
					viewHolder.name = (TextView) convertView.findViewById(R.id.view_note_share_item_name);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}
				ShareNoteHelper.ShareItem item = (ShareNoteHelper.ShareItem) getItem(position);
				viewHolder.icon.setBackgroundDrawable(item.getIcon(mContext));
				viewHolder.name.setText(item.getName(mContext));
				break;
			case SHARE_ITEM_SHOW_ALL:
				if (convertView == null) {
					convertView = View.inflate(mContext, R.layout.list_item_view_note_share_menu_text_only, null);
					viewHolder = new ViewHolder();
					// Text-only rows fill just the name, so their ViewHolder's icon stays null.
					viewHolder.name = (TextView) convertView.findViewById(R.id.view_note_share_item_show_all);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}
				ShareNoteHelper.ShareShowAllItem showAllItem = (ShareNoteHelper.ShareShowAllItem) getItem(position);
				viewHolder.name.setText(showAllItem.getName());
				break;

			default:
				break;
			}

			return convertView;
		}

		public void showAll() {
			// This replaces the list with the full set (true) rather than appending to it, and
			// notifyDataSetChanged redraws the rows.
			mItems = ShareNoteHelper.getShareMenuListData(mContext, getCurrentDb(), true);
			notifyDataSetChanged();
		}

		private class ViewHolder {
			ImageView icon;
			TextView name;
		}
	}
}
