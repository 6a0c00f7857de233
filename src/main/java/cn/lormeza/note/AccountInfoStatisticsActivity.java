/*
 * Read-only statistics list for the current user. getElements builds five rows: level, points,
 * monthly traffic limit, traffic used, and the used share as a percentage. A footer view sits
 * below them. Tapping level opens a web page, and tapping points fetches a token and a point-log
 * URL through WizAsyncAction, then opens that URL in a web view.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import cn.lormeza.note.sdk.WizCommonAdapter;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizApiUrl2;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.WizMisc;

public class AccountInfoStatisticsActivity extends WizBaseKeyValueActivity {

    public static final int ACTIVITY_ID = WizMisc.getActivityId();

    public static void startForResult(Activity activity) {
        Intent intent = new Intent(activity, AccountInfoStatisticsActivity.class);
        activity.startActivityForResult(intent, ACTIVITY_ID);
    }

    @Override
    protected WizCommonAdapter.WizKeyValue[] getElements() {
        WizDatabase db = WizDatabase.getDb(this, WizAccountSettings.getUserId(this), null);
        WizObject.WizUserInfo userInfo = db.getUserInfo();
        // The last argument differs: true for level and points, false for the traffic rows. Only
        // level and points have click handlers in onItemClick.
        WizCommonAdapter.WizKeyValue level = new WizCommonAdapter.WizKeyValue(this,
                R.string.grade,
                userInfo.userLevel,
                true);
        WizCommonAdapter.WizKeyValue integral = new WizCommonAdapter.WizKeyValue(this,
                R.string.points,
                userInfo.userPoints,
                true);
        WizCommonAdapter.WizKeyValue thisMonth = new WizCommonAdapter.WizKeyValue(this,
                R.string.current_month_limit,
                db.getTrafficLimitString(),
                false);
        WizCommonAdapter.WizKeyValue used = new WizCommonAdapter.WizKeyValue(this,
                R.string.current_usage,
                db.getTrafficUsageString(),
                false);
        double flow = db.getTrafficLimit();
        // A zero limit yields 0.0 instead of a division by zero. Example: usage 250 with a limit
        // of 1000 gives 250 / 1000 * 100 = 25.0.
        double dataFlow = flow != 0 ? (double) db.getTrafficUsage() / flow * 100.0 : 0.0;
        // Two decimals in the default locale, so 25.0 becomes "25.00" and then "25.00%" in the
        // row.
        String value = String.format("%.2f", dataFlow);
        WizCommonAdapter.WizKeyValue persent = new WizCommonAdapter.WizKeyValue(this,
                R.string.used,
                value + "%",
                false);
        return new WizCommonAdapter.WizKeyValue[]{
                level, integral, thisMonth, used,persent
        };
    }

    @Override
    protected View getFooterView() {
        return LayoutInflater.from(this).inflate(R.layout.view_statistic_intro, null);
    }

    @Override
    protected View getHeaderView() {
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // id is the row's title string resource; the three traffic rows do nothing when tapped.
        if (id == R.string.grade) {
            startViewLevel();
        } else if (id == R.string.points) {
           viewPointLog();
        }
    }

    private void startViewLevel() {
        WebViewActivity.start(this, R.string.grade, WizApiUrl2.getInstance().getBlog("ios-level"), false);
    }

    private void viewPointLog() {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, String>() {
            @Override
            public String work(WizAsyncAction.WizAsyncActionThread<Object, String> action, Object data) throws Exception {
                // The token is fetched first because the point-log URL is built from it; onEnd
                // opens the returned URL.
                String token = WizASXmlRpcServer.getInstance().getToken();
                return WizApiUrl2.getInstance().getPointLog(token);
            }

            @Override
            public void onEnd(Object action, String data) {
                WebViewActivity.start(AccountInfoStatisticsActivity.this, R.string.points, data, true);
            }
        });
    }
}
