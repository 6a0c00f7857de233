package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.lormeza.sdk.util.WizMisc;

/**
 * Edits a note title. The text travels as in EditTextActivity, whose getText reads the result;
 * only the request code and the screen title are its own.
 */
public class EditTitleActivity extends EditTextActivity {

	public final static int ACTIVITY_ID = WizMisc.getActivityId();

	/**
	 * kbGuid names the knowledge base of the note; it goes along as the "kbGuid" extra and so
	 * comes back with the result.
	 */
	public static void startForResult(Activity ctx, String title, boolean enableReturnEmptyText, String kbGuid) {
		Intent intent = new Intent(ctx, EditTitleActivity.class);
		intent.putExtra("text", title);
		intent.putExtra("enableReturnEmptyText", enableReturnEmptyText);
		intent.putExtra("kbGuid", kbGuid);
		ctx.startActivityForResult(intent, ACTIVITY_ID);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.rename);
	}
}
