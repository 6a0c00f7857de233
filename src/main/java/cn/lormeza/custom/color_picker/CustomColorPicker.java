/*
 * Shows a palette bitmap from resources, scaled to fit a dialog, and reports the color of the
 * pixel under the finger to an optional listener. init loads and resizes the bitmap once, and
 * onMeasure, onDraw and onTouchEvent all use that scaled bitmap, so the view's size, the drawn
 * image and the sampled pixels match. The listener can come from a constructor or from
 * setListener.
 */
package cn.lormeza.custom.color_picker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.lormeza.custom.R;
import cn.lormeza.sdk.util.ImageUtil;
import cn.lormeza.sdk.util.UnitUtil;

public class CustomColorPicker extends View {
    private Bitmap mBackBitmap;
    private OnColorChangedListener mListener;

    public CustomColorPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomColorPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(null);
    }

    /**
     * The attrs argument is not used; this passes only the context and listener on.
     */
    public CustomColorPicker(Context context, AttributeSet attrs, OnColorChangedListener listener) {
        this(context, listener);
    }

    public CustomColorPicker(Context context, OnColorChangedListener listener) {
        super(context);
        init(listener);
    }

    public CustomColorPicker(Context context) {
        super(context);
        init(null);
    }


    /**
     * Converts the screen width with UnitUtil.px2dip, takes 80 percent, caps it at 240 and
     * converts back with dip2px; for example 360 becomes 288, which is capped to 240 before the
     * conversion back.
     */
    private int calBitmapWidth() {
        int winWidth = getResources().getDisplayMetrics().widthPixels;
        int dialogWidth=(int)(UnitUtil.px2dip(getContext(),winWidth)*0.8);
        dialogWidth=Math.min(dialogWidth,240);
        return UnitUtil.dip2px(getContext(),dialogWidth);
    }

    private void init(OnColorChangedListener listener) {
        mBackBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.color_picker);
        int bitmapWidth=calBitmapWidth();
        // Height is the width divided by 2.5 and truncated, for example 720 px wide gives 288 px
        // tall.
        mBackBitmap=ImageUtil.resizeBitmap(mBackBitmap,bitmapWidth,(int)(bitmapWidth/2.5));
        mListener = listener;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setListener(OnColorChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint(Paint.DITHER_FLAG);
        canvas.drawBitmap(mBackBitmap, 0, 0, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs and takes the bitmap's size, so parent constraints cannot
        // stretch or shrink the palette.
        setMeasuredDimension(mBackBitmap.getWidth(),mBackBitmap.getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // The bounds check keeps getPixel inside the bitmap, which throws for coordinates
            // outside it; touches outside are consumed with no callback.
            if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < mBackBitmap.getWidth() && event.getY() < mBackBitmap.getHeight()) {
                int color = mBackBitmap.getPixel((int) event.getX(), (int) event.getY());
                if (mListener!=null){
                    mListener.colorChanged(color);
                }
            }
        }
        // Returning true for every action claims the gesture from ACTION_DOWN onward, which the
        // view needs to keep getting ACTION_MOVE events while dragging.
        return true;
    }

    public interface OnColorChangedListener{
        public void colorChanged(int color);
    }

}
