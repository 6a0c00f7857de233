/*
 * Builds list adapters that show a WizDatabase's folders (locations) or tags as an expandable
 * tree. Each public factory pairs one of the helper classes here with a
 * WizTreeAdapterWithExtraItem. That adapter calls the helper's getView, getRootElements,
 * getButtonIcon and getOptCheckBox, while the helper forwards getDb and onDataLoaded to the
 * caller's WizAdapterHelperBase. Rows are built by getFolderItemView or getTagItemView, which
 * inflate a layout once, cache its child views in a holder stored as the view tag, and restyle the
 * cached views on every bind. The tag helpers draw tag rows only for a personal knowledge base and
 * fall back to folder rows otherwise.
 */
package cn.lormeza.note.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lormeza.note.R;
import cn.lormeza.note.SelectLocationBaseActivity;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter.WizAdapterHelperBase;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter.WizTreeAdapter;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter.WizTreeAdapterHelper;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter.WizTreeAdapterWithExtraItem;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter.WizTreeElement;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter.WizTreeLocation;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter.WizTreeTag;
import cn.lormeza.sdk.util.UIUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class WizTreeView {
    /**
     * 带有选择功能的文件夹视图
     */
    public static WizTreeAdapter createLocationAdapter(Context context, WizAdapterHelperBase helper, int rootItemId) {
        // Wraps the caller's helper so the adapter gets folder rows and root locations while data
        // access and load callbacks still reach the caller; null is passed as the selection set,
        // which this helper ignores anyway.
        WizTreeAdapterHelper helper1 = new WizTreeLocationAdapterHelper(context, helper);
        WizTreeAdapter adapter = new WizTreeAdapterWithExtraItem(context, helper1, null,rootItemId);
        return adapter;
    }

    /**
     * 默认的文件夹视图
     */
    protected static class WizTreeLocationAdapterHelper implements WizTreeAdapterHelper {
        /**
         * Context used to inflate rows and read resources; mHelper supplies the database and
         * receives load results.
         */
        Context mContext;
        WizAdapterHelperBase mHelper;

        public WizTreeLocationAdapterHelper(Context context, WizDbAdapter.WizAdapterHelperBase helper) {
            this.mContext = context;
            this.mHelper = helper;
        }

        @Override
        public View getView(HashSet<String> checkedIds, int position, View view, List<WizTreeElement> list) {
            // The selection set is ignored, so rows from this helper are plain folder rows with no
            // check box.
            return getFolderItemView(mContext, this, position, view, list);
        }

        @Override
        public WizDatabase getDb() {
            return mHelper.getDb();
        }

        @Override
        public void onButtonIconClick() {
        }

        @Override
        public ImageView getButtonIcon(View parent) {
            // Precondition: parent must be a row built by getFolderItemView, whose tag is a
            // FolderTreeViewHolder, or the cast throws.
            FolderTreeViewHolder holder = (FolderTreeViewHolder) parent.getTag();
            return holder.expandedIcon;
        }

        @Override
        public ArrayList<WizTreeElement> getRootElements() {
            // Wraps each root location in a WizTreeLocation, keeping the database's order; no root
            // locations gives an empty list.
            WizDatabase db = getDb();
            ArrayList<WizObject.WizLocation> roots = db.getRootLocations();
            ArrayList<WizTreeElement> items = new ArrayList<WizTreeElement>();
            for (WizObject.WizLocation item : roots) {
                items.add(new WizTreeLocation(db, item));
            }
            return items;
        }

        @Override
        public void onDataLoaded(Adapter adapter, Object data, boolean success) {
            mHelper.onDataLoaded(adapter, data, success);
        }

        @Override
        public CheckBox getOptCheckBox(View item) {
            // Folder rows carry no check box, so callers of this helper always get null here.
            return null;
        }
    };

    /**
     * Reused rows are expected to carry a FolderTreeViewHolder tag. The divider is updated before
     * the null-element check, so a null element still changes the recycled row's divider even
     * though null is returned.
     */
    private static View getFolderItemView(Context context, WizTreeAdapterHelper mHelper, int position, View convertView, List<WizTreeElement> list) {
        FolderTreeViewHolder holder;
        WizTreeElement treeElement = list.get(position);
        if (null == convertView) {
            convertView = View.inflate(context, R.layout.list_item_tree_item_folder, null);
            holder = new FolderTreeViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.tree_item_folder_name);
            holder.documentCountText = (TextView) convertView.findViewById(R.id.tree_item_folder_document_count);
            holder.expandedIcon = (ImageView) convertView.findViewById(R.id.tree_item_folder_expanded_icon);
            holder.background = convertView.findViewById(R.id.tree_item_folder_background);
            holder.line = convertView.findViewById(R.id.tree_item_folder_line);
            holder.offline = (TextView) convertView.findViewById(R.id.tree_item_folder_offline);
            holder.divider = convertView.findViewById(R.id.divider);
            convertView.setTag(holder);
        } else {
            holder = (FolderTreeViewHolder) convertView.getTag();
        }

        // 更新Divider
        holder.divider.setVisibility((list.size() == (position + 1)  // 最后一条不显示分割线(选择位置界面除外)
                && !(context instanceof SelectLocationBaseActivity)) ? View.GONE : View.VISIBLE);

        // A null element yields a null view, and none of the icon, count or name settings below
        // are applied.
        if (treeElement == null)
            return null;
        WizDatabase db = mHelper.getDb();
        // Collapsed parents show the closed icon, expanded parents show the open icon, and leaves
        // get the closed image but INVISIBLE, so the icon still takes space and leaf names line up
        // with their siblings.
        if (treeElement.hasChildren(db) && !treeElement.isExpanded()) {
            holder.expandedIcon.setImageResource(R.drawable.icon_expanded_false);
            holder.expandedIcon.setVisibility(View.VISIBLE);
        } else if (treeElement.hasChildren(db) && treeElement.isExpanded()) {
            holder.expandedIcon.setImageResource(R.drawable.icon_expanded_true);
            holder.expandedIcon.setVisibility(View.VISIBLE);
        } else if (!treeElement.hasChildren(db)) {
            holder.expandedIcon.setImageResource(R.drawable.icon_expanded_false);
            holder.expandedIcon.setVisibility(View.INVISIBLE);
        }
        String childCount = treeElement.getChildCount(db);
        // TextUtils.isEmpty covers both null and "", so either hides the count view instead of
        // leaving a stale count from a recycled row.
        if (TextUtils.isEmpty(childCount)) {
            holder.documentCountText.setVisibility(View.GONE);
        } else {
            holder.documentCountText.setText(childCount);
            holder.documentCountText.setVisibility(View.VISIBLE);
        }

        // Indents by level: left padding is the dimension times the level, so with a 16 px
        // dimension a level-2 element gets 32 px and a level-0 element none; right padding is
        // always reset to 0.
        int padding = context.getResources().getDimensionPixelSize(R.dimen.wiz_dimen_8);
        int level = treeElement.getLevel(db);
        holder.name.setPadding(padding * level, holder.name.getPaddingTop(), 0, holder.name.getPaddingBottom());
        holder.name.setText(treeElement.getTitle());
        holder.name.setMaxWidth(getFolderNameMaxWidth(holder, context));
        return convertView;
    }

    /**
     * Name width is the screen width minus the widths of the sibling views and the background's
     * side paddings; for example, a 1080 px screen with 300 px taken by those gives 780 px.
     */
    private static int getFolderNameMaxWidth(FolderTreeViewHolder holder, Context context) {
        int viewsWidth = UIUtil.getViewWidth(holder.expandedIcon) + UIUtil.getViewWidth(holder.line) + UIUtil.getViewWidth(holder.documentCountText)
                + UIUtil.getViewWidth(holder.offline) + holder.background.getPaddingLeft()
                + holder.background.getPaddingRight();
        int width = context.getResources().getDisplayMetrics().widthPixels;
        return width - viewsWidth;
    }

    /**
     * 文件夹视图的特殊根成员处理
     */
    public static WizTreeAdapter createLocationAdapterRootItemSpecial(Context context, WizAdapterHelperBase helper, int selectedLocationId,
            boolean isOfflineShow) {
        // Same folder tree, but rows are restyled by getFolderItemViewRootItemSpecial, and
        // isOfflineShow decides whether the offline label is managed.
        WizTreeAdapterHelper helper1 = new WizTreeLocationAdapterHelper2RootItemSpecial(context, helper, isOfflineShow);
        WizTreeAdapter adapter = new WizTreeAdapterWithExtraItem(context, helper1, null,selectedLocationId);
        return adapter;
    }

    public static WizTreeAdapter createLocationAdapterRootItemSpecial(Context context, WizAdapterHelperBase helper, int selectedLocationId,
            boolean isOfflineShow, int extraValue1, int extraValue2) {
        WizTreeAdapterHelper helper1 = new WizTreeLocationAdapterHelper2RootItemSpecial(context, helper, isOfflineShow);
        // Passes an empty extra text and the two extra values on to the adapter, which alone
        // decides how they are used.
        WizTreeAdapter adapter = new WizTreeAdapterWithExtraItem(context, helper1, null, selectedLocationId, "", extraValue1, extraValue2);
        return adapter;
    }

    private static class WizTreeLocationAdapterHelper2RootItemSpecial extends WizTreeLocationAdapterHelper {
        /**
         * Chosen at construction and passed to every getView call.
         */
        private boolean mIsOfflineShow;

        public WizTreeLocationAdapterHelper2RootItemSpecial(Context context, WizDbAdapter.WizAdapterHelperBase helper, boolean isOfflineShow) {
            super(context, helper);
            this.mIsOfflineShow = isOfflineShow;
        }

        @Override
        public View getView(HashSet<String> checkedIds, int position, View view, List<WizTreeElement> list) {
            return getFolderItemViewRootItemSpecial(mContext, this, position, view, mIsOfflineShow,list);
        }
    }

    /**
     * Builds the ordinary folder row first, then overrides the connector line and background by
     * whether the element is a root item.
     */
    private static View getFolderItemViewRootItemSpecial(Context context, WizDbAdapter.WizTreeAdapterHelper helper, int position, View convertView,
            boolean isOfflineFolderShow,List<WizTreeElement> list) {
        WizTreeElement treeElement = list.get(position);
        convertView = getFolderItemView(context, helper, position, convertView,list);
        FolderTreeViewHolder holder = (FolderTreeViewHolder) convertView.getTag();
        // Root rows hide the connector line and use the white item selector; child rows show the
        // line and use the sub-folder selector.
        if (treeElement.isRootItem()) {
            holder.line.setVisibility(View.GONE);
            holder.background.setBackgroundResource(R.drawable.selector_common_white_item);
        } else {
            holder.line.setVisibility(View.VISIBLE);
            holder.background.setBackgroundResource(R.drawable.selector_sub_folder);
        }

        // When the flag is false the offline label's visibility is left untouched, so it keeps
        // whatever the layout or an earlier bind set.
        if (isOfflineFolderShow) {
            WizDatabase db = helper.getDb();
            String id = treeElement.getId();
            if (treeElement.isOffline()) {
                holder.offline.setVisibility(View.VISIBLE);
            } else {
                holder.offline.setVisibility(View.GONE);
            }
        }

        // Recomputed because the line and offline label visibility may have changed since
        // getFolderItemView set the first width.
        holder.name.setMaxWidth(getFolderNameMaxWidth(holder, context));
        return convertView;
    }

    /**
     * Folder rows add the offline label to the shared holder fields.
     */
    private static class FolderTreeViewHolder extends TreeViewHolder {
        TextView offline;
    }

    /**
     * Base holder for both row kinds; getButtonIcon in the tag helper casts to this type so it
     * works on tag rows and folder rows alike.
     */
    private static class TreeViewHolder {
        TextView name;
        ImageView expandedIcon;
        TextView documentCountText;
        View background;
        View line;
        View divider;
    }

    /**
     * 给标签选择界面用的适配器,带有复选框
     */
    public static WizTreeAdapter createTagsAdapter(Context context, WizDbAdapter.WizAdapterHelperBase helper, HashSet<String> userData, int rootItemId,
            boolean includeUnGrouped) {
        // userData becomes the adapter's selection set; when it is non-null, getView shows check
        // boxes for the tags whose ids it contains.
        WizTreeAdapterHelper helper1 = new WizTreeTagAdapterHelper(context, helper, includeUnGrouped);
        WizTreeAdapter adapter = new WizTreeAdapterWithExtraItem(context, helper1, userData, rootItemId);
        return adapter;
    }

    protected static class WizTreeTagAdapterHelper implements WizTreeAdapterHelper {
        Context mContext;
        WizAdapterHelperBase mHelper;
        /**
         * Passed to getRootTags to choose whether the ungrouped entry is among the roots.
         */
        private boolean mIncludeUnGrouped = true;

        public WizTreeTagAdapterHelper(Context context, WizDbAdapter.WizAdapterHelperBase helper, boolean includeUnGrouped) {
            this.mContext = context;
            this.mHelper = helper;
            mIncludeUnGrouped = includeUnGrouped;
        }

        @Override
        public View getView(HashSet<String> selectedUserIds, int position, View convertView, List<WizTreeElement> list) {
            // A non-null set turns check boxes on even when it is empty. For example, with the set
            // {"a"}, an element with id "a" is shown checked, while one with id "b" has its box
            // hidden by getTagItemView.
            boolean isCheckBoxShow = selectedUserIds != null ? true : false;
            WizTreeElement treeElement = list.get(position);
            boolean isChecked = selectedUserIds != null ? selectedUserIds.contains(treeElement.getId()) : false;
            WizDatabase db = getDb();
            boolean isPersonalKb = db.isPersonalKb();
            // Only a personal knowledge base gets tag rows with check boxes; otherwise folder rows
            // are drawn and the selection is not shown.
            if (isPersonalKb) {
                return getTagItemView(mContext, this, position, convertView, isCheckBoxShow, isChecked,list);
            } else {
                return getFolderItemView(mContext, this, position, convertView,list);
            }
        }

        @Override
        public WizDatabase getDb() {
            return mHelper.getDb();
        }

        @Override
        public void onButtonIconClick() {
        }

        @Override
        public ImageView getButtonIcon(View parent) {
            TreeViewHolder holder = (TreeViewHolder) parent.getTag();
            return holder.expandedIcon;
        }

        @Override
        public ArrayList<WizTreeElement> getRootElements() {
            WizDatabase db = getDb();
            ArrayList<WizObject.WizTag> roots = getDb().getRootTags(mIncludeUnGrouped);
            ArrayList<WizTreeElement> items = new ArrayList<WizTreeElement>();
            for (WizObject.WizTag item : roots) {
                items.add(new WizTreeTag(db, item));
            }
            return items;
        }

        @Override
        public void onDataLoaded(Adapter adapter, Object data, boolean success) {
            mHelper.onDataLoaded(adapter, data, success);
        }

        @Override
        public CheckBox getOptCheckBox(View item) {
            // Decided by the database kind again, which must match the kind used when the row was
            // built, because only tag rows hold a TagTreeViewHolder with a check box.
            WizDatabase db = getDb();
            boolean isPersonalKb = db.isPersonalKb();
            if (isPersonalKb) {
                TagTreeViewHolder holder = (TagTreeViewHolder) item.getTag();
                return holder.checkBox;
            } else {
                return null;
            }
        }
    };

    /**
     * Same icon, count, indent and name steps as folder rows, plus the tag icon and check box.
     * Unlike folder rows, the divider is set only after the null-element check, and every context
     * hides it on the last row.
     */
    private static View getTagItemView(Context context, WizDbAdapter.WizTreeAdapterHelper mHelper, int position, View convertView, boolean isCheckBoxShow,
            boolean isChecked,List<WizTreeElement> list) {
        TagTreeViewHolder holder;
        WizTreeElement treeElement = list.get(position);
        if (null == convertView) {
            convertView = View.inflate(context, R.layout.list_item_tree_item_tag, null);
            holder = new TagTreeViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.tree_item_tag_name);
            holder.documentCountText = (TextView) convertView.findViewById(R.id.tree_item_tag_document_count);
            holder.expandedIcon = (ImageView) convertView.findViewById(R.id.tree_item_tag_expanded_icon);
            holder.background = convertView.findViewById(R.id.tree_item_tag_background);
            holder.line = convertView.findViewById(R.id.tree_item_tag_line);
            holder.tagIcon = (ImageView) convertView.findViewById(R.id.tree_item_tag_icon);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.tree_item_tag_check_box);
            holder.divider = convertView.findViewById(R.id.divider);
            convertView.setTag(holder);
        } else {
            holder = (TagTreeViewHolder) convertView.getTag();
        }
        if (treeElement == null)
            return null;

        WizDatabase db = mHelper.getDb();
        if (treeElement.hasChildren(db) && !treeElement.isExpanded()) {
            holder.expandedIcon.setImageResource(R.drawable.icon_expanded_false);
            holder.expandedIcon.setVisibility(View.VISIBLE);
        } else if (treeElement.hasChildren(db) && treeElement.isExpanded()) {
            holder.expandedIcon.setImageResource(R.drawable.icon_expanded_true);
            holder.expandedIcon.setVisibility(View.VISIBLE);
        } else if (!treeElement.hasChildren(db)) {
            holder.expandedIcon.setImageResource(R.drawable.icon_expanded_false);
            holder.expandedIcon.setVisibility(View.INVISIBLE);
        }
        // For a 3-item list, position 2 is last (2 + 1 == 3), so its divider is hidden.
        holder.divider.setVisibility(list.size() == (position + 1) ? View.GONE : View.VISIBLE);
        String childCount = treeElement.getChildCount(db);
        if (TextUtils.isEmpty(childCount)) {
            holder.documentCountText.setVisibility(View.GONE);
        } else {
            holder.documentCountText.setText(childCount);
            holder.documentCountText.setVisibility(View.VISIBLE);
        }

        int padding = context.getResources().getDimensionPixelSize(R.dimen.wiz_dimen_8);
        int level = treeElement.getLevel(db);
        holder.name.setPadding(padding * level, holder.name.getPaddingTop(), 0, holder.name.getPaddingBottom());
        holder.name.setText(treeElement.getTitle());

        // Root tags show the tag icon, hide the connector line and use the white selector;
        // children keep the icon's space as INVISIBLE so their names stay aligned.
        if (treeElement.isRootItem()) {
            holder.tagIcon.setVisibility(View.VISIBLE);
            holder.line.setVisibility(View.GONE);
            holder.background.setBackgroundResource(R.drawable.selector_common_white_item);
        } else {
            holder.tagIcon.setVisibility(View.INVISIBLE);
            holder.line.setVisibility(View.VISIBLE);
            holder.background.setBackgroundResource(R.drawable.selector_sub_folder);
        }

        // A box is visible only for a selected element, and setChecked(false) is never called, so
        // every visible box is checked and unselected rows simply hide theirs.
        if (isCheckBoxShow && isChecked) {
            holder.checkBox.setChecked(true);
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        holder.name.setMaxWidth(getTagNameMaxWidth(holder, context));
        return convertView;
    }

    /**
     * Like getFolderNameMaxWidth, but it also subtracts the tag icon and check box widths instead
     * of an offline label.
     */
    private static int getTagNameMaxWidth(TagTreeViewHolder holder, Context context) {
        int viewsWidth = UIUtil.getViewWidth(holder.expandedIcon) + UIUtil.getViewWidth(holder.line) + UIUtil.getViewWidth(holder.documentCountText)
                + UIUtil.getViewWidth(holder.tagIcon) + UIUtil.getViewWidth(holder.checkBox) + holder.background.getPaddingLeft()
                + holder.background.getPaddingRight();
        int width = context.getResources().getDisplayMetrics().widthPixels;
        return width - viewsWidth;
    }

    /**
     * 标签视图的特殊根成员处理
     */
    public static WizTreeAdapter createTagsAdapterRootItemSpecial(Context context, WizAdapterHelperBase helper, HashSet<String> userData, int rootItemId,
            boolean includeUnGrouped, boolean isOfflineShow) {
        // isOfflineShow matters only when the database is not personal, because only then are rows
        // drawn by the root-item-special folder path.
        WizTreeAdapterHelper helper1 = new WizTreeTagAdapterHelper2RootItemSpecial(context, helper, includeUnGrouped, isOfflineShow);
        WizTreeAdapter adapter = new WizTreeAdapterWithExtraItem(context, helper1, userData, rootItemId);
        return adapter;
    }

    public static WizTreeAdapter createTagsAdapterRootItemSpecial(Context context, WizAdapterHelperBase helper, HashSet<String> userData, int rootItemId,
            boolean includeUnGrouped, boolean isOfflineShow, String extraText, int extraValue1, int extraValue2) {
        WizTreeAdapterHelper helper1 = new WizTreeTagAdapterHelper2RootItemSpecial(context, helper, includeUnGrouped, isOfflineShow);
        // Extra text and values pass through unchanged to the adapter.
        WizTreeAdapter adapter = new WizTreeAdapterWithExtraItem(context, helper1, userData, rootItemId, extraText, extraValue1, extraValue2);
        return adapter;
    }

    private static class WizTreeTagAdapterHelper2RootItemSpecial extends WizTreeTagAdapterHelper {

        private boolean mIsOfflineShow;

        public WizTreeTagAdapterHelper2RootItemSpecial(Context context, WizDbAdapter.WizAdapterHelperBase helper, boolean includeUnGrouped,
                boolean isOfflineShow) {
            super(context, helper, includeUnGrouped);
            this.mIsOfflineShow = isOfflineShow;
        }

        @Override
        public View getView(HashSet<String> selectedUserIds, int position, View convertView, List<WizTreeElement> list) {
            // Same selection logic as the parent helper, but non-personal databases get
            // root-item-special folder rows that honour the offline flag.
            boolean isCheckBoxShow = selectedUserIds != null ? true : false;
            WizTreeElement treeElement = list.get(position);
            boolean isChecked = selectedUserIds != null ? selectedUserIds.contains(treeElement.getId()) : false;
            WizDatabase db = getDb();
            boolean isPersonalKb = db.isPersonalKb();
            if (isPersonalKb) {
                return getTagItemView(mContext, this, position, convertView, isCheckBoxShow, isChecked,list);
            } else {
                return getFolderItemViewRootItemSpecial(mContext, this, position, convertView, mIsOfflineShow,list);
            }
        }
    }

    /**
     * Adds the tag icon and check box read by getTagItemView, getTagNameMaxWidth and
     * getOptCheckBox.
     */
    protected static class TagTreeViewHolder extends TreeViewHolder {
        ImageView tagIcon;
        CheckBox checkBox;
        /**
         * Accessed through a TagTreeViewHolder reference, holder.divider resolves to this field,
         * which hides the one declared in TreeViewHolder.
         */
        View divider;
    }
}
