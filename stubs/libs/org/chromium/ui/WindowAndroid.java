// Stand-in for the Chromium content shell (not available here): no browser engine, so the browser
// process never starts and nothing is rendered.
package org.chromium.ui;

import android.app.Activity;
import android.os.Bundle;

public class WindowAndroid {

    public WindowAndroid(Activity activity) {
    }

    public void restoreInstanceState(Bundle state) {
    }

    public void saveInstanceState(Bundle state) {
    }
}
