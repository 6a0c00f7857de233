package cn.lormeza.note;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What a device gives the app and tests need: mounted storage, and a way to wait for background work. */
public final class AppHost {
    private AppHost() {
    }

    /** Mounts the primary external storage the way a phone has it: root/Android/data/package. */
    public static void mountStorage(Context context) {
        File files = context.getExternalFilesDir(null);
        File root = files.getParentFile().getParentFile().getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(files, Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(root, Environment.MEDIA_MOUNTED);
    }

    /** Runs the main looper until the condition holds; fails after the given seconds. */
    public static void waitFor(int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(50);
        }
    }
}
