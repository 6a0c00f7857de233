/*
 * Keeps one state derived from the last progress and draws from it. setProgress maps the number to
 * a state, updates clickability, restores the idle text when returning to idle, and starts or
 * cancels the check-mark animator. That animator raises mMarkFraction from 0 to 1 and calls the
 * complete listener when it ends. onDraw reads mState, mProgress and mMarkFraction to choose
 * between the plain button, a ring, or a filled circle with a check or a cross.
 */
package cn.lormeza.custom.progressbar.circular;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button whose progress picks what it shows: 0 is idle (the idle text), 1..99 is a ring filled
 * to that percent, 100 is complete (a check mark drawn in, then the complete listener runs) and
 * -1 is error (a cross). Only the idle state takes clicks.
 */
public class CircularProgressButton extends Button {

	/**
	 * Internal states; they are always derived from the progress passed to setProgress and never
	 * set from outside.
	 */
	private static final int STATE_IDLE = 0;
	private static final int STATE_PROGRESS = 1;
	private static final int STATE_COMPLETE = 2;
	private static final int STATE_ERROR = 3;

	private static final int COLOR_PROGRESS = 0xFF2196F3;
	private static final int COLOR_COMPLETE = 0xFF43A047;
	private static final int COLOR_ERROR = 0xFFE53935;
	private static final int COLOR_MARK = 0xFFFFFFFF;

	private CharSequence mIdleText;
	private int mState = STATE_IDLE;
	private int mProgress;
	/** How much of the check mark is drawn, 0..1. */
	private float mMarkFraction = 1f;
	private ValueAnimator mCompleteAnimator;
	private OnAnimationEndListener mCompleteListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private final Path mPath = new Path();

	public CircularProgressButton(Context context) {
		this(context, null);
	}

	public CircularProgressButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}

	public CircularProgressButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The text given in the layout becomes the idle text, so going back to 0 shows it again.
		mIdleText = getText();
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	/** The text shown whenever the button goes back to progress 0. */
	public void setIdleText(CharSequence text) {
		mIdleText = text;
	}

	/** Runs once each time the button reaches 100 and its check mark has been drawn. */
	public void completeStateListener(OnAnimationEndListener listener) {
		mCompleteListener = listener;
	}

	public int getProgress() {
		return mProgress;
	}

	/**
	 * The checks run in this order, so 0 is idle, anything from 100 up is complete, any negative
	 * is error and 1..99 is progress; for example 150 gives complete and -5 gives error.
	 */
	public void setProgress(int progress) {
		mProgress = progress;
		int state;
		if (progress == 0) {
			state = STATE_IDLE;
		} else if (progress >= 100) {
			state = STATE_COMPLETE;
		} else if (progress < 0) {
			state = STATE_ERROR;
		} else {
			state = STATE_PROGRESS;
		}
		int oldState = mState;
		mState = state;
		setClickable(state == STATE_IDLE);
		// The text is restored only on a transition into idle, so repeated calls with 0 do not
		// overwrite text set since.
		if (state == STATE_IDLE && oldState != STATE_IDLE) {
			setText(mIdleText);
		}
		// Sending 100 again while complete neither restarts the mark nor reruns the listener.
		// Leaving complete removes the listeners before cancelling, because cancel also ends the
		// animator and would otherwise run the complete listener.
		if (state == STATE_COMPLETE && oldState != STATE_COMPLETE) {
			startCompleteAnimation();
		} else if (state != STATE_COMPLETE && mCompleteAnimator != null) {
			mCompleteAnimator.removeAllListeners();
			mCompleteAnimator.cancel();
			mCompleteAnimator = null;
		}
		invalidate();
	}

	private void startCompleteAnimation() {
		mMarkFraction = 0f;
		mCompleteAnimator = ValueAnimator.ofFloat(0f, 1f);
		mCompleteAnimator.setDuration(400);
		mCompleteAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mMarkFraction = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		mCompleteAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Clearing the field means a later setProgress finds no animator to cancel once
				// the mark is finished.
				mCompleteAnimator = null;
				if (mCompleteListener != null) {
					mCompleteListener.onAnimationEnd();
				}
			}
		});
		mCompleteAnimator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mState == STATE_IDLE) {
			super.onDraw(canvas);
			return;
		}
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// Half the smaller side less the top padding, and never below 1; a 120x80 button with 8 px
		// padding gives radius 32 and a stroke of about 5.3.
		float radius = Math.max(1f, Math.min(getWidth(), getHeight()) / 2f - getPaddingTop());
		float stroke = Math.max(2f, radius / 6f);
		mPaint.setStrokeWidth(stroke);
		if (mState == STATE_PROGRESS) {
			// The ring is inset by one stroke width, so the stroke stays inside the circle of that
			// radius.
			mRect.set(cx - radius + stroke, cy - radius + stroke, cx + radius - stroke, cy + radius - stroke);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(COLOR_PROGRESS);
			// The arc starts at the top (-90 degrees) and sweeps clockwise; a progress of 25
			// sweeps 90 degrees.
			canvas.drawArc(mRect, -90f, 360f * mProgress / 100f, false, mPaint);
			return;
		}
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mState == STATE_COMPLETE ? COLOR_COMPLETE : COLOR_ERROR);
		canvas.drawCircle(cx, cy, radius, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(COLOR_MARK);
		float r = radius / 2f;
		mPath.reset();
		if (mState == STATE_COMPLETE) {
			// Short stroke down to the corner, then the long stroke up; both grow with the fraction.
			float f = mMarkFraction;
			float x0 = cx - r, y0 = cy;
			float x1 = cx - r / 3f, y1 = cy + r * 2f / 3f;
			float x2 = cx + r, y2 = cy - r * 2f / 3f;
			mPath.moveTo(x0, y0);
			// The first 40% of the fraction draws the short stroke and the remaining 60% the long
			// one; at f = 0.7, t = 0.5, so the long stroke is half drawn.
			if (f <= 0.4f) {
				float t = f / 0.4f;
				mPath.lineTo(x0 + (x1 - x0) * t, y0 + (y1 - y0) * t);
			} else {
				float t = (f - 0.4f) / 0.6f;
				mPath.lineTo(x1, y1);
				mPath.lineTo(x1 + (x2 - x1) * t, y1 + (y2 - y1) * t);
			}
		} else {
			// The cross is the two diagonals of a square reaching half the radius from the centre.
			mPath.moveTo(cx - r, cy - r);
			mPath.lineTo(cx + r, cy + r);
			mPath.moveTo(cx + r, cy - r);
			mPath.lineTo(cx - r, cy + r);
		}
		canvas.drawPath(mPath, mPaint);
	}
}
