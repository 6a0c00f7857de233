/*
 * Slides a side menu in and out by scrolling between two offsets: 0, and the tree list's measured
 * width minus the back button's. onScrollChanged keeps menuWidth pointed at whichever end the
 * current offset is nearer to. menuSlide scrolls there and sets the static menuOut flag, which
 * WizSlidingLinearLayout reads. setTreeView and setBackBtn must both be called before any scroll
 * or touch, because blankViewWidth measures both views. Touches are never intercepted.
 * onTouchEvent drives the scroll itself and keeps a copy of the down event so the up event can
 * tell a tap from a drag.
 */
package cn.lormeza.note.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;

@SuppressLint("Recycle")
public class WizMenuHorizontalScrollView extends HorizontalScrollView {

	private ImageView backBtn;
	private ListView mTreeView;
	private WizMenuHorizontalScrollView scrollView;
	private final int ENLARGE_WIDTH = 0;
	private int menuWidth;
	/**
	 * Static, so it is shared by every instance and by other classes. It is true when the last
	 * slide targeted offset 0.
	 */
	public static boolean menuOut;

	private int currentX;
	private MotionEvent eventDown;
	private int scrollToViewPos;

	public WizMenuHorizontalScrollView(Context context) {
		super(context);
		init();
	}

	public WizMenuHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WizMenuHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {

		this.setHorizontalFadingEdgeEnabled(false);
		this.setVerticalFadingEdgeEnabled(false);

		scrollView = this;
		scrollView.setVisibility(View.INVISIBLE);
		menuOut = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false never steals events from children, so this view scrolls only through its
		// own onTouchEvent.
		return false;
	}

	public void setBackBtn(ImageView btn) {
		backBtn = btn;
	}

	public void setTreeView(ListView treeView) {
		mTreeView = treeView;
	}

	/**
	 * Example: a 300px tree list with a 60px back button gives 240. Before layout, both measured
	 * widths are 0, so the result is 0.
	 */
	int blankViewWidth() {
		int menWidth = mTreeView.getMeasuredWidth();
		int btnWidth = backBtn.getMeasuredWidth();
		return menWidth - btnWidth + ENLARGE_WIDTH;
	}

	/**
	 * Toggles the menu: when menuOut is true, the target becomes the blank width, so menuSlide
	 * sets menuOut to false, and the reverse when it is false.
	 */
	public void clickBackBtn() {
		if (!menuOut) {
			menuWidth = 0;
		} else {
			menuWidth = blankViewWidth();
		}

		menuSlide();
	}

	private void menuSlide() {
		if (menuWidth == 0) {
			menuOut = true;
		} else {
			menuOut = false;
		}
		scrollView.smoothScrollTo(menuWidth, 0);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		int blankViewWidth = blankViewWidth();
		// Snaps to the nearer end. With a width of 240, l=100 is below 120 and targets 0, while
		// l=130 targets 240.
		if (l < blankViewWidth / 2) {
			menuWidth = 0;
		} else {
			menuWidth = blankViewWidth;
		}
		currentX = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = false;
		int postionX = (int) ev.getRawX();
		scrollToViewPos = blankViewWidth();
		// ignore touches outside the slidable area
		if (currentX == 0 && postionX < scrollToViewPos) {
			return handled;
		} else if (currentX == scrollToViewPos * 2 - ENLARGE_WIDTH && postionX - ENLARGE_WIDTH > 0) {
			return handled;
		}

		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Copied with obtain because the framework reuses the event object it passes in.
			eventDown = MotionEvent.obtain(ev);
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			// A tap counts only when the down point lay right of the blank width and the finger
			// moved less than 5px on each axis. A tap toggles the menu; any other release snaps to
			// the end chosen in onScrollChanged.
			boolean isCreateDocView = eventDown.getRawX() > blankViewWidth();
			isCreateDocView &= Math.abs(eventDown.getRawX() - ev.getRawX()) < 5;
			isCreateDocView &= Math.abs(eventDown.getRawY() - ev.getRawY()) < 5;
			if (isCreateDocView) {
				clickBackBtn();
				return handled;
			}
			menuSlide();
			return handled;
		}

		if (menuOut) {
			handled = super.onTouchEvent(ev);
		} else {
			// The offset follows the finger from the blank width. With a width of 240, a finger
			// moved 40px right scrolls to 200.
			int hsPostionX = blankViewWidth();
			hsPostionX -= (int) (ev.getRawX() - eventDown.getRawX());
			scrollView.smoothScrollTo(hsPostionX, 0);
			handled = true;
		}
		return handled;
	}

}
