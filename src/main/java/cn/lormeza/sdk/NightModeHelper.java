/*
 * Dims an activity by laying a translucent black view over its window through the WindowManager.
 * Whether night mode is open is stored in WizStatusCenter under the NightView group, so each
 * resume shows or hides the overlay from that saved value. onActivityCreate must run first because
 * every other method uses the view it creates. onActivityDestory removes the view added by the
 * constructor.
 */
package cn.lormeza.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import cn.lormeza.sdk.api.WizStatusCenter;

public class NightModeHelper {

	private static class NightView {
		private View mNightView;
		private WindowManager mWindowManager;

		public NightView(Context context) {
			mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

			// NOT_FOCUSABLE and NOT_TOUCHABLE let focus and touches pass through to the activity
			// beneath.
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
			lp.gravity = Gravity.BOTTOM;
			// With bottom gravity, y shifts the overlay 10px up from the bottom edge.
			lp.y = 10;

			mNightView = new View(context);
			// An alpha of 0x99 is 153 of 255, about 60 percent opaque black.
			mNightView.setBackgroundColor(0x99000000);
			mWindowManager.addView(mNightView, lp);
			// Added hidden; onActivityResume then decides visibility from the saved state.
			mNightView.setVisibility(View.GONE);
		}

		public void show() {
			mNightView.setVisibility(View.VISIBLE);
			WizStatusCenter.setBool("NightView", "isNightModeOpen", true);
		}

		public void dismiss() {
			mNightView.setVisibility(View.GONE);
			WizStatusCenter.setBool("NightView", "isNightModeOpen", false);
		}

		public void destory() {
			mWindowManager.removeView(mNightView);
		}

		public boolean isOpen() {
			// Reads false when the value has never been set.
			return WizStatusCenter.getBool("NightView", "isNightModeOpen", false);
		}
	}

	private NightView mNightView;

	/*
	 * initial NightView information
	 */
	public void onActivityCreate(Activity activity) {
		mNightView = new NightView(activity);
	}

	/*
	 * show or hide NightView according to the saved night mode state
	 */
	public void onActivityResume() {
		if (mNightView.isOpen()) {
			mNightView.show();
		} else {
			mNightView.dismiss();
		}
	}

	public void onActivityDestory() {
		mNightView.destory();
	}

	/*
	 * open night mode
	 */
	public void open() {
		mNightView.show();
	}

	/*
	 * close night mode
	 */
	public void close() {
		mNightView.dismiss();
	}

	/*
	 * check out night mode is open or not
	 */
	public boolean isNightModeOpen() {
		return mNightView.isOpen();
	}
}
