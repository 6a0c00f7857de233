/*
 * initActionBar passes the activity's support action bar to initActionBarCore, which sets the
 * logo, then the header background, then a bottom split background chosen by the theme type
 * WizLogger reports. setTheme and changeThemeForBottomToTop call Activity.setTheme, which affects
 * only views inflated afterwards, and on FLYME_3 they also lock the screen to portrait.
 */
package cn.lormeza.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import cn.lormeza.sdk.api.WizLogger;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Applies the Wiz logo, backgrounds and themes to AppCompat action bars, with special cases for
 * Flyme and SmartBar devices.
 */
public class WizActionBarHelper {
	/**
	 * 设置activity的bar
	 * 
	 * @param activity
	 */
	public static void initActionBar(AppCompatActivity activity) {
		// This may be null when the activity has no action bar; each later step checks for null.
		ActionBar bar = activity.getSupportActionBar();

		initActionBarCore(bar, activity);
	}

	private static void initActionBarCore(ActionBar bar, Context ctx) {
		if (bar != null) {
			try {
				bar.setLogo(R.drawable.wiz_logo);
			} catch (Exception e) {
				// A logo failure is only logged, so the backgrounds are still applied.
				e.printStackTrace();
			}
		}
		setBackgroundDrawable(bar, ctx, R.drawable.wiz_action_bar_header);
		initActionBarSplitBackgroundDrawable(bar, ctx);
	}

	public static void setBackgroundDrawable(ActionBar bar, Context ctx,
			int resid) {
		if (bar != null) {
			try {
				bar.setBackgroundDrawable(ctx.getResources().getDrawable(resid));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static void initActionBarSplitBackgroundDrawable(ActionBar bar,
			Context ctx) {
		// Theme types other than COMMON and the two Flyme cases leave the split background
		// unchanged.
		switch (WizLogger.getThemeType(ctx)) {
		case COMMON:
			if (bar != null) {
				try {
					bar.setSplitBackgroundDrawable(ctx.getResources()
							.getDrawable(R.drawable.wiz_action_bar_bottom_common));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case FLYME_BEFORE_3:
		case FLYME_3:
			if (bar != null) {
				try {
					bar.setSplitBackgroundDrawable(ctx.getResources()
							.getDrawable(R.drawable.wiz_action_bar_bottom_smart_bar));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}

	/**
	 * 设置主题，flyme3 下使用专用主题并固定竖屏
	 * 
	 * @param activity
	 */
	public static void setTheme(Activity activity) {
		// FLYME_3 gets its own theme and portrait; every other type gets the light theme.
		if (WizLogger.getThemeType(activity) == WizLogger.ThemeType.FLYME_3) {
			activity.setTheme(R.style.Wiz_Theme_ActionBar_Flyme3);
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			activity.setTheme(R.style.Wiz_Theme_ActionBar_Light);
		}
	}

	/**
	 * 区分自定义导航栏是否为底部或者顶部
	 * 
	 * @param activity
	 * @param themeId
	 */
	public static void changeThemeForBottomToTop(Activity activity, int themeId) {
		// Any other themeId is ignored and no theme is set. On FLYME_3 the bottom-to-top theme is
		// replaced by its SmartBar3 variant.
		if (themeId == R.style.Wiz_Theme_ActionBar_BottomToTop) {
			if (WizLogger.getThemeType(activity) == WizLogger.ThemeType.FLYME_3) {
				themeId = R.style.Wiz_Theme_ActionBar_BottomToTop_SmartBar3;
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			activity.setTheme(themeId);
		}
	}
	
	/*
	 * 有 SmartBar 的设备上拆分 ActionBar
	 */
	@SuppressLint("InlinedApi")
	public static void setSplitForMX(Context context,Activity sherlock){
		// The split is enabled only on devices that WizLogger reports as having a smart bar.
		if (WizLogger.hasSmartBar(context)) {
			sherlock.getWindow().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
		}
	}
}
