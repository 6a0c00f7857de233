/*
 * Builds the shared parts of a paged guide screen: a row of indicator dots sized from dimension
 * resources, per-rule dot drawables and page layout lists, and a pager adapter that inflates one
 * page per layout id. Subclasses pass one GuideRule to both makeDots and GuideViewPagerAdapter, so
 * dots and pages are counted from the same list. The static block reads the dot sizes through
 * WizSDK's application context, so that context must exist before this class or GuideRule is first
 * used. GuideRule's constructor relies on DOT_SIZE already being set.
 */
package cn.lormeza.note.guide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import cn.lormeza.note.R;
import cn.lormeza.sdk.api.WizSDK;

import java.util.ArrayList;
import java.util.List;

/**
 * 新手引导基类，包含创建小圆点、ViewPagerViewAdapter类等公用内容
 * 
 */
public abstract class UserGuideBase {
	/**
	 * NEW_USER stores this same list object, so its contents when a pager is built decide the page
	 * and dot count.
	 */
	private static List<Integer> PRODUCT_DESC_NEW_LAYOUT_RESOURCE_IDS = new ArrayList<Integer>();
	private static List<Integer> PRODUCT_DESC_OLD_LAYOUT_RESOURCE_IDS = new ArrayList<Integer>();
	/**
	 * Pixel size used both for each dot view's width and height and for the drawables' bounds.
	 */
	private static int DOT_SIZE;
	private static int DOT_MARGIN_LEFT;
	private static int DOT_MARGIN_RIGHT;
	private static int DOT_MARGIN_TOP;
	private static int DOT_MARGIN_BOTTOM;
	
	static {
		Resources res = WizSDK.getApplicationContext().getResources();
		DOT_SIZE = res.getDimensionPixelSize(R.dimen.user_guide_dot_size);
		DOT_MARGIN_LEFT = res.getDimensionPixelSize(R.dimen.user_guide_dot_margin_left);
		DOT_MARGIN_RIGHT = res.getDimensionPixelSize(R.dimen.user_guide_dot_margin_right);
		DOT_MARGIN_TOP = res.getDimensionPixelSize(R.dimen.user_guide_dot_margin_top);
		DOT_MARGIN_BOTTOM = res.getDimensionPixelSize(R.dimen.user_guide_dot_margin_bottom);
	}
	
	/**产品描述页面使用时的规则参数 */
	public static enum GuideRule {
		/** 新用户从来没使用过，一次性多版本说明  */
		NEW_USER(PRODUCT_DESC_NEW_LAYOUT_RESOURCE_IDS, R.color.user_guide_new_dot_focused_color, R.color.user_guide_new_dot_normal_color),
		/** 每次升级版本后，只显示一次  */
		OLD_USER(PRODUCT_DESC_OLD_LAYOUT_RESOURCE_IDS, R.color.user_guide_old_dot_focused_color, R.color.user_guide_old_dot_normal_color);
		
		private List<Integer> mLayoutResourceIds;
		/**
		 * One drawable per rule is shared as the background of every dot in that state.
		 */
		protected ShapeDrawable mDotFocusedDrawable = new ShapeDrawable(new OvalShape());
		protected ShapeDrawable mDotNormalDrawable = new ShapeDrawable(new OvalShape());

		/**
		 * Runs once per constant when the enum is initialized, sizing both drawables to a DOT_SIZE
		 * square and coloring them from the given color resources.
		 */
		GuideRule(List<Integer> list, int focusedColor, int normalColor) {
			mLayoutResourceIds = list;
			Resources res = WizSDK.getApplicationContext().getResources();
			mDotFocusedDrawable.getPaint().setColor(res.getColor(focusedColor));
			mDotFocusedDrawable.setBounds(0, 0, DOT_SIZE, DOT_SIZE);
			mDotNormalDrawable.getPaint().setColor(res.getColor(normalColor));
			mDotNormalDrawable.setBounds(0, 0, DOT_SIZE, DOT_SIZE);
		}
		
		public ShapeDrawable getDotFocusedDrawable() {
			return mDotFocusedDrawable;
		}
		
		public ShapeDrawable getDotNormalDrawable() {
			return mDotNormalDrawable;
		}
		
		public List<Integer> getLayoutResourceIds() {
			return mLayoutResourceIds;
		}
	}
	
	/**
	 * 在GuideViewPagerAdapter的每个引导页面可能需要显示的View，添加事件接听// 当前只有最后一个页面需要添加OnClickListener
	 *
	 */
	protected interface GuideViewOnClickListener {
		/** 点击事件 */
		void onClick(View view);
		/** 获取需要添加事件监听器的页面 */
		int getPosition();
	}
	
	/**
	 * ViewPager的Adapter内部类
	 * 
	 */
	protected static class GuideViewPagerAdapter extends PagerAdapter {
		private List<Integer> mLayoutResourceIds;
		private Context mContext;
		private View mLastView;
		private GuideViewOnClickListener mListener;
		
		/**
		 * @param lastView  额外要显示的页面，如果为null则不显示。
		 */
		public GuideViewPagerAdapter(Context context, GuideRule rule, View lastView) {
			// mListener stays null here, so instantiateItem attaches no click handler.
			mContext = context;
			mLayoutResourceIds = rule.getLayoutResourceIds();
			mLastView = lastView;
		}
		
		/**
		 * @param lastView  额外要显示的页面，如果为null则不显示。
		 * @param listener 对需要添加事件响应的View进行点击响应，这个Listener只在某个Position点生效
		 */
		public GuideViewPagerAdapter(Context context, GuideRule rule, View lastView, GuideViewOnClickListener listener) {
			mContext = context;
			mLayoutResourceIds = rule.getLayoutResourceIds();
			mLastView = lastView;
			mListener = listener;
		}

		/**
		 * For example, three layouts plus a non-null lastView give four pages.
		 */
		public int getCount() {
			int count = mLayoutResourceIds.size();
			if (mLastView != null) {// 需要添加额外页面
				count ++;
			}
			return count;
		}

		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Positions below the layout count inflate a fresh view each call; the one position past
		 * them reuses the same lastView. The page is returned itself, so isViewFromObject's
		 * identity test matches.
		 */
		public Object instantiateItem(ViewGroup container, int position) {
			View view;
			if (position < mLayoutResourceIds.size()) {
				int layoutResourceId = mLayoutResourceIds.get(position);
				view = View.inflate(mContext, layoutResourceId, null);
			} else {// 最后一个
				view = mLastView;
			}
			// Only the page at the listener's position gets the handler, re-attached on each
			// instantiation because inflated views are new each time.
			if (mListener != null && position == mListener.getPosition()) {
				// 需要添加事件监听的View
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View clickedView) {
						mListener.onClick(clickedView);
					}
				});
			}
			// The boxed Integer tag lets destroyItem find this page, since findViewWithTag
			// compares tags with equals.
			view.setTag(position);
			container.addView(view);
			return view;
		}

		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(container.findViewWithTag(position));
		}
	}
	
	/**
	 * 设置底部小圆点
	 */
	protected static LinearLayout makeDots(Context context, int size, GuideRule rule) {
		// Makes size fixed-size dots in a full-size horizontal row anchored bottom-center, so it
		// can overlay the pager in a FrameLayout. Each dot is tagged with its index, which
		// page-change listeners use to restyle it.
		LinearLayout llDots = new LinearLayout(context);
		llDots.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		llDots.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		llDots.setLayoutParams(params);
		
		// 将小圆点添加到容器中 
		for (int i = 0; i < size; i++) {
			ImageView imageView = new ImageView(context);
			LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(DOT_SIZE, DOT_SIZE);
			llParams.setMargins(DOT_MARGIN_LEFT, DOT_MARGIN_TOP, DOT_MARGIN_RIGHT, DOT_MARGIN_BOTTOM);
			imageView.setLayoutParams(llParams);
			imageView.setTag(Integer.valueOf(i));
			if (i == 0) {// 默认是第一个获取焦点的，当0存在的情况下就设为焦点图样式
				imageView.setBackgroundDrawable(rule.getDotFocusedDrawable());
			} else {
				imageView.setBackgroundDrawable(rule.getDotNormalDrawable());
			}
			llDots.addView(imageView);
		}
		return llDots;
	}
}
