/*
 * A pull-down menu that marks the chosen entry by writing it into the title and draws every row
 * with one layout. setSimpleMenuListData stores the strings and builds an adapter that reads them
 * back through getMenuListData. It also fills an empty title with the first entry. Picking an
 * item, or calling setSelectedItem, copies that entry's text into the title.
 */
package cn.lormeza.custom.menu;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class PullDownMenuIndicateByTitleChange extends PullDownBaseMenu {

    private BaseAdapter mPullDownMenuListAdapter;

    public PullDownMenuIndicateByTitleChange(Context context) {
        super(context);
    }

    public PullDownMenuIndicateByTitleChange(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelectedItem(int position) {
        // The position must lie within the stored list; on ["A", "B"], setSelectedItem(1) sets the
        // title to "B".
        String title = getMenuListData().get(position);
        setMenuTitle(title);
    }

    public void setSimpleMenuListData(List<String> ms,
            int normalItemLayoutID, int normalItemViewID) {
        setMenuListData(ms);
        mPullDownMenuListAdapter = new DefaultMenuListAdapter(mContext,
                normalItemLayoutID, normalItemViewID);
        getPullDownMenuList().setAdapter(mPullDownMenuListAdapter);

        // A title from the menu_title attribute or an earlier setMenuTitle takes priority. With no
        // title and ["A", "B"], the title becomes "A".
        if (ms != null && ms.size() > 0 && TextUtils.isEmpty(getMenuTitle())) {
            setMenuTitle(ms.get(0));
        }
    }

    @Override
    public BaseAdapter getAdapter() {
        return mPullDownMenuListAdapter;
    }

    @Override
    protected void onMenuItemSelected(AdapterView<?> parent, int position) {
    	// The text comes from the clicked list's adapter. With the default adapter, that is the
    	// list entry at this position, cast to String.
    	String menu = (String) parent.getAdapter().getItem(position);
        setMenuTitle(menu);
    }

    private class DefaultMenuListAdapter extends BaseAdapter {
        private int mListItemLayoutId;
        private int mListItemTextId;
        private Context mContext;
        private ViewHolder mViewHolder;

        public DefaultMenuListAdapter(Context context, int listItemLayoutId,
                int listItemTextViewId) {
            this.mContext = context;
            this.mListItemLayoutId = listItemLayoutId;
            this.mListItemTextId = listItemTextViewId;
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
        public View getView(int position, View contentView, ViewGroup parent) {
            View v = contentView;

                // There is only one view type, so any recycled view was built by this method from
                // the same layout and carries a ViewHolder tag.
                if (v == null) {
                    v = View.inflate(mContext, mListItemLayoutId, null);
                    mViewHolder = new ViewHolder();
                    mViewHolder.name = (TextView) v
                            .findViewById(mListItemTextId);
                    v.setTag(mViewHolder);
                } else {
                    mViewHolder = (ViewHolder) v.getTag();
                }
                String text = getMenuListData().get(position);
                mViewHolder.name.setText(text);
            return v;
        }

        private class ViewHolder {
            TextView name;
        }
    }
}
