/*
 * Opens the management web page for a personal group. startForResult stores kbGuid as an extra,
 * and getUrl passes it with the current token to WizApiUrl2.getManagePersonalGroup.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;

import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizApiUrl2;
import cn.lormeza.sdk.util.WizMisc;

public class ManagePersonalGroupActivity extends WebViewAsyncGetURLActivity {
    public static final int ACTIVITY_ID = WizMisc.getActivityId();

    public static void startForResult(Activity activity, String kbGuid) {
        Intent intent = new Intent(activity, ManagePersonalGroupActivity.class);
        intent.putExtra("kbGuid", kbGuid);
        activity.startActivityForResult(intent, ACTIVITY_ID);
    }

    @Override
    protected String getUrl() throws Exception {
        // Unlike the biz group screen, only kbGuid is needed here; no bizGuid is passed.
        String url = WizApiUrl2.getInstance().getManagePersonalGroup(getIntent()
                .getStringExtra("kbGuid"), WizASXmlRpcServer.getInstance().getToken());
        return url;
    }

    @Override
    protected int getTitleId() {
        return R.string.group_info_manage_group;
    }

}
