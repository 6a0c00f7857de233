/*
 * Copies a branded welcome logo to disk for builds whose source starts with "oem_". The first
 * drawable resource whose name starts with the logo prefix is saved as a PNG under the account
 * data root. A success flag in the "config" preferences stops later copies.
 * getOEMBackgroundWelcomeLogo loads that file and locks the activity to portrait when the file is
 * found.
 */
package cn.lormeza.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import cn.lormeza.sdk.api.WizLogger;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.ImageUtil;

import java.lang.reflect.Field;

public class OEMHelper {

	/**
	 * Computed once per process from the data root on first use; later changes to the root are not
	 * picked up.
	 */
	private static String OEM_WELCOME_LOGO_PATH;
	private static final String OEM_WELCOME_LOGO = "oem_background_welcome_logo";

	public static void initOEMBackgroundWelcomeLogo(Context ctx) {
		String oem = WizLogger.getOEMSource(ctx);
		if (TextUtils.isEmpty(oem) || !oem.startsWith("oem_")) {
			return;
		}

		// The flag becomes true only after a successful save. A failed save stores false, so the
		// next call tries again.
		boolean isJudgeDrawable = getPreference(ctx, false);
		if (!isJudgeDrawable) {

			Integer oemWelcomeLogoId = findOEMResourse(ctx);
			// -1 means no matching resource; the Integer is unboxed for the comparison.
			if (oemWelcomeLogoId == -1) {
				return;
			} else {
				BitmapDrawable drawable = (BitmapDrawable) ctx.getResources().getDrawable(oemWelcomeLogoId.intValue());
				String path = getOEMLogoPath(ctx);
				if (!TextUtils.isEmpty(path)) {
					boolean isSuccess = ImageUtil.saveBitmap(drawable.getBitmap(), path);
					setPreference(ctx, isSuccess);
				}
			}
		}

	}

	public static Drawable getOEMBackgroundWelcomeLogo(Activity activity) {
		String path = getOEMLogoPath(activity);
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		Drawable drawable = ImageUtil.getDrawableFromSDCard(path);
		if (drawable != null) {
			// Portrait is requested only when the file exists and loads as a drawable.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		return drawable;
	}

	private static String getOEMLogoPath(Context ctx) {

		if (OEM_WELCOME_LOGO_PATH == null) {
			String path = WizAccountSettings.getDataRootPath(ctx);
			path = FileUtil.pathAddBackslash(path);
			OEM_WELCOME_LOGO_PATH = path + OEM_WELCOME_LOGO + ".png";
		}
		return OEM_WELCOME_LOGO_PATH;
	}

	@SuppressLint("DefaultLocale")
	private static Integer findOEMResourse(Context ctx) {
		// Scans the generated drawable fields by name, lower-cased, and returns the first that
		// matches and can be read. A field that throws is skipped and the scan goes on.
		Field[] fields = cn.lormeza.note.R.drawable.class.getDeclaredFields();
		for (Field field : fields) {
			if (field.getName().toLowerCase().startsWith(OEM_WELCOME_LOGO)) {
				try {
					return (Integer) field.get(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return -1;
	}

	private static void setPreference(Context ctx, boolean val) {
		SharedPreferences sp = ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(OEM_WELCOME_LOGO, val);
		editor.commit();
	}

	private static boolean getPreference(Context ctx, boolean defaultValue) {
		SharedPreferences sp = ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
		return sp.getBoolean(OEM_WELCOME_LOGO, defaultValue);
	}

}
