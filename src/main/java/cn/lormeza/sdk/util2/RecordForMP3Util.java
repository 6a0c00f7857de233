/*
 * Adapts the MP3Recorder library class to RecordUtil, with one recorder per instance built on the
 * given file. Every method forwards to that recorder, so the recording state, the volume range and
 * any errors come from it.
 */
package cn.lormeza.sdk.util2;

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
    protected boolean isRecording() {
        return mRecorder.isRecording();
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
}
