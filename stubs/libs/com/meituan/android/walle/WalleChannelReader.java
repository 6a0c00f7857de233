// Stand-in for the Walle channel reader (not available here): no channel is written into this
// build, so there is none to read.
package com.meituan.android.walle;

import android.content.Context;

public final class WalleChannelReader {

    public static String getChannel(Context context) {
        return null;
    }
}
