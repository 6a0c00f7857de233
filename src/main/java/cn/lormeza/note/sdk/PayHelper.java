/*
 * Drives an in-app purchase from start to finish inside a background action. It asks the XML-RPC
 * server for order parameters, hands them to the Alipay or WeChat SDK, then polls the server until
 * the order is confirmed paid or the retries run out. Each PayGoods describes one order, and the
 * public pay* methods build one and call startPay. The outcome reaches the caller through a
 * PayCallback, whose default methods only show a toast. A broadcast receiver is registered on the
 * application context when a PayHelper is created, and it is unregistered when the payment ends,
 * whether it succeeded, failed or threw.
 */
package cn.lormeza.note.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import cn.lormeza.note.R;
import cn.lormeza.note.WizApplication;
import cn.lormeza.note.ui.WizLoading;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizSDK;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.JsonUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

public class PayHelper {

    /**
     * Intent action that the receiver below is registered for.
     */
    public static final String ACTION_PAY_RESULT = "cn.lormeza.note.pay.result";

    /**
     * Describes one order; count and id are passed to the server as strings, and id is null for
     * VIP orders.
     */
    public static class PayGoods {
        public String count;
        public String id;
        public GoodsType type;
        public PayMethod payMethod;

        public PayGoods(String count, String id, GoodsType type, PayMethod payMethod) {
            this.count = count;
            this.id = id;
            this.type = type;
            this.payMethod = payMethod;
        }
    }

    public enum PayMethod {
        AliPay("alipay"), WeChat("weixinpay");

        private String method;

        PayMethod(String s) {
            method = s;
        }

        /**
         * Returns the method to server
         */
        public String getMethod() {
            return method;
        }
    }

    public enum GoodsType {
        /**
         * These strings are the goods type values sent to the server in the parameter request.
         */
        Template("template"), AdvanceFeature("advanced_function"), YearVip("v366"), MonthVip("v031");

        private String type;
        GoodsType(String s) {
            type = s;
        }

        public String getGoodsType() {
            return type;
        }
    }

    /**
     * The default handlers only show a long toast, so override them to react to the result. This
     * class always passes null as the failure message.
     */
    public static class PayCallback {

        protected void onPaySuccess(PayGoods payGoods) {
            ToastUtil.showLongToast(WizSDK.getApplicationContext(), R.string.tip_pay_succeeded);
        }

        protected void onPayFailed(PayGoods payGoods, String s) {
            ToastUtil.showLongToast(WizSDK.getApplicationContext(), R.string.tip_pay_failed);
        }
    }

    private Activity activity;
    private PayCallback callback;

    public PayHelper(Activity activity, PayCallback callback) {
        this.activity = activity;
        this.callback = callback;
        IntentFilter filter = new IntentFilter(ACTION_PAY_RESULT);
        // The receiver field initializer runs before this constructor body, so receiver is already
        // set when it is registered here.
        WizSDK.getApplicationContext().registerReceiver(receiver, filter);
    }

    private boolean shouldWait = true;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            shouldWait = false;
        }
    };
    /**
     * work runs on the action's worker thread and returns a Boolean, and onEnd receives that
     * value; onException handles the case where the action fails instead.
     */
    public void startPay(final PayGoods payGoods) {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
                    @Override
                    public Object work(WizAsyncAction.WizAsyncActionThread wizAsyncActionThread, Object o) throws Exception {
                        // Three steps run in order: fetch the order parameters, launch the payment
                        // SDK to get back a payId, then poll the server with that id.
                        return getPayResult(pay(getParamsStr(payGoods)));
                    }

                    private String pay(String orderInfo) throws UnsupportedEncodingException, JSONException {
                        String payId = "";
                        // Every PayMethod value has a case, so payId stays empty only when the
                        // chosen SDK method itself returns an empty string.
                        switch (payGoods.payMethod) {
                            case AliPay:
                                payId = payByAli(orderInfo);
                                break;
                            case WeChat:
                                payId = payByWeChat(orderInfo);
                                break;
                        }
                        return payId;
                    }

                    private String payByWeChat(String orderInfo) throws JSONException{
                        WizObject.WizWeChatPayParam param = JsonUtil.parseWeChatPayParam(orderInfo);
                        WizLoading.dismissLoading();

                        IWXAPI wxapi = ((WizApplication)activity.getApplication()).getWeixinApi();
                        if (!wxapi.isWXAppInstalled()) {
                            // runs on the payment's worker thread
                            ToastUtil.showLongToastInThread(activity, R.string.wechat_note_installed);
                            // An empty payId is still passed on to the polling loop, as on the
                            // unsupported-API path below.
                            return "";
                        }

                        if (!wxapi.isWXAppSupportAPI()) {
                            return "";
                        }

                        PayReq request = new PayReq();
                        request.appId = "YOUR_WECHAT_APP_ID";
                        request.partnerId = param.partnerId;
                        request.prepayId = param.prepayId;
                        request.packageValue = param.packageStr;
                        request.nonceStr = param.nonceStr;
                        request.timeStamp = String.valueOf(param.timestamp);
                        request.sign = param.sign;
                        wxapi.sendReq(request);
                        // sendReq only hands the request to the WeChat app, and the 5000 ms pause
                        // gives the user time there before polling starts.
                        SystemClock.sleep(5000);
                        return param.payId;
                    }


                    private String payByAli(String orderInfo) throws UnsupportedEncodingException, JSONException {
                        WizObject.WizAliPayParam param = JsonUtil.parseAlipayParam(orderInfo);
                        WizLoading.dismissLoading();
                        PayTask task = new PayTask(activity);
                        // The result string from PayTask.pay is discarded; success is decided only
                        // by the server polling that follows.
                        task.pay(param.orderInfo, true);
                        return param.payId;
                    }

                    private boolean getPayResult(String payId) {
                        boolean success = false;
                        // Makes up to 8 checks and sleeps 1 s, 2 s, ... 8 s after each failed one.
                        // If all of them fail, the thread has slept 36 s in total. A success on
                        // the third check comes after 3 s of sleep.
                        for (int i = 0; i < 8; i++) {
                            success = checkPayStatus(payId);
                            if (success) {
                                break;
                            }
                            SystemClock.sleep(1000 * (i + 1));
                        }

                        return success;
                    }

                    private String getParamsStr(PayGoods payGoods) throws Exception {
                        WizASXmlRpcServer server = WizASXmlRpcServer.getInstance();
                        // Template orders use the template parameter call; every other type,
                        // including both VIP types, uses the advance parameter call.
                        return payGoods.type == GoodsType.Template
                                ? server.getPayTemplateParams(payGoods.payMethod.getMethod(), payGoods.type.getGoodsType(),
                                payGoods.count, payGoods.id)
                                : server.getPayAdvanceParams(payGoods.payMethod.getMethod(), payGoods.type.getGoodsType(),
                                payGoods.count, payGoods.id);
                    }

                    private boolean checkPayStatus(String payId) {
                        boolean result = false;
                        // A failed status request is logged and counted as not yet paid, so the
                        // loop keeps retrying instead of ending the action.
                        try {
                            result = WizASXmlRpcServer.getInstance().checkPayStatus(payId);
                        } catch (Exception e) {
                            Logger.printExceptionToFile(e);
                        }
                        return result;
                    }

                    @Override
                    public void onEnd(Object thread, Object object) {
                        // Unboxes the Boolean that work returned.
                        boolean f = (boolean)object;
                        if (f) {
                            saveLocalGoodsStatus(payGoods);
                            callback.onPaySuccess(payGoods);
                        } else {
                            callback.onPayFailed(payGoods, null);
                        }
                        // Releases the receiver that the constructor registered, on the success
                        // path and the failure path alike.
                        WizSDK.getApplicationContext().unregisterReceiver(receiver);
                    }

                    private void saveLocalGoodsStatus(PayGoods payGoods) {
                        if (payGoods.type == GoodsType.AdvanceFeature) {
                            WizAccountSettings.getUserId(WizSDK.getApplicationContext());
                        }
                    }

                    @Override
                    public void onException(Object thread, Exception exception) {
                        exception.printStackTrace();
                        callback.onPayFailed(payGoods, null);
                        WizSDK.getApplicationContext().unregisterReceiver(receiver);
                    }
                });
    }

    public void payMonthVip(PayMethod payMethod) {
        // VIP orders carry a count of "1" and no id.
        startPay(new PayGoods("1", null, GoodsType.MonthVip, payMethod));
    }

    public void payYearVip(PayMethod payMethod) {
        startPay(new PayGoods("1", null, GoodsType.YearVip, payMethod));
    }

    public void payTemplate(String templateId, PayMethod payMethod) {
        startPay(new PayGoods("1", templateId, GoodsType.Template, payMethod));
    }

    public void payFeature(String featureId, PayMethod payMethod) {
        startPay(new PayGoods("1", featureId, GoodsType.AdvanceFeature, payMethod));
    }
}
