/*
 * Draws a rectangle between its start and stop points, using the Brush pen in draw or a
 * caller-supplied pen in reDraw. clone copies only the four coordinates.
 */
package cn.lormeza.note.fingerPaint;

import android.graphics.Canvas;
import android.graphics.Paint;

public class Rect extends Drawing {
    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(mStartX, mStartY, mStopX, mStopY, Brush.getPen());
    }

    @Override
    public Drawing clone() {
        Rect shape = new Rect();
        shape.mStartX = this.mStartX;
        shape.mStartY = this.mStartY;
        shape.mStopX = this.mStopX;
        shape.mStopY = this.mStopY;
        return shape;
    }

    @Override
    public void reDraw(Canvas canvas, Paint pen) {
        canvas.drawRect(mStartX, mStartY, mStopX, mStopY, pen);
    }
}
