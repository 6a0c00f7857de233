// Stand-in for the Alibaba Cloud push SDK (not available here): the push service is absent.
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {
    void register(Context context, CommonCallback callback);

    String getDeviceId();
}
