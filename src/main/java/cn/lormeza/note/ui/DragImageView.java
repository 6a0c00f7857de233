/*
 * An ImageView that the user drags with one finger, pinch-zooms with two fingers, and taps quickly
 * to close its hosting activity. onTouchEvent sets a mode and hands each event to a handler: a
 * touch down starts DRAG, a second pointer switches to ZOOM, and a move either repositions the
 * view with layout() clamped to the screen edges or resizes it around its centre with setFrame().
 * Zooming sets one flag per axis that records whether the frame covers the screen on that axis,
 * and dragging on an axis is honoured only while its flag is set. The screen size and the activity
 * must be supplied through the setters before touches arrive.
 */
package cn.lormeza.note.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * 缩放图片
 * 
 */
public class DragImageView extends ImageView {
	private enum MODE {
		NONE, DRAG, ZOOM
	}

	private int mStartX, mStartY; // 触摸点相对ImageView的坐标
	private float mBeforeLenght, mAfterLenght, mScale;
	private int mCurrentX, mCurrentY;

	private int mCurrentTop, mCurrentLeft, mCurrentBottom, mCurrentRight;

	/**
	 * -1 means not yet recorded; onLayout copies the first layout bounds once, and the scale
	 * animation uses them as its outer limit.
	 */
	private int mStartTop = -1, mStartRight = -1, mStartBottom = -1,
			mStartLeft = -1;

	private MODE mMode = MODE.NONE; // 当前触摸模式：无、拖动、缩放

	private int mScreenWidth; // 可见窗口宽度
	private int mScreenHeight; // 可见窗口高度

	/**
	 * Set in setImageBitmap: the maximum is four times the bitmap width, and the minimum is the
	 * bitmap width capped at the screen width. For example, a 2000 px bitmap on a 1080 px screen
	 * gives a maximum of 8000 and a minimum of 1080.
	 */
	private int mMaxWidth;
	private int mMinWidth;

	/**
	 * True while the zoomed frame spans the whole screen on that axis; onTouchMove lets the user
	 * drag only along axes whose flag is true.
	 */
	private boolean mIsControlVertical = false, mIsControlHorizontal = false;
	/**
	 * Set when a zoom-out step leaves neither axis covering the screen; doScaleAnim clears it.
	 */
	private boolean mIsScaleAnim = false;

	/**
	 * Down time and position are kept so that onTouchUp can tell a tap from a drag; the starting
	 * -100 values sit outside any real touch.
	 */
	private long mActionDownTime = 0;
	private float mActionDownX = -100, mActionDownY = -100;
	private Activity mActivity;

	public void setmActivity(Activity mActivity) {
		this.mActivity = mActivity;
	}

	public void setScreen_W(int screen_W) {
		this.mScreenWidth = screen_W;
	}

	public void setScreen_H(int screen_H) {
		this.mScreenHeight = screen_H;
	}

	public DragImageView(Context context) {
		super(context);
	}

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

		super.onLayout(changed, left, top, right, bottom);

		// 记录第一次布局的坐标
		if (mStartTop == -1) {
			mStartTop = top;
			mStartLeft = left;
			mStartBottom = bottom;
			mStartRight = right;
		}

	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		
		if (bm != null) {
			super.setImageBitmap(bm);

			int bitmapWidth = bm.getWidth();

			// 最大为400%
			mMaxWidth = bitmapWidth * 4;

			// 图片分辨率小于屏幕分辨率按照原图大小显示
			if (bitmapWidth > mScreenWidth) {
				mMinWidth = mScreenWidth;
			} else {
				mMinWidth = bitmapWidth;
			}
		} else {
			super.setImageBitmap(bm);
		}


	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	
	}

	@SuppressLint("InlinedApi")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ACTION_MASK strips the pointer-index bits, so secondary-finger events match the
		// POINTER_DOWN and POINTER_UP cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			// 记录ImageView当前的位置
			{
				updateActionDownData(event);
				onTouchDown(event);
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Zeroing the down time makes the elapsed time in onTouchUp huge, so a multi-finger
			// gesture never counts as a tap.
			mActionDownTime = 0;
			onPointerDown(event);
			break;
		case MotionEvent.ACTION_MOVE:
			onTouchMove(event);
			break;
		case MotionEvent.ACTION_UP:
			onTouchUp(event);
			mMode = MODE.NONE;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mMode = MODE.NONE;
			if (mIsScaleAnim) {
			}
			break;
		}
		// Consuming every event keeps the following move and up events coming to this view.
		return true;
	}

	/**
	 * A tap needs the finger to move at most 5 px on each axis and to lift within 100 ms of going
	 * down. For example, down at (200,300) at t=1000 and up at (203,302) at t=1080 finishes
	 * mActivity, so that field must already be set.
	 */
	private void onTouchUp(MotionEvent event) {
		if (event != null) {
			float offX = Math.abs(event.getX() - mActionDownX);
			if (offX > 5) {
				return;
			}
			float offY = Math.abs(event.getY() - mActionDownY);
			if (offY > 5) {
				return;
			}
			long currentTime = System.currentTimeMillis();
			if (currentTime - mActionDownTime <= 100) {
				mActivity.finish();
			}
		}
	}

	private void updateActionDownData(MotionEvent event) {
		mActionDownTime = System.currentTimeMillis();
		mActionDownX = event.getX();
		mActionDownY = event.getY();
	}

	/**
	 * mCurrentX and mCurrentY are screen coordinates. mStartX is the touch offset inside the view,
	 * and mStartY is the raw Y minus the view's top within its parent.
	 */
	void onTouchDown(MotionEvent event) {

		mMode = MODE.DRAG;

		mCurrentX = (int) event.getRawX();
		mCurrentY = (int) event.getRawY();

		// update the position
		mStartX = (int) event.getX();
		mStartY = mCurrentY - getTop();
	}

	/**
	 * 缩放处理
	 * 
	 * @param event
	 */
	@SuppressLint("NewApi")
	void onPointerDown(MotionEvent event) {
		// Only exactly two pointers start a zoom; a third finger leaves the mode as it was.
		if (event.getPointerCount() == 2) {
			mMode = MODE.ZOOM;
			mBeforeLenght = getDistance(event);
		}
	}

	void onTouchMove(MotionEvent event) {

		if (mMode == MODE.DRAG) {
			// 即将移动的距离 ＝ 手指移动到当前位置的距离 － 手指放到屏幕上时的坐标
			int currentLeft = mCurrentX - mStartX;
			int currentRight = mCurrentX + getWidth() - mStartX;
			int currentTop = mCurrentY - mStartY;
			int currentBottom = mCurrentY - mStartY + getHeight();
			
			// Climbs to the nearest ViewPager ancestor, or stops at the topmost parent when there
			// is none.
			ViewParent parent = getParent();
			while (!(parent instanceof ViewPager)) {
				if (parent.getParent() == null) {
					break;
				}
				parent = parent.getParent();
			}

			// ----------------处理水平方向-----------------------
			if (mIsControlHorizontal) {
				// While the image spans the screen, the pager is stopped from stealing the drag.
				// When an edge reaches the screen border, interception is allowed again, so the
				// same swipe can turn the page.
				parent.requestDisallowInterceptTouchEvent(true);
				// Clamps so the left edge stays at or left of 0 and the right edge stays at or
				// right of the screen width. For example, a 2000 px wide view on a 1080 px screen
				// keeps its left edge between -920 and 0.
				if (currentLeft >= 0) {
					currentLeft = 0;
					currentRight = getWidth();
					parent.requestDisallowInterceptTouchEvent(false);
				}

				if (currentRight <= mScreenWidth) {
					currentRight = mScreenWidth;
					currentLeft = mScreenWidth - getWidth();
					parent.requestDisallowInterceptTouchEvent(false);
				}
			} else {
				// On an axis that is not covering the screen, the view keeps its current edges.
				currentLeft = getLeft();
				currentRight = getRight();
				parent.requestDisallowInterceptTouchEvent(false);
			}

			// ----------------处理垂直方向-----------------------
			if (mIsControlVertical) {
				if (currentTop >= 0) {
					currentTop = 0;
					currentBottom = getHeight();
				}

				if (currentBottom <= mScreenHeight) {
					currentBottom = mScreenHeight;
					currentTop = mScreenHeight - getHeight();
				}
			} else {
				currentTop = getTop();
				currentBottom = getBottom();
			}

			// 繁琐的判断处理
			// ----------------在垂直或者水平添需要控制的情况下设置位置-----------------------
			if (mIsControlHorizontal || mIsControlVertical) {
				setPosition(currentLeft, currentTop, currentRight,
						currentBottom);
			}

			// Stored so that the next move measures its offset from this event.
			mCurrentX = (int) event.getRawX();
			mCurrentY = (int) event.getRawY();
		} else if (mMode == MODE.ZOOM) {
			mAfterLenght = getDistance(event);
			float gapLenght = mAfterLenght - mBeforeLenght;
			// Changes of 5 px or less are ignored. mBeforeLenght is updated only when a step is
			// applied, so small movements add up until they pass the threshold.
			if (Math.abs(gapLenght) > 5) {
				// For example, a finger distance that goes from 200 to 220 gives a scale of 1.1.
				mScale = mAfterLenght / mBeforeLenght;
				setScale(mScale);
				mBeforeLenght = mAfterLenght;
			}
		}
	}

	/**
	 * 计算两点之间距离
	 * 
	 * @param event
	 * @return
	 */
	@SuppressLint("NewApi")
	float getDistance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private void setPosition(int left, int top, int right, int bottom) {
		layout(left, top, right, bottom);
	}

	void setScale(float scale) {
		// Each edge moves by a quarter of the size change implied by the scale. For example, a
		// width of 1000 at scale 1.1 gives disX = 100 / 4 = 25, so the width grows by 50.
		int disX = (int) (getWidth() * Math.abs(1 - scale)) / 4;
		int disY = (int) (getHeight() * Math.abs(1 - scale)) / 4;

		// 放大
		if (scale > 1.0f && getWidth() <= mMaxWidth) {
			mCurrentLeft = getLeft() - disX;
			mCurrentTop = getTop() - disY;

			mCurrentRight = getRight() + disX;
			mCurrentBottom = getBottom() + disY;

			setFrame(mCurrentLeft, mCurrentTop, mCurrentRight, mCurrentBottom);

			// After growing, each control flag records whether the new frame covers the screen on
			// that axis.
			if (mCurrentTop <= 0 && mCurrentBottom >= mScreenHeight) {
				mIsControlVertical = true;
			} else {
				mIsControlVertical = false;
			}
			if (mCurrentLeft <= 0 && mCurrentRight >= mScreenWidth) {
				mIsControlHorizontal = true;
			} else {
				mIsControlHorizontal = false;
			}
		} else if (scale < 1.0f && getWidth() >= mMinWidth) {
			// 缩小
			mCurrentLeft = getLeft() + disX;
			mCurrentTop = getTop() + disY;

			mCurrentRight = getRight() - disX;
			mCurrentBottom = getBottom() - disY;

			// 垂直缩放，上边到0，超过零控制最终值为0
			if (mIsControlVertical && mCurrentTop > 0) {
				mCurrentTop = 0;
				mCurrentBottom = getBottom() - (disY * 2);
				if (mCurrentBottom < mScreenHeight) {
					mCurrentBottom = mScreenHeight;
					mIsControlVertical = false;
				}
			}

			// 垂直缩放，下边到达最边界，缩放最后值在屏幕以上，去掉控制
			if (mIsControlVertical && mCurrentBottom < mScreenHeight) {
				mCurrentBottom = mScreenHeight;
				mCurrentTop = getTop() + (disY * 2);
				if (mCurrentTop > 0) {
					mCurrentTop = 0;
					mIsControlVertical = false;
				}
			}

			// 水平缩放，左边边到0，超过零控制最终值为0
			if (mIsControlHorizontal && mCurrentLeft >= 0) {
				mCurrentLeft = 0;
				mCurrentRight = getRight() - (disX * 2);
				if (mCurrentRight <= mScreenWidth) {
					mCurrentRight = mScreenWidth;
					mIsControlHorizontal = false;
				}
			}
			// 水平缩放，右边到达最边界，缩放最后值在屏幕以上，去掉控制
			if (mIsControlHorizontal && mCurrentRight <= mScreenWidth) {
				mCurrentRight = mScreenWidth;
				mCurrentLeft = getLeft() + (disX * 2);
				if (mCurrentLeft >= 0) {
					mCurrentLeft = 0;
					mIsControlHorizontal = false;
				}
			}
			// Both branches set the same frame; only the second one marks that a scale animation
			// is pending.
			if (mIsControlHorizontal || mIsControlVertical) {
				setFrame(mCurrentLeft, mCurrentTop, mCurrentRight,
						mCurrentBottom);
			} else {
				setFrame(mCurrentLeft, mCurrentTop, mCurrentRight,
						mCurrentBottom);
				mIsScaleAnim = true;
			}

		}
	}

	/**
	 * Captures the current bounds for the task. mActivity must be set, because every frame is
	 * posted through runOnUiThread.
	 */
	public void doScaleAnim() {
		myAsyncTask = new MyAsyncTask(mScreenWidth, getWidth(), getHeight());

		myAsyncTask.setLTRB(getLeft(), getTop(), getRight(), getBottom());
		myAsyncTask.execute();
		mIsScaleAnim = false;
	}

	private MyAsyncTask myAsyncTask;

	/**
	 * 缩放动画
	 * 
	 */
	class MyAsyncTask extends AsyncTask<Void, Integer, Void> {
		// 宽高缩放比
		private float mScaleWH;
		// 水平方向每次缩放步长
		private float mStepHorizontal;
		// 垂直方向每次缩放步长
		private float mStepVertical;
		// 每次缩放的基础步长
		private float STEP = 8f;
		// 屏幕分辨率，当前图片宽度
		private int mScreenWidth, mCurrentWidth;

		/**
		 * Frame edges that are advanced in the background and clamped to the first-layout bounds.
		 */
		private int mLeft, mTop, mRight, mBottom;

		public void setLTRB(int left, int top, int right, int bottom) {
			mLeft = left;
			mTop = top;
			mRight = right;
			mBottom = bottom;
		}

		/**
		 * 
		 * @param screenW
		 *            屏幕宽度
		 * @param currentWidth
		 *            当前图片宽度
		 * @param currentHeight
		 *            当前图片高度
		 */
		public MyAsyncTask(int screenW, int currentWidth, int currentHeight) {
			mScreenWidth = screenW;
			mCurrentWidth = currentWidth;

			// The vertical step follows the height-to-width ratio, so the aspect ratio is kept.
			// For example, a 600x400 view gives a ratio of about 0.667, so the vertical step is
			// about 5.33 px per side per step.
			mScaleWH = (float) currentHeight / currentWidth;

			mStepHorizontal = STEP;
			mStepVertical = mScaleWH * STEP;
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			// Each pass adds 2*STEP = 16 px to the tracked width and sleeps 10 ms, until that
			// width exceeds the screen width. For example, 500 px on a 1080 px screen takes 37
			// passes (500 + 16*37 = 1092). The tracked width is counted apart from the clamping
			// below.
			while (mCurrentWidth <= mScreenWidth) {
				mLeft = (int) (mLeft - mStepHorizontal);
				mTop = (int) (mTop - mStepVertical);

				mRight = (int) (mRight + mStepHorizontal);
				mBottom = (int) (mBottom + mStepVertical);

				mCurrentWidth = (int) (mCurrentWidth + (2 * mStepHorizontal));

				// Clamping to the first-layout bounds keeps the view from growing past its
				// original frame.
				mLeft = Math.max(mLeft, mStartLeft);
				mTop = Math.max(mTop, mStartTop);
				mRight = Math.min(mRight, mStartRight);
				mBottom = Math.min(mBottom, mStartBottom);

				// Called directly on the worker thread rather than through publishProgress, which
				// is why the update itself hops to the UI thread.
				onProgressUpdate(mLeft, mTop, mRight, mBottom);

				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(final Integer... values) {
			super.onProgressUpdate(values);

			// setFrame changes the view, so the update is posted to the activity's UI thread.
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					setFrame(values[0], values[1], values[2], values[3]);
				}
			});
		}
	}

}
