/*
 * Downloads, unpacks and opens a note attachment off the UI thread, then keeps each opened file's
 * modification time so later edits can be written back. startViewAttachment starts an async action
 * whose work step moves the attachment through the download, unzip and view states and reports
 * progress through status messages. onStatus passes those messages on to the optional
 * OnStatusListener or shows them as a toast. On success onEnd records the file's timestamp in
 * mAttachmentMap and opens the file: audio plays in the activity's own player layout, and other
 * files open in a system viewer. saveModifiedAttachment later compares each recorded time with the
 * file on disk and saves the changed ones. The onDestroy flag makes the callbacks skip UI work.
 */
package cn.lormeza.note.sdk;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.lormeza.note.R;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizAsyncAction.WizAction;
import cn.lormeza.sdk.api.WizAsyncAction.WizAsyncActionThread;
import cn.lormeza.sdk.api.WizAsyncAction.WizAsyncThread;
import cn.lormeza.sdk.api.WizKSXmlRpcServer;
import cn.lormeza.sdk.api.WizKSXmlRpcServer.WizDownloadDataEvents;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizObject.WizAttachment;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.exception.ServerAttachmentNotExistsException;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.FileUtil.FileType;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.SystemAppUtil;
import cn.lormeza.sdk.util.SystemAppUtil.IntentNotAvailableException;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.ZiwUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

public class ViewAttachmentHelper {
	/**
	 * Maps each opened attachment to its file's lastModified at first successful open; whether two
	 * attachment objects share a key depends on WizAttachment's equals and hashCode.
	 */
	public HashMap<WizAttachment, Long> mAttachmentMap = new HashMap<WizAttachment, Long>();
	private Activity mActivity;
	private WizDatabase mDatabase;
	
	public ViewAttachmentHelper(Activity activity, String userId, String kbGuid) {
		this.mActivity = activity;
		// Used both for the knowledge-base guid when downloading and for saving changed
		// attachments.
		this.mDatabase = WizDatabase.getDb(activity, userId, kbGuid);
	}
	
	/**
	 * Async callbacks can arrive after the screen is gone, so they all check this before touching
	 * the activity.
	 */
	private boolean isDestroyed() {
		return mDestroyed || mActivity.isDestroyed();
	}
	
	/**
	 * A null attachment or an ended helper makes this a no-op.
	 */
	public void startViewAttachment(final WizAttachment att) {
		if (att == null || isDestroyed()) {
			return;
		}
		WizAsyncAction.startAsyncAction(null, new WizAction() {
			// These codes are private to this action; work sends them through the thread and
			// onStatus dispatches on them on the receiving side.
			final int STATUS_SHOW_PROGRESS = 1;
			final int STATUS_HIDE_PROGRESS = 2;
			final int STATUS_SET_PROGRESS = 3;
			final int STATUS_SET_STATUS_TEXT = 4;
			
			@Override
			public Object work(final WizAsyncActionThread thread, Object data) {
				if (isDestroyed()) {
					return false;
				}
				String userId = WizAccountSettings.getUserId(mActivity);
				// Sent before the try so that the hide message in finally always follows it, on
				// success or failure.
				thread.sendStatusMessage(null, STATUS_SHOW_PROGRESS, 0, null);
				try {
					if (WizObject.WizDataStatus.DOWNLOADDATA == att.getAttachmentStatus(mActivity, userId)) {
						thread.sendStatusMessage(
								mActivity.getString(R.string.downloading_attachment), 
								STATUS_SET_STATUS_TEXT, 
								0, 
								null);
						downloadData(mDatabase, thread);
					}
					
					if (WizObject.WizDataStatus.UNZIPDATA == att.getAttachmentStatus(mActivity, userId)) {
						File ziwFile = att.getZiwFile(mActivity, userId);
						String attPath = att.getAttachmentPath(mActivity);
						ZiwUtil.unzipZiwFile(
								ziwFile, 
								new File(attPath), 
								att.name);
					}
					
					if (WizObject.WizDataStatus.VIEWDATA == att.getAttachmentStatus(mActivity, userId)) {
						return true;
					}
					throw new Exception(mActivity.getString(
							R.string.prompt_cannot_find_file, 
							att.name));
				} catch (Exception e) {
					// Exceptions stop here rather than reaching onException: the message is shown
					// as status text, work returns false, and onEnd then does nothing.
					thread.sendStatusMessage(e.getMessage(), STATUS_SET_STATUS_TEXT, 0, null);
				} finally {
					thread.sendStatusMessage(null, STATUS_HIDE_PROGRESS, 0, null);
				}
				return false;
			}
			
			@Override
			public void onEnd(Object data, Object result) {
				if (isDestroyed()) {
					return;
				}
				// work only ever returns a Boolean.
				boolean ret = (Boolean)result;
				if (ret) {
					try {
						String path = att.getAttachmentFileName(mActivity);
						File file = new File(path);
						// Only the first open sets the baseline, so opening the file again after
						// editing it does not hide that edit from saveModifiedAttachment.
						if (!mAttachmentMap.containsKey(att)) {
							mAttachmentMap.put(att, file.lastModified());
						}
						viewFile(mActivity, file);
					} catch (Exception e) {
						// Failures while opening reuse the same toast-and-log path.
						onException(data, e);
					}
				}
			}
			
			@Override
			public void onException(Object data, Exception e) {
				if (isDestroyed()) {
					return;
				}
				ToastUtil.showShortToast(mActivity, e.getMessage());
				Logger.printExceptionToFile(e);
			}
			
			@Override
			public void onStatus(Object data, String message, int status, int progress, Object extra) {
				if (isDestroyed()) {
					return;
				}
				if (STATUS_SHOW_PROGRESS == status) {
					showProgress(att);
				} else if (STATUS_HIDE_PROGRESS == status) {
					hideProgress(att);
				} else if (STATUS_SET_PROGRESS == status) {
					setProgress(att, progress);
				} else if (STATUS_SET_STATUS_TEXT == status) {
					showStatusText(message);
				}
			}
			
			@Override
			public void onBegin(Object data) {
				
			}
			
			private void showProgress(WizAttachment att) {
				if (null == mOnStatusListener) {
					return;
				}
				mOnStatusListener.showProgress(att);
			}
			
			private void hideProgress(WizAttachment att) {
				if (null == mOnStatusListener) {
					return;
				}
				mOnStatusListener.hideProgress(att);
			}
			
			private void setProgress(WizAttachment att, int progress) {
				if (null == mOnStatusListener) {
					return;
				}
				mOnStatusListener.setProgress(att, progress);
			}
			
			private void showStatusText(String text) {
				ToastUtil.showShortToast(mActivity, text);
			}
			
			// Download progress is forwarded as STATUS_SET_PROGRESS. A missing server attachment
			// gets a long toast shown from the worker thread and is then rethrown, so work's catch
			// also reports it and returns false.
			private void downloadData(WizDatabase database, final WizAsyncThread thread) throws Exception {
				try {
					WizKSXmlRpcServer.getInstance(database.getKbGuid())
										.downloadAttachmentData(
												att, 
												new WizDownloadDataEvents() {
													@Override
													public void onProgress(int progress) {
														thread.sendStatusMessage(
																null, 
																STATUS_SET_PROGRESS, 
																progress, null);
													}
													
												});
				} catch (ServerAttachmentNotExistsException e) {
					ToastUtil.showLongToastInThread(
							mActivity, 
							mActivity.getString(
									R.string.toast_attachment_not_exist, 
									att.name));
					throw e;
				}
				
			}
			
		});
	}
	
	/**
	 * Optional; with no listener, the progress messages are dropped and only toasts appear.
	 */
	public void setOnStatusListener(OnStatusListener listener) {
		mOnStatusListener = listener;
	}
	
	/**
	 * Audio plays in the in-layout player, and every other type goes to an external viewer; any
	 * failure shows a generic open-error toast.
	 */
	private void viewFile(final Activity activity, final File file) {
		try {
			FileType type = FileUtil.getFileTypeByFile(file);
			if (FileType.AUDIO == type) {
				playAudio(activity, file);
			} else {
				SystemAppUtil.startViewFileActivity(activity, file);
			}
		} catch (Exception e) {
			ToastUtil.showShortToast(activity, R.string.att_open_errormessage);
			Logger.printExceptionToFile(e);
		}
	}
	
	/**
	 * Requires the activity's layout to contain play_audio_layout. Giving the container a no-op
	 * click listener makes it clickable, so taps on it are consumed and do not reach views behind
	 * it.
	 */
	private void playAudio(final Activity activity, final File file) {
		final ViewGroup playerUi = (ViewGroup)activity.
											findViewById(R.id.play_audio_layout);
		playerUi.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		View play = playerUi.findViewById(R.id.play);
		View pause = playerUi.findViewById(R.id.pause);
		SeekBar seekBar = (SeekBar)playerUi.findViewById(R.id.media_seekbar);
		TextView runtimeView = (TextView)playerUi.findViewById(R.id.runtime);
		TextView totalView = (TextView)playerUi.findViewById(R.id.total);
		playerUi.findViewById(R.id.media_finish).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AudioPlayer.getInstance().release();
				playerUi.setVisibility(View.GONE);
			}
		});
		playerUi.setVisibility(View.VISIBLE);
		
		// The player comes from getInstance, so earlier playback is released before the new file
		// is loaded.
		AudioPlayer.getInstance().release();
		try {
			AudioPlayer.getInstance().init(mActivity, Uri.parse(file.getAbsolutePath()))
			.setPlayView(play)
			.setPauseView(pause)
			.setSeekBar(seekBar)
				.setRuntimeView(runtimeView)
				.setTotalTimeView(totalView)
				.addOnCompletionListener(new OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						AudioPlayer.getInstance().release();
						playerUi.setVisibility(View.GONE);
					}
				}).play();
		} catch (IOException e) {
			// If the file cannot be loaded, the player is hidden and the file goes to an external
			// app instead; a toast appears only when no app can take it.
			AudioPlayer.getInstance().release();
			playerUi.setVisibility(View.GONE);
			Logger.printExceptionToFile(e);
			
			try {
				SystemAppUtil.startViewFileActivity(activity, file);
			} catch (IntentNotAvailableException e1) {
				Logger.printExceptionToFile(e1);
				
				ToastUtil.showShortToast(activity, R.string.prompt_no_audio_player);
			}
		}
	}
	
	private OnStatusListener mOnStatusListener;
	
	public interface OnStatusListener {
		void showProgress(WizAttachment att);
		void hideProgress(WizAttachment att);
		void setProgress(WizAttachment att, int progress);
	}
	
	/**
	 * For example, with a recorded time of 1000 and a file now stamped 1500, the attachment is
	 * marked localChanged and saved; a deleted file is skipped. Entries are not removed, so a
	 * later call saves again while the file is still newer. An IOException is logged and the loop
	 * goes on to the next entry.
	 */
	public void saveModifiedAttachment() {
		Set<Entry<WizAttachment, Long>> set = mAttachmentMap.entrySet();
		Iterator<Entry<WizAttachment, Long>> iter = set.iterator();
		while (iter.hasNext()) {
			Entry<WizAttachment, Long> entry = iter.next();
			WizAttachment att = entry.getKey();
			Long lastModified = entry.getValue();
			String path = att.getAttachmentFileName(mActivity);
			if (isModified(path, lastModified)) {
				att.localChanged = 1;
				try {
					mDatabase.saveAttachment(att, path);
				} catch (IOException e) {
					Logger.printExceptionToFile(e);
				}
			}
		}
	}
	
	/**
	 * A missing file counts as unchanged, and only a strictly later timestamp counts as a change.
	 */
	private boolean isModified(String path, long lastModified) {
		boolean ret = false;
		File file = new File(path);
		if (!file.exists()) {
			return ret;
		}
		
		if (file.lastModified() > lastModified) {
			ret = true;
		}
		return ret;
	}

	// The older note screen's fragment ends the helper when its note closes.
	private boolean mDestroyed;

	public void onDestroy() {
		// Running work is not cancelled; the flag only makes later callbacks skip their UI work.
		mDestroyed = true;
	}
}
