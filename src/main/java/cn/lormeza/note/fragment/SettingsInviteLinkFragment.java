/*
 * Shows the invite-link settings: a permission entry whose summary and single-choice dialog both
 * come from the same five-label array, and a review entry. Picking a permission stores its index,
 * refreshes the summary and sets the host activity's result to OK; tapping the review entry also
 * sets that result.
 */
package cn.lormeza.note.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;

import cn.lormeza.note.R;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.settings.WizSystemSettings;

public class SettingsInviteLinkFragment extends WizBasePreferenceFragment {

    private Preference permissionPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(savedInstanceState, R.xml.wiz_invite_link_settings);
        getActivity().setTheme(R.style.SettingPreferenceTheme);
        init();
    }

    private void init() {
        permissionPreference = findPreference("inviteLinkPermission");
        findPreference("inviteLinkReView").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Only sets the result to OK; returning false leaves the click to default
                // handling.
                getActivity().setResult(Activity.RESULT_OK);
                return false;
            }
        });

        // The array order fixes what each index means: the dialog's which value is stored as is
        // and read back as the preselected item. For example, tapping the third item stores 2,
        // which is shown with the editor label.
        final int[] itemIds = new int[]{
                R.string.invite_permission_reader,
                R.string.invite_permission_author,
                R.string.invite_permission_editor,
                R.string.invite_permission_super,
                R.string.invite_permission_manager
        };

        // The summary is built from the stored setting and the labels above, and is rebuilt the
        // same way after each pick.
        String summary = WizSystemSettings.getInvitedLinkPermissionString(getActivity(), itemIds);
        permissionPreference.setSummary(summary);
        permissionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                WizDialogHelper.OnClickListener listener = new WizDialogHelper.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //点后更新值
                        WizSystemSettings.setInviteLinkPermission(getActivity(), which);
                        String summary = WizSystemSettings.getInvitedLinkPermissionString(getActivity(), itemIds);
                        permissionPreference.setSummary(summary);
                        getActivity().setResult(Activity.RESULT_OK);
                        // Closes the dialog right after a single pick.
                        dialog.cancel();
                    }
                };
                // Preselects the currently stored index so the dialog opens on the current
                // permission.
                int permissionIndex = WizSystemSettings.getInviteLinkPermissionIndex(getActivity());
                WizDialogHelper.showSingleChoiceDialog(getActivity(), R.string.invite_permission, itemIds, permissionIndex, listener);
                return false;
            }
        });
    }
}
