/*
 * Builds a freehand stroke as a smoothed Path. fingerDown restarts the path at the touch point,
 * fingerMove adds quadratic segments, and fingerUp ends the path before the base class finishes
 * the stroke. draw paints the path with the shared pen, and reDraw paints it with a paint the
 * caller gives.
 */
package cn.lormeza.note.fingerPaint;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Freehand stroke with the shared pen. It is shown live while the finger moves and drawn onto the
 * paper once, when the finger lifts.
 */
public class TrackLine extends Drawing {
	private static final float TOUCH_TOLERANCE = 4;
	private Path mPath = new Path();
	private float mX;
	private float mY;

	@Override
	public void fingerDown(float x, float y, Canvas canvas) {
		super.fingerDown(x, y, canvas);
		mPath.reset();
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
	}

	@Override
	public void fingerMove(float x, float y, Canvas canvas) {
		super.fingerMove(x, y, canvas);
		// A move of less than 4 px on both axes is skipped, so small jitter adds no segment.
		if (Math.abs(x - mX) >= TOUCH_TOLERANCE || Math.abs(y - mY) >= TOUCH_TOLERANCE) {
			// The curve bends at the last accepted point and ends at the midpoint to the new one.
			// For example, from (0,0) to (10,4) it ends at (5,2), so the joins stay smooth.
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;
		}
	}

	@Override
	public void fingerUp(float x, float y, Canvas canvas) {
		// The stroke ends at the last accepted point, not at the lift point, and reaches the
		// corner the last curve stopped short of.
		mPath.lineTo(mX, mY);
		super.fingerUp(x, y, canvas);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawPath(mPath, Brush.getPen());
	}

	@Override
	public Drawing clone() {
		TrackLine line = new TrackLine();
		line.mStartX = mStartX;
		line.mStartY = mStartY;
		line.mStopX = mStopX;
		line.mStopY = mStopY;
		// The path is copied, so a later reset of this stroke leaves the clone intact.
		line.mPath = new Path(mPath);
		return line;
	}

	@Override
	public void reDraw(Canvas canvas, Paint paint) {
		canvas.drawPath(mPath, paint);
	}
}
