/*
 * Lets the user pick a group, then returns its kbGuid to the caller with RESULT_OK, and getKbGuid
 * reads it back from the result intent. reloadGroupListData reads all local groups for the current
 * account, keeps only those where the user is an author, and buckets them by business name, or by
 * the personal-groups label for non-business groups, with the personal bucket moved to the top.
 * initList fully expands the list, blocks collapsing, and closes the screen on the first child
 * tap.
 */
package cn.lormeza.note;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizObject.WizKb;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.WizMisc;
import cn.lormeza.share.adapter.SelectGroupListAdapter;

import android.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class SelectGroupActivity extends WizBaseActivity {
    public static final int ACTIVITY_ID = WizMisc.getActivityId();
    private SelectGroupListAdapter mGroupListAdapter;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_group);
        this.setTitle(R.string.prompt_share_to_group);
        initList();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initList() {
        ExpandableListView mDocLayout = (ExpandableListView) findViewById(R.id.select_group_show_group);
        // Creates mGroupListAdapter, so it must run before the group count is read below.
        reloadGroupListData(mDocLayout);
        int groupCount = mGroupListAdapter.getGroupCount();
        // Expands every bucket so all groups are visible at once.
        for (int i = 0; i < groupCount; i++) {
            mDocLayout.expandGroup(i);
        }

        mDocLayout.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                    int groupPosition, long id) {
                // Returning true consumes the header click, so buckets can never be collapsed.
                return true;
            }
        });
        mDocLayout
                .setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                    @Override
                    public boolean onChildClick(ExpandableListView parent,
                            View v, int groupPosition, int childPosition,
                            long id) {
                        // Each child is a WizKb from the bucket at groupPosition, listed in the
                        // adapter's order.
                        WizKb kb = (WizKb) mGroupListAdapter.getChild(
                                groupPosition, childPosition);
                        onClose(kb);
                        return false;
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            ret = true;
        }
        return ret;
    }

    private void reloadGroupListData(ExpandableListView mDocLayout) {

        // Opens the database of the account whose user id is stored in the account settings.
        WizDatabase mDb = WizDatabase.getDb(this,
                WizAccountSettings.getUserId(this), "");

        // 个人群组的名称
        String leather = getString(R.string.personal_groups);
        // 获取所有的本地组
        ArrayList<WizKb> groupList = mDb.getAllGroups();
        // 团队名称
        HashSet<String> bizSet = new HashSet<String>();
        HashMap<String, ArrayList<WizKb>> hashTempGroupListData = new HashMap<String, ArrayList<WizKb>>();

        for (WizKb group : groupList) {
            // Groups where the user is not an author are left out entirely, and a bucket exists
            // only if it gets at least one group.
            if (group.isAuthor()) {
                String biz = "";
                // A business group is keyed by its bizName; any other group falls under the
                // personal-groups label, so business groups with the same name share one bucket.
                if (group.isBizGroupKb()) {
                    biz = group.bizName;
                } else {
                    biz = leather;
                }
                ArrayList<WizKb> bizGroupDocList = hashTempGroupListData
                        .get(biz);
                if (bizGroupDocList == null) {
                    bizGroupDocList = new ArrayList<WizObject.WizKb>();
                    hashTempGroupListData.put(biz, bizGroupDocList);
                }
                bizGroupDocList.add(group);
                // The set removes duplicate names, while the map keeps each bucket's groups in
                // database order.
                bizSet.add(biz);
            }
        }
        // A HashSet has no defined order, so only the personal bucket has a fixed position.
        ArrayList<String> bizList = WizMisc.hashSet2Array(bizSet);
        // With names {A, personal, B}, personal is removed and reinserted at index 0, giving
        // [personal, A, B] or [personal, B, A].
        if (bizList.contains(leather)) {
            bizList.remove(leather);
            bizList.add(0, leather);
        }
        mGroupListAdapter = new SelectGroupListAdapter(this, bizList,
                hashTempGroupListData);
        mDocLayout.setAdapter(mGroupListAdapter);
    }

    public static void startForResult(Activity activity) {
        Intent intent = new Intent(activity, SelectGroupActivity.class);
        activity.startActivityForResult(intent, ACTIVITY_ID);
    }
    
    private void onClose(WizKb kb) {
        String kbGuid = kb.kbGuid;
        // The launching intent is reused as the result data, with the selected kbGuid added to it.
        Intent intent = this.getIntent();
        intent.putExtra("kbGuid", kbGuid);
        setResult(RESULT_OK, intent);
        finish();
    }
    
    public static String getKbGuid(Intent intent) {
        // Returns null if the intent carries no kbGuid.
        return intent.getStringExtra("kbGuid");
    }
}
