/*
 * A pull-down menu that marks the chosen entry by drawing its row with a separate selected layout,
 * leaving the title text as it is. setSimpleMenuListData stores the strings and builds the inner
 * adapter from two pairs of layout and text-view IDs. That adapter reads the same list back
 * through getMenuListData. A stored index decides which row counts as selected, and picking an
 * item updates the index and refreshes the list. getAdapter returns null until
 * setSimpleMenuListData has run.
 */
package cn.lormeza.custom.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class PullDownMenuIndicateByItemPressed extends PullDownBaseMenu {
    private BaseAdapter mPullDownMenuListAdapter;
    /**
     * Starts at 0, so the first row uses the selected layout until another index is stored.
     */
    private int mSelectedIndex;

    public PullDownMenuIndicateByItemPressed(Context context) {
        super(context);
    }

    public PullDownMenuIndicateByItemPressed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelectedItem(int position) {
        // Only stores the index; the rows show it once the list redraws, for example after
        // changeDataSet.
        mSelectedIndex = position;
    }

    @Override
    protected void onMenuItemSelected(AdapterView<?> parent, int position) {
        mSelectedIndex = position;
        // The refresh makes the list call getItemViewType again. After picking position 2, row 2
        // reports SELECTED_ITEM and the previously selected row reports NORMAL_ITEM.
        changeDataSet();
    }

    public void setSimpleMenuListData(List<String> ms, int normalItemLayoutID,
            int normalItemViewID, int selectedItemLayoutID,
            int selectedItemViewID) {
        setMenuListData(ms);
        mPullDownMenuListAdapter = new DefaultMenuListAdapter(mContext,
                normalItemLayoutID, normalItemViewID, selectedItemLayoutID,
                selectedItemViewID);
        getPullDownMenuList().setAdapter(mPullDownMenuListAdapter);
    }

    @Override
    public BaseAdapter getAdapter() {
        return mPullDownMenuListAdapter;
    }

    /**
     * Default pull down menu list view adapter
     * 
     */
    private class DefaultMenuListAdapter extends BaseAdapter {
        private static final int SELECTED_ITEM = 0;
        private static final int NORMAL_ITEM = 1;
        private int mListItemLayoutId;
        private int mListItemTextId;
        private int mSelectedItemLayoutId;
        private int mSelectedItemTextId;
        private Context mContext;
        /**
         * A single holder is reassigned in each getView call, so it refers to the current row's
         * holder only while that call runs.
         */
        private ViewHolder mViewHolder;

        public DefaultMenuListAdapter(Context context, int listItemLayoutId,
                int listItemTextViewId, int selectedItemLayoutId,
                int selectedItemTextId) {
            this.mContext = context;
            this.mListItemLayoutId = listItemLayoutId;
            this.mListItemTextId = listItemTextViewId;
            this.mSelectedItemLayoutId = selectedItemLayoutId;
            this.mSelectedItemTextId = selectedItemTextId;
        }

        @Override
        public int getCount() {
            return getMenuListData().size();
        }

        @Override
        public Object getItem(int pos) {
            return getMenuListData().get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // With two view types, the ListView hands back recycled rows only of the matching
            // type, so a selected-layout row is never reused for a normal item.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == mSelectedIndex) {
                return SELECTED_ITEM;
            }
            return NORMAL_ITEM;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            View v = contentView;

            switch (getItemViewType(position)) {
            // Any recycled view reaching this branch was built from the selected layout, so its
            // tag is that layout's holder.
            case SELECTED_ITEM:
                if (v == null) {
                    v = View.inflate(mContext, mSelectedItemLayoutId, null);
                    mViewHolder = new ViewHolder();
                    mViewHolder.name = (TextView) v
                            .findViewById(mSelectedItemTextId);
                    v.setTag(mViewHolder);
                } else {
                    mViewHolder = (ViewHolder) v.getTag();
                }
                String selectedItemText = getMenuListData().get(position);
                mViewHolder.name.setText(selectedItemText);
                break;

            case NORMAL_ITEM:
                if (v == null) {
                    v = View.inflate(mContext, mListItemLayoutId, null);
                    mViewHolder = new ViewHolder();
                    mViewHolder.name = (TextView) v
                            .findViewById(mListItemTextId);
                    v.setTag(mViewHolder);
                } else {
                    mViewHolder = (ViewHolder) v.getTag();
                }
                // The text comes straight from the shared list at this position, the same value
                // getItem returns.
                String text = getMenuListData().get(position);
                mViewHolder.name.setText(text);
                break;
            }

            return v;
        }

        private class ViewHolder {
            TextView name;
        }
    }
}
