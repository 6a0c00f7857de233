/*
 * Vertical letter index bar that draws the strings in mData in equal-height rows and reports the
 * row under the finger to a listener. dispatchTouchEvent maps the touch Y to a row, updates
 * mCurrentSelectedIndex and redraws. onDraw highlights that row and tints the background while a
 * touch is held. setLetterData swaps the letters, and setCurrentDisplayLetter lets outside code
 * move the highlight without any touch.
 */
package cn.lormeza.note.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.lormeza.sdk.util2.UnitUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class LetterIndexView extends View {
    private OnTouchingLetterChangedListener mOnTouchingLetterChangedListener;
    /**
     * Default letters: "#" followed by A to Z, 27 rows.
     */
    private String[] mData = {"#", "A", "B", "C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
    private Paint mPaint = new Paint();
    private int mCurrentSelectedIndex = 0;
    private int mSingleHeight;
    /**
     * List view over mData used only for indexOf; setLetterData rebuilds it whenever mData
     * changes.
     */
    private List<String> mDataHelper = Arrays.asList(mData);
    private boolean mShowBackgroud = false;

    public LetterIndexView(Context context) {
        super(context);
    }

    public LetterIndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LetterIndexView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        final float currentY = event.getY();
        int oldSelectedItemIndex = mCurrentSelectedIndex;
        final OnTouchingLetterChangedListener listener = this.mOnTouchingLetterChangedListener;
        // Row from Y: with height 540 and 27 letters, Y = 100 gives 100 / 540 * 27 = 5.0, so row
        // 5, "E". The cast truncates toward zero, so a slightly negative Y still gives row 0.
        // Touches further outside produce indexes that the bounds checks below skip.
        final int newSelectedIndex = (int) (currentY / getHeight() * mData.length);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mShowBackgroud = true;
                if (oldSelectedItemIndex != newSelectedIndex) {
                    // The selection only moves when a listener is set; without one, touches change
                    // the background but not the highlighted row.
                    if (listener != null && newSelectedIndex >= 0 && newSelectedIndex < mData.length) {
                        listener.onTouchingLetterChanged(mData[newSelectedIndex]);
                        mCurrentSelectedIndex = newSelectedIndex;
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                mShowBackgroud = true;
                if (oldSelectedItemIndex != newSelectedIndex) {
                    if (listener != null && newSelectedIndex >= 0 && newSelectedIndex < mData.length) {
                        listener.onTouchingLetterChanged(mData[newSelectedIndex]);
                        mCurrentSelectedIndex = newSelectedIndex;
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mShowBackgroud = false;
                invalidate();
                break;
        }
        // Always consumes the event, so this view receives the whole gesture, including UP and
        // CANCEL, which clear the background.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mShowBackgroud) canvas.drawColor(Color.parseColor("#20000000"));
        else canvas.drawColor(Color.parseColor("#00000000"));
        int height = getHeight();
        int width = getWidth();
        // Integer division: 540 / 27 = 20 px per row; any leftover pixels stay empty at the
        // bottom.
        mSingleHeight = height / mData.length;
        for (int i = 0; i < mData.length; i++) {
            mPaint.setColor(Color.parseColor("#7e8995"));
            mPaint.setAntiAlias(true);
            mPaint.setTextSize(UnitUtil.sp2px(getContext(), 12));
            if (i == mCurrentSelectedIndex) {
                mPaint.setColor(Color.parseColor("#3498db"));
                mPaint.setFakeBoldText(true);
            }
            // Centres the text horizontally. yPos is the text baseline at the middle of the row,
            // so glyphs sit a little above the row's centre.
            float xPos = width / 2 - mPaint.measureText(mData[i]) / 2;
            float yPos = mSingleHeight * i + mSingleHeight / 2;
            canvas.drawText(mData[i], xPos, yPos, mPaint);
            // reset clears the colour and fake bold so only the selected row stays highlighted,
            // which is why every setting is applied again on each pass.
            mPaint.reset();
        }
    }

    public void setCurrentDisplayLetter(String pinyin) {
        // indexOf returns -1 for a letter not in the data, so no row is highlighted.
        mCurrentSelectedIndex = mDataHelper.indexOf(pinyin);
        invalidate();
    }

    public void setLetterData(Set<String> letters) {
        // Rows appear in the set's iteration order.
        setLetterData(letters.toArray(new String[letters.size()]));
    }

    public void setLetterData(String[] data) {
        mData = data;
        mDataHelper = Arrays.asList(mData);
        invalidate();
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.mOnTouchingLetterChangedListener = listener;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String display);
    }
}
