/*
 * Reads screen facts and the CPU family from the Android framework. isTablet compares the
 * configuration's smallest screen width in dp with 600 on API 13 and up, and answers false below
 * that. The size and density methods read the context's DisplayMetrics. getCPUType answers "x86"
 * or "ARM", reading SUPPORTED_ABIS on API 21 and up and CPU_ABI before that.
 */
package cn.lormeza.sdk.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

public class DeviceUtil {
	private static final String CPU_TYPE_x86 = "x86";
	private static final String CPU_TYPE_ARM = "ARM";
	
	@SuppressWarnings("deprecation")
	public static boolean isTablet(Context context){
		// 3.2
		if (android.os.Build.VERSION.SDK_INT >= 13) {
			int smallestScreenWidthDp = getSmallestScreenWidthDp(context);
			// The smallest width does not change with rotation, so a screen of 600 by 960 dp is a
			// tablet in either orientation, while 599 gives false.
			if (smallestScreenWidthDp < 600) {
				return false;
			}
			return true;
		}
		// Below API 13 there is no smallestScreenWidthDp to read, so older devices never count as
		// tablets.
		return false;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private static int getSmallestScreenWidthDp(Context context) {
		Configuration config = context.getResources().getConfiguration();
        return config.smallestScreenWidthDp;
	}
	
	private static DisplayMetrics getDisplayMetrics(Context context){
		return context.getResources().getDisplayMetrics();
	}
	
	public static int getScreenWidthPx(Context context){
		DisplayMetrics metrics = getDisplayMetrics(context);
		return metrics.widthPixels;
	}
	
	public static int getScreenHeightPx(Context context){
		DisplayMetrics metrics = getDisplayMetrics(context);
		return metrics.heightPixels;
	}
	
	public static float getScreenDensity(Context context){
		DisplayMetrics metrics = getDisplayMetrics(context);
		return metrics.density;
	}

	@SuppressWarnings("deprecation")
	public static String getCPUType() {
		String type = CPU_TYPE_ARM;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
			type = getCPUType_V21();
		}else{
			String cpuAbi = Build.CPU_ABI;
			// This is an exact match, so any other value, including one that only contains "x86",
			// falls through to "ARM".
			if(cpuAbi.equals(CPU_TYPE_x86)){
				type = CPU_TYPE_x86;
			}else if(cpuAbi.contains("arm")){
				type = CPU_TYPE_ARM;
			}else{
				type = CPU_TYPE_ARM;
			}
		}
		return type;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static String getCPUType_V21() {
		String type = CPU_TYPE_ARM;
		String[] supportedAbis = Build.SUPPORTED_ABIS;
		// The first listed ABI containing "x86", such as "x86_64", gives "x86"; an empty list
		// leaves the "ARM" default.
		for (String abi : supportedAbis) {
			if(abi.contains(CPU_TYPE_x86)){
				type = CPU_TYPE_x86;
				break;
			}
		}
		return type;
	}

}
