/*
 * Feeds a tablet sidebar list with a flattened tree: top category rows (recent notes, folders,
 * tags) followed by whichever folder or tag rows are currently expanded beneath them. refreshData
 * builds the root rows in a background action, re-expands every id remembered in mExpandItems,
 * then swaps the new list in and notifies. Expanding inserts an element's children right after it,
 * and collapsing removes the following rows of deeper level, so the list order mirrors the tree
 * order. getView picks one of three row layouts, and the highlighted row is the one whose id
 * equals mCurrentSelectedId.
 */
package cn.lormeza.note.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lormeza.note.R;
import cn.lormeza.note.sdk.ResourceUtils;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizAsyncAction.WizAction;
import cn.lormeza.sdk.api.WizAsyncAction.WizAsyncActionThread;
import cn.lormeza.sdk.api.WizObject.WizLocation;
import cn.lormeza.sdk.api.WizObject.WizTag;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter.WizTreeElement;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter.WizTreeLocation;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter.WizTreeTag;
import cn.lormeza.sdk.util.UIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TabletDocumentCategoryAdapter extends BaseAdapter {
	private Context mContext;
	private WizDatabase mDb;
	/**
	 * Flat display list in tree order; refreshData's completion replaces it whole, while expand
	 * and collapse edit it in place.
	 */
	private List<WizTreeElement> mElements = new ArrayList<WizTreeElement>();
	/**
	 * Ids of expanded elements, kept across refreshData rebuilds so the same branches reopen;
	 * synchronized because the background refresh adds to it while clicks add and remove entries.
	 */
	private Set<String> mExpandItems = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Category ids are their string resource ids turned into text, so this starting value matches
	 * the recent notes row and highlights it before any selection is made.
	 */
	private String mCurrentSelectedId = String
			.valueOf(R.string.recent_notes);

	/**
	 * Loading starts here but finishes asynchronously, so getCount returns 0 until the background
	 * action delivers its list.
	 */
	public TabletDocumentCategoryAdapter(Context context, WizDatabase db) {
		mContext = context;
		mDb = db;
		refreshData();
	}

	@Override
	public int getCount() {
		return mElements.size();
	}

	/**
	 * Only stores the id; the caller must call notifyDataSetChanged for the highlight to move.
	 * Categories compare by string resource id, folder and tag rows by element id.
	 */
	public void setCurrentSelectedId(String currentSelectedId) {
		mCurrentSelectedId = currentSelectedId;
	}

	@Override
	public Object getItem(int position) {
		return mElements.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}

	/**
	 * These values select the three layouts; getViewTypeCount must stay equal to their count for
	 * view recycling to hand back a view of the right layout.
	 */
	private static final int VIEW_TYPE_CATEGORY = 0;
	private static final int VIEW_TYPE_LOCATION = 1;
	private static final int VIEW_TYPE_TAG = 2;

	@Override
	public int getItemViewType(int position) {
		Object item = getItem(position);
		if (item instanceof DocumentCategoryItem) {
			return VIEW_TYPE_CATEGORY;
		} else if (item instanceof WizTreeLocation) {
			return VIEW_TYPE_LOCATION;
		} else if (item instanceof WizTreeTag) {
			if (mDb.isPersonalKb()) {
				return VIEW_TYPE_TAG;
			}
			// 团队没有标签，只有文件夹
			return VIEW_TYPE_LOCATION;
		}
		// Element kinds not matched above fall back to the category layout.
		return VIEW_TYPE_CATEGORY;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The view type decides which holder subclass a recycled view carries, so the cast to the
		// common ViewHolder below holds for all three layouts.
		final int type = getItemViewType(position);

		switch (type) {
		case VIEW_TYPE_CATEGORY:
			convertView = getViewForCategory(position, convertView);
			break;
		case VIEW_TYPE_LOCATION:
			convertView = getViewForLocations(position, convertView);
			break;
		case VIEW_TYPE_TAG:
			convertView = getViewForTags(position, convertView);
			break;
		default:
			break;
		}
		// The listener is replaced on every bind so it captures this row's current position; a
		// recycled view would otherwise toggle the row it showed before.
		ImageView expandImg = ((ViewHolder) convertView.getTag()).expandedIcon;
		if (expandImg != null) {
			expandImg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggling changes the list size and shifts later positions, so the refresh
					// rebinds every visible row with fresh positions and listeners.
					expandOrCollapseItemWithRefresh(position);
				}
			});
		}
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of VIEW_TYPE constants (0 to 2); every value returned by
		// getItemViewType has to be below this count.
		return 3;
	}

	/**
	 * Inflates the category layout only when no recycled view is offered, caching its child views
	 * in a CategoryViewHolder stored as the view tag.
	 */
	private View getViewForCategory(int position, View convertView_) {
		DocumentCategoryItem item = (DocumentCategoryItem) getItem(position);
		CategoryViewHolder holder = null;
		if (convertView_ == null) {
			convertView_ = View.inflate(mContext,
					R.layout.list_item_tablet_document_category, null);
			holder = new CategoryViewHolder();

			holder.categoryContainer = convertView_
					.findViewById(R.id.tablet_document_category_container);
			holder.categoryName = (TextView) convertView_
					.findViewById(R.id.tablet_document_category_name);
			holder.categoryIcon = (ImageView) convertView_
					.findViewById(R.id.tablet_document_category_icon);
			holder.expandedIcon = (ImageView) convertView_
					.findViewById(R.id.tablet_document_category_status);
			holder.categoryIndicator = convertView_
					.findViewById(R.id.tablet_document_category_indicator);
			holder.categoryShadow = convertView_
					.findViewById(R.id.tablet_document_category_shadow);

			convertView_.setTag(holder);
		} else {
			holder = (CategoryViewHolder) convertView_.getTag();
		}
		holder.guid = item.getId();

		holder.categoryName.setText(item.getTitle());
		showCategoryExpandedIcon(item, holder);

		String selectedId = item.getId();
		// Highlighting needs both a matching id and selectedEnable; getRootElements builds only
		// the recent notes row with selectedEnable true, so the folders and tags headers never
		// appear selected.
		if (TextUtils.equals(mCurrentSelectedId, selectedId)
				&& item.isSelectedEnable()) {
			showCategoryPressedStatus(item, holder);
		} else {
			showCategoryNormalStatus(item, holder);
		}
		return convertView_;
	}

	/**
	 * Sets every property that showCategoryPressedStatus changes, so a recycled row loses an
	 * earlier highlight when rebound.
	 */
	private void showCategoryNormalStatus(DocumentCategoryItem item,
			CategoryViewHolder holder) {
		if (holder == null) {
			return;
		}
		holder.categoryIcon.setImageResource(item.getDrawableId());
		holder.categoryName.setTextColor(ResourceUtils.getColor(mContext,
				R.attr.colorWizPrimaryText));
		holder.categoryContainer.setBackgroundColor(ResourceUtils.getColor(
				mContext, R.attr.colorListParent));

		holder.categoryIndicator.setVisibility(View.INVISIBLE);
		holder.categoryShadow.setVisibility(View.VISIBLE);

	}

	private void showCategoryPressedStatus(DocumentCategoryItem item,
			CategoryViewHolder holder) {
		if (holder == null) {
			return;
		}
		holder.categoryContainer.setBackgroundColor(ResourceUtils.getColor(mContext, R.attr.colorListParentPressed));
		holder.categoryIndicator.setVisibility(View.VISIBLE);
		holder.categoryShadow.setVisibility(View.GONE);

		holder.categoryIcon.setImageResource(item.getPressedDrawableId());
		holder.categoryName.setTextColor(Color.WHITE);
	}

	/**
	 * For categories hasChildren comes from setChildren, so a header whose child list came back
	 * empty shows no arrow at all.
	 */
	private void showCategoryExpandedIcon(DocumentCategoryItem item,
			CategoryViewHolder holder) {
		if (holder == null) {
			return;
		}
		if (item.hasChildren(mDb)) {
			holder.expandedIcon.setImageResource(R.drawable.icon_expanded_false);
			holder.expandedIcon.setVisibility(View.VISIBLE);
			// 展开项改变背景图片
			if (item.isExpanded()) {
				holder.expandedIcon
						.setImageResource(R.drawable.icon_expanded_true);
			} else {
				holder.expandedIcon
						.setImageResource(R.drawable.icon_expanded_false);
			}
		} else {
			holder.expandedIcon.setVisibility(View.GONE);
		}

	}

	/**
	 * Binds folder rows, and in team knowledge bases the tag rows shown under the folders header;
	 * a recycled view is reused through its LocationTreeViewHolder.
	 */
	private View getViewForLocations(final int position, View convertView_) {
		WizTreeElement item = (WizTreeElement) getItem(position);
		LocationTreeViewHolder holder = null;
		if (convertView_ == null) {
			convertView_ = View.inflate(mContext,
					R.layout.list_item_tree_item_folder_tablet, null);
			holder = new LocationTreeViewHolder();

			holder.name = (TextView) convertView_
					.findViewById(R.id.tablet_tree_item_folder_name);
			holder.documentCountText = (TextView) convertView_
					.findViewById(R.id.tablet_tree_item_folder_document_count);
			holder.expandedIcon = (ImageView) convertView_
					.findViewById(R.id.tablet_tree_item_folder_expanded_icon);
			holder.background = convertView_
					.findViewById(R.id.tablet_tree_item_folder_background);
			holder.line = convertView_
					.findViewById(R.id.tablet_tree_item_folder_line);
			holder.offline = (ImageView) convertView_
					.findViewById(R.id.tablet_tree_item_folder_offline);
			holder.indicator = convertView_
					.findViewById(R.id.tablet_tree_item_folder_indicator);
			holder.shadow = convertView_
					.findViewById(R.id.tablet_tree_item_folder_shadow);

			convertView_.setTag(holder);
		} else {
			holder = (LocationTreeViewHolder) convertView_.getTag();
		}
		if (item == null) {
			return null;
		}
		// The three branches cover every hasChildren and isExpanded combination; a childless row
		// keeps its arrow INVISIBLE rather than GONE, so the arrow still takes up its space.
		if (item.hasChildren(mDb) && !item.isExpanded()) {
			holder.expandedIcon.setImageResource(R.drawable.icon_expanded_false);
			holder.expandedIcon.setVisibility(View.VISIBLE);
		} else if (item.hasChildren(mDb) && item.isExpanded()) {
			holder.expandedIcon.setImageResource(R.drawable.icon_expanded_true);
			holder.expandedIcon.setVisibility(View.VISIBLE);
		} else if (!item.hasChildren(mDb)) {
			holder.expandedIcon
					.setImageResource(R.drawable.icon_expanded_false);
			holder.expandedIcon.setVisibility(View.INVISIBLE);
		}

		// 显示文档数量
		String childCount = item.getChildCount(mDb);
		// A null or empty count hides the count view entirely.
		if (TextUtils.isEmpty(childCount)) {
			holder.documentCountText.setVisibility(View.GONE);
		} else {
			holder.documentCountText.setText(childCount);
			holder.documentCountText.setVisibility(View.VISIBLE);
		}

		holder.guid = item.getId();

		String locationGuid = item.getId();
		boolean isPersonKb = mDb.isPersonalKb();

		// Personal knowledge bases check the offline folder set, team ones the offline tag set,
		// matching the kind of element each shows in this layout.
		boolean isOffline = isPersonKb ? mDb.getAllOfflineLocations()
				.contains(locationGuid) : mDb.getAllOfflineTags().contains(
				locationGuid);
		if (isOffline) {
			holder.offline.setVisibility(View.VISIBLE);
		} else {
			holder.offline.setVisibility(View.INVISIBLE);
		}
		// Unlike categories, folder rows have no selectedEnable flag; any matching id highlights.
		if (item.getId().equals(mCurrentSelectedId)) {
			showPressedStatusForTabletFolder(holder);
		} else {
			showNormalStatusForTabletFolder(holder, mContext);
		}
		// Indentation grows linearly with depth: if wiz_dimen_8 resolves to 16 px, a level 2 row
		// gets 32 px of left padding; the right padding is forced to 0.
		int level = item.getLevel(mDb);
		int padding = mContext.getResources().getDimensionPixelSize(
				R.dimen.wiz_dimen_8)
				* level;
		holder.name.setPadding(padding, holder.name.getPaddingTop(), 0,
				holder.name.getPaddingBottom());
		holder.name.setText(item.getTitle());
		int maxWidthTablet = getTabletLocationNameMaxWidth(holder, mContext);
		holder.name.setMaxWidth(maxWidthTablet);

		return convertView_;
	}

	/**
	 * Holder for folder rows; the fields are looked up once at inflation and reused on every
	 * rebind.
	 */
	private class LocationTreeViewHolder extends ViewHolder {

		TextView name;
		TextView documentCountText;
		View line;
		ImageView offline;
		View background;
		View indicator;
		View shadow;

	}

	/**
	 * The offline badge background is set only while the badge is visible, so getViewForLocations
	 * must decide the badge visibility before calling this.
	 */
	private void showNormalStatusForTabletFolder(
			LocationTreeViewHolder holder, Context context) {
		if (holder == null) {
			return;
		}
		holder.name.setTextColor(ResourceUtils.getColor(mContext,
				R.attr.colorWizPrimaryText));
		holder.documentCountText.setTextColor(ResourceUtils.getColor(mContext,
				R.attr.colorWizHintText));
		holder.background.setBackgroundColor(ResourceUtils.getColor(mContext,
				R.attr.colorListChild));

		holder.indicator.setVisibility(View.INVISIBLE);
		holder.shadow.setVisibility(View.VISIBLE);

		if (holder.offline.getVisibility() == View.VISIBLE) {
			holder.offline.setBackgroundResource(R.drawable.tablet_location_folders_offline);
		}
	}

	/**
	 * Like the normal state, this reads the offline badge visibility, which has to be set first.
	 */
	private void showPressedStatusForTabletFolder(
			LocationTreeViewHolder holder) {
		if (holder == null) {
			return;
		}
		holder.name.setTextColor(Color.WHITE);
		holder.documentCountText.setTextColor(Color.WHITE);
		holder.background.setBackgroundColor(ResourceUtils.getColor(mContext, R.attr.colorListParentPressed));
		holder.indicator.setVisibility(View.VISIBLE);
		holder.shadow.setVisibility(View.GONE);

		if (holder.offline.getVisibility() == View.VISIBLE) {
			holder.offline
					.setBackgroundResource(R.drawable.tablet_location_folders_offline_pressed);
		}
	}

	/**
	 * Screen width in pixels minus the widths UIUtil.getViewWidth reports for the right-hand views
	 * and the background's horizontal padding; for example 1200 px wide, 300 px of views and 32 px
	 * of padding leaves 868 px for the name.
	 */
	private int getTabletLocationNameMaxWidth(LocationTreeViewHolder holder,
			Context context) {
		int rightWidth = UIUtil.getViewWidth(holder.expandedIcon)
				+ UIUtil.getViewWidth(holder.line)
				+ UIUtil.getViewWidth(holder.documentCountText)
				+ UIUtil.getViewWidth(holder.offline)
				+ UIUtil.getViewWidth(holder.indicator)
				+ UIUtil.getViewWidth(holder.shadow);
		rightWidth += holder.background.getPaddingLeft()
				+ holder.background.getPaddingRight();
		return context.getResources().getDisplayMetrics().widthPixels
				- rightWidth;
	}

	/**
	 * Tag rows in personal knowledge bases; beyond the same indent, arrow, count and highlight
	 * logic as folder rows, they draw group lines and a root tag icon.
	 */
	private View getViewForTags(int position, View v) {
		WizTreeElement item = (WizTreeElement) getItem(position);
		TagTreeViewHolder holder = null;
		if (v == null) {
			v = View
					.inflate(mContext, R.layout.list_item_tree_item_tag_tablet,
							null);
			holder = new TagTreeViewHolder();

			holder.name = (TextView) v
					.findViewById(R.id.tablet_tree_item_tag_name);
			holder.documentCountText = (TextView) v
					.findViewById(R.id.tablet_tree_item_tag_document_count);
			holder.expandedIcon = (ImageView) v
					.findViewById(R.id.tablet_tree_item_tag_expanded_icon);
			holder.background = v.findViewById(R.id.tablet_tree_item_tag_background);
			holder.indicator = v.findViewById(R.id.tablet_tree_item_tag_indicator);
			holder.shadow = v.findViewById(R.id.tablet_tree_item_tag_shadow);

			holder.tagRootTopLine = v
					.findViewById(R.id.tablet_tree_item_tag_root_top_line);
			holder.tagBottomLine = v
					.findViewById(R.id.tablet_tree_item_tag_bottom_line);
			holder.tagLastItemBottomLine = v
					.findViewById(R.id.tablet_tree_item_tag_last_bottom_line);
			holder.tagIcon = (ImageView) v.findViewById(R.id.tablet_tree_item_tag_icon);

			v.setTag(holder);
		} else {
			holder = (TagTreeViewHolder) v.getTag();
		}
		if (item == null) {
			return null;
		}
		int level = item.getLevel(mDb);
		int padding = mContext.getResources().getDimensionPixelSize(
				R.dimen.wiz_dimen_8)
				* level;

		holder.name.setPadding(padding, holder.name.getPaddingTop(), 0,
				holder.name.getPaddingBottom());
		// 处理标签显示
		if (item.isRootItem()) {
			holder.tagRootTopLine.setVisibility(View.VISIBLE);
			holder.tagIcon.setVisibility(View.VISIBLE);
		} else {
			holder.tagRootTopLine.setVisibility(View.GONE);
			holder.tagIcon.setVisibility(View.INVISIBLE);
		}
		// The bottom line closes a group: the last row, or a row followed by a root tag, shows the
		// closing line with zero margin, and any other row shows the inner line inset by one
		// wiz_dimen_8. For tags R1, c1, c2, R2, c2 closes its group and c1 is inset.
		int lastIndex = mElements.size() - 1;
		if (position == lastIndex) {
			holder.tagLastItemBottomLine.setVisibility(View.VISIBLE);
			holder.tagBottomLine.setVisibility(View.GONE);
			setTagBottomLineMargin(holder, 0);
		} else if (mElements.get(position + 1).isRootItem()) {
			holder.tagLastItemBottomLine.setVisibility(View.VISIBLE);
			holder.tagBottomLine.setVisibility(View.GONE);
			setTagBottomLineMargin(holder, 0);
		} else {
			holder.tagLastItemBottomLine.setVisibility(View.GONE);
			holder.tagBottomLine.setVisibility(View.VISIBLE);
			padding = mContext.getResources().getDimensionPixelSize(
					R.dimen.wiz_dimen_8);
			setTagBottomLineMargin(holder, padding);
		}
		if (item.hasChildren(mDb) && !item.isExpanded()) {
			holder.expandedIcon.setImageResource(R.drawable.icon_expanded_false);
			holder.expandedIcon.setVisibility(View.VISIBLE);
		} else if (item.hasChildren(mDb) && item.isExpanded()) {
			holder.expandedIcon.setImageResource(R.drawable.icon_expanded_true);
			holder.expandedIcon.setVisibility(View.VISIBLE);
		} else if (!item.hasChildren(mDb)) {
			holder.expandedIcon
					.setImageResource(R.drawable.icon_expanded_false);
			holder.expandedIcon.setVisibility(View.INVISIBLE);
		}

		// 显示文档数量
		String childCount = item.getChildCount(mDb);
		if (TextUtils.isEmpty(childCount)) {
			holder.documentCountText.setVisibility(View.GONE);
		} else {
			holder.documentCountText.setText(childCount);
			holder.documentCountText.setVisibility(View.VISIBLE);
		}

		if (item.getId().equals(mCurrentSelectedId)) {
			showPressedStatusForTag(holder);
		} else {
			showNormalStatusForTag(holder, mContext);
		}
		holder.name.setText(item.getTitle());
		int tabletTagTextMaxWidth = getTextMaxWidthForTabletTag(holder,
				mContext);
		holder.name.setMaxWidth(tabletTagTextMaxWidth);

		return v;
	}

	/**
	 * tagBottomLine must sit in a RelativeLayout, because setTagBottomLineMargin casts its layout
	 * params to that type.
	 */
	private class TagTreeViewHolder extends ViewHolder {
		TextView name;
		TextView documentCountText;
		CheckBox checkBox;
		View tagRootTopLine;
		View tagBottomLine;
		View tagLastItemBottomLine;
		ImageView tagIcon;
		View background;
		View indicator;
		View shadow;
	}

	/**
	 * Edits the existing params in place; only the left margin varies, and the top, right and
	 * bottom margins are forced to 0.
	 */
	private void setTagBottomLineMargin(TagTreeViewHolder holder,
			int marginLeft) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.tagBottomLine
				.getLayoutParams();
		lp.setMargins(marginLeft, 0, 0, 0);
	}

	/**
	 * Same formula as getTabletLocationNameMaxWidth, applied to the tag row's own right-hand
	 * views.
	 */
	private int getTextMaxWidthForTabletTag(TagTreeViewHolder holder,
			Context context) {
		int rightWidth = UIUtil.getViewWidth(holder.expandedIcon)
				+ UIUtil.getViewWidth(holder.documentCountText)
				+ UIUtil.getViewWidth(holder.checkBox)
				+ UIUtil.getViewWidth(holder.indicator)
				+ UIUtil.getViewWidth(holder.shadow);
		rightWidth += holder.background.getPaddingLeft()
				+ holder.background.getPaddingRight();
		return context.getResources().getDisplayMetrics().widthPixels
				- rightWidth;
	}

	/**
	 * Resets everything showPressedStatusForTag changes, including the tag icon, so a recycled row
	 * loses an earlier highlight.
	 */
	private void showNormalStatusForTag(TagTreeViewHolder holder,
			Context context) {
		if (holder == null) {
			return;
		}
		holder.name.setTextColor(ResourceUtils.getColor(mContext,
				R.attr.colorWizPrimaryText));
		holder.documentCountText.setTextColor(ResourceUtils.getColor(context,
				R.attr.colorWizSecondText));
		holder.background.setBackgroundColor(ResourceUtils.getColor(mContext,
				R.attr.colorListParent));
		holder.indicator.setVisibility(View.INVISIBLE);
		holder.shadow.setVisibility(View.VISIBLE);
		holder.tagIcon.setImageResource(R.drawable.tag_icon);
	}

	private void showPressedStatusForTag(TagTreeViewHolder holder) {
		if (holder == null) {
			return;
		}
		holder.name.setTextColor(Color.WHITE);
		holder.documentCountText.setTextColor(Color.WHITE);
		holder.background.setBackgroundColor(ResourceUtils.getColor(mContext, R.attr.colorListParentPressed));
		holder.indicator.setVisibility(View.VISIBLE);
		holder.shadow.setVisibility(View.GONE);
		holder.tagIcon.setImageResource(R.drawable.tag_icon_pressed);
	}

	/**
	 * Both return whether the set changed; callers ignore the result, so adding an id already
	 * stored or removing one that is absent does nothing.
	 */
	private boolean addExpandItem(String guid) {
		return mExpandItems.add(guid);
	}

	private boolean removeExpandItem(String guid) {
		return mExpandItems.remove(guid);
	}

	/**
	 * The children are spliced in directly after the parent, and its id is remembered so
	 * refreshData reopens this branch. This runs both on the background refresh list and on
	 * mElements.
	 */
	private void expandItem(int position, List<WizTreeElement> datas) {
		WizTreeElement item = datas.get(position);

		List<WizTreeElement> result = item.getChildren(mDb);

		item.setExpanded(true);

		addExpandItem(item.getId());
		datas.addAll(position + 1, result);
	}

	/**
	 * Removes following rows until one at the parent's level or shallower. For example, collapsing
	 * a level 1 row followed by levels 2, 3, 2, 1 removes the three deeper rows and stops at the
	 * 1. Each removed row is also marked collapsed and dropped from mExpandItems, so reopening
	 * shows only direct children.
	 */
	private void collapsedItem(int position, List<WizTreeElement> datas) {
		WizTreeElement item = datas.get(position);
		item.setExpanded(false);
		removeExpandItem(item.getId());
		int level = item.getLevel(mDb);
		int index = position + 1;
		while (index < datas.size()) {
			// getItem reads mElements rather than datas; collapsedItem is only called with
			// mElements, so both see the same list.
			WizTreeElement currentItem = (WizTreeElement) getItem(index);
			int currentItemLevel = 0;
			if (null != currentItem) {
				currentItemLevel = currentItem.getLevel(mDb);
			} else {
				break;
			}
			if (currentItemLevel <= level) {
				break;
			}
			removeExpandItem(currentItem.getId());
			currentItem.setExpanded(false);
			// The index stays put because the removal shifts the next row into the same slot.
			datas.remove(index);
		}
	}

	/**
	 * Only edits the list; a caller of this public variant must call notifyDataSetChanged
	 * afterwards.
	 */
	public void expandOrCollapseItemWithoutRefresh(int pos) {
		if (((WizTreeElement) getItem(pos)).isExpanded()) {
			collapsedItem(pos, mElements);
		} else {
			expandItem(pos, mElements);
		}
	}

	private void expandOrCollapseItemWithRefresh(int pos) {
		expandOrCollapseItemWithoutRefresh(pos);
		notifyDataSetChanged();
	}

	private class ViewHolder {
		String guid;
		ImageView expandedIcon;
	}

	private class CategoryViewHolder extends ViewHolder {
		TextView categoryName;
		ImageView categoryIcon;
		View categoryContainer;
		View categoryIndicator;
		View categoryShadow;
	}

	/**
	 * Top-level row built from a string resource; its children are fixed by setChildren rather
	 * than read from the database, so the database arguments are ignored.
	 */
	public class DocumentCategoryItem implements WizTreeElement {
		private String name;
		private int strResId;
		private boolean isExpanded;
		private List<WizTreeElement> elements;
		private boolean hasChildren = false;
		private int drawableId;
		private int pressedDrawablId;
		private boolean selectedEnable;

		DocumentCategoryItem(Context context, int strResId_, int drawableId_,
				int pressedDrawableId_, boolean selectedEnable_) {
			name = context.getString(strResId_);
			strResId = strResId_;
			drawableId = drawableId_;
			pressedDrawablId = pressedDrawableId_;
			selectedEnable = selectedEnable_;
		}

		public boolean isSelectedEnable() {
			return selectedEnable;
		}

		@Override
		public String getId() {
			// The string resource id as text, which ties this row to mCurrentSelectedId's starting
			// value and to mExpandItems entries across refreshes.
			return String.valueOf(strResId);
		}

		@Override
		public String getTitle() {
			return name;
		}

		@Override
		public boolean isExpanded() {
			return isExpanded;
		}

		@Override
		public void setExpanded(boolean isExpand) {
			isExpanded = isExpand;
		}

		@Override
		public boolean hasChildren(WizDatabase database) {
			return hasChildren;
		}

		public void setHasChildren(boolean has) {
			hasChildren = has;
		}

		/**
		 * Both null and an empty list mark the category as childless, which hides its arrow and
		 * keeps refreshData from expanding it.
		 */
		public void setChildren(List<WizTreeElement> children) {
			elements = children;
			if (children != null && children.size() > 0) {
				setHasChildren(true);
			} else {
				setHasChildren(false);
			}
		}

		@Override
		public List<WizTreeElement> getChildren(WizDatabase database) {
			return elements;
		}

		public int getDrawableId() {
			return drawableId;
		}

		public int getPressedDrawableId() {
			return pressedDrawablId;
		}

		@Override
		@Deprecated
		public String getChildCount(WizDatabase database) {
			return null;
		}

		@Override
		@Deprecated
		public int getChildCountLevel(WizDatabase database) {
			return 0;
		}

		@Override
		public int getLevel(WizDatabase database) {
			// A collapse of a category stops at the first following row whose level is -1 or less,
			// such as the next category.
			return -1;
		}

		@Override
		@Deprecated
		public WizTreeElement getParent(WizDatabase database) {
			return null;
		}

		@Override
		public boolean isOffline() {
			return false;
		}

		@Override
		@Deprecated
		public boolean isRootItem() {
			return false;
		}

	}

	/**
	 * work builds a fresh list through WizAsyncAction, and onEnd installs it; nothing in the
	 * current list is reused.
	 */
	public void refreshData() {
		WizAsyncAction.startAsyncAction(null, new WizAction() {

			@Override
			public Object work(WizAsyncActionThread thread, Object action)
					throws Exception {
				// New category items start collapsed, so any expansion here comes only from ids
				// remembered in mExpandItems.
				List<WizTreeElement> elements = getRootElements();
				// the list grows while expanding, so expanded children are visited too
				for (int i = 0; i < elements.size(); i++) {
					WizTreeElement item = elements.get(i);
					boolean hasChildren = item.hasChildren(mDb);
					// A remembered id whose element no longer has children is left closed.
					if (mExpandItems.contains(item.getId()) && hasChildren) {
						expandItem(i, elements);
					}
				}
				return elements;
			}

			private List<WizTreeElement> getRootElements() {
				List<WizTreeElement> result = new ArrayList<WizTreeElement>();
				DocumentCategoryItem item;
				item = new DocumentCategoryItem(mContext,
						R.string.recent_notes,
						R.drawable.tablet_recent_notes,
						R.drawable.tablet_recent_notes_pressed, true);
				result.add(item);

				// Personal knowledge bases get recent notes, folders and tags headers; team ones
				// get recent notes and a folders header filled with root tags.
				if (mDb.isPersonalKb()) {
					item = new DocumentCategoryItem(mContext,
							R.string.folders, R.drawable.tablet_folders,
							R.drawable.tablet_folders_pressed, false);
					result.add(item);
					initRootLocations(item);
					item = new DocumentCategoryItem(mContext,
							R.string.tags, R.drawable.tablet_tags,
							R.drawable.tablet_tags_pressed,
							false);
					result.add(item);
					initRootTags(item);
				} else {
					item = new DocumentCategoryItem(mContext,
							R.string.folders, R.drawable.tablet_folders,
							R.drawable.tablet_folders_pressed, false);
					result.add(item);
					initRootTags(item);
				}
				return result;
			}

			private void initRootTags(DocumentCategoryItem item) {
				boolean needSort_ = true;
				List<WizTag> tags = mDb.getRootTags(needSort_);
				List<WizTreeElement> elements = new ArrayList<WizTreeElement>();

				for (WizTag tag : tags) {
					WizTreeTag treeTag = new WizTreeTag(mDb, tag);
					treeTag.getLevel(mDb);// 更新等级
					elements.add(treeTag);
				}
				item.setChildren(elements);
			}

			// Wraps the root locations as tree elements in the order the database returns them and
			// hands them to the folders header.
			private void initRootLocations(DocumentCategoryItem item) {
				List<WizLocation> list = mDb.getRootLocations();
				List<WizTreeElement> children = new ArrayList<WizTreeElement>(
						list.size());
				for (WizLocation location : list) {
					WizTreeElement element = new WizTreeLocation(mDb, location);
					children.add(element);
				}
				item.setChildren(children);
			}

			@Override
			public void onBegin(Object action) {

			}

			@Override
			public void onEnd(Object action, Object result) {
				// The cast holds because getRootElements builds an ArrayList and expandItem only
				// inserts into it. Expands or collapses made on the old list while work ran are
				// dropped, though their changes to mExpandItems remain.
				mElements = (ArrayList<WizTreeElement>) result;
				TabletDocumentCategoryAdapter.this.notifyDataSetChanged();
			}

			// If work throws, mElements keeps its previous contents and no refresh is triggered.
			@Override
			public void onException(Object action, Exception e) {

			}

			@Override
			public void onStatus(Object action, String status, int done,
					int total, Object data) {

			}
		});

	}
}
