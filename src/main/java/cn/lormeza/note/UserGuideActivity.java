/*
 * Opens the user manual as a web page under the user guide title; the address is a fixed constant
 * and is not read from the intent.
 */
package cn.lormeza.note;

import android.content.Context;
import android.content.Intent;

import cn.lormeza.sdk.util.WizMisc;

public class UserGuideActivity extends WebViewAsyncGetURLActivity {
	public static final int ACTIVITY_ID = WizMisc.getActivityId();

	public static void start(Context context ) {
		Intent intent = new Intent( context, UserGuideActivity.class );
		context.startActivity(intent);
	}

	@Override
	protected int getTitleId(){
		return R.string.feedback_user_guide;
	}

	@Override
	protected  String getUrl() throws Exception {
		return "http://www.notes.example/manual/android/";
	}
}
