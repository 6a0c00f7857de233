/*
 * Records microphone audio to the given file with Android's MediaRecorder, using its default
 * output format and encoder. It reports loudness in decibels against a maximum of 60 for
 * RecordUtil's volume polling.
 */
package cn.lormeza.sdk.util;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

public class RecordForAMRUtil extends RecordUtil {

	private static final int MAX_VOLUME = 60;

	private MediaRecorder mMediaRecorder;
	private boolean mIsRecording = false;

	public RecordForAMRUtil(File recordFile) {
		super(recordFile);
	}

	@Override
	protected int getMaxVolume() {
		return MAX_VOLUME;
	}

	@Override
	protected int getVolume() {
		if (mMediaRecorder == null)
			return 0;
		// Divides the peak amplitude by 600 and converts the ratio to decibels. For example, 6000
		// gives ratio 10 and 20 dB, 32767 gives ratio 54 and 34 dB, and any amplitude under 1200
		// gives 0.
		int ratio = mMediaRecorder.getMaxAmplitude() / 600;
		int db = 0;// 分贝
		if (ratio > 1)
			db = (int) (20 * Math.log10(ratio));
		return db;
	}

	public void start() throws IOException {
		mMediaRecorder = new MediaRecorder();
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		mMediaRecorder.setOutputFile(getRecordFile().getAbsolutePath());
		try {
			mMediaRecorder.prepare();
			mMediaRecorder.start();
		} catch (IOException | RuntimeException e) {
			mMediaRecorder.release();
			mMediaRecorder = null;
			throw e;
		}
		mIsRecording = true;
	}

	public void stop() {
		if (mMediaRecorder == null)
			return;
		try {
			mMediaRecorder.stop();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} finally {
			mMediaRecorder.release();
			mMediaRecorder = null;
			mIsRecording = false;
		}
	}

	@Override
	protected boolean isRecording() {
		return mIsRecording;
	}

}
