// Stand-in for the Chromium content shell (not available here): no browser engine, so the browser
// process never starts and nothing is rendered.
package org.chromium.content.browser;

import android.content.Context;

public class DeviceUtils {

    public static void addDeviceSpecificUserAgentSwitch(Context context) {
    }
}
