/*
 * Records a finger stroke as a smoothed path and strokes it with its own white, round-capped
 * paint. setMode picks DST_OUT, which removes the destination's pixels under the stroke, or
 * SRC_OVER, which paints white over them. The drawing view clones the eraser after each stroke so
 * it can replay the stroke for undo.
 */
package cn.lormeza.note.fingerPaint;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;

public class Eraser extends Drawing {
	/**
	 * 容差
	 */
	private static final float TOUCH_TOLERANCE = 4;
	private Paint mPaint;
	private Path mPath = null;

	/**
	 * Static, so a width set on any eraser also becomes the starting width of erasers created
	 * afterwards, and it is the value getEraserBrushWidth reports.
	 */
	private static int mLineWidth = 10;

	/**
	 * Last point accepted into the path; small moves leave it unchanged.
	 */
	private float mX;
	private float mY;

	public Eraser() {
		mPath = new Path();
		initBrush(true);
	}

	public Eraser(boolean useXfermode) {
		mPath = new Path();

		initBrush(useXfermode);
	}

	private void initBrush(boolean useXfermode) {
		mPaint = new Paint();
		mPaint.setStrokeWidth(mLineWidth);
		mPaint.setColor(0xFFFFFFFF);
		mPaint.setAntiAlias(false);
		mPaint.setDither(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);

	}

	public void setMode(boolean useXfermode) {
		Xfermode mode;
		if (useXfermode) {
			mode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
		} else {
			mode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
		}
		mPaint.setXfermode(mode);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawPath(mPath, mPaint);
	}

	@Override
	public void fingerDown(float x, float y, Canvas canvas) {
		mPath.reset();
		mPath.moveTo(x, y);
		mX = x;
		mY = y;

	}

	@Override
	public void fingerMove(float x, float y, Canvas canvas) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);

		// Moves under 4 pixels on both axes are skipped. Example: last point (10,10), touch at
		// (16,12): dx is 6, so a curve is added with control point (10,10) ending at the midpoint
		// (13,11).
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;
		}
		draw(canvas);
	}

	@Override
	public void fingerUp(float x, float y, Canvas canvas) {
		// Ends at the last accepted point, not at the lift position.
		mPath.lineTo(mX, mY);
		draw(canvas);
	}

	/**
	 * 获取擦除的path
	 * 
	 * @return
	 */
	public Path getPath() {
		return mPath;
	}

	@Override
	public Drawing clone() {
		// The copy gets the path, stroke width and blend mode. Its brush is otherwise built fresh.
		Eraser line = new Eraser(false);
		line.mPaint.setStrokeWidth(mPaint.getStrokeWidth());
		line.mPaint.setXfermode(mPaint.getXfermode());
		line.mStartX = mStartX;
		line.mStartY = mStartY;
		line.mStopX = mStopX;
		line.mStopY = mStopY;
		line.mPath = new Path(mPath);

		return line;
	}

	public void setLineWidth(int width) {
		mPaint.setStrokeWidth(width);
		mLineWidth = width;
	}

	/**
	 * Replays with the eraser's own paint; the paint argument is not used.
	 */
	@Override
	public void reDraw(Canvas canvas, Paint paint) {
		canvas.drawPath(mPath, mPaint);
	}

	public Paint getBrush() {
		return mPaint;
	}

	public static float getEraserBrushWidth() {
		return mLineWidth;
	}
}
