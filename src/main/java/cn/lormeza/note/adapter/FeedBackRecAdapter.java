/*
 * Shows a list of string resource ids as feedback rows, with the id as both the row text and the
 * row's tag. A single click listener reads that tag back and either opens a screen or toggles
 * debug mode. Only the debug row shows a checkbox, and it mirrors WizStatusCenter.ISDEBUGENABLE.
 */
package cn.lormeza.note.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.lormeza.note.R;
import cn.lormeza.note.SendFeedbackActivity;
import cn.lormeza.note.SendLogActivity;
import cn.lormeza.note.UserGuideActivity;
import cn.lormeza.sdk.api.WizStatusCenter;
import cn.lormeza.sdk.settings.WizSystemSettings;

import java.util.List;

public class FeedBackRecAdapter extends RecyclerView.Adapter<FeedBackRecAdapter.ViewHolder> implements View.OnClickListener {

	private Context mContext;
	/**
	 * Each entry is a string resource id, not text. It serves as the label and as the key the
	 * click handler switches on.
	 */
	private List<Integer> mListItems;

	public FeedBackRecAdapter(List<Integer> listItems, Context context) {
		super();
		mContext = context;
		mListItems = listItems;
	}

	@Override
	public int getItemCount() {
		return mListItems.size();
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		Integer item = mListItems.get(position);
		// The id auto-unboxes, so setText(int) resolves it as a string resource.
		holder.itemKey.setText(item);
		if (item == R.string.enable_debug) {
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.checkBox.setChecked(WizStatusCenter.ISDEBUGENABLE);
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}
		// The tag is set on every bind because holders are recycled. Without it, onClick would act
		// on a row's earlier id.
		holder.itemView.setTag(item);
		// Only the last row hides its divider. INVISIBLE keeps the row height the same as the
		// others.
		holder.divider.setVisibility((position == mListItems.size() - 1) ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public void onClick(View view) {
		// Any id not listed below falls through the switch with no action.
		int id = (Integer) view.getTag();
		switch (id) {
			case R.string.feedback_user_guide:
				UserGuideActivity.start(mContext);
				break;
			case R.string.send_feedback_title:
				SendFeedbackActivity.start(mContext);
				break;
			case R.string.activity_log:
				SendLogActivity.start(mContext);
				break;
			case R.string.enable_debug:
				// Reads the current flag and writes its negation to the checkbox, the stored
				// setting and the static field. Later binds read the static field, so they show
				// the new state.
				boolean isChecked = WizStatusCenter.ISDEBUGENABLE;
				CheckBox ck = (CheckBox) view.findViewById(R.id.feedback_item_ck);
				ck.setChecked(!isChecked);
				WizSystemSettings.setDebugEnable(!isChecked);
				WizStatusCenter.ISDEBUGENABLE = !isChecked;
				break;
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int listItemId) {
		View itemView = View.inflate(viewGroup.getContext(), R.layout.list_item_feedback, null);
		// The adapter is the listener for every row, so onClick receives the row view, and
		// findViewById finds the checkbox inside it.
		itemView.setOnClickListener(this);

		return new ViewHolder(itemView);
	}

	public class ViewHolder extends RecyclerView.ViewHolder {

		public TextView itemKey;
		public CheckBox checkBox;
		public View divider;

		public ViewHolder(View itemView) {
			super(itemView);
			itemKey = (TextView) itemView.findViewById(R.id.feedback_list_key);
			checkBox = (CheckBox) itemView.findViewById(R.id.feedback_item_ck);
			divider = itemView.findViewById(R.id.divider);
		}
	}
}
