/*
 * Reads a string-array resource through the given context's resources.
 */
package cn.lormeza.note.sdk;

import android.content.Context;

public class WizResources {

	public static String[] getStringArray(Context context, int resId) {
		return context.getResources().getStringArray(resId);
	}
}
