/*
 * A base for screens with a left SlidingMenu holding a fragment and a right MenuDrawer, plus night
 * mode and registration with WizApplication. onCreate applies the theme before the superclass
 * call, then registers the activity. WizApplication.removeActivity undoes that registration in
 * onDestroy. mMenuDrawer is only set by initSlidingMenuBase, so a subclass must call it before any
 * configuration change or back key reaches this class, or both will dereference null. Resume and
 * pause also run the password-protect and foreground checks.
 */
package cn.lormeza.note;

import android.content.res.Configuration;
import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import android.view.KeyEvent;

import cn.lormeza.note.fragment.AccountHomeSlidingMenuLeftFragment;
import cn.lormeza.note.sdk.NightModeHelper;
import cn.lormeza.sdk.WizActionBarHelper;
import cn.lormeza.note.WizApplication;
import cn.lormeza.note.sdk.WizLocalMisc;

import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import net.simonvt.menudrawer.MenuDrawer;

public abstract class WizBaseSlidingFragmentActivity extends SlidingFragmentActivity implements WizLocalMisc.MenuDrawerHelper {
	private MenuDrawer mMenuDrawer;
	protected AccountHomeSlidingMenuLeftFragment mSlidingMenuFragment;
	private NightModeHelper mNightModeHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate builds any views, or it will not apply to
		// them.
		initTheme();
		super.onCreate(savedInstanceState);
		WizActionBarHelper.initActionBar(this);
		mNightModeHelper = new NightModeHelper();
		mNightModeHelper.onActivityCreate(this);
		WizApplication.putActivity(this);
	}

	/**
	 * Protected so that a subclass can choose a different theme.
	 */
	protected void initTheme() {
		WizActionBarHelper.setTheme(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mMenuDrawer.closeMenu();
	}

	protected void initSlidingMenuBase(Bundle savedInstanceState, Class<? extends AccountHomeSlidingMenuLeftFragment> clazzSlidingMenu) {
		// 设置左侧边栏
		setBehindContentView(R.layout.frame_account_home_menu_left);
		// On a fresh start the fragment is created and added. On a restore the FragmentManager has
		// already re-added it, so it is only looked up, which avoids adding a duplicate.
		if (savedInstanceState == null) {
			FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
			try {
				// newInstance needs a public no-argument constructor. If it fails, the stack trace
				// is printed, no fragment is added and mSlidingMenuFragment stays null.
				mSlidingMenuFragment = clazzSlidingMenu.newInstance();
				t.replace(R.id.account_home_menu_frame_left, mSlidingMenuFragment);
				t.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			mSlidingMenuFragment = (AccountHomeSlidingMenuLeftFragment) this.getSupportFragmentManager().findFragmentById(
					R.id.account_home_menu_frame_left);
		}

		// customize the SlidingMenu
		SlidingMenu homeSlidingMenu = getSlidingMenu();
		homeSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		homeSlidingMenu.setShadowDrawable(R.drawable.shadow);
		homeSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		homeSlidingMenu.setFadeDegree(0.35f);
		// A swipe anywhere on the content can open the menu, not just a swipe from the edge.
		homeSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		homeSlidingMenu.setMode(SlidingMenu.LEFT);

		// The right drawer is created last. Until this runs, mMenuDrawer is null.
		mMenuDrawer = WizLocalMisc.getDefaultMenuDrawer(this, this);
	}

	public MenuDrawer getRightMenu() {
		return mMenuDrawer;
	}

	protected boolean isRightMenuShowing() {
		int drawerState = mMenuDrawer.getDrawerState();
		// A drawer that is still opening counts as showing.
		if (drawerState == MenuDrawer.STATE_OPEN || drawerState == MenuDrawer.STATE_OPENING) {
			return true;
		}
		return false;
	}

	@Override
	public NightModeHelper getNightModeHelper() {
		return mNightModeHelper;
	}

	@Override
	protected void onResume() {
		// Night mode is applied before super.onResume.
		mNightModeHelper.onActivityResume(this);

		super.onResume();
		WizLocalMisc.onRestartActionStartPasswordProtect(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The foreground check runs on every pause, after the superclass has paused.
		WizLocalMisc.onStopActionCheckAppForeground(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mNightModeHelper.onActivityFinish();
		WizApplication.removeActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back closes a showing right drawer and consumes the event. Otherwise the key goes to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && isRightMenuShowing()) {
			mMenuDrawer.closeMenu();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

}
