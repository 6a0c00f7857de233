package cn.lormeza.note;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.lormeza.analytics.Analytics;
import cn.lormeza.sdk.util.ToastUtil;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The application of the manifest. A hot-patch shell: the work of the process start is done by
 * its delegate WizApplicationLike, which it creates and forwards its lifecycle calls to. It also
 * keeps the registry of the live activities (filled by WizBaseActivity) and the WeChat API.
 */
public class WizApplication extends Application {
    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

    public enum WeChatReqState {
        Login, Bind
    }

    private static final List<Activity> sActivities = new ArrayList<Activity>();
    private static Activity sTopActivity;

    private WizApplicationLike mApplicationLike;
    private IWXAPI mWeixinApi;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // No patch is loaded: no tinker flags, no verification and no load result.
        mApplicationLike = new WizApplicationLike(this, 0, false,
                SystemClock.elapsedRealtime(), System.currentTimeMillis(), null);
        mApplicationLike.onBaseContextAttached(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mApplicationLike.onCreate();
        Analytics.getInstance().init(this);
        getWeixinApi();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        mApplicationLike.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mApplicationLike.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        mApplicationLike.onTrimMemory(level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mApplicationLike.onConfigurationChanged(newConfig);
    }

    /**
     * Created and registered with WeChat on first use.
     */
    public synchronized IWXAPI getWeixinApi() {
        if (mWeixinApi == null) {
            mWeixinApi = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID);
            mWeixinApi.registerApp(WECHAT_APP_ID);
        }
        return mWeixinApi;
    }

    /**
     * Asks WeChat for an auth code. The answer comes back as the broadcast that
     * OpenIdLoginByWechatActivity listens for; the state rides along as the transaction.
     */
    public void sendWeChatReq(WeChatReqState state) {
        IWXAPI api = getWeixinApi();
        if (!api.isWXAppInstalled()) {
            ToastUtil.showShortToast(this, R.string.wechat_note_installed);
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.transaction = state.name();
        api.sendReq(req);
    }

    public static void putActivity(Activity activity) {
        synchronized (sActivities) {
            if (!sActivities.contains(activity)) {
                sActivities.add(activity);
            }
        }
    }

    public static void removeActivity(Activity activity) {
        synchronized (sActivities) {
            sActivities.remove(activity);
        }
    }

    private static List<Activity> getActivities() {
        synchronized (sActivities) {
            return new ArrayList<Activity>(sActivities);
        }
    }

    /**
     * The activity in the foreground: set on resume, cleared on pause.
     */
    public static synchronized void putTopActivity(Activity activity) {
        sTopActivity = activity;
    }

    public static synchronized void removeTopActivity(Activity activity) {
        if (sTopActivity == activity) {
            sTopActivity = null;
        }
    }

    public static synchronized Activity getTopActivity() {
        return sTopActivity;
    }

    public static boolean isAppForeground() {
        return getTopActivity() != null;
    }

    public static void finishAllActivity() {
        for (Activity activity : getActivities()) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        synchronized (sActivities) {
            sActivities.clear();
        }
    }

    /**
     * Rebuilds every live screen, e.g. after the theme or the time zone changed.
     */
    public static void recreateActivities() {
        for (Activity activity : getActivities()) {
            if (!activity.isFinishing()) {
                activity.recreate();
            }
        }
    }

    public static void closeActivity(String className) {
        for (Activity activity : getActivities()) {
            if (TextUtils.equals(activity.getClass().getName(), className)) {
                activity.finish();
            }
        }
    }
}
