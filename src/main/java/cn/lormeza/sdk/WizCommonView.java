/*
 * Static helpers that build, refresh and patch the rows of note lists and of folder and tag trees
 * in Android list views. A note list is driven by four adapter helpers passed in a fixed order:
 * modified time, created time, title, last viewed time. The stored or chosen sort type picks which
 * helper a WizListAdapter uses. Each helper loads documents, can insert category header rows, and
 * draws each row through getListNotesView, getGroupListNotesView or getNormalNoteCategory. Tree
 * helpers choose icons, layouts and backgrounds and pass them to getTreeItemView or
 * getTreeItemView2, which reuse rows through a TreeViewHolder kept in the view tag. The update
 * methods find on-screen rows by the holder's objectGuid and change them in place.
 */
package cn.lormeza.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.lormeza.custom.listview.PullToRefreshListView;
import cn.lormeza.custom.menu.PullDownMenuIndicateByItemPressed;
import cn.lormeza.note.ui.WizPullToRefreshWithSortHeaderListView;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizAsyncAction.WizAsyncActionThread;
import cn.lormeza.sdk.api.WizAvatarCache;
import cn.lormeza.sdk.api.WizDocumentAbstractCache;
import cn.lormeza.sdk.api.WizKSXmlRpcServer;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizObject.BizGroupUser;
import cn.lormeza.sdk.api.WizObject.WizAbstract;
import cn.lormeza.sdk.api.WizObject.WizAvatar;
import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.api.WizObject.WizKb;
import cn.lormeza.sdk.api.WizObject.WizLocation;
import cn.lormeza.sdk.api.WizObject.WizTag;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.settings.WizSystemSettings.DocumentsSortType;
import cn.lormeza.sdk.ui.WizDbAdapter;
import cn.lormeza.sdk.ui.WizDbAdapter.WizAdapterHelperBase;
import cn.lormeza.sdk.ui.WizDbAdapter.WizListAdapter;
import cn.lormeza.sdk.ui.WizDbAdapter.WizListAdapterHelper;
import cn.lormeza.sdk.ui.WizDbAdapter.WizListDocument;
import cn.lormeza.sdk.ui.WizDbAdapter.WizListDocumentCategory;
import cn.lormeza.sdk.ui.WizDbAdapter.WizListElement;
import cn.lormeza.sdk.ui.WizDbAdapter.WizTreeAdapter;
import cn.lormeza.sdk.ui.WizDbAdapter.WizTreeAdapterHelper;
import cn.lormeza.sdk.ui.WizDbAdapter.WizTreeAdapterWithExtraItem;
import cn.lormeza.sdk.ui.WizDbAdapter.WizTreeElement;
import cn.lormeza.sdk.ui.WizDbAdapter.WizTreeLocation;
import cn.lormeza.sdk.ui.WizDbAdapter.WizTreeTag;
import cn.lormeza.sdk.util.TimeUtil;

import java.net.MalformedURLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import redstone.xmlrpc.XmlRpcException;
import redstone.xmlrpc.XmlRpcFault;

public class WizCommonView {
	/**
	 * Nine tag-row backgrounds. getTreeItemView reads them at index 8 minus the element's child
	 * count level. Personal tag helpers pass this set when a row is expanded or has no children.
	 */
	private static final int[] mTagBackgroundResourceId = { R.drawable.tag_background_0, R.drawable.tag_background_1, R.drawable.tag_background_2, R.drawable.tag_background_3, R.drawable.tag_background_4, R.drawable.tag_background_5,
			R.drawable.tag_background_6, R.drawable.tag_background_7, R.drawable.tag_background_8 };
	/**
	 * Alternate nine-entry background set, indexed the same way as mTagBackgroundResourceId.
	 * Personal tag helpers pass it only for rows that have children and are collapsed.
	 */
	private static final int[] mTagGroupBackgroundResourceId = { R.drawable.tag_group_background_0, R.drawable.tag_group_background_1, R.drawable.tag_group_background_2, R.drawable.tag_group_background_3,
			R.drawable.tag_group_background_4, R.drawable.tag_group_background_5, R.drawable.tag_group_background_6, R.drawable.tag_group_background_7, R.drawable.tag_group_background_8 };

	/**
	 * 创建一个树节点界面
	 */
	public static View getTreeItemView(Context ctx, WizTreeAdapterHelper adaperHelper, WizTreeElement mElement, View view, Bitmap elementIcon, boolean showCheckBox, boolean checked, int iconCollapse,
			int iconExpand, int[] backgrounds,final int itemResId) {
		// Draws one tree row and reuses the passed view when there is one. The holder is built
		// before the element is checked, so a null element still inflates a row but returns null.
		// elementIcon must be non-null because only its width is read.
		LayoutInflater mInflater = LayoutInflater.from(ctx);
		// The indent per tree level is two thirds of the icon width, with integer division. A 48
		// px icon gives 32 px, so a level-2 element gets 64 px of left padding; a 40 px icon gives
		// 80/3 = 26 px.
		final int iconWidth = 2 * elementIcon.getWidth() / 3;
		final int iconSpace = 0;
		TreeViewHolder viewHolder;
		// A new row inflates itemResId and caches its children in a TreeViewHolder tag. A recycled
		// row is assumed to carry such a tag, because the cast has no check. A holder created here
		// leaves treeMark and treeItemOffline null, so getTextMaxWidth counts them as zero width.
		if (view == null) {
			view = mInflater.inflate(itemResId, null);
			viewHolder = new TreeViewHolder();
			viewHolder.text = (TextView) view.findViewById(R.id.text);
			viewHolder.countText = (TextView)view.findViewById(R.id.treeShowDocCount);
			viewHolder.expandedIcon = (ImageView) view.findViewById(R.id.expandedIcon);
			viewHolder.treecheckBox = (CheckBox) view.findViewById(R.id.treeCheckBox);
			viewHolder.treeItemBackground = view.findViewById(R.id.tree_item_bg);
			view.setTag(viewHolder);
		}else{
			viewHolder = (TreeViewHolder) view.getTag();
		}
		// The caller receives null for a missing element, not a blank row.
		if (mElement == null) {
			view = null;
		} else {
			int level = mElement.getLevel(adaperHelper);
			// The depth indent goes on the expand icon's left padding here. Its top and bottom
			// padding are kept and its right padding is set to zero.
			viewHolder.expandedIcon.setPadding(iconWidth * level + iconSpace, viewHolder.expandedIcon.getPaddingTop(), 0, viewHolder.expandedIcon.getPaddingBottom());
			viewHolder.treecheckBox.setChecked(checked);
			// The checkbox and the count are exclusive: selection mode shows the checkbox and
			// hides the child count, and normal mode does the reverse.
			viewHolder.treecheckBox.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
			viewHolder.countText.setVisibility(showCheckBox ? View.GONE : View.VISIBLE);
			String countText = mElement.getChildCount(adaperHelper);
			viewHolder.countText.setText(countText);
			// Three cases. A collapsed parent shows iconCollapse and an expanded parent shows
			// iconExpand. A leaf keeps the collapse image but is INVISIBLE rather than GONE, so it
			// still takes space and leaf titles line up with parent titles.
			if (mElement.hasChildren(adaperHelper) && !mElement.isExpanded()) {
				viewHolder.expandedIcon.setImageResource(iconCollapse);
				viewHolder.expandedIcon.setVisibility(View.VISIBLE);
			} else if (mElement.hasChildren(adaperHelper) && mElement.isExpanded()) {
				viewHolder.expandedIcon.setImageResource(iconExpand);
				viewHolder.expandedIcon.setVisibility(View.VISIBLE);
			} else if(!mElement.hasChildren(adaperHelper)){
				viewHolder.expandedIcon.setImageResource(iconCollapse);
				viewHolder.expandedIcon.setVisibility(View.INVISIBLE);
			}
			// The index is 8 minus the child count level, so level 0 picks the last drawable and
			// level 8 the first. A level outside 0 to 8 throws inside the try. The empty catch
			// then skips the background and count changes, and the row keeps what it had before.
			if (backgrounds != null) {
				try {
					int index = 8 - mElement.getChildCountLevel(adaperHelper);
					int resId = backgrounds[index];
					if(viewHolder.treeItemBackground != null){
						viewHolder.treeItemBackground.setBackgroundResource(resId);
						// When a background is applied, an empty count string hides the count view
						// and a non-empty one shows it. This overrides the visibility chosen from
						// showCheckBox above, in both directions.
						if(TextUtils.isEmpty(countText)){
							viewHolder.countText.setVisibility(View.GONE);
						}else{
							viewHolder.countText.setVisibility(View.VISIBLE);						
						}
					}
				} catch (Exception e) {
				}
			}

			viewHolder.text.setText(mElement.getTitle());
			//set max width for text.
			viewHolder.text.setMaxWidth(getTextMaxWidth(viewHolder,ctx));
		}
		return view;
	}

	/**
	 * The text width cap is the screen width in pixels minus the measured widths of the row's
	 * other visible parts and the background's horizontal padding. Example: a 1080 px screen, a 60
	 * px icon, a 90 px count, a null mark and offline view, a GONE checkbox and 24+24 padding give
	 * 1080 - 198 = 882 px. It uses the display width, not the list's width.
	 */
	private static int getTextMaxWidth(TreeViewHolder viewHolder,Context ctx) {
		int expandedIconWidth = getViewWidth(viewHolder.expandedIcon);
		int treeMarkWidth = getViewWidth(viewHolder.treeMark);
		int countTextWidth = getViewWidth(viewHolder.countText);
		int treecheckBoxWidth = getViewWidth(viewHolder.treecheckBox);
		int treeItenOfflineWidth = getViewWidth(viewHolder.treeItemOffline);
		int total = expandedIconWidth + treeMarkWidth + countTextWidth + treecheckBoxWidth + treeItenOfflineWidth;
		// Layouts without a tree_item_bg view have no padding to subtract.
		if(viewHolder.treeItemBackground != null){
			int paddingWidth = viewHolder.treeItemBackground.getPaddingLeft()  + viewHolder.treeItemBackground.getPaddingRight();
			total += paddingWidth;
		}
		int textMaxWidth = ctx.getResources().getDisplayMetrics().widthPixels - total;
		
		return textMaxWidth;
	}

	/**
	 * A null or GONE view takes no space and counts as 0. An INVISIBLE view is still measured,
	 * because it keeps its place in the layout.
	 */
	private static int getViewWidth(View view) {
		int measuredWidth = 0;
		if(view == null || view.getVisibility() == View.GONE){
			return 0;
		}
		measureView(view);
		measuredWidth = view.getMeasuredWidth();
		return measuredWidth;
	}

	/**
	 * Measures a view outside a layout pass. getChildMeasureSpec with a parent spec of 0 gives
	 * EXACTLY for a fixed width, and UNSPECIFIED for MATCH_PARENT or WRAP_CONTENT, so the view
	 * reports its natural width.
	 */
	private static void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		// A view that has no layout params yet gets MATCH_PARENT by WRAP_CONTENT, so the width and
		// height specs below can still be computed.
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		// Height is exact only for a positive fixed height. MATCH_PARENT (-1), WRAP_CONTENT (-2)
		// and 0 all measure without a bound.
		if (lpHeight > 0) {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * 创建一个树节点界面
	 */
	public static View getTreeItemView2(Context ctx, WizTreeAdapterHelper adaperHelper, WizTreeElement mElement, View view, Bitmap elementIcon, boolean showCheckBox, boolean checked, int iconCollapse,
			int iconExpand, int[] backgrounds ,final int itemResId) {
		// Works like getTreeItemView with two differences. The holder also caches the tree mark
		// and the offline marker. The level indent is applied later, as left padding on the title
		// text instead of on the expand icon.
		LayoutInflater mInflater = LayoutInflater.from(ctx);
		final int iconWidth = 2 * elementIcon.getWidth() / 3;
		final int iconSpace = 0;
		final TreeViewHolder viewHolder;
		if (view == null) {
			view = mInflater.inflate(itemResId, null);
			viewHolder = new TreeViewHolder();
			viewHolder.text = (TextView) view.findViewById(R.id.text);
			viewHolder.countText = (TextView)view.findViewById(R.id.treeShowDocCount);
			viewHolder.expandedIcon = (ImageView) view.findViewById(R.id.expandedIcon);
			viewHolder.treecheckBox = (CheckBox) view.findViewById(R.id.treeCheckBox);
			viewHolder.treeItemBackground = view.findViewById(R.id.tree_item_bg);
			// The mark and offline views may be null when itemResId lacks them. getViewWidth
			// treats null as zero width, and getTreeItemView2RootItemSpecial needs them present.
			viewHolder.treeMark = view.findViewById(R.id.location_folders_tree_mark);
			viewHolder.treeItemBackground = view.findViewById(R.id.tree_item_bg);
			viewHolder.treeItemOffline = view.findViewById(R.id.location_folders_offline);
			view.setTag(viewHolder);
		}else{
			viewHolder = (TreeViewHolder) view.getTag();
		}
		if (mElement == null) {
			view = null;
		} else {
			viewHolder.treecheckBox.setChecked(checked);
			viewHolder.treecheckBox.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
			viewHolder.countText.setVisibility(showCheckBox ? View.GONE : View.VISIBLE);
			String countText = mElement.getChildCount(adaperHelper);
			viewHolder.countText.setText(countText);
			if (mElement.hasChildren(adaperHelper) && !mElement.isExpanded()) {
				viewHolder.expandedIcon.setImageResource(iconCollapse);
				viewHolder.expandedIcon.setVisibility(View.VISIBLE);
			} else if (mElement.hasChildren(adaperHelper) && mElement.isExpanded()) {
				viewHolder.expandedIcon.setImageResource(iconExpand);
				viewHolder.expandedIcon.setVisibility(View.VISIBLE);
			} else if(!mElement.hasChildren(adaperHelper)){
				viewHolder.expandedIcon.setImageResource(iconCollapse);
				viewHolder.expandedIcon.setVisibility(View.INVISIBLE);
			}
			if (backgrounds != null) {
				try {
					int index = 8 - mElement.getChildCountLevel(adaperHelper);
					int resId = backgrounds[index];
					if(viewHolder.treeItemBackground != null){
						viewHolder.treeItemBackground.setBackgroundResource(resId);
						if(TextUtils.isEmpty(countText)){
							viewHolder.countText.setVisibility(View.GONE);
						}else{
							viewHolder.countText.setVisibility(View.VISIBLE);						
						}
					}
				} catch (Exception e) {
				}
			}
			// Example: a 48 px icon gives a 32 px step, so level 3 puts 96 px of left padding on
			// the title. The title's own top and bottom padding are kept.
			int level = mElement.getLevel(adaperHelper);
			viewHolder.text.setPadding(iconWidth * level + iconSpace, viewHolder.text.getPaddingTop(), 0, viewHolder.text.getPaddingBottom());
			viewHolder.text.setText(mElement.getTitle());
		// Measured after the checkbox, count and icon visibility are final, because each visible
		// part reduces the space left for the title.
		viewHolder.text.setMaxWidth(getTextMaxWidth(viewHolder,ctx));

		}
		return view;
	}

	/**
	 * Builds the row with getTreeItemView2 and then restyles it. Root items hide the tree mark and
	 * get the folders-page background selector; other items show the mark on the white selector.
	 * mElement must be non-null and the layout must contain the mark and background views, because
	 * the holder is read from the returned row.
	 */
	public static View getTreeItemView2RootItemSpecial(Context ctx, WizTreeAdapterHelper adaperHelper, WizTreeElement mElement, View view, Bitmap elementIcon, boolean showCheckBox, boolean checked, int iconCollapse,
			int iconExpand, int[] backgrounds ,final int itemResId , final boolean isOfflineShow) {
		View treeItemView =  WizCommonView.getTreeItemView2(ctx, adaperHelper, mElement, view, elementIcon, showCheckBox, checked, iconCollapse, iconExpand, backgrounds , itemResId);
		final TreeViewHolder viewHolder = (TreeViewHolder) treeItemView.getTag();
		if(mElement.isRootItem()){
			viewHolder.treeMark.setVisibility(View.GONE);
			// This background replaces any drawable that getTreeItemView2 applied from the
			// backgrounds array.
			viewHolder.treeItemBackground.setBackgroundResource(R.drawable.selector_folder_folders_page_background);
		}else{
			viewHolder.treeMark.setVisibility(View.VISIBLE);
			viewHolder.treeItemBackground.setBackgroundResource(R.drawable.selector_folder_white_background);
		}
		// The offline marker is shown when the element id is in the database's offline set. A
		// personal knowledge base checks offline locations; any other checks offline tags. With
		// isOfflineShow false the marker keeps whatever visibility the recycled row had.
		if(isOfflineShow){
			WizDatabase db = adaperHelper.getDb();
			final String currentId = mElement.getId();
			boolean ifContains = false;
			if (db.isPersonalKb()) {
				ifContains = db.getAllOfflineLocations().contains(currentId);
			} else {
				ifContains = db.getAllOfflineTags().contains(currentId);
			}
			if (ifContains) {
				viewHolder.treeItemOffline.setVisibility(View.VISIBLE);
			}else{
				viewHolder.treeItemOffline.setVisibility(View.GONE);
			}
		}
		// Recomputed here because the mark and offline marker visibility changed after
		// getTreeItemView2 measured, and both take width from the title.
		viewHolder.text.setMaxWidth(getTextMaxWidth(viewHolder,ctx));
		return treeItemView;
	}

	/**
	 * Folder tree over the root locations, drawn by getTreeItemView with the first-style expand
	 * icons. No selection set is passed, so rows have no checkboxes.
	 */
	public static WizTreeAdapter createLocationAdapter(Context ctx, WizAdapterHelperBase helper,final int extraItemLayoutId) {
		return new WizTreeAdapterWithExtraItem(ctx, new WizTreeLocationAdapterHelper(ctx, helper), null,extraItemLayoutId);
	}

	/**
	 * The same folder tree, drawn by getTreeItemView2 with the second-style layout and icons.
	 */
	public static WizTreeAdapter createLocationAdapter2(Context ctx, WizAdapterHelperBase helper,final int extraItemLayoutId) {
		return new WizTreeAdapterWithExtraItem(ctx, new WizTreeLocationAdapterHelper2(ctx, helper), null,extraItemLayoutId);
	}
	/**
	 * Folder tree whose rows also get root-item styling and, when isOfflineShow is true, the
	 * offline marker for offline folders.
	 */
	public static WizTreeAdapter createLocationAdapter2RootItemSpecial(Context ctx, WizAdapterHelperBase helper,final int extraItemLayoutId , final boolean isOfflineShow) {
		return new WizTreeAdapterWithExtraItem(ctx, new WizTreeLocationAdapterHelper2RootItemSpecial(ctx, helper , isOfflineShow), null,extraItemLayoutId);
	}

	/**
	 * Tag tree. A non-null selectedItemsId turns on row checkboxes and ticks the rows whose id it
	 * contains. includeUngrouped is forwarded to getRootTags.
	 */
	public static WizTreeAdapter createTagsAdapter(Context ctx, WizAdapterHelperBase helper, HashSet<String> selectedItemsId,final int extraItemLayoutId,boolean includeUngrouped) {
		return new WizTreeAdapterWithExtraItem(ctx, new WizTreeTagAdapterHelper(ctx, helper, selectedItemsId,includeUngrouped), selectedItemsId,extraItemLayoutId);
	}

	/**
	 * Tag tree in which personal knowledge bases still use getTreeItemView. Other knowledge bases
	 * get second-style rows with root-item styling and optional offline markers.
	 */
	public static WizTreeAdapter createTagsAdapter2RootItemSpecial(Context ctx, WizAdapterHelperBase helper, HashSet<String> selectedItemsId,final int extraItemLayoutId,boolean includeUngrouped , final boolean isOfflineShow) {
		return new WizTreeAdapterWithExtraItem(ctx, new WizTreeTagAdapterHelper2RootItemSpecial(ctx, helper, selectedItemsId,includeUngrouped , isOfflineShow), selectedItemsId,extraItemLayoutId);
	}

	/**
	 * Tag tree drawn by getTreeItemView2, using the second-style icons and layout outside personal
	 * knowledge bases.
	 */
	public static WizTreeAdapter createTagsAdapter2(Context ctx, WizAdapterHelperBase helper, HashSet<String> selectedItemsId,final int extraItemLayoutId,boolean includeUngrouped) {
		return new WizTreeAdapterWithExtraItem(ctx, new WizTreeTagAdapterHelper2(ctx, helper, selectedItemsId,includeUngrouped), selectedItemsId,extraItemLayoutId);
	}

	/*
	 * 合并第一个category
	 */
	public static void mergeNoteSortAndFirstCategory(WizPullToRefreshWithSortHeaderListView listView, ArrayList<WizListElement> elements) {
		// Moves the first category header into the sort bar. When the first element is a category
		// row, it is removed and its text is shown left of the sort control; otherwise that text
		// is set to empty. elements must be non-empty, because get(0) is called without a check.
		WizListElement element = elements.get(0);
		String firstCategory = "";
		if (element instanceof WizListDocumentCategory) {
			elements.remove(0);
			WizListAdapter wizListAdapter = getWizListAdapter(listView);
			// The adapter is notified right after the removal, so the list redraws without the
			// header row.
			wizListAdapter.notifyDataSetChanged();
			firstCategory = ((WizListDocumentCategory) element).getCategory();
		}
		listView.setTextOnSortCategoryLeft(firstCategory);
	}

	/**
	 * 获取ListAdapter，处理headerView的问题
	 */
	public static WizListAdapter getWizListAdapter(PullToRefreshListView listView) {
		// A list with header views wraps its adapter in a HeaderViewListAdapter, so the inner
		// adapter is unwrapped. A missing adapter returns null. An adapter of any other type fails
		// the cast with ClassCastException.
		ListAdapter adapter = listView.getAdapter();
		WizListAdapter wizAdapter;
		if (adapter == null) {
			wizAdapter = null;
		} else if (adapter instanceof HeaderViewListAdapter) {
			wizAdapter = (WizListAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		} else {
			wizAdapter = (WizListAdapter) adapter;
		}
		return wizAdapter;
	}

	/*
	 * 各种类型笔记的初始化，刷新逻辑
	 */

	private static void initNotesList(WizPullToRefreshWithSortHeaderListView list, Context ctx, WizListAdapterHelper... adapterHelpers) {
		// Acts only when exactly one helper is given per DocumentsSortType value; otherwise the
		// list is left unchanged. The helpers must be in the order modified, created, title, last
		// viewed, because the indexes below and in onSortTypeChanged depend on it.
		if (adapterHelpers.length == DocumentsSortType.values().length) {
			WizDbAdapter.WizListAdapter adapter = null;
			DocumentsSortType sortType = WizSystemSettings.getDocumentsSortType(ctx);
			switch (sortType) {
			case MODIFIED_TIME:
				adapter = new WizDbAdapter.WizListAdapter(ctx, adapterHelpers[0]);
				break;
			case CREATED_TIME:
				adapter = new WizDbAdapter.WizListAdapter(ctx, adapterHelpers[1]);
				break;
			case TITLE:
				adapter = new WizDbAdapter.WizListAdapter(ctx, adapterHelpers[2]);
				break;
			case LAST_VIEWED_TIME:
				adapter = new WizDbAdapter.WizListAdapter(ctx, adapterHelpers[3]);
				break;

			}
			list.setAdapter(adapter);
			// The whole helper array is stored on the list, so onSortTypeChanged can switch order
			// later without building new helpers.
			list.setAdapterHelpers(adapterHelpers);
		}
	}

	/**
	 * Highlights the sort menu item at the type's ordinal, so the menu's item order must follow
	 * the enum order. Then it gives the current adapter the stored helper at the matching index.
	 * initNotesList must have run first, because both the adapter and the helpers come from it.
	 */
	public static void onSortTypeChanged(WizPullToRefreshWithSortHeaderListView list, DocumentsSortType type) {
		list.getSortView().setSelectedItem(type.ordinal());

		WizListAdapterHelper[] adapterHelpers = list.getAdapterHelpers();

		switch (type) {
		case MODIFIED_TIME:
			getWizListAdapter(list).setHelper(adapterHelpers[0]);
			break;
		case CREATED_TIME:
			getWizListAdapter(list).setHelper(adapterHelpers[1]);
			break;
		case TITLE:
			getWizListAdapter(list).setHelper(adapterHelpers[2]);
			break;
		case LAST_VIEWED_TIME:
			getWizListAdapter(list).setHelper(adapterHelpers[3]);
			break;
		}
	}

	/**
	 * Unlike initNotesList, this keeps the existing adapter and only swaps in the helper for the
	 * stored sort type. The count check is a literal 4. The new helpers start with no loaded
	 * documents.
	 */
	private static void refreshNotesList(WizListAdapter adapter, Context ctx, WizListAdapterHelper... adapterHelpers) {
		if (adapterHelpers.length == 4) {
			WizDbAdapter.WizListAdapter wizAdapter = adapter;
			DocumentsSortType type = WizSystemSettings.getDocumentsSortType(ctx);
			switch (type) {
			case MODIFIED_TIME:
				wizAdapter.setHelper(adapterHelpers[0]);
				break;
			case CREATED_TIME:
				wizAdapter.setHelper(adapterHelpers[1]);
				break;
			case TITLE:
				wizAdapter.setHelper(adapterHelpers[2]);
				break;
			case LAST_VIEWED_TIME:
				wizAdapter.setHelper(adapterHelpers[3]);
				break;
			}
		}
	}

	/*
	 * 最近的笔记
	 */
	public static void initRecentNotesList(WizPullToRefreshWithSortHeaderListView list, String userId, Context ctx, WizAdapterHelperBase helper, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
		
		// Recent-notes helpers read the whole knowledge base, capped at count documents, in each
		// of the four database orders.
		WizCommonView.initNotesList(list, ctx, new WizListRecentNotesSortByModifiedTimeAdapterHelper(userId, ctx, helper, batchActionModeHelper),
				new WizListRecentNotesSortByCreatedTimeAdapterHelper(userId, ctx, helper, batchActionModeHelper), new WizListRecentNotesSortByTitleAdapterHelper(userId, ctx, helper, batchActionModeHelper),
				new WizListRecentNotesSortByLastViewedTimeAdapterHelper(userId, ctx, helper, batchActionModeHelper));
		
	}

	/**
	 * Builds four new recent-notes helpers and hands the one for the stored sort type to the
	 * existing adapter.
	 */
	public static void refreshRecentNotesList(WizListAdapter adapter, String userId, Context ctx, WizAdapterHelperBase helper, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
		
		WizCommonView.refreshNotesList(adapter, ctx, new WizListRecentNotesSortByModifiedTimeAdapterHelper(userId, ctx, helper, batchActionModeHelper),
				new WizListRecentNotesSortByCreatedTimeAdapterHelper(userId, ctx, helper, batchActionModeHelper), new WizListRecentNotesSortByTitleAdapterHelper(userId, ctx, helper, batchActionModeHelper),
				new WizListRecentNotesSortByLastViewedTimeAdapterHelper(userId, ctx, helper, batchActionModeHelper));
		
	}
	/**
	 * Folder variant: each helper loads every document in location, or also in its subfolders when
	 * includeChildren is true. The load count is ignored.
	 */
	public static void refreshNotesByLocationList(WizListAdapter adapter, String userId, Context ctx, WizAdapterHelperBase helper, String location, boolean includeChildren, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
		WizCommonView.refreshNotesList(adapter, ctx, new WizListFolderNotesSortByModifiedTimeAdapterHelper(userId, ctx, helper, location, includeChildren, batchActionModeHelper),
				new WizListFolderNotesSortByCreatedTimeAdapterHelper(userId, ctx, helper, location, includeChildren, batchActionModeHelper), new WizListFolderNotesSortByTitleAdapterHelper(userId, ctx, helper, location, includeChildren, batchActionModeHelper),
				new WizListFolderNotesSortByLastViewedTimeAdapterHelper(userId, ctx, helper, location, includeChildren, batchActionModeHelper));
		
	}
	
	/*
	 * 笔记目录
	 */
	public static void initNotesByLocationList(WizPullToRefreshWithSortHeaderListView list, String userId, Context ctx, WizAdapterHelperBase helper, String location, boolean includeChildren, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
		// The same folder helpers as refreshNotesByLocationList, installed on a new adapter.
		WizCommonView.initNotesList(list, ctx, new WizListFolderNotesSortByModifiedTimeAdapterHelper(userId, ctx, helper, location, includeChildren, batchActionModeHelper),
				new WizListFolderNotesSortByCreatedTimeAdapterHelper(userId, ctx, helper, location, includeChildren, batchActionModeHelper), new WizListFolderNotesSortByTitleAdapterHelper(userId, ctx, helper, location, includeChildren, batchActionModeHelper),
				new WizListFolderNotesSortByLastViewedTimeAdapterHelper(userId, ctx, helper, location, includeChildren, batchActionModeHelper));
	}

	/*
	 * 标签
	 */
	public static void initNotesByTagList(WizPullToRefreshWithSortHeaderListView list, String userId, Context ctx, WizAdapterHelperBase helper, String tagGuid, boolean includeChildren, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
		// Tag variant: the helpers load the documents carrying tagGuid, or also its child tags
		// when includeChildren is true.
		WizCommonView.initNotesList(list, ctx, new WizListTagNotesSortByModifiedTimeAdapterHelper(userId, ctx, helper, tagGuid, includeChildren, batchActionModeHelper),
				new WizListTagNotesSortByCreatedTimeAdapterHelper(userId, ctx, helper, tagGuid, includeChildren, batchActionModeHelper), new WizListTagNotesSortByTitleAdapterHelper(userId, ctx, helper, tagGuid, includeChildren, batchActionModeHelper),
				new WizListTagNotesSortByLastViewedTimeAdapterHelper(userId, ctx, helper, tagGuid, includeChildren, batchActionModeHelper));
	}
	
	/**
	 * Builds new tag helpers and gives the existing adapter the one for the stored sort type.
	 */
	public static void refreshNotesByTagList(WizListAdapter adapter, String userId, Context ctx, WizAdapterHelperBase helper, String tagGuid, boolean includeChildren, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
		WizCommonView.refreshNotesList(adapter, ctx, new WizListTagNotesSortByModifiedTimeAdapterHelper(userId, ctx, helper, tagGuid, includeChildren, batchActionModeHelper),
				new WizListTagNotesSortByCreatedTimeAdapterHelper(userId, ctx, helper, tagGuid, includeChildren, batchActionModeHelper), new WizListTagNotesSortByTitleAdapterHelper(userId, ctx, helper, tagGuid, includeChildren, batchActionModeHelper),
				new WizListTagNotesSortByLastViewedTimeAdapterHelper(userId, ctx, helper, tagGuid, includeChildren, batchActionModeHelper));
	}
	
	
	/*
	 * 搜索笔记
	 */
	public static void initNotesBySearchList(WizPullToRefreshWithSortHeaderListView list, String userId,String password, Context ctx, WizSearchNotesHelper helper, WizDocumentsBatchActionModeHelper actionMode) {
		// All four search helpers share helper's cached result, so one search serves every sort
		// order. Changing the order only re-sorts the cached list.
		WizCommonView.initNotesList(list, ctx, new WizListSearchNotesSortByModifiedTimeAdapterHelper(userId,password, ctx, helper, actionMode), new WizListSearchNotesSortByCreatedTimeAdapterHelper(userId,password, ctx, helper, actionMode),
				new WizListSearchNotesSortByTitleAdapterHelper(userId, password, ctx, helper, actionMode), new WizListSearchNotesSortByLastViewedTimeAdapterHelper(userId,password, ctx, helper, actionMode));
	}

	// ==============================================
	// 创建一个笔记list item的view
	// ==============================================
	public static View getListNotesView(String userId, Context ctx, final WizDbAdapter.WizListAdapterHelper adaperHelper, final WizListDocument item, View convertView, final WizDocumentsBatchActionModeHelper actionMode) {
		// Personal note row. objectGuid is rewritten on every bind, so getViewHolderByObjectGuid
		// finds the row that currently shows a document even after recycling.
		final LayoutInflater mInflater = LayoutInflater.from(ctx);
		ListNotesViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ListNotesViewHolder();
			convertView = mInflater.inflate(R.layout.list_item_note, null);
			viewHolder.title = (TextView) convertView.findViewById(R.id.note_item_title);
			viewHolder.modifiedTime = (TextView) convertView.findViewById(R.id.note_item_date_modified);
			viewHolder.location = (TextView) convertView.findViewById(R.id.note_item_location);
			viewHolder.summaryContent = (TextView) convertView.findViewById(R.id.note_item_summary);
			viewHolder.summaryPicture = (ImageView) convertView.findViewById(R.id.note_item_thumb);
			viewHolder.syncStatus = convertView.findViewById(R.id.note_item_sync_status);
			viewHolder.noteSelected = (CheckBox) convertView.findViewById(R.id.note_item_selected);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ListNotesViewHolder) convertView.getTag();
		}
		final String guid = item.getId();
		viewHolder.objectGuid = guid;

		viewHolder.title.setText(item.getTitle());
		viewHolder.location.setText(item.getLocation());

		// The time shown is whatever item.getTime returns, formatted by
		// getListNotesModifiedDisplayTime.
		final String time = item.getTime();
		viewHolder.modifiedTime.setText(getListNotesModifiedDisplayTime(time));
		viewHolder.modifiedTime.setVisibility(View.VISIBLE);

		updateSyncStatusColor(ctx, viewHolder, item);

		// Abstracts are read only from the in-memory cache. When one is missing, the thumbnail and
		// summary are both hidden, and updateDocumentAbstract can fill them in for the row that
		// still shows this guid.
		final WizAbstract abst = WizDocumentAbstractCache.getAbstractFromCache(userId, item.getId());
		if (abst != null) {
			Bitmap handlerBmp = abst.abstractImage;
			if (handlerBmp != null) {
				viewHolder.summaryPicture.setImageBitmap(handlerBmp);
				viewHolder.summaryPicture.setVisibility(View.VISIBLE);
			} else {
				viewHolder.summaryPicture.setVisibility(View.GONE);
			}
			String abstractText = abst.abstractText;
			if (!TextUtils.isEmpty(abstractText)) {
				viewHolder.summaryContent.setText(abstractText);
				viewHolder.summaryContent.setVisibility(View.VISIBLE);
			} else {
				viewHolder.summaryContent.setVisibility(View.GONE);
			}
		} else {
			viewHolder.summaryPicture.setVisibility(View.GONE);
			viewHolder.summaryContent.setVisibility(View.GONE);
		}
		// The attachment icon is set or cleared on every bind, so a recycled row does not keep the
		// icon of the document it showed before.
		if (item.getAttachmentsCount(adaperHelper) > 0) {
			viewHolder.title.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(R.drawable.icon_note_item_attachment),null, null, null);
		}else{
			viewHolder.title.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
		}
		
		// The checkbox is visible only while the batch action mode is showing. Its checked state
		// comes from the mode's selected document ids.
		viewHolder.noteSelected.setVisibility(actionMode.isShowing() ? View.VISIBLE : View.GONE);
		viewHolder.noteSelected.setChecked(actionMode.getSelectedDocumentIds().contains(item.getId()));
		return convertView;
	}

	/**
	 * A null or empty time gives an empty string. If the raw time text contains TimeUtil's string
	 * for today, getCurrentTimeString formats it; otherwise getCurrentMdHmsTimeString does.
	 */
	public static String getListNotesModifiedDisplayTime(final String time) {
		String s;
		if (TextUtils.isEmpty(time)) {
			s = "";
		} else {
			// A plain substring test on the raw text. It matches only when time is written in the
			// same format as TimeUtil's day string.
			final String tody = TimeUtil.getCurrentDayTimeString();
			if (time.indexOf(tody) >= 0) {
				s = TimeUtil.getCurrentTimeString(time);
			} else {
				s = TimeUtil.getCurrentMdHmsTimeString(time);
			}
		}
		return s;
	}

	// ==============================================
	// 创建一个群组笔记list item的view
	// ==============================================
	public static View getGroupListNotesView(String userId, Context ctx, final WizDbAdapter.WizListAdapterHelper adaperHelper, final WizListDocument item, View convertView, final WizDocumentsBatchActionModeHelper actionMode) {
		// Group note row, with owner name and avatar and no thumbnail view. summaryPicture stays
		// null in this holder, which updateDocumentAbstract checks before using it.
		final LayoutInflater mInflater = LayoutInflater.from(ctx);
		ListNotesViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ListNotesViewHolder();
			convertView = mInflater.inflate(R.layout.list_item_group_note, null);

			viewHolder.title = (TextView) convertView.findViewById(R.id.group_note_item_title);
			viewHolder.location = (TextView) convertView.findViewById(R.id.group_note_item_location);
			viewHolder.summaryContent = (TextView) convertView.findViewById(R.id.group_note_item_summary);
			viewHolder.modifiedTime = (TextView) convertView.findViewById(R.id.group_note_item_date_modified);
			viewHolder.name = (TextView) convertView.findViewById(R.id.group_note_item_name);
			viewHolder.avatar = (ImageView) convertView.findViewById(R.id.group_note_item_avatar);
			viewHolder.syncStatus = convertView.findViewById(R.id.group_note_item_sync_status);
			viewHolder.noteSelected = (CheckBox) convertView.findViewById(R.id.note_item_selected);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ListNotesViewHolder) convertView.getTag();
		}
		final String guid = item.getId();
		viewHolder.objectGuid = guid;

		// background
		if (item.getReadCount() == 0) {
			// A read count of zero picks the unread background selector; every other value picks
			// the read one. updateDocumentReadStatus changes this count and redraws.
			convertView.setBackgroundResource(R.drawable.selector_background_group_recent_notes_unread);
		} else {
			convertView.setBackgroundResource(R.drawable.selector_background_group_recent_notes_readed);
		}

		// The title is rendered as styled HTML so that @-mentions appear coloured.
		viewHolder.title.setText(getGroupListNotesDisplayTitle(item.getTitle()));
		viewHolder.name.setText(item.getOwnerName());
		// The owner id is stored in the name view's tag. updateOwnerAvatar reads it back to find
		// the rows of a user whose avatar arrived.
		viewHolder.name.setTag(item.getOwnerId());
		// For group notes the location line shows the full names of the document's tags, built
		// from the database.
		final String location = WizLocalMisc.getDocumentTagsFullName(adaperHelper.getDb(), item.getTagGuids());
		viewHolder.location.setText(location);

		Bitmap bitmap;
		// The avatar comes from WizAvatarCache, and the bundled default drawable is used when it
		// returns null. It is set as the background, the same property updateOwnerAvatar later
		// replaces.
		final WizAvatar avatar = WizAvatarCache.getAvatar(ctx, userId, item.getOwnerId());
		if (avatar == null) {
			bitmap = ((BitmapDrawable) ctx.getResources().getDrawable(R.drawable.default_user_avatar_light)).getBitmap();
		} else {
			bitmap = avatar.bitmap;
		}
		viewHolder.avatar.setBackgroundDrawable(new BitmapDrawable(bitmap));

		final String time = item.getTime();
		// Group rows show elapsed time from WizLocalMisc instead of the date format used for
		// personal rows.
		viewHolder.modifiedTime.setText(WizLocalMisc.getTimeHasPassed(ctx, time));
		viewHolder.modifiedTime.setVisibility(View.VISIBLE);

		updateSyncStatusColor(ctx, viewHolder, item);

		if (item.getAttachmentsCount(adaperHelper) > 0) {
			viewHolder.title.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(R.drawable.icon_note_item_attachment),null, null, null);
		}else{
			viewHolder.title.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
		}
		WizAbstract abst = WizDocumentAbstractCache.getAbstractFromCache(userId, item.getId());
		if (abst != null) {
			String abstractText = abst.abstractText;
			if (!TextUtils.isEmpty(abstractText)) {
				viewHolder.summaryContent.setText(abstractText);
				viewHolder.summaryContent.setVisibility(View.VISIBLE);
			} else {
				viewHolder.summaryContent.setVisibility(View.GONE);
			}
		} else {
			viewHolder.summaryContent.setVisibility(View.GONE);
		}
		viewHolder.noteSelected.setVisibility(actionMode.isShowing() ? View.VISIBLE : View.GONE);
		viewHolder.noteSelected.setChecked(actionMode.getSelectedDocumentIds().contains(item.getId()));
		return convertView;
	}

	public static Spanned getGroupListNotesDisplayTitle(String title) {
		Pattern p = Pattern.compile("@\\S+");
		Matcher m = p.matcher(title);
		StringBuilder sb = new StringBuilder();
		int last = 0;
		while (m.find()) {
			String group = m.group();
			// Appends the escaped plain text between the previous match and this one; last tracks
			// the end of the previous match.
			sb.append(TextUtils.htmlEncode(title.substring(last, m.start())));
			sb.append("<font color=\"#3498db\">" + TextUtils.htmlEncode(group) + "</font>");
			last = m.end();
		}
		// Appends the tail after the final match, or the whole title when nothing matched.
		sb.append(TextUtils.htmlEncode(title.substring(last)));
		Spanned span = Html.fromHtml(sb.toString());
		return span;
	}

	// ==============================================
	// 创建一个笔记分类item的view
	// ==============================================
	public static View getNormalNoteCategory(Context ctx, final WizListDocumentCategory element, View convertView) {
		// Category header row. It reuses ListNotesViewHolder with only noteNormalCategory set, so
		// objectGuid and the other fields stay null on these rows.
		ListNotesViewHolder viewHolder;
		if (convertView == null) {
			convertView = View.inflate(ctx, R.layout.list_item_note_normal_category, null);
			viewHolder = new ListNotesViewHolder();
			viewHolder.noteNormalCategory = (TextView) convertView.findViewById(R.id.note_normal_category_item);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ListNotesViewHolder) convertView.getTag();
		}
		viewHolder.noteNormalCategory.setText(element.getCategory());
		return convertView;
	}

	// ==============================================
	// ui操作
	// ==============================================
	public static void updateOwnerAvatar(Context ctx, ListView lv, WizAvatar avatar) {
		// Walks only the rows on screen. While a header is still visible, the header children on
		// screen are skipped because they carry no ListNotesViewHolder. Rows without a name
		// view, such as personal notes and categories, are passed over.
		int childCount = lv.getChildCount();
		int headerCount = lv.getHeaderViewsCount();
		int i;
		// Example: with two headers and first visible position 1, only one header is still on
		// screen, so i starts at 2 - 1 = 1.
		if (lv.getFirstVisiblePosition() < headerCount) {
			i = headerCount - lv.getFirstVisiblePosition();
		} else {
			i = 0;
		}
		for (; i < childCount; i++) {
			View v = lv.getChildAt(i);
			ListNotesViewHolder viewHolder = (ListNotesViewHolder) v.getTag();
			if (viewHolder.name != null) {
				String ownId = (String) viewHolder.name.getTag();
				// ownId is the owner id stored by getGroupListNotesView. Only rows belonging to
				// avatar.userGuid get the new bitmap.
				if (ownId.equals(avatar.userGuid)) {
					viewHolder.avatar.setBackgroundDrawable(new BitmapDrawable(avatar.bitmap));
				}
			}
		}
	}

	/**
	 * Server changes take precedence, so a document changed on both sides shows the download
	 * colour. Unchanged documents get a transparent strip, which clears colours left on recycled
	 * rows.
	 */
	private static void updateSyncStatusColor(Context ctx, ListNotesViewHolder viewHolder, WizListDocument item) {
		if (item.isServerChanged()) {
			viewHolder.syncStatus.setBackgroundColor(ctx.getResources().getColor(R.color.sync_status_color_download));
		} else if (item.isLocalChanged()) {
			viewHolder.syncStatus.setBackgroundColor(ctx.getResources().getColor(R.color.sync_status_color_upload));
		} else {
			viewHolder.syncStatus.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	/**
	 * Only attached child views are searched, so a document is found only while its row is on
	 * screen. Rows with another tag type, and category rows whose objectGuid is null, are passed
	 * over. Any exception is printed and reported as not found.
	 */
	public static ListNotesViewHolder getViewHolderByObjectGuid(ListView lv, String guid) {
		try {
			int childCount = lv.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View v = lv.getChildAt(i);
				Object obj = v.getTag();
				if (obj != null && obj instanceof ListNotesViewHolder) {
					ListNotesViewHolder holder = (ListNotesViewHolder) obj;
					if (holder.objectGuid != null && holder.objectGuid.equals(guid)) {
						return holder;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Patches the visible row for obj.documentGuid directly, without notifying the adapter. Holder
	 * fields a row type lacks, such as the thumbnail on group rows, are skipped, and exceptions
	 * are swallowed.
	 */
	public static void updateDocumentAbstract(ListView lv, WizAbstract obj) {
		try {
			ListNotesViewHolder viewHolder = getViewHolderByObjectGuid(lv, obj.documentGuid);
			if (viewHolder != null) {
				if (viewHolder.summaryPicture != null) {
					Bitmap handlerBmp = obj.abstractImage;
					// A recycled bitmap is treated as absent, because Android cannot draw a
					// recycled bitmap.
					if (handlerBmp != null && !handlerBmp.isRecycled()) {
						viewHolder.summaryPicture.setImageBitmap(handlerBmp);
						viewHolder.summaryPicture.setVisibility(View.VISIBLE);
					} else {
						viewHolder.summaryPicture.setVisibility(View.GONE);
					}
					viewHolder.summaryPicture.invalidate();
				}
				if (viewHolder.summaryContent != null) {
					String abstractText = obj.abstractText;
					if (!TextUtils.isEmpty(abstractText)) {
						viewHolder.summaryContent.setText(abstractText);
						viewHolder.summaryContent.setVisibility(View.VISIBLE);
					} else {
						viewHolder.summaryContent.setVisibility(View.GONE);
					}
					viewHolder.summaryContent.invalidate();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Updates both the visible colour strip and the element held by the adapter, so the new flags
	 * survive when the row is bound again. The temporary WizListDocument wraps doc only to pick
	 * the colour.
	 */
	public static void updateDocumentSyncStatus(Context ctx, ListView lv, WizDocument doc) {
		try {
			ListNotesViewHolder viewHolder = getViewHolderByObjectGuid(lv, doc.guid);
			if (viewHolder != null) {
				WizListDocument item = new WizListDocument(doc);
				updateSyncStatusColor(ctx, viewHolder, item);
				viewHolder.syncStatus.invalidate();
			}
			// Header views wrap the adapter, so the inner one is unwrapped before the type check.
			// The stored element is patched only if it is a WizDocument with the same guid.
			ListAdapter adapter = lv.getAdapter();
			if (adapter instanceof HeaderViewListAdapter) {
				adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
			}
			if (adapter instanceof WizListAdapter) {
				WizListAdapter listAdapter = (WizListAdapter) adapter;
				WizListElement elem = listAdapter.getItemById(doc.guid);
				if (elem != null && elem instanceof WizDocument) {
					WizDocument docElem = (WizDocument) elem;
					if (docElem.guid.equals(doc.guid)) {
						docElem.serverChanged = doc.serverChanged;
						docElem.localChanged = doc.localChanged;
					}

				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns at once without a kbGuid. A null objs list reloads all adapter data. Otherwise
	 * readCount is copied onto matching documents already in the adapter, and the list redraws so
	 * group rows switch between read and unread backgrounds.
	 */
	public static void updateDocumentReadStatus(Context ctx, String kbGuid, ListView lv, List<WizObject.WizObjectBase> objs) {
		if (TextUtils.isEmpty(kbGuid)) {
			return;
		}

		ListAdapter mAdapter = lv.getAdapter();
		if (mAdapter instanceof HeaderViewListAdapter) {
			mAdapter = ((HeaderViewListAdapter) mAdapter).getWrappedAdapter();
		}
		if (mAdapter instanceof WizListAdapter) {
			WizListAdapter listAdapter = (WizListAdapter) mAdapter;
			// Non-document objects and guids that the adapter does not hold are ignored; only the
			// counts of documents already loaded change.
			if (objs == null) {
				listAdapter.refreshData();
			} else {
				for (WizObject.WizObjectBase obj : objs) {
					if (obj instanceof WizObject.WizDocument) {
						WizDocument newDocument = (WizObject.WizDocument) obj;
						WizDocument oldDocument = (WizDocument) listAdapter.getItemById(newDocument.guid);
						if (oldDocument != null) {
							oldDocument.readCount = newDocument.readCount;
						}
					}
				}
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * One holder type serves personal rows, group rows and category headers. Each row type fills
	 * only its own fields and leaves the rest null, which is why the update methods check fields
	 * for null.
	 */
	public static final class ListNotesViewHolder {

		public TextView title;
		public TextView location;
		// 左侧同步颜色标识
		public View syncStatus;
		// modified time
		public TextView modifiedTime;
		// 摘要笔记
		public TextView summaryContent;
		public ImageView summaryPicture;
		// note count
		public TextView noteCount;
		@SuppressWarnings("unused")
		public TextView noteFirstCategoryMonth;
		// 普通笔记分类
		public TextView noteNormalCategory;
		// sort
		@SuppressWarnings("unused")
		public PullDownMenuIndicateByItemPressed sort;
		// 群组笔记名字
		public TextView name;
		public ImageView avatar;
		/**
		 * Guid of the document currently bound to the row; null on category rows.
		 */
		public String objectGuid;
		public CheckBox noteSelected;
	}

	// ==============================================
	// adapter
	// ==============================================
	public static abstract class WizListNotesAdapterHelper implements WizDbAdapter.WizListAdapterHelper {

		/**
		 * View type ids returned by getItemViewType. They must stay below getViewTypeCount's value
		 * of 4, as ListView requires for row recycling.
		 */
		private static final int PERSONAL_NOTE = 0; // 个人笔记
		private static final int GROUP_NOTE = 1; // 群组笔记
		private static final int NOTE_NORMAL_CATEGORY = 2; // 分类
		private Context mContext;
		private WizAdapterHelperBase mHelper;
		private String mUserId;
		private WizDocumentsBatchActionModeHelper mBatchActionModeHelper;
		/**
		 * Documents from the most recent load, returned by getDocuments; null until the first
		 * getElements call. Search helpers also use it as a working list during a search.
		 */
		protected ArrayList<WizDocument> mDocuments;

		public WizListNotesAdapterHelper(String userId, Context ctx, WizAdapterHelperBase helper, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
			mUserId = userId;
			mContext = ctx;
			mHelper = helper;
			mBatchActionModeHelper = batchActionModeHelper;
		}

		@Override
		public View getView(WizListElement element, View convertView, ViewGroup parent, int position) {

			// The row type picks the builder, and the element is cast to the class that type
			// implies.
			switch (getItemViewType(element, position)) {
			case PERSONAL_NOTE:
				// 个人笔记_item
				convertView = WizCommonView.getListNotesView(mUserId, mContext, this, (WizListDocument) element, convertView, mBatchActionModeHelper);
				break;
			case GROUP_NOTE:
				// 群组笔记_item
				convertView = WizCommonView.getGroupListNotesView(mUserId, mContext, this, (WizListDocument) element, convertView, mBatchActionModeHelper);
				break;
			case NOTE_NORMAL_CATEGORY:
				// 普通分类_item
				convertView = WizCommonView.getNormalNoteCategory(mContext, (WizListDocumentCategory) element, convertView);
				break;
			}
			return convertView;
		}

		@Override
		public int getItemViewType(WizListElement currentElement, int position) {
			int itemViewType;
			if (currentElement instanceof WizListDocumentCategory) {
				itemViewType = NOTE_NORMAL_CATEGORY;
			} else {
				// Every non-category row is drawn as personal or group according to the current
				// database kind, not the document.
				itemViewType = getDb().isPersonalKb() ? PERSONAL_NOTE : GROUP_NOTE;
			}
			return itemViewType;
		}

		@Override
		public int getViewTypeCount() {
			return 4;
		}

		@Override
		public WizDatabase getDb() {
			return mHelper.getDb();
		}

		@Override
		public void onDataLoaded(Adapter adapter, Object elements, boolean done) {
			mHelper.onDataLoaded(adapter, elements, done);
		}

		@Override
		public ArrayList<WizListElement> getElements(WizAsyncActionThread thread, int count) {
			// Loads documents in the subclass's order and wraps each one as a WizListDocument.
			// When hasCategory is true, documents are grouped by category key. Groups come in the
			// order of each key's first document, each after its own category row. Example: keys
			// A, A, B, A for d1 to d4 give [A row, d1, d2, d4, B row, d3].
			mDocuments = getDocumentsSorted(thread, count);
			boolean isBiz = false;
			WizKb kb = getDb().getKb();
			// Group members are fetched on every load; they are read only when the knowledge base
			// is a business group one.
			HashMap<String, BizGroupUser> bizMembers = getDb().getBizGroupUsersByKbGuid(kb.kbGuid);
			if  (kb.isBizGroupKb()) {
				isBiz = true;
			}
			Map<String, List<WizListDocument>> maps = new HashMap<String, List<WizListDocument>>();
			ArrayList<WizListElement> data = new ArrayList<WizDbAdapter.WizListElement>();
			// In category mode each document's key is also stored on it, and keys records
			// first-seen order, because HashMap iteration order is not defined.
			if (hasCategory()) {
				List<String> keys = new ArrayList<String>();
				for (WizDocument doc : mDocuments) {
					WizListDocument listDocument = new WizListDocument(doc);
					changeOwnerByAlias(isBiz, bizMembers, listDocument);
					String key = getCategory(listDocument);
					listDocument.setCategory(key);
					if (maps.containsKey(key)) {
						maps.get(key).add(listDocument);
					} else {
						List<WizListDocument> arr = new ArrayList<WizDbAdapter.WizListDocument>();
						maps.put(key, arr);
						keys.add(key);
						arr.add(listDocument);
					}
				}
				// Emits a category row, then all documents with that key, for each key in
				// first-seen order.
				for (String key : keys) {
					data.add(new WizListDocumentCategory(key));
					data.addAll(maps.get(key));
				}
			} else {
				for (WizDocument doc : mDocuments) {
					WizListDocument listDocument = new WizListDocument(doc);
					changeOwnerByAlias(isBiz, bizMembers, listDocument);
					data.add(listDocument);
				}
			}
			return data;
		}

		/**
		 * Only in business group knowledge bases, and only when the member has a non-empty alias,
		 * the row's owner name becomes that alias. The member is looked up by the document's owner
		 * field.
		 */
		private void changeOwnerByAlias(boolean isBiz, HashMap<String, BizGroupUser> bizMembers, WizListDocument listDocument) {
			//修改alias
			if (isBiz) {
				BizGroupUser user = bizMembers.get(listDocument.owner);
				if  (user != null && !TextUtils.isEmpty(user.alias)) {
					listDocument.setOwnerName(user.alias);
				}
			}
		}

		public abstract ArrayList<WizDocument> getDocumentsSorted(WizAsyncActionThread thread, int count);

		public abstract boolean hasCategory();

		public abstract String getCategory(WizListDocument document);

		@Override
		public ArrayList<WizDocument> getDocuments() {

			return mDocuments;
		}


	}

	/**
	 * Modified-time order groups rows by the key returned by getModifiedTimeMonth; subclasses add
	 * only the document source.
	 */
	private static abstract class WizListNotesSortByModifiedTimeAdapterHelper extends WizListNotesAdapterHelper {

		public WizListNotesSortByModifiedTimeAdapterHelper(String userId, Context ctx, WizAdapterHelperBase helper, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
			super(userId,ctx,helper,batchActionModeHelper);
		}

		public boolean hasCategory() {
			return true;
		}

		/**
		 * Category key for modified-time grouping. getElements compares keys for equality, so
		 * documents with equal strings share one header.
		 */
		public String getCategory(WizListDocument document) {
			return document.getModifiedTimeMonth();
		}
	}

	/**
	 * Created-time order groups rows by the key returned by getCreatedTimeMonth.
	 */
	private static abstract class WizListNotesSortByCreatedTimeAdapterHelper extends WizListNotesAdapterHelper{
		public WizListNotesSortByCreatedTimeAdapterHelper(String userId, Context ctx, WizAdapterHelperBase helper, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
			super(userId,ctx,helper,batchActionModeHelper);
		}
		
		public boolean hasCategory() {
			return true;
		}
		
		public String getCategory(WizListDocument document) {
			return document.getCreatedTimeMonth();
		}
	}
	
	/**
	 * Title order has no category rows. getCategory is not called, because hasCategory returns
	 * false.
	 */
	private static abstract class WizListNotesSortByTitleAdapterHelper extends WizListNotesAdapterHelper {
		public WizListNotesSortByTitleAdapterHelper(String userId, Context ctx, WizAdapterHelperBase helper, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
			super(userId,ctx,helper,batchActionModeHelper);
		}
		
		public boolean hasCategory() {
			return false;
		}
		
		public String getCategory(WizListDocument document) {
			return null;
		}
		
	}

	/**
	 * Last-viewed order groups rows by the key returned by getLastViewedTimeMonth.
	 */
	private static abstract class WizListNotesSortByLastViewedTimeAdapterHelper extends WizListNotesAdapterHelper {
		public WizListNotesSortByLastViewedTimeAdapterHelper(String userId, Context ctx, WizAdapterHelperBase helper, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
			super(userId,ctx,helper,batchActionModeHelper);
		}
		
		public boolean hasCategory() {
			return true;
		}
		
		public String getCategory(WizListDocument document) {
			return document.getLastViewedTimeMonth();
		}
	}

	/**
	 * Whole knowledge base, at most count documents, in the database's modified-time order.
	 */
	private static class WizListRecentNotesSortByModifiedTimeAdapterHelper extends WizListNotesSortByModifiedTimeAdapterHelper {
		public WizListRecentNotesSortByModifiedTimeAdapterHelper(String userId, Context ctx, WizAdapterHelperBase helper, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
			super(userId,ctx,helper,batchActionModeHelper);
		}

		public ArrayList<WizDocument> getDocumentsSorted(WizAsyncActionThread thread, int count) {
			return getDb().getDocumentsByModifiedTime(count);
		}
	}

	/**
	 * Whole knowledge base, at most count documents, in the database's created-time order.
	 */
	private static class WizListRecentNotesSortByCreatedTimeAdapterHelper extends WizListNotesSortByCreatedTimeAdapterHelper {
		public WizListRecentNotesSortByCreatedTimeAdapterHelper(String userId, Context ctx, WizAdapterHelperBase helper, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
			super(userId,ctx,helper,batchActionModeHelper);
		}

		public ArrayList<WizDocument> getDocumentsSorted(WizAsyncActionThread thread, int count) {
			return getDb().getRecentDocumentsByCreatedTime(count);
		}
	}

	/**
	 * Whole knowledge base, at most count documents, in the database's title order; shown without
	 * category rows.
	 */
	private static class  WizListRecentNotesSortByTitleAdapterHelper extends WizListNotesSortByTitleAdapterHelper {
		public WizListRecentNotesSortByTitleAdapterHelper(String userId, Context ctx, WizAdapterHelperBase helper, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
			super(userId,ctx,helper,batchActionModeHelper);
		}

		public ArrayList<WizDocument> getDocumentsSorted(WizAsyncActionThread thread, int count) {
			return getDb().getRecentDocumentsByTitle(count);
		}
	}
	
	/**
	 * Whole knowledge base, at most count documents, in the database's last-viewed order.
	 */
	private static class WizListRecentNotesSortByLastViewedTimeAdapterHelper extends WizListNotesSortByLastViewedTimeAdapterHelper {
		public WizListRecentNotesSortByLastViewedTimeAdapterHelper(String userId, Context ctx, WizAdapterHelperBase helper, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
			super(userId,ctx,helper,batchActionModeHelper);
		}

		public ArrayList<WizDocument> getDocumentsSorted(WizAsyncActionThread thread, int count) {
			return getDb().getRecentDocumentsByLastViewedTime(count);
		}
	}
	
	
	
	/**
	 * One folder, or the folder and its subfolders when mIncludeChildren is true. count is
	 * ignored, so the whole folder loads at once.
	 */
	private static class WizListFolderNotesSortByModifiedTimeAdapterHelper extends WizListNotesSortByModifiedTimeAdapterHelper {
		private String mLocation;
		private boolean mIncludeChildren;

		public WizListFolderNotesSortByModifiedTimeAdapterHelper(String userId, Context ctx, WizAdapterHelperBase helper, String location, boolean includeChildren, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
			super(userId,ctx,helper,batchActionModeHelper);
			mLocation = location;
			mIncludeChildren = includeChildren;
		}

		public ArrayList<WizDocument> getDocumentsSorted(WizAsyncActionThread thread, int count) {
			return getDb().getDocumentsByLocationSortByModifiedTime(mLocation, mIncludeChildren);
		}
	}
	
	/**
	 * Folder documents in created-time order; count is ignored.
	 */
	private static class WizListFolderNotesSortByCreatedTimeAdapterHelper extends WizListNotesSortByCreatedTimeAdapterHelper {
		private String mLocation;
		private boolean mIncludeChildren;

		public WizListFolderNotesSortByCreatedTimeAdapterHelper(String userId, Context ctx, WizAdapterHelperBase helper, String location, boolean includeChildren, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
			super(userId,ctx,helper,batchActionModeHelper);
			mLocation = location;
			mIncludeChildren = includeChildren;
		}

		public ArrayList<WizDocument> getDocumentsSorted(WizAsyncActionThread thread, int count) {
			return getDb().getDocumentsByLocationSortByCreatedTime(mLocation, mIncludeChildren);
		}
	}
	
	/**
	 * Folder documents in title order, without category rows; count is ignored.
	 */
	private static class  WizListFolderNotesSortByTitleAdapterHelper extends WizListNotesSortByTitleAdapterHelper {
		private String mLocation;
		private boolean mIncludeChildren;

		public WizListFolderNotesSortByTitleAdapterHelper(String userId, Context ctx, WizAdapterHelperBase helper, String location, boolean includeChildren, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
			super(userId,ctx,helper,batchActionModeHelper);
			mLocation = location;
			mIncludeChildren = includeChildren;
		}

		public ArrayList<WizDocument> getDocumentsSorted(WizAsyncActionThread thread, int count) {
			return getDb().getDocumentsByLocationSortByTitle(mLocation, mIncludeChildren);
		}
	}
	
	/**
	 * Folder documents in last-viewed order; count is ignored.
	 */
	private static class WizListFolderNotesSortByLastViewedTimeAdapterHelper extends WizListNotesSortByLastViewedTimeAdapterHelper {
		private String mLocation;
		private boolean mIncludeChildren;

		public WizListFolderNotesSortByLastViewedTimeAdapterHelper(String userId, Context ctx, WizAdapterHelperBase helper, String location, boolean includeChildren, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
			super(userId,ctx,helper,batchActionModeHelper);
			mLocation = location;
			mIncludeChildren = includeChildren;
		}

		public ArrayList<WizDocument> getDocumentsSorted(WizAsyncActionThread thread, int count) {
			return getDb().getDocumentsByLocationSortByLastViewedTime(mLocation, mIncludeChildren);
		}
	}
	
	
	/**
	 * Documents carrying mTagGuid, plus child tags when mIncludeChildren is true, in modified-time
	 * order; count is ignored.
	 */
	private static class WizListTagNotesSortByModifiedTimeAdapterHelper extends WizListNotesSortByModifiedTimeAdapterHelper {
		private String mTagGuid;
		private boolean mIncludeChildren;

		public WizListTagNotesSortByModifiedTimeAdapterHelper(String userId, Context ctx, WizAdapterHelperBase helper, String tagGuid, boolean includeChildren, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
			super(userId,ctx,helper,batchActionModeHelper);
			mTagGuid = tagGuid;
			mIncludeChildren = includeChildren;
		}

		public ArrayList<WizDocument> getDocumentsSorted(WizAsyncActionThread thread, int count) {
			return getDb().getDocumentsByTagSortByModifiedTime(mTagGuid, mIncludeChildren);
		}
	}
	
	/**
	 * Tag documents in created-time order; count is ignored.
	 */
	private static class WizListTagNotesSortByCreatedTimeAdapterHelper extends WizListNotesSortByCreatedTimeAdapterHelper {
		private String mTagGuid;
		private boolean mIncludeChildren;

		public WizListTagNotesSortByCreatedTimeAdapterHelper(String userId, Context ctx, WizAdapterHelperBase helper, String tagGuid, boolean includeChildren, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
			super(userId,ctx,helper,batchActionModeHelper);
			mTagGuid = tagGuid;
			mIncludeChildren = includeChildren;
		}

		public ArrayList<WizDocument> getDocumentsSorted(WizAsyncActionThread thread, int count) {
			return getDb().getDocumentsByTagSortByCreatedTime(mTagGuid, mIncludeChildren);
		}
	}
	
	/**
	 * Tag documents in title order, without category rows; count is ignored.
	 */
	private static class  WizListTagNotesSortByTitleAdapterHelper extends WizListNotesSortByTitleAdapterHelper {
		private String mTagGuid;
		private boolean mIncludeChildren;

		public WizListTagNotesSortByTitleAdapterHelper(String userId, Context ctx, WizAdapterHelperBase helper, String tagGuid, boolean includeChildren, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
			super(userId,ctx,helper,batchActionModeHelper);
			mTagGuid = tagGuid;
			mIncludeChildren = includeChildren;
		}

		public ArrayList<WizDocument> getDocumentsSorted(WizAsyncActionThread thread, int count) {
			return getDb().getDocumentsByTagSortByTitle(mTagGuid, mIncludeChildren);
		}
	}
	
	/**
	 * Tag documents in last-viewed order; count is ignored.
	 */
	private static class WizListTagNotesSortByLastViewedTimeAdapterHelper extends WizListNotesSortByLastViewedTimeAdapterHelper {
		private String mTagGuid;
		private boolean mIncludeChildren;

		public WizListTagNotesSortByLastViewedTimeAdapterHelper(String userId, Context ctx, WizAdapterHelperBase helper, String tagGuid, boolean includeChildren, WizDocumentsBatchActionModeHelper batchActionModeHelper) {
			super(userId,ctx,helper,batchActionModeHelper);
			mTagGuid = tagGuid;
			mIncludeChildren = includeChildren;
		}

		public ArrayList<WizDocument> getDocumentsSorted(WizAsyncActionThread thread, int count) {
			return getDb().getDocumentsByTagSortByLastViewedTime(mTagGuid, mIncludeChildren);
		}
	}
	
	/**
	 * Supplies the search text and a result cache shared by all four search helpers. A null result
	 * means no search has run yet.
	 */
	public interface WizSearchNotesHelper extends WizAdapterHelperBase {
		public String getSearchText();

		public ArrayList<WizDocument> getSearchResult();

		public void setSearchResult(ArrayList<WizDocument> arrAll);
	}
	
	/**
	 * Search helpers take their documents from the shared cache or a fresh search, then sort them
	 * in memory with the subclass comparator, because search results arrive unordered.
	 */
	private static abstract  class WizSearchNotesAdapterHelper extends WizListNotesAdapterHelper {
		private WizSearchNotesHelper mHelper;
		private String mPassword;
		private Context mContext;
		public WizSearchNotesAdapterHelper(String userId, String password, Context ctx, WizSearchNotesHelper helper, WizDocumentsBatchActionModeHelper actionMode) {
			super(userId,ctx,helper,actionMode);
			mPassword = password;
			mHelper = helper;
			mContext = ctx;
		}

		/**
		 * With no cached result, runs the full search and caches it. Otherwise each cached
		 * document is re-read from the local database by guid, and documents that no longer exist
		 * are dropped. count is ignored.
		 */
		public ArrayList<WizDocument> getDocumentsSorted(WizAsyncActionThread thread, int count) {
			ArrayList<WizDocument> documents = mHelper.getSearchResult();
			if (documents == null) {
				documents = getSearchResult(thread);
				mHelper.setSearchResult(documents);
			} else {
				WizDatabase db = mHelper.getDb();
				ArrayList<WizDocument> newDocuments = new ArrayList<WizDocument>();
				for (WizDocument doc : documents) {
					WizDocument newDocument = db.getDocumentByGuid(doc.guid);
					if (newDocument != null) {
						newDocuments.add(newDocument);
					}
				}
				documents = newDocuments;
				mHelper.setSearchResult(documents);
			}
			// Collections.sort works in place, and documents is the object just stored in the
			// cache, so the cache takes this order as well.
			Collections.sort(documents, getSortComparor());
			return documents;
		}

		/**
		 * Empty or null keywords give an empty list without any query. Otherwise local matches
		 * come first. Users who are not anonymous then also get up to 200 server matches, which
		 * are appended after the local ones.
		 */
		private ArrayList<WizDocument> getSearchResult(WizAsyncActionThread thread) {
			String keywords = mHelper.getSearchText();
			
			ArrayList<WizDocument> arrLocal;
			if (keywords == null || keywords.length() == 0) {
				arrLocal = new ArrayList<WizObject.WizDocument>();
			} else {
				// mDocuments holds the local matches and later collects the server hits too, so
				// the merged list is built from it.
				mDocuments = getDb().searchDocumentsByKeys(keywords);
				arrLocal = new ArrayList<WizDocument>();
				HashSet<String> documentSetLocal = new HashSet<String>();
				WizDatabase db = mHelper.getDb();
				String kbGuid = db.getKbGuid();
				String userId = db.getUserId();
				WizKb kb = db.getKbByGuid(kbGuid);

				for (WizDocument doc : mDocuments) {
					WizListDocument listDocument = new WizListDocument(doc);
					arrLocal.add(listDocument);
					documentSetLocal.add(doc.guid);
				}

				// Anonymous users stop after the local search. For others, the worker thread's
				// priority is lowered before the network calls.
				if (!WizDatabase.isAnonymousUserId(userId)) {
					thread.setPriority(Thread.MIN_PRIORITY);
					try {
						// When the knowledge base has no stored database URL, the user logs in
						// once to refresh account data, logs out, and the knowledge base is
						// re-read. If there is still no URL, only local results are returned.
						if (kb.kbDatabaseUrl == null || kb.kbDatabaseUrl.length() == 0) {
							WizASXmlRpcServer as = new WizASXmlRpcServer(mContext, userId);
							WizObject.WizUserInfo userInfo = as.clientLogin(mPassword);
							db.onUserLogin(userInfo);
							as.clientLogout();
							kb = db.getKbByGuid(kbGuid);
							if (kb.kbDatabaseUrl == null || kb.kbDatabaseUrl.length() == 0) {
								return arrLocal;
							}
						}

						// A token is obtained with the stored password and used to query the
						// knowledge server at the knowledge base's URL.
						String token = WizASXmlRpcServer.getToken(mContext, userId, mPassword);
						WizKSXmlRpcServer ks = new WizKSXmlRpcServer(mContext, kb.kbDatabaseUrl, userId, token, kbGuid);
						ArrayList<WizDocument> documentsServer = ks.getDocumentsBykey(keywords, 200);
						ArrayList<WizDocument> documentsOnServer = new ArrayList<WizDocument>();
						for (WizDocument doc : documentsServer) {
							// Skips documents already collected, whether local matches or earlier
							// server hits, and any whose location starts with the deleted-items
							// folder path.
							if (documentSetLocal.contains(doc.guid) || doc.location.startsWith("/Deleted Items/")) {
								continue;
							}
							
							// Documents unknown locally are queued for saving and use their
							// modified date as last-read date, so last-viewed sorting has a value.
							// Known documents take the server-changed flag and last-viewed date
							// from the local row.
							if (db.getDocumentByGuid(doc.guid) == null) {
								documentsOnServer.add(doc);
								doc.dateLastRead = doc.dateModified;
							} else {
								doc.serverChanged = db.getDocumentServerChanged(doc.guid);
								doc.dateLastRead = db.getDocumentLastViewed(doc.guid);
							}
							// Recording the guid stops duplicate server hits from being added
							// twice.
							documentSetLocal.add(doc.guid);
							mDocuments.add(doc);
						}
						if (documentsOnServer.size() > 0) {
							// Unknown documents are written in one batch. This is what lets later
							// cache refreshes re-read them by guid.
							db.saveServerDocuments(documentsOnServer);
						}
						ArrayList<WizDocument> arrAll = new ArrayList<WizDocument>();
						for (WizDocument doc : mDocuments) {
							WizListDocument listDocument = new WizListDocument(doc);
							arrAll.add(listDocument);
						}
						// The result switches to the merged list only after the whole server step
						// succeeds. Any exception above keeps the local-only list.
						arrLocal = arrAll;
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (XmlRpcException e) {
						e.printStackTrace();
					} catch (XmlRpcFault fault) {
						fault.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			return arrLocal;
		}

		/**
		 * Comparator used to order search results; each subclass picks the field and direction.
		 */
		protected abstract Comparator<WizDocument> getSortComparor();
	}
	
	private static class WizListSearchNotesSortByModifiedTimeAdapterHelper extends WizSearchNotesAdapterHelper{
		public WizListSearchNotesSortByModifiedTimeAdapterHelper(String userId,String password, Context ctx, WizSearchNotesHelper helper, WizDocumentsBatchActionModeHelper actionMode) {
			super(userId,password,ctx,helper,actionMode);
		}
		
		/**
		 * Orders by dateModified in descending order. The values are compared as strings with the
		 * default-locale Collator, and a new Collator is fetched for every comparison.
		 */
		protected Comparator<WizDocument> getSortComparor() {
			Comparator<WizDocument> comparor = new Comparator<WizDocument>() {
				public int compare(WizDocument lhs, WizDocument rhs) {
					Collator cmp = Collator.getInstance();
					return cmp.compare( rhs.dateModified,lhs.dateModified);
				}
			};
			return comparor;
		}
		
		public boolean hasCategory() {
			return true;
		}
		
		public String getCategory(WizListDocument document) {
			return document.getModifiedTimeMonth();
		}
	}
	
	private static class WizListSearchNotesSortByCreatedTimeAdapterHelper extends WizSearchNotesAdapterHelper{
		public WizListSearchNotesSortByCreatedTimeAdapterHelper(String userId,String password, Context ctx, WizSearchNotesHelper helper, WizDocumentsBatchActionModeHelper actionMode) {
			super(userId,password,ctx,helper,actionMode);
		}
		
		/**
		 * Orders by dateCreated in descending order, comparing the values as strings with the
		 * default-locale Collator.
		 */
		protected Comparator<WizDocument> getSortComparor() {
			Comparator<WizDocument> comparor = new Comparator<WizDocument>() {
				public int compare(WizDocument lhs, WizDocument rhs) {
					Collator cmp = Collator.getInstance();
					return cmp.compare( rhs.dateCreated,lhs.dateCreated);
				}
			};
			return comparor;
		}
		
		public boolean hasCategory() {
			return true;
		}
		
		public String getCategory(WizListDocument document) {
			return document.getCreatedTimeMonth();
		}
	}
	
	private static class WizListSearchNotesSortByTitleAdapterHelper extends WizSearchNotesAdapterHelper{
		public WizListSearchNotesSortByTitleAdapterHelper(String userId,String password, Context ctx, WizSearchNotesHelper helper, WizDocumentsBatchActionModeHelper actionMode) {
			super(userId,password,ctx,helper,actionMode);
		}
		
		/**
		 * Orders titles in ascending order by the default locale's collation rules rather than by
		 * raw character codes.
		 */
		protected Comparator<WizDocument> getSortComparor() {
			Comparator<WizDocument> comparor = new Comparator<WizDocument>() {
				public int compare(WizDocument lhs, WizDocument rhs) {
					Collator cmp = Collator.getInstance();
					return cmp.compare(lhs.title, rhs.title);
				}
			};
			return comparor;
		}
		
		public boolean hasCategory() {
			return false;
		}
		
		public String getCategory(WizListDocument document) {
			return null;
		}
	}
	
	private static class WizListSearchNotesSortByLastViewedTimeAdapterHelper extends WizSearchNotesAdapterHelper{
		public WizListSearchNotesSortByLastViewedTimeAdapterHelper(String userId,String password, Context ctx, WizSearchNotesHelper helper, WizDocumentsBatchActionModeHelper actionMode) {
			super(userId,password,ctx,helper,actionMode);
		}
		
		/**
		 * Orders by dateLastRead in descending order. Server-only hits have it set from
		 * dateModified during the search.
		 */
		protected Comparator<WizDocument> getSortComparor() {
			Comparator<WizDocument> comparor = new Comparator<WizDocument>() {
				public int compare(WizDocument lhs, WizDocument rhs) {
					Collator cmp = Collator.getInstance();
					return cmp.compare( rhs.dateLastRead,lhs.dateLastRead);
				}
			};
			return comparor;
		}
		
		public boolean hasCategory() {
			return true;
		}
		
		public String getCategory(WizListDocument document) {
			return document.getLastViewedTimeMonth();
		}
	}

	// ==============================================
	// tree view
	// ==============================================

	private static class WizTreeLocationAdapterHelper implements WizDbAdapter.WizTreeAdapterHelper {
		Context mContext;
		WizAdapterHelperBase mHelper;

		public WizTreeLocationAdapterHelper(Context ctx, WizAdapterHelperBase helper) {
			mContext = ctx;
			mHelper = helper;
		}

		@Override
		public ArrayList<WizTreeElement> getRootElements() {
			// Root locations are read from the database again on every call and wrapped as tree
			// elements.
			ArrayList<WizLocation> locatons = getDb().getRootLocations();
			ArrayList<WizTreeElement> rootElement = new ArrayList<WizTreeElement>();
			for (WizLocation loc : locatons) {
				rootElement.add(new WizTreeLocation(loc));
			}
			return rootElement;
		}

		@Override
		public void onDataLoaded(Adapter adapter, Object elements, boolean done) {
			mHelper.onDataLoaded(adapter, elements, done);
		}

		@Override
		public View getView(HashSet<String> selectedItemsId, WizTreeElement mElement, View view, ViewGroup parent) {
			// Only the folder icon's width is used, to size the per-level indent. Folder rows
			// never show checkboxes.
			Bitmap iconFolder = WizResources.getBitmap(mContext, R.drawable.icon_for_folder);
			boolean showCheckBox = false;
			boolean checked = false;
			final View treeItemView = WizCommonView.getTreeItemView(mContext, this, mElement, view, iconFolder, showCheckBox, checked, R.drawable.icon_expanded_false, R.drawable.icon_expanded_true, null , R.layout.list_item_tree_item);


			return treeItemView;
		}

		@Override
		public WizDatabase getDb() {
			return mHelper.getDb();
		}

		@Override
		public ImageView getButtonIcon(View v) {
			// v must be a row built by one of the tree item builders, because its tag is cast to
			// TreeViewHolder without a check.
			TreeViewHolder holder = (TreeViewHolder) v.getTag();
			return holder.expandedIcon;
		}

		@Override
		public CheckBox getOptCheckBox(View v) {
			// Folder trees have no selection checkbox, so there is nothing to return.
			return null;
		}
	}

	/**
	 * Folder helper that draws rows with root-item styling and, when mIsOfflineShow is true, marks
	 * offline folders.
	 */
	private static class WizTreeLocationAdapterHelper2RootItemSpecial extends WizTreeLocationAdapterHelper{
		private boolean mIsOfflineShow;

		public WizTreeLocationAdapterHelper2RootItemSpecial(Context ctx, WizAdapterHelperBase helper , boolean isOfflineShow) {
			super(ctx, helper);
			mIsOfflineShow = isOfflineShow;
		}

		@Override
		public View getView(HashSet<String> selectedItemsId, WizTreeElement mElement, View view, ViewGroup parent) {

			Bitmap iconFolder = WizResources.getBitmap(mContext, R.drawable.icon_for_folder);
			boolean showCheckBox = false;
			boolean checked = false;
			final View treeItemView = WizCommonView.getTreeItemView2RootItemSpecial(mContext, this, mElement, view, iconFolder, showCheckBox, checked, R.drawable.icon_expanded_false2, R.drawable.icon_expanded_true2, null , R.layout.list_item_tree_item2  , mIsOfflineShow);

			return treeItemView;
		}

	}

	/**
	 * Folder helper that draws second-style rows through getTreeItemView2.
	 */
	private static class WizTreeLocationAdapterHelper2 extends WizTreeLocationAdapterHelper{
		public WizTreeLocationAdapterHelper2(Context ctx, WizAdapterHelperBase helper) {
			super(ctx, helper);
		}

		@Override
		public View getView(HashSet<String> selectedItemsId, WizTreeElement mElement, View view, ViewGroup parent) {
			Bitmap iconFolder = WizResources.getBitmap(mContext, R.drawable.icon_for_folder);
			boolean showCheckBox = false;
			boolean checked = false;
			final View treeItemView = WizCommonView.getTreeItemView2(mContext, this, mElement, view, iconFolder, showCheckBox, checked, R.drawable.icon_expanded_false2, R.drawable.icon_expanded_true2, null , R.layout.list_item_tree_item2);
			return treeItemView;
		}
	}

	/**
	 * Tag tree helper. In personal knowledge bases it uses the tag layout, tag icons and level
	 * backgrounds; in other knowledge bases it uses the plain tree layout without backgrounds.
	 */
	private static class WizTreeTagAdapterHelper implements WizTreeAdapterHelper {
		Context mContext;
		WizAdapterHelperBase mHelper;
		/**
		 * include ungrouped folder
		 */
		private boolean mIncludeUnGrouped = true;

		/**
		 * selectedItemsId is not stored here; getView receives it again from the adapter on each
		 * call.
		 */
		public WizTreeTagAdapterHelper(Context ctx, WizAdapterHelperBase helper, HashSet<String> selectedItemsId,boolean includeUngrouped) {
			mContext = ctx;
			mHelper = helper;
			mIncludeUnGrouped = includeUngrouped;
		}

		@Override
		public ArrayList<WizTreeElement> getRootElements() {
			ArrayList<WizTag> tags = getDb().getRootTags(mIncludeUnGrouped);
			ArrayList<WizTreeElement> rootElement = new ArrayList<WizTreeElement>();
			for (WizTag tag : tags) {
				rootElement.add(new WizTreeTag(tag));
			}
			return rootElement;
		}

		@Override
		public void onDataLoaded(Adapter adapter, Object elements, boolean done) {
			mHelper.onDataLoaded(adapter, elements, done);
		}

		@Override
		public View getView(HashSet<String> selectedItemsId, WizTreeElement mElement, View view, ViewGroup parent) {

			// A row counts as expanded unless it has children and is collapsed, so leaves use the
			// expanded background set.
			final WizDatabase db = mHelper.getDb();
			final boolean isPersonal = db.isPersonalKb();
			Bitmap iconFolder = WizResources.getBitmap(mContext, R.drawable.icon_for_tag);

			boolean hasChildren = mElement.hasChildren(this);
			boolean expanded = true;
			if (hasChildren && !mElement.isExpanded()) {
				expanded = false;
			}

			// Non-personal knowledge bases pass null, which skips the background and count logic
			// in the row builder.
			int[] backgrounds = null;
			if (isPersonal) {
				if (expanded) {
					backgrounds = mTagBackgroundResourceId;
				} else {
					backgrounds = mTagGroupBackgroundResourceId;
				}
			}
			boolean showCheckBox;
			// A selection set, even an empty one, turns on checkboxes. A row is ticked only when
			// its id is in the set.
			if (selectedItemsId != null) {
				showCheckBox = true;
			} else {
				showCheckBox = false;
			}
			boolean checked = false;
			if (selectedItemsId != null) {
				String guid = mElement.getId();
				checked = selectedItemsId.contains(guid);
			}
			// Personal knowledge bases get tag-specific icons and layout; others get the standard
			// folder tree icons and layout.
			final int collapsedResId = isPersonal ? R.drawable.icon_tag_expanded_false : R.drawable.icon_expanded_false;
			final int epxandedResId = isPersonal ? R.drawable.icon_tag_expanded : R.drawable.icon_expanded_true;
			final int layoutResId = isPersonal ? R.layout.list_item_tree_item_tag : R.layout.list_item_tree_item;

			final View treeItemView = WizCommonView.getTreeItemView(mContext, this, mElement, view, iconFolder, showCheckBox, checked, collapsedResId, epxandedResId, backgrounds, layoutResId);

			return treeItemView;
		}

		@Override
		public WizDatabase getDb() {
			return mHelper.getDb();
		}

		@Override
		public ImageView getButtonIcon(View v) {
			TreeViewHolder holder = (TreeViewHolder) v.getTag();
			return holder.expandedIcon;
		}

		@Override
		public CheckBox getOptCheckBox(View v) {
			// Tag rows expose their checkbox so the adapter can toggle selection.
			TreeViewHolder holder = (TreeViewHolder) v.getTag();
			return holder.treecheckBox;
		}

	}

	/**
	 * In personal knowledge bases this draws exactly like WizTreeTagAdapterHelper. In others it
	 * uses second-style icons and layout with root-item styling and optional offline markers.
	 */
	private static class WizTreeTagAdapterHelper2RootItemSpecial extends WizTreeTagAdapterHelper
	{
		private boolean mIsOfflineShow;

		public WizTreeTagAdapterHelper2RootItemSpecial(Context ctx, WizAdapterHelperBase helper, HashSet<String> selectedItemsId, boolean includeUngrouped , final boolean isOfflineShow) {
			super(ctx, helper, selectedItemsId, includeUngrouped);
			mIsOfflineShow = isOfflineShow ;
		}

		@Override
		public View getView(HashSet<String> selectedItemsId, WizTreeElement mElement, View view, ViewGroup parent) {
			final WizDatabase db = mHelper.getDb();
			final boolean isPersonal = db.isPersonalKb();
			Bitmap iconFolder = WizResources.getBitmap(mContext, R.drawable.icon_for_tag);

			boolean hasChildren = mElement.hasChildren(this);
			boolean expanded = true;
			if (hasChildren && !mElement.isExpanded()) {
				expanded = false;
			}

			int[] backgrounds = null;
			if (isPersonal) {
				if (expanded) {
					backgrounds = mTagBackgroundResourceId;
				} else {
					backgrounds = mTagGroupBackgroundResourceId;
				}
			}
			boolean showCheckBox;
			if (selectedItemsId != null) {
				showCheckBox = true;
			} else {
				showCheckBox = false;
			}
			boolean checked = false;
			if (selectedItemsId != null) {
				String guid = mElement.getId();
				checked = selectedItemsId.contains(guid);
			}
			final int collapsedResId = isPersonal ? R.drawable.icon_tag_expanded_false : R.drawable.icon_expanded_false2;
			final int epxandedResId = isPersonal ? R.drawable.icon_tag_expanded : R.drawable.icon_expanded_true2;
			final int layoutResId = isPersonal ? R.layout.list_item_tree_item_tag : R.layout.list_item_tree_item2;

			// Personal tag layouts are drawn by getTreeItemView; only other knowledge bases go
			// through the root-item builder.
			final View treeItemView = isPersonal ? WizCommonView.getTreeItemView(mContext, this, mElement, view, iconFolder, showCheckBox, checked, collapsedResId, epxandedResId, backgrounds, layoutResId) : WizCommonView.getTreeItemView2RootItemSpecial(mContext, this, mElement, view, iconFolder, showCheckBox, checked, collapsedResId, epxandedResId, backgrounds, layoutResId , mIsOfflineShow);

			return treeItemView;
		}

	}
	/**
	 * Tag helper that draws through getTreeItemView2 and uses second-style icons and layout
	 * outside personal knowledge bases.
	 */
	private static class WizTreeTagAdapterHelper2 extends WizTreeTagAdapterHelper
	{

		public WizTreeTagAdapterHelper2(Context ctx, WizAdapterHelperBase helper, HashSet<String> selectedItemsId, boolean includeUngrouped) {
			super(ctx, helper, selectedItemsId, includeUngrouped);
		}

		@Override
		public View getView(HashSet<String> selectedItemsId, WizTreeElement mElement, View view, ViewGroup parent) {
			final WizDatabase db = mHelper.getDb();
			final boolean isPersonal = db.isPersonalKb();
			Bitmap iconFolder = WizResources.getBitmap(mContext, R.drawable.icon_for_tag);

			boolean hasChildren = mElement.hasChildren(this);
			boolean expanded = true;
			if (hasChildren && !mElement.isExpanded()) {
				expanded = false;
			}

			int[] backgrounds = null;
			if (isPersonal) {
				if (expanded) {
					backgrounds = mTagBackgroundResourceId;
				} else {
					backgrounds = mTagGroupBackgroundResourceId;
				}
			}
			boolean showCheckBox;
			if (selectedItemsId != null) {
				showCheckBox = true;
			} else {
				showCheckBox = false;
			}
			boolean checked = false;
			if (selectedItemsId != null) {
				String guid = mElement.getId();
				checked = selectedItemsId.contains(guid);
			}
			final int collapsedResId = isPersonal ? R.drawable.icon_tag_expanded_false : R.drawable.icon_expanded_false2;
			final int epxandedResId = isPersonal ? R.drawable.icon_tag_expanded : R.drawable.icon_expanded_true2;
			final int layoutResId = isPersonal ? R.layout.list_item_tree_item_tag : R.layout.list_item_tree_item2;
			final View treeItemView = WizCommonView.getTreeItemView2(mContext, this, mElement, view, iconFolder, showCheckBox, checked, collapsedResId, epxandedResId, backgrounds, layoutResId);

			
			return treeItemView;
		}

	}

	/**
	 * Child-view cache stored in each tree row's tag. treeMark and treeItemOffline are filled only
	 * by getTreeItemView2, and any field is null when the layout lacks that view.
	 */
	public static class TreeViewHolder {
		TextView text;
		TextView countText;
		ImageView expandedIcon;
		View treeMark;
		View treeItemBackground;
		CheckBox treecheckBox;
		View treeItemOffline;
		 
	}

}
