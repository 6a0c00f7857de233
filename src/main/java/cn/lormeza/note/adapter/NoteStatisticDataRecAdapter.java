/*
 * Builds one row per NoteData, showing its count, icon and title, and a Button used as a
 * horizontal bar sized from getNoteDataPre. The list is kept by reference, not copied, so entries
 * the caller adds later are read at the next bind.
 */
package cn.lormeza.note.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lormeza.note.NoteStatisticDataActivity;
import cn.lormeza.note.R;
import cn.lormeza.sdk.util.UnitUtil;

import java.util.ArrayList;

public class NoteStatisticDataRecAdapter extends RecyclerView.Adapter<NoteStatisticDataRecAdapter.ViewHolder> {

	/**
	 * The empty list here is replaced by the constructor argument.
	 */
	private ArrayList<NoteStatisticDataActivity.NoteData> mNoteDatas = new ArrayList<>();
	private Context mContext;

	public NoteStatisticDataRecAdapter(ArrayList<NoteStatisticDataActivity.NoteData> list, Context context) {
		super();
		mNoteDatas = list;
		mContext = context;
	}

	@Override
	public int getItemCount() {
		return mNoteDatas.size();
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {

		viewHolder.noteCount.setText(String.valueOf(mNoteDatas.get(position).getNoteDataNum()));
		viewHolder.noteStyleIcon.setImageResource(mNoteDatas.get(position).getIconId());
		viewHolder.noteStyleTitle.setText(mNoteDatas.get(position).getNoteStyleTitleId());
		// Bar width is getNoteDataPre() times 400, passed through px2dip, plus 10 dp converted to
		// pixels. A zero share still gives a 10 dp stub, and the height is fixed at 5 dp.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(UnitUtil.px2dip(mContext, mNoteDatas.get(position).getNoteDataPre() * 400.0F) + UnitUtil.dip2px(mContext, 10.0F), UnitUtil.dip2px(mContext, 5.0F));
		viewHolder.noteProgress.setLayoutParams(params);
		// Each item supplies its own background, so each note style can colour its bar
		// differently.
		viewHolder.noteProgress.setBackgroundResource(mNoteDatas.get(position).getProgressBackgroundId());

	}

	@Override
	public NoteStatisticDataRecAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int listItemId) {
		View itemView = View.inflate(viewGroup.getContext(), R.layout.list_item_note_data, null);
		return new ViewHolder(itemView);
	}

	public class ViewHolder extends RecyclerView.ViewHolder {

		public ImageView noteStyleIcon;
		public TextView noteStyleTitle;
		public Button noteProgress;
		public TextView noteCount;

		public ViewHolder(View itemView) {
			super(itemView);

			noteStyleIcon = (ImageView) itemView.findViewById(R.id.note_data_style);
			noteStyleTitle = (TextView) itemView.findViewById(R.id.note_data_style_title);
			// A Button serves as the bar, and its layout params and background are replaced on
			// every bind.
			noteProgress = (Button) itemView.findViewById(R.id.note_data_progress);
			noteCount = (TextView) itemView.findViewById(R.id.note_data_style_num);

		}
	}
}
