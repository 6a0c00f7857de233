/*
 * Lets the user draw with a pluggable Drawing on a screen-sized layer that sits above an optional
 * image from the zoomable base view. Touches draw when no image is loaded or when moving is
 * switched off; otherwise the base view handles them. Each finished stroke is cloned, with a copy
 * of its paint, into a list, and undo clears the layer and replays what remains. Saving either
 * merges the layer into the image or crops the layer, then writes the file in a background action.
 * Switching to move mode merges the strokes into the image for good and empties the undo list.
 */
package cn.lormeza.note.fingerPaint;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import cn.lormeza.note.R;
import cn.lormeza.note.ui.WizLoading;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.util.ImageUtil;
import cn.lormeza.sdk.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FingerPaintView extends ImageZoomView implements View.OnTouchListener {

	private Bitmap mBitmap = null; // 画板
	private Canvas mPaper = null;
	private Drawing mDrawing = null;
	/**
	 * Goes up on each finger down, down on each undo, and back to 0 on clearCanvas; isModified
	 * reports whether it is above 0.
	 */
	private int mOperationCount = 0;
	/**
	 * True only between a move and the next down or up, so onDraw shows the live stroke only while
	 * the finger is moving.
	 */
	private boolean mFingerMoving = false;
	private boolean mCanMoveBitmap = true;
	private List<Shape> mDrawingList;

	public FingerPaintView(Activity context) {
		super(context);
		init(context);
	}

	public FingerPaintView(Activity context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private Activity mContext;
	/**
	 * Points at the loaded image after setImage; drawFingerPaint2Bmp uses it to merge the layer
	 * into that image.
	 */
	Canvas mCanvas = new Canvas();

	protected void init(Activity context) {
		super.init(context);
		mContext = context;
		initCanvas(false);

		mDrawingList = new ArrayList<Shape>();
	}

	/**
	 * 标示是否有变化
	 * 
	 * @return
	 */
	public boolean isModified() {
		return mOperationCount > 0;
	}

	/**
	 * 设置画笔类型
	 */
	public void setDrawing(Drawing drawing) {
		mDrawing = drawing;
	}

	public Drawing getDrawing() {
		return mDrawing;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Precondition: setDrawing must have been called first, since the down, move and up
		// branches all call into mDrawing.
		if (!mCanMoveBitmap || mEditBitmap == null) {
			float x = event.getX();
			float y = event.getY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mOperationCount++;
				fingerDown(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				fingerMove(x, y);
				break;
			case MotionEvent.ACTION_UP:
				fingerUp(x, y);
				// Recorded after fingerUp so the clone holds the finished path.
				addUndo();
				break;
			default:
				break;
			}

			invalidate();
			return true;
		}
		return super.onTouch(v, event);
	}

	/**
	 * 手指抬起
	 * 
	 * @param x
	 * @param y
	 */
	private void fingerUp(float x, float y) {
		mDrawing.fingerUp(x, y, mPaper);
		mFingerMoving = false;
	}

	/**
	 * 手指拖动
	 * 
	 * @param x
	 * @param y
	 */
	private void fingerMove(float x, float y) {
		mFingerMoving = true;
		mDrawing.fingerMove(x, y, mPaper);
	}

	/**
	 * 手指按下
	 * 
	 * @param x
	 * @param y
	 */
	private void fingerDown(float x, float y) {
		mFingerMoving = false;
		mDrawing.fingerDown(x, y, mPaper);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mEditBitmap != null) {
			super.drawBitmap(canvas);
		}
		// The layer is drawn on top of the image, at the view's origin.
		canvas.drawBitmap(mBitmap, 0, 0, mPen);

		if (mDrawing != null && mFingerMoving) { // 用户作图
			mDrawing.draw(canvas);
		}
	}

	/**
	 * 初始化画布
	 * 
	 * @param cleanColorIsTransparent
	 *            true为透明色
	 */
	private void initCanvas(boolean cleanColorIsTransparent) {
		// Any previous layer is recycled first; the new one has the display's size, not the
		// view's.
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mBitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels,
				Bitmap.Config.ARGB_4444);
		mPaper = new Canvas(mBitmap);
		// Transparent when the layer sits over an image, white for a blank sheet.
		if (cleanColorIsTransparent) {
			mPaper.drawColor(Color.TRANSPARENT);
		} else {
			mPaper.drawColor(0xFFFFFFFF);
		}
	}

	public boolean setImage(String path) {

		super.setImage(path, true);

		// The layer is rebuilt empty and transparent so earlier strokes do not cover the new
		// image.
		initCanvas(true);

		mCanvas.setBitmap(mEditBitmap);
		return true;
	}

	public void recycleImg() {
		ImageUtil.recycleBmp(mEditBitmap);
		ImageUtil.recycleBmp(mBitmap);
	}

	private class Shape {
		private Drawing mDrawing;
		private Paint mPaint;

		public Drawing getDrawing() {
			return mDrawing;
		}

		public void setDrawing(Drawing drawing) {
			mDrawing = drawing;
		}

		public Paint getPaint() {
			return mPaint;
		}

		public void setPaint(Paint paint) {
			mPaint = paint;
		}

	}

	/**
	 * 得到操作先关的数据添加到链表中
	 */
	private void addUndo() {

		Shape shape = new Shape();
		// Cloned because the same Drawing is reused for the next stroke and would otherwise change
		// the stored shape.
		shape.setDrawing(mDrawing.clone());

		// The paint is copied too, so later changes to pen or eraser settings leave recorded
		// strokes as they were drawn.
		Paint paint = null;
		if (mDrawing instanceof Eraser) {
			Eraser eraser = (Eraser) mDrawing;
			paint = new Paint(eraser.getBrush());
		} else {
			paint = new Paint(Brush.getPen());
		}
		shape.setPaint(paint);

		mDrawingList.add(shape);
	}

	/**
	 * 撤销
	 * @param isTransparent
	 */
	public void undo(boolean isTransparent) {
		if (mDrawingList.size() > 0) {
			mOperationCount--;
			// Example: with three strokes recorded, the last is dropped, the layer is cleared to
			// transparent and filled white unless isTransparent, and the two remaining strokes are
			// replayed onto it. Strokes already merged into the image stay, because they are no
			// longer in the list.
			mDrawingList.remove(mDrawingList.size() - 1);
			mPaper.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			if (!isTransparent) {
				mPaper.drawColor(0xFFFFFFFF);
			}
			invalidate();
			for (Shape shpae : mDrawingList) {
				Drawing drawing = shpae.getDrawing();
				Paint paint = shpae.getPaint();
				drawing.reDraw(mPaper, paint);
				invalidate();
			}

		}
	}
 
	/**
	 * 清除画布
	 * 
	 */
	public void clearCanvas() {
		mDrawingList.clear();
		// Clears to transparent without the white fill that undo can add.
		mPaper.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		mOperationCount = 0;
		invalidate();
	}

	public void clearDrawingList() {
		// Leaves the layer's pixels and the modified count as they are; only the replay history is
		// lost.
		mDrawingList.clear();

	}

	public interface SavedBitmapAction {
		void success();

		void fail();
	}

	public void onSaveBitmap(final String filePath, final int heigth,
			final int statusbarHeight, final SavedBitmapAction action) {
		// Only mounted external storage starts the save; read-only or missing storage shows a
		// toast and calls fail at once.
		String sdCardState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
			onSaveBitmapAction(filePath, heigth, statusbarHeight, action);
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdCardState)) {
			ToastUtil
					.showShortToast(mContext, R.string.tip_sdcard_is_read_only);
			action.fail();
		} else {
			ToastUtil.showShortToast(mContext,
					R.string.tip_sdcard_is_not_available);
			action.fail();
		}
	}

	private void onSaveBitmapAction(final String filePath, final int neddHeight,
			final int height, final SavedBitmapAction action) {
		WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizAction() {

			@Override
			public Object work(WizAsyncAction.WizAsyncActionThread thread, Object data)
					throws Exception {
				// 保存到本地
				File file = new File(filePath);
				if (file.exists()) {
					// Any existing file is removed before writing.
					file.delete();
				}

				if (mEditBitmap != null) {
					// The layer is merged into the image, the image is written, and then the image
					// bitmap is recycled.
					drawFingerPaint2Bmp();
					ImageUtil.saveBitmap(mEditBitmap, filePath);
					ImageUtil.recycleBmp(mEditBitmap);
				} else {
					DisplayMetrics dm = getResources().getDisplayMetrics();

					int width = dm.widthPixels;
					// Crop height is the display height minus twice neddHeight minus height.
					// Example: 1920 − 2×100 − 50 = 1670 rows from the top. A result of 0 or less
					// makes createBitmap throw, which ends in onException and fail.
					int h = dm.heightPixels - neddHeight * 2 - height;
					Bitmap editBmp = Bitmap.createBitmap(mBitmap, 0, 0, width,
							h, null, false);
					ImageUtil.recycleBmp(mBitmap);

					ImageUtil.saveBitmap(editBmp, Bitmap.CompressFormat.PNG, 100,
							filePath);
				}

				return null;
			}

			@Override
			public void onStatus(Object data, String identify, int status,
					int code, Object result) {
			}

			@Override
			public void onException(Object data, Exception e) {
				// Both end paths dismiss the loading dialog before reporting to the caller.
				dismissWindow();
				action.fail();
			}

			@Override
			public void onEnd(Object data, Object result) {
				dismissWindow();
				action.success();
			}

			@Override
			public void onBegin(Object data) {
				WizLoading.showLoading(mContext, R.string.prompt_save_bitmap);
			}

			private void dismissWindow() {
				WizLoading.dismissLoading();
			};
		});
	}

	private void drawFingerPaint2Bmp() {
		// A region of the layer the size of this view is drawn into the image at mRectSrc.
		Rect src = new Rect(0, 0, getWidth(), getHeight());
		mCanvas.drawBitmap(mBitmap, src, mRectSrc, mPen);
	}

	public boolean isCanMoveBitmap() {
		return mCanMoveBitmap;
	}

	public void setIsMoveBitmap(final boolean canMoveBitmap,
			int neddStatusbarHeight, final int heigth) {
		mCanMoveBitmap = canMoveBitmap;

		// Switching moving on while an image is loaded flattens the strokes into it, clears the
		// layer and empties the undo list, so those strokes can no longer be undone. On an error
		// only a toast is shown, and the flag stays set.
		if (mEditBitmap != null && mCanMoveBitmap == true) {

			try {
				drawFingerPaint2Bmp();
				invalidate();
				mDrawingList.clear();
				mPaper.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			} catch (OutOfMemoryError e) {
				ToastUtil.showShortToast(mContext, R.string.prompt_move_fail);
			} catch (Exception e) {
				ToastUtil.showShortToast(mContext, R.string.prompt_move_fail);

			}
		}
	}

	/**
	 * Sets the flag only; strokes stay on the separate layer.
	 */
	public void setIsMoveBitmap(final boolean ifMove) {
		mCanMoveBitmap = ifMove;
	}

}
