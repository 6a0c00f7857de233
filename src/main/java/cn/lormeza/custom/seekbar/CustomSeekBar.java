/*
 * Builds its views in code: a vertical layout with the description, a SeekBar fixed at 0..100, and
 * a row of three overlapping labels. Every change of the inner bar goes through report, which
 * records the value and forwards it to the OnCustomSeekBarChangeListener with this view as the
 * source. setProgressTimer animates the inner bar, and at the end it uses mLastReported to decide
 * whether the target still has to be reported. A touch on the bar cancels a running animation.
 */
package cn.lormeza.custom.seekbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A 0..100 seek bar for dialogs, with a description line above it and the minimum, current value
 * and maximum labels below it (left, centre, right). The labels are plain text the caller sets,
 * usually from its onProgressChanged.
 */
public class CustomSeekBar extends LinearLayout {

	/**
	 * Mirrors the SeekBar callbacks but hands over this composite view instead of the inner
	 * SeekBar.
	 */
	public interface OnCustomSeekBarChangeListener {
		void onProgressChanged(CustomSeekBar seekBar, int progress, boolean fromUser);

		void onStartTrackingTouch(CustomSeekBar seekBar);

		void onStopTrackingTouch(CustomSeekBar seekBar);
	}

	private static final int MAX_PROGRESS = 100;

	private final TextView mDescriptionView;
	private final SeekBar mSeekBar;
	private final TextView mMinView;
	private final TextView mValueView;
	private final TextView mMaxView;
	private OnCustomSeekBarChangeListener mListener;
	private ValueAnimator mProgressAnimator;
	/** The last progress handed to the listener, or -1 before the first. */
	private int mLastReported = -1;

	public CustomSeekBar(Activity activity) {
		super(activity);
		setOrientation(VERTICAL);
		// Padding is 16 dp on three sides and half that at the bottom; at density 2 that is 32 px,
		// 16 px at the bottom, and a 16 px gap above the bar.
		int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad / 2);

		mDescriptionView = new TextView(activity);
		addView(mDescriptionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mSeekBar = new SeekBar(activity);
		mSeekBar.setMax(MAX_PROGRESS);
		LayoutParams barParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		barParams.topMargin = pad / 2;
		addView(mSeekBar, barParams);

		// A FrameLayout lets the three labels share one row, each pinned by its gravity.
		FrameLayout labels = new FrameLayout(activity);
		mMinView = addLabel(labels, Gravity.LEFT);
		mValueView = addLabel(labels, Gravity.CENTER_HORIZONTAL);
		mMaxView = addLabel(labels, Gravity.RIGHT);
		addView(labels, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Both user drags and programmatic steps pass through here, which keeps
				// mLastReported current.
				report(progress, fromUser);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// A touch stops the animation so it cannot pull the thumb away from the finger.
				cancelProgressAnimation();
				if (mListener != null) {
					mListener.onStartTrackingTouch(CustomSeekBar.this);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mListener != null) {
					mListener.onStopTrackingTouch(CustomSeekBar.this);
				}
			}
		});
	}

	private TextView addLabel(FrameLayout parent, int gravity) {
		TextView label = new TextView(getContext());
		parent.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, gravity));
		return label;
	}

	private void report(int progress, boolean fromUser) {
		mLastReported = progress;
		if (mListener != null) {
			mListener.onProgressChanged(this, progress, fromUser);
		}
	}

	public void setOnSeekBarChangeListener(OnCustomSeekBarChangeListener listener) {
		mListener = listener;
	}

	public int getProgress() {
		return mSeekBar.getProgress();
	}

	/**
	 * Moves the bar to progress (0..100) over a short animation from where it is, reporting each
	 * step to the listener; the listener always hears the final value, even when the bar is
	 * already there. Touching the bar stops the animation.
	 */
	public void setProgressTimer(final int progress) {
		cancelProgressAnimation();
		final int target = Math.max(0, Math.min(MAX_PROGRESS, progress));
		// -1 differs from every target in 0..100, so the end check reports the target unless one
		// of the animation steps already did.
		mLastReported = -1;
		// The animation starts from the bar's current position; ofInt yields whole values that
		// setProgress can take directly.
		mProgressAnimator = ValueAnimator.ofInt(mSeekBar.getProgress(), target);
		mProgressAnimator.setDuration(300);
		mProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mSeekBar.setProgress((Integer) animation.getAnimatedValue());
			}
		});
		mProgressAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mProgressAnimator = null;
				// The target is set again in case the last frame did not land exactly on it.
				mSeekBar.setProgress(target);
				if (mLastReported != target) {
					report(target, false);
				}
			}
		});
		mProgressAnimator.start();
	}

	private void cancelProgressAnimation() {
		if (mProgressAnimator != null) {
			// Listeners are removed first because cancel also fires onAnimationEnd, which would
			// otherwise snap the bar to the old target and report it.
			mProgressAnimator.removeAllListeners();
			mProgressAnimator.cancel();
			mProgressAnimator = null;
		}
	}

	public void setMin(String text) {
		mMinView.setText(text);
	}

	public void setMin(int formatResId, String value) {
		mMinView.setText(getContext().getString(formatResId, value));
	}

	public void setMax(String text) {
		mMaxView.setText(text);
	}

	/**
	 * The format resource must accept a floating-point argument such as %.1f; a %d conversion
	 * would throw when formatting a double.
	 */
	public void setMax(int formatResId, double value) {
		mMaxView.setText(getContext().getString(formatResId, value));
	}

	public void setValue(String text) {
		mValueView.setText(text);
	}

	public void setValue(int formatResId, double value) {
		mValueView.setText(getContext().getString(formatResId, value));
	}

	/**
	 * Like the label setters, these overloads replace the whole description with the formatted
	 * resource string.
	 */
	public void setDescription(int formatResId, String value) {
		mDescriptionView.setText(getContext().getString(formatResId, value));
	}

	public void setDescription(int formatResId, double value) {
		mDescriptionView.setText(getContext().getString(formatResId, value));
	}
}
