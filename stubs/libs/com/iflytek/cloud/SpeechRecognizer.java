// Stand-in for the iFlytek speech SDK (not available here): no speech recognition engine, so
// every startListening reports through the listener that recognition is not available.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechRecognizer {
    /** Error code reported by startListening: no recognition engine in this build. */
    private static final int ERROR_ENGINE_ABSENT = 21001;

    private SpeechRecognizer() {
    }

    /**
     * Creating the object itself succeeds, so the listener hears 0. It hears it after this call
     * returns, on the main thread, as callers use the returned recognizer inside onInit.
     */
    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(0);
                }
            });
        }
        return new SpeechRecognizer();
    }

    public boolean setParameter(String key, String value) {
        return true;
    }

    /** The error goes to the listener; the return value 0 only says the call was taken. */
    public int startListening(RecognizerListener listener) {
        listener.onError(new SpeechError(ERROR_ENGINE_ABSENT, "speech recognition is not available"));
        return 0;
    }

    public void cancel() {
    }

    /** No engine holds resources here. */
    public boolean destroy() {
        return true;
    }
}
