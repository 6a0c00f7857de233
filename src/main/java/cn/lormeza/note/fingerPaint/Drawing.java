package cn.lormeza.note.fingerPaint;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Base shape driven by touch. Start and stop points are recorded, and the shape is drawn once onto
 * the paper when the finger lifts.
 */
public abstract class Drawing {

	/**
	 * 起始点X坐标
	 */
	public float mStartX;
	/**
	 * 起始点Y坐标
	 */
	public float mStartY;
	/**
	 * 终点X坐标
	 */
	public float mStopX;
	/**
	 * 终点Y坐标
	 */
	public float mStopY;

	/**
	 * Copies only the four coordinates.
	 */
	public Drawing(Drawing other) {
		mStartX = other.mStartX;
		mStartY = other.mStartY;
		mStopX = other.mStopX;
		mStopY = other.mStopY;
	}

	public Drawing() {
	}

	public void reset() {
		mStartX = 0;
		mStartY = 0;
		mStopX = 0;
		mStopY = 0;
	}

	/**
	 * 手指按下
	 * 
	 * @param x
	 * @param y
	 * @param canvas
	 */
	public void fingerDown(float x, float y, Canvas canvas) {
		// Clears the stop point from the previous gesture before recording the new start.
		reset();
		mStartX = x;
		mStartY = y;
	}

	/**
	 * 手指移动
	 * 
	 * @param x
	 * @param y
	 * @param canvas
	 */
	public void fingerMove(float x, float y, Canvas canvas) {
		mStopX = x;
		mStopY = y;

	}

	/**
	 * 手指抬起
	 * 
	 * @param x
	 * @param y
	 * @param canvas
	 */
	public void fingerUp(float x, float y, Canvas canvas) {
		mStopX = x;
		mStopY = y;

		// The shape is committed to the canvas only on lift. Move only updates the stop point.
		draw(canvas);
	}

	/**
	 * 绘制图形
	 * 
	 * @param canvas
	 */
	public abstract void draw(Canvas canvas);

	/**
	 * 克隆图形
	 * 
	 * @return
	 */
	public abstract Drawing clone();

	/**
	 * 在画布重绘图形
	 * 
	 * @param canvas
	 * @param paint
	 */
	public abstract void reDraw(Canvas canvas, Paint paint);
}
