package cn.lormeza.custom.clip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Avatar cropping: the image lies under a square frame (the view's width less a margin each side,
 * centred) with the outside dimmed. One finger moves the image, two fingers zoom it, and the image
 * always covers the frame. clip() returns the part inside the frame, at the image's own resolution
 * up to MAX_CLIP_SIDE pixels a side.
 */
public class ClipImageLayout extends FrameLayout {

	private static final int FRAME_MARGIN_DP = 20;
	private static final float MAX_ZOOM = 4f;
	private static final int MAX_CLIP_SIDE = 1024;

	private final ClipImageView mImageView;
	private final float mFrameMargin;

	public ClipImageLayout(Context context) {
		this(context, null);
	}

	public ClipImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFrameMargin = FRAME_MARGIN_DP * context.getResources().getDisplayMetrics().density;
		mImageView = new ClipImageView(context);
		addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(new FrameOverlay(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setImageBitmap(Bitmap bitmap) {
		mImageView.setBitmap(bitmap);
	}

	/**
	 * The square inside the frame as a new bitmap, or null without an image or before layout.
	 */
	public Bitmap clip() {
		Bitmap source = mImageView.mBitmap;
		RectF frame = getFrame();
		if (source == null || frame.isEmpty()) {
			return null;
		}
		float scale = mImageView.currentScale();
		int side = Math.max(1, Math.min(MAX_CLIP_SIDE, Math.round(frame.width() / scale)));
		Bitmap result = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.scale(side / frame.width(), side / frame.height());
		canvas.translate(-frame.left, -frame.top);
		canvas.drawBitmap(source, mImageView.mMatrix, new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}

	/** The square frame in this view's coordinates. */
	RectF getFrame() {
		float side = Math.min(getWidth(), getHeight()) - 2 * mFrameMargin;
		if (side <= 0) {
			return new RectF();
		}
		float left = (getWidth() - side) / 2f;
		float top = (getHeight() - side) / 2f;
		return new RectF(left, top, left + side, top + side);
	}

	/** Draws the bitmap through a matrix that the gestures change. */
	private class ClipImageView extends View {
		Bitmap mBitmap;
		final Matrix mMatrix = new Matrix();
		private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		private final ScaleGestureDetector mScaleDetector;
		private float mLastX, mLastY;
		private int mLastPointerCount;
		private boolean mFitted;

		ClipImageView(Context context) {
			super(context);
			mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					float factor = detector.getScaleFactor();
					float scale = currentScale();
					float min = minScale();
					if (scale * factor > min * MAX_ZOOM) {
						factor = min * MAX_ZOOM / scale;
					}
					mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
					keepFrameCovered();
					invalidate();
					return true;
				}
			});
		}

		void setBitmap(Bitmap bitmap) {
			mBitmap = bitmap;
			mFitted = false;
			fitIfReady();
			invalidate();
		}

		float currentScale() {
			float[] values = new float[9];
			mMatrix.getValues(values);
			return values[Matrix.MSCALE_X];
		}

		/** The smallest scale at which the image still covers the frame. */
		private float minScale() {
			RectF frame = getFrame();
			return Math.max(frame.width() / mBitmap.getWidth(), frame.height() / mBitmap.getHeight());
		}

		/** Starts with the image just covering the frame, centred on it. */
		private void fitIfReady() {
			RectF frame = getFrame();
			if (mFitted || mBitmap == null || frame.isEmpty()) {
				return;
			}
			float scale = minScale();
			mMatrix.reset();
			mMatrix.postScale(scale, scale);
			mMatrix.postTranslate(frame.centerX() - mBitmap.getWidth() * scale / 2f,
					frame.centerY() - mBitmap.getHeight() * scale / 2f);
			mFitted = true;
		}

		/** Scales up and shifts the image so that no part of the frame is left uncovered. */
		private void keepFrameCovered() {
			RectF frame = getFrame();
			float min = minScale();
			float scale = currentScale();
			if (scale < min) {
				mMatrix.postScale(min / scale, min / scale, frame.centerX(), frame.centerY());
			}
			RectF image = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			mMatrix.mapRect(image);
			float dx = 0, dy = 0;
			if (image.left > frame.left) {
				dx = frame.left - image.left;
			} else if (image.right < frame.right) {
				dx = frame.right - image.right;
			}
			if (image.top > frame.top) {
				dy = frame.top - image.top;
			} else if (image.bottom < frame.bottom) {
				dy = frame.bottom - image.bottom;
			}
			mMatrix.postTranslate(dx, dy);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			mFitted = false;
			fitIfReady();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (mBitmap == null || !mFitted) {
				return false;
			}
			mScaleDetector.onTouchEvent(event);
			// The move follows the centre of all fingers; it restarts whenever a finger comes or goes.
			int count = event.getPointerCount();
			float x = 0, y = 0;
			for (int i = 0; i < count; i++) {
				x += event.getX(i);
				y += event.getY(i);
			}
			x /= count;
			y /= count;
			int action = event.getActionMasked();
			if (count != mLastPointerCount || action == MotionEvent.ACTION_DOWN) {
				mLastX = x;
				mLastY = y;
				mLastPointerCount = count;
			}
			if (action == MotionEvent.ACTION_MOVE) {
				mMatrix.postTranslate(x - mLastX, y - mLastY);
				keepFrameCovered();
				mLastX = x;
				mLastY = y;
				invalidate();
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				mLastPointerCount = 0;
			} else if (action == MotionEvent.ACTION_POINTER_UP) {
				// The lifted finger still counts in this event; the next move starts afresh.
				mLastPointerCount = -1;
			}
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (mBitmap != null) {
				canvas.drawBitmap(mBitmap, mMatrix, mPaint);
			}
		}
	}

	/** Dims everything outside the frame and outlines the frame. */
	private class FrameOverlay extends View {
		private final Paint mDimPaint = new Paint();
		private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Path mPath = new Path();

		FrameOverlay(Context context) {
			super(context);
			mDimPaint.setColor(0xAA000000);
			mBorderPaint.setColor(0xFFFFFFFF);
			mBorderPaint.setStyle(Paint.Style.STROKE);
			mBorderPaint.setStrokeWidth(Math.max(1f, context.getResources().getDisplayMetrics().density));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			RectF frame = getFrame();
			if (frame.isEmpty()) {
				return;
			}
			mPath.reset();
			mPath.setFillType(Path.FillType.EVEN_ODD);
			mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
			mPath.addRect(frame, Path.Direction.CW);
			canvas.drawPath(mPath, mDimPaint);
			canvas.drawRect(frame, mBorderPaint);
		}
	}
}
