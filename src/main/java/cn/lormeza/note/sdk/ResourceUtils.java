/*
 * Resolves theme attributes: getColor reads a color attribute through styled attributes, and
 * getDrawable returns the resource id that a theme attribute points to.
 */
package cn.lormeza.note.sdk;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * 主题化资源获取
 */

public class ResourceUtils {

    public static int getColor(Context context, int resId) {
        TypedValue typedValue = new TypedValue();
        TypedArray typedArray = context.obtainStyledAttributes(typedValue.data, new int[]{resId});
        // Index 0 is the single requested attribute, and 0 is returned when it has no color.
        int color = typedArray.getColor(0, 0);
        typedArray.recycle();
        return color;
    }

    public static int getDrawable(Context context, int resId) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(resId, typedValue, true);
        return typedValue.resourceId;
    }
}
