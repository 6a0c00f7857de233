/*
 * Lets the user pick one file and returns it to the caller as an attachment Uri. Files larger than
 * 100,000,000 bytes are refused with a toast, and the picker stays open. For an accepted file, the
 * parent folder is remembered as the recent folder, the Uri is put in the result intent and the
 * activity finishes. The bottom button bar of the parent layout is hidden.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.io.File;

/**
 * 将文件添加为附件的文件选择器
 *
 */
public class AttachmentAddFileExplorerActivity extends
		AttachmentFileExplorerActivity {
	public AttachmentAddFileExplorerActivity() {
		super();
	}

	/**
	 * Request code for both start methods; AttachmentListActivity matches it in onActivityResult.
	 */
	public static int ACTIVITY_ID = WizMisc.getActivityId();

	public static void start(Activity activity, String kbGuid) {
		Intent intent = new Intent(activity, AttachmentAddFileExplorerActivity.class);
		intent.putExtra("kbGuid", kbGuid);
		activity.startActivityForResult(intent, ACTIVITY_ID);
	}

	/**
	 * This variant sends no kbGuid extra, and the result goes to the fragment's own
	 * onActivityResult.
	 */
	public static void startForImport(Fragment fragment) {
		fragment.startActivityForResult(new Intent(fragment.getActivity(), AttachmentAddFileExplorerActivity.class), ACTIVITY_ID);
	}

	@Override
	protected void initActionBarTitle(ActionBar actionBar) {
		actionBar.setTitle(R.string.add_attachment);
	}

	@Override
	protected void onFileClick(File MyFile) {
		// The limit is decimal: 100 * 1000 * 1000 = 100,000,000 bytes. A file of exactly that size
		// passes; one byte more is rejected.
		if (MyFile.length() > 100 * 1000 * 1000) { //100M
			ToastUtil.showShortToast(this, R.string.attachment_too_big, "100M");
			return;
		}
		
		WizSystemSettings.setRecentSDFolder(this, MyFile.getParent());
		Uri uri = Uri.fromFile(MyFile);
		// The result must be set before finish() so that it reaches the caller.
		setIntentBunleData(uri);
		finish();
	}

	/**
	 * 隐藏底部菜单
	 */
	@Override
	protected void initBottomMenuView() {
		getBottomMenus().setVisibility(View.GONE);
	}

	private void setIntentBunleData(Uri value) {
		Intent intent=new Intent();  
		// The key "AttachmentUri" must match the one read in getAttachmentUriFromIntent.
		intent.putExtra("AttachmentUri", value);
		setResult(RESULT_OK, intent);
	}
	
	/**
	 * Expects a non-null intent, as delivered with RESULT_OK.
	 */
	public static Uri getAttachmentUriFromIntent(Intent data) {
		return (Uri)data.getParcelableExtra("AttachmentUri");
	}
}
