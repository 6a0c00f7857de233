/*
 * Shows a bitmap that one-finger drags pan and two-finger pinches zoom. The touch handlers change
 * an ImageZoomState, which this view observes; update invalidates the view, and onDraw asks the
 * state for the source and destination rectangles. The state's sizes are sent again on each
 * layout, because the view may have no size yet when setImage runs.
 */
package cn.lormeza.note.fingerPaint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.util.ImageUtil;

import java.util.Observable;
import java.util.Observer;

public class ImageZoomView extends View implements Observer, View.OnTouchListener {

    protected boolean mLimitImage = false;
    protected Bitmap mEditBitmap;
    protected ImageZoomState mZoomState;
    protected Context mContext;
    protected Paint mPen = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Rect is written fully qualified because this package has its own Rect class; both rectangles
     * are reused on every draw.
     */
    protected android.graphics.Rect mRectSrc = new android.graphics.Rect();
    protected android.graphics.Rect mRectDest = new android.graphics.Rect();

    public ImageZoomView(Context context) {
        super(context);
        init(context);
    }

    public ImageZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        setOnTouchListener(this);
        mContext = context;
    }

    /**
     * Returns false when loading fails, which leaves mEditBitmap null so that drawing and touch
     * handling stop. Each image gets a fresh ImageZoomState, and the old state is detached first
     * so it can no longer trigger redraws.
     */
    public boolean setImage(String mImagePath, boolean limitImage) {
        ImageUtil.recycleBmp(mEditBitmap);
        mEditBitmap = WizLocalMisc.getMutableBitmap(mContext, mImagePath);
        if (mEditBitmap == null)
            return false;
        mLimitImage = limitImage;
        if (mZoomState != null)
            mZoomState.deleteObserver(this);
        mZoomState = new ImageZoomState();
        mZoomState.addObserver(this);
        updateZoomState();
        this.invalidate();
        return true;
    }

    private void updateZoomState() {
        if (mEditBitmap == null)
            return;
        mZoomState.updateZoomState(mLimitImage, this.getWidth(), this.getHeight(), mEditBitmap.getWidth(), mEditBitmap.getHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Layout is where the real width and height first become available; the state ignores zero
        // sizes.
        updateZoomState();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.mEditBitmap != null) {
            drawBitmap(canvas);
        }
    }

    protected void drawBitmap(Canvas canvas) {
        if (mEditBitmap == null)
            return;
        if(mZoomState == null)
            return;
        mZoomState.getDrawRect(mRectSrc, mRectDest);
        canvas.drawBitmap(mEditBitmap, mRectSrc, mRectDest, mPen);
    }
    private float mDistance = 0;
    private float mStartX;
    private float mStartY;
    private float mMoveX;
    private float mMoveY;
    private float mX1 = 0;
    private float mY1 = 0;

    private float getDistance(float x1, float y1, float x2, float y2) {

        // Returns the Euclidean distance between the two points.
        return (float) Math.pow(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2), 0.5);
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Touches are consumed even when there is no image. One pointer pans and two pointers
        // pinch; an exception inside a handler leaves the event unconsumed.
        if (mEditBitmap == null) {
            return true;
        }
        int count = ev.getPointerCount();
        try {
            if (count ==1)
                onTouchMove(v, ev);
            else if (count ==2)
                onTouchScale(ev);
        }catch (Exception e) {
            return false;
        }

        return true;
    }

    private boolean onTouchMove(View v, MotionEvent ev) {
        float mCurrentX = ev.getX();
        float mCurrentY = ev.getY();

        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mStartX = mCurrentX;
                mStartY = mCurrentY;
                mMoveX = mCurrentX;
                mMoveY = mCurrentY;
                return true;
            case MotionEvent.ACTION_MOVE:

                // The pan moves opposite to the finger by half the drag measured in view sizes.
                // Dragging 100 px right in a 1000 px wide view lowers panX by 0.05, so the content
                // follows the finger.
                float viewWidth = v.getWidth();
                float viewHeight = v.getHeight();

                float dX = mCurrentX - mMoveX;
                float dY = mCurrentY - mMoveY;

                mZoomState.setPanX(mZoomState.getPanX() - dX / viewWidth / 2);
                mZoomState.setPanY(mZoomState.getPanY() - dY / viewHeight / 2);
                mZoomState.notifyObservers();
                // Each delta is taken from the previous event, not from the touch-down point.
                mMoveX = mCurrentX;
                mMoveY = mCurrentY;
                break;
            case MotionEvent.ACTION_UP:
                if (ev.getX() == mStartX && ev.getY() == mStartY) {
                    return false;
                }
                break;
            default:
                break;
        }

        return true;
    }

    private void onTouchScale(MotionEvent ev) {
        float mCurrentX = ev.getX();
        float mCurrentY = ev.getY();
        int actionIndex = ev.getActionIndex();
        int actionMask = ev.getActionMasked();

        switch (actionMask & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // The second pointer's position is only recorded at its touch-down. The pinch
                // distance runs from pointer 0's current position to that fixed point.
                if (1 == actionIndex) {
                    mX1 = ev.getX(actionIndex);
                    mY1 = ev.getY(actionIndex);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mX1 > 0 && mY1 > 0) {
                    float mTempDistance = getDistance(mCurrentX, mCurrentY, mX1, mY1);
                    // The first move only records the baseline distance. Later moves multiply the
                    // zoom by 5 raised to the relative change in distance and clamp it to 1..5. A
                    // change from 200 to 220 px gives 5^0.1, about 1.17.
                    if (mDistance > 0) {
                        float mChanged = (float) Math.pow(5, (mTempDistance - mDistance) / mDistance);
                        float zoomTemp = mZoomState.getZoom() * mChanged;
                        if (zoomTemp < 1) {
                            zoomTemp = 1;
                        } else if (zoomTemp > 5) {
                            zoomTemp = 5;
                        }
                        this.mZoomState.setZoom(zoomTemp);
                    }
                    mDistance = mTempDistance;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining pointer becomes the pan reference for the next single-pointer move.
                mMoveX = ev.getX(actionIndex == 0 ? 1 : 0);
                mMoveY = ev.getY(actionIndex == 0 ? 1 : 0);
                // Clearing these values makes the next pinch start from a new baseline.
                mX1 = 0;
                mY1 = 0;
                mDistance = 0;
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                break;
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        invalidate();
    }
}
