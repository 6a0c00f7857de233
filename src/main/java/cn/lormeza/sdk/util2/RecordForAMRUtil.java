/*
 * Records microphone audio with MediaRecorder into the file held by RecordUtil, using the
 * platform's default format and encoder. start builds and starts a recorder; if prepare or start
 * fails, it releases the recorder and rethrows. stop ends the recording and releases the recorder.
 * getVolume turns the peak amplitude into a rough decibel figure out of 60 for RecordUtil's
 * polling.
 */
package cn.lormeza.sdk.util2;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

public class RecordForAMRUtil extends RecordUtil {
    private MediaRecorder mMediaRecorder;
    private boolean mIsRecording = false;
    private static final int MAX_VOLUME = 60;

    public RecordForAMRUtil(File recordFile) {
        super(recordFile);
    }

    @Override
    protected boolean isRecording() {
        return mIsRecording;
    }

    @Override
    protected int getMaxVolume() {
        return MAX_VOLUME;
    }

    @Override
    protected int getVolume() {
        if (mMediaRecorder == null) {
            return 0;
        }
        // 将getMaxAmplitude按600为单位换算成分贝值。
        double maxAmplitude = mMediaRecorder.getMaxAmplitude() / 600;
        // The division is integer division. For example, 6000 / 600 = 10 gives 20 * log10(10) =
        // 20, while any peak under 1200 gives 1 or 0 and so returns 0. A peak of 32767 gives 54,
        // which becomes 34.
        if (maxAmplitude > 1) {
            return (int)(20 * Math.log10(maxAmplitude));
        }
        return 0;
    }

    @Override
    public void start() throws IOException {
        mMediaRecorder = new MediaRecorder();
        // MediaRecorder needs the source, then the format, encoder and output file, all set before
        // prepare.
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
        // The flag is set only after start succeeds, so a failed start leaves isRecording false.
        mIsRecording = true;
    }

    @Override
    public void stop() {
        // Calling stop before start, or a second time, does nothing.
        if (mMediaRecorder == null) {
            return;
        }
        try {
            // If stop throws IllegalStateException, release and the resets below still run.
            mMediaRecorder.stop();
        } catch (IllegalStateException e) {
        } finally {
            mMediaRecorder.release();
            mMediaRecorder = null;
            mIsRecording = false;
        }
    }
}
