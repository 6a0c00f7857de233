/*
 * A title view whose click toggles a drop-down PopupWindow holding a ListView, with subclasses
 * supplying the adapter and deciding how the chosen item is shown. Inflation builds the title and
 * popup, then styled attributes tune the title and the popup width. A click wrapper installed
 * during inflation runs any caller listener before it shows or hides the popup. Subclasses share
 * the list data through getMenuListData, and item clicks reach onMenuItemSelected only after
 * setOnMenuItemClickListener is called.
 */
package cn.lormeza.custom.menu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lormeza.custom.R;
import cn.lormeza.sdk.util.UnitUtil;

import java.util.List;

public abstract class PullDownBaseMenu extends RelativeLayout {
    /**
     * Width in dp, used as the title's default maximum width and as the popup's starting width.
     */
    private static final float PULL_DOWN_MENU_WIDTH = 120;
    protected Context mContext;

    private TextView mCurrentSelectedMenu;
    private PopupWindow mMenuWindow;
    private ListView mPullDownMenuList;
    private List<String> mData;
    private OnClickListener mListener;

    public PullDownBaseMenu(Context context) {
        super(context);
        inflateView(context);
    }

    public PullDownBaseMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateView(context);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.pull_down_menu_view);
        String title = a
                .getString(R.styleable.pull_down_menu_view_menu_title);
        if (title != null) {
            mCurrentSelectedMenu.setText(title);
        }
        // A positive menu_max_length overrides both the popup width and the title maximum set in
        // inflateView. The float from getDimension is truncated to whole pixels.
        int maxWidth = (int) a.getDimension(
                R.styleable.pull_down_menu_view_menu_max_length, 0);
        if (maxWidth > 0) {
            setWidthInPx(maxWidth);
            mCurrentSelectedMenu.setMaxWidth(maxWidth);
        }

        int titleColor = a.getColor(
                R.styleable.pull_down_menu_view_menu_title_text_color, -1);
        // A -1 result counts as unset; any other color replaces the layout's text color.
        if (titleColor != -1) {
            mCurrentSelectedMenu.setTextColor(titleColor);
        }

        float titleSize = a.getDimensionPixelSize(
                R.styleable.pull_down_menu_view_menu_title_text_size, -1);
        if (titleSize != -1) {
            // The unit is pixels because getDimensionPixelSize has already converted the
            // attribute.
            mCurrentSelectedMenu.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    titleSize);
        }
        int backgroundResId = a.getResourceId(
                R.styleable.pull_down_menu_view_menu_background, -1);
        if (backgroundResId != -1) {
            mCurrentSelectedMenu.setBackgroundResource(backgroundResId);
        }
        a.recycle();
    }

    private void inflateView(Context context) {
        mContext = context;
        View root = View.inflate(mContext, R.layout.pull_down_menu_view, this);

        mCurrentSelectedMenu = (TextView) root
                .findViewById(R.id.pull_down_menu_current_name);
        mCurrentSelectedMenu.setMaxWidth(UnitUtil.dip2px(mContext,
                PULL_DOWN_MENU_WIDTH));

        View view = View.inflate(mContext,
                R.layout.pull_down_menu_list_with_shadow, null);
        mMenuWindow = new PopupWindow(view, UnitUtil.dip2px(mContext,
                PULL_DOWN_MENU_WIDTH), LayoutParams.WRAP_CONTENT);
        // The popup is focusable, has a background and accepts outside touches, so a touch outside
        // it dismisses it.
        mMenuWindow.setFocusable(true);
        mMenuWindow.setBackgroundDrawable(new BitmapDrawable());
        mMenuWindow.setOutsideTouchable(true);
        mPullDownMenuList = (ListView) view
                .findViewById(R.id.pull_down_menu_list);

        // Passing null still installs the toggling wrapper, so clicks open and close the popup
        // even when no caller listener exists.
        setOnClickListener(null);
    }

    public void setWidthInDip(int dip) {
        mMenuWindow.setWidth(UnitUtil.dip2px(mContext, dip));
    }

    public void setWidthInPx(int px) {
        mMenuWindow.setWidth(px);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The caller's listener is stored and called from the wrapper, so overriding this method
        // never drops the popup toggle.
        mListener = l;
        super.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick(v);
                }

                if (mMenuWindow.isShowing()) {
                    dismiss();
                } else {
                    show();
                }
            }
        });
    }

    private void show() {
        // With a null or empty list, a click runs only the caller's listener and no popup opens.
        if (mData != null && mData.size() != 0) {
            mMenuWindow.showAsDropDown(PullDownBaseMenu.this);
        }
    }

    private void dismiss() {
        mMenuWindow.dismiss();
    }

    public void setMenuTitle(String title) {
        mCurrentSelectedMenu.setText(title);
    }

    public String getMenuTitle() {
        return mCurrentSelectedMenu.getText().toString();
    }

    public ListView getPullDownMenuList() {
        return mPullDownMenuList;
    }

    public List<String> getMenuListData() {
        return mData;
    }

    public void setMenuListData(List<String> ms) {
        mData = ms;
    }

    public void changeDataSet() {
        // Throws NullPointerException while getAdapter returns null, so the subclass adapter must
        // exist before this runs.
        getAdapter().notifyDataSetChanged();
    }

    public abstract BaseAdapter getAdapter();

    protected abstract void onMenuItemSelected(AdapterView<?> parent,
            int position);

    public void setOnMenuItemClickListener(final OnMenuItemClickListener listener) {
        mPullDownMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The caller sees the position first, then the subclass updates its display, and
                // the popup closes last.
                listener.onMenuItemClick(position);
                onMenuItemSelected(parent, position);
                dismiss();
            }
        });
    }

    public interface OnMenuItemClickListener {
        public void onMenuItemClick(int position);
    }

    public abstract void setSelectedItem(int position);
}
