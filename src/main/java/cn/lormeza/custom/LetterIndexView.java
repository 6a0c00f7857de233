/*
 * Vertical index strip: draws each entry of mData in an equal-height row, highlights the selected
 * one, and maps touches to rows, telling a listener each time the finger enters a different row.
 * onDraw and dispatchTouchEvent share mData, mCurrentSelectedIndex and mShowBackgroud, while
 * setLetterData and setCurrentDisplayLetter change them from outside and request a redraw.
 */
package cn.lormeza.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.lormeza.sdk.util.UnitUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class LetterIndexView extends View {

	// 每个character的高度
	private int mSingleHeight;

	private OnTouchingLetterChangedListener mOnTouchingLetterChangedListener;

	// 数据数组
	private String[] mData = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
			"W", "X", "Y", "Z" };

	private Paint mPaint = new Paint();
	private int mCurrentSelectedIndex = 0; 

	private List<String> mDataHelper = Arrays.asList(mData);

	private boolean mShowBackgroud = false;

	public LetterIndexView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LetterIndexView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LetterIndexView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mShowBackgroud) {
			canvas.drawColor(Color.parseColor("#20000000"));
		} else {
			canvas.drawColor(Color.parseColor("#00000000"));
		}

		int height = getHeight();
		int width = getWidth();
		// Integer division: a 540 px strip with the default 27 entries gives 20 px rows, and any
		// remainder is left blank at the bottom.
		mSingleHeight = height / mData.length;

		for (int i = 0; i < mData.length; i++) {
			mPaint.setColor(Color.parseColor("#7e8995"));
			mPaint.setAntiAlias(true);
			mPaint.setTextSize(UnitUtil.sp2px(getContext(), 12.0F));

			// Highlight the currently selected
			if (i == mCurrentSelectedIndex) {
				mPaint.setColor(Color.parseColor("#3498db"));
				mPaint.setFakeBoldText(true);
			}
			// Get the x-coordinate of each character draw
			float xPos = width / 2 - mPaint.measureText(mData[i]) / 2;
			// This is the text baseline at the row's midpoint, so glyphs sit just above centre.
			float yPos = mSingleHeight * i + mSingleHeight / 2;

			canvas.drawText(mData[i], xPos, yPos, mPaint);
			// Reset clears the colour and bold set for the highlighted row so the next row starts
			// from defaults.
			mPaint.reset();
		}
	}

	public void setLetterData(String[] datas) {
		mData = datas;
		// mDataHelper is rebuilt with mData because setCurrentDisplayLetter looks letters up in
		// it; the selected index is kept as it was.
		mDataHelper = Arrays.asList(datas);
		invalidate();
	}

	public void setLetterData(Set<String> set) {
		// Entry order follows the set's iteration order.
		setLetterData(set.toArray(new String[set.size()]));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float y = event.getY();
		int oldSelectedIndex = mCurrentSelectedIndex;
		OnTouchingLetterChangedListener listener = mOnTouchingLetterChangedListener;

		// Index of the letter under the touch point
		int data = (int) (y / getHeight() * mData.length);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mShowBackgroud = true;

			// The listener fires and the highlight moves only when the row changed, the index is
			// in range and a listener is set, so without a listener touches leave the selection as
			// it is.
			if (oldSelectedIndex != data && listener != null && data >= 0
					&& data < mData.length) {
				listener.onTouchingLetterChanged(mData[data]);
				mCurrentSelectedIndex = data;
				invalidate();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			mShowBackgroud = true;

			if (oldSelectedIndex != data && listener != null && data >= 0
					&& data < mData.length) {
				listener.onTouchingLetterChanged(mData[data]);
				mCurrentSelectedIndex = data;
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mShowBackgroud = false;
			invalidate();
			break;
		}
		// Returning true claims the whole gesture, so MOVE and UP events keep coming here.
		return true;
	}

	public void setCurrentDisplayLetter(String letter) {
		// A letter not in the list gives -1, so no row is highlighted.
		mCurrentSelectedIndex = mDataHelper.indexOf(letter);
		invalidate();
	}

	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener listener) {
		this.mOnTouchingLetterChangedListener = listener;
	}

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String letter);
	}

}
