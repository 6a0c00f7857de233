/*
 * Shows a fixed list of ready-made views as pages, each view serving as its own page key, and
 * gives each page an optional title.
 */
package cn.lormeza.note.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Pages made of ready views, with optional titles for a tab strip.
 */
public class ViewPagerAdapter extends PagerAdapter {
    private final List<View> mViews;
    private List<String> mPageTitles;

    public ViewPagerAdapter(List<View> views) {
        mViews = views;
    }

    public void setPageTitles(List<String> pageTitles) {
        mPageTitles = pageTitles;
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page is matched to its key by identity, since instantiateItem returns the view itself
        // as the key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Each view must have no parent when added; destroyItem removes it, so the same view can
        // be added again when the page comes back.
        View view = mViews.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are optional: with no title list, or a list shorter than the page count, the page
        // has no title.
        if (mPageTitles == null || position >= mPageTitles.size()) {
            return null;
        }
        return mPageTitles.get(position);
    }
}
