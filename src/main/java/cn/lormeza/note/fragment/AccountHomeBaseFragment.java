package cn.lormeza.note.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import cn.lormeza.note.AccountHomeBaseActivity;
import cn.lormeza.note.sdk.AccountHomeHelper;

/**
 * A content page of the account home screen (documents, messages, favorites, ...). The home
 * activity shows one at a time and tells it when to reload (refreshAllData) and when back is
 * pressed.
 */
public abstract class AccountHomeBaseFragment extends Fragment {
    private static final String ARG_REFRESH_DATA = "refresh_data";

    protected final Handler mHandler = new Handler();
    protected AccountHomeBaseActivity mHomeActivity;
    protected AccountHomeHelper mHelper;

    /**
     * refreshData: whether the page loads its data as soon as its views exist. The home screen
     * passes false when it switches pages from the drawer, and reloads once the drawer has closed.
     */
    public static <T extends AccountHomeBaseFragment> T newInstance(boolean refreshData, Class<T> fragmentClass) {
        T fragment;
        try {
            fragment = fragmentClass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Bundle args = new Bundle();
        args.putBoolean(ARG_REFRESH_DATA, refreshData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mHomeActivity = (AccountHomeBaseActivity) context;
        mHelper = mHomeActivity;
    }

    protected boolean isRefreshData() {
        Bundle args = getArguments();
        return args != null && args.getBoolean(ARG_REFRESH_DATA, false);
    }

    public abstract void refreshAllData();

    /**
     * True when the page used the back key itself.
     */
    public boolean onBackPressed() {
        return false;
    }
}
