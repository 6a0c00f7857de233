/*
 * Indeterminate smooth progress bar with fixed app styling. Every constructor calls init, which
 * sets the drawable's speed, section count, separator, stroke width, interpolator and colours from
 * resources, then switches to indeterminate mode.
 */
package cn.lormeza.note.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;

import cn.lormeza.custom.progressbar.smooth.SmoothProgressBar;
import cn.lormeza.note.R;
import cn.lormeza.sdk.util2.UnitUtil;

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
		this.setSmoothProgressDrawableSpeed(1.5f);
		this.setSmoothProgressDrawableSectionsCount(2);
		// Converted from dp so the gap between sections has the same physical size on any screen
		// density.
		this.setSmoothProgressDrawableSeparatorLength(UnitUtil.dip2px(context, 4));
		this.setSmoothProgressDrawableStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.wiz_actionbar_divider_height));
		this.setSmoothProgressDrawableInterpolator(new AccelerateInterpolator(1));
		this.setSmoothProgressDrawableColors(context.getResources().getIntArray(R.array.colors));
		this.setSmoothProgressDrawableProgressiveStartSpeed(1.5f);
		this.setSmoothProgressDrawableProgressiveStopSpeed(1.5f);
		this.setIndeterminate(true);
	}
}
