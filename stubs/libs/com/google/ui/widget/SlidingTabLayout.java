// Replacement for Google's sample SlidingTabLayout (never published as a library): one tab per
// page of the given ViewPager, a strip under the selected tab that follows the paging, a tap
// switches pages, and page changes are passed on to the listener set here.
package com.google.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Keeps a row of tabs inside a horizontal scroll view. setViewPager builds one tab per adapter
 * page and registers a page listener, which moves the selection strip, scrolls the selected tab
 * into view and forwards each event to the listener set here.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final TabStrip strip;
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private boolean distributeEvenly;
    private final PageListener pageListener = new PageListener();
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        strip = new TabStrip(context);
        addView(strip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /** Each tab is inflated from layoutId, and its title goes into the TextView textViewId. */
    public void setCustomTabView(int layoutId, int textViewId) {
        tabViewLayoutId = layoutId;
        tabViewTextViewId = textViewId;
    }

    /** Tab i gets colors[i % colors.length]. */
    public void setSelectedIndicatorColors(int... colors) {
        strip.colors = colors;
        strip.invalidate();
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        strip.removeAllViews();
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        if (pager == null) {
            return;
        }
        pager.addOnPageChangeListener(pageListener);
        PagerAdapter adapter = pager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            View tab = createTab(adapter.getPageTitle(i));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            strip.addView(tab);
        }
        strip.select(pager.getCurrentItem(), 0f);
    }

    private View createTab(CharSequence title) {
        View tab;
        TextView text;
        if (tabViewLayoutId != 0) {
            tab = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, strip, false);
            text = (TextView) tab.findViewById(tabViewTextViewId);
        } else {
            // The default tab here is only centred, bold and padded. Google's sample also set a
            // 12sp text size, all caps and a selectable-item background, so these tabs show at the
            // platform's default text size and give no press feedback.
            text = new TextView(getContext());
            text.setGravity(Gravity.CENTER);
            text.setTypeface(Typeface.DEFAULT_BOLD);
            int padding = dp(16);
            text.setPadding(padding, dp(12), padding, dp(12));
            tab = text;
        }
        if (text != null) {
            text.setText(title);
        }
        LinearLayout.LayoutParams lp = distributeEvenly
                ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        tab.setLayoutParams(lp);
        return tab;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /** Keeps the selected tab in view as the pages move. */
    private void scrollToTab(int position, float offset) {
        View tab = strip.getChildAt(position);
        if (tab != null) {
            scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()) - dp(24), 0);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            strip.select(position, positionOffset);
            scrollToTab(position, positionOffset);
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            strip.select(position, 0f);
            scrollToTab(position, 0f);
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /** The row of tabs; it draws the selection strip under the selected tab. */
    private class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private int[] colors = {0xFF33B5E5};
        private int selected;
        private float offset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
        }

        void select(int position, float positionOffset) {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setSelected(i == position);
            }
            selected = position;
            offset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View tab = getChildAt(selected);
            if (tab == null) {
                return;
            }
            float left = tab.getLeft();
            float right = tab.getRight();
            View next = getChildAt(selected + 1);
            if (offset > 0f && next != null) {
                left += offset * (next.getLeft() - left);
                right += offset * (next.getRight() - right);
            }
            paint.setColor(colors[selected % colors.length]);
            canvas.drawRect(left, getHeight() - dp(3), right, getHeight(), paint);
        }
    }
}
