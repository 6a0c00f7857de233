package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.lormeza.note.sdk.WizTreeView;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter;
import cn.lormeza.sdk.util.WizMisc;

import java.util.HashSet;

/**
 * Tag tree of one knowledge base with a check per tag. A tap on a row checks or unchecks it; OK
 * returns the checked tag guids, '*'-separated as in WizDocument.tagGUIDs.
 */
public class SelectTagActivity extends WizBaseActivity implements AdapterView.OnItemClickListener,
        WizDbAdapter.WizAdapterHelperBase {

    public final static int ACTIVITY_ID = WizMisc.getActivityId();

    /** Shared with the tree adapter, which shows a check on the rows whose guid is in it. */
    private HashSet<String> mSelectedTags;
    private WizDbAdapter.WizTreeAdapter mAdapter;

    /**
     * selectedTagGuids: the tags checked at the start, '*'-separated; null for none.
     */
    public static void startForResult(Activity activity, String kbGuid, String selectedTagGuids) {
        Intent intent = new Intent(activity, SelectTagActivity.class);
        intent.putExtra("KbGuid", kbGuid);
        intent.putExtra("SelectedTagGuids", selectedTagGuids);
        activity.startActivityForResult(intent, ACTIVITY_ID);
    }

    public static String getSelectedTagGuids(Intent data) {
        return data.getStringExtra("SelectedTagGuids");
    }

    public static HashSet<String> getSelectedTags(Intent data) {
        return WizMisc.string2HashSet(getSelectedTagGuids(data), '*');
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_tag);
        setTitle(R.string.action_select_tag);
        mSelectedTags = getSelectedTags(getIntent());
        ListView listView = (ListView) findViewById(R.id.select_tag_list);
        mAdapter = WizTreeView.createTagsAdapter(this, this, mSelectedTags, 0, false);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        WizDbAdapter.WizTreeElement tag = mAdapter.getItem(position);
        if (tag == null) {
            return;
        }
        if (!mSelectedTags.remove(tag.getId())) {
            mSelectedTags.add(tag.getId());
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item id is R.string.ok, which onOptionsItemSelected matches.
        menu.add(Menu.NONE, R.string.ok, Menu.NONE, R.string.ok)
                .setIcon(R.drawable.select_tag_acion_ok)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.ok) {
            Intent result = new Intent();
            result.putExtra("SelectedTagGuids", WizMisc.hashSet2String(mSelectedTags, '*'));
            setResult(RESULT_OK, result);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public WizDatabase getDb() {
        return WizDatabase.getDb(this, WizAccountSettings.getUserId(this), getIntent().getStringExtra("KbGuid"));
    }

    @Override
    public void onDataLoaded(Adapter adapter, Object data, boolean success) {
    }
}
