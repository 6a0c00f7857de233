/*
 * Shows the group-dynamics note list read from the personal database, opens a tapped note, and
 * remembers how far the user scrolled so the last dynamics document reached can be saved as read
 * progress when the fragment is destroyed. refreshAllData reloads the map of followed knowledge
 * bases, wires the list listeners, and then either builds the list adapter or refreshes the
 * existing one. Database and sync listeners registered in init either trigger a full refresh or
 * update one row's sync status, and onDestroy removes them after saving progress. The options menu
 * item and its activity result also lead to a refresh.
 */
package cn.lormeza.note.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lormeza.note.R;
import cn.lormeza.note.SelectGroupAndUsersActivity;
import cn.lormeza.note.sdk.LaunchEditDocumentHelper;
import cn.lormeza.note.sdk.WizDocumentsView;
import cn.lormeza.sdk.api.WizEventsCenter;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter;
import cn.lormeza.sdk.util.WizMisc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AccountHomeDynamicsFragment extends AccountHomeDynamicsBaseFragment implements WizDbAdapter.WizAdapterHelperBase,
        WizEventsCenter.WizDatabaseEventsListener, WizEventsCenter.WizObjectSyncStatusEventsListener {

    private View mHomeView;
    private ListView mDynamicsList;
    private TextView mEmptyView;
    /**
     * Keyed by knowledge-base guid and used only to test whether an event's database is followed;
     * it stays null until the first refreshAllData, so database events before then are ignored.
     */
    private HashMap<String, ArrayList<String>> mDynamicsKbs;
    /**
     * Index just past the last visible row, kept at its maximum so scrolling back up never lowers
     * it; e.g. first 10 with 5 visible gives 15, and a later 3 with 5 visible keeps 15.
     */
    private int mLastVisibleItemPosition = 0;

    public static AccountHomeDynamicsFragment newInstance(boolean syncAfterRecreating) {
        return newInstance(syncAfterRecreating, AccountHomeDynamicsFragment.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mHomeView = inflater.inflate(R.layout.fragment_dynamics, container, false);

        init();
        return mHomeView;
    }

    private void init() {
        WizEventsCenter.addDatabaseListener(this);
        WizEventsCenter.addObjectSyncStatusListener(this);
        if (isRefreshData()) {
            refreshAllData();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The app_name string resource doubles as the item id, and onOptionsItemSelected matches
        // on that same value.
        menu.add(0, R.string.app_name, 0, R.string.app_name)
                .setIcon(R.drawable.action_icon_add)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.app_name) {
            SelectGroupAndUsersActivity.startForResult(this, R.string.add_group_dynamics);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the group-and-user selection activity reloads the list, since
        // that choice can change which groups are followed.
        if (resultCode == Activity.RESULT_OK && requestCode == SelectGroupAndUsersActivity.ACTIVITY_ID) {
            refreshAllData();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void refreshAllData() {
        initActionbar();
        // Re-read on every refresh so onDatabaseRefreshObject filters against the current set of
        // followed groups.
        mDynamicsKbs = getDb().getAllDynamicsKbs();
        mDynamicsList = (ListView) mHomeView.findViewById(R.id.dynamicsList);
        // Long-press handlers are cleared so that only a plain tap acts on a row.
        mDynamicsList.setOnItemLongClickListener(null);
        mDynamicsList.setOnLongClickListener(null);
        mDynamicsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openDocument(position);
            }
        });
        mEmptyView = (TextView) mHomeView.findViewById(R.id.dynamicEmpty);
        mDynamicsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int drawPosition = firstVisibleItem + visibleItemCount;
                mLastVisibleItemPosition = drawPosition <= mLastVisibleItemPosition ? mLastVisibleItemPosition
                        : drawPosition;
            }
        });
        WizDbAdapter.WizListAdapter listAdapter = getListAdapter();
        // On the first refresh there is no adapter yet, so initDynamicsNoteList builds one with
        // this fragment as helper, which is how onDataLoaded receives results; later refreshes
        // reuse that adapter.
        if (listAdapter == null) {
            WizDocumentsView.initDynamicsNoteList(mDynamicsList, mHelper.getUserId_2(), mHomeActivity, this, null);
        } else {
            listAdapter.refreshData();
        }
    }

    private void openDocument(final int index) {
        WizDbAdapter.WizListElement listElement = getListAdapter().getItem(index);
        // Rows that are not documents are ignored; a document row is also cast to the dynamics
        // type to get the knowledge base it belongs to.
        if (listElement instanceof WizDbAdapter.WizListDocument) {
            WizDbAdapter.WizListDocument document = (WizDbAdapter.WizListDocument) listElement;
            LaunchEditDocumentHelper.startView(mHomeActivity, ((WizDbAdapter.WizListDynamicsDocument) listElement).getKbGuid(),
                    document.guid);
        }
    }

    private WizDbAdapter.WizListAdapter getListAdapter() {
        return (WizDbAdapter.WizListAdapter) mDynamicsList.getAdapter();
    }

    @Override
    public void onDestroy() {
        // Progress is saved first, while the list and its adapter still exist.
        getReadProgressDocGuid();
        WizEventsCenter.removeDatabaseListener(this);
        WizEventsCenter.removeObjectSyncStatusListener(this);
        super.onDestroy();
    }

    //群动态阅读进度的获取
    private void getReadProgressDocGuid() {
        WizDbAdapter.WizListAdapter listAdapter = (WizDbAdapter.WizListAdapter) mDynamicsList.getAdapter();
        WizDbAdapter.WizListElement listElement = listAdapter.getItem(mLastVisibleItemPosition);
        // Walks backward from the tracked index until a dynamics document is found, e.g. 15 is a
        // header and 14 a document, so 14's guid is saved; if the index drops below 1, nothing is
        // saved and index 0 is never checked.
        while (!(listElement instanceof WizDbAdapter.WizListDynamicsDocument)) {
            if (--mLastVisibleItemPosition < 1) {
                return;
            }
            listElement = listAdapter.getItem(mLastVisibleItemPosition);
        }
        WizSystemSettings.setReadHereDocGuid(mHomeActivity, mHelper.getUserId_2(),
                ((WizDbAdapter.WizListDynamicsDocument) listElement).guid);
    }

    private void initActionbar() {
        mHomeActivity.setTitle(R.string.group_dynamics);
    }

    @Override
    public WizDatabase getDb() {
        // All dynamics queries, including the followed-group map, go through the personal
        // database.
        return mHelper.getPersonalDb();
    }

    @Override
    public void onDataLoaded(Adapter adapter, Object data, boolean result) {
        // With no rows, the database is checked again to choose between "no group followed" and
        // "followed groups have no notes".
        if (WizMisc.isEmptyArray((List) data)) {
            if (getDb().getAllDynamicsKbs().isEmpty()) {
                //未关注任何群动态时的提示
                mEmptyView.setText(R.string.never_follow_group_dynamics);
            } else {
                //已关注的群没有笔记时的提示
                mEmptyView.setText(R.string.followed_group_no_notes);
            }
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    //已关注的群有笔记变化时自动刷新
    @Override
    public void onDatabaseRefreshObject(WizDatabase db, WizEventsCenter.WizDatabaseObjectType type) {
        // Refreshes only for document changes in a knowledge base whose guid is in the followed
        // map.
        if (mDynamicsKbs != null && mDynamicsKbs.get(db.getKbGuid()) != null && type == WizEventsCenter.WizDatabaseObjectType.DOCUMENT) {
            refreshAllData();
        }
    }

    @Override
    public void onObjectSyncStatusChanged(final WizObject.WizObjectBase object, final WizEventsCenter.WizObjectSyncStatus progress) {
        // Only document status changes are passed on, updating that row in place instead of
        // reloading the whole list.
        if (object instanceof WizObject.WizDocument) {
            WizDocumentsView.updateDocumentSyncStatus(mDynamicsList, (WizObject.WizDocument) object, progress);
        }
    }
}
