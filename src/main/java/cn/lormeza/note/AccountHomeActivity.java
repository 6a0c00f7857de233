/*
 * Concrete account home screen that fills in the fragment factory methods AccountHomeBaseActivity
 * declares, one per section: messages, documents, dynamics, favorites and share list. Each
 * fragment is built through its newInstance with the isOwner flag passed straight through. The
 * static start helpers hand this class to the base versions so that the base launches this
 * subclass.
 */
package cn.lormeza.note;

import android.content.Context;

import cn.lormeza.note.fragment.AccountHomeBaseFragment;
import cn.lormeza.note.fragment.AccountHomeDocumentsFragment;
import cn.lormeza.note.fragment.AccountHomeDynamicsFragment;
import cn.lormeza.note.fragment.AccountHomeFavoritesNoteFragment;
import cn.lormeza.note.fragment.AccountHomeMessagesFragment;
import cn.lormeza.note.fragment.AccountHomeShareListFragment;

public class AccountHomeActivity extends AccountHomeBaseActivity {


    public static void start(Context context) {
        start(context, AccountHomeActivity.class);
    }

    public static void startMessages(Context context) {
        startMessages(context, AccountHomeActivity.class);
    }

    @Override
    protected AccountHomeBaseFragment getMessagesFragment(boolean isOwner) {
        return AccountHomeMessagesFragment.newInstance(isOwner);
    }

    @Override
    protected AccountHomeBaseFragment getDocumentsFragment(boolean isOwner) {
        return AccountHomeDocumentsFragment.newInstance(isOwner);
    }

    @Override
    protected AccountHomeBaseFragment getDynamicsFragment(boolean isOwner) {
        return AccountHomeDynamicsFragment.newInstance(isOwner);
    }

    @Override
    protected AccountHomeFavoritesNoteFragment getFavoritesFragment(boolean isOwner) {
        return AccountHomeFavoritesNoteFragment.newInstance(isOwner);
    }

    @Override
    protected AccountHomeBaseFragment getShareListFragment(boolean isOwner) {
        // The share list factory also takes the fragment class to build, here the share list
        // fragment itself.
        return AccountHomeShareListFragment.newInstance(isOwner, AccountHomeShareListFragment.class);
    }

}
