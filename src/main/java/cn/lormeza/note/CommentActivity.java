/*
 * Shows a web page for a document's comments, or its remark when the isPersonal extra is true. The
 * two startForResult forms build the same intent through getStartIntent, carrying kbGuid,
 * documentGuid and isPersonal. The overridden getTitleId and getUrl read these extras back to
 * choose the title and build the page URL from the current token.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizApiUrl2;
import cn.lormeza.sdk.util.WizMisc;

public class CommentActivity extends WebViewAsyncGetURLActivity {
    public static final int ACTIVITY_ID = WizMisc.getActivityId();

    private String getDocumentGuid() {
        return getIntent().getStringExtra("documentGuid");
    }

    private String getKbGuid() {
        return getIntent().getStringExtra("kbGuid");
    }

    private boolean isPersonal() {
        return getIntent().getBooleanExtra("isPersonal", false);
    }

    /**
     * Shared by both launch forms so the extra keys stay the same as those read by the getters
     * above.
     */
    private static Intent getStartIntent(Context context, String kbGuid, String documentGuid, boolean isPersonal) {
        Intent intent = new Intent(context, CommentActivity.class);
        intent.putExtra("kbGuid", kbGuid);
        intent.putExtra("documentGuid", documentGuid);
        intent.putExtra("isPersonal", isPersonal);
        return intent;
    }

    public static void startForResult(Fragment fragment, String kbGuid,
                                      String documentGuid, boolean isPersonal) {
        Intent intent = getStartIntent(fragment.getActivity(), kbGuid, documentGuid, isPersonal);
        fragment.startActivityForResult(intent, ACTIVITY_ID);
    }

    /** The older note viewer's form. */
    public static void startForResult(Activity activity, String kbGuid, String documentGuid) {
        activity.startActivityForResult(getStartIntent(activity, kbGuid, documentGuid, false), ACTIVITY_ID);
    }

    @Override
    protected int getTitleId() {
        // Personal documents are titled as a remark; others as comments.
        return isPersonal() ? R.string.remark : R.string.action_comment;
    }

    @Override
    protected String getUrl() throws Exception {
        // If getting the token or building the URL throws, the error is printed and null is
        // returned instead of propagating.
        String url = null;
        try {
            url = WizApiUrl2.getInstance().getComment(WizASXmlRpcServer.getInstance().getToken(), getKbGuid(), getDocumentGuid());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

}
