package cn.lormeza.note;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Time passes for the app's background threads as on a device, twenty times faster: their
 * SystemClock.sleep blocks (Robolectric's returns at once, so the sync thread's idle loop would
 * spin). The main thread keeps Robolectric's clock.
 */
@Implements(SystemClock.class)
public class ShadowDeviceClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        try {
            Thread.sleep(millis / 20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
