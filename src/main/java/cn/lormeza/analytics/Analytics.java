/*
 * Singleton front end for usage analytics. init stores the context and the install time.
 * recordAction, startRecordDuration and stopRecordDuration feed counters into
 * AnalyticsLocalStorageManager, and reportToServer gathers device info, install days, first
 * actions, durations and action counts into one JSON body, which it posts on a new thread. Only a
 * listener that returns true marks the upload done, which lets the storage manager subtract what
 * was sent. init must come before the recording calls, which throw otherwise, and reportToServer
 * does nothing once today is marked uploaded.
 */
package cn.lormeza.analytics;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.lormeza.analytics.util.AnalyticsUtil;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Analytics {

    /**
     * Called on the upload thread with the body of a 200 reply; returning true tells the storage
     * manager the report was accepted.
     */
    public interface OnGetResultListener {
        boolean handleResult(String result);
    }

    /**
     * Cap in milliseconds (3,600,000); stopRecordDuration drops any longer duration.
     */
    private static final long DURATION_MAX = 1 * 60 * 60 * 1000; // 一小时
    private static final Analytics mInstance = new Analytics();

    private Context mContext;

    /**
     * Pending start timestamps keyed by action name; an entry lives from startRecordDuration until
     * stopRecordDuration removes it, and it is kept only in memory.
     */
    private Map<String, Long> mStartTimes = new ConcurrentHashMap<>();

    private Analytics() {

    }

    /**
     * Guard for the recording methods: init must have stored a context first.
     */
    private void checkInit() {
        if (mContext == null) {
            throw new RuntimeException("Use init first!");
        }
    }

    /**
     * Any status other than 200, any exception, or a listener returning false leaves the upload
     * unmarked, so the same snapshot data stays in storage for a later report.
     */
    private void executePost(String url, String params, OnGetResultListener listener) {
        HttpURLConnection conn = null;

        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(30 * 1000);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(params.getBytes());
            out.close();

            if (200 == conn.getResponseCode()) {
                String result = new String(getBytesFromStream(conn.getInputStream()), "UTF-8");
                if (listener.handleResult(result)) {
                    AnalyticsLocalStorageManager.setUploadSuccess(mContext);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Reads to end of stream in 1 KB chunks, then closes both streams.
     */
    private byte[] getBytesFromStream(InputStream in) throws IOException {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int len;

        while (-1 != (len = in.read(buffer))) {
            out.write(buffer, 0, len);
        }

        out.close();
        in.close();

        return out.toByteArray();
    }

    public static Analytics getInstance() {
        return mInstance;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * The install time is written only when none is stored yet, so later init calls keep the first
     * one.
     */
    public void init(Context context) {
        mContext = context;
        AnalyticsLocalStorageManager.setInstallTimeIfNeed(mContext);
    }

    public boolean isTodayUploaded() {
        return AnalyticsLocalStorageManager.isTodayUploaded(mContext);
    }

    /**
     * 记录用户行为
     */
    public void recordAction(String action) {
        checkInit();

        // Updates the first-actions list before the counters; the two are separate preference
        // writes.
        AnalyticsLocalStorageManager.setFirstActionIfNeed(mContext, action);
        AnalyticsLocalStorageManager.addAction(mContext, action);
    }

    /**
     * 汇报给服务器
     */
    public void reportToServer(String url, OnGetResultListener listener) {
        reportToServer(url, listener, null);
    }

    /**
     * Builds the payload on the calling thread, and reading durations and actions there also
     * snapshots them for later subtraction. Extra params are added last, so they overwrite any
     * built-in key of the same name.
     */
    public void reportToServer(final String url, final OnGetResultListener listener, Map<String, ?> extraParams) {
        if (!AnalyticsLocalStorageManager.isTodayUploaded(mContext)) {
            Map<String, Object> params = new HashMap<>();

            // 基本信息
            params.put("guid", AnalyticsLocalStorageManager.getGuid(mContext));
            params.put("screenSize", AnalyticsUtil.getScreenSize(mContext));
            params.put("deviceName", Build.BRAND);
            params.put("versionName", AnalyticsUtil.getVersionName(mContext));
            params.put("versionCode", AnalyticsUtil.getVersionCode(mContext));

            if (AnalyticsUtil.isTablet(mContext)) {
                params.put("platform", "AndroidTablet");
            } else {
                params.put("platform", "AndroidPhone");
            }

            params.put("systemVersionName", Build.VERSION.RELEASE);
            params.put("systemVersionCode", Build.VERSION.SDK_INT);

            // Locale
            Locale locale = Locale.getDefault();
            StringBuilder builder = new StringBuilder();
            // For example, language en and country US give "en_us".
            builder.append(locale.getLanguage().toLowerCase());
            builder.append("_");
            builder.append(locale.getCountry().toLowerCase());
            params.put("locale", builder.toString());

            // 安装当天记为第 1 天使用时间
            int installDays = AnalyticsUtil.calculateDaysBetweenTwoDate(AnalyticsLocalStorageManager.getInstallTime(mContext), System.currentTimeMillis()) + 1;
            // One is added to the day gap, so a gap of 0 is sent as 1.
            params.put("installDays", installDays);

            // 用户首次 n 个行为
            params.putAll(AnalyticsLocalStorageManager.getFirstActionsForReportToServer(mContext));

            // 运行时间段
            params.put("durations", AnalyticsLocalStorageManager.getAllDurations(mContext));

            // 行为统计
            params.put("actions", AnalyticsLocalStorageManager.getAllActions(mContext));

            if (extraParams != null) {
                params.putAll(extraParams);
            }

            // Serialised before the thread starts, so what is sent is fixed at this point.
            final String content = new Gson().toJson(params);

            // Today is marked uploaded only once the reply is handled on this thread, not when the
            // thread starts.
            new Thread() {
                @Override
                public void run() {
                    executePost(url, content, listener);
                }
            }.start();
        }
    }

    /**
     * 开始记录持续时长
     */
    public void startRecordDuration(String action) {
        checkInit();

        // A second start for an action already being timed is ignored, so the earliest start time
        // is kept.
        if (!TextUtils.isEmpty(action) && !mStartTimes.containsKey(action)) {
            long startTime = System.currentTimeMillis();
            mStartTimes.put(action, startTime);
        }
    }

    /**
     * 结束记录持续时长
     */
    public void stopRecordDuration(String action) {
        checkInit();

        if (!TextUtils.isEmpty(action)) {
            // remove ends the timer even when the duration is then discarded; a stop with no prior
            // start does nothing.
            Long startTime = mStartTimes.remove(action);

            if (startTime != null) {
                long endTime = System.currentTimeMillis();
                long duration = endTime - startTime;

                // Zero, negative and over-cap results are dropped; for example 90 minutes is
                // 5,400,000 ms, which is above 3,600,000 and is not stored.
                if (duration > 0 && duration <= DURATION_MAX) {
                    AnalyticsLocalStorageManager.addDuration(mContext, action, duration);
                }
            }
        }
    }
}
