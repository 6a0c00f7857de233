/*
 * A pull-to-refresh list whose header row carries a sort menu and a left-hand label. When the
 * superclass calls init, the header is built and added. Picking a menu item writes its position to
 * system settings as the documents sort type, and the same setting chooses the item shown as
 * selected when the header is built. The class also holds adapter helpers for callers to store and
 * read back.
 */
package cn.lormeza.note.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cn.lormeza.custom.listview.PullToRefreshListView;
import cn.lormeza.custom.menu.PullDownBaseMenu;
import cn.lormeza.custom.menu.PullDownMenuIndicateByItemPressed;
import cn.lormeza.note.R;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter;

import java.util.ArrayList;
import java.util.List;

public class WizPullToRefreshWithSortHeaderListView extends PullToRefreshListView {

	public WizPullToRefreshWithSortHeaderListView(Context context) {
		super(context);
	}

	public WizPullToRefreshWithSortHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void init(Context context) {
		super.init(context);
		// Must be set before initNoteSortView, which inflates the layout and reads strings through
		// mContext.
		mContext = context;
		initNoteSortView();
	}
	
	/**
	 * Each call inflates and adds another header and repoints mSortLeftView and mSortView at the
	 * new views.
	 */
	public View initNoteSortView() {
		View view = View.inflate(mContext, R.layout.list_item_note_sort_category, null);
		mSortLeftView = (TextView) view.findViewById(R.id.sort_left_text);
		mSortView = (PullDownMenuIndicateByItemPressed) view.findViewById(R.id.notes_page_sort_on_category);
		// Positions 0 to 3 of this list are stored as the sort type and read back as the selected
		// index. Changing the order changes what each stored value means.
		List<String> menuListData = new ArrayList<String>();
		menuListData.add(mContext.getString(R.string.sort_by_date_updated));
		menuListData.add(mContext.getString(R.string.sort_by_date_created));
		menuListData.add(mContext.getString(R.string.sort_by_title));
		menuListData.add(mContext.getString(R.string.sort_by_last_viewed));

		mSortView.setSimpleMenuListData(menuListData,
				R.layout.list_item_sort_pull_down_menu_normal,
				R.id.sort_pull_down_list_item_text_normal,
				R.layout.list_item_sort_pull_down_menu_pressed,
				R.id.sort_pull_down_list_item_text_pressed);
		// The menu width is given in dip, so its pixel size scales with screen density.
		mSortView.setWidthInDip(160);
		mSortView.setSelectedItem(WizSystemSettings.getDocumentsSortTypeIndex(mContext));
		mSortView.setOnMenuItemClickListener(new PullDownBaseMenu.OnMenuItemClickListener() {

			@Override
			public void onMenuItemClick(int position) {
				WizSystemSettings.setDocumentsSortType(mContext, position);
			}
		});
		addHeaderView(view);
		return view;
	}

	public PullDownMenuIndicateByItemPressed getSortView() {
		return mSortView;
	}
	
	public void setTextOnSortCategoryLeft(String text){
		mSortLeftView.setText(text);
	}
	
	/**
	 * Kept only as a reference; getAdapterHelpers returns the same array.
	 */
	public void setAdapterHelpers(WizDbAdapter.WizListAdapterHelper[] helpers) {
		mHelpers = helpers;
	}

	public WizDbAdapter.WizListAdapterHelper[] getAdapterHelpers() {
		return mHelpers;
	}

	private Context mContext;
	private TextView mSortLeftView;
	private PullDownMenuIndicateByItemPressed mSortView;
	private WizDbAdapter.WizListAdapterHelper[] mHelpers;
}
