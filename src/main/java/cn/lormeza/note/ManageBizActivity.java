/*
 * Opens the team management web page for one biz. startForResult stores bizGuid in the intent, and
 * getUrl reads it back and passes it to WizApiUrl2 together with the current token.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;

import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizApiUrl2;
import cn.lormeza.sdk.util.WizMisc;

public class ManageBizActivity extends WebViewAsyncGetURLActivity {
    public static final int ACTIVITY_ID = WizMisc.getActivityId();

    public static void startForResult(Activity activity, String bizGuid) {
        Intent intent = new Intent(activity, ManageBizActivity.class);
        intent.putExtra("bizGuid", bizGuid);
        activity.startActivityForResult(intent, ACTIVITY_ID);
    }

    @Override
    protected String getUrl() throws Exception {
        String url = WizApiUrl2.getInstance().getManageBiz(getIntent().getStringExtra(
                "bizGuid"), WizASXmlRpcServer.getInstance().getToken());
        return url;
    }

    @Override
    protected int getTitleId() {
        return R.string.manage_team;
    }

    /**
     * Returns a fixed name, ManageTeam, for this screen.
     */
    protected String getAnalyticsName() {
        return "ManageTeam";
    }

}
