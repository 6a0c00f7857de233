/*
 * Lets the user pick which note-creation actions the floating action button offers and what a long
 * press on it does. onCreate calls init, which turns the WizSystemSettings flags into
 * FloatingButton rows. It seeds the adapter's static SelectedStatusMap with the same flags, fills
 * the long-press label map and attaches the list. Checkbox state is read back from that static map
 * when OK is chosen: upDateFAB writes seven show flags and refreshes the button. The long-press
 * choice is saved as soon as it is picked in its dialog, apart from OK.
 */
package cn.lormeza.note;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lormeza.note.adapter.SettingFloatActionButtonAdapter;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.api.WizSDK;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.WizTemplateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingFloatActionButtonActivity extends WizBaseActivity {
	public static void start(Context context) {
		Intent intent = new Intent(context, SettingFloatActionButtonActivity.class);
		context.startActivity(intent);
	}

	// id
	public static final int CREATETEXTNOTEID = 0;
	/**
	 * These ids are the keys of SelectedStatusMap and mLongMap. For 0 to 6 they are also the
	 * positions in the long-press dialog.
	 */
	public static final int CREATEPHOTONOTEID = 1;
	public static final int CREATERECORDNOTEID = 2;
	public static final int ACTIONVOICETOTEXTID = 3;
	public static final int CREATEPAINTINGNOTEID = 4;
	public static final int CAMERAFORCOMPUTERID = 5;
	public static final int CREATEDEFAULTTEMPLATENOTEID = 6;
	public static final int CREATETEMPLATESNOTEID = 7;
	public static final int CREATEOUTLINENOTEID = 8;
	public static final int CREATECOLLABORATIONNOTEID = 9;

	/**
	 * Rows in display order, handed to the adapter; the order differs from id order, with the
	 * default template row second.
	 */
	private List<FloatingButton> mButtonTypes = new ArrayList<>();
	/**
	 * Maps each long-press action id to its label; keys run 0 to 6 with no gaps, which
	 * showChooseLongType relies on.
	 */
	private Map<Integer, String> mLongMap = new HashMap<>();
	// view
	private TextView mLongType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_float_action_button);
		setTitle(R.string.system_settings_button_setting);
		init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item id reuses the R.string.ok resource id, so onOptionsItemSelected matches on that
		// same value.
		menu.add(0, R.string.ok, 0, R.string.ok)
				.setIcon(R.drawable.ic_ok)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.string.ok:
				// upDateFAB saves the flags and calls finish itself.
				upDateFAB();
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * One list row: its action id, label and starting check state. It is an inner class, so its
	 * constructors can call the activity's getString.
	 */
	public class FloatingButton {
		public int buttonId;
		private String buttonName;
		public boolean isChecked;

		public FloatingButton(int buttonId, int buttonName, boolean isChecked) {
			this.buttonId = buttonId;
			this.buttonName = getString(buttonName);
			this.isChecked = isChecked;
		}

		public FloatingButton(int buttonId, String buttonName, boolean isChecked) {
			this.buttonId = buttonId;
			this.buttonName = buttonName;
			this.isChecked = isChecked;
		}

		public String getButtonName() {
			// The default-template row stores the template name and wraps it in the
			// default_template_settings format each time it is read; other rows return the stored
			// label.
			if (buttonId != CREATEDEFAULTTEMPLATENOTEID) {
				return this.buttonName;
			} else {
				return getString(R.string.default_template_settings, buttonName);
			}
		}
	}

	private void initTypeList() {
		final boolean showPhoto = WizSystemSettings.isShowCreatePhotoNote(this);
		final boolean showRecord = WizSystemSettings.isShowCreateRecordNote(this);
		final boolean showAudioToText = WizSystemSettings.isShowActionVoiceToText(this);
		final boolean showPainting = WizSystemSettings.isShowCreatePaintingNote(this);
		final boolean mShowOutlinNote = WizSystemSettings.isShowCreateOutlineNote(this);
		final boolean mShowCollaboration = WizSystemSettings.isShowCreateCollaborationNote(this);
		final boolean mShowCpmputeCamera = WizSystemSettings.isShowCameraForComputer(this);
		// Text, default template and more templates always start checked, and upDateFAB never
		// writes a flag for them.
		mButtonTypes.add(new FloatingButton(CREATETEXTNOTEID, R.string.create_text_note, true));
		String mdefaultTemplate = WizTemplateUtil.getDefaultTemplate(this).name;
		mButtonTypes.add(new FloatingButton(CREATEDEFAULTTEMPLATENOTEID, mdefaultTemplate, true));
		mButtonTypes.add(new FloatingButton(CREATETEMPLATESNOTEID, R.string.more_template, true));
		mButtonTypes.add(new FloatingButton(CREATEPHOTONOTEID, R.string.create_photo_note, showPhoto));
		mButtonTypes.add(new FloatingButton(CREATERECORDNOTEID, R.string.create_record_note, showRecord));
		mButtonTypes.add(new FloatingButton(ACTIONVOICETOTEXTID, R.string.action_voice_2_text, showAudioToText));
		mButtonTypes.add(new FloatingButton(CREATEPAINTINGNOTEID, R.string.create_painting_note, showPainting));
		mButtonTypes.add(new FloatingButton(CREATEOUTLINENOTEID, R.string.outline, mShowOutlinNote));
		mButtonTypes.add(new FloatingButton(CREATECOLLABORATIONNOTEID, R.string.collaboration, mShowCollaboration));
		mButtonTypes.add(new FloatingButton(CAMERAFORCOMPUTERID, R.string.camera_for_computer, mShowCpmputeCamera));

		// Seeds the adapter's map to match each row's starting state, so upDateFAB finds an entry
		// for every id it reads.
		putSelectedButton(CREATETEXTNOTEID, true);
		putSelectedButton(CREATEDEFAULTTEMPLATENOTEID, true);
		putSelectedButton(CREATETEMPLATESNOTEID, true);
		putSelectedButton(CREATEPHOTONOTEID, showPhoto);
		putSelectedButton(CREATERECORDNOTEID, showRecord);
		putSelectedButton(ACTIONVOICETOTEXTID, showAudioToText);
		putSelectedButton(CREATEPAINTINGNOTEID, showPainting);
		putSelectedButton(CREATEOUTLINENOTEID, mShowOutlinNote);
		putSelectedButton(CREATECOLLABORATIONNOTEID, mShowCollaboration);
		putSelectedButton(CAMERAFORCOMPUTERID, mShowCpmputeCamera);
	}

	private void putSelectedButton(int key, boolean selected) {
		// The map is static on the adapter, so it outlives this activity, and each init overwrites
		// the entries.
		SettingFloatActionButtonAdapter.SelectedStatusMap.put(key, selected);
	}

	private void init() {
		// initTypeList must run before initListView, because the adapter is built from
		// mButtonTypes.
		initTypeList();
		initLong();
		initListView();
	}

	private void initLong() {
		// Only ids 0 to 6 can be long-press actions; outline, collaboration and more templates are
		// left out.
		mLongMap.put(CREATETEXTNOTEID, getString(R.string.create_text_note));
		mLongMap.put(CREATEPHOTONOTEID, getString(R.string.create_photo_note));
		mLongMap.put(CREATERECORDNOTEID, getString(R.string.create_record_note));
		mLongMap.put(ACTIONVOICETOTEXTID, getString(R.string.action_voice_2_text));
		mLongMap.put(CREATEPAINTINGNOTEID, getString(R.string.create_painting_note));
		mLongMap.put(CAMERAFORCOMPUTERID, getString(R.string.camera_for_computer));
		mLongMap.put(CREATEDEFAULTTEMPLATENOTEID, getString(R.string.default_template));
		findViewById(R.id.change_long_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChooseLongType();
			}
		});
		mLongType = (TextView) findViewById(R.id.long_type);
		// The stored id is a key of mLongMap, so the label shown is the saved action.
		int id = WizSystemSettings.getLongClickFloatingBehavier(mActivity);
		mLongType.setText(mLongMap.get(id));
	}
	private void showChooseLongType() {
		int id = WizSystemSettings.getLongClickFloatingBehavier(mActivity);
		// With seven keys 0 to 6, the loop puts label i at position i, so the dialog position
		// equals the action id. This lets the stored id preselect a row and lets which be saved
		// unchanged.
		String[] nameList = new String[mLongMap.size()];
		for (int i = 0; i < nameList.length; i++) {
			nameList[i] = mLongMap.get(i);
		}
		WizDialogHelper.showSingleChoiceDialog(mActivity, R.string.app_name, nameList, id, new WizDialogHelper.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				// Saved at once, without waiting for OK.
				WizSystemSettings.setLongClickFloatingBehavier(mActivity, which);
				mLongType.setText(mLongMap.get(which));
				dialog.cancel();
			}
		});
	}

	private void initListView() {
		ListView listView = (ListView) findViewById(R.id.setting_float_action_button_list);
		SettingFloatActionButtonAdapter buttonAdapter = new SettingFloatActionButtonAdapter(this, mButtonTypes);
		listView.setAdapter(buttonAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter stores its ViewHolder as the row view's tag; tapping anywhere on the
				// row flips its checkbox.
				SettingFloatActionButtonAdapter.ViewHolder holder = (SettingFloatActionButtonAdapter.ViewHolder) view.getTag();
				if (holder.checkBox.isChecked()) {
					holder.checkBox.setChecked(false);
				} else {
					holder.checkBox.setChecked(true);
				}
			}
		});

	}

	private void upDateFAB() {
		// Reads the seven user-controlled flags back from the adapter's static map; each Boolean
		// is unboxed for its setter.
		HashMap<Integer, Boolean> map = SettingFloatActionButtonAdapter.SelectedStatusMap;
		Context context= WizSDK.getApplicationContext();
		WizSystemSettings.setShowCreatePhotoNote(context, map.get(CREATEPHOTONOTEID));
		WizSystemSettings.setShowCreateRecordNote(context, map.get(CREATERECORDNOTEID));
		WizSystemSettings.setShowActionVoiceToText(context, map.get(ACTIONVOICETOTEXTID));
		WizSystemSettings.setShowCreatePaintingNote(context, map.get(CREATEPAINTINGNOTEID));
		WizSystemSettings.setShowCreateOutlineNote(context, map.get(CREATEOUTLINENOTEID));
		WizSystemSettings.setShowCreateCollaborationNote(context, map.get(CREATECOLLABORATIONNOTEID));
		WizSystemSettings.setShowCameraForComputer(context, map.get(CAMERAFORCOMPUTERID));
		// Runs after every flag is written, so the refreshed button uses the new values.
		WizFloatingButtonBaseActivity.updateFloatingActionButton(this);
		finish();
	}

}
