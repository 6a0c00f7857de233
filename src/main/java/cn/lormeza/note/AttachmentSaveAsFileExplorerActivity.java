package cn.lormeza.note;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;

import cn.lormeza.note.ui.WizLoading;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizKSXmlRpcServer;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.ZiwUtil;

import java.io.File;

/**
 * 附件另存为: the user opens a folder and saves the attachment's file there under its own name,
 * downloading and unpacking it first when this device does not hold it yet.
 */
public class AttachmentSaveAsFileExplorerActivity extends AttachmentFileExplorerActivity {

	public static void start(Context context, String kbGuid, WizObject.WizAttachment attachment) {
		Intent intent = new Intent(context, AttachmentSaveAsFileExplorerActivity.class);
		intent.putExtra("kbGuid", kbGuid);
		intent.putExtra("attachment", attachment);
		context.startActivity(intent);
	}

	private WizObject.WizAttachment getAttachment() {
		return getIntent().getParcelableExtra("attachment");
	}

	@Override
	protected void initActionBarTitle(ActionBar actionBar) {
		actionBar.setTitle(R.string.attachment_save_as_title);
	}

	/**
	 * The bar holds one button that saves into the folder shown.
	 */
	@Override
	protected void initBottomMenuView() {
		Button save = new Button(this);
		save.setText(R.string.attachment_save_here);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		((ViewGroup) getBottomMenus()).addView(save, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Refuses the storage list (no folder open) and a name that is already taken in the folder.
	 */
	private void save() {
		final WizObject.WizAttachment attachment = getAttachment();
		final File dest = getDestFile(attachment.name);
		if (dest == null) {
			ToastUtil.showShortToast(this, R.string.attachment_save_choose_folder);
			return;
		}
		if (dest.exists()) {
			ToastUtil.showShortToast(this, R.string.attachment_save_file_exists, dest.getName());
			return;
		}
		WizLoading.showLoading(this, R.string.downloading_attachment);
		WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, Object>() {
			@Override
			public Object work(WizAsyncAction.WizAsyncActionThread<Object, Object> thread, Object params) throws Exception {
				Context ctx = AttachmentSaveAsFileExplorerActivity.this;
				String userId = WizAccountSettings.getUserId(ctx);
				// Each step moves the status on: download leads to unzip, unzip to the viewable file.
				if (attachment.getAttachmentStatus(ctx, userId) == WizObject.WizDataStatus.DOWNLOADDATA) {
					WizKSXmlRpcServer.getInstance(getIntent().getStringExtra("kbGuid"))
							.downloadAttachmentData(attachment, new WizKSXmlRpcServer.WizDownloadDataEvents() {
								@Override
								public void onProgress(int progress) {
								}
							});
				}
				if (attachment.getAttachmentStatus(ctx, userId) == WizObject.WizDataStatus.UNZIPDATA) {
					ZiwUtil.unzipZiwFile(attachment.getZiwFile(ctx, userId),
							new File(attachment.getAttachmentPath(ctx)), attachment.name);
				}
				FileUtil.copyFile(new File(attachment.getAttachmentFileName(ctx)), dest);
				return null;
			}

			@Override
			public void onEnd(Object params, Object result) {
				WizLoading.dismissLoading();
				ToastUtil.showShortToast(AttachmentSaveAsFileExplorerActivity.this,
						R.string.attachment_saved_to, dest.getAbsolutePath());
				finish();
			}

			@Override
			public void onException(Object params, Exception e) {
				Logger.printExceptionToFile(e);
				WizLoading.dismissLoading();
				ToastUtil.showShortToast(AttachmentSaveAsFileExplorerActivity.this, R.string.tip_sava_failed);
			}
		});
	}
}
