/*
 * Registers the device with a cloud push service and records or removes the device id on the
 * account server. getInstance builds one shared instance, and its constructor initializes and
 * registers the push service. A successful registration calls bindAccount. Binding runs only for a
 * signed-in, non-anonymous user whose server address setting is empty, and it uploads the device
 * id and alert preferences in a background action. addDeviceId and unBindAccount retry a failure
 * by starting themselves again, and they share the static tryCount for the delay.
 */
package cn.lormeza.note.sdk;

import android.app.Application;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.Logger;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

public class WizPush {

    /**
     * The single instance created by getInstance.
     */
    private static WizPush mPush;
    private static final String TAG = "wiz_push";
    private CloudPushService mPushService;
    private Application application;
    /**
     * Attempt counter shared by uploading and deleting the device id.
     */
    private static int tryCount;


    private WizPush(Application application) {
        this.application = application;
        PushServiceFactory.init(application);
        mPushService = PushServiceFactory.getCloudPushService();
        // Registration is asynchronous. bindAccount runs from onSuccess; a failure is only logged,
        // so in that case no device id is uploaded.
        mPushService.register(application, new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                bindAccount();
                Log.e(TAG, "wiz push init success");
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Log.e(TAG, String.format("errorCode: %s, errorMessage: %s", errorCode, errorMessage));
            }
        });

    }

    /**
     * The first call's Application is kept. Later arguments are ignored once the instance exists.
     */
    public static WizPush getInstance(Application application) {
        if (mPush == null) {
            synchronized (WizPush.class) {
                if (mPush == null) {
                    mPush = new WizPush(application);
                }
            }
        }
        return mPush;
    }

    /**
     * Public so it can be called again after construction. The constructor calls it only from the
     * registration success callback.
     */
    public void bindAccount() {
        doBindAccount();
    }

    private void doBindAccount() {
        String userId = WizAccountSettings.getUserId(application);
        // With no user id, or the anonymous placeholder account, there is nothing to bind.
        if (TextUtils.isEmpty(userId) || TextUtils.equals(userId, "anonymous@lormeza.cn")) {
            return;
        }
        String serverAddr = WizSystemSettings.getServerAddress(userId, null);
        // A non-empty stored server address for this user ends binding here. Only users with no
        // stored address upload the device id.
        if (!TextUtils.isEmpty(serverAddr)) {
            return;
        }
        addDeviceId(mPushService.getDeviceId());
    }

    private void addDeviceId(final String deviceId) {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread thread, Object data) throws Exception {
                // Each alert preference is sent as "1" or "0", and the alert time window is sent
                // as its begin and end hours of the day.
                String receiveComment = WizSystemSettings.isReceiveCommentAlertMessage(application) ? "1" : "0";
                String receiveEdit = WizSystemSettings.isReceiveEditAlertMessage(application) ? "1" : "0";

                String receiveAt = WizSystemSettings.isReceiveAtAlertMessage(application) ? "1" : "0";
                String beginTime = "" + WizSystemSettings.getFeatureAlertsBegainTime(application).hourOfDay;
                String endTime = "" + WizSystemSettings.getFeatureAlertsEndTime(application).hourOfDay;

                // tryCount is static and shared with unBindAccount. Each failure retries through
                // onException with a delay of 2 s times tryCount: 0, 2, ..., 20 s, for 11 attempts
                // and 110 s of waiting. Once it exceeds 10 the attempt is abandoned and the count
                // is reset, so a later add or delete starts afresh.
                if (tryCount > 10) {
                    tryCount = 0;
                    return null;
                }
                int sleepTime = tryCount * 1000 * 2;

                SystemClock.sleep(sleepTime);
                tryCount++;
                 WizASXmlRpcServer.getInstance().addPushDevice(deviceId, receiveComment, receiveEdit, receiveAt, "0", beginTime, endTime);
                 tryCount = 0;

                return null;
            }

            @Override
            public void onException(Object data, Exception e) {
                Logger.printExceptionToFile(e);
                // Retries by starting a new action with the same device id. tryCount was left
                // incremented, so the next wait is 2 s longer.
                addDeviceId(deviceId);
            }
        });
    }


    /**
     * Deletes the device id only when serverAddress is empty and asServer is given; otherwise the
     * action does nothing. It uses the same delay and attempt limit as addDeviceId.
     */
    public void unBindAccount(final WizASXmlRpcServer asServer, final String serverAddress) {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread thread, Object data) throws Exception {

                if (TextUtils.isEmpty(serverAddress) && asServer != null) {

                    if (tryCount > 10) {
                        tryCount = 0;
                        return null;
                    }
                    int sleepTime = tryCount * 1000 * 2;

                    SystemClock.sleep(sleepTime);
                    tryCount++;

                    // The id is read from the push service on each attempt instead of being
                    // captured beforehand.
                    String deviceId = mPushService.getDeviceId();
                    asServer.deletePushDevice(deviceId);
                    tryCount = 0;
                }

                return null;
            }

            @Override
            public void onException(Object data, Exception e) {
                Logger.printExceptionToFile(e);
                // Runs again with the same arguments. The shared tryCount controls the wait and
                // the cutoff.
                unBindAccount(asServer, serverAddress);
            }
        });

    }


}
