/*
 * Opens the create_biz web page, built by WizApiUrl2.getCreateBiz from the current token. The
 * activity is started for a result under its own ACTIVITY_ID.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;

import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizApiUrl2;
import cn.lormeza.sdk.util.WizMisc;

public class CreateBizActivity extends WebViewAsyncGetURLActivity {
    public static final int ACTIVITY_ID = WizMisc.getActivityId();

    public static void startForResult(Activity activity) {
        Intent intent = new Intent(activity, CreateBizActivity.class);
        activity.startActivityForResult(intent, ACTIVITY_ID);
    }

    @Override
    protected String getUrl() throws Exception {
        // No extras are needed; the token alone identifies the user.
        return WizApiUrl2.getInstance().getCreateBiz(WizASXmlRpcServer.getInstance().getToken());
    }

    @Override
    protected int getTitleId() {
        return R.string.create_biz;
    }

}
