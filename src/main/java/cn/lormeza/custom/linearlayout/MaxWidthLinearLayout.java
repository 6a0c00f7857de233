/*
 * A LinearLayout that caps its measured width at a limit read from the max_width attribute and
 * measures normally when no limit is set.
 */
package cn.lormeza.custom.linearlayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cn.lormeza.custom.R;

public class MaxWidthLinearLayout extends LinearLayout {
    /**
     * -1 means no limit; the one-argument constructor leaves it there, and the attribute read also
     * defaults to -1.
     */
    private int mMaxWidth = -1;

    public MaxWidthLinearLayout(Context context) {
        super(context);
    }

    public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.max_width_linearlayout);
        mMaxWidth = a.getDimensionPixelSize(
                R.styleable.max_width_linearlayout_max_width, -1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(mMaxWidth != -1) {
            int modeSize = View.MeasureSpec.getMode(widthMeasureSpec);
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            // Only the size is clamped and the mode is kept: an AT_MOST 800 px spec with a 600 px
            // limit becomes AT_MOST 600, while a 400 px spec passes through unchanged.
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(Math.min(width, 
                    mMaxWidth), modeSize);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
