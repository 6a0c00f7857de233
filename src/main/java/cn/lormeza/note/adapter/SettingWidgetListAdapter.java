/*
 * Shows one row per widget type with a checkbox, and records each row's checked state by widget
 * id. Ids 0 and 5 are fixed rows: they are disabled, show a check image instead of the checkbox,
 * and are always checked. For other ids, getView first swaps in a listener that writes to the
 * static SelectedStatusMap. It then sets the box from the "widget" SharedPreferences, and finally
 * from the map if the map holds an entry for that id. Because the listener is attached before the
 * box is set, any setChecked that changes the box is recorded in the map too.
 */
package cn.lormeza.note.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lormeza.note.R;
import cn.lormeza.note.SettingWidgetActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingWidgetListAdapter extends BaseAdapter {

	private Context mContext;

	/**
	 * The constructor replaces this with the caller's list itself, not a copy; every position used
	 * below indexes into it.
	 */
	private List<SettingWidgetActivity.SettingWidgetType> mWidgetTypes = new ArrayList<SettingWidgetActivity.SettingWidgetType>();

	/**
	 * Maps widget id to checked state. It is static, so one map is shared by every adapter
	 * instance, and a missing key means initCheckState keeps the preference value.
	 */
	public static HashMap<Integer, Boolean> SelectedStatusMap = new HashMap<Integer, Boolean>();

	public SettingWidgetListAdapter(Context context,
			List<SettingWidgetActivity.SettingWidgetType> Widgets) {

		mContext = context;
		mWidgetTypes = Widgets;
		// getView keeps this screen's choices on rebind, so choices left unsaved by an earlier
		// screen must not carry over.
		SelectedStatusMap.clear();
	}

	@Override
	public int getCount() {
		return mWidgetTypes.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	/**
	 * Ids are widget ids, not positions.
	 */
	@Override
	public long getItemId(int position) {
		return mWidgetTypes.get(position).getWidgetId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.list_item_setting_widget, null);
			holder = new ViewHolder();
			holder.widgetType = (TextView) convertView.findViewById(R.id.setting_widget_list_text);
			holder.widgetCheck = (CheckBox) convertView.findViewById(R.id.setting_widget_list_checkbox);
			holder.checkTrue = (ImageView) convertView.findViewById(R.id.setting_widget_check_true);
			holder.pullView = (ImageView) convertView.findViewById(R.id.setting_widget_pull);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Row state is set on every bind, so a recycled view takes the state of its new row.
		visibilityCheckTrueView(position, holder.checkTrue, holder.pullView, holder.widgetCheck);
		checkStateRecord(position, holder.widgetCheck);
		initCheckState(position, holder.widgetCheck);
		holder.widgetType.setText(mWidgetTypes.get(position).getWidgetType());

		return convertView;
	}
	
	/**
	 * Rows for ids 0 and 5 cannot be selected in the list, which matches their fixed,
	 * always-checked display.
	 */
	@Override
	public boolean isEnabled(int position) {
		switch (mWidgetTypes.get(position).getWidgetId()) {
		case 0:
			return false;
		case 5:
			return false;
		default:
			break;
		}
		return true;
	}
	
	private void visibilityCheckTrueView(int position, ImageView checkTrue, ImageView pullView, CheckBox cb){
		switch (mWidgetTypes.get(position).getWidgetId()) {
		case 0:
			checkTrue.setVisibility(View.VISIBLE);
			cb.setVisibility(View.INVISIBLE);
			pullView.setVisibility(View.INVISIBLE);
			break;
		case 5:
			checkTrue.setVisibility(View.VISIBLE);
			cb.setVisibility(View.INVISIBLE);
			pullView.setVisibility(View.INVISIBLE);
			break;
		default:
			checkTrue.setVisibility(View.INVISIBLE);
			cb.setVisibility(View.VISIBLE);
			pullView.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * A new listener is set on every bind and captures this row's id, so a recycled checkbox never
	 * writes under the id of the row it showed before.
	 */
	private void checkStateRecord(int position, CheckBox cb){
		final int widgetId = mWidgetTypes.get(position).getWidgetId();
		
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					SelectedStatusMap.put(widgetId, isChecked);
				}else {
					SelectedStatusMap.put(widgetId, false);
				}
			}
		});
		
	}
	
	/**
	 * The value is resolved in three steps: a fixed value for ids 0 and 5, the stored preference
	 * for ids 1 to 4, then any entry in SelectedStatusMap. Example: id 4 with no stored preference
	 * reads SearchWidget as false; if the map holds 4→true, the box ends checked.
	 */
	private void initCheckState(int position, CheckBox cb){
		
		final int widgetId = mWidgetTypes.get(position).getWidgetId();
		
		SharedPreferences settings = mContext.getSharedPreferences("widget", Context.MODE_PRIVATE);
		
		boolean textWidget = settings.getBoolean("TextWidget", true);
		boolean photoWidget = settings.getBoolean("PhotoWidget", true);
		boolean recordWidget = settings.getBoolean("RecordWidget", true);
		boolean searchWidget = settings.getBoolean("SearchWidget", false);
		
		Boolean selected = SelectedStatusMap.get(widgetId);
		// Clickability is reset because a recycled checkbox may come from an id 0 or 5 row, which
		// turns it off.
		cb.setClickable(true);
		switch (widgetId) {
		case 0:
			cb.setClickable(false);
			cb.setChecked(true);
			break;
		case 1:
			cb.setChecked(true);
			cb.setChecked(textWidget);
			break;
		case 2:
			cb.setChecked(true);
			cb.setChecked(photoWidget);
			break;
		case 3:
			cb.setChecked(true);
			cb.setChecked(recordWidget);
			break;
		case 4:
			cb.setChecked(false);
			cb.setChecked(searchWidget);
			break;
		case 5:
			cb.setClickable(false);
			cb.setChecked(true);
			break;
		}
		// A map entry overrides whatever the switch above set.
		if (selected != null) {
			cb.setChecked(selected);
		}
		
	}
	
	/**
	 * Caches a row's child views in the row's tag, so rebinding skips the findViewById lookups.
	 */
	public class ViewHolder {
		public TextView widgetType;
		public CheckBox widgetCheck;
		public ImageView checkTrue;
		public ImageView pullView;
	}
}
