/*
 * Lists the account's groups with a checkbox on each row, arranged under header rows by group type
 * and biz, and saves the checked set to the account database. The list data, the selection map
 * mSelectedKbs and setIntentBunleData come from SelectLocationBaseActivity. getData builds the
 * rows, and each checkbox starts ticked when its kb guid is in mSelectedKbs. Tapping a row toggles
 * its box. Save replaces the stored dynamics kbs with the current selection, sets the result and
 * finishes. The folder and history hooks add nothing here.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.InputManagerUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectGroupAndUsersActivity extends SelectLocationBaseActivity {


    public final static int ACTIVITY_ID = WizMisc.getActivityId();

    /**
     * Takes an androidx Fragment, resolves the title from the resource id, launches with
     * ACTIVITY_ID, then hides the soft keyboard.
     */
    public static void startForResult(Fragment fragment,int titleId) {
        final Activity activity = fragment.getActivity();
        Intent intent = new Intent(activity, SelectGroupAndUsersActivity.class);
        intent.putExtra("Title", activity.getString(titleId));
        fragment.startActivityForResult(intent, ACTIVITY_ID);
        InputManagerUtil.hideSoftInputWindow(activity);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Using the save string id as the item id is what lets onOptionsItemSelected recognise
        // this item.
        MenuItem item = menu.add(Menu.NONE, R.string.save, Menu.NONE, R.string.save);
        item.setIcon(R.drawable.ic_ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.string.save) {
            WizDatabase db = WizDatabase.getDb(this, WizAccountSettings.getUserId(this), null);
            // Clearing first and then adding makes the stored set equal exactly the current
            // selection rather than a union with the old one.
            db.removeAllDynamicsKbs();
            db.addDynamicsKbs(mSelectedKbs);
            setIntentBunleData(null, null);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // The position indexes mLocationData directly, so that list must stay in the same order as
        // the adapter's rows.
        LocationListItem item = mLocationData.get(position);

        Log.e("bug","--------- kbguid = " + item.id +" name = " + item.name);
        // A tap on a group row toggles its box, whose listener updates mSelectedKbs for Save.
        // Header rows have no box.
        CheckBox box = view.findViewById(R.id.groupCheckbox);
        if (box != null) {
            box.toggle();
        }
    }


    @Override
    protected ArrayList<LocationListItem> getData(Context context, String userId) {
        final ArrayList<LocationListItem> list = new ArrayList<LocationListItem>();
        final WizDatabase database = WizDatabase.getDb(context, userId, null);
        List<WizObject.WizKb> groups = database.getAllGroups();
        // The header logic relies on groups of the same type and biz sitting next to each other
        // after this sort, which uses WizKb's natural ordering.
        Collections.sort(groups);
        // No group is ever typed PersonalKb, so the first group always differs from this start
        // value and gets a header.
        WizKbType priType = WizKbType.PersonalKb;
        String bizName = "";
        // Insert a header item whenever the group type or the biz changes
        for (WizObject.WizKb group : groups) {
            WizKbType type = group.isBizGroupKb() ? WizKbType.BizGroupKb : WizKbType.NormalGroupKb;
            if (type != priType) {
                if (type == WizKbType.BizGroupKb) {
                    list.add(LocationListItemFactory.createBizItem(group.bizName));
                    bizName = group.bizName;
                } else if (type == WizKbType.NormalGroupKb) {
                    list.add(LocationListItemFactory.createBizItem(getString(R.string.personal_groups)));
                }
            } else if (type == WizKbType.BizGroupKb && !bizName.equals(group.bizName)) {
                list.add(LocationListItemFactory.createBizItem(group.bizName));
                bizName = group.bizName;
            }
            // The row starts checked when the selection map already holds this group's kb guid.
            list.add(LocationListItemFactory.createGroupBizItem(group, mSelectedKbs.get(group.kbGuid) != null));
            priType = type;
        }
        showEmptyView(list);
        return list;
    }

    private void showEmptyView(List<LocationListItem> list) {
        // An empty list shows the empty view in place of the list.
        findViewById(R.id.locationEmptyView).setVisibility(WizMisc.isEmptyArray(list) ? View.VISIBLE : View.GONE);
        findViewById(R.id.location_select_list).setVisibility(WizMisc.isEmptyArray(list) ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onAddCurrentFolder(ArrayList<LocationListItem> list) {

    }

    @Override
    protected void onAddAllFolder(ArrayList<LocationListItem> list) {

    }

    @Override
    protected void onAddPersonalNote(ArrayList<LocationListItem> list, WizDatabase database) {

    }

    @Override
    protected List<WizDatabase.HistoryItem> getCommonFolders(Context context, String userId) {
        // There are no common folders for this picker.
        return null;
    }

}
