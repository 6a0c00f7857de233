/*
 * Opens a named SharedPreferences store in private mode, or an editor for it. Edits take effect
 * only after apply or commit is called on that editor.
 */
package cn.lormeza.sdk.util2;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {
	public static SharedPreferences.Editor getSharedPreferencesEditor(Context ctx, String pref) {
		return getSharedPreferences(ctx, pref).edit();
	}
	
	public static SharedPreferences getSharedPreferences(Context ctx, String pref) {
		SharedPreferences sharedPreferences = ctx.getSharedPreferences(pref, Context.MODE_PRIVATE);
		return sharedPreferences;
	}
}
