/*
 * Builds the drawer's entries from the helper's data and keeps the header, the page list and the
 * "create team" row up to date. The hosting context must be both the selection listener and the
 * AccountHomeHelper. Both are taken in onAttach, and the view-bound refreshes do nothing until
 * onCreateView has run. A tap on a list row reports that row's kb guid, asks the helper to switch
 * content, then closes the drawer.
 */
package cn.lormeza.note.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.lormeza.note.AccountInfoAndSettingsActivity;
import cn.lormeza.note.CreateBizActivity;
import cn.lormeza.note.R;
import cn.lormeza.note.SettingsActivity;
import cn.lormeza.note.sdk.AccountHomeHelper;
import cn.lormeza.sdk.api.WizAvatarCache;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer of the account home screen: the signed-in account (opens the account screen), the
 * pages of the home screen (personal notes, messages, favorites, group activity, shared notes and
 * each group), "create team" and settings. Picking a page hands its kb guid (or page name) to the
 * home activity, which switches the content and closes the drawer.
 */
public class AccountHomeSlidingMenuFragment extends Fragment {

    /**
     * This is implemented by the hosting activity. The drawer uses OnMenuListItemSelected and
     * closeDrawer.
     */
    public interface OnMenuListItemSelectedListener {
        void OnMenuListItemSelected(String kbGuid);

        void closeDrawer();

        void hideActivity();
    }

    private OnMenuListItemSelectedListener mListener;
    private AccountHomeHelper mHelper;

    private ImageView mAvatarView;
    private TextView mUserNameView;
    private ListView mMenuList;
    private View mCreateBizView;
    /**
     * The adapter is built on this same list, so refreshAccountAndGroupInfo changes the entries in
     * place and then notifies the adapter.
     */
    private final List<MenuEntry> mEntries = new ArrayList<MenuEntry>();
    private ArrayAdapter<MenuEntry> mAdapter;

    /**
     * One row of the page list. ArrayAdapter shows toString, which is the label, while kbGuid
     * identifies the page.
     */
    private static class MenuEntry {
        final String kbGuid;
        final String label;

        MenuEntry(String kbGuid, String label) {
            this.kbGuid = kbGuid;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement both interfaces, or this cast fails with a ClassCastException.
        mListener = (OnMenuListItemSelectedListener) context;
        mHelper = (AccountHomeHelper) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_home_sliding_menu, container, false);
        mAvatarView = (ImageView) view.findViewById(R.id.sliding_menu_avatar);
        mUserNameView = (TextView) view.findViewById(R.id.sliding_menu_user_name);
        view.findViewById(R.id.sliding_menu_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountInfoAndSettingsActivity.startForResult(AccountHomeSlidingMenuFragment.this);
            }
        });
        mCreateBizView = view.findViewById(R.id.sliding_menu_create_biz);
        mCreateBizView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateBizActivity.startForResult(getActivity());
            }
        });
        view.findViewById(R.id.sliding_menu_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsActivity.start(getActivity());
            }
        });
        mMenuList = (ListView) view.findViewById(R.id.sliding_menu_list);
        // With single choice, the row of the current page stays highlighted.
        mMenuList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mAdapter = new ArrayAdapter<MenuEntry>(getActivity(), android.R.layout.simple_list_item_activated_1, mEntries);
        mMenuList.setAdapter(mAdapter);
        mMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Position indexes mEntries directly, since that list backs the adapter.
                mListener.OnMenuListItemSelected(mEntries.get(position).kbGuid);
                mHelper.switchContentFragment();
                mListener.closeDrawer();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views exist now, so the null guards in these refreshes let them run.
        refreshAccountAndGroupInfo();
        refreshCreateBizView();
        // This runs after refreshCreateBizView because it can only hide the row. Running it first
        // would let the group check show the row again for an anonymous user.
        visibleCreateBizViewByAnonymousUser();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The account screen reports a changed name or avatar.
        if (requestCode == AccountInfoAndSettingsActivity.ACTIVITY_ID && resultCode == Activity.RESULT_OK) {
            refreshAccountAndGroupInfo();
        }
    }

    private String getUserId() {
        return mHelper.getUserId_2();
    }

    /**
     * Reloads the account header and the page list: the unread count and the groups may have
     * changed.
     */
    public void refreshAccountAndGroupInfo() {
        // This is called from outside too, so before the views exist it does nothing.
        if (mMenuList == null) {
            return;
        }
        String userId = getUserId();
        WizObject.WizUserInfo userInfo = mHelper.getPersonalDb().getUserInfo();
        String name = userInfo.getDisplayName();
        // An empty display name falls back to the user id.
        mUserNameView.setText(TextUtils.isEmpty(name) ? userId : name);
        // Anonymous ids skip the avatar lookup. They get the default avatar, as does any account
        // whose cached avatar or bitmap is missing.
        WizObject.WizAvatar avatar = WizDatabase.isAnonymousUserId(userId) ? null
                : WizAvatarCache.getAvatar(getActivity(), userId, userId);
        if (avatar != null && avatar.bitmap != null) {
            mAvatarView.setImageBitmap(avatar.bitmap);
        } else {
            mAvatarView.setImageResource(R.drawable.default_user_avatar);
        }

        // The list is rebuilt from scratch in a fixed order: personal notes (empty guid),
        // messages, favorites, group activity, shared notes, then each group in the helper's
        // order.
        mEntries.clear();
        mEntries.add(new MenuEntry("", getString(R.string.personal_notes)));
        String unread = mHelper.getUnreadMessagesCount();
        String messages = getString(R.string.messages);
        mEntries.add(new MenuEntry(AccountHomeMessagesBaseFragment.MESSAGES_KBGUID,
                TextUtils.isEmpty(unread) ? messages : messages + " (" + unread + ")"));
        mEntries.add(new MenuEntry(AccountHomeFavoritesNoteFragment.FAVORITE_KBGUID, getString(R.string.favorites_note)));
        mEntries.add(new MenuEntry(AccountHomeDynamicsBaseFragment.DYNAMICS_KBGUID, getString(R.string.group_dynamics)));
        mEntries.add(new MenuEntry(AccountHomeShareListFragment.SHARE_LIST_KBGUID, getString(R.string.share_list)));
        for (WizObject.WizKb group : mHelper.getAllGroups()) {
            mEntries.add(new MenuEntry(group.kbGuid, group.name));
        }
        mAdapter.notifyDataSetChanged();

        // Each entry whose guid equals the helper's current guid is checked. In single-choice
        // mode, a later match replaces an earlier one.
        String current = mHelper.getKbGuid();
        for (int i = 0; i < mEntries.size(); i++) {
            if (TextUtils.equals(mEntries.get(i).kbGuid, current)) {
                mMenuList.setItemChecked(i, true);
            }
        }
    }

    /**
     * "Create team" is offered to users who are in no team yet.
     */
    public void refreshCreateBizView() {
        if (mCreateBizView == null) {
            return;
        }
        // The row is shown only when the helper reports no team groups, and is hidden otherwise.
        mCreateBizView.setVisibility(mHelper.getBizGroups().isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The local account tried without sign-up can't create a team.
     */
    public void visibleCreateBizViewByAnonymousUser() {
        if (mCreateBizView != null && WizDatabase.isAnonymousUserId(getUserId())) {
            mCreateBizView.setVisibility(View.GONE);
        }
    }
}
