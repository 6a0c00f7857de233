/*
 * Opens a caller-supplied web address for a result: startForResult puts the url extra and uses
 * ACTIVITY_ID as the request code, and getUrl reads that extra back, returning null when it is
 * absent.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;

import cn.lormeza.sdk.util.WizMisc;

public class ViewMessageWebViewActivity extends WebViewAsyncGetURLActivity {
	public static final int ACTIVITY_ID = WizMisc.getActivityId();

	public static void startForResult( Activity activity, String url) {
		Intent intent = new Intent(activity, ViewMessageWebViewActivity.class);
		intent.putExtra("url", url);
		activity.startActivityForResult(intent, ACTIVITY_ID);
	}

	@Override
	protected int getTitleId(){
		return R.string.app_name;
	}

	@Override
	protected  String getUrl() throws Exception {
		Intent i = getIntent();
		String url = i.getStringExtra("url");
		return url;
	}

}
