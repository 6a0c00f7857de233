/*
 * Fills a preference screen with the current account's level, points, traffic limit, traffic usage
 * and percent used, all read from the local user database. Tapping the level opens a web page
 * about grades, and tapping points opens RecycleNoteActivity. onCreate must load the preference
 * XML before init, because init finds each entry by key.
 */
package cn.lormeza.note.fragment;

import android.os.Bundle;
import android.preference.Preference;

import cn.lormeza.note.R;
import cn.lormeza.note.RecycleNoteActivity;
import cn.lormeza.note.WebViewActivity;
import cn.lormeza.sdk.api.WizApiUrl;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;

public class AccountInfoStatisticsFragment extends WizBasePreferenceFragment {

	private void init() {
		// These keys must exist in wiz_account_info_statistics. A missing key returns null, and
		// the setSummary calls below would fail.
		Preference grade = findPreference("infoStatisticGrade");
		Preference pointCurrent = findPreference("infoStatisticPoints");
		Preference tiffLimit = findPreference("infoStatisticLimit");
		Preference tiffUsage = findPreference("infoStatisticUsage");
		Preference tiffPercent = findPreference("infoStatisticUsed");

		// Opens the database for the user id stored in account settings. userLevel, userPoints and
		// the traffic values all come from it.
		WizDatabase db = WizDatabase.getDb(getActivity(), WizAccountSettings.getUserId(getActivity()), "");
		WizObject.WizUserInfo wizUserInfo = db.getUserInfo();

		grade.setSummary(wizUserInfo.userLevel);
		pointCurrent.setSummary(wizUserInfo.userPoints);
		tiffLimit.setSummary(db.getTrafficLimitString());
		tiffUsage.setSummary(db.getTrafficUsageString());
		double limitCount = db.getTrafficLimit();
		double usageCount = db.getTrafficUsage();
		// Share of traffic used, to two decimals: 25 used of 200 gives "12.50%". A zero limit
		// gives "0.00%".
		tiffPercent.setSummary(String.format("%.2f", limitCount != 0 ? usageCount / limitCount * 100 : 0.0) + "%");

		grade.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				startViewLevel();
				// Returning false means the click is not marked as consumed.
				return false;
			}
		});
		pointCurrent.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				RecycleNoteActivity.start(getActivity());
				return false;
			}
		});
	}

	private void startViewLevel() {
		WebViewActivity.start(getActivity(), R.string.grade, WizApiUrl.getAccountGradeIntroUrl());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences must be inflated here before init runs its findPreference calls.
		setContentView(savedInstanceState, R.xml.wiz_account_info_statistics);
		getActivity().setTheme(R.style.SettingPreferenceTheme);
		init();
	}

}
