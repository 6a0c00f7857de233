package cn.lormeza.custom.progressbar.smooth;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

/**
 * A thin horizontal indeterminate bar: coloured sections separated by gaps run from left to right,
 * their positions shaped by the interpolator, and the colours take turns with each pass. The
 * setters tune the drawable that the bar uses as its indeterminate drawable.
 */
public class SmoothProgressBar extends ProgressBar {

	private final SmoothProgressDrawable mDrawable;

	public SmoothProgressBar(Context context) {
		this(context, null);
	}

	public SmoothProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}

	public SmoothProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mDrawable = new SmoothProgressDrawable(context.getResources().getDisplayMetrics().density);
		setIndeterminateDrawable(mDrawable);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Still counted as shown while detaching, so any progressive stop is cut short here.
		mDrawable.finishStop();
	}

	protected void setSmoothProgressDrawableColors(int[] colors) {
		if (colors != null && colors.length > 0) {
			mDrawable.mColors = colors.clone();
			mDrawable.invalidateSelf();
		}
	}

	protected void setSmoothProgressDrawableInterpolator(Interpolator interpolator) {
		if (interpolator != null) {
			mDrawable.mInterpolator = interpolator;
		}
	}

	/** Pace of the sections: at 1 a section crosses the full width in two seconds. */
	protected void setSmoothProgressDrawableSpeed(float speed) {
		mDrawable.mSpeed = Math.max(0f, speed);
	}

	/** How fast the sections first fill the bar after it starts, in bar widths per second. */
	protected void setSmoothProgressDrawableProgressiveStartSpeed(float speed) {
		mDrawable.mStartSpeed = Math.max(0f, speed);
	}

	/** How fast the sections leave the bar when it stops while still shown, in widths per second. */
	protected void setSmoothProgressDrawableProgressiveStopSpeed(float speed) {
		mDrawable.mStopSpeed = Math.max(0f, speed);
	}

	protected void setSmoothProgressDrawableSectionsCount(int count) {
		mDrawable.mSectionsCount = Math.max(1, count);
		mDrawable.invalidateSelf();
	}

	/** Gap in pixels after each section. */
	protected void setSmoothProgressDrawableSeparatorLength(int length) {
		mDrawable.mSeparatorLength = Math.max(0, length);
		mDrawable.invalidateSelf();
	}

	/** Thickness of the line in pixels; it is also the drawable's intrinsic height. */
	protected void setSmoothProgressDrawableStrokeWidth(float width) {
		mDrawable.mPaint.setStrokeWidth(Math.max(1f, width));
		requestLayout();
		mDrawable.invalidateSelf();
	}

	private static class SmoothProgressDrawable extends Drawable implements Animatable, ValueAnimator.AnimatorUpdateListener {

		final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		int[] mColors = {0xFF33B5E5};
		Interpolator mInterpolator = new AccelerateInterpolator();
		float mSpeed = 1f;
		float mStartSpeed = 1f;
		float mStopSpeed = 1f;
		int mSectionsCount = 4;
		int mSeparatorLength;

		private int mAlpha = 255;
		private ValueAnimator mAnimator;
		private boolean mRunning;
		private boolean mStopping;
		private long mLastFrame;
		/** Position of the pass, 0..1. */
		private float mPhase;
		private int mColorOffset;
		/** Right edge of what may show, 0..1: grows on start. */
		private float mShowEnd = 1f;
		/** Left edge of what may show, 0..1: grows on a shown stop. */
		private float mShowStart;

		SmoothProgressDrawable(float density) {
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(Math.max(1f, 4 * density));
			mSeparatorLength = Math.round(4 * density);
		}

		@Override
		public void draw(Canvas canvas) {
			Rect b = getBounds();
			float width = b.width();
			if (width <= 0) {
				return;
			}
			float y = b.centerY();
			float step = 1f / mSectionsCount;
			float minX = b.left + width * mShowStart;
			float maxX = b.left + width * mShowEnd;
			for (int i = 0; i <= mSectionsCount; i++) {
				// Each section runs from one position to the next; the interpolator stretches the
				// sections as they move right.
				float t0 = mPhase + (i - 1) * step;
				float t1 = t0 + step;
				float x0 = b.left + width * mInterpolator.getInterpolation(clamp(t0));
				float x1 = b.left + width * mInterpolator.getInterpolation(clamp(t1)) - mSeparatorLength;
				x0 = Math.max(x0, minX);
				x1 = Math.min(x1, maxX);
				if (x1 <= x0) {
					continue;
				}
				int colorIndex = (mColorOffset - i) % mColors.length;
				if (colorIndex < 0) {
					colorIndex += mColors.length;
				}
				int color = mColors[colorIndex];
				mPaint.setColor(color);
				mPaint.setAlpha(Color.alpha(color) * mAlpha / 255);
				canvas.drawLine(x0, y, x1, y, mPaint);
			}
		}

		private static float clamp(float t) {
			return t < 0f ? 0f : (t > 1f ? 1f : t);
		}

		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			long now = SystemClock.uptimeMillis();
			float seconds = (now - mLastFrame) / 1000f;
			mLastFrame = now;
			mPhase += mSpeed * seconds / 2f;
			float step = 1f / mSectionsCount;
			while (mPhase >= step) {
				mPhase -= step;
				mColorOffset++;
			}
			if (mShowEnd < 1f) {
				mShowEnd = Math.min(1f, mShowEnd + mStartSpeed * seconds);
			}
			if (mStopping) {
				mShowStart = Math.min(1f, mShowStart + mStopSpeed * seconds);
				if (mShowStart >= 1f || !isCallbackShown()) {
					finishStop();
					return;
				}
			}
			invalidateSelf();
		}

		@Override
		public void start() {
			mStopping = false;
			mShowStart = 0f;
			mShowEnd = mStartSpeed > 0f ? 0f : 1f;
			mLastFrame = SystemClock.uptimeMillis();
			if (!mRunning) {
				mRunning = true;
				// The animator only paces the frames; each frame moves by the time since the last.
				mAnimator = ValueAnimator.ofFloat(0f, 1f);
				mAnimator.setDuration(1000);
				mAnimator.setRepeatCount(ValueAnimator.INFINITE);
				mAnimator.setInterpolator(new LinearInterpolator());
				mAnimator.addUpdateListener(this);
				mAnimator.start();
			}
			invalidateSelf();
		}

		@Override
		public void stop() {
			if (!mRunning) {
				return;
			}
			if (isCallbackShown() && mStopSpeed > 0f) {
				mStopping = true;
			} else {
				finishStop();
			}
		}

		/** Whether the view drawing this is on screen, so that a progressive stop can be seen. */
		private boolean isCallbackShown() {
			Callback callback = getCallback();
			if (!(callback instanceof View)) {
				return false;
			}
			View view = (View) callback;
			return view.isAttachedToWindow() && view.getWindowVisibility() == View.VISIBLE && view.isShown();
		}

		void finishStop() {
			mRunning = false;
			mStopping = false;
			if (mAnimator != null) {
				mAnimator.removeAllUpdateListeners();
				mAnimator.cancel();
				mAnimator = null;
			}
			invalidateSelf();
		}

		@Override
		public boolean isRunning() {
			return mRunning;
		}

		@Override
		public int getIntrinsicHeight() {
			return (int) Math.ceil(mPaint.getStrokeWidth());
		}

		@Override
		public void setAlpha(int alpha) {
			mAlpha = alpha;
			invalidateSelf();
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			mPaint.setColorFilter(cf);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
