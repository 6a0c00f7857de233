package cn.lormeza.sdk.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import cn.lormeza.note.RecycleNoteActivity;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizAsyncAction.WizAsyncActionThread;
import cn.lormeza.sdk.api.WizAsyncAction.WizSimpleAction;
import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.api.WizObject.WizDocumentWithKb;
import cn.lormeza.sdk.api.WizObject.WizLocation;
import cn.lormeza.sdk.api.WizObject.WizTag;
import cn.lormeza.sdk.api.WizRemindHelper;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.NetworkUtil;
import cn.lormeza.sdk.util.TimeUtil;
import cn.lormeza.sdk.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

/**
 * Adapters whose rows are read from a WizDatabase. The rows are loaded on a background thread
 * through the helper; on the main thread the adapter then shows them and calls
 * helper.onDataLoaded(adapter, rows, true), or (adapter, null, false) when loading threw.
 */
public class WizDbAdapter {

    private WizDbAdapter() {
    }

    public interface WizAdapterEvents {
        void onDataLoaded();
    }

    public interface WizAdapterHelperBase {
        WizDatabase getDb();

        void onDataLoaded(Adapter adapter, Object data, boolean success);
    }

    // **********************************************************
    // note lists
    // **********************************************************

    public interface WizListElement {
        /** The category (group header text) the row is listed under; null when it has none. */
        String getCategory();
    }

    public interface WizListAdapterHelper extends WizAdapterHelperBase {
        int getViewTypeCount();

        int getItemViewType(WizListElement element, int position);

        View getView(WizListAdapter adapter, WizListElement element, View convertView, ViewGroup parent, int position);

        /**
         * Runs on the loading thread and returns the rows in display order. count is how many of
         * the latest notes a recent-notes list shows.
         */
        ArrayList<WizListElement> getElements(WizAsyncActionThread thread, int count);

        ArrayList<WizDocument> getDocuments();
    }

    public static class WizListAdapter extends BaseAdapter {
        /** The recent-notes lists show this many of the notes modified last. */
        private static final int RECENT_DOCUMENTS_COUNT = 200;

        private WizListAdapterHelper mHelper;
        private ArrayList<WizListElement> mElements = new ArrayList<WizListElement>();
        private boolean mDataLoaded;
        private WizAdapterEvents mEvents;
        /** Counts the loads started; only the rows of the latest one are shown. */
        private int mLoadCount;

        public WizListAdapter(Context context, WizListAdapterHelper helper) {
            mHelper = helper;
            refreshData();
        }

        /** Switches to another helper (e.g. another sort order) and loads its rows. */
        protected void setHelper(WizListAdapterHelper helper) {
            mHelper = helper;
            refreshData();
        }

        public WizListAdapterHelper getHelper() {
            return mHelper;
        }

        public void setEvents(WizAdapterEvents events) {
            mEvents = events;
        }

        /** Whether a load has ended well since the adapter was made. */
        public boolean isDataLoaded() {
            return mDataLoaded;
        }

        /** The rows shown. A helper may edit the list in place and then notify the adapter. */
        public ArrayList<WizListElement> getElements() {
            return mElements;
        }

        /** The note row with the guid, or null. */
        public WizListElement getItemById(String id) {
            for (WizListElement element : mElements) {
                if (element instanceof WizListDocument && TextUtils.equals(((WizListDocument) element).getId(), id)) {
                    return element;
                }
            }
            return null;
        }

        public void refreshData() {
            final WizListAdapterHelper helper = mHelper;
            final int load = ++mLoadCount;
            WizAsyncAction.startAsyncAction(null, new WizSimpleAction<Object, ArrayList<WizListElement>>() {
                @Override
                public ArrayList<WizListElement> work(WizAsyncActionThread<Object, ArrayList<WizListElement>> thread,
                        Object params) throws Exception {
                    return helper.getElements(thread, RECENT_DOCUMENTS_COUNT);
                }

                @Override
                public void onEnd(Object params, ArrayList<WizListElement> result) {
                    if (load != mLoadCount) {
                        return;
                    }
                    mElements = result != null ? result : new ArrayList<WizListElement>();
                    mDataLoaded = true;
                    notifyDataSetChanged();
                    helper.onDataLoaded(WizListAdapter.this, mElements, true);
                    if (mEvents != null) {
                        mEvents.onDataLoaded();
                    }
                }

                @Override
                public void onException(Object params, Exception e) {
                    Logger.printExceptionToFile(e);
                    if (load == mLoadCount) {
                        helper.onDataLoaded(WizListAdapter.this, null, false);
                    }
                }
            });
        }

        @Override
        public int getCount() {
            return mElements.size();
        }

        /** null for a position outside the rows. */
        @Override
        public WizListElement getItem(int position) {
            return position >= 0 && position < mElements.size() ? mElements.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return mHelper.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return mHelper.getItemViewType(getItem(position), position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return mHelper.getView(this, getItem(position), convertView, parent, position);
        }
    }

    /**
     * A note row. Times are the database's SQL text; the month keys ("yyyy-MM") group the notes
     * by month.
     */
    public static class WizListDocument extends WizDocument implements WizListElement {
        private String mCategory;
        private boolean mCategoryLastItem;
        private String mOwnerName;

        public WizListDocument(WizDocument doc) {
            super(doc);
        }

        public String getId() {
            return guid;
        }

        /** The title; a note stuck on top starts with "[topText] ". */
        public CharSequence getTitle(String topText) {
            String text = title != null ? title : "";
            return isStickied() ? "[" + topText + "] " + text : text;
        }

        public CharSequence getLocation() {
            return location != null ? location : "";
        }

        public String getCreateTime() {
            return dateCreated;
        }

        public String getModifiedTime() {
            return dateModified;
        }

        public String getLastReadTime() {
            return dateLastRead;
        }

        public String getCreatedTimeMonth() {
            return getMonth(dateCreated);
        }

        public String getModifiedTimeMonth() {
            return getMonth(dateModified);
        }

        public String getLastViewedTimeMonth() {
            return getMonth(dateLastRead);
        }

        /** "" for a note without that time (e.g. never read). */
        private static String getMonth(String sqlTime) {
            if (TextUtils.isEmpty(sqlTime)) {
                return "";
            }
            return TimeUtil.getStringByDate(TimeUtil.getDateByStringWithSqlPattern(sqlTime), "yyyy-MM");
        }

        public String getOwnerId() {
            return owner;
        }

        /** The name shown for the owner (e.g. the group alias); null until set. */
        public String getOwnerName() {
            return mOwnerName;
        }

        public void setOwnerName(String ownerName) {
            mOwnerName = ownerName;
        }

        public String getTagGuids() {
            return tagGUIDs;
        }

        public boolean isLocalChanged() {
            return localChanged != 0;
        }

        public boolean isServerChanged() {
            return serverChanged != 0;
        }

        /** The count stored with the note as the row was loaded (from its own kb's database). */
        public int getAttachmentsCount(WizListAdapterHelper helper) {
            return attachmentCount;
        }

        /** The active reminders and over records of the note, as WizRemindHelper last loaded them. */
        public int getRemindersCount(WizListAdapterHelper helper) {
            return WizRemindHelper.getDocRemindCount(guid);
        }

        @Override
        public String getCategory() {
            return mCategory;
        }

        public void setCategory(String category) {
            mCategory = category;
        }

        /** The last row of its category draws no divider. */
        public boolean isCategoryLastItem() {
            return mCategoryLastItem;
        }

        public void setIsCategoryLastItem() {
            mCategoryLastItem = true;
        }
    }

    /** A note of a followed group in the dynamics list; it belongs to the kb getKbGuid. */
    public static class WizListDynamicsDocument extends WizListDocument {
        private final String mKbGuid;

        public WizListDynamicsDocument(WizDocumentWithKb doc) {
            super(doc);
            mKbGuid = doc.kbGuid;
        }

        public String getKbGuid() {
            return mKbGuid;
        }
    }

    /**
     * A search result. htmlText (the matching excerpt) and htmlTitle are HTML with the keywords
     * already marked by the search; sortIndex is the position in the server's answer.
     */
    public static class WizSearchDocument extends WizListDocument {
        public String htmlText;
        public String htmlTitle;
        public int sortIndex;

        /** keywords: the words searched for; the marking is done by the search itself. */
        public WizSearchDocument(WizDocument doc, String htmlText, String htmlTitle, HashSet<String> keywords) {
            super(doc);
            this.htmlText = htmlText;
            this.htmlTitle = htmlTitle;
        }
    }

    /** The header row of a category; only a category made with canExpand can be folded. */
    public static class WizListDocumentCategory implements WizListElement {
        private final String mCategory;
        private final boolean mCanExpand;
        private boolean mExpand = true;

        public WizListDocumentCategory(String category, boolean canExpand) {
            mCategory = category;
            mCanExpand = canExpand;
        }

        @Override
        public String getCategory() {
            return mCategory;
        }

        public boolean canExpand() {
            return mCanExpand;
        }

        public boolean isExpand() {
            return mExpand;
        }

        public void setExpand(boolean expand) {
            mExpand = expand;
        }
    }

    /** The "last read here" mark of the dynamics list, showing text. */
    public static class WizListDocumentTagReadHere extends WizListDocumentCategory {
        public WizListDocumentTagReadHere(String text) {
            super(text, false);
        }
    }

    /** The row with the count of today's reminders. */
    public static class WizRemindTask implements WizListElement {
        public int taskNum;

        @Override
        public String getCategory() {
            return null;
        }
    }

    // **********************************************************
    // folder and tag trees
    // **********************************************************

    public interface WizTreeElement {
        String getId();

        String getTitle();

        boolean isExpanded();

        void setExpanded(boolean expanded);

        boolean hasChildren(WizDatabase db);

        List<WizTreeElement> getChildren(WizDatabase db);

        /** The note count shown beside the row; "" for none. */
        String getChildCount(WizDatabase db);

        /** 0 to 8, growing with the note count. */
        int getChildCountLevel(WizDatabase db);

        /** The depth in the tree; 0 for a root item. */
        int getLevel(WizDatabase db);

        WizTreeElement getParent(WizDatabase db);

        boolean isOffline();

        boolean isRootItem();
    }

    public interface WizTreeAdapterHelper extends WizAdapterHelperBase {
        /** Runs on the loading thread. */
        List<WizTreeElement> getRootElements();

        /** The row at position of elements; checkedIds (may be null) holds the ids checked. */
        View getView(HashSet<String> checkedIds, int position, View convertView, List<WizTreeElement> elements);

        /** The expand/collapse icon of a row made by getView, or null. */
        ImageView getButtonIcon(View item);

        /** The check box of a row made by getView, or null. */
        CheckBox getOptCheckBox(View item);

        /** Called after the expand icon of a row was clicked. */
        void onButtonIconClick();
    }

    private static String getCountText(int count) {
        return count > 0 ? String.valueOf(count) : "";
    }

    /** 0 for no note, then one more for each doubling, at most 8 (128 notes and more). */
    private static int getCountLevel(int count) {
        return Math.min(8, Integer.SIZE - Integer.numberOfLeadingZeros(count));
    }

    /**
     * A folder of the personal kb. Its children are the folders right below it; they are read
     * once per element, so a tree built anew by refreshData shows the folders of that time.
     */
    public static class WizTreeLocation extends WizLocation implements WizTreeElement {
        private final WizDatabase mDb;
        private boolean mExpanded;
        private ArrayList<String> mChildLocations;

        public WizTreeLocation(WizDatabase db, WizLocation location) {
            super(location.getLocation());
            mDb = db;
        }

        @Override
        public String getId() {
            return getLocation();
        }

        @Override
        public String getTitle() {
            return getDisplayName();
        }

        @Override
        public boolean isExpanded() {
            return mExpanded;
        }

        @Override
        public void setExpanded(boolean expanded) {
            mExpanded = expanded;
        }

        /**
         * The folders one level below, by name, of the folders made here (empty ones too) and
         * the locations of the notes under this folder.
         */
        private ArrayList<String> getChildLocations(WizDatabase db) {
            if (mChildLocations == null) {
                String parent = getLocation();
                TreeSet<String> children = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                for (String location : db.getAllLocations()) {
                    if (location == null || !location.startsWith(parent)) {
                        continue;
                    }
                    int end = location.indexOf('/', parent.length());
                    if (end > parent.length()) {
                        children.add(location.substring(0, end + 1));
                    }
                }
                mChildLocations = new ArrayList<String>(children);
            }
            return mChildLocations;
        }

        @Override
        public boolean hasChildren(WizDatabase db) {
            return !getChildLocations(db).isEmpty();
        }

        @Override
        public List<WizTreeElement> getChildren(WizDatabase db) {
            List<WizTreeElement> children = new ArrayList<WizTreeElement>();
            for (String location : getChildLocations(db)) {
                children.add(new WizTreeLocation(db, new WizLocation(location)));
            }
            return children;
        }

        /** The notes in the folder and its subfolders. */
        private int getDocumentsCount(WizDatabase db) {
            return db.getDocumentsByLocationSortByTitle(getLocation(), true).size();
        }

        @Override
        public String getChildCount(WizDatabase db) {
            return getCountText(getDocumentsCount(db));
        }

        @Override
        public int getChildCountLevel(WizDatabase db) {
            return getCountLevel(getDocumentsCount(db));
        }

        @Override
        public int getLevel(WizDatabase db) {
            String path = getFullDisplayName();
            int level = 0;
            for (int i = 0; i < path.length(); i++) {
                if (path.charAt(i) == '/') {
                    level++;
                }
            }
            return level;
        }

        @Override
        public WizTreeElement getParent(WizDatabase db) {
            return isRoot() ? null : new WizTreeLocation(db, new WizLocation(getParent()));
        }

        @Override
        public boolean isOffline() {
            return mDb.getAllOfflineLocations().contains(getLocation());
        }

        @Override
        public boolean isRootItem() {
            return isRoot();
        }
    }

    /** A tag (in a group kb: a folder). Its child tags and level are read once per element. */
    public static class WizTreeTag extends WizTag implements WizTreeElement {
        private final WizDatabase mDb;
        private boolean mExpanded;
        private int mLevel = -1;
        private ArrayList<WizTag> mChildTags;

        public WizTreeTag(WizDatabase db, WizTag tag) {
            mDb = db;
            guid = tag.guid;
            name = tag.name;
            parentGuid = tag.parentGuid;
            description = tag.description;
            dateModified = tag.dateModified;
            version = tag.version;
        }

        @Override
        public String getId() {
            return guid;
        }

        @Override
        public String getTitle() {
            return name;
        }

        @Override
        public boolean isExpanded() {
            return mExpanded;
        }

        @Override
        public void setExpanded(boolean expanded) {
            mExpanded = expanded;
        }

        private ArrayList<WizTag> getChildTags(WizDatabase db) {
            if (mChildTags == null) {
                mChildTags = new ArrayList<WizTag>();
                for (WizTag tag : db.getAllChildTags(guid)) {
                    if (TextUtils.equals(tag.parentGuid, guid)) {
                        mChildTags.add(tag);
                    }
                }
            }
            return mChildTags;
        }

        @Override
        public boolean hasChildren(WizDatabase db) {
            return !getChildTags(db).isEmpty();
        }

        @Override
        public List<WizTreeElement> getChildren(WizDatabase db) {
            int childLevel = getLevel(db) + 1;
            List<WizTreeElement> children = new ArrayList<WizTreeElement>();
            for (WizTag tag : getChildTags(db)) {
                WizTreeTag child = new WizTreeTag(db, tag);
                child.mLevel = childLevel;
                children.add(child);
            }
            return children;
        }

        /** The notes with the tag or one of its child tags. */
        private int getDocumentsCount(WizDatabase db) {
            return db.getDocumentsByTagSortByTitle(guid, true).size();
        }

        @Override
        public String getChildCount(WizDatabase db) {
            return getCountText(getDocumentsCount(db));
        }

        @Override
        public int getChildCountLevel(WizDatabase db) {
            return getCountLevel(getDocumentsCount(db));
        }

        /** The number of parents; counted once, so calling it on the loading thread keeps later calls cheap. */
        @Override
        public int getLevel(WizDatabase db) {
            if (mLevel < 0) {
                int level = 0;
                HashSet<String> seen = new HashSet<String>();
                seen.add(guid);
                String parent = parentGuid;
                while (!TextUtils.isEmpty(parent) && seen.add(parent)) {
                    WizTag tag = db.getTagByGuid(parent);
                    if (tag == null) {
                        break;
                    }
                    level++;
                    parent = tag.parentGuid;
                }
                mLevel = level;
            }
            return mLevel;
        }

        @Override
        public WizTreeElement getParent(WizDatabase db) {
            WizTag parent = isRootItem() ? null : db.getTagByGuid(parentGuid);
            return parent == null ? null : new WizTreeTag(db, parent);
        }

        @Override
        public boolean isOffline() {
            return mDb.getAllOfflineTags().contains(guid);
        }

        @Override
        public boolean isRootItem() {
            return TextUtils.isEmpty(parentGuid);
        }
    }

    /**
     * Shows a tree as a list: the root elements, each followed by its children while it is
     * expanded. The expand icon of a row expands or collapses it; the expanded rows stay expanded
     * across refreshData. The check box of a row adds or removes its id in checkedIds.
     */
    public static class WizTreeAdapter extends BaseAdapter {
        protected final Context mContext;
        protected final WizTreeAdapterHelper mHelper;
        private final HashSet<String> mCheckedIds;
        private final HashSet<String> mExpandedIds = new HashSet<String>();
        private List<WizTreeElement> mElements = new ArrayList<WizTreeElement>();
        private int mLoadCount;

        public WizTreeAdapter(Context context, WizTreeAdapterHelper helper, HashSet<String> checkedIds) {
            mContext = context;
            mHelper = helper;
            mCheckedIds = checkedIds;
            refreshData();
        }

        public void refreshData() {
            final int load = ++mLoadCount;
            final HashSet<String> expandedIds = new HashSet<String>(mExpandedIds);
            WizAsyncAction.startAsyncAction(null, new WizSimpleAction<Object, List<WizTreeElement>>() {
                @Override
                public List<WizTreeElement> work(WizAsyncActionThread<Object, List<WizTreeElement>> thread, Object params)
                        throws Exception {
                    WizDatabase db = mHelper.getDb();
                    List<WizTreeElement> elements = new ArrayList<WizTreeElement>(mHelper.getRootElements());
                    // The list grows while rows are expanded, so their children are visited too.
                    // Children and levels are read here, off the main thread.
                    for (int i = 0; i < elements.size(); i++) {
                        WizTreeElement element = elements.get(i);
                        element.getLevel(db);
                        if (element.hasChildren(db) && expandedIds.contains(element.getId())) {
                            element.setExpanded(true);
                            elements.addAll(i + 1, element.getChildren(db));
                        }
                    }
                    return elements;
                }

                @Override
                public void onEnd(Object params, List<WizTreeElement> result) {
                    if (load != mLoadCount) {
                        return;
                    }
                    mElements = result;
                    notifyDataSetChanged();
                    mHelper.onDataLoaded(WizTreeAdapter.this, result, true);
                }

                @Override
                public void onException(Object params, Exception e) {
                    Logger.printExceptionToFile(e);
                    if (load == mLoadCount) {
                        mHelper.onDataLoaded(WizTreeAdapter.this, null, false);
                    }
                }
            });
        }

        private void expandOrCollapse(WizTreeElement element) {
            int position = mElements.indexOf(element);
            if (position < 0) {
                return;
            }
            WizDatabase db = mHelper.getDb();
            if (element.isExpanded()) {
                element.setExpanded(false);
                mExpandedIds.remove(element.getId());
                // The rows below that are deeper are its descendants.
                int level = element.getLevel(db);
                while (position + 1 < mElements.size() && mElements.get(position + 1).getLevel(db) > level) {
                    mExpandedIds.remove(mElements.remove(position + 1).getId());
                }
            } else if (element.hasChildren(db)) {
                element.setExpanded(true);
                mExpandedIds.add(element.getId());
                mElements.addAll(position + 1, element.getChildren(db));
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mElements.size();
        }

        /** null for a position outside the tree rows. */
        @Override
        public WizTreeElement getItem(int position) {
            return position >= 0 && position < mElements.size() ? mElements.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final WizTreeElement element = mElements.get(position);
            View view = mHelper.getView(mCheckedIds, position, convertView, mElements);
            ImageView icon = mHelper.getButtonIcon(view);
            if (icon != null) {
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        expandOrCollapse(element);
                        mHelper.onButtonIconClick();
                    }
                });
            }
            CheckBox checkBox = mHelper.getOptCheckBox(view);
            if (checkBox != null && mCheckedIds != null) {
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (((CheckBox) v).isChecked()) {
                            mCheckedIds.add(element.getId());
                        } else {
                            mCheckedIds.remove(element.getId());
                        }
                        notifyDataSetChanged();
                    }
                });
            }
            return view;
        }
    }

    /**
     * A tree with one more row at the end, made from extraLayoutId (no row for 0). That row is no
     * list item: getItem gives null for it and it can not be clicked as one. Its view extraViewId
     * opens the recycle bin of the kb kbGuid (of the helper's database when empty) if the device
     * is online, else shows the string noNetworkTextId.
     */
    public static class WizTreeAdapterWithExtraItem extends WizTreeAdapter {
        private final int mExtraLayoutId;
        private final String mKbGuid;
        private final int mExtraViewId;
        private final int mNoNetworkTextId;

        public WizTreeAdapterWithExtraItem(Context context, WizTreeAdapterHelper helper, HashSet<String> checkedIds,
                int extraLayoutId) {
            this(context, helper, checkedIds, extraLayoutId, null, 0, 0);
        }

        public WizTreeAdapterWithExtraItem(Context context, WizTreeAdapterHelper helper, HashSet<String> checkedIds,
                int extraLayoutId, String kbGuid, int extraViewId, int noNetworkTextId) {
            super(context, helper, checkedIds);
            mExtraLayoutId = extraLayoutId;
            mKbGuid = kbGuid;
            mExtraViewId = extraViewId;
            mNoNetworkTextId = noNetworkTextId;
        }

        private boolean isExtraItem(int position) {
            return mExtraLayoutId != 0 && position == super.getCount();
        }

        @Override
        public int getCount() {
            return super.getCount() + (mExtraLayoutId != 0 ? 1 : 0);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return isExtraItem(position) ? 1 : 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mExtraLayoutId == 0;
        }

        @Override
        public boolean isEnabled(int position) {
            return !isExtraItem(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (!isExtraItem(position)) {
                return super.getView(position, convertView, parent);
            }
            View view = convertView != null ? convertView
                    : LayoutInflater.from(mContext).inflate(mExtraLayoutId, parent, false);
            View button = mExtraViewId != 0 ? view.findViewById(mExtraViewId) : null;
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openRecycleBin();
                    }
                });
            }
            return view;
        }

        private void openRecycleBin() {
            if (!NetworkUtil.isOnline(mContext)) {
                if (mNoNetworkTextId != 0) {
                    ToastUtil.showShortToast(mContext, mNoNetworkTextId);
                }
                return;
            }
            String kbGuid = TextUtils.isEmpty(mKbGuid) ? mHelper.getDb().getRealKbGuid() : mKbGuid;
            Intent intent = new Intent(mContext, RecycleNoteActivity.class);
            intent.putExtra("kbGuid", kbGuid);
            intent.putExtra("isRecycleNote", true);
            mContext.startActivity(intent);
        }
    }
}
