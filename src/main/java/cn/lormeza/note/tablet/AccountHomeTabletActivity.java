/*
 * Tablet entry point for the account home screen. The static start helpers pass this class to the
 * base launchers, and the overrides supply one fragment per section. Messages and documents get
 * tablet-specific fragments, while dynamics, favorites and the share list reuse the shared ones.
 */
package cn.lormeza.note.tablet;

import android.content.Context;

import cn.lormeza.note.AccountHomeBaseActivity;
import cn.lormeza.note.fragment.AccountHomeBaseFragment;
import cn.lormeza.note.fragment.AccountHomeDynamicsFragment;
import cn.lormeza.note.fragment.AccountHomeFavoritesNoteFragment;
import cn.lormeza.note.fragment.AccountHomeShareListFragment;

public class AccountHomeTabletActivity extends AccountHomeBaseActivity {

    public static void start(Context context) {
        start(context, AccountHomeTabletActivity.class);
    }

    public static void startMessages(Context context) {
        startMessages(context, AccountHomeTabletActivity.class);
    }

    @Override
    protected AccountHomeBaseFragment getMessagesFragment(boolean pin) {
        return AccountHomeMessagesTabletFragment.newInstance(pin);
    }

    @Override
    protected AccountHomeBaseFragment getDocumentsFragment(boolean pin) {
        return AccountHomeDocumentsTabletFragment.newInstance(pin);
    }

    @Override
    protected AccountHomeBaseFragment getDynamicsFragment(boolean pin) {
        return AccountHomeDynamicsFragment.newInstance(pin);
    }

    @Override
    protected AccountHomeFavoritesNoteFragment getFavoritesFragment(boolean pin) {
        return AccountHomeFavoritesNoteFragment.newInstance(pin);
    }

    @Override
    protected AccountHomeBaseFragment getShareListFragment(boolean pin) {
        // The share-list fragment is built through the generic newInstance, with its class passed
        // explicitly.
        return AccountHomeShareListFragment.newInstance(pin, AccountHomeShareListFragment.class);
    }
}
