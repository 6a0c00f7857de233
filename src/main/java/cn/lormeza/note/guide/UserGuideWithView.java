/*
 * Wraps an activity's normal content view in a portrait product-description pager: the rule's
 * layouts come first with indicator dots, and the original view becomes one extra final page. With
 * no layouts the original view is used as is.
 */
package cn.lormeza.note.guide;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * 产品描述引导界面
 * 
 */
public class UserGuideWithView extends UserGuideBase {

	/**
	 * 添加产品描述图，并设置产品描述页面
	 * 
	 * @param activity
	 *            原有的Activity对象（直接转换为Context并不方便，这里需要用它设置新的content）
	 * @param view
	 *            需要添加的View
	 * @param rule
	 *            规则
	 */
	public static void setGuideActivityContentView(Activity activity, View view, GuideRule rule) {
		activity.setTheme(android.R.style.Theme_NoTitleBar);
		// getGuideView may return the passed view itself, which can be null; setContentView then
		// leaves the content unchanged.
		setContentView(activity, getGuideView(activity, view, rule));
	}
	
	/**
	 * 设置view为ContentView
	 */
	private static void setContentView(Activity activity, View view) {
		if (view != null) {
			activity.setContentView(view);
		}
	}
	
	/**
	 * 返回引导View
	 */
	@SuppressWarnings("deprecation")
	public static View getGuideView(final Activity guideActivity, View view, GuideRule rule) {
		// 如果没有产品描述的图片，则返回原来的View
		final int size = rule.getLayoutResourceIds().size();
		if (size > 0) {
			// 设置为竖屏播放产品描述
			guideActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			FrameLayout frameLayout = new FrameLayout(guideActivity);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			frameLayout.setLayoutParams(params);

			final LinearLayout llDots = makeDots(guideActivity, size, rule);
			
			ViewPager vpContainer = new ViewPager(guideActivity);
			vpContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// The given view becomes the adapter's last page, so a non-null view gives size + 1
			// pages, with no dot for the last one.
			vpContainer.setAdapter(new GuideViewPagerAdapter(guideActivity, rule, view));
			vpContainer.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				private int oldPosition = 0;

				@Override
				public void onPageSelected(int newPosition) {
					// Indexes below size have dots; the extra page hides the row and allows
					// rotation.
					if (newPosition < size) {
						guideActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						llDots.setVisibility(View.VISIBLE);
						llDots.findViewWithTag(newPosition).setBackgroundDrawable(rule.getDotFocusedDrawable());
						// oldPosition is -1 after the extra page, which has no dot. With size 3,
						// going back from page 3 to 2 skips this reset and just refocuses dot 2,
						// left focused earlier.
						if (oldPosition != -1) {
							llDots.findViewWithTag(oldPosition).setBackgroundDrawable(rule.getDotNormalDrawable());
						}
						
						oldPosition = newPosition;
						
					} else {
						llDots.setVisibility(View.GONE);
						// 额外页面允许随传感器旋转
						guideActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
						// Marks that no dot needs clearing on the next selection.
						oldPosition = -1;
					}
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});

			frameLayout.addView(vpContainer);
			frameLayout.addView(llDots);
			return frameLayout;
		} else {
			// No description pages, so the caller's view is returned untouched and orientation is
			// not changed.
			return view;
		}
	}
	
}
