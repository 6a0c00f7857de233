/*
 * Shows a small preview that draws a sample stroke or shape with the current colour, alpha and
 * line width. Its size is fixed in dip from the screen width. Each setter changes the shared Paint
 * or the chosen DrawShape and then invalidates, so onDraw repaints the sample.
 */
package cn.lormeza.note.fingerPaint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;

import cn.lormeza.sdk.util.UnitUtil;

public class PaintStyleView extends View {

    /**
     * mIsEraser must be set before init, because init reads it to turn antialiasing off.
     */
    public PaintStyleView(Context context, boolean isEraser) {
        super(context);
        mIsEraser = isEraser;
        init();
    }

    public PaintStyleView(Context context) {
        super(context);
        init();
    }

    private boolean mIsEraser = false;

    private void init() {
        Context context = getContext();
        // The width is two thirds of the px2dip screen width, capped at 180, and the height is a
        // third of the width. A result of 360 gives 240, which is capped to 180, with a height of
        // 60.
        int width = (int) (UnitUtil.px2dip(context, context.getResources().getDisplayMetrics().widthPixels) / 3.0 * 2.0);
        mWidth = Math.min(width, 180);
        mHeight = mWidth / 3;

        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        if (mIsEraser) {
            mPaint.setAntiAlias(false);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // Centre gravity is applied through TableLayout layout params.
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        setLayoutParams(params);
    }

    private Paint mPaint;
    private int mWidth;
    private int mHeight;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The measure specs are ignored; the view always takes its fixed dip size.
        setMeasuredDimension(UnitUtil.dip2px(getContext(), mWidth), UnitUtil.dip2px(getContext(), mHeight));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = UnitUtil.dip2px(getContext(), mWidth);
        int h = UnitUtil.dip2px(getContext(), mHeight);
        // The drawing area is 8 dip smaller on each axis and is centred by translating half the
        // difference. The 20 offsets below are raw pixels, not dip.
        int iw = UnitUtil.dip2px(getContext(), mWidth - 8);
        int ih = UnitUtil.dip2px(getContext(), mHeight - 8);
        int offsetX = (w - iw) / 2;
        int offsetY = (h - ih) / 2;
        canvas.translate(offsetX, offsetY);
        switch (mShape) {
            case ShapePath:
                mPaint.setStyle(Paint.Style.STROKE);

                Path path = new Path();
                path.reset();
                // The S-shaped sample is one quadratic curve bending up to the centre and a second
                // bending down to the right end.
                path.moveTo(20, ih / 2f);
                path.quadTo(iw / 4f, 0, iw / 2f, ih / 2f);
                path.quadTo(iw / 4f * 3f, ih, iw - 20, ih / 2f);
                canvas.drawPath(path, mPaint);
                break;
            case ShapeRect:
                mPaint.setStyle(Paint.Style.STROKE);
                RectF rect = new RectF(20, 20, iw-20, ih-20);
                canvas.drawRect(rect, mPaint);
                break;
            case ShapeRectFill:
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawRect(20, 20, iw-20, ih-20, mPaint);
                break;
            case ShapeLine:
                // No style is set here, because lines are always stroked and the style left by the
                // last shape has no effect.
                canvas.drawLine(20, ih / 2f, iw-20, ih / 2f, mPaint);
                break;
            case ShapeOval:
                mPaint.setStyle(Paint.Style.STROKE);
                RectF oval = new RectF(20, 20, iw-20, ih-20);
                canvas.drawOval(oval, mPaint);
                break;
            case ShapeOvalFill:
                mPaint.setStyle(Paint.Style.FILL);
                RectF ovalFill = new RectF(20, 20, iw-20, ih-20);
                canvas.drawOval(ovalFill, mPaint);
                break;
        }
    }

    public void setColor(int color) {
        // Setting the colour also replaces the alpha with the colour's own alpha, so setAlpha must
        // come after it to take effect.
        mPaint.setColor(color);
        this.invalidate();
    }

    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        this.invalidate();
    }

    public void setLineWidth(float width) {
        mPaint.setStrokeWidth(width);
        this.invalidate();
    }

    private DrawShape mShape = DrawShape.ShapePath;

    public void setShape(DrawShape shape) {
        mShape = shape;
        this.invalidate();
    }

    public enum DrawShape {
        ShapePath,
        ShapeLine,
        ShapeOval,
        ShapeOvalFill,
        ShapeRect,
        ShapeRectFill
    }
}
