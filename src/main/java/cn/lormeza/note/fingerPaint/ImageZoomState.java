/*
 * Keeps the zoom factor and pan centre for showing a bitmap in a view, and turns them into the
 * source and destination rectangles used for drawing. The public updateZoomState receives the view
 * size, the bitmap size and the limit flag, and derives a minimum zoom and pan bounds from them.
 * setZoom, setPanX and setPanY clamp against those bounds when limiting is on, and notify
 * observers after each change. Until every size is nonzero, no bounds are computed and getDrawRect
 * falls back to whole-bitmap and whole-view rectangles.
 */
package cn.lormeza.note.fingerPaint;

import java.util.Observable;

/**
 * Holds the zoom and pan state of an ImageZoomView.
 */
public class ImageZoomState extends Observable {

    /** Current zoom level. A value of 1.0 means the content fits the view. */
    public float getZoom() {
        return mZoom;
    }

    /**
     * Values below 1 are raised to 1, and a zoom of 1 recentres the pan at 0.5, 0.5. Both branches
     * then recompute the pan bounds, which clamps the pan quietly before the single notification.
     * The equality check ends the recursion when updateZoomState calls back here through
     * setMinZoom.
     */
    public void setZoom(float zoom) {
        if (mZoom != zoom) {
            if (zoom < 1)
                zoom = 1;
            mZoom = zoom;
            if (Math.abs(mZoom - 1) < 0.0001) {
                mPanX = 0.5f;
                mPanY = 0.5f;
            }
            if (mLimitImage) {
                if (mZoom < mMinZoom) {
                    mZoom = mMinZoom;
                }
                updateZoomState();
            } else {
                updateZoomState();
            }
            onChanged();
        }
    }

    private float mZoom = 1.0f;

    /**
     * The <code>panX</code> and <code>panY</code> values represent the position of the zoomed image that is shown in the
     * center of the view. A value of 0 means the left (for <code>panX</code>) and top (for <code>panY</code>) border. A value
     * of 1 means the right and bottom border. Use {@link #setPanX(float)} and {@link #setPanY(float)} to change them.
     */
    public float getPanX() {
        return mPanX;
    }

    public float getPanY() {
        return mPanY;
    }

    public void setPanX(float panX) {
        // At zoom 1 the whole image fits inside the view, so the pan stays at the centre that
        // setZoom set and changes are dropped.
        if (Math.abs(this.mZoom - 1f) < 0.0001) {
            return;
        }
        if (mPanX != panX) {
            mPanX = panX;
            if (mLimitImage) {
                // The requested value is stored first and then pulled into [mMinPanX, mMaxPanX];
                // without limiting, any value is kept.
                if (panX < this.mMinPanX)
                    this.mPanX = this.mMinPanX;
                if (this.mPanX > mMaxPanX) {
                    mPanX = mMaxPanX;
                }
            }
            onChanged();
        }
    }

    public void setPanY(float panY) {
        if (Math.abs(this.mZoom - 1f) < 0.0001) {
            return;
        }
        if (mPanY != panY) {
            mPanY = panY;
            if (mLimitImage) {
                if (panY < this.mMinPanY)
                    this.mPanY = this.mMinPanY;
                if (mPanY > this.mMaxPanY)
                    this.mPanY = this.mMaxPanY;
            }
            onChanged();
        }
    }

    private float mPanX = 0.5f;

    private float mPanY = 0.5f;

    /**
     * These bounds are written by updateZoomState and are only used when mLimitImage is true.
     */
    private float mMinZoom = 1000;
    private float mMinPanX = 0;
    private float mMinPanY = 0;
    private float mMaxPanX = 100;
    private float mMaxPanY = 100;
    private boolean mLimitImage = false;

    /**
     * These are the sizes last passed to the public updateZoomState; zero means they are not yet
     * known.
     */
    private int mViewWidth = 0;
    private int mViewHeight = 0;
    private int mBitmapWidth = 0;
    private int mBitmapHeight = 0;

    /**
     * At zoom 1 the image is fitted into the view with its aspect ratio kept, and both helpers
     * multiply that fitted size by the zoom. For example, a 2000x1000 bitmap in a 1000x1000 view
     * has ratios 2 and 1, so the width is 1000*zoom and the height is 500*zoom.
     */
    private int getZoomedImageWidth() {
        float mWRate = (float) mBitmapWidth / (float) mViewWidth;
        float mHRate = (float) mBitmapHeight / (float) mViewHeight;
        float mRate = (mWRate <= mHRate) ? mZoom * mViewHeight / mBitmapHeight : mZoom;
        float mSize = (mWRate <= mHRate) ? mBitmapWidth : mViewWidth;
        return (int) (mSize * mRate);
    }

    private int getZoomedImageHeight() {
        float mWRate = (float) mBitmapWidth / (float) mViewWidth;
        float mHRate = (float) mBitmapHeight / (float) mViewHeight;
        float mRate = (mWRate > mHRate) ? mZoom * mViewWidth / mBitmapWidth : mZoom;
        float mSize = (mWRate > mHRate) ? mBitmapHeight : mViewHeight;
        return (int) (mSize * mRate);
    }

    /**
     * With limiting on, raising the minimum above the current zoom pushes the zoom up through
     * setZoom.
     */
    private void setMinZoom(float minZoom) {
        mMinZoom = minZoom;
        if (mLimitImage)
            if (mZoom < mMinZoom) {
                setZoom(mMinZoom);
            }
    }

    /**
     * This setter and the pan setters below it clamp the pan directly, without notifying
     * observers.
     */
    private void setMinPanX(float minPanX) {
        mMinPanX = minPanX;
        if (mLimitImage)
            if (mPanX < mMinPanX)
                mPanX = mMinPanX;
    }

    private void setMinPanY(float minPanY) {
        mMinPanY = minPanY;
        if (mLimitImage)
            if (mPanY < mMinPanY)
                mPanY = mMinPanY;
    }

    private void setMaxPanX(float maxPanX) {
        mMaxPanX = maxPanX;
        if (mLimitImage)
            if (mPanX > mMaxPanX)
                mPanX = mMaxPanX;
    }

    private void setMaxPanY(float maxPanY) {
        mMaxPanY = maxPanY;
        if (mLimitImage)
            if (mPanY > mMaxPanY)
                mPanY = mMaxPanY;
    }

    /**
     * Calls are ignored while any size is zero, for example before layout, so no division by zero
     * reaches the bound calculations.
     */
    public void updateZoomState(boolean limitImage, int viewWidth, int viewHeight, int bitmapWidth, int bitmapHeight) {
        if (viewWidth == 0 || viewHeight == 0 || bitmapWidth == 0 || bitmapHeight == 0)
            return;
        mLimitImage = limitImage;
        mViewWidth = viewWidth;
        mViewHeight = viewHeight;
        mBitmapWidth = bitmapWidth;
        mBitmapHeight = bitmapHeight;
        this.updateZoomState();
    }

    private void updateZoomState() {

        if (mViewWidth != 0 && mViewHeight != 0 && mBitmapWidth != 0 && mBitmapHeight != 0) {

            // The minimum zoom is the larger bitmap-to-view ratio divided by the smaller one,
            // which is the zoom at which the image covers the whole view. For a 2000x1000 bitmap
            // in a 1000x1000 view the scale is 1 and the minimum zoom is 2.
            float mScale = Math.min((float) mBitmapWidth / (float) mViewWidth, (float) mBitmapHeight / (float) mViewHeight);

            float mMinZoomTemp = Math.max(mBitmapWidth / mScale / mViewWidth, mBitmapHeight / mScale / mViewHeight);

            setMinZoom(mMinZoomTemp);

            int borderWidth = mViewWidth / 2;
            int borderHeight = mViewHeight / 2;

            int imageWidth = getZoomedImageWidth();
            int imageHeight = getZoomedImageHeight();

            // The pan bounds keep the pan centre at least half a view away from each edge. At zoom
            // 2 in that example the image is 2000 wide, giving minPanX 500/2000 = 0.25 and maxPanX
            // 1500/2000 = 0.75.
            setMinPanX((0 + borderWidth) / (float) imageWidth);
            setMinPanY((0 + borderHeight) / (float) imageHeight);

            setMaxPanX((imageWidth - mViewWidth + borderWidth) / (float) imageWidth);
            setMaxPanY((imageHeight - mViewHeight + borderHeight) / (float) imageHeight);

        }
    }

    public void getDrawRect(android.graphics.Rect src, android.graphics.Rect dst) {

        if (src == null) {
            // Throwing null raises a NullPointerException.
            throw null;
        }
        if (dst == null) {
            throw null;
        }
        if (mViewWidth == 0 || mViewHeight == 0 || mBitmapWidth == 0 || mBitmapHeight == 0) {
            src.left = 0;
            src.top = 0;
            src.right = mBitmapWidth;
            src.bottom = mBitmapHeight;
            dst.left = 0;
            dst.top = 0;
            dst.right = mViewWidth;
            dst.bottom = mViewHeight;
            return;
        }
        int borderWidth = mViewWidth / 2;
        int borderHeight = mViewHeight / 2;
        // Get the width and height of the zoomed image
        int mImageWidth = getZoomedImageWidth();
        int mImageHeight = getZoomedImageHeight();

        // Determine the coordinates of the part of the zoomed image that
        // corresponds to the view.
        float panX = mPanX;
        float panY = mPanY;

        // The view window is centred on the pan point, measured in zoomed-image pixels.
        int left = (int) (mImageWidth * panX) - borderWidth;
        int top = (int) (mImageHeight * panY) - borderHeight;
        int right = left + mViewWidth;
        int bottom = top + mViewHeight;

        // Clip the visible part to the bounds of the zoomed image.
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        if (right > mImageWidth) {
            right = mImageWidth;
        }
        if (bottom > mImageHeight) {
            bottom = mImageHeight;
        }
        int mWidth = right - left;
        int mHeight = bottom - top;
        int mPX, mPY;

        // Subtracting the distance from the clipped edge keeps the pan point at the view centre
        // even after clipping. Example: a 2000x1000 bitmap in a 1000x1000 view at zoom 1 is
        // 1000x500. Its window top of -250 is clipped to 0, so mPY is 250 and dst becomes (0, 250,
        // 1000, 750).
        mPX = (int) (mImageWidth * panX) - left;
        mPY = (int) (mImageHeight * panY) - top;
        dst.left = borderWidth - mPX;
        dst.top = borderHeight - mPY;

        // Set values for the destination rectangle
        dst.right = dst.left + mWidth;
        dst.bottom = dst.top + mHeight;
        // Set values for the source rectangle in bitmap coordinates
        float mSrcBitmapSizeRateForImageSizeX = mBitmapWidth / (float) mImageWidth;
        float mSrcBitmapSizeRateForImageSizeY = mBitmapHeight / (float) mImageHeight;
        src.left = (int) (left * mSrcBitmapSizeRateForImageSizeX);
        src.right = (int) (right * mSrcBitmapSizeRateForImageSizeX);
        src.top = (int) (top * mSrcBitmapSizeRateForImageSizeY);
        src.bottom = (int) (bottom * mSrcBitmapSizeRateForImageSizeY);
        if (src.left < 0)
            src.left = 0;
        if (src.top < 0)
            src.top = 0;
        if (src.right > mBitmapWidth)
            src.right = mBitmapWidth;
        if (src.bottom > mBitmapHeight)
            src.bottom = mBitmapHeight;
    }

    private void onChanged() {
        // Observable only calls its observers while the changed flag is set, so setChanged must
        // come first.
        setChanged();
        notifyObservers();
    }
}
