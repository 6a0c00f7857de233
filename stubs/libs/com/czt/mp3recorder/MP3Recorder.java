// Replacement for the mp3recorder library (not served by any registry). It records for real with
// android.media.AudioRecord, but the MP3 encoding needs the native LAME library, which can't be
// had here: the given file gets WAV data (16-bit mono PCM at 44.1 kHz) instead, whatever its name.
package com.czt.mp3recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Records microphone audio on a background thread and writes it as uncompressed WAV, whereas the
 * library encodes MP3 frames. start writes a header with zero sizes ahead of the samples, and stop
 * waits for the thread, then writes the real sizes over that header.
 */
public class MP3Recorder {
    private static final int SAMPLE_RATE = 44100;
    /** The loudest level getVolume reports: full-scale 16-bit samples, in dB. */
    private static final int MAX_VOLUME = 90;

    private final File file;
    private AudioRecord audioRecord;
    private Thread thread;
    private volatile boolean recording;
    private volatile int volume;

    public MP3Recorder(File file) {
        this.file = file;
    }

    /** Starts a recording thread that writes the file until stop. */
    public void start() throws IOException {
        if (recording) {
            return;
        }
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize <= 0) {
            throw new IOException("Audio recording is not supported");
        }
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        } catch (SecurityException | IllegalArgumentException e) {
            throw new IOException("Cannot open the microphone", e);
        }
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            audioRecord = null;
            throw new IOException("Cannot open the microphone");
        }
        final OutputStream out;
        try {
            out = new FileOutputStream(file);
            // A recording that is never stopped keeps this zero-size header, so WAV readers see no
            // data even though the samples follow it.
            out.write(wavHeader(0));
        } catch (IOException e) {
            audioRecord.release();
            audioRecord = null;
            throw e;
        }
        audioRecord.startRecording();
        recording = true;
        final short[] buffer = new short[bufferSize / 2];
        thread = new Thread("MP3Recorder") {
            @Override
            public void run() {
                byte[] bytes = new byte[buffer.length * 2];
                try {
                    while (recording) {
                        int n = audioRecord.read(buffer, 0, buffer.length);
                        if (n <= 0) {
                            continue;
                        }
                        long sum = 0;
                        for (int i = 0; i < n; i++) {
                            sum += buffer[i] * buffer[i];
                            bytes[2 * i] = (byte) buffer[i];
                            bytes[2 * i + 1] = (byte) (buffer[i] >> 8);
                        }
                        double meanSquare = (double) sum / n;
                        volume = meanSquare < 1 ? 0 : Math.min(MAX_VOLUME, (int) (10 * Math.log10(meanSquare)));
                        out.write(bytes, 0, n * 2);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }

    /** Ends the recording and writes the final sizes into the WAV header. */
    public void stop() {
        if (!recording) {
            return;
        }
        recording = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        audioRecord.stop();
        audioRecord.release();
        audioRecord = null;
        volume = 0;
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Rewrites the first 44 bytes in place with the sizes taken from the file length. For
            // example, one second of audio is 88200 data bytes, giving a RIFF size of 88236.
            raf.write(wavHeader(raf.length() - 44));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public int getVolume() {
        return volume;
    }

    public int getMaxVolume() {
        return MAX_VOLUME;
    }

    /** The 44-byte RIFF/WAVE header for dataSize bytes of 16-bit mono PCM. */
    private static byte[] wavHeader(long dataSize) {
        int byteRate = SAMPLE_RATE * 2;
        byte[] h = new byte[44];
        putAscii(h, 0, "RIFF");
        putInt(h, 4, (int) (36 + dataSize));
        putAscii(h, 8, "WAVEfmt ");
        putInt(h, 16, 16);
        h[20] = 1; // PCM
        h[22] = 1; // mono
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, byteRate);
        h[32] = 2; // bytes per frame
        h[34] = 16; // bits per sample
        putAscii(h, 36, "data");
        putInt(h, 40, (int) dataSize);
        return h;
    }

    private static void putAscii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void putInt(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }
}
