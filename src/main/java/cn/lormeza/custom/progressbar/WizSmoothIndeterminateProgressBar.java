/*
 * Sets up a smooth progress bar that is always indeterminate. It runs at speed 1.5 with two
 * sections 4 dp apart, takes its stroke width from a dimension resource and its colors from an
 * array resource, and uses an accelerating interpolator. Each constructor runs the superclass
 * constructor first and then applies the same settings through init.
 */
package cn.lormeza.custom.progressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;

import cn.lormeza.custom.R;
import cn.lormeza.custom.progressbar.smooth.SmoothProgressBar;
import cn.lormeza.sdk.util.UnitUtil;

public class WizSmoothIndeterminateProgressBar extends SmoothProgressBar {
    public WizSmoothIndeterminateProgressBar(Context context) {
        super(context);
        init(context);
    }

    public WizSmoothIndeterminateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WizSmoothIndeterminateProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setSmoothProgressDrawableSpeed(1.5f);
        setSmoothProgressDrawableSectionsCount(2);
        // The gap between sections is given to dip2px as 4.0 dp, and the returned value is passed
        // on as the separator length.
        setSmoothProgressDrawableSeparatorLength(UnitUtil.dip2px(context, 4.0f));
        setSmoothProgressDrawableStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.wiz_actionbar_divider_height));
        //Smooth使用AccelerateInterpolator使进度条出现从左到右的感觉
        setSmoothProgressDrawableInterpolator(new AccelerateInterpolator(1.0f));
        setSmoothProgressDrawableColors(context.getResources().getIntArray(R.array.colors));

        // The progressive start and stop speeds match the main speed of 1.5, so appearing, running
        // and stopping all move at one pace.
        setSmoothProgressDrawableProgressiveStartSpeed(1.5f);
        setSmoothProgressDrawableProgressiveStopSpeed(1.5f);

        // This is called after every drawable setting, so the bar switches to indeterminate mode
        // with its full configuration already in place.
        setIndeterminate(true);
    }
}
