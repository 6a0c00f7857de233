/*
 * Shows a month-by-month breakdown of the notes the current user created, split into original,
 * WeChat, Weibo, web and team notes. onCreate sets the month fields from today's date. addData
 * then queries the personal database and each team database for that month and fills two lists of
 * NoteData, and initView builds the two RecyclerView adapters from those lists. Clicking the
 * previous or next month label shifts the month fields, clears and refills both lists through
 * addData, and installs fresh adapters. The year field stays at the current year, and months
 * outside 1 to 12 are handed to Calendar, which rolls them into the neighboring year.
 */
package cn.lormeza.note;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lormeza.note.adapter.NoteStatisticDataRecAdapter;
import cn.lormeza.sdk.api.WizAvatarCache;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.UnitUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Listens for clicks on the previous-month and next-month labels; onClick dispatches on the
 * clicked view's id.
 */
public class NoteStatisticDataActivity extends WizBaseActivity implements View.OnClickListener{

	/**
	 * Adapters for the personal and team lists; onClick replaces both with new instances every
	 * time the month changes.
	 */
	private NoteStatisticDataRecAdapter mGroupNoteDataAdapter;
	private NoteStatisticDataRecAdapter mPersonNoteDataAdapter;
	// 数据
	private ArrayList<NoteData> mNoteStatisticDatas = new ArrayList<>();
	/**
	 * mNoteStatisticDatas holds the four personal rows, added in the order original, WeChat,
	 * Weibo, web; this list holds the single team row. addData only appends, so both lists must be
	 * cleared before each refill.
	 */
	private ArrayList<NoteData> mNoteStatisticGroupDatas = new ArrayList<>();

	/**
	 * 各项笔记的数量
	 */
	private int mAllNoteCreateCount;
	/**
	 * Filled by addData for the selected month; mAllNoteCreateCount includes mGroupNoteCount and
	 * is the divisor for every ratio.
	 */
	private int mOriginalNoteCount;
	private int mWechatNoteCount;
	private int mWeiboNoteCount;
	private int mWebNoteCount;
	private int mGroupNoteCount;
	/**
	 * 用于展示数据的View
	 * */
	private RecyclerView mGroupNoteDataView;
	private RecyclerView mPersonalNoteDataView;
	private TextView mCurrentMonthView;
	private TextView mNextMonthView;
	private TextView mLastMonthView;
	private TextView mAllNoteNumView;
	/**
	 * Root of the layout; it takes focus in initView and is the view handed to the share menu.
	 */
	private View mRootView;

	/**
	 * One row of a statistics list: icon and title resources, the category's share of the month's
	 * total as a fraction from 0 to 1, the raw count, and the progress bar background.
	 */
	public class NoteData {

		private int iconId;
		private int noteStyleTitleId;
		private float noteDataPre;
		private int progressWidth;
		private int noteDataNum;
		private int progressBackgroundId;

		public NoteData(int iconId, int noteStyleTitleId, float noteDataPre, int progressWidth, int noteDataNum, int progressBackgroundId) {
			this.iconId = iconId;
			this.noteStyleTitleId = noteStyleTitleId;
			this.noteDataPre = noteDataPre;
			this.progressWidth = progressWidth;
			this.noteDataNum = noteDataNum;
			this.progressBackgroundId = progressBackgroundId;
		}

		public int getIconId() {
			return iconId;
		}
		public int getNoteStyleTitleId() {
			return noteStyleTitleId;
		}
		public float getNoteDataPre() {
			return noteDataPre;
		}
		public int getNoteDataNum() {
			return noteDataNum;
		}
		public int getProgressBackgroundId() {
			return progressBackgroundId;
		}
	}

	/**
	 * Shared Calendar that getTime moves on every call; onCreate reads today's month and year from
	 * it before any call moves it.
	 */
	private Calendar calendar = Calendar.getInstance();
	/**
	 * Months here are 1-based (1 is January) and are turned into Calendar's 0-based index by
	 * subtracting one wherever a Calendar is set; mLastMonth and mNextMonth are always set to
	 * mCurrentMonth minus one and plus one.
	 */
	private int mCurrentMonth;
	private int mLastMonth;
	private int mNextMonth;
	private int mCurrentYear;
	/**
	 * 添加数据
	 */
	private void addData() {
		// Computes counts and ratios for mCurrentMonth in mCurrentYear and appends one NoteData
		// per category; it runs from onCreate before initView and from onClick after both lists
		// are cleared.
		float originalNoteProgress;
		float wechatNoteProgress;
		float webNoteProgress;
		float weiboNoteProgress;
		float groupNoteProgress;
		// 获取数据库
		WizDatabase db = WizDatabase.getDb(this, getCurrentUserId(), null);
		// 初始化Calendar
		Calendar startTime = Calendar.getInstance();
		Calendar endTime = Calendar.getInstance();
		// The range runs from day 1 of the selected month to day 0 of the next month, which the
		// lenient Calendar resolves to the last day of the selected month, so March gives March 1
		// to March 31. The time of day stays at the current time because getInstance starts from
		// now.
		startTime.set(mCurrentYear, mCurrentMonth - 1, 1);
		endTime.set(mCurrentYear, mNextMonth - 1, 0);
		Date start = startTime.getTime();
		Date end = endTime.getTime();
		// 获取团队笔记的数量
		ArrayList<WizObject.WizKb> groups = db.getAllGroups();
		int count = 0;
		// Only databases for which isBizGroupKb is true are counted; each is queried over the same
		// range with the current user id, and the results are summed.
		for (int i = 0; i < groups.size(); i++) {
			WizDatabase groupDb = WizDatabase.getDb(this, getCurrentUserId(), groups.get(i).kbGuid);
			if(groupDb.isBizGroupKb()) {
				count += groupDb.getDocumentsCountFromDb(start, end, getCurrentUserId());
			}
		}
		mGroupNoteCount = count;
		// 获取总数
		mAllNoteCreateCount = db.getDocumentsCountFromDb(start, end) + mGroupNoteCount;
		// 获取原创笔记的数量
		mOriginalNoteCount = db.getOriginalDocumentsCountFromDb(start, end);
		// 获取微信/微博/网页笔记的数量
		WizObject.WizLocation wechatLocation = new WizObject.WizLocation("/微信收藏/");
		WizObject.WizLocation weiboLocation = new WizObject.WizLocation("/微博收藏/");
		mWechatNoteCount = db.getDocumentsCountFromDb(wechatLocation, start, end);
		mWeiboNoteCount = db.getDocumentsCountFromDb(weiboLocation, start, end);
		// The web row is the web-document count minus the WeChat and Weibo folder counts: counts
		// of 10, 3 and 2 give 5 web notes.
		mWebNoteCount = db.getWebDocumentsCountFromDb(start, end) - (mWechatNoteCount + mWeiboNoteCount);
		// A zero total sets every ratio to 0, because dividing by zero would give NaN or infinity.
		if (mAllNoteCreateCount == 0) {
			originalNoteProgress = 0.00f;
			wechatNoteProgress = 0.00f;
			webNoteProgress = 0.00f;
			weiboNoteProgress = 0.00f;
			groupNoteProgress = 0.00f;
		} else {
			// Each ratio is the category count over a total that includes team notes: 4 original
			// notes out of 20 gives 0.2.
			originalNoteProgress = (float)mOriginalNoteCount / mAllNoteCreateCount ;
			wechatNoteProgress = (float)mWechatNoteCount / mAllNoteCreateCount ;
			webNoteProgress = (float)mWebNoteCount / mAllNoteCreateCount;
			weiboNoteProgress = (float)mWeiboNoteCount / mAllNoteCreateCount;
			groupNoteProgress = (float)mGroupNoteCount / mAllNoteCreateCount;
		}
		//个人笔记数据展示添加
		mNoteStatisticDatas.add(new NoteData(R.drawable.icon_note_data_create, R.string.note_data_create,
				originalNoteProgress, 0, mOriginalNoteCount, R.drawable.background_note_data_progress));
		mNoteStatisticDatas.add(new NoteData(R.drawable.icon_note_data_wechat, R.string.note_data_wechat,
				wechatNoteProgress, 0, mWechatNoteCount, R.drawable.background_note_data_progress));
		mNoteStatisticDatas.add(new NoteData(R.drawable.icon_note_data_weibo, R.string.note_data_weibo,
				weiboNoteProgress, 0, mWeiboNoteCount, R.drawable.background_note_data_progress));
		mNoteStatisticDatas.add(new NoteData(R.drawable.icon_note_data_web, R.string.note_data_web,
				webNoteProgress, 0, mWebNoteCount, R.drawable.background_note_data_progress));
		//团队笔记数据展示添加
		mNoteStatisticGroupDatas.add(new NoteData(R.drawable.icon_note_data_group, R.string.group_notes,
				groupNoteProgress, 0, mGroupNoteCount, R.drawable.background_grounp_note_data_progress));
	}

	/**
	 * 获取月份
	 */
	private String getTime(Calendar date, int month) {
		// Returns the short month name (for example "Mar" in English) for a 1-based month in
		// mCurrentYear, in the app's configured locale. It moves the passed Calendar to day 1 of
		// that month, so the shared calendar field no longer holds today after the first call.
		Configuration config = getResources().getConfiguration();
		Locale locale = config.locale;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM", locale);
		date.set(mCurrentYear, month - 1, 1);
		return simpleDateFormat.format(date.getTime());
	}

	/**
	 * This id selects the personal and team databases in addData and the avatar in setIcon.
	 */
	private String getCurrentUserId() {
		return WizAccountSettings.getUserId(this);
	}
	/**
	 * 初始化view
	 */
	private void initView() {

		// Giving the root view focus when the screen opens keeps focus off the child views.
		mRootView = findViewById(R.id.statistic_root);
		mRootView.setFocusable(true);
		mRootView.setFocusableInTouchMode(true);
		mRootView.requestFocus();

		ImageView iv = (ImageView) findViewById(R.id.note_statistic_data_user_avatar);
		// 布局控件初始化
		mGroupNoteDataView = (RecyclerView) findViewById(R.id.note_statistic_data_group_note);
		mPersonalNoteDataView = (RecyclerView) findViewById(R.id.note_statistic_data_person_note);
		//item间分割线
		final int SPACE = UnitUtil.dip2px(this, 8.0f);
		class SpacesItemDecoration extends RecyclerView.ItemDecoration {
			private int space;

			public SpacesItemDecoration(int space) {
				this.space = space;
			}

			@Override
			public void getItemOffsets(Rect outRect, View view,
									   RecyclerView parent, RecyclerView.State state) {
				outRect.left = 0;
				outRect.right = 0;
				outRect.bottom = space;
				outRect.top = space;
			}
		}
		//布局管理器
		mPersonalNoteDataView.setLayoutManager(new LinearLayoutManager(this));
		mPersonalNoteDataView.addItemDecoration(new SpacesItemDecoration(SPACE));
		//设置Adapter
		mPersonNoteDataAdapter = new NoteStatisticDataRecAdapter(mNoteStatisticDatas,this);
		mPersonalNoteDataView.setAdapter(mPersonNoteDataAdapter);
		//布局管理器
		mGroupNoteDataView.setLayoutManager(new LinearLayoutManager(this));
		//设置Adapter
		mGroupNoteDataAdapter = new NoteStatisticDataRecAdapter(mNoteStatisticGroupDatas,this);
		mGroupNoteDataView.setAdapter(mGroupNoteDataAdapter);

		mAllNoteNumView = (TextView) findViewById(R.id.note_statistic_data_current_note_num);
		mCurrentMonthView = (TextView) findViewById(R.id.note_statistic_data_current_month);
		mNextMonthView = (TextView) findViewById(R.id.note_statistic_data_next_month);
		mLastMonthView = (TextView) findViewById(R.id.note_statistic_data_last_month);

		setIcon(iv, getCurrentUserId());
		//添加数据
		mAllNoteNumView.setText(String.valueOf(mAllNoteCreateCount));
		// The center label shows the "this month" string at first and shows a month name only
		// after the user steps to another month.
		mCurrentMonthView.setText(R.string.note_data_the_month);
		mNextMonthView.setText(getTime(calendar, mNextMonth));
		mLastMonthView.setText(getTime(calendar, mLastMonth));
		//设置监听
		mNextMonthView.setOnClickListener(this);
		mLastMonthView.setOnClickListener(this);
	}

	/**
	 * 设置头像
	 */
	private void setIcon(ImageView iv, String userId) {
		// Looks up the cached avatar for userId and falls back to the default avatar drawable when
		// the cache returns null; the tag records which user the image shows.
		WizObject.WizAvatar a = WizAvatarCache.getAvatar(this, getCurrentUserId(), userId);
		iv.setTag(userId);
		if( a==null ) {
			iv.setBackgroundDrawable( getResources().getDrawable(R.drawable.default_user_avatar));
		}else {
			iv.setBackgroundDrawable( new BitmapDrawable(getResources(), a.bitmap ));
		}
	}

	public static void start(Context context) {
		Intent intent = new Intent(context, NoteStatisticDataActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Both branches run the same refresh and differ only in the direction of the month step;
		// onClick runs on the UI thread, so runOnUiThread executes the runnable immediately.
		switch (v.getId()) {
			case R.id.note_statistic_data_last_month:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// 更新月份
						mCurrentMonth -= 1;
						mLastMonth = mCurrentMonth - 1;
						mNextMonth = mCurrentMonth + 1;
						// 刷新月份数据
						mCurrentMonthView.setText(getTime(calendar, mCurrentMonth));
						mLastMonthView.setText(getTime(calendar, mLastMonth));
						mNextMonthView.setText(getTime(calendar, mNextMonth));
						// 添加数据
						mNoteStatisticDatas.clear();
						mNoteStatisticGroupDatas.clear();
						addData();
						mAllNoteNumView.setText(String.valueOf(mAllNoteCreateCount));
						// 展示颜色不同后生成的图表
						mPersonNoteDataAdapter = new NoteStatisticDataRecAdapter(mNoteStatisticDatas,NoteStatisticDataActivity.this);
						mPersonNoteDataAdapter.notifyDataSetChanged();
						mPersonalNoteDataView.setAdapter(mPersonNoteDataAdapter);

						mGroupNoteDataAdapter = new NoteStatisticDataRecAdapter(mNoteStatisticGroupDatas,NoteStatisticDataActivity.this);
						mGroupNoteDataAdapter.notifyDataSetChanged();
						mGroupNoteDataView.setAdapter(mGroupNoteDataAdapter);
					}
				});
				break;
			case R.id.note_statistic_data_next_month:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// 更新月份
						mCurrentMonth += 1;
						mLastMonth = mCurrentMonth - 1;
						mNextMonth = mCurrentMonth + 1;
						// 刷新月份数据
						mCurrentMonthView.setText(getTime(calendar, mCurrentMonth));
						mLastMonthView.setText(getTime(calendar, mLastMonth));
						mNextMonthView.setText(getTime(calendar, mNextMonth));
						// 添加数据
						mNoteStatisticDatas.clear();
						mNoteStatisticGroupDatas.clear();
						addData();
						mAllNoteNumView.setText(String.valueOf(mAllNoteCreateCount));
						// 展示颜色不同后生成的图表
						mPersonNoteDataAdapter = new NoteStatisticDataRecAdapter(mNoteStatisticDatas,NoteStatisticDataActivity.this);
						mPersonNoteDataAdapter.notifyDataSetChanged();
						mPersonalNoteDataView.setAdapter(mPersonNoteDataAdapter);

						mGroupNoteDataAdapter = new NoteStatisticDataRecAdapter(mNoteStatisticGroupDatas,NoteStatisticDataActivity.this);
						mGroupNoteDataAdapter.notifyDataSetChanged();
						mGroupNoteDataView.setAdapter(mGroupNoteDataAdapter);
					}
				});
				break;

		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note_statistic_data);
		setTitle(R.string.document_data_statistics);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}
		//初始化日期
		mCurrentMonth = calendar.get(Calendar.MONTH) + 1;
		mCurrentYear = calendar.get(Calendar.YEAR);
		mNextMonth = mCurrentMonth + 1;
		mLastMonth = mCurrentMonth - 1;
		//添加数据
		addData();
		initView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The string resource id doubles as the menu item id that onOptionsItemSelected matches.
		menu.add(Menu.NONE, R.string.action_share, Menu.NONE, R.string.action_share).setIcon(R.drawable.icon_action_share_note_tablet).
				setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handled items return true; any other item returns false without reaching the superclass.
		boolean ret = true;
		switch (item.getItemId() ){
			case android.R.id.home:
				finish();
				break;

			case R.string.action_share:
				// Shares the whole layout, taken from mRootView.
				ScreenshotTools.showShareBottomMenu(NoteStatisticDataActivity.this, mRootView);
				break;

			default:
				ret = false;
				break;
		}
		return ret;
	}
}
