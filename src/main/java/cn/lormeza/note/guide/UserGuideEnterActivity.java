/*
 * Shows a full-screen swipeable guide in an existing activity and, when the user leaves its last
 * page, finishes the activity and calls back to open the next screen. Three static flags are
 * shared by the last-page click listener, the page-change listener and the custom pager's fling
 * detector: isLast gates the fling exit, while isClick and isFling keep each exit from running
 * after the other. setGuideUI resets them on every call; with no layout ids it skips the guide and
 * exits at once.
 */
package cn.lormeza.note.guide;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * 在欢迎界面打断启动
 * 
 */
public class UserGuideEnterActivity extends UserGuideBase {
	// 点击与滑动互斥，两者都是静态标记，防止重复跳转
	private static boolean isClick = false;
	private static boolean isFling = false;
	private static boolean isLast = false;
	
	public interface Turn2NewActivitySetting{
		void turn2NewActivity();
	}
	
	/**
	 * 欢迎界面
	 */
	@SuppressWarnings("deprecation")
	public static void setGuideUI(final Activity guideActivity, final Turn2NewActivitySetting turn2NewActivitySetting, GuideRule rule, final int enterAnim, final int exitAnim) {
		// The theme is applied before any content view is created for the activity.
		guideActivity.setTheme(android.R.style.Theme_NoTitleBar);
		final int size = rule.getLayoutResourceIds().size();
		isLast = false;
		isFling = false;
		isClick = false;
		if (size == 1) {// 无论之后是否有页面，是第一个了就是最后一个
			// onPageSelected does not run for the first page, so a single-page guide has to be
			// marked last here.
			isLast = true;
		}
		if (size > 0) {
			FrameLayout frameLayout = new FrameLayout(guideActivity);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			frameLayout.setLayoutParams(params);
			
			final LinearLayout llDots = makeDots(guideActivity, size, rule);
			
			ViewPager vpContainer = new OldUserGuideViewPager(guideActivity, turn2NewActivitySetting, enterAnim, exitAnim);
			vpContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// No extra page is passed, so the pager has exactly size pages and the click target is
			// the final layout page at size - 1.
			vpContainer.setAdapter(new UserGuideBase.GuideViewPagerAdapter(guideActivity, rule, null, new GuideViewOnClickListener() {//对最后一个引导页面做特殊处理
				@Override
				public void onClick(View view) {
					// Skipped once a fling exit has run; setting isClick likewise blocks the fling
					// path.
					if (!isFling) {
						isClick = true;
						guideActivity.finish();//结束自己
						//跳转到新的Activity
						turn2NewActivitySetting.turn2NewActivity();
						guideActivity.overridePendingTransition(enterAnim, exitAnim);
					}
				}
				
				@Override
				public int getPosition() {
					return size - 1;
				}
			}));
			vpContainer.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				// Starts at 0 to match makeDots, which draws dot 0 focused.
				private int oldPosition = 0;
				@Override
				public void onPageSelected(int newPosition) {
					// Kept current so the fling handler only exits from the final page.
					isLast = newPosition == size - 1;
					llDots.setVisibility(View.VISIBLE);
					llDots.findViewWithTag(newPosition).setBackgroundDrawable(rule.getDotFocusedDrawable());
					llDots.findViewWithTag(oldPosition).setBackgroundDrawable(rule.getDotNormalDrawable());
					oldPosition = newPosition;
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
			guideActivity.setContentView(frameLayout);
		} else {
			guideActivity.finish();//结束自己
			//跳转到新的Activity
			turn2NewActivitySetting.turn2NewActivity();
		}
	}
	
	/**
	 * 处理旧用户引导中页面滑动处理（对普通单击事件没置位）
	 */
	private static class OldUserGuideViewPager extends ViewPager {
		/** ViewPager滑动的最小距离 */
		private static final int FLING_MIN_DISTANCE = 50;
		/** ViewPager滑动的最小速度 */
		private static final int FLING_MIN_VELOCITY = 200;

		private GestureDetector mGDetector;

		public OldUserGuideViewPager(final Activity activity, final Turn2NewActivitySetting turnSetting, final int enterAnim, final int exitAnim) {
			super(activity);
			// Watches every touch with a GestureDetector to catch a leftward fling on the last
			// page, which exits the same way as the click listener.
			mGDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
				
				@Override
				public boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2,
						float velocityX, float velocityY) {
					// 在最后一页向左滑动时跳转到新的Activity
					if (isLast && !isClick && (motionEvent1.getX() - motionEvent2.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
						isFling = true;
						activity.finish();//结束自己
						//跳转到新的Activity
						turnSetting.turn2NewActivity();
						activity.overridePendingTransition(enterAnim, exitAnim);
						return false;
					}
					return true;
				}
			});
		}
		
		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			// The detector sees each event first, then the ViewPager gets it unchanged, so paging
			// still works; the detector's result is not used.
			mGDetector.onTouchEvent(ev);
			return super.dispatchTouchEvent(ev);
		}
	}
}
