/*
 * Shows the account's favorite folders, notes and tags as a list. It reads the favorite strings
 * from the personal database and parses them into WizFavoriteParameter entries in mFavoriteList.
 * Each new FavoritesAdapter prunes that shared list in its constructor, then binds an icon and
 * title for each row. A tap opens the note or a note list. A long press opens a context menu whose
 * delete action rebuilds the stored string and removes it. onResume reloads everything when the
 * favorites key-value version reads -1.
 */
package cn.lormeza.note.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.lormeza.note.NoteListActivity;
import cn.lormeza.note.R;
import cn.lormeza.note.sdk.LaunchEditDocumentHelper;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizSync;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * mFavoriteList is the single list that formatData fills, each new FavoritesAdapter filters, and
 * binding, clicks and deletion read by position. Every change builds a fresh adapter instead of
 * notifying the old one.
 */
public class AccountHomeFavoritesNoteFragment extends AccountHomeBaseHideWaveTabFragment {

    public static String FAVORITE_KBGUID = "Favorites";
    /**
     * Type tags kept in each WizFavoriteParameter; deletion also writes them back into the stored
     * key after "/Type=".
     */
    protected static String mTypeDocument = "document";
    protected static String mTypeFolder = "folder";
    protected static String mTypeTag = "tag";
    private View mFavoriteNoteView;
    private HashSet<String> mOriginalValueList;
    private ArrayList<WizFavoriteParameter> mFavoriteList = new ArrayList<>();
    private RecyclerView.Adapter mAdapter;
    /**
     * Set when a row's context menu opens and read in onContextItemSelected to build the key to
     * delete.
     */
    public WizFavoriteParameter mSelectedItem;
    public RecyclerView mRecyclerView;
    private LinearLayout mNoFavoriteLayout;
    /**
     * Field markers within a stored favorite string. Each starts with a space, so a value cut at
     * the following "/" keeps a trailing space that callers trim.
     */
    private String mLocationSplit = " /Location=";
    private String mDocGuidSplit = " /DocumentGUID=";
    private String mTagGuidSplit = " /TagGUID=";
    private String mKbGuidSplit = " /KbGUID=";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFavoriteNoteView = inflater.inflate(R.layout.fragment_account_home_favorites, container, false);
        init();
        return mFavoriteNoteView;
    }

    @Override
    public void refreshAllData() {
        // Only the title is reset here; the list itself is reloaded in onResume.
        getActivity().setTitle(R.string.favorites_note);
    }

    private void init() {
        // The list must be parsed before the adapter is built, because the adapter's constructor
        // filters mFavoriteList.
        mOriginalValueList = mHelper.getPersonalDb().getAllFavoritesSet();
        formatData(mOriginalValueList);
        mNoFavoriteLayout = (LinearLayout) mFavoriteNoteView.findViewById(R.id.container_on_favorite);
        mRecyclerView = (RecyclerView) mFavoriteNoteView.findViewById(R.id.favorites_note_list);
        // Visibility follows the list after checkFavorite has filtered out missing
        // documents and tags.
        mAdapter = new FavoritesAdapter(mHomeActivity, mHelper.getPersonalDb());
        showListOrEmpty();
        //设置RecyclerView的布局管理器
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mHomeActivity);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        registerForContextMenu(mRecyclerView);
    }

    private void showListOrEmpty() {
        if (!WizMisc.isEmptyArray(mFavoriteList)) {
            mRecyclerView.setVisibility(View.VISIBLE);
            mNoFavoriteLayout.setVisibility(View.GONE);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            mNoFavoriteLayout.setVisibility(View.VISIBLE);
        }
    }

    public static AccountHomeFavoritesNoteFragment newInstance(boolean isShow) {
        return AccountHomeBaseHideWaveTabFragment.newInstance(isShow, AccountHomeFavoritesNoteFragment.class);
    }

    /**
     * Appends to mFavoriteList without clearing it, so onResume clears it first. Strings that
     * match none of the three type patterns are skipped.
     */
    private void formatData(HashSet<String> favoritesNoteLists) {
        for (String str : favoritesNoteLists
        ) {
            // For "/Type=folder /Location=/A/B/", the key becomes "/A/B/", since Location runs to
            // the end of the string.
            if (str.contains("/Type=folder") && str.contains(mLocationSplit)) {
                mFavoriteList.add(new WizFavoriteParameter(mTypeFolder, getValue(str, mLocationSplit)));
                continue;
            }
            // For "/Type=document /KbGUID=abc /DocumentGUID=xyz", the document value is "xyz" and
            // the KbGUID value is "abc " before trim(), because it is cut at the "/" of the next
            // marker.
            if (str.contains("/Type=document") && str.contains(mDocGuidSplit)) {
                mFavoriteList.add(new WizFavoriteParameter(mTypeDocument, getValue(str, mDocGuidSplit).trim(), getValue(str, mKbGuidSplit).trim()));
                continue;
            }
            if (str.contains("/Type=tag") && str.contains(mTagGuidSplit)) {
                // The tag GUID runs to the end of the string and is stored untrimmed; only the
                // kbGuid is trimmed.
                mFavoriteList.add(new WizFavoriteParameter(mTypeTag, getValue(str, mTagGuidSplit), getValue(str, mKbGuidSplit).trim()));
                continue;
            }
        }
    }

    /**
     * 得到location,TagGuid,DocumentGuid,KbGuid 字符串对应的值
     */
    private String getValue(String string, String flag) {
        // Finds the marker, then takes the text after it.
        int location = string.indexOf(flag);
        // Only KbGUID and DocumentGUID values stop at the next "/"; any other marker's value runs
        // to the end of the string.
        if (TextUtils.equals(flag, mKbGuidSplit) || TextUtils.equals(flag, mDocGuidSplit)) {
            String subStr = string.substring(location + flag.length());
            int end = subStr.indexOf("/");
            return end == -1 ? subStr : subStr.substring(0, end);
        }
        return string.substring(location + flag.length());
    }

    /**
     * One parsed favorite. mKey holds the location path for folders and the GUID for notes and
     * tags. Folder entries use the two-argument constructor, so their mKbGuid stays null.
     */
    class WizFavoriteParameter {

        private String mType;

        private String mKey;

        private String mKbGuid;

        public WizFavoriteParameter(String type, String KeyOrGuid) {
            mType = type;
            mKey = KeyOrGuid;
        }

        public WizFavoriteParameter(String type, String KeyOrGuid, String kbGuid) {
            mType = type;
            mKey = KeyOrGuid;
            mKbGuid = kbGuid;
        }

        public String getType() {
            return mType;
        }

        public String getKey() {
            return mKey;
        }

        public String getKbGuid() {
            return mKbGuid;
        }
    }

    class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.ViewHolder> {
        private Context mContext;
        private WizDatabase mDb;
        /**
         * Layout position of the row last long-pressed. The context menu reads it and stores it as
         * the menu item's order.
         */
        private int position;

        public FavoritesAdapter(Context context, WizDatabase db) {
            this.mContext = context;
            this.mDb = db;
            // Filters the fragment's shared list, so every adapter built after a change or reload
            // re-checks all entries.
            checkFavorite();
        }

        public int getItemPosition() {
            return position;
        }

        public void setItemPosition(int position) {
            this.position = position;
        }

        /**
         * Treats a blank kbGuid, or one equal to the personal database's real kbGuid, as personal
         * and looks those up in mDb. It is called only for note and tag entries, never for
         * folders.
         */
        private boolean isPersonal(WizFavoriteParameter favoriteParameter) {
            return TextUtils.isEmpty(favoriteParameter.getKbGuid().trim()) || favoriteParameter.getKbGuid().trim().equals(mDb.getRealKbGuid());
        }

        /**
         * 判断本地数据库是否有对应的数据
         */
        private void checkFavorite() {
            // Removing through the iterator lets entries be dropped during traversal. Folder
            // entries are never checked and always kept.
            for (Iterator<WizFavoriteParameter> iterator = mFavoriteList.iterator(); iterator.hasNext(); ) {
                WizFavoriteParameter favoriteParameter = iterator.next();
                if (TextUtils.equals(favoriteParameter.getType(), mTypeDocument)) {
                    if (isPersonal(favoriteParameter)) {
                        if (mDb.getDocumentByGuid(favoriteParameter.getKey()) == null) {
                            iterator.remove();
                        }
                    } else {
                        String kbGuid = favoriteParameter.getKbGuid();
                        String key = favoriteParameter.getKey();
                        // Notes from another kbGuid are looked up in the database opened for that
                        // kbGuid and the current user.
                        if (WizDatabase.getDb(mContext, mHelper.getUserId_2(), kbGuid).getDocumentByGuid(key) == null) {
                            iterator.remove();
                        }
                    }

                } else if (TextUtils.equals(favoriteParameter.getType(), mTypeTag)) {
                    if (isPersonal(favoriteParameter)) {
                        if (mDb.getTagByGuid(favoriteParameter.getKey()) == null) {
                            iterator.remove();
                        }
                    } else {
                        String kbGuid = favoriteParameter.getKbGuid();
                        if (WizDatabase.getDb(mContext, mHelper.getUserId_2(), kbGuid).getTagByGuid(favoriteParameter.getKey()) == null) {
                            iterator.remove();
                        }
                    }
                }
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(parent.getContext(), R.layout.list_item_favorites_note, null);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
            // The title lookups below dereference their results directly, relying on checkFavorite
            // having removed notes and tags not found in their database.
            if (TextUtils.equals(mFavoriteList.get(position).getType(), mTypeDocument)) {
                viewHolder.typeIcon.setImageResource(R.drawable.icon_favorite_note);
                if (isPersonal(mFavoriteList.get(position))) {
                    viewHolder.favoritesTitle.setText(mDb.getDocumentByGuid(mFavoriteList.get(position).getKey()).title);
                } else {
                    String kbGuid = mFavoriteList.get(position).getKbGuid();
                    String key = mFavoriteList.get(position).getKey();
                    WizObject.WizDocument wizDocument = WizDatabase.getDb(mContext, mHelper.getUserId_2(), kbGuid).getDocumentByGuid(key);
                    viewHolder.favoritesTitle.setText(wizDocument.title);
                }
            } else if (TextUtils.equals(mFavoriteList.get(position).getType(), mTypeFolder)) {
                viewHolder.typeIcon.setImageResource(R.drawable.icon_favorite_folder);
                // Folder rows show the display name of the stored location path.
                viewHolder.favoritesTitle.setText(new WizObject.WizLocation(mFavoriteList.get(position).getKey()).getDisplayName());
            } else if (TextUtils.equals(mFavoriteList.get(position).getType(), mTypeTag)) {
                if (isPersonal(mFavoriteList.get(position))) {
                    viewHolder.typeIcon.setImageResource(R.drawable.icon_favorite_tag);
                    viewHolder.favoritesTitle.setText(mDb.getTagByGuid(mFavoriteList.get(position).getKey()).name);
                } else {
                    //设置tag
                    viewHolder.typeIcon.setImageResource(R.drawable.icon_favorite_folder);
                    String KbGuid = mFavoriteList.get(position).getKbGuid();
                    String key = mFavoriteList.get(position).getKey();
                    WizObject.WizTag wizTag = WizDatabase.getDb(mContext, mHelper.getUserId_2(), KbGuid).getTagByGuid(key);
                    viewHolder.favoritesTitle.setText(wizTag.name);
                }
            }
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TextUtils.equals(mFavoriteList.get(position).getType(), mTypeDocument)) {
                        WizFavoriteParameter modelItem = mFavoriteList.get(position);
                        // The stored kbGuid is passed as parsed, trimmed, and possibly blank for
                        // personal notes.
                        LaunchEditDocumentHelper.startView((Activity) mContext, modelItem.getKbGuid(), modelItem.getKey());
                    } else if (TextUtils.equals(mFavoriteList.get(position).getType(), mTypeFolder)) {
                        NoteListActivity.start(mContext, "", new WizObject.WizLocation(mFavoriteList.get(position).getKey()));
                    } else if (TextUtils.equals(mFavoriteList.get(position).getType(), mTypeTag)) {
                        // Personal tags open with an empty kbGuid; other tags pass their trimmed
                        // kbGuid.
                        String kbGuid = isPersonal(mFavoriteList.get(position)) ? "" : mFavoriteList.get(position).getKbGuid().trim();
                        NoteListActivity.start(mContext, kbGuid, NoteListActivity.NoteListType.LIST_TYPE_TAG, mFavoriteList.get(position).getKey());
                    }
                }
            });
            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Records the row before the context menu is created. Returning false leaves
                    // the long click unconsumed, so the view goes on to show its context menu.
                    setItemPosition(viewHolder.getLayoutPosition());
                    return false;
                }
            });
            // The divider is hidden only under the last row.
            viewHolder.divider.setVisibility(position == mFavoriteList.size() - 1 ? View.INVISIBLE : View.VISIBLE);
        }

        @Override
        public void onViewRecycled(ViewHolder holder) {
            // Drops listeners bound for the old position until the holder is bound again.
            holder.itemView.setOnClickListener(null);
            holder.itemView.setOnLongClickListener(null);
            super.onViewRecycled(holder);
        }

        @Override
        public int getItemCount() {
            return mFavoriteList.size();
        }

        public Object getItem(int position) {
            return mFavoriteList.get(position);
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
            public ImageView typeIcon;
            public TextView favoritesTitle;
            public View divider;

            public ViewHolder(View itemView) {
                super(itemView);
                typeIcon = (ImageView) itemView.findViewById(R.id.favorites_type_icon);
                favoritesTitle = (TextView) itemView.findViewById(R.id.favorites_item_name);
                divider = itemView.findViewById(R.id.divider);
                // Each row supplies its own context menu through this holder.
                itemView.setOnCreateContextMenuListener(this);
            }

            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Uses the position recorded on long press. The same position is stored as the
                // menu item's order, so deletion removes that index.
                mSelectedItem = (WizFavoriteParameter) getItem(getItemPosition());
                WizLocalMisc.setWizContextMenuHeaderView(mHomeActivity, contextMenu, mHomeActivity.getResources().getString(R.string.action_delete_favorite));
                contextMenu.add(0, R.string.action_delete_favorite, getItemPosition(), R.string.action_delete_favorite);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String info = null;
        if (item.getItemId() == R.string.action_delete_favorite) {
            if (mSelectedItem != null) {
                if (WizSync.isSyncing(mHelper.getUserId_2())) {//如果正在同步，删除失败，添加提示，返回
                    ToastUtil.showShortToast(mHomeActivity, R.string.prompt_cancel_delete);
                    return false;
                }
                if (TextUtils.equals(mTypeFolder, mSelectedItem.getType())) {
                    // Rebuilds the stored key in the order formatData parses it, e.g.
                    // "/Type=document /KbGUID=abc /DocumentGUID=xyz" for a note, with the KbGUID
                    // marker always before the GUID marker.
                    info = "/Type=" + mTypeFolder + mLocationSplit + mSelectedItem.getKey();
                } else if (TextUtils.equals(mTypeDocument, mSelectedItem.getType())) {
                    info = "/Type=" + mSelectedItem.getType() + mKbGuidSplit + mSelectedItem.getKbGuid() + mDocGuidSplit + mSelectedItem.getKey();
                } else {
                    info = "/Type=" + mSelectedItem.getType() + mKbGuidSplit + mSelectedItem.getKbGuid() + mTagGuidSplit + mSelectedItem.getKey();
                }
            }
        }
        // On success, the entry at the menu item's order is removed and a new adapter re-runs
        // checkFavorite. The empty layout is shown only when the list ends up empty.
        if (mHelper.getPersonalDb().localDeleteFavorite(info)) {
            mFavoriteList.remove(item.getOrder());
            mAdapter = new FavoritesAdapter(mHomeActivity, mHelper.getPersonalDb());
            mAdapter.notifyDataSetChanged();
            mRecyclerView.setAdapter(mAdapter);
            if (WizMisc.isEmptyArray(mFavoriteList)) {
                mRecyclerView.setVisibility(View.GONE);
                mNoFavoriteLayout.setVisibility(View.VISIBLE);
            }
        }
        // Returns the superclass result whether or not a delete ran.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded only when the favorites key-value version reads -1; otherwise the
        // existing list and adapter stay.
        long index = mHelper.getPersonalDb().getKeyValueVersion("favorites");
        if (index == -1) {
            // Both collections are cleared because formatData only appends.
            mOriginalValueList.clear();
            mFavoriteList.clear();
            mOriginalValueList = mHelper.getPersonalDb().getAllFavoritesSet();
            formatData(mOriginalValueList);
            mAdapter = new FavoritesAdapter(mHomeActivity, mHelper.getPersonalDb());
            mAdapter.notifyDataSetChanged();
            mRecyclerView.setAdapter(mAdapter);
            // Runs after the new adapter has filtered the list, so visibility matches what will be
            // shown.
            showListOrEmpty();
        }
    }
}
