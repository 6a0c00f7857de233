package cn.lormeza.note;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.lormeza.note.sdk.PermissionUtil;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.exception.ExternalStorageNotAvailableException;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CreateShareDocumentActivity extends CreateDocumentBaseActivity {

	@Override
	protected WizObject.WizDocument getDocument() {
		return createDocument();
	}

	@Override
	protected void prepareZiwFile() throws Exception {
		prepareNewZiw();
	}

	@Override
	protected void handleSundries() {
		try {
			// The method is looked up by name through reflection, so renaming handleShare only
			// prints a NoSuchMethodException and shares are silently not handled.
			PermissionUtil.executeWithCheckExternal(this, this, CreateShareDocumentActivity.class.getDeclaredMethod("handleShare"));
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	private void handleShare() {
		Intent intent = getIntent();
		if (WizLocalMisc.notFromShare(intent))
			return;
		// The title is set first for every share. Text then takes precedence over images, and
		// images over generic attachments, so only one kind of payload is inserted.
		handleShareTitle(intent);
		if (!handleShareText(intent))
			if (!handleShareImg(intent))
				handleShareAttachment(intent);
	}

	private void handleShareAttachment(Intent intent) {
		final List<Uri> fileList = new ArrayList<>();
		String action = intent.getAction();
		if (Intent.ACTION_SEND.equals(action)) {
			// A single stream is wrapped in the same list so both actions share one loop below.
			fileList.add((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			ArrayList<Uri> parcelableArrayListExtra = intent
					.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			fileList.addAll(parcelableArrayListExtra);
		}

		WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {

			@Override
			public Object work(WizAsyncAction.WizAsyncActionThread aThread, Object aWhat)
					throws Exception {
				// An exception on any file stops the rest. Files saved before it stay attached.
				for (Uri uri : fileList) {
					if (isPrivateFileUri(uri))
						continue;
					String filePath = WizMisc.getFileNameFromUri(mActivity, uri);
					File file = new File(filePath);
					saveAttachment(file);
				}
				return null;
			}

			@Override
			public void onException(Object aWhat, Exception e) {
				Logger.printExceptionToFile(e);
				ToastUtil.showShortToast(mActivity, R.string.tip_sava_failed);
				// The count is refreshed on the failure path too, because earlier files may
				// already be saved.
				refreshAttachmentNum();
			}

			@Override
			public void onEnd(Object aWhat, Object lastWorkResult) {
				refreshAttachmentNum();
			}
		});
	}

	private boolean handleShareImg(Intent intent) {
		String action = intent.getAction();
		String type = intent.getType();
		if (Intent.ACTION_SEND.equals(action)) {
			// A null type is not treated as an image, so such shares fall through to the
			// attachment path.
			if (type != null && type.startsWith("image/")) {
				handleSharedImage(intent);
				return true;
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			if (type != null && type.startsWith("image/")) {
				handleSharedMultipleImages(intent);
				return true;
			}
		}
		return false;
	}

	private boolean handleShareText(Intent intent) {
		CharSequence charSequenceExtra = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
		// Any EXTRA_TEXT, even an empty one, counts as handled, and stream extras are then
		// ignored.
		if (charSequenceExtra != null) {
			String text = charSequenceExtra.toString();
			insertText(text);
			return true;
		} else {
			return false;
		}
	}

	private void handleShareTitle(Intent intent) {
		String title = WizLocalMisc.getTitleFromShareIntent(intent);
		if (TextUtils.isEmpty(title)) {
			title = getString(R.string.new_share_note);
		}
		mHeadTitle.setText(title);
	}

	// Uri set as the intent's extra.
	private void handleSharedImage(Intent intent) {
		try {
			Uri parcelableExtra = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (isPrivateFileUri(parcelableExtra))
				return;
			String fileNameFromUri = WizMisc.getFileNameFromUri(this, parcelableExtra);
			// The image is copied into the document's own image file before use, so the note does
			// not refer to the sender's file.
			String dstImgPath = mDataHelper.getNewImgFileWithSrc(fileNameFromUri, mDocument);
			FileUtil.copyFile(new File(fileNameFromUri), new File(dstImgPath));

			useImg(dstImgPath);
		} catch (ExternalStorageNotAvailableException | IOException ex) {
			Logger.printExceptionToFile(ex);
		}
	}

	private void handleSharedMultipleImages(Intent intent) {
		// The try covers the whole loop: one failed copy drops every image, and insertImages is
		// not reached.
		try {
			ArrayList<Uri> parcelableArrayListExtra = intent
					.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			List<String> imgPathList = new ArrayList<>();
			for (Uri uri : parcelableArrayListExtra) {
				if (isPrivateFileUri(uri))
					continue;
				String filePath = WizMisc.getFileNameFromUri(this, uri);
				String dstImgPath = mDataHelper.getNewImgFileWithSrc(filePath, mDocument);
				FileUtil.copyFile(new File(filePath), new File(dstImgPath));
				imgPathList.add(dstImgPath);
			}

			insertImages(imgPathList);
		} catch (IOException | ExternalStorageNotAvailableException ex) {
			Logger.printExceptionToFile(ex);
		}
	}

	private boolean isPrivateFileUri(Uri uri) {
		// Only file URIs are checked. Content URIs and URIs without a path are never treated as
		// private.
		if (uri == null || !ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getPath() == null)
			return false;
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			// Canonical paths resolve ".." and symlinks, so a path that only looks external but
			// leads into the data dir is still caught.
			String path = new File(uri.getPath()).getCanonicalPath();
			// Appending the separator keeps a sibling such as "/data/data/xy" from matching the
			// data dir "/data/data/x".
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			// An unresolvable path is treated as private and skipped.
			return true;
		}
	}

	public static void startCreateShareActivity(Activity activity, Intent intent) {
		if (!isCPUArchMatch(activity))
			return;
		// The incoming share intent is reused, so its action, type and extras reach handleShare.
		intent.setClass(activity, CreateShareDocumentActivity.class);
		intent.putExtra("create_type", CreateDocumentActivity.CreateType.Share);
		activity.startActivity(intent);
	}

}
