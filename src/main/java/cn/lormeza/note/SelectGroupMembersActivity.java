/*
 * Lets the user pick members of a group knowledge base and returns them to the calling activity. A
 * background task loads every group user from the database and groups them under letter headers
 * sorted by pinyin initial, building the full list that the adapter, the side letter index and the
 * scroll listener all share. Typing in the search box swaps that list for database search results,
 * and clearing it restores the full list. Selections are kept as user ids inside the adapter, so
 * they survive filtering and row recycling, and the done action turns them into two result
 * strings.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lormeza.custom.LetterIndexView;
import cn.lormeza.sdk.api.WizAvatarCache;
import cn.lormeza.sdk.api.WizEventsCenter;
import cn.lormeza.sdk.api.WizObject.BizGroupUser;
import cn.lormeza.sdk.api.WizObject.WizAvatar;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.WizMisc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The list views and the search read three pieces of state filled once by the loader in initData:
 * the full row list and two maps keyed by user id.
 */
public class SelectGroupMembersActivity extends WizBaseActivity {
    /**
     * Full display list in which a GroupLetterCategory header is followed by its members. The
     * adapter holds this same instance, and setDataSet compares against it by reference to tell
     * whether the full list is showing.
     */
    private ArrayList<GroupItem> mGroupMembersTotalData = new ArrayList<GroupItem>();
    private HashMap<String, String> mGroupMembersTotalDataHelper = new HashMap<String, String>();
    /**
     * Maps user id to user GUID; onDone uses it to build the comma-joined GUID string.
     */
    private HashMap<String, String> mGroupMembersTotalGuidDataHelper = new HashMap<String, String>();
    private GroupMembersListAdapter mAdapter;
    private ListView mGroupMembersList;
    private LetterIndexView mLetterList;
    private View mLoadingData;
    private View mSearchNoResult;
    private WizDatabase mDb;

    /**
     * Request code passed to startActivityForResult, so the caller can match the result in its
     * onActivityResult.
     */
    public final static int ACTIVITY_ID = WizMisc.getActivityId();

    /**
     * The GUID goes into the "KbGuid" extra, which getKbGuid reads back in init to open that
     * knowledge base's database.
     */
    public static void startForResult(final Activity activity,
            final String kbGuid) {
        Intent intent = new Intent(activity, SelectGroupMembersActivity.class);
        intent.putExtra("KbGuid", kbGuid);
        activity.startActivityForResult(intent, ACTIVITY_ID);
    }

    /**
     * Returns "" for a null intent. Otherwise it returns whatever the extra holds, which is null
     * when onDone never set a result.
     */
    public static String getSelectedGroupMembersStr(Intent intent) {
        if (intent == null) {
            return "";
        }
        return intent.getStringExtra("SelectedGroupMembers");
    }

    /**
     * Reads the extra that onDone fills with comma-prefixed GUIDs, and returns "" for a null
     * intent.
     */
    public static String getSelectedGoupMembersGuidsStr(Intent intent) {
        if (intent == null) {
            return "";
        }
        return intent.getStringExtra("SelectedGroupMembersGuids");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_group_members);
        init();
    }

    @Override
    protected void onDestroy() {
        // The adapter registers itself as an avatar listener in its constructor, but it only
        // exists once loading has finished, hence the null check.
        if (mAdapter != null) {
            WizEventsCenter.removeAvatarListener(mAdapter);
        }
        super.onDestroy();
    }

    /**
     * Views must be looked up and the database opened before initSearchView and initData, because
     * both use these fields.
     */
    private void init() {
        setTitle(R.string.select_group_members);
        mGroupMembersList = (ListView) findViewById(R.id.select_group_members_list);
        mLetterList = (LetterIndexView) findViewById(R.id.select_group_members_letter_list);
        mLoadingData = findViewById(R.id.circle_progressbar);
        mSearchNoResult = findViewById(R.id.search_group_member_no_result_tip);
        mDb = WizDatabase.getDb(this, WizAccountSettings.getUserId(this),
                getKbGuid());
        initSearchView();
        initData();
    }

    private String getKbGuid() {
        return getIntent().getStringExtra("KbGuid");
    }

    /**
     * Each of the three show methods sets all four views, so exactly one of loading, no-result or
     * list mode is visible at a time.
     */
    private void showNoResultForSearch() {
        mSearchNoResult.setVisibility(View.VISIBLE);
        mLetterList.setVisibility(View.GONE);
        mGroupMembersList.setVisibility(View.GONE);
        mLoadingData.setVisibility(View.GONE);
    }

    private void showLoading() {
        mSearchNoResult.setVisibility(View.GONE);
        mLetterList.setVisibility(View.GONE);
        mGroupMembersList.setVisibility(View.GONE);
        mLoadingData.setVisibility(View.VISIBLE);
    }

    private void showGroupMembers() {
        mSearchNoResult.setVisibility(View.GONE);
        mLetterList.setVisibility(View.VISIBLE);
        mGroupMembersList.setVisibility(View.VISIBLE);
        mLoadingData.setVisibility(View.GONE);
    }

    /**
     * The clear button starts hidden and only appears while the box has text; both clearing paths
     * put the adapter back on the full list.
     */
    private void initSearchView() {
        final EditText searchInputView = (EditText) findViewById(R.id.select_group_members_search);
        final View clearView = findViewById(R.id.select_group_members_search_clear);
        clearView.setVisibility(View.GONE);
        clearView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Setting the text to "" also fires onTextChanged with an empty string, which
                // resets the data set too; the explicit call here covers the same ground.
                searchInputView.setText("");
                if (mAdapter != null) {
                    mAdapter.setDataSet(mGroupMembersTotalData);
                }
                clearView.setVisibility(View.GONE);
            }
        });
        searchInputView.addTextChangedListener(new TextWatcher() {

            // Only toggles visibility or restores the full list. The actual search is started from
            // afterTextChanged.
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                if (s != null) {
                    if (s.length() > 0) {
                        clearView.setVisibility(View.VISIBLE);
                        // The letter index only matches positions in the full list, so it is
                        // hidden as soon as there is search text.
                        mLetterList.setVisibility(View.GONE);
                    } else {
                        clearView.setVisibility(View.GONE);
                        if (mAdapter != null) {
                            // The adapter is null until loading finishes, so text typed earlier
                            // only changes the clear button.
                            mAdapter.setDataSet(mGroupMembersTotalData);
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The length check repeats what isEmpty already guarantees. Whitespace-only input
                // still reaches the filter, as an empty string after trim.
                if (!TextUtils.isEmpty(s)) {
                    if (s.length() > 0) {
                        if (mAdapter == null) {
                            return;
                        }
                        Filter filter = mAdapter.getFilter();
                        if (filter == null) {
                            return;
                        }
                        // Filter runs performFiltering on a worker thread and then delivers the
                        // results to publishResults on the UI thread.
                        filter.filter(searchInputView.getText().toString()
                                .trim());
                    }
                }
            }
        });
    }

    /**
     * doInBackground fills the activity's shared list and maps off the UI thread, and
     * onPostExecute then wires the list and the letter index on the UI thread using the same data.
     */
    private void initData() {
        new AsyncTask<Void, Void, Void>() {
            // Maps each index letter to the list position of its header row
            private Map<String, Integer> mLetterIndex = new HashMap<String, Integer>();
            // Sorted set of section letters, taken from the TreeMap's key view and handed to the
            // letter index view.
            private Set<String> mCurrentLetterData;

            @Override
            protected void onPreExecute() {
                showLoading();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // A TreeMap keeps the section keys sorted, so "#" (ASCII 0x23) comes before "A"
                // through "Z".
                Map<String, ArrayList<GroupMember>> orderedGroupMembersData = new TreeMap<String, ArrayList<GroupMember>>();
                ArrayList<BizGroupUser> allBizGroupUser = mDb
                        .getAllBizGroupUsers();
                if (allBizGroupUser == null) {
                    return null;
                }
                // Members keep the database order inside their section; only the sections
                // themselves are sorted.
                for (BizGroupUser user : allBizGroupUser) {
                    GroupMember person = new GroupMember(user);
                    String firstLetter = person.getFirstLetter();
                    if (orderedGroupMembersData.containsKey(firstLetter)) {
                        ArrayList<GroupMember> temp = orderedGroupMembersData
                                .get(firstLetter);
                        temp.add(person);
                    } else {
                        ArrayList<GroupMember> temp = new ArrayList<GroupMember>();
                        temp.add(person);
                        orderedGroupMembersData.put(firstLetter, temp);
                    }
                    // A duplicate user id overwrites the earlier name and GUID, while both members
                    // still appear in the list.
                    mGroupMembersTotalDataHelper.put(person.getUserId(),
                            person.getName());
                    mGroupMembersTotalGuidDataHelper.put(person.getUserId(),
                            person.getGuid());
                }
                mCurrentLetterData = orderedGroupMembersData.keySet();
                for (String letter : mCurrentLetterData) {
                    // The header's position is the list size before it is added. For example, "#"
                    // with two members maps to 0 and fills positions 0 to 2, so a following "A"
                    // maps to 3.
                    mLetterIndex.put(letter, mGroupMembersTotalData.size());
                    mGroupMembersTotalData
                            .add(new GroupLetterCategory(letter));
                    mGroupMembersTotalData.addAll(orderedGroupMembersData
                            .get(letter));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // When there are no users, or the database returned null, nothing is wired and the
                // loading view stays visible.
                if (mGroupMembersTotalData.size() <= 0) {
                    return;
                }
                showGroupMembers();
                initLetterIndexList();
                initGroupMembersList();
            }

            private void initLetterIndexList() {
                mLetterList
                        .setOnTouchingLetterChangedListener(new LetterIndexView.OnTouchingLetterChangedListener() {

                            @Override
                            public void onTouchingLetterChanged(String letter) {
                                // Letters the index view offers that have no section are ignored,
                                // so the list does not move.
                                if (mLetterIndex.containsKey(letter)) {
                                    int index = mLetterIndex.get(letter);
                                    mGroupMembersList.setSelection(index);
                                }
                            }
                        });
                mLetterList.setLetterData(mCurrentLetterData);
            }

            // The adapter receives the very list instance used for the full data, which
            // setDataSet's reference check relies on.
            private void initGroupMembersList() {
                mAdapter = new GroupMembersListAdapter(
                        SelectGroupMembersActivity.this, mGroupMembersTotalData);
                mGroupMembersList.setAdapter(mAdapter);
                mGroupMembersList
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                                // Header rows are disabled through isEnabled, so clicks normally
                                // come only from member rows; the instanceof check in the adapter
                                // guards anyway.
                                mAdapter.setCheckedIfMember(view, position);
                            }

                        });
                mGroupMembersList
                        .setOnScrollListener(new AbsListView.OnScrollListener() {
                            private String mLastLetter;

                            @Override
                            public void onScrollStateChanged(AbsListView view,
                                    int scrollState) {
                            }

                            // Highlights a letter only when a header row is the first visible row.
                            // While a section's members are scrolling past, the last highlight
                            // stays.
                            @Override
                            public void onScroll(AbsListView view,
                                    int firstVisibleItem, int visibleItemCount,
                                    int totalItemCount) {
                                Object firstVisibleItemObject = mAdapter
                                        .getItem(firstVisibleItem);
                                if (!(firstVisibleItemObject instanceof GroupLetterCategory)) {
                                    return;
                                }
                                GroupLetterCategory letterItem = (GroupLetterCategory) firstVisibleItemObject;
                                String letter = letterItem.getName();
                                // Caches the last letter so the index view is updated only when
                                // the top header changes.
                                if (!TextUtils.equals(letter, mLastLetter)) {
                                    mLastLetter = letter;
                                    mLetterList.setCurrentDisplayLetter(letter);
                                }
                            }
                        });
            }

        }.execute();
    }

    /**
     * Common row type for the list: headers set only the name, and members also set the GUID.
     */
    private class GroupItem {
        protected String mName;
        protected String guid;

        public String getName() {
            return mName;
        }

        public String getGuid() {
            return guid;
        }
    }

    /**
     * Wraps one database user as a selectable row, whose identity for selection and result maps is
     * the user id.
     */
    private class GroupMember extends GroupItem {
        private BizGroupUser mUser;

        public GroupMember(BizGroupUser user) {
            // Display name falls back to the user id when the alias is null or empty.
            if (TextUtils.isEmpty(user.alias)) {
                this.mName = user.userId;
            } else {
                this.mName = user.alias;
            }
            mUser = user;
            this.guid = user.userGuid;
        }

        /**
         * Returns the user id, which the row shows on its email line.
         */
        public String getEmail() {
            return mUser.userId;
        }

        public String getUserId() {
            return mUser.userId;
        }

        /**
         * The section key is the upper-cased first letter of the trimmed pinyin. Non-letters map
         * to "#", and empty pinyin also gives "#".
         */
        public String getFirstLetter() {
            // For example, pinyin " zhang" gives "Z", and "123" or an all-blank value gives "#".
            String temp = mUser.pinyin.trim();
            if (temp.length() > 0) {
                String firstLetter = temp.substring(0, 1);
                if (firstLetter.matches("[a-zA-Z]")) {
                    return firstLetter.toUpperCase();
                } else {
                    return "#";
                }
            }
            return "#";
        }
    }

    /**
     * Header row whose name is the section letter shown in the list.
     */
    private class GroupLetterCategory extends GroupItem {
        public GroupLetterCategory(String name) {
            this.mName = name;
        }
    }

    /**
     * Serves whichever list is current (full or search results) and keeps the checked set
     * independent of it. It also refreshes visible avatars on download and searches through the
     * database.
     */
    private class GroupMembersListAdapter extends BaseAdapter implements
            WizEventsCenter.WizAvatarListener, Filterable {
        private GroupMembersFilter mFilter = new GroupMembersFilter();
        private ArrayList<GroupItem> mGroupMembersData;
        private Context mContext;
        /**
         * User ids of checked members, kept across data-set swaps so a selection made in search
         * results is still there on the full list.
         */
        private Set<String> mSelectedItems = new HashSet<String>();

        public GroupMembersListAdapter(Context context,
                ArrayList<GroupItem> groupMembersData) {
            this.mGroupMembersData = groupMembersData;
            this.mContext = context;
            WizEventsCenter.addAvatarListener(this);
        }

        @Override
        public int getCount() {
            return mGroupMembersData.size();
        }

        @Override
        public Object getItem(int position) {
            return mGroupMembersData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Type 0 is a letter header and type 1 is a member. getViewTypeCount returns 2, so the
         * ListView only recycles a convertView into a row of the same type, and the holder fields
         * match.
         */
        @Override
        public int getItemViewType(int position) {
            if (mGroupMembersData.get(position) instanceof GroupLetterCategory) {
                return 0;
            }
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Only member rows are clickable, and headers stay inert.
         */
        @Override
        public boolean isEnabled(int position) {
            int type = getItemViewType(position);
            if (type == 1) {
                return true;
            }
            return false;
        }

        /**
         * Toggles from the checkbox shown in the clicked row and updates the id set to match.
         * getView later rebuilds the checkbox state from that set.
         */
        public void setCheckedIfMember(View view, int position) {
            GroupItem item = mGroupMembersData.get(position);
            if (item instanceof GroupMember) {
                GroupMember member = (GroupMember) item;
                ViewHolder holder = (ViewHolder) view.getTag();
                if (holder.groupMemberSelected.isChecked()) {
                    mSelectedItems.remove(member.getUserId());
                    holder.groupMemberSelected.setChecked(false);
                } else {
                    mSelectedItems.add(member.getUserId());
                    holder.groupMemberSelected.setChecked(true);
                }
            }
        }

        public Set<String> getSelectedUserIds() {
            return mSelectedItems;
        }

        /**
         * Any list other than the full one (the search results) has no headers, so the letter
         * index is hidden for it.
         */
        public void setDataSet(ArrayList<GroupItem> groupMembersData) {
            showGroupMembers();
            if (groupMembersData != mGroupMembersTotalData) {
                mLetterList.setVisibility(View.GONE);
            }
            this.mGroupMembersData = groupMembersData;
            notifyDataSetChanged();
        }

        /**
         * One holder type is used for both row layouts; header rows fill only the letter field and
         * leave userId null.
         */
        private class ViewHolder {
            TextView groupMemberLetter;
            ImageView groupMemberAvatar;
            CheckBox groupMemberSelected;
            TextView groupMemberName;
            TextView groupMemberEmail;
            /**
             * Lets onAvatarDownloaded find the visible row that belongs to a downloaded avatar.
             */
            String userId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            switch (type) {
            case 0: {
                ViewHolder holder = null;
                if (convertView == null) {
                    convertView = View.inflate(mContext,
                            R.layout.list_item_select_group_members_letter,
                            null);
                    holder = new ViewHolder();
                    holder.groupMemberLetter = (TextView) convertView
                            .findViewById(R.id.group_members_letter);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                GroupItem item = mGroupMembersData.get(position);
                holder.groupMemberLetter.setText(item.getName());
                break;
            }
            case 1: {
                ViewHolder holder = null;
                GroupMember person = (GroupMember) mGroupMembersData
                        .get(position);
                if (convertView == null) {
                    convertView = View.inflate(mContext,
                            R.layout.list_item_select_group_members_person,
                            null);
                    holder = new ViewHolder();
                    holder.groupMemberAvatar = (ImageView) convertView
                            .findViewById(R.id.group_member_item_avatar);
                    holder.groupMemberSelected = (CheckBox) convertView
                            .findViewById(R.id.group_member_item_selected);
                    holder.groupMemberName = (TextView) convertView
                            .findViewById(R.id.group_member_item_name);
                    holder.groupMemberEmail = (TextView) convertView
                            .findViewById(R.id.group_member_item_email);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.userId = person.getUserId();
                holder.groupMemberName.setText(person.getName());
                holder.groupMemberEmail.setText(person.getEmail());
                // Checked state always comes from mSelectedItems, so a recycled row never keeps
                // the previous member's check mark.
                holder.groupMemberSelected.setChecked(mSelectedItems
                        .contains(person.getUserId()));
                WizAvatar avatar = WizAvatarCache.getAvatar(mContext,
                        WizAccountSettings.getUserId(mContext),
                        person.getUserId());
                Bitmap avatarBitmap = null;
                // With no cached avatar, the default avatar drawable is used, cast to
                // BitmapDrawable to get its bitmap; onAvatarDownloaded replaces it when the real
                // avatar arrives.
                if (avatar == null) {
                    Resources resources = mContext.getResources();
                    Drawable defaultAvatar = resources
                            .getDrawable(R.drawable.default_user_avatar_light);
                    avatarBitmap = ((BitmapDrawable) defaultAvatar).getBitmap();
                } else {
                    avatarBitmap = avatar.bitmap;
                }
                holder.groupMemberAvatar.setBackgroundDrawable(new BitmapDrawable(
                        getResources(), avatarBitmap));
                break;
            }
            default: {
            }
            }

            return convertView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onAvatarDownloaded(WizAvatar avatar) {
            // Only the currently visible child rows are updated; rows scrolled in later pick the
            // avatar up from the cache in getView.
            if (mGroupMembersList == null) {
                return;
            }
            for (int i = 0; i < mGroupMembersList.getChildCount(); i++) {
                View view = mGroupMembersList.getChildAt(i);
                ViewHolder holder = (ViewHolder) view.getTag();
                // Header rows have a null userId, so they only match an avatar whose userId is
                // also null.
                if (TextUtils.equals(avatar.userId, holder.userId)) {
                    holder.groupMemberAvatar.setBackgroundDrawable(new BitmapDrawable(
                            getResources(), avatar.bitmap));
                }
            }
        }

        @Override
        public Filter getFilter() {
            return mFilter;
        }

        /**
         * Searches through the database rather than over the in-memory list, and returns only
         * member rows with no headers.
         */
        private class GroupMembersFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<GroupMember> result = new ArrayList<GroupMember>();
                ArrayList<BizGroupUser> users = mDb.getBizGroupUsers(constraint
                        .toString());
                // A null from the database yields null results, and publishResults then leaves the
                // current list untouched.
                if (users == null) {
                    return null;
                }
                for (BizGroupUser user : users) {
                    GroupMember member = new GroupMember(user);
                    result.add(member);
                }

                FilterResults filterResult = new FilterResults();
                filterResult.values = result;
                filterResult.count = result.size();
                return filterResult;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint,
                    FilterResults results) {
                if (results == null) {
                    return;
                }
                ArrayList<GroupMember> resultValues = (ArrayList<GroupMember>) results.values;
                // An empty search switches to the no-result view without changing the adapter's
                // data, so clearing the text restores the full list.
                if (resultValues.size() == 0) {
                    showNoResultForSearch();
                } else {
                    setDataSet((ArrayList<GroupItem>) results.values);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The done item's id reuses a drawable resource id, which onOptionsItemSelected matches
        // on.
        menu.add(Menu.NONE, R.drawable.icon_action_done, 0, R.string.save)
                .setIcon(R.drawable.ic_ok)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.drawable.icon_action_done:
            onDone();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Leaves without a result when nothing has loaded or nothing is selected, so the caller then
     * gets the default canceled result.
     */
    private void onDone() {
        // The adapter only exists once members have been loaded
        if (mAdapter == null) {
            finish();
            return;
        }
        Set<String> userIds = mAdapter.getSelectedUserIds();
        // HashSet iteration order is unspecified, so the order of names and GUIDs in the result
        // strings is not fixed.
        if (userIds.size() != 0) {
            StringBuilder groupMembersBuilder = new StringBuilder();
            StringBuilder groupMembersGuidsBuilder = new StringBuilder();
            for (String userId : userIds) {
                // Each entry is prefixed, not separated, so the strings start with "," and " @",
                // for example ",g1,g2" and " @Ann @Bob".
                groupMembersBuilder.append("," + mGroupMembersTotalGuidDataHelper.get(userId));
                groupMembersGuidsBuilder.append(" @" + mGroupMembersTotalDataHelper.get(userId));
            }
            Intent intent = new Intent();
            // The "SelectedGroupMembers" extra holds the "@name" string and
            // "SelectedGroupMembersGuids" holds the GUID string, and the two static getters read
            // them back.
            intent.putExtra("SelectedGroupMembers", groupMembersGuidsBuilder.toString());
            intent.putExtra("SelectedGroupMembersGuids", groupMembersBuilder.toString());
            setResult(RESULT_OK, intent);
        }
        // finish is reached on both paths, with or without a result set.
        finish();
    }
}
