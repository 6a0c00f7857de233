/*
 * A pager page that loads one image file on a background thread and shows it in a DragImageView,
 * with a progress bar until the image arrives. setData stores the path and starts the load, and on
 * the first layout it gives the image view the window size minus the status bar. The worker posts
 * its result to a main-thread Handler, tagged with this item's load number, and only the newest
 * load is displayed while older results are recycled. The static counter adds one for each
 * delivered result and subtracts one for each bitmap recycled, across all items.
 */
package cn.lormeza.note.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import cn.lormeza.note.R;
import cn.lormeza.sdk.util.ImageUtil;

@SuppressLint("HandlerLeak")
public class ViewPageItem extends FrameLayout {

	private DragImageView mImageView;
	private String mImagePath;
	private Activity mActivity;
	private ProgressBar mProgressbar;

	private Bitmap mBmp;

	/**
	 * mBitmapCount is static, so shared by every item. mBitmapIndex belongs to this item and is
	 * bumped per load, and only a bitmap whose index still matches is shown; others are recycled.
	 */
	private static int mBitmapCount = 0;
	private int mBitmapIndex = 0;

	public ViewPageItem(Activity context) {
		super(context);
		init(context);
	}

	/**
	 * This constructor skips init, so mActivity and the child views stay null.
	 */
	public ViewPageItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewPageItem(Activity context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ViewPageItem(Activity context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Activity context) {
		mActivity = context;
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.pager_item_image_browser, null);
		mImageView = (DragImageView) view
				.findViewById(R.id.image_browser_viewpager_view_image);
		addView(view);
		mProgressbar = (ProgressBar) view
				.findViewById(R.id.image_browser_progress);
	}

	public void setData(String imgPath) {
		mImagePath = imgPath;
		initView();
	}

	private void initView() {
		final WindowManager manager = mActivity.getWindowManager();
		final int window_width = manager.getDefaultDisplay().getWidth();
		final int window_height = manager.getDefaultDisplay().getHeight();

		// For example, two setData calls in a row give indices 1 and 2. If load 1 finishes after
		// load 2 has started, its arg1 of 1 no longer matches 2, so its bitmap is recycled instead
		// of shown.
		final int loadIndex = ++mBitmapIndex;
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = loadIndex;
				// When getBitmap returns null, the load retries through zoomBitmap with 1024 by
				// 1024 bounds.
				mBmp = ImageUtil.getBitmap(mImagePath);
				if (mBmp == null) {
					mBmp = ImageUtil.zoomBitmap(mActivity, mImagePath, 1024,
							1024);
				}
				msg.obj = mBmp;
				mHandler.sendMessage(msg);
			}
		});
		// A thread that was just created is not alive, so this branch runs on every call.
		if (!thread.isAlive()) {
			thread.start();
			mImageView.setmActivity(mActivity);
			ViewTreeObserver viewTreeObserver = mImageView
					.getViewTreeObserver();
			viewTreeObserver
					.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// state_height is 0 until measured. On the first global layout, the
							// top of the visible display frame gives the status bar height, and
							// the screen size is set once per item.
							if (state_height == 0) {
								// 获取状况栏高度
								Rect frame = new Rect();
								mActivity.getWindow().getDecorView()
										.getWindowVisibleDisplayFrame(frame);
								state_height = frame.top;
								mImageView.setScreen_H(window_height
										- state_height);
								mImageView.setScreen_W(window_width);
							}

						}
					});
		}

	}

	/**
	 * The null bitmap is set first so the view stops using mBmp. The isRecycled check stops
	 * repeated calls from lowering the counter twice.
	 */
	public void recycle() {
		if (mImageView != null && mBmp != null) {
			mImageView.setImageBitmap(null);
			if (!mBmp.isRecycled()) {
				mBmp.recycle();
				mBitmapCount--;
			}
		}
	}

	private int state_height;
	/**
	 * Created without an explicit Looper, so handleMessage runs on the thread that built this
	 * item.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				mBitmapCount++;
				Bitmap bmp = (Bitmap) msg.obj;
				int currentBitmapIndex = msg.arg1;
				if (mBitmapIndex == currentBitmapIndex) {
					mImageView.setImageBitmap(bmp);
					// The progress bar is hidden even when the load produced no bitmap.
					mProgressbar.setVisibility(View.INVISIBLE);
					if (bmp != null) {
						System.out.println(mBitmapCount);
					}
				} else {
					if (bmp != null && !bmp.isRecycled()) {
						bmp.recycle();
						mBitmapCount--;
					}
				}
			}
		};
	};

}
