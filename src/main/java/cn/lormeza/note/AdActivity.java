/*
 * Shows a full-screen ad whose JSON is fetched in the background, and hides it from VIP accounts
 * unless the ad's aimUser is "all". The async work step fetches and parses the JSON and returns
 * the first image URL. onEnd loads that image, and only a successful load reveals the overlay
 * controls and starts a ten-second countdown. Image or detail clicks open the link, share opens a
 * share sheet and stops the countdown from closing the page, and skip closes it. Every exit goes
 * through close, which returns RESULT_OK to the caller.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lormeza.note.password.PasswordProtectActivity;
import cn.lormeza.note.sdk.ImageLoaderUtil;
import cn.lormeza.note.sdk.ShareUtil;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.WizMisc;
import cn.lormeza.sdk.api.WizApiUrl2;
import cn.lormeza.sdk.util.HttpUtil;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdActivity extends WizBaseActivity implements View.OnClickListener,
		PasswordProtectActivity.IgnorePasswordProtect {
	/**
	 * Set on the background thread only after the VIP check passes; the click handlers read it
	 * without a null check, since their listeners are attached only after work succeeds.
	 */
	private JSONObject mAdInfo;
	/**
	 * Set by share and read by the countdown thread, so once the user shares, the countdown ends
	 * without closing the page.
	 */
	private boolean isTriggerShare = false;

	public static final int ACTIVITY_ID = WizMisc.getActivityId();

	/**
	 * Callers should start the ad this way so that close's RESULT_OK reaches their
	 * onActivityResult under ACTIVITY_ID.
	 */
	public static void startADForResult(Activity activity) {
		Intent intent = new Intent(activity, AdActivity.class);
		activity.startActivityForResult(intent, AdActivity.ACTIVITY_ID);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad);
		init();
	}

	private void init() {

		WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {

			@Override
			public Object work(WizAsyncAction.WizAsyncActionThread asyncAction,
					Object actionData) throws Exception {
				String userId = WizAccountSettings
						.getUserId(AdActivity.this.mActivity);
				String adInfo = HttpUtil.doGet(WizApiUrl2.getInstance().getAd(), null);
				String aimUser = new JSONObject(adInfo).optString("aimUser");
				// Only ads not aimed at "all" are hidden from VIP accounts; throwing sends the VIP
				// case to onException instead of onEnd.
				if (!TextUtils.equals(aimUser, "all")) {
					WizDatabase db = WizDatabase.getDb(AdActivity.this.mActivity,
							userId, null);
					if (db.isVip()) {
						// 会员不显示广告,通过异常交给onException处理
						throw new VipException();
					}
				}
				// Assigned only after the VIP check; the returned first entry of "images" arrives
				// as ret in onEnd.
				AdActivity.this.mAdInfo = new JSONObject(adInfo);
				return getAdImg();
			}

			@Override
			public void onEnd(Object actionData, Object ret) {
				ImageView img = (ImageView) findViewById(R.id.ad_img);
				img.setOnClickListener(AdActivity.this);
				// A failed or cancelled load closes the page at once, so the controls and
				// countdown appear only for a loaded image.
				ImageLoaderUtil.getImageLoader(AdActivity.this)
						.displayImage((String) ret, img,
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String s, View view) {
							}

							@Override
							public void onLoadingFailed(String s, View view,
									FailReason failReason) {
								AdActivity.this.close();
							}

							@Override
							public void onLoadingComplete(String s, View view,
									Bitmap bitmap) {
								onLoadImgEnd();
							}

							@Override
							public void onLoadingCancelled(String s, View view) {
								AdActivity.this.close();
							}
						});
			}

			private void onLoadImgEnd() {
				// setAdName is called here when the ad is displayed and also in the VIP branch of
				// onException.
				WizSystemSettings.setAdName(AdActivity.this.mActivity);

				AdActivity.this.findViewById(R.id.ad_other).setVisibility(View.VISIBLE);
				FrameLayout ad_other = (FrameLayout) findViewById(R.id.ad_other);
				int childCount = ad_other.getChildCount();
				// Each child of the overlay forwards its clicks to onClick, which dispatches on
				// the view id.
				for(int i = 0; i < childCount; i++){
					ad_other.getChildAt(i).setOnClickListener(AdActivity.this);
				}
				final Handler handler = new Handler();
				final TextView leftTime = (TextView) findViewById(R.id.ad_skip_time);

				// 10秒倒计时,结束后如未触发分享则关闭
				new Thread(new Runnable() {

					@Override
					public void run() {
						// i runs from 0 to 9, so the label shows 10 down to 1, one step per
						// second, each text update posted through the Handler created on the
						// thread that ran onLoadImgEnd.
						for(int i=0;i<10;i++){
							final String left = String.valueOf(10-i);
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									leftTime.setText(String.valueOf(left));
								}
							});
							SystemClock.sleep(1000);
						}

						if(!isTriggerShare)
							AdActivity.this.close();
					}
				}).start();

			}

			@Override
			public void onException(Object actionData, Exception e) {
				// Network, JSON or missing-field failures from work also land here and simply
				// close the page.
				if (e instanceof VipException) {
					// 是会员,记录后直接关闭
					WizSystemSettings.setAdName(AdActivity.this.mActivity);
				}
				AdActivity.this.close();
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.ad_detail:
			this.detail();
			break;
		
		// Tapping the ad image does the same as the detail button.
		case R.id.ad_img:
			this.detail();
			break;

		case R.id.ad_share:
			this.share();
			break;

		case R.id.ad_skip:
			this.skip();
			break;

		default:
			break;
		}
	}
	
	private void detail(){
		try {
			// onActivityResult closes this page when the web page returns RESULT_OK; a missing
			// field closes it immediately.
			WebViewActivity.startForResult(this, mAdInfo.getString("adTitle"), mAdInfo.getString("link"));
		} catch (JSONException e) {
			e.printStackTrace();
			this.close();
		}
	}

	private void share() {
		isTriggerShare = true;
		this.showShareSheet();
	}

	public void showShareSheet() {
		try {
			final ShareUtil shareUtil = new ShareUtil(this);
			// Each getter throws JSONException when its field is absent, as does an empty "thumb"
			// array at index 0, and the catch then closes the page instead of showing the sheet.
			shareUtil.messageDesc(this.getAdDesc())
					.messageTitle(this.getAdTitle())
					.messageImgUrl(this.getAdImg())
					.messageThumbUrl(this.getAdThumbs().getString(0))
					.messageLink(this.getAdLink());

			ShareUtil.ShareItemClickListener listener = new ShareUtil.ShareItemClickListener() {
				@Override
				public void onShareItemClick(int id, ResolveInfo resolveInfo) {
					// Only these three targets share; any other id is ignored.
					switch (id) {
					case R.string.action_share_to_moments:
						shareUtil.shareLink2Moments();
						break;
					case R.string.action_share_to_wechat:
						shareUtil.shareLink2WeChat();
						break;
					case R.string.action_share_to_weibo:
						shareUtil.shareLink2Weibo();
						break;
					default:
						break;
					}
				}
			};

			ShareUtil.showCommonSocialShareSheet(this, listener);
		} catch (JSONException e) {
			e.printStackTrace();
			this.close();
		}
	}

	private String getAdImg() throws JSONException {
		return this.mAdInfo.getJSONArray("images").getString(0);
	}

	private String getAdTitle() throws JSONException {
		return this.mAdInfo.getString("adTitle");
	}

	private String getAdDesc() throws JSONException {
		return this.mAdInfo.getString("adDescription");
	}

	private JSONArray getAdThumbs() throws JSONException {
		return this.mAdInfo.getJSONArray("thumb");
	}

	private String getAdLink() throws JSONException {
		return this.mAdInfo.getString("link");
	}

	private void skip() {
		this.close();
	}

	private void close() {
		// Every exit path reports RESULT_OK, whether or not the ad was shown.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onBackPressed() {
		// 广告页屏蔽返回键
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Other request codes or results leave the ad page open.
			if (requestCode == WebViewActivity.ACTIVITY_ID) {
				this.close();
			}
		}
	}

	/**
	 * Carries no data; it only marks the VIP case so onException can tell it apart from real
	 * failures.
	 */
	private class VipException extends Exception {
		private static final long serialVersionUID = -469445870199174752L;
	}
}
