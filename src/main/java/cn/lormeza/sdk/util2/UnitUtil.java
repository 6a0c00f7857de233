/*
 * Converts byte counts into readable strings in B, KB, MB or GB, picking the largest unit the
 * count reaches in binary 1024 steps. It also converts between dp, sp and pixels using the display
 * metrics of a context.
 */
package cn.lormeza.sdk.util2;

import android.content.Context;

import java.math.BigDecimal;

public class UnitUtil {
	
	private static final int SPACE_GB = 1024 * 1024 * 1024;
	private static final int SPACE_MB = 1024 * 1024;
	private static final int SPACE_KB = 1024;
	
	private static double b2KB(long space,int scale){
		double spaceKb =  ((double)space) / SPACE_KB;
		
		return getFormattedNumber(spaceKb,scale);
	}
	
	public static double b2MB(long space,int scale){
		
		double rs =  ((double)space) / SPACE_MB;
		
		return getFormattedNumber(rs,scale);
	}
	
	private static double b2GB(long space,int scale){
		
		double rs =  ((double)space) / SPACE_GB;
		
		return getFormattedNumber(rs,scale);
	}
	
	/**
	 * 格式化数字
	 * @param number 数字
	 * @param scale 小数点后位数，如果不大于0则不处理
	 * @return 格式化后的数字
	 */
	private static double getFormattedNumber(double number, int scale){
		// The double is converted exactly and rounded half up, e.g. 1.25 at scale 1 gives 1.3; a
		// scale of zero or less returns the unrounded value.
		if(scale > 0){
			BigDecimal bd = new BigDecimal(number);
			bd = bd.setScale(scale,BigDecimal.ROUND_HALF_UP);
			return bd.doubleValue();
		}else{
			return number;
		}
	}
	
	
	public static String getBestFormattedSpaceSizeStr(long space,int scale){
		
		StringBuilder spaceStringBuilder = new StringBuilder();
		// Example: 1536 bytes with scale 1 is below the GB and MB thresholds and becomes 1.5KB,
		// while 500 bytes prints as 500B with no scaling.
		if(space >= SPACE_GB){
			spaceStringBuilder.append(b2GB(space,scale));
			spaceStringBuilder.append("GB");
		}else if(space >= SPACE_MB){
			spaceStringBuilder.append(b2MB(space,scale));
			spaceStringBuilder.append("MB");
		}else if(space >= SPACE_KB){
			spaceStringBuilder.append(b2KB(space,scale));
			spaceStringBuilder.append("KB");
		}else{
			spaceStringBuilder.append(space);
			spaceStringBuilder.append("B");
		}
		
		return spaceStringBuilder.toString();
	}

	public static int dip2px(Context context, float dpValue) { 
		final float scale = context.getResources().getDisplayMetrics().density; 
		// Adding 0.5 before the int cast rounds positive results to the nearest pixel, e.g. 3dp at
		// density 1.5 is 4.5, which becomes 5.
		return (int) (dpValue * scale + 0.5f); 
	}
	
	public static int sp2px(Context context, float spValue) { 
		final float scale = context.getResources().getDisplayMetrics().scaledDensity; 
		return (int) (spValue * scale + 0.5f); 
	}
	
	
	public static int px2dip(Context context, float pxValue) { 
	    final float scale = context.getResources().getDisplayMetrics().density; 
	    return (int) (pxValue / scale + 0.5f); 
	}
	
}
