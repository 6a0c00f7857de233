/*
 * Base for recorders that write to a file given at construction. Subclasses supply start, stop and
 * the volume readings. setOnVolumeChanged starts a Handler loop that reads the volume every 100 ms
 * and tells the listener whenever it changes. The loop ends once isRecording is false.
 */
package cn.lormeza.sdk.util2;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;

public abstract class RecordUtil {
	
	private int mVolume = -1;
	private OnVolumeListener mVolumeChangeListener;
	private long VOLUME_GET_DURATION = 100;     //声音监测时间， 100毫秒。
	private int MESSAGE_WHAT = 0x00000002;
	private File mRecordFile;

	public RecordUtil(File recordFile){
		mRecordFile = recordFile;	
	}
	
	public abstract void start() throws IOException;
	public abstract void stop();
	
	protected abstract boolean isRecording();
	protected abstract int getVolume();
	protected abstract int getMaxVolume();
	
	protected File getRecordFile(){
		return mRecordFile;
	}
	
	@SuppressLint("HandlerLeak")
	public void setOnVolumeChanged(OnVolumeListener listener){
		mVolumeChangeListener = listener;
		
		// With no Looper argument, the Handler binds to the calling thread's looper, so the
		// listener runs on that thread, which must have a looper.
		Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				// If this method is called before recording starts, the first message finds
				// isRecording false and polling stops for good.
				if (!isRecording()) {
					removeMessages(MESSAGE_WHAT);
				} else {
					int volume = getVolume();
					// mVolume starts at -1, so the first reading is reported unless it is -1
					// itself. Its value carries over between calls.
					if (mVolume != volume) {
						mVolume = volume;
						mVolumeChangeListener.onVolumeChanged(volume, getMaxVolume());
					}
					sendMessageDelayed(
							Message.obtain(this, MESSAGE_WHAT),
							VOLUME_GET_DURATION);
				}
			};
		};
		mHandler.sendMessage(Message.obtain(mHandler, MESSAGE_WHAT));
	}
	
	public interface OnVolumeListener{
		public void onVolumeChanged(int volume, int max);
	}
}
