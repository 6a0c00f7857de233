/*
 * Sets up the home-screen widget: which action entries it shows and which note list it opens.
 * onCreate opens the account database, builds six widget rows, attaches the list, loads the
 * note-list choice from the "widget" SharedPreferences and wires the OK button. Checkbox state
 * lives in SettingWidgetListAdapter's static SelectedStatusMap. OK writes the flags and location
 * into "widget", then accepts only exactly one unchecked entry before refreshing the widget.
 * finish is overridden so closing this screen also launches the home screen.
 */
package cn.lormeza.note;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.lormeza.note.adapter.SettingWidgetListAdapter;
import cn.lormeza.note.receiver.WizWidget;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingWidgetActivity extends WizBaseActivity {

	public static void start(Context context) {
		Intent intent = new Intent(context, SettingWidgetActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Number of unchecked entries that triggers the toast asking the user to choose.
	 */
	private static final int ALLSELECTESTATE = 0;
	/**
	 * Number of unchecked entries the OK handler accepts.
	 */
	private static final int TRUESELECTEDSTATE = 1;
	/**
	 * Replaced in initOkButton by the adapter's static map, so both point at one map.
	 */
	private HashMap<Integer, Boolean> SelectedStatusMap = new HashMap<>();
	private List<SettingWidgetType> mWidgetTypes = new ArrayList<>();

	/**
	 * Row ids, also the keys the adapter's map is read with.
	 */
	public static final int WIDGETLOGO = 0;
	public static final int WIDGETTEXT = 1;
	public static final int WIDGETPHOTO = 2;
	public static final int WIDGETRECORD = 3;
	public static final int WIDGETSEARCH = 4;
	public static final int WIDGETSETTING = 5;

	private TextView mNoteList;
	private WizDatabase mDb;
	/**
	 * Parallel arrays for the note-list dialog: index 0 is recent notes, and index i is root
	 * location i-1, raw and display-formatted.
	 */
	private String[] mOriginalLocationsList;
	private String[] mFormatLocationsList;
	private String mOriginalLocation;
	private String mFormatLocation;
	private int mCheckedItemId;
	/**
	 * Value written as "Which" on OK; it changes only when a location is picked.
	 */
	private int mCheckedItemPreferenceId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_widget);

		setTitle(R.string.setting_widget_title);

		// The database of the current account's user; here it is used only to list root locations.
		mDb = WizDatabase.getDb(this, getAccountUserId(), null);

		addData();

		initListView();

		initViewNoteList();

		initOkButton();

	}

	private String getAccountUserId() {
		return WizAccountSettings.getUserId(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow closes the screen and shows the home screen; other items return false,
		// unhandled.
		if (item.getItemId() == android.R.id.home) {
			finish();
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(intent);
			return true;
		}
		return false;
	}

	private void initViewNoteList() {
		String recentName = getString(R.string.setting_widget_recent_notes);
		ArrayList<WizObject.WizLocation> locations = mDb.getRootLocations();
		// One slot more than the locations, for recent notes; with 3 root locations both arrays
		// have length 4.
		mOriginalLocationsList = new String[locations.size() + 1];
		mFormatLocationsList = new String[locations.size() + 1];
		mOriginalLocationsList[0] = recentName;
		mFormatLocationsList[0] = recentName;
		for (int i = 1; i <= locations.size(); i++) {
			mOriginalLocationsList[i] = locations.get(i-1).getRootLocation();
			mFormatLocationsList[i] = formatString(mOriginalLocationsList[i]);
		}
		SharedPreferences preferences = getSharedPreferences("widget", Context.MODE_PRIVATE);
		// "Which" defaults to 0, the recent-notes entry.
		mCheckedItemId = preferences.getInt("Which", 0);
		mCheckedItemPreferenceId = mCheckedItemId;
		mOriginalLocation = preferences.getString("LocationName", null);
		mFormatLocation = preferences.getString("FormatLocation", null);

		mNoteList = (TextView) findViewById(R.id.setting_widget_note_list);
		// With nothing saved, the label falls back to the recent-notes text passed through
		// formatString.
		mNoteList.setText(formatString(preferences.getString("FormatLocation", recentName)));
		mNoteList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WizDialogHelper.OnClickListener listener = new WizDialogHelper.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which indexes both arrays; the choice stays in fields until OK writes
						// it.
						mOriginalLocation = mOriginalLocationsList[which];
						mFormatLocation = mFormatLocationsList[which];
						mNoteList.setText(mFormatLocationsList[which]);
						mCheckedItemId = which;
						mCheckedItemPreferenceId = which;
						dialog.dismiss();
					}
				};
				// Opens with the current choice preselected.
				WizDialogHelper.showSingleChoiceDialog(SettingWidgetActivity.this,
						R.string.setting_widget_note_title, mFormatLocationsList,
						mCheckedItemId, listener);
			}
		});
	}

	private String formatString(String str) {
		// Wraps the raw location string in a WizLocation and shows its display name.
		WizObject.WizLocation wizLocation = new WizObject.WizLocation(str);
		return wizLocation.getDisplayName();
	}

	private void initListView() {
		ListView widgetListView = (ListView) findViewById(R.id.setting_widget_list);
		final SettingWidgetListAdapter listAdapter = new SettingWidgetListAdapter(this, mWidgetTypes);
		widgetListView.setAdapter(listAdapter);
		widgetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter stores its ViewHolder as the row's tag; tapping a row flips its
				// checkbox.
				SettingWidgetListAdapter.ViewHolder holder = (SettingWidgetListAdapter.ViewHolder) view.getTag();
				if (holder.widgetCheck.isChecked()) {
					holder.widgetCheck.setChecked(false);
				} else {
					holder.widgetCheck.setChecked(true);
				}
			}
		});
	}

	private void initOkButton() {
		// From here on, this field and the adapter share one map, so writes below reach the
		// adapter too.
		SelectedStatusMap = SettingWidgetListAdapter.SelectedStatusMap;
		Button ok = (Button) findViewById(R.id.setting_widget_ok);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// putBoolean takes a primitive, so unboxing a null would throw; only the search
				// entry gets a false default here.
				if (SelectedStatusMap.get(WIDGETSEARCH) == null) {
					SelectedStatusMap.put(WIDGETSEARCH, false);
				}
				SharedPreferences.Editor editor = getSharedPreferences("widget", Context.MODE_PRIVATE).edit();
				// Clears every old key so only the values below remain.
				editor.clear();
				editor.putBoolean("TextWidget",	SelectedStatusMap.get(WIDGETTEXT));
				editor.putBoolean("PhotoWidget", SelectedStatusMap.get(WIDGETPHOTO));
				editor.putBoolean("RecordWidget", SelectedStatusMap.get(WIDGETRECORD));
				editor.putBoolean("SearchWidget", SelectedStatusMap.get(WIDGETSEARCH));
				// Null unless a location was saved earlier or picked in this session. putString with null removes
				// the key, so the next load falls back to recent notes.
				editor.putString("LocationName", mOriginalLocation);
				editor.putString("FormatLocation", mFormatLocation);
				// This is 0 unless a location was saved earlier or picked in this session.
				editor.putInt("Which", mCheckedItemPreferenceId);
				editor.apply();
				// Counts unchecked entries for keys 0 to size-1; for example, six entries with
				// only search unchecked give one.
				List<Boolean> falseTypes = new ArrayList<>();
				for (int i = 0; i < SelectedStatusMap.size(); i++) {
					if (!SelectedStatusMap.get(i)) {
						falseTypes.add(false);
					}
				}
				// Preferences were already applied above, so they are saved even when a toast is
				// shown instead.
				if (falseTypes.size() == TRUESELECTEDSTATE) {
					WizWidget.updateWizWidget(SettingWidgetActivity.this);
					finish();
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					startActivity(intent);

				} else if (falseTypes.size() == ALLSELECTESTATE) {
					// No entry unchecked.
					ToastUtil.showShortToast(SettingWidgetActivity.this, R.string.setting_widget_choose_all_toast);
				} else {
					// Two or more entries unchecked.
					ToastUtil.showShortToast(SettingWidgetActivity.this, R.string.setting_widget_choose_five_toast);
				}
			}
		});

	}

	@Override
	public void finish() {
		// Every call to finish first launches the home screen with a new-task intent, then closes
		// this activity.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		startActivity(intent);
		super.finish();
	}

	/**
	 * Pairs a row id with the string resource id of its label.
	 */
	public class SettingWidgetType {
		private int widgetId;
		private int widgetTypeId;

		public SettingWidgetType(int mWidgetId, int mWidgetTypeId) {
			this.widgetId = mWidgetId;
			this.widgetTypeId = mWidgetTypeId;
		}

		public int getWidgetType() {
			return this.widgetTypeId;
		}

		public int getWidgetId() {
			return this.widgetId;
		}
	}

	private void addData() {
		// Added in id order 0 to 5, so list position matches the row id.
		mWidgetTypes.add(new SettingWidgetType(WIDGETLOGO, R.string.app_name));
		mWidgetTypes.add(new SettingWidgetType(WIDGETTEXT, R.string.create_text_note));
		mWidgetTypes.add(new SettingWidgetType(WIDGETPHOTO, R.string.create_photo_note));
		mWidgetTypes.add(new SettingWidgetType(WIDGETRECORD, R.string.create_record_note));
		mWidgetTypes.add(new SettingWidgetType(WIDGETSEARCH, R.string.action_search));
		mWidgetTypes.add(new SettingWidgetType(WIDGETSETTING, R.string.title_settings));
	}

}
