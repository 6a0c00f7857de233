// Stand-in for the old WeChat SDK package (not available here): the WeChat app is absent.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public final class SendAuth {

    /** Auth answer rebuilt from the extras of the reply broadcast; code is null when absent. */
    public static class Resp {
        public String code;

        public Resp(Bundle bundle) {
            if (bundle != null) {
                code = bundle.getString("code");
            }
        }
    }
}
