/*
 * Shows the VIP upgrade screen: month and year price labels, the user's name and a status line.
 * The labels start with the fixed prices 6 and 60 drawn with size spans, then initVipPrice fetches
 * prices in the background and replaces the text. Tapping a label opens the buy dialog for month
 * or year goods with one shared callback, which on success refreshes the user info from the
 * server. The name and status come from the account-level database when the screen is built.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import cn.lormeza.note.sdk.PayHelper;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizApiUrl2;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.HttpUtil;
import cn.lormeza.sdk.util.WizMisc;

import org.json.JSONObject;

public class UpgradeVIPActivity extends WizBaseActivity {
    /**
     * Request code for startForResult, so the caller can tell this screen's result apart.
     */
    public static final int ACTIVITY_ID = WizMisc.getActivityId();

    public static void startForResult(Activity activity) {
        Intent intent = new Intent(activity, UpgradeVIPActivity.class);
        activity.startActivityForResult(intent, ACTIVITY_ID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_vip);
        setTitle(R.string.upgrade_to_vip);
        initViews();
    }

    private void initViews() {
        TextView vipMonth = (TextView) findViewById(R.id.vipMonth);
        TextView vipYear = (TextView) findViewById(R.id.vipYear);
        TextView vipUserName = (TextView) findViewById(R.id.vipUserName);
        TextView vipStatus = (TextView) findViewById(R.id.vipStatus);

        // The formatted string must contain '/', which getDifferentTextSizeSpannableString needs
        // to split it.
        String vipMonthPrice = getString(R.string.vip_month_paycount, "6");
        vipMonth.setText(getDifferentTextSizeSpannableString(vipMonthPrice));
        String vipYearPrice = getString(R.string.vip_year_paycount, "60");
        vipYear.setText(getDifferentTextSizeSpannableString(vipYearPrice));

        // One callback serves both labels; only success does work beyond the base class.
        PayHelper.PayCallback payCallback = new PayHelper.PayCallback() {

            @Override
            public void onPaySuccess(PayHelper.PayGoods goods) {
                super.onPaySuccess(goods);

                // updateUserInfo runs on a worker thread; work returns null because no result is
                // used, and the labels on this screen are not rebuilt.
                WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {

                    @Override
                    public Object work(WizAsyncAction.WizAsyncActionThread thread, Object input)
                            throws Exception {
                        WizASXmlRpcServer rpcServer = WizASXmlRpcServer.getInstance();
                        rpcServer.updateUserInfo();

                        return null;
                    }
                });
            }

            @Override
            public void onPayFailed(PayHelper.PayGoods goods, String desc) {
                // Failure only delegates to the base callback.
                super.onPayFailed(goods, desc);
            }
        };

        vipMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WizDialogHelper.showBuyVIPDialog(UpgradeVIPActivity.this, PayHelper.GoodsType.MonthVip, payCallback);
            }
        });

        vipYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WizDialogHelper.showBuyVIPDialog(UpgradeVIPActivity.this, PayHelper.GoodsType.YearVip, payCallback);
            }
        });

        // A null KB GUID opens the account-level database, which holds the user info and VIP
        // state.
        WizDatabase db = WizDatabase.getDb(this, WizAccountSettings.getUserId(this), null);
        WizObject.WizUserInfo userInfo = db.getUserInfo();
        vipUserName.setText(userInfo.displayName);

        String status;
        // Checked in order: active VIP shows its date, then expired VIP, then an expired trial;
        // otherwise the days left in the trial are shown, e.g. 5 becomes "5".
        if (db.isVip()) {
            status = getString(R.string.upgrade_info_vip, userInfo.vipDate);
        } else if (db.isExpiredVip()) {
            status = getString(R.string.upgrade_info_vip_expired);
        } else if (userInfo.isExperienceExpired()) {
            status = getString(R.string.upgrade_info_free_expired);
        } else {
            status = getString(R.string.upgrade_info_free, Integer.toString(userInfo.getLeftExperienceDays()));
        }
        vipStatus.setText(status);

        initVipPrice(vipMonth, vipYear);
    }

    private void initVipPrice(final TextView vipMonth, final TextView vipYear) {
        // Fetches the price JSON with a GET on a worker thread; onEnd then runs with the parsed
        // object.
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread thread, Object input) throws Exception {
                String url = WizApiUrl2.getInstance().getPrice();
                String jsonString = HttpUtil.doGet(url, null);

                return new JSONObject(jsonString);
            }

            @Override
            public void onEnd(Object input, Object result) {
                JSONObject json = (JSONObject) result;
                // optString gives an empty string for a missing key. The plain text set here
                // replaces the spanned text, so the size spans from initViews are dropped.
                String vipMonthPrice = json.optString("vip_month");
                String formatVipMonthPrice = getString(R.string.vip_month_paycount, vipMonthPrice);
                vipMonth.setText(formatVipMonthPrice);

                String vipYearPrice = json.optString("vip_year");
                String formatVipYearPrice = getString(R.string.vip_year_paycount, vipYearPrice);
                vipYear.setText(formatVipYearPrice);
            }
        });
    }

    private SpannableString getDifferentTextSizeSpannableString(String sourceString) {
        SpannableString spannableString = new SpannableString(sourceString);
        // Text before the first '/' is drawn at 1.2x and text after it at 0.8x, with the '/' in
        // neither span: "ab/cd" gives large "ab" and small "cd". Without a '/', indexOf returns -1
        // and the span range is invalid.
        spannableString.setSpan(new RelativeSizeSpan(1.2f), 0, sourceString.indexOf("/"), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new RelativeSizeSpan(0.8f), sourceString.indexOf("/")+1, sourceString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        return spannableString;
    }
}
