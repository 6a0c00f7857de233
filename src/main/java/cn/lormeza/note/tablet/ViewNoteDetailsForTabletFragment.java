/*
 * Shows a note's details on tablets, using a WebView found in the hosting activity's view tree and
 * icons on the options menu. getWebView caches the WebView, and getScrollY, moveTop and
 * onDocumentLoadFinished then use that cached reference, so getWebView has to run before them.
 * onCreateOptionsMenu inflates the menu and keeps it. The favor, share, comment and remind icon
 * methods do nothing until that menu exists.
 */
package cn.lormeza.note.tablet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.lormeza.note.R;
import cn.lormeza.note.fragment.ViewNoteDetailsBaseFragment;
import cn.lormeza.note.sdk.WizLocalMisc;

public class ViewNoteDetailsForTabletFragment extends ViewNoteDetailsBaseFragment {
    /**
     * Null until onCreateOptionsMenu runs, so icon updates that arrive earlier are silently
     * dropped.
     */
    private Menu mMenu;
    private WebView mWebView;

    @Override
    protected int getScrollY() {
        return mWebView.getScrollY();
    }

    @Override
    protected WebView getWebView() {
        // Looks up the WebView from the activity rather than from this fragment's own root view,
        // and caches it for the scroll methods.
        mWebView = (WebView)getActivity().findViewById(R.id.webViewDocument);
        return mWebView;
    }

    @Override
    protected void hideFavorIcon() {
        if (mMenu != null) {
            mMenu.removeItem(R.id.view_note_action_favor);
        }
    }

    @Override
    protected void hideShareIcon() {
        if (mMenu != null) {
            mMenu.removeItem(R.id.view_note_action_share);
        }
    }

    @Override
    protected void moveTop() {
        mWebView.scrollTo(0, 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_view_note_action, menu);
        // Stored before updateOptionsMenu so any icon method reached from that call already acts
        // on this menu.
        mMenu = menu;
        updateOptionsMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_view_note_details_for_tablet, container, false);
    }

    @Override
    protected void onDocumentLoadFinished() {
        // Restores the saved reading position by running script in the page; readProgressX 0 and
        // readProgressY 350 give scrollLeft=0 and scrollTop=350.
        mWebView.loadUrl("javascript:{document.body.scrollLeft=" + mDocument.readProgressX
                + "; document.body.scrollTop=" + mDocument.readProgressY + ";}");
    }

    @Override
    protected void refreshCommentCountIcon(int commentCount) {
        Menu menu = mMenu;
        if (menu == null) {
            return;
        }

        MenuItem item = menu.findItem(R.id.view_note_action_comment);
        item.setIcon(WizLocalMisc.getCommentNumDrawableResIdForActionbar(commentCount, mActivity));
    }

    @Override
    protected void refreshRemindIcon(boolean isTimesUp) {
        // The icon comes from the theme attribute, or the tablet drawable if the theme lacks it;
        // isTimesUp does not change the choice.
        int resId = WizLocalMisc.getResourceIdByAttr(mActivity, R.attr.iconActionRemind, R.drawable.icon_action_view_note_remind_tablet);

        if (mMenu != null) {
            MenuItem item = mMenu.findItem(R.id.view_note_action_remind);
            item.setIcon(resId);
        }
    }

    @Override
    protected void setFavorIcon(boolean isFavor, int favorCount) {
        if (mMenu != null) {
            mMenu.findItem(R.id.view_note_action_favor).setIcon(WizLocalMisc.getFavorCountIconRest(favorCount, mActivity));
        }
    }

    @Override
    protected void setupHeaders(int currentRemindState) {
    	// do nothing on tablet device
    }
}
