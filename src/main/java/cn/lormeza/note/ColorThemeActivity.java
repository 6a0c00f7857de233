/*
 * Opens the theme colour settings screen and supplies a ColorThemeFragment to the base preference
 * activity through getPreferenceFragment.
 */
package cn.lormeza.note;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceFragment;

import cn.lormeza.note.fragment.ColorThemeFragment;

/**
 * 主题色设置
 */

public class ColorThemeActivity extends WizPreferenceBaseActivity {
    public static void start(Context context) {
        context.startActivity(new Intent(context, ColorThemeActivity.class));
    }

    @Override
    protected PreferenceFragment getPreferenceFragment() {
        return new ColorThemeFragment();
    }
}
