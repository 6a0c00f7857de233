/*
 * Lets the user pick the app's color theme from seven checkbox entries that act as a single-choice
 * list. init() checks the box whose stored theme index matches and attaches this fragment as click
 * and change listener to all seven. A click stores the chosen index in system settings and
 * recreates the app's activities so the theme applies. The autumn and spring themes require VIP;
 * without it an upgrade dialog appears instead.
 */
package cn.lormeza.note.fragment;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;

import cn.lormeza.note.R;
import cn.lormeza.note.WizApplication;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;

public class ColorThemeFragment extends WizBasePreferenceFragment implements OnPreferenceChangeListener,
        OnPreferenceClickListener {
    /**
     * The seven entries map, in declaration order, to theme indexes 0, 1, 2, 3, 5, 6 and 7.
     */
    private CheckBoxPreference classicBlue;
    private CheckBoxPreference universe;
    private CheckBoxPreference pink;
    private CheckBoxPreference black;
    private CheckBoxPreference night;
    private CheckBoxPreference autumn;
    private CheckBoxPreference spring;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(savedInstanceState, R.xml.wiz_color_theme);
        getActivity().setTheme(R.style.SettingPreferenceTheme);
        init();
    }

    private void init() {
        classicBlue = (CheckBoxPreference) findPreference("colorThemeClassicBlue");
        universe = (CheckBoxPreference) findPreference("colorThemeClassicUniverse");
        pink = (CheckBoxPreference) findPreference("colorThemeClassicPink");
        black = (CheckBoxPreference) findPreference("colorThemeClassicBlack");
        night = (CheckBoxPreference) findPreference("colorThemeClassicNight");
        autumn = (CheckBoxPreference) findPreference("colorThemeClassicAutumn");
        spring = (CheckBoxPreference) findPreference("colorThemeClassicSpring");
        // Exactly one box is checked when the stored index matches one of these values. Any other
        // index, such as 4, leaves all seven unchecked.
        int index = WizSystemSettings.getThemeIndex(getActivity());
        classicBlue.setChecked(index == 0);
        universe.setChecked(index == 1);
        pink.setChecked(index == 2);
        black.setChecked(index == 3);
        night.setChecked(index == 5);
        autumn.setChecked(index == 6);
        spring.setChecked(index == 7);

        classicBlue.setOnPreferenceChangeListener(this);
        classicBlue.setOnPreferenceClickListener(this);
        universe.setOnPreferenceChangeListener(this);
        universe.setOnPreferenceClickListener(this);
        pink.setOnPreferenceChangeListener(this);
        pink.setOnPreferenceClickListener(this);
        black.setOnPreferenceChangeListener(this);
        black.setOnPreferenceClickListener(this);
        night.setOnPreferenceChangeListener(this);
        night.setOnPreferenceClickListener(this);
        autumn.setOnPreferenceChangeListener(this);
        autumn.setOnPreferenceClickListener(this);
        spring.setOnPreferenceChangeListener(this);
        spring.setOnPreferenceClickListener(this);

    }

    /**
     * Opened lazily by isVIP() the first time it is needed and reused afterwards.
     */
    private WizDatabase db;

    private boolean isVIP() {
        if (db == null) {
            // Resolved with the current user id from account settings.
            db = WizDatabase.getDb(getActivity(), WizAccountSettings.getUserId(getActivity()), null);
        }
        return db.isVip();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == classicBlue) {
            WizSystemSettings.setThemeIndex(getActivity(), 0);
        } else if (preference == universe) {
            WizSystemSettings.setThemeIndex(getActivity(), 1);
        } else if (preference == pink) {
            WizSystemSettings.setThemeIndex(getActivity(), 2);
        } else if (preference == black) {
            WizSystemSettings.setThemeIndex(getActivity(), 3);
        } else if (preference == night) {
            WizSystemSettings.setThemeIndex(getActivity(), 5);
        } else if (preference == autumn) {
            if (!isVIP()) {
                WizDialogHelper.showUpgradeVipForThemeDialog(getActivity());
                return false;
            }
            WizSystemSettings.setThemeIndex(getActivity(), 6);
        } else if (preference == spring) {
            if (!isVIP()) {
                WizDialogHelper.showUpgradeVipForThemeDialog(getActivity());
                return false;
            }
            WizSystemSettings.setThemeIndex(getActivity(), 7);
        }

        // 重启activity
        WizApplication.recreateActivities();
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return false;
    }

}
