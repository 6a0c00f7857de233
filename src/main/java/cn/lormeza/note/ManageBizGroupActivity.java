/*
 * Opens the group management web page for a group within a biz. startForResult stores bizGuid and
 * kbGuid as extras, and getUrl passes both with the current token to WizApiUrl2.getManageBizGroup.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;

import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizApiUrl2;
import cn.lormeza.sdk.util.WizMisc;

public class ManageBizGroupActivity extends WebViewAsyncGetURLActivity {
    public static final int ACTIVITY_ID = WizMisc.getActivityId();

    public static void startForResult(Activity activity, String bizGuid,
                                      String kbGuid) {
        Intent intent = new Intent(activity, ManageBizGroupActivity.class);
        intent.putExtra("bizGuid", bizGuid);
        intent.putExtra("kbGuid", kbGuid);
        activity.startActivityForResult(intent, ACTIVITY_ID);
    }

    @Override
    protected String getUrl() throws Exception {
        Intent intent = getIntent();
        // The extras are read under the same keys that startForResult wrote. The URL uses the same
        // title as the personal group screen.
        String url = WizApiUrl2.getInstance().getManageBizGroup(
                intent.getStringExtra("bizGuid"),
                intent.getStringExtra("kbGuid"), WizASXmlRpcServer.getInstance().getToken());
        return url;
    }

    @Override
    protected int getTitleId() {
        return R.string.group_info_manage_group;
    }

}
