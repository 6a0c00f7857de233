/*
 * Draws an oval inside the bounding box of its start and stop points. draw uses the pen from
 * Brush.getPen(), while reDraw uses whatever pen the caller passes.
 */
package cn.lormeza.note.fingerPaint;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class Oval extends Drawing {
    public Oval() {
        super();
        mRectF = new RectF();
    }

    @Override
    public void draw(Canvas canvas) {
        // The reused RectF is refilled from the current points before every draw.
        mRectF.left = mStartX;
        mRectF.right = mStopX;
        mRectF.top = mStartY;
        mRectF.bottom = mStopY;
        canvas.drawOval(mRectF, Brush.getPen());
    }

    private RectF mRectF = null;

    @Override
    public Drawing clone() {
        Oval shape = new Oval();
        shape.mStartX = this.mStartX;
        shape.mStartY = this.mStartY;
        shape.mStopX = this.mStopX;
        shape.mStopY = this.mStopY;
        shape.mRectF = this.mRectF;
        return shape;
    }

    @Override
    public void reDraw(Canvas canvas, Paint pen) {
        mRectF.left = mStartX;
        mRectF.right = mStopX;
        mRectF.top = mStartY;
        mRectF.bottom = mStopY;
        canvas.drawOval(mRectF, pen);
    }

}
