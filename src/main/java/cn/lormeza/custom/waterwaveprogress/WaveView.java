package cn.lormeza.custom.waterwaveprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The home screen's header background while a sync runs: two light waves roll across the view and
 * their water level rises with the progress (0..100, full height at 100). Between
 * startUpdateProgress and stopUpdateProgress the waves move; stopped, the view draws nothing.
 */
public class WaveView extends View {

	private static final long FRAME_MS = 16;
	private static final int MAX_PROGRESS = 100;

	private final Paint mFrontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();
	private final float mAmplitude;
	private boolean mRunning;
	private int mProgress;
	/** The level drawn, easing towards mProgress, 0..100. */
	private float mShownLevel;
	/** Horizontal shift of the waves in radians. */
	private float mPhase;

	private final Runnable mFrame = new Runnable() {
		@Override
		public void run() {
			if (!mRunning) {
				return;
			}
			mPhase += 0.12f;
			if (mPhase > 2 * Math.PI) {
				mPhase -= 2 * Math.PI;
			}
			mShownLevel += (mProgress - mShownLevel) * 0.1f;
			invalidate();
			postDelayed(this, FRAME_MS);
		}
	};

	public WaveView(Context context) {
		this(context, null);
	}

	public WaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mAmplitude = 6 * context.getResources().getDisplayMetrics().density;
		mFrontPaint.setStyle(Paint.Style.FILL);
		mFrontPaint.setColor(0x50FFFFFF);
		mBackPaint.setStyle(Paint.Style.FILL);
		mBackPaint.setColor(0x28FFFFFF);
	}

	/** Sets the water level, 0..100; values outside are clamped. */
	public void setProgress(int progress) {
		mProgress = Math.max(0, Math.min(MAX_PROGRESS, progress));
	}

	/** Starts the waves from an empty level. */
	public void startUpdateProgress() {
		removeCallbacks(mFrame);
		mRunning = true;
		mProgress = 0;
		mShownLevel = 0;
		post(mFrame);
	}

	/** Stops the waves and clears them. */
	public void stopUpdateProgress() {
		mRunning = false;
		removeCallbacks(mFrame);
		invalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mRunning) {
			removeCallbacks(mFrame);
			post(mFrame);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mFrame);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!mRunning || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		float level = getHeight() * (1f - mShownLevel / MAX_PROGRESS);
		drawWave(canvas, level, mPhase + (float) Math.PI / 2, mBackPaint);
		drawWave(canvas, level, mPhase, mFrontPaint);
	}

	/** Fills under a sine wave, one and a half wavelengths across the view, centred on the level. */
	private void drawWave(Canvas canvas, float level, float phase, Paint paint) {
		int width = getWidth();
		int height = getHeight();
		mPath.reset();
		mPath.moveTo(0, height);
		int step = Math.max(1, width / 90);
		for (int x = 0; x <= width + step; x += step) {
			double angle = 3 * Math.PI * x / width + phase;
			mPath.lineTo(x, level + (float) (mAmplitude * Math.sin(angle)));
		}
		mPath.lineTo(width, height);
		mPath.close();
		canvas.drawPath(mPath, paint);
	}
}
