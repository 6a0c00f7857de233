/*
 * Starts the app inside Tinker's application wrapper. The base-context hook installs Tinker
 * through Beta. onCreate then installs a process-wide crash handler, reads the Walle channel to
 * set Bugly's upgrade and hotfix switches, and starts the SDK, network and screen-status helpers.
 * The crash handler keeps the default handler that was set before it. On a crash it logs the
 * throwable to a file, quits the document edit status and, after a pause, finishes all activities
 * and kills the process.
 */
package cn.lormeza.note;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.lormeza.note.receiver.WizScreenStatusReceiver;
import cn.lormeza.sdk.api.WizDocumentEditStatus;
import cn.lormeza.sdk.api.WizSDK;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.NetworkUtil;

import com.meituan.android.walle.WalleChannelReader;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.tinker.TinkerApplicationLike;
import com.tencent.bugly.crashreport.CrashReport;

public class WizApplicationLike extends TinkerApplicationLike {
    public WizApplicationLike(Application application,
                              int tinkerFlags, boolean tinkerLoadVerifyFlag,
                              long applicationStartElapsedTime, long applicationStartMillisTime,
                              Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime, applicationStartMillisTime, tinkerResultIntent);
    }

    @Override
    public void onBaseContextAttached(Context base) {
        super.onBaseContextAttached(base);
        // Runs while the base context is attached, so Tinker is in place before onCreate
        // configures Beta and calls Bugly.init.
        Beta.installTinker(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Installed first so that crashes in the rest of onCreate also reach this handler.
        CrashHandler.getInstance().init(getApplication());
        String channel = WalleChannelReader.getChannel(getApplication());
        // patching is off for the Google channel and when the build flavor matches the excluded ABI
        boolean enablePatch = !TextUtils.equals(channel, "Google") &&
                !TextUtils.equals("arm", "x86");
        CrashReport.setIsDevelopmentDevice(getApplication(), false);
        CrashReport.setAppChannel(getApplication(), channel);
        // These Beta flags are set before Bugly.init so that it picks them up; when enablePatch is
        // false, auto init, upgrade checks and hotfix all stay off together.
        Beta.autoInit = enablePatch;
        Beta.autoCheckUpgrade = enablePatch;
        Beta.appChannel = channel;
        Beta.enableHotfix = enablePatch;
        Bugly.init(getApplication(), "YOUR_BUGLY_APP_ID", false);

        // The application context is passed so that the SDK and the receiver hold no
        // activity-scoped context.
        final Context context = getApplication().getApplicationContext();
        WizSDK.init(context, "");
        NetworkUtil.init(getApplication());
        WizScreenStatusReceiver.init(context);
    }

    public void registerActivityLifecycleCallback(Application.ActivityLifecycleCallbacks callbacks) {
        getApplication().registerActivityLifecycleCallbacks(callbacks);
    }

    public void unregisterActivityLifecycleCallbacks(Application.ActivityLifecycleCallbacks callbacks) {
        getApplication().unregisterActivityLifecycleCallbacks(callbacks);
    }

    private static class CrashHandler implements Thread.UncaughtExceptionHandler {
        /**
         * Eagerly created singleton returned by getInstance; it only receives crashes once init
         * has installed it as the default handler.
         */
        private static CrashHandler INSTANCE = new CrashHandler();
        private Context mContext;
        private Thread.UncaughtExceptionHandler mDefaultHandler;

        private void endApplication() {
            try {
                // Waits five seconds before tearing down the activities and the process; an
                // interrupt only ends the wait early.
                Thread.sleep(5000);
            } catch (InterruptedException ignored) {
                ignored.printStackTrace();
            }
            // exit application
            WizApplication.finishAllActivity();
            // kill all app's process;
            android.os.Process.killProcess(android.os.Process.myPid());
            // kill virtual machine
            System.exit(1);
        }

        public static CrashHandler getInstance() {
            return INSTANCE;
        }

        private boolean handleException(final Throwable ex) {
            if (ex == null) {
                return false;
            }
            Logger.printExceptionToFile(mContext, ex);
            WizDocumentEditStatus.quit();
            return true;
        }

        public void init(Context context) {
            mContext = context;
            // Saves the previous default handler before replacing it, so a throwable this class
            // declines can still be passed on.
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // Any non-null throwable is consumed here and ends the app; only a null one falls
            // through to the saved handler, and only if one existed.
            if (handleException(ex)) {
                endApplication();
            } else {
                if (mDefaultHandler != null) {
                    mDefaultHandler.uncaughtException(thread, ex);
                }
            }
        }
    }
}
