/*
 * Base for recorders that write to a fixed file and let a listener follow the loudness. Subclasses
 * supply start, stop, isRecording and the volume readings, which setOnVolumeChanged polls through
 * a Handler.
 */
package cn.lormeza.sdk.util;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;

public abstract class RecordUtil {

	private File mRecordFile;

	private OnVolumeListener mVolumeChangeListener;

	/**
	 * Starts at -1 so that the first non-negative reading always counts as a change and is
	 * reported.
	 */
	private int mVolume = -1;

	private long VOLUME_GET_DURATION = 100;// 采样时间

	private int MESSAGE_WHAT = 2;

	public RecordUtil(File recordFile) {
		mRecordFile = recordFile;
	}

	protected File getRecordFile() {
		return mRecordFile;
	}

	public void setOnVolumeChanged(OnVolumeListener listener) {
		this.mVolumeChangeListener = listener;
		// The Handler binds to the calling thread's Looper, so call this on a looper thread after
		// start. If isRecording is already false, the first poll ends the loop.
		final Handler h = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!isRecording()) {
					removeMessages(MESSAGE_WHAT);
					return;
				}
				int vol = getVolume();// 获取分贝
				if (mVolume != vol) {
					mVolume = vol;
					mVolumeChangeListener.onVolumeChanged(vol, getMaxVolume());
				}
				// Reschedules itself every 100 ms while recording; the listener is called only
				// when the reading changes.
				sendMessageDelayed(Message.obtain(this, MESSAGE_WHAT), VOLUME_GET_DURATION);
			}
		};
		h.sendMessage(Message.obtain(h, MESSAGE_WHAT));
	}

	public abstract void start() throws IOException;

	public abstract void stop();

	protected abstract boolean isRecording();

	protected abstract int getVolume();

	protected abstract int getMaxVolume();

	public interface OnVolumeListener {
		void onVolumeChanged(int volume, int max);
	}

}
