/*
 * Opens a web page whose title and address depend on the intent. With isRecycleNote true it shows
 * the recycle-bin documents of the kbGuid knowledge base; otherwise it shows the account points
 * log. start passes no extras, so it opens the points log.
 */
package cn.lormeza.note;

import android.content.Context;
import android.content.Intent;

import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizApiUrl2;

public class RecycleNoteActivity extends WebViewAsyncGetURLActivity {
	private String mKbGuid;
	private boolean mIsRecycleNote = false;

	private void initIntent() {
		Intent i= getIntent();
		mKbGuid = i.getStringExtra("kbGuid");
		mIsRecycleNote = i.getBooleanExtra("isRecycleNote", false );
	}

	public static void start(Context context ) {
		Intent intent = new Intent( context, RecycleNoteActivity.class );
		context.startActivity(intent);
	}

	@Override
	protected int getTitleId(){
		initIntent();
		return mIsRecycleNote ? R.string.recyle_note : R.string.account_info_my_points;
	}

	/**
	 * Reads the fields that initIntent fills; within this class only getTitleId calls initIntent.
	 */
	@Override
	protected  String getUrl() throws Exception {
		String token = WizASXmlRpcServer.getInstance().getToken();
		return mIsRecycleNote ? WizApiUrl2.getInstance().getRecycleDoc(mKbGuid, token)
				: WizApiUrl2.getInstance().getPointLog(token);
	}
}
