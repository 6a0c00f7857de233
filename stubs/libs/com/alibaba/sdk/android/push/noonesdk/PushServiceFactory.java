// Stand-in for the Alibaba Cloud push SDK (not available here): the push service is absent.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

public class PushServiceFactory {

    /** Registration always fails and no device id is ever assigned. */
    private static final CloudPushService SERVICE = new CloudPushService() {
        @Override
        public void register(Context context, CommonCallback callback) {
            callback.onFailed("SERVICE_ABSENT", "push service is not available");
        }

        @Override
        public String getDeviceId() {
            return null;
        }
    };

    public static void init(Context context) {
    }

    public static CloudPushService getCloudPushService() {
        return SERVICE;
    }
}
