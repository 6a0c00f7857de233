/*
 * Draws a straight line from the start point to the stop point, using the Brush pen in draw or a
 * caller-supplied pen in reDraw. clone builds a new instance and copies the four coordinates
 * instead of calling Object.clone.
 */
package cn.lormeza.note.fingerPaint;

import android.graphics.Canvas;
import android.graphics.Paint;

public class StraightLine extends Drawing implements Cloneable {
    @Override
    public void draw(Canvas canvas) {
        canvas.drawLine(mStartX, mStartY, mStopX, mStopY, Brush.getPen());
    }

    @Override
    public Drawing clone() {
        StraightLine shape = new StraightLine();
        shape.mStartX = this.mStartX;
        shape.mStartY = this.mStartY;
        shape.mStopX = this.mStopX;
        shape.mStopY = this.mStopY;
        return shape;
    }

    @Override
    public void reDraw(Canvas canvas, Paint pen) {
        canvas.drawLine(mStartX, mStartY, mStopX, mStopY, pen);
    }
}
