/*
 * Shows the floating action button choices as a list of checkboxes. Each checkbox change is
 * recorded in a static map of button id to checked state. A check that brings the total of checked
 * buttons above 7 shows a dialog and is reverted. Buttons with ids 0, 6 and 7 are both disabled
 * and dimmed. The last row hides its divider.
 */
package cn.lormeza.note.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.lormeza.note.R;
import cn.lormeza.note.SettingFloatActionButtonActivity;
import cn.lormeza.note.ui.WizDialogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingFloatActionButtonAdapter extends BaseAdapter {

    private List<SettingFloatActionButtonActivity.FloatingButton> mFloatActionButtonTypes = new ArrayList<>();
    /**
     * The map is static, so its entries persist across adapter instances and are shared by all of
     * them; nothing here clears it.
     */
    public static HashMap<Integer, Boolean> SelectedStatusMap = new HashMap<>();
    private Activity activity;

    public SettingFloatActionButtonAdapter(Activity activity, List<SettingFloatActionButtonActivity.FloatingButton> types) {
        this.activity = activity;
        mFloatActionButtonTypes = types;
    }

    @Override
    public int getCount() {
        return mFloatActionButtonTypes.size();
    }

    @Override
    public boolean isEnabled(int position) {
        // This must list the same ids that changeAlpha dims.
        SettingFloatActionButtonActivity.FloatingButton button = mFloatActionButtonTypes.get(position);
        //buttonId为0、6、7的项不可点击
        return button.buttonId != 0 && button.buttonId != 6 && button.buttonId != 7;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        ViewHolder viewHolder = null;
        if (null == view) {
            viewHolder = new ViewHolder();
            view = View.inflate(activity, R.layout.list_item_setting_float_action_button, null);
            viewHolder.buttonName = (TextView) view.findViewById(R.id.setting_float_action_button_list_text);
            viewHolder.checkBox = (CheckBox) view.findViewById(R.id.setting_float_action_button_list_checkbox);
            viewHolder.divider = view.findViewById(R.id.divider);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        final SettingFloatActionButtonActivity.FloatingButton button = mFloatActionButtonTypes.get(position);

        // The listener is set before setChecked. Binding a row whose checked state differs from
        // the recycled checkbox therefore fires it with this row's button id, recording that state
        // in the map.
        viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                addButton2Map(buttonView, button.buttonId, isChecked);
            }
        });
        viewHolder.checkBox.setChecked(button.isChecked);
        viewHolder.buttonName.setText(button.getButtonName());
        //将buttonId为0、6、7的项设为半透明
        changeAlpha(button, view);
        //最后一项，隐藏分割线
        viewHolder.divider.setVisibility(position == mFloatActionButtonTypes.size() - 1 ? View.GONE : View.VISIBLE);
        return view;
    }

    /**
     * 若选中的项超过7个，弹窗提示，并设置为不选中
     *
     * @param view
     * @param buttonId
     * @param isChecked
     */
    private void addButton2Map(CompoundButton view, int buttonId, boolean isChecked) {
        SelectedStatusMap.put(buttonId, isChecked);
        int count = 0;
        // The count is taken after the new state is stored. With 7 buttons already checked,
        // checking another gives 8, which triggers the dialog and the revert.
        for (Integer key : SelectedStatusMap.keySet()) {
            boolean selected = SelectedStatusMap.get(key);
            if (selected) {
                count++;
            }
        }
        if (count > 7 && isChecked) {
            WizDialogHelper.showOneOkWizDialog(activity, R.string.only_can_select_5, null);
            SelectedStatusMap.put(buttonId, false);
            // setChecked(false) fires the listener again with false, which stores false once more
            // and ends there, since the count is no longer above 7.
            view.setChecked(false);
        }
    }

    private void changeAlpha(SettingFloatActionButtonActivity.FloatingButton button, View convertView) {
        // This dimmed set must stay in step with the ids that isEnabled rejects.
        boolean isIgnore = button.buttonId == 7 || button.buttonId == 0 || button.buttonId == 6;
        convertView.setAlpha(isIgnore ? 0.6f : 1f);
    }

    public class ViewHolder {
        public TextView buttonName;
        public CheckBox checkBox;
        public View divider;
    }
}
