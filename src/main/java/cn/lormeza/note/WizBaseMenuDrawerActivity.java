/*
 * A base activity that gives subclasses a right-side MenuDrawer and a NightModeHelper. Both are
 * created in onCreate after the superclass call. The drawer's contents are regenerated each time
 * it settles fully open. The back key, or a configuration change, closes an open drawer before
 * anything else happens. Whenever the window gains focus, the menu-drawer guide is requested.
 */
package cn.lormeza.note;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import cn.lormeza.note.guide.UserGuideFloatView;
import cn.lormeza.note.sdk.NightModeHelper;
import cn.lormeza.note.sdk.WizLocalMisc;

import net.simonvt.menudrawer.MenuDrawer;

public abstract class WizBaseMenuDrawerActivity extends WizBaseActivity implements WizLocalMisc.MenuDrawerHelper {
	private MenuDrawer mMenuDrawer;
	private NightModeHelper mNightModeHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created after super.onCreate and released in onDestroy, so its lifetime matches the
		// activity's.
		mNightModeHelper = new NightModeHelper();
		mNightModeHelper.onActivityCreate(this);
		mMenuDrawer = WizLocalMisc.getDefaultMenuDrawer(this, this);
		mMenuDrawer.setOnDrawerStateChangeListener(new MenuDrawer.OnDrawerStateChangeListener() {

			@Override
			public void onDrawerSlide(float openRatio, int offsetPixels) {
			}

			@Override
			public void onDrawerStateChange(int oldState, int newState) {
				switch (newState) {
				// Only the settled open state triggers the refresh. Opening, closing and sliding
				// do not.
				case MenuDrawer.STATE_OPEN:
					WizLocalMisc.changeMenuDrawerView(WizBaseMenuDrawerActivity.this, WizBaseMenuDrawerActivity.this, mMenuDrawer);
					break;

				default:
					break;
				}
			}

		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Requested on every focus gain. Whether the guide actually appears is left to
			// UserGuideFloatView.
			UserGuideFloatView.showGuideWindow(this, UserGuideFloatView.GuideWindowType.MenuDrawerGuid);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// An open drawer is closed whenever the configuration changes.
		mMenuDrawer.closeMenu();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mNightModeHelper.onActivityFinish();
	}

	protected MenuDrawer getRightMenu() {
		return mMenuDrawer;
	}

	@Override
	public NightModeHelper getNightModeHelper() {
		return mNightModeHelper;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			int drawerState = mMenuDrawer.getDrawerState();
			// A drawer that is still opening also counts as open, so back during the animation
			// closes it instead of leaving the screen.
			if (drawerState == MenuDrawer.STATE_OPEN || drawerState == MenuDrawer.STATE_OPENING) {
				mMenuDrawer.closeMenu();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
