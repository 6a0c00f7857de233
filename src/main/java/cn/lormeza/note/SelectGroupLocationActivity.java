/*
 * Location picker limited to group locations, built on SelectLocationBaseActivity. Its two
 * launchers accept a framework android.app.Fragment or an Activity. Each puts the resolved title
 * under "Title", starts with ACTIVITY_ID and hides the soft keyboard. The current-folder,
 * all-folder and personal-note hooks add no rows. The only data this class supplies is the group
 * location history it reads from the account database in getCommonFolders.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.util.InputManagerUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.util.ArrayList;
import java.util.List;

public class SelectGroupLocationActivity extends SelectLocationBaseActivity {


    public final static int ACTIVITY_ID = WizMisc.getActivityId();

    /**
     * This overload takes the framework android.app.Fragment, not the androidx one used by
     * SelectGroupAndUsersActivity.
     */
    public static void startForResult(Fragment fragment,int titleId) {
        final Activity activity = fragment.getActivity();
        Intent intent = new Intent(activity, SelectGroupLocationActivity.class);
        intent.putExtra("Title", activity.getString(titleId));
        fragment.startActivityForResult(intent, ACTIVITY_ID);
        InputManagerUtil.hideSoftInputWindow(activity);
    }

    public static void startForResult(Activity activity,int titleId) {
        Intent intent = new Intent(activity, SelectGroupLocationActivity.class);
        intent.putExtra("Title", activity.getString(titleId));
        activity.startActivityForResult(intent, ACTIVITY_ID);
        InputManagerUtil.hideSoftInputWindow(activity);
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
       // Reads the group location history from the account-level database, opened with a null kb
       // guid, passing 3 as the argument.
       return WizDatabase.getDb(context, userId, null).getGroupLocationUsedHistory(3);
    }

}
