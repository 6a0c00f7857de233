/*
 * Hosts the account home screen: a navigation drawer, a tab strip, a wave-shaped sync progress
 * header and one content fragment, which subclasses supply through the abstract get...Fragment
 * factories. The drawer menu reports a chosen kb guid through OnMenuListItemSelected.
 * switchContentFragment compares that guid with the last shown one to pick a fragment, and the
 * data refresh waits until the drawer closes. Sync, message and group-info events arrive through
 * the listeners registered in init and removed in onDestroy; they move the wave progress, queue
 * prompts for deleted notes and may offer messages as the home page. At start, a one-off async
 * task collects edited notes to prompt about and sets up templates, medals and ads.
 */
package cn.lormeza.note;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.lormeza.custom.waterwaveprogress.WaveView;
import cn.lormeza.note.fragment.AccountHomeBaseFragment;
import cn.lormeza.note.fragment.AccountHomeBaseHideWaveTabFragment;
import cn.lormeza.note.fragment.AccountHomeDocumentsBaseFragment;
import cn.lormeza.note.fragment.AccountHomeDocumentsBaseFragment.NewNoteSource;
import cn.lormeza.note.fragment.AccountHomeFavoritesNoteFragment;
import cn.lormeza.note.fragment.AccountHomeMessagesBaseFragment;
import cn.lormeza.note.fragment.AccountHomeShareListFragment;
import cn.lormeza.note.fragment.AccountHomeSlidingMenuFragment;
import cn.lormeza.note.receiver.WizWidget;
import cn.lormeza.note.sdk.AccountHomeHelper;
import cn.lormeza.note.sdk.LaunchEditDocumentHelper;
import cn.lormeza.note.sdk.LaunchEditDocumentHelper.LaunchType;
import cn.lormeza.note.sdk.LoginHelper;
import cn.lormeza.note.sdk.ResourceUtils;
import cn.lormeza.note.sdk.WizLocalDeviceUtil;
import cn.lormeza.note.service.ClipboardWatchService;
import cn.lormeza.note.service.CreateNoteService;
import cn.lormeza.note.service.MessageService;
import cn.lormeza.note.service.WizNotification;
import cn.lormeza.note.ui.WizCoReact;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.note.ui.WizDialogHelper.NetworkErrorAction;
import cn.lormeza.note.ui.WizDialogHelper.OnDeleteDoc;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizAsyncAction.WizAsyncActionThread;
import cn.lormeza.sdk.api.WizAsyncAction.WizSimpleAction;
import cn.lormeza.sdk.api.WizEventsCenter;
import cn.lormeza.sdk.api.WizEventsCenter.WizGroupInfoListener;
import cn.lormeza.sdk.api.WizEventsCenter.WizMessagesListener;
import cn.lormeza.sdk.api.WizEventsCenter.WizSyncEventsListener;
import cn.lormeza.sdk.api.WizObject.WizAd;
import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.api.WizObject.WizDocumentWithKb;
import cn.lormeza.sdk.api.WizObject.WizKb;
import cn.lormeza.sdk.api.WizObject.WizTemplate2;
import cn.lormeza.sdk.api.WizStatusCenter;
import cn.lormeza.sdk.api.WizSync;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.settings.WizSystemSettings.HomePage;
import cn.lormeza.sdk.util.DeviceUtil;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.UnitUtil;
import cn.lormeza.sdk.util.WizAdUtil;
import cn.lormeza.sdk.util.WizMedalUtil;
import cn.lormeza.sdk.util.WizTemplateUtil;

import com.google.ui.widget.ScrimInsetsFrameLayout;
import com.google.ui.widget.SlidingTabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public abstract class AccountHomeBaseActivity extends
		WizFloatingButtonBaseActivity implements
		AccountHomeSlidingMenuFragment.OnMenuListItemSelectedListener,
		WizGroupInfoListener, WizMessagesListener, AccountHomeHelper,
		View.OnClickListener, WizSyncEventsListener {
	/**
	 * The fragment now in the content frame. Back keys, activity results, FAB actions and
	 * refreshes are all routed to it, so it must be set (init does this) before any of those
	 * arrive.
	 */
	private AccountHomeBaseFragment mContent;
	/**
	 * Set by switchContentFragment when the content changes, and cleared in onDrawerClosed, which
	 * then refreshes the new content once.
	 */
	private boolean mIsRefreshContent = false;
	/**
	 * Guid chosen from the drawer menu; mLastKbGuid is the guid whose fragment is shown. Content
	 * is swapped only when the two differ.
	 */
	private String mKbGuid;
	private String mLastKbGuid;

	private DrawerLayout mDrawerLayout;
	private SlidingTabLayout mSlidingTabLayout;

	private List<WizKb> mKbs;
	private List<WizKb> mBizKbs;
	private Dialog mSwitch2MessagesDialog;
	public boolean mIsSwitchDialogShow;
	private long mLastClickTime = 0;
	private WaveView mWaveView;
	private Toolbar mToolbar;

	/**
	 * Uptime of the last wave progress update, shown or scheduled, used by updateProgress to space
	 * updates at least 50 ms apart.
	 */
	private long mLastShowProgressTime;
	/**
	 * Documents named in delete statuses during sync, kept in order and prompted one at a time
	 * after the sync ends.
	 */
	private LinkedList<WizDocumentWithKb> mUnExistDocs = new LinkedList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithoutBaseLayout(R.layout.activity_account_home_content);

		// The drawer takes 33% of the screen width on tablets and 84% elsewhere, truncated to int:
		// for example, 1080 px on a phone gives 907 px.
		int width = getWindowManager().getDefaultDisplay().getWidth();
		ScrimInsetsFrameLayout scrim_layout = (ScrimInsetsFrameLayout) findViewById(R.id.scrim_layout);

		int drawerWidth = (int) ((DeviceUtil.isTablet(this) ? width * 0.33
				: width * 0.84));
		scrim_layout.getLayoutParams().width = drawerWidth;
		// Runs after the content view is set, because init looks up views from this layout.
		init();
		WizCoReact.init(this);
	}

	private void initDrawerLayout() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.home_drawer_layout);
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// The toggle ties the toolbar's home icon to the drawer. Any drag ends an action mode in
		// the document list, and opening the drawer refreshes the menu's account, group and
		// create-biz views.
		ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this,
				mDrawerLayout, mToolbar, R.string.open, R.string.close) {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
				finishActionModeIfNeed();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				AccountHomeSlidingMenuFragment menu = getSlidingMenuFragment();
				menu.refreshAccountAndGroupInfo();
				menu.refreshCreateBizView();
				menu.visibleCreateBizViewByAnonymousUser();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// Applies a fragment switch made while the drawer was open, only once the drawer
				// has finished closing.
				if (mIsRefreshContent) {
					mIsRefreshContent = false;
					mContent.refreshAllData();
				}
			}
		};
		mDrawerToggle.setDrawerIndicatorEnabled(true);
		mDrawerToggle.syncState();
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	@Override
	protected boolean finishActionModeIfNeed() {
		if (mContent instanceof AccountHomeDocumentsBaseFragment) {
			return ((AccountHomeDocumentsBaseFragment) mContent)
					.finishActionMode();
		}
		return false;
	}

	@Override
	protected void handleFAB(LaunchType launchType, WizTemplate2 template) {
		if (mContent instanceof AccountHomeDocumentsBaseFragment) {
			((AccountHomeDocumentsBaseFragment) mContent).startEditNoteActivity(
					launchType, NewNoteSource.fromButton, true,
					template);
		}
	}


	@Override
	protected String getKbGuidForFab() {
		// Null when no document list is shown, so the button gets no kb to create the note in.
		if (!(mContent instanceof AccountHomeDocumentsBaseFragment)) {
			return null;
		}
		return ((AccountHomeDocumentsBaseFragment) mContent).getKbGuidForFab();
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (mContent == null) {
			android.app.Fragment fragment = getFragmentManager().findFragmentById(
					R.id.account_home_content_frame);
			fragment.setHasOptionsMenu(true);
			invalidateOptionsMenu();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning OK from WebViewActivity starts a manual sync. All other results go to the
		// current content fragment.
		if (WebViewActivity.ACTIVITY_ID == requestCode && RESULT_OK == resultCode) {
			WizSync.syncManually(getUserId_2());
		} else {
			mContent.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Undoes what init registered and what initAllThread started, so events no longer reach a
		// destroyed activity.
		WizStatusCenter.stopAll(getUserId_2());
		WizEventsCenter.removeGroupInfoListener(this);
		WizEventsCenter.removeMessagesListener(this);
		WizEventsCenter.removeSyncListener(this);
		super.onDestroy();
	}

	public static void start(Context context,
			Class<? extends AccountHomeBaseActivity> c) {
		Intent intent = getStartIntent(context, c);
		context.startActivity(intent);
	}

	public static void startMessages(Context context,
			Class<? extends AccountHomeBaseActivity> c) {
		Intent intent = getStartIntent(context, c);
		// The boolean extra is read back by isStartMessages, which makes init open the messages
		// content whatever the home page preference says.
		intent.putExtra("startMessages", true);
		context.startActivity(intent);
	}

	public static void startFavorite(Context context,
			Class<? extends AccountHomeBaseActivity> c) {
		Intent intent = getStartIntent(context, c);
		// Read back by isFavorites under the same key.
		intent.putExtra("startFavorites", true);
		context.startActivity(intent);
	}

	private static Intent getStartIntent(Context context, Class<? extends AccountHomeBaseActivity> c) {
		Intent intent = new Intent(context, c);
		return intent;
	}

	public boolean isStartMessages() {
		return getIntent().getBooleanExtra("startMessages", false);
	}

	public boolean isFavorites() {
		return getIntent().getBooleanExtra("startFavorites", false);
	}

	/**
	 * The order matters here. initWaveView uses the toolbar found in initDrawerLayout, and
	 * showMessages or showKnowledgeBase use the wave and tab views through showFragment, so both
	 * must be set first.
	 */
	private void init() {
		WizEventsCenter.addGroupInfoListener(this);
		WizEventsCenter.addMessagesListener(this);
		WizEventsCenter.addSyncListener(this);
		initFloatingActionButton();
		initDrawerLayout();
		initSlidingTabLayout();
		initWaveView();
		// isMessagesDefaultShow also loads the saved switch-dialog flag and may save a home page
		// preference on first run.
		if (isMessagesDefaultShow() || isStartMessages()) {
			mKbGuid = AccountHomeMessagesBaseFragment.MESSAGES_KBGUID;
			showMessages(true);
		} else {
			mKbGuid = "";
			showKnowledgeBase(true);
		}
		// Both guids start equal, so picking the current entry in the menu causes no switch.
		mLastKbGuid = mKbGuid;
		MessageService.start(this);
		ClipboardWatchService.start(this);
		CreateNoteService.start(this);
		WizNotification.getInstance(this).checkPermissionOnce(this);
		initAllThread();
		initWhichNeedInitOnceAtStart();
	}

	/**
	 * Result handed from the background work to onEnd: the ad to show, if any, and the token used
	 * to build its link.
	 */
	private static class InitRet {
		WizAd wizAd;
		String token;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initWhichNeedInitOnceAtStart() {
		// work first gathers edited, unencrypted documents, then sends one status message so
		// onStatus can start prompting, and then sets up templates, medals, ads and analytics. For
		// an anonymous user it throws at once, so only onException runs and nothing is prompted.
		WizAsyncAction.startAsyncAction(null,
				new WizSimpleAction<Object, InitRet>() {
					private Handler handler;
					private List<WizDocumentWithKb> needProcessDocuments = new ArrayList<>();
					@Override
					public InitRet work(
							WizAsyncActionThread<Object, InitRet> action,
							Object input) throws Exception {
						String userId = WizAccountSettings
								.getUserId(getApplication());
						if(WizDatabase.isAnonymousUserId(userId)) {
							throw new Exception("anonymous");
						}
						WizDatabase db = WizDatabase.getDb(mActivity, userId,
								null);
						// Each entry holds a document guid at index 0 and its kb guid at index 1.
						// Documents no longer found, or encrypted, are skipped.
						List<String[]> editedGuids = db.getEditedGuids();

						for (String[] guids : editedGuids) {
							String docGuid = guids[0];
							String kbGuid = guids[1];
							WizDatabase docDb = WizDatabase.getDb(mActivity,
									userId, kbGuid);
							WizDocument doc = docDb.getDocumentByGuid(docGuid);
							if (doc == null)
								continue;
							if (doc.encrypted)
								continue;
							WizDocumentWithKb docWithKb = new WizDocumentWithKb(
									doc);
							docWithKb.kbGuid = kbGuid;
							needProcessDocuments.add(docWithKb);
						}
						action.sendStatusMessage(null, 0, 0, null);
						WizTemplateUtil.initTemplates(mActivity
								.getApplicationContext());
						WizMedalUtil.initMedals(mActivity
								.getApplicationContext());
						WizAdUtil.initAd(mActivity.getApplicationContext());
						WizAd wizAd = WizAdUtil.needShowAdDialog(mActivity);
						String token = WizASXmlRpcServer.getInstance().getToken();
						cn.lormeza.sdk.analytics.WizNoteAnalyticsHelper.increaseUseDaysIfNeed();
						cn.lormeza.sdk.analytics.WizNoteAnalyticsHelper.reportToServer();
						InitRet ret = new InitRet();
						ret.wizAd = wizAd;
						ret.token = token;
						return ret;
					}

					@Override
					public void onEnd(Object input, InitRet output) {
						updateFloatingActionButton(getApplicationContext());
						WizAd wizAd = output.wizAd;
						if (wizAd != null) {
							if(wizAd.isVipAd()) {
								WebViewActivity.start(mActivity, wizAd.adTitle, wizAd.getLink(output.token), true);
							} else {
								WizDialogHelper.showAdDialog(mActivity, wizAd,
										output.token);
							}
						}
					}

					@Override
					public void onStatus(Object action, String info,
							int progress, int max, Object output) {
						processDocuments();
					}

					// Shows one non-cancelable dialog per collected document. Pressing the button
					// opens that document and, 2000 ms later, shows the next one, until the list
					// is empty and the handler is dropped.
					private void processDocuments() {
						if (needProcessDocuments.isEmpty()){
							handler = null;
							return;
						}
						if (handler == null){
							// Created lazily on the thread that first runs processDocuments, so
							// the delayed follow-ups run on that same thread.
							handler = new Handler();
						}
						final WizDocumentWithKb doc = needProcessDocuments.remove(0);
						WizDialogHelper.createAlertDialog(mActivity)
								.setTitle(R.string.notes_need_process_title)
								.setMessage(getString(R.string.notes_need_process_message, doc.title))
								.setPositiveButton(R.string.notes_need_process_button, new WizDialogHelper.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
										LaunchEditDocumentHelper.startView(mActivity, doc.kbGuid, doc.guid);
										handler.postDelayed(new Runnable() {
											@Override
											public void run() {
												processDocuments();
											}
										}, 2000);
									}
								})
								.setCancelable(false)
								.show();
					}

					@Override
					public void onException(Object input, Exception e) {
						e.printStackTrace();
					}
				});
	}

	private void initWaveView() {
		mWaveView = (WaveView) findViewById(R.id.wave_title_bg);
		ViewGroup.LayoutParams lp = mWaveView.getLayoutParams();
		// Measuring with a 0 spec (UNSPECIFIED) gives the toolbar a measured height before layout
		// has run.
		mToolbar.measure(0, 0);
		if(WizLocalDeviceUtil.isTablet(this)) {
			lp.height = mToolbar.getMeasuredHeight();
		}
		else {
			// On phones the wave also spans 48 dp below the toolbar; on tablets it matches the
			// toolbar height.
			lp.height = mToolbar.getMeasuredHeight() + UnitUtil.dip2px(this, 48);
		}
		mWaveView.setLayoutParams(lp);
	}

	private void beginProgress() {
		// Stopping first restarts the animation rather than starting it a second time.
		mWaveView.stopUpdateProgress();
		mWaveView.startUpdateProgress();
	}

	private void endProgress() {
		mWaveView.stopUpdateProgress();
		// Sync has ended, so the deleted-document prompts queued by onSyncStatus can now be shown.
		deleteUnExistDoc();
	}

	private void deleteUnExistDoc() {
		// Takes one document at a time; the next dialog appears only when the onDelete callback
		// calls back in, so the prompts never overlap.
		final WizDocumentWithKb docWithKb = mUnExistDocs.poll();
		if (docWithKb == null)
			return;
		WizDialogHelper.showDeleteUnExistDocDialog(this, docWithKb,
				new OnDeleteDoc() {
					@Override
					public void onDelete() {
						deleteUnExistDoc();
					}
				});
	}

	private void updateProgress(final int progress) {
		// Limits redraws to one per 50 ms. For example, with the last update shown at 1000, an
		// update at 1020 is posted for 1050. Another at 1030 is posted for 1100. One at 1110 is 60
		// ms later, so pending posts are removed and it is shown at once.
		long now = SystemClock.uptimeMillis();
		long time = now - mLastShowProgressTime;
		if (time >= 50L) {
			mHandler.removeCallbacksAndMessages(null);
			mWaveView.setProgress(progress);
			mLastShowProgressTime = now;
		} else {
			mLastShowProgressTime += 50L;
			mHandler.postAtTime(new Runnable() {
				@Override
				public void run() {
					mWaveView.setProgress(progress);
				}

			}, mLastShowProgressTime);
		}
	}

	private void initSlidingTabLayout() {
		mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		mSlidingTabLayout.setCustomTabView(R.layout.view_tab_indicator,
				android.R.id.text1);
		mSlidingTabLayout.setSelectedIndicatorColors(ResourceUtils.getColor(
				this, R.attr.colorTabSelectedStrip));
		// Tabs share the strip width equally, and the selected strip takes the theme's
		// colorTabSelectedStrip.
		mSlidingTabLayout.setDistributeEvenly(true);
	}

	@Override
	public SlidingTabLayout getSlidingTabLayout() {
		return mSlidingTabLayout;
	}

	@Override
	public Toolbar getToolbar() {
		return mToolbar;
	}

	private AccountHomeSlidingMenuFragment getSlidingMenuFragment() {
		return (AccountHomeSlidingMenuFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_side_menu);
	}

	public void initAllThread() {
		// Brings the wave in line with a sync that may already be running before the status
		// threads start. When no sync is running, endProgress also drains any queued
		// deleted-document prompts.
		checkSyncStatusAndIfStartWave();
		WizStatusCenter.startAllThreads(this, getUserId_2());
	}

	private void checkSyncStatusAndIfStartWave() {
		if (WizSync.isSyncing(getUserId_2())) {
			beginProgress();
		} else {
			endProgress();
		}
	}

	@Override
	public void switchContentFragment() {
		// Does nothing when the menu guid matches what is shown; otherwise the guid selects
		// messages, favorites, "Dynamics", the share list, or a knowledge base document list for
		// every other value.
		if (!TextUtils.equals(mKbGuid, mLastKbGuid)) {
			mLastKbGuid = mKbGuid;
			mIsRefreshContent = true;
			// if has selected Messages or Dynamic , then switch to new .
			if (TextUtils.equals(mLastKbGuid, AccountHomeMessagesBaseFragment.MESSAGES_KBGUID)) {
				showMessages(false);
			} else if (TextUtils.equals(mKbGuid,
					AccountHomeFavoritesNoteFragment.FAVORITE_KBGUID)) {
				showFavoritesFragment(false);
			} else if (TextUtils.equals(mKbGuid, "Dynamics")) {
				showDynamicsFragment(false);
			} else if(TextUtils.equals(mKbGuid, AccountHomeShareListFragment.SHARE_LIST_KBGUID)) {
				showShareListFragment(false);
			} else {
				showKnowledgeBase(false);
			}
			invalidateOptionsMenu();
		}
	}

	private void showMessages(boolean isInit) {
		mContent = getMessagesFragment(isInit);
		showFragment(mContent);
	}

	/**
	 * Each factory receives isInit true only when called from init or the switch dialog, and false
	 * for a switch from the menu.
	 */
	protected abstract AccountHomeBaseFragment getMessagesFragment(boolean isInit);

	private void showKnowledgeBase(boolean isInit) {
		mContent = getDocumentsFragment(isInit);
		showFragment(mContent);
	}

	protected abstract AccountHomeBaseFragment getDocumentsFragment(boolean isInit);

	private void showFavoritesFragment(boolean isInit) {
		mContent = getFavoritesFragment(isInit);
		showFragment(mContent);
	}

	protected abstract AccountHomeFavoritesNoteFragment getFavoritesFragment(boolean isInit);

	private void showDynamicsFragment(boolean isInit) {
		mContent = getDynamicsFragment(isInit);
		showFragment(mContent);
	}

	protected abstract AccountHomeBaseFragment getDynamicsFragment(boolean isInit);

	private void showShareListFragment(boolean isInit) {
		mContent = getShareListFragment(isInit);
		showFragment(mContent);
	}

	protected abstract AccountHomeBaseFragment getShareListFragment(boolean isInit);


	private void showFragment(Fragment fragment) {
		// The floating button shows only for document lists, and the wave and tabs hide for
		// fragments of the hide-wave-tab type. The new fragment then replaces whatever the content
		// frame holds.
		changeFloatingButtonVisibility(fragment instanceof AccountHomeDocumentsBaseFragment);
		changeWaveAndTabVisibility(fragment instanceof AccountHomeBaseHideWaveTabFragment);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		fragment.setHasOptionsMenu(true);
		transaction.replace(R.id.account_home_content_frame, fragment);
		transaction.commit();
	}

	private void changeWaveAndTabVisibility(boolean hide) {
		int vis = hide ? View.GONE : View.VISIBLE;
		mWaveView.setVisibility(vis);
		getSlidingTabLayout().setVisibility(vis);
	}

	private void changeFloatingButtonVisibility(boolean visible) {
		mFloatingActionsMenu.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public String getUserId_2() {
		return WizAccountSettings.getUserId(this);
	}

	@Override
	public String getKbGuid() {
		return mKbGuid;
	}

	@Override
	public WizDatabase getPersonalDb() {
		WizDatabase db = WizDatabase.getDb(this, getUserId_2(), null);
		return db;
	}

	@Override
	public List<WizKb> getAllGroups() {
		// Loaded from the personal database on first use and then cached; onGroupInfoDownloaded
		// replaces the cache.
		if (mKbs == null) {
			mKbs = getPersonalDb().getAllGroups();
		}
		return mKbs;
	}

	@Override
	public List<WizKb> getBizGroups() {
		// Built once from getAllGroups, keeping only biz group kbs.
		if (mBizKbs == null) {
			mBizKbs = new LinkedList<WizKb>();
			for (WizKb group : getAllGroups()) {
				if (group.isBizGroupKb())
					mBizKbs.add(group);
			}
		}
		return mBizKbs;
	}

	private void refreshAllFragmentsData() {
		mContent.refreshAllData();
		AccountHomeSlidingMenuFragment menu = getSlidingMenuFragment();
		menu.refreshAccountAndGroupInfo();
	}

	@Override
	public void OnMenuListItemSelected(String kbguid) {
		// Only records the choice; the swap happens later in switchContentFragment.
		mKbGuid = kbguid;
	}

	@Override
	public void closeDrawer() {
		mDrawerLayout.closeDrawer(Gravity.START);
	}

	@Override
	public void hideActivity() {
		View view = findViewById(R.id.home_drawer_layout);
		// Slides the whole drawer layout down by its own height over 200 ms. Without fill-after,
		// the view returns to its place when the animation ends.
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0,
				view.getHeight());
		anim.setDuration(200);
		view.startAnimation(anim);
	}

	@Override
	public void logoutCurrentAccount(String userId) {
		LoginHelper.logout();
	}

	@Override
	public void onGroupInfoDownloaded() {
		// Reloads groups and refills the existing biz list in place, so callers holding that list
		// see the new contents.
		mKbs = getPersonalDb().getAllGroups();
		if (mBizKbs == null) {
			mBizKbs = new LinkedList<WizKb>();
		} else {
			mBizKbs.clear();
		}
		for (WizKb group : mKbs) {
			if (group.isBizGroupKb())
				mBizKbs.add(group);
		}
	}

	@Override
	public void onMessagesSyncBegin() {
	}

	@Override
	public void onMessagesSyncEnd() {
		showSwitch2MessagesDialogIfNeed();
	}

	@Override
	public void showSwitch2MessagesDialogIfNeed() {
		// Any biz group triggers the medal request, whether or not the dialog is allowed.
		if (null != mBizKbs && mBizKbs.size() > 0) {
			//create medal.
			WizMedalUtil.getNewMedal(19, true);
		}
		// The dialog is offered only when the user has biz groups and the saved flag still allows
		// it. If messages are already shown as the home page, the flag is cleared without showing
		// the dialog.
		if (null != mBizKbs && mBizKbs.size() > 0 && mIsSwitchDialogShow) {
			initSwitchDialogIfNotExsits();
			if (mContent instanceof AccountHomeMessagesBaseFragment
					&& WizSystemSettings
							.getHomePagePreference(AccountHomeBaseActivity.this) == HomePage.MESSAGES) {
				setSwitchDialogShow(false);
				return;
			}
			if (!mSwitch2MessagesDialog.isShowing()) {
				mSwitch2MessagesDialog.show();
			}
		}
	}

	private void initSwitchDialogIfNotExsits() {
		if (mSwitch2MessagesDialog == null) {
			WizDialogHelper.OnClickListener okClickListener = new WizDialogHelper.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					WizSystemSettings.setHomePagePreference(
							AccountHomeBaseActivity.this, HomePage.MESSAGES);
					// Setting both guids to the messages guid keeps a later switchContentFragment
					// from swapping away again.
					mKbGuid = AccountHomeMessagesBaseFragment.MESSAGES_KBGUID;
					mLastKbGuid = mKbGuid;
					showMessages(true);
					closeDrawer();
					setSwitchDialogShow(false);
					dialog.dismiss();
				}
			};

			WizDialogHelper.OnClickListener cancelClickListener = new WizDialogHelper.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setSwitchDialogShow(false);
					dialog.dismiss();
				}
			};

			mSwitch2MessagesDialog = WizDialogHelper.getSwitch2MsgDialog(this,
					R.string.user_id, R.string.tip_switch_to_messages,
					cancelClickListener, okClickListener);
		}
	}

	public boolean isMessagesDefaultShow() {
		// The in-memory flag is loaded here, so init reads it before any sync event can check it.
		mIsSwitchDialogShow = isSwitchDialogShow();

		switch (WizSystemSettings.getHomePagePreference(this)) {
		case MESSAGES:
			return true;
		case PERSONAL_NOTES:
			return false;
		case NULL:// no home page preference saved yet
			// First run: a user with biz groups gets messages as the home page and never sees the
			// switch dialog. Any other user gets personal notes, and the dialog stays allowed.
			if (getBizGroups().size() > 0) {
				setSwitchDialogShow(false);
				WizSystemSettings.setHomePagePreference(this,
						HomePage.MESSAGES);
				return true;
			} else {
				setSwitchDialogShow(true);
				WizSystemSettings.setHomePagePreference(this,
						HomePage.PERSONAL_NOTES);
				return false;
			}
		default:
			return false;
		}
	}

	public void setSwitchDialogShow(boolean isShow) {
		mIsSwitchDialogShow = isShow;
		SharedPreferences config = getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = config.edit();
		// Saved inverted under the "isBizMember" key. isSwitchDialogShow negates it again, so a
		// missing key means the dialog may show.
		edit.putBoolean("isBizMember", !mIsSwitchDialogShow);
		edit.apply();
	}

	private boolean isSwitchDialogShow() {
		SharedPreferences config = getSharedPreferences("config",
				Context.MODE_PRIVATE);
		return !config.getBoolean("isBizMember", false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is handled in order: collapse the floating menu, let the content fragment
			// consume it, close the drawer, and finally require a second press within 2 s to
			// finish.
			if (isFloatingActionMenuExpanded()) {
				dismissFAB();
				return true;
			}
			if(mContent.onBackPressed()) {
				return true;
			}
			if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
				closeDrawer();
				return true;
			}
			long clickTime = System.currentTimeMillis();
			// For example, a press at 10000 ms with the last press at 0 shows the toast and stores
			// 10000. A press at 11500 is only 1500 ms later, so the activity finishes.
			if (clickTime - mLastClickTime > 2 * 1000) {
				mLastClickTime = clickTime;
				ToastUtil.showShortToast(this, R.string.wiz_click_back_again);
				return true;
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public String getUnreadMessagesCount() {
		WizDatabase db = getPersonalDb();
		return getFormatUnreadCount(db.getUnreadMessagesCount());
	}

	private String getFormatUnreadCount(Integer unreadCount) {
		// Zero or below gives an empty badge, more than 99 gives "99+", and anything else gives
		// the plain number, e.g. 7 gives "7".
		if (unreadCount <= 0)
			return "";
		if(unreadCount > 99) {
			return "99+";
		}
		return String.valueOf(unreadCount);
	}

	@Override
	public void onSyncBegin() {
		beginProgress();
	}

	@Override
	public void onSyncEnd() {
		endProgress();
		// Home screen widgets are refreshed after every sync, whatever the outcome.
		WizWidget.updateWizWidget(this);
	}

	@Override
	public void onSyncProgress(int progress) {
		updateProgress(progress);
	}

	/**
	 * A delete status is split on commas into prefix, title, guid and kbGuid. The guid and kbGuid
	 * are the last two fields and the title is every field between them and the prefix. The queued
	 * documents are prompted only after sync ends.
	 */
	@Override
	public void onSyncStatus(String status) {
		if (status.startsWith(getString(R.string.delete_note_info_prefix))) {
			String[] arr = status.split(",");
			WizDocumentWithKb doc = new WizDocumentWithKb();
			// With fields prefix, "a", "b", guid and kb, the title becomes "a,b", so titles that
			// contain commas are rebuilt.
			doc.title = TextUtils.join(",", Arrays.asList(arr).subList(1, arr.length - 2));
			doc.guid = arr[arr.length - 2];
			doc.kbGuid = arr[arr.length - 1];
			mUnExistDocs.add(doc);
		}

		if(status.startsWith("wizBizLimit/")) {
			int idx = status.indexOf("wizBizLimit/");
			// 12 is the length of "wizBizLimit/", so the dialog shows the text after the marker.
			String s = status.substring(idx + 12);
			WizDialogHelper.showOneOkDialog(this, R.string.expired_message, s, new WizDialogHelper.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		if(status.startsWith("wizFreeSyncError/")) {
			// Passes only the text between the first and second slashes.
			WizDialogHelper.showFreeSyncError(this, status.split("/")[1]);
		}
	}

	@Override
	public void onSyncException(Exception e) {
		// A user error logs the account out; an unavailable network needs no extra action here.
		WizDialogHelper.showNetworkException(this, e, new NetworkErrorAction() {
			@Override
			public void userError() {
				LoginHelper.logout();
			}

			@Override
			public void networkNotAvailable() {
			}
		});
	}

}
