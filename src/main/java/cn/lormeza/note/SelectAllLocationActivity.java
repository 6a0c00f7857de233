package cn.lormeza.note;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.WizMisc;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves a note to any folder: its current personal folder, the recent group folders, the personal
 * folder tree and every group the user can write to. The pick comes back through
 * getKbGuidFromIntent ("" for the personal kb) and getLocationFromIntent (a folder path in the
 * personal kb, a tag guid in a group).
 */
public class SelectAllLocationActivity extends SelectLocationBaseActivity {

    public final static int ACTIVITY_ID = WizMisc.getActivityId();

    public static void startForResult(Activity activity, int titleId, String kbGuid, String location) {
        startForResult(activity, activity.getString(titleId), kbGuid, location);
    }

    public static void startForResult(Activity activity, String title, String kbGuid, String location) {
        Intent intent = new Intent(activity, SelectAllLocationActivity.class);
        intent.putExtra("Title", title);
        intent.putExtra("CurrentKbGuid", kbGuid);
        intent.putExtra("CurrentLocation", location);
        activity.startActivityForResult(intent, ACTIVITY_ID);
    }

    /**
     * Only a folder of the personal kb is shown as the current one: in a group the location is no
     * tag guid, which the folder row needs.
     */
    @Override
    protected void onAddCurrentFolder(ArrayList<LocationListItem> list) {
        String location = getIntent().getStringExtra("CurrentLocation");
        WizDatabase db = WizDatabase.getDb(this, WizAccountSettings.getUserId(this),
                getIntent().getStringExtra("CurrentKbGuid"));
        if (TextUtils.isEmpty(location) || !db.isPersonalKb()) {
            return;
        }
        list.add(LocationListItemFactory.createCategoryItem(getString(R.string.location_current_folder)));
        list.add(new LocationListFolderItem(location, ""));
    }

    @Override
    protected void onAddAllFolder(ArrayList<LocationListItem> list) {
    }

    /**
     * The personal kb as a group row with the id "", which the base class expands into the
     * personal folder tree.
     */
    @Override
    protected void onAddPersonalNote(ArrayList<LocationListItem> list, WizDatabase db) {
        WizObject.WizKb kb = db.getPersonalKb();
        kb.kbGuid = "";
        list.add(LocationListItemFactory.createGroupItem(kb));
    }

    @Override
    protected List<WizDatabase.HistoryItem> getCommonFolders(Context context, String userId) {
        return WizDatabase.getDb(context, userId, null).getGroupLocationUsedHistory(3);
    }
}
