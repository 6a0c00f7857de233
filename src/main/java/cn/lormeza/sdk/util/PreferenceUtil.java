/*
 * Opens app-private SharedPreferences by name and returns either the preferences or a new editor
 * on them. Nothing is saved until the caller commits or applies the editor.
 */
package cn.lormeza.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {
    public static SharedPreferences.Editor getSharedPreferencesEditor(Context context, String name) {
        return getSharedPreferences(context, name).edit();
    }

    public static SharedPreferences getSharedPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
