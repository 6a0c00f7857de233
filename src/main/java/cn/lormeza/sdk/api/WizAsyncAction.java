package cn.lormeza.sdk.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a piece of work on a background thread. onBegin runs on the calling thread before the work
 * starts; onStatus, onEnd and onException are delivered on the main thread.
 */
public class WizAsyncAction {

    public interface WizAction<Params, Result> {
        void onBegin(Params params);

        void onStatus(Params params, String status, int arg1, int arg2, Object obj);

        void onEnd(Params params, Result result);

        void onException(Params params, Exception e);

        Result work(WizAsyncActionThread<Params, Result> thread, Params params) throws Exception;
    }

    /**
     * A WizAction whose callbacks do nothing unless overridden; only work must be written.
     */
    public static abstract class WizSimpleAction<Params, Result> implements WizAction<Params, Result> {
        @Override
        public void onBegin(Params params) {
        }

        @Override
        public void onStatus(Params params, String status, int arg1, int arg2, Object obj) {
        }

        @Override
        public void onEnd(Params params, Result result) {
        }

        @Override
        public void onException(Params params, Exception e) {
        }
    }

    /**
     * The worker thread handed to work. A status message reaches the action's onStatus on the
     * main thread.
     */
    public static abstract class WizAsyncThread extends Thread {
        public abstract void sendStatusMessage(String status, int arg1, int arg2, Object obj);
    }

    public static class WizAsyncActionThread<Params, Result> extends WizAsyncThread {
        private final WizAction<Params, Result> mAction;
        private final Params mParams;

        WizAsyncActionThread(WizAction<Params, Result> action, Params params) {
            mAction = action;
            mParams = params;
            setName("WizAsyncAction");
        }

        @Override
        public void run() {
            try {
                final Result result = mAction.work(this, mParams);
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mAction.onEnd(mParams, result);
                    }
                });
            } catch (final Exception e) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mAction.onException(mParams, e);
                    }
                });
            }
        }

        @Override
        public void sendStatusMessage(final String status, final int arg1, final int arg2, final Object obj) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    mAction.onStatus(mParams, status, arg1, arg2, obj);
                }
            });
        }
    }

    /**
     * An exception thrown by onBegin goes to onException, and the work is not started.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void startAsyncAction(Object params, WizAction<?, ?> action) {
        WizAction raw = action;
        try {
            raw.onBegin(params);
        } catch (Exception e) {
            raw.onException(params, e);
            return;
        }
        new WizAsyncActionThread(raw, params).start();
    }

    private static Handler sMainHandler;

    private static synchronized Handler getMainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }

    /**
     * Runs the task at once when already on the main thread, else posts it to the main looper.
     */
    static void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            getMainHandler().post(task);
        }
    }
}
