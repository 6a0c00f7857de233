/*
 * Turns byte counts into KB, MB or GB using powers of 1024, with optional half-up rounding. It
 * also converts between dp, sp and pixels using the display density.
 */
package cn.lormeza.sdk.util;

import android.content.Context;

import java.math.BigDecimal;

public class UnitUtil {

    private static final int SPACE_KB = 1024;
    private static final int SPACE_MB = 1024 * 1024;
    /**
     * 1024³ is 1,073,741,824, which still fits in an int.
     */
    private static final int SPACE_GB = 1024 * 1024 * 1024;

    private static double b2KB(long size, int scale) {
        double res = size * 1.0 / SPACE_KB;
        return getFormattedNumber(res, scale);
    }

    public static double b2MB(long size, int scale) {
        double res = size * 1.0 / SPACE_MB;
        return getFormattedNumber(res, scale);
    }

    private static double b2GB(long size, int scale) {
        double res = size * 1.0 / SPACE_GB;
        return getFormattedNumber(res, scale);
    }

    /**
     * A scale of zero or less returns the raw quotient. Otherwise a BigDecimal is built from the
     * double and rounded half up, e.g. 1,572,864 bytes in MB at scale 2 gives 1.5.
     */
    private static double getFormattedNumber(double res, int scale) {
        if (scale <= 0) {
            return res;
        }

        BigDecimal numberBigDecimal = new BigDecimal(res);
        res = numberBigDecimal.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
        return res;
    }

    /**
     * Picks the largest unit the size reaches, e.g. 1536 at scale 1 gives "1.5KB". Sizes under
     * 1024 print as whole bytes, e.g. "512B", and an exact unit prints as "1.0GB".
     */
    public static String getBestFormattedSpaceSizeStr(long size, int scale) {
        StringBuilder sb = new StringBuilder();
        if (size >= SPACE_GB) {
            sb.append(b2GB(size, scale)).append("GB");
        } else if (size >= SPACE_MB) {
            sb.append(b2MB(size, scale)).append("MB");
        } else if (size >= SPACE_KB) {
            sb.append(b2KB(size, scale)).append("KB");
        } else {
            sb.append(size).append("B");
        }
        return sb.toString();
    }


    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds non-negative values to the nearest pixel, e.g.
        // 10dp at density 2.75 gives 27.5 + 0.5, then 28.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int sp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

}
