/*
 * Shows a tree list in which the user picks either a personal folder or a group tag, and returns
 * the choice to the screen that launched it. The two startForResult overloads build an intent that
 * carries the group kb guid and the title. onCreate reads those extras in initParams and initHead,
 * then initView installs a tree adapter whose kind depends on whether the guid is empty. That
 * adapter reaches the database through getDb, which uses the user id and kb guid set by
 * initParams, so initParams must run first. A tap stores the chosen value in the launching intent,
 * sets RESULT_OK and finishes; the caller reads the value back with getSelectedFoleder.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.lormeza.note.sdk.WizTreeView;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter;
import cn.lormeza.sdk.util.WizMisc;

public class SelectFolderActivity extends WizBaseActivity implements
		AdapterView.OnItemClickListener, WizDbAdapter.WizAdapterHelperBase {

	/**
	 * Request code that both startForResult overloads pass to startActivityForResult.
	 */
	public final static int ACTIVITY_ID = WizMisc.getActivityId();
	private String mUserId;
	private String mKbGuid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_folder);
		initParams();
		initHead();
		initView();
	}

	public static void startForResult(Activity activity, String groupKbGuid, String title) {
		Intent intent = getIntent(activity, groupKbGuid, title);
		activity.startActivityForResult(intent, ACTIVITY_ID);
	}

	public static void startForResult(PreferenceFragment fragment,
			String groupKbGuid, String title) {
		Intent intent = getIntent(fragment.getActivity(), groupKbGuid, title);
		fragment.startActivityForResult(intent, ACTIVITY_ID);
	}

	/**
	 * These extra keys must match the ones read in initParams and initHead.
	 */
	private static Intent getIntent(Activity activity, String groupKbGuid,
			String title) {
		Intent intent = new Intent(activity, SelectFolderActivity.class);
		intent.putExtra("keyOfGroupKbGuid", groupKbGuid);
		intent.putExtra("keyOfTitleName", title);
		return intent;
	}

	/**
	 * Writes into the intent that launched this screen, so the result also carries the original
	 * guid and title extras alongside the selected value.
	 */
	private void setIntentBunleData(Intent intent, String path) {
		intent.putExtra("keyofOptFolder", path);
		setResult(Activity.RESULT_OK, intent);
	}

	public static String getSelectedFoleder(Intent intent) {
		return intent.getStringExtra("keyofOptFolder");
	}

	private void initParams() {
		mUserId = WizAccountSettings.getUserId(this);
		// The activity must be launched with extras, as the startForResult helpers do, because
		// getExtras returns null otherwise and the next line would fail.
		Bundle bundle = getIntent().getExtras();
		mKbGuid = bundle.getString("keyOfGroupKbGuid");
	}

	private void initHead() {
		setTitle(getIntent().getStringExtra("keyOfTitleName"));
	}

	private void initView() {
		ListView listView = (ListView) findViewById(R.id.selectAttributeListView);
		WizDbAdapter.WizTreeAdapter adapter = null;
		// On a first creation the list has no adapter yet, so this yields null. A failed cast is
		// swallowed and also leaves null, so a fresh adapter gets installed.
		try {
			adapter = (WizDbAdapter.WizTreeAdapter) listView.getAdapter();
		} catch (Exception e) {
		}
		if (adapter == null) {
			// Without a group kb guid the list shows personal folders, otherwise group tags
			if (TextUtils.isEmpty(mKbGuid)) {
				listView.setAdapter(WizTreeView.createLocationAdapterRootItemSpecial(this, this, 0, false));
			} else {
				listView.setAdapter(WizTreeView.createTagsAdapterRootItemSpecial(this, this, null, 0, false, false));
			}
		} else {
			// An existing tree adapter is reloaded rather than replaced.
			adapter.refreshData();
		}
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		WizDbAdapter.WizTreeAdapter adapter = (WizDbAdapter.WizTreeAdapter) parent.getAdapter();
		// This uses the same empty-guid test as initView, so the item type matches the adapter
		// that was installed: a location path for personal folders, a tag id for group tags.
		if (TextUtils.isEmpty(mKbGuid)) {
			WizDbAdapter.WizTreeLocation location = (WizDbAdapter.WizTreeLocation) adapter
					.getItem(position);
			setIntentBunleData(getIntent(), location.getLocation());
		} else {
			WizDbAdapter.WizTreeTag tag = (WizDbAdapter.WizTreeTag) adapter.getItem(position);
			setIntentBunleData(getIntent(), tag.getId());
		}
		finish();
	}

	@Override
	public void onDataLoaded(Adapter adapter, Object data, boolean result) {
	}

	@Override
	public WizDatabase getDb() {
		// The adapter calls this to load its rows, so mUserId and mKbGuid must already be set.
		return WizDatabase.getDb(this, mUserId, mKbGuid);
	}
}
