package cn.lormeza.sdk;

import android.content.Context;

/**
 * Resource look-ups of the older settings screens.
 */
public class WizResources {
	public static String[] getStringArray(Context ctx, int id) {
		return ctx.getResources().getStringArray(id);
	}
}
