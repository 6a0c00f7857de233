/*
 * Lets RecordUtil record MP3 audio to the given file by delegating start, stop, the volume
 * readings and the recording state to one MP3Recorder built in the constructor.
 */
package cn.lormeza.sdk.util;

import com.czt.mp3recorder.MP3Recorder;

import java.io.File;
import java.io.IOException;

public class RecordForMP3Util extends RecordUtil {

	private MP3Recorder mRecorder;

	public RecordForMP3Util(File recordFile) {
		super(recordFile);
		mRecorder = new MP3Recorder(recordFile);
	}

	@Override
	protected int getMaxVolume() {
		return mRecorder.getMaxVolume();
	}

	@Override
	protected int getVolume() {
		return mRecorder.getVolume();
	}

	@Override
	public void start() throws IOException {
		mRecorder.start();
	}

	@Override
	public void stop() {
		mRecorder.stop();
	}

	@Override
	protected boolean isRecording() {
		return mRecorder.isRecording();
	}

}
