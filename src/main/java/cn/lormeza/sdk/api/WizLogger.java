package cn.lormeza.sdk.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WizLogger {
	private static ConcurrentHashMap<String, String> mInfos;
	private final static int[] FLYME_MX_UNSUPPORT_SHORTCUT_MAX_VERSION_CODE = { 3, 5, 5 };

	/**
	 * Returns null when PRODUCT is absent, and "" if reading the info throws.
	 */
	private synchronized static String getDeviceName(Context context) {
		String name;
		try {
			ConcurrentHashMap<String, String> deviceInfo = getDeviceInfo(context);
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

	/**
	 * The map is cached before it is filled, so it is built once per process. A failure below
	 * leaves its keys absent on every later call.
	 */
	private synchronized static ConcurrentHashMap<String, String> getDeviceInfo(
			Context context) {
		if (mInfos != null) {
			return mInfos;
		}
		ConcurrentHashMap<String, String> infos = new ConcurrentHashMap<String, String>();
		mInfos = infos;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				String versionName = pi.versionName == null ? "null"
						: pi.versionName;
				String versionCode = pi.versionCode + "";
				infos.put("VERSIONNAME", versionName);
				infos.put("VERSIONCODE", versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Each declared Build field is stored under its upper-cased name, such as PRODUCT or
		// DISPLAY. A null field throws on toString and is skipped.
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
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
		return name.toLowerCase().startsWith("meizu_mx");
	}

	/**
	 * Checks the first space-separated Build.DISPLAY token that starts with a digit and contains a
	 * dot. Its digits are compared in turn with 3, 5, 5, and the first digit above its limit
	 * returns true. "3.6.0" gives true and "3.5.5" false. With no such token, the result is true.
	 */
	public static boolean isMXFlymeSupportShortcut() {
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
}
