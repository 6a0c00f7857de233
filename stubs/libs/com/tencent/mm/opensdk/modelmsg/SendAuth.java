// Stand-in for the WeChat OpenSDK (not available here): the WeChat app is absent.
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public final class SendAuth {

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    /** Auth answer rebuilt from the extras of the reply broadcast; code and state are null when absent. */
    public static class Resp {
        public String code;
        public String state;

        public Resp(Bundle bundle) {
            if (bundle != null) {
                code = bundle.getString("code");
                state = bundle.getString("state");
            }
        }
    }
}
