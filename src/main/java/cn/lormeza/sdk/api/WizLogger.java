/*
 * Gathers device and app facts for logging and usage reports. getDeviceInfo builds, once per
 * process, a shared map of the app's version name and code plus every Build field, and the
 * version, device-name and vendor checks read from that cache. Other checks parse Build.DISPLAY
 * directly to pick a theme type or decide shortcut support, probe ActionBar by reflection for a
 * SmartBar method, and gate reporting on the debuggable flag. logActionOneDay keeps a per-action
 * day stamp in private preferences so each action reaches the analytics store at most once per
 * day.
 */
package cn.lormeza.sdk.api;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.lormeza.analytics.AnalyticsLocalStorageManager;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WizLogger {
	/**
	 * Filled on the first getDeviceInfo call and never refreshed; keys are upper-cased Build field
	 * names plus VERSIONNAME and VERSIONCODE.
	 */
	private static ConcurrentHashMap<String, String> mInfos;
	/**
	 * Per-digit bounds for isMXFlymeSupportShortcut: the first digit of the version token is
	 * compared with 3, the second with 5 and the third with 5.
	 */
	private final static int[] FLYME_MX_UNSUPPORT_SHORTCUT_MAX_VERSION_CODE = { 3, 5, 5 };

	private synchronized static String getDeviceName(Context context) {
		String name;
		try {
			ConcurrentHashMap<String, String> deviceInfo = getDeviceInfo(context);
			// Null when no PRODUCT entry was stored; the catch only covers exceptions, so callers
			// can still get null.
			name = deviceInfo.get("PRODUCT");
		} catch (Exception e1) {
			name = "";
		}
		return name;
	}

	public synchronized static String getVersionCode(Context context) {
		String code;
		try {
			ConcurrentHashMap<String, String> deviceInfo = getDeviceInfo(context);
			code = deviceInfo.get("VERSIONCODE");
		} catch (Exception e1) {
			code = "";
		}
		return code;
	}

	public synchronized static String getVersionName(Context context) {
		String name;
		try {
			ConcurrentHashMap<String, String> deviceInfo = getDeviceInfo(context);
			name = deviceInfo.get("VERSIONNAME");
		} catch (Exception e1) {
			name = "";
		}
		return name;
	}

	private synchronized static ConcurrentHashMap<String, String> getDeviceInfo(
			Context context) {
		// Returning the cached map means a failed package lookup is never retried.
		if (mInfos != null) {
			return mInfos;
		}
		ConcurrentHashMap<String, String> infos = new ConcurrentHashMap<String, String>();
		// Assigned before it is filled; this method holds the class lock, so no other caller can
		// obtain the map until it returns fully built.
		mInfos = infos;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				// A missing versionName is stored as the text "null" because ConcurrentHashMap
				// rejects null values.
				String versionName = pi.versionName == null ? "null"
						: pi.versionName;
				String versionCode = pi.versionCode + "";
				infos.put("VERSIONNAME", versionName);
				infos.put("VERSIONCODE", versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				// Build.PRODUCT becomes the key PRODUCT; a field whose value is null throws on
				// toString and is skipped by the catch.
				infos.put(field.getName().toUpperCase(), field.get(null).toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mInfos;
	}

	public static String getDeviceInfosString(Context context) {
		StringBuilder sb = new StringBuilder();
		ConcurrentHashMap<String, String> deviceInfo = getDeviceInfo(context);
		// Iteration follows the hash map's order, not insertion order, so the lines come out in no
		// fixed order.
		for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			sb.append(key).append("=").append(value).append("\n");
		}
		return sb.toString();
	}
	
	public static boolean isMeizuMx(Context context) {
		String name = getDeviceName(context);
		if (name == null) {
			return false;
		}
		// Case-insensitive prefix test on the PRODUCT value; the empty name from a failed lookup
		// yields false.
		return name.toLowerCase().startsWith("meizu_mx");
	}

	public static boolean isMXFlymeSupportShortcut() {
		// Takes the first space-separated token that starts with a digit, has at least two
		// characters and holds a dot, then compares its digits in turn with the bound array. For
		// example, 4.0 returns true at once since 4 > 3, while 3.5.1 never exceeds a bound, ends
		// the loop and returns false. If no token qualifies, the method returns true.
		String[] array = Build.DISPLAY.split(" ");
		for (String string : array) {
			if (string.matches("^\\d.+") && string.contains(".")) {
				Pattern p = Pattern.compile("\\d");
				String tmp;
				int i = 0;
				Matcher m = p.matcher(string);
				while (m.find()) {
					tmp = m.group();
					try {
						if (Integer.parseInt(tmp) > FLYME_MX_UNSUPPORT_SHORTCUT_MAX_VERSION_CODE[i]) {
							return true;
						}
						i++;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return false;
			}
		}
		return true;
	}

	public enum ThemeType {
		COMMON, FLYME_BEFORE_3, FLYME_3
	}

	/**
	 * The distribution source the build was made for, from the application meta-data OEM_SOURCE;
	 * "" when it is not set.
	 */
	public static String getOEMSource(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Object source = info.metaData == null ? null : info.metaData.get("OEM_SOURCE");
			return source == null ? "" : source.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static boolean isMeizu(Context context) {
		String manufacturer = getDeviceInfo(context).get("MANUFACTURER");
		return manufacturer != null && manufacturer.toLowerCase().contains("meizu");
	}

	/**
	 * Only the action bar of a SmartBar system has setActionBarViewCollapsable.
	 */
	public static boolean hasSmartBar(Context context) {
		try {
			ActionBar.class.getMethod("setActionBarViewCollapsable", boolean.class);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * COMMON without a SmartBar; else by the Flyme version that Build.DISPLAY names (Flyme OS 3.0).
	 */
	public static ThemeType getThemeType(Context context) {
		if (!hasSmartBar(context)) {
			return ThemeType.COMMON;
		}
		// Captures the first number after the pattern's keyword, ignoring case and any non-digits
		// in between. A display text reading keyword, OS, 3.0 captures 3 and gives FLYME_3, while
		// 2.5 captures 2. No match at all also gives FLYME_BEFORE_3.
		Matcher m = Pattern.compile("(?i)flyme\\D*(\\d+)").matcher(Build.DISPLAY == null ? "" : Build.DISPLAY);
		if (m.find() && Integer.parseInt(m.group(1)) >= 3) {
			return ThemeType.FLYME_3;
		}
		return ThemeType.FLYME_BEFORE_3;
	}

	/**
	 * Debuggable builds send no usage reports.
	 */
	public static boolean ignoreReport(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Counts the action for the usage report at most once a day.
	 */
	public static void logActionOneDay(Activity activity, String action) {
		SharedPreferences sp = activity.getSharedPreferences("wiz_logger_actions", Context.MODE_PRIVATE);
		Calendar calendar = Calendar.getInstance();
		// Day-of-year is at most 366, so year*1000 plus it gives a distinct, increasing number for
		// each calendar day, and the -1 default never equals it.
		int day = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
		if (sp.getInt(action, -1) == day) {
			return;
		}
		// The stamp is saved before the action is counted, so a second call on the same day
		// returns early. apply writes to disk asynchronously.
		sp.edit().putInt(action, day).apply();
		AnalyticsLocalStorageManager.addAction(activity, action);
	}
}
