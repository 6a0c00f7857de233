/*
 * Launches a web page screen with either a title string or a title resource id, plus either a url
 * or a flag that asks for the privacy page. The static start overloads pack these into intent
 * extras and launch from an activity, a fragment or any other context. The overridden getTitleId
 * and getUrl read the extras back for the base class. A string title is applied in onCreate on top
 * of that.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizApiUrl2;
import cn.lormeza.sdk.util.WizMisc;

/**
 * Shows a web page under the toolbar, with the page bridge of WebViewAsyncGetURLActivity. Started
 * for result (forResult), it ends with RESULT_OK when the page asks for a refresh
 * (WizNoteAndroid.setResultCode("1")), so the caller can sync or reload.
 */
public class WebViewActivity extends WebViewAsyncGetURLActivity {
    /**
     * The request code of every startActivityForResult here, so a caller's onActivityResult can
     * tell this screen's result apart.
     */
    public static final int ACTIVITY_ID = WizMisc.getActivityId();

    /**
     * Extra keys: each launch sets one of EXTRA_TITLE or EXTRA_TITLE_ID, and one of EXTRA_URL or
     * EXTRA_PRIVACY.
     */
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TITLE_ID = "title_id";
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_PRIVACY = "privacy";
    private static final String TOKEN_PLACEHOLDER = "{token}";

    /**
     * Opens the page without waiting for a result.
     */
    public static void start(Context context, int titleId, String url) {
        start(context, titleId, url, false);
    }

    public static void start(Context context, String title, String url) {
        start(context, title, url, false);
    }

    public static void start(Context context, int titleId, String url, boolean forResult) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_TITLE_ID, titleId);
        intent.putExtra(EXTRA_URL, url);
        start(context, intent, forResult);
    }

    public static void start(Context context, String title, String url, boolean forResult) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        start(context, intent, forResult);
    }

    /**
     * The result goes to the fragment.
     */
    public static void start(Fragment fragment, int titleId, String url, boolean forResult) {
        // The fragment must be attached, since the intent's component is built from its activity.
        Intent intent = new Intent(fragment.getActivity(), WebViewActivity.class);
        intent.putExtra(EXTRA_TITLE_ID, titleId);
        intent.putExtra(EXTRA_URL, url);
        if (forResult) {
            fragment.startActivityForResult(intent, ACTIVITY_ID);
        } else {
            fragment.startActivity(intent);
        }
    }

    public static void startForResult(Activity activity, String title, String url) {
        start(activity, title, url, true);
    }

    /**
     * The privacy policy: the "privacy" page of the server's command table, looked up when the
     * screen opens.
     */
    public static void startPrivacy(Context context) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_TITLE_ID, R.string.privacy_policy);
        intent.putExtra(EXTRA_PRIVACY, true);
        start(context, intent, false);
    }

    /**
     * A non-activity context, such as the application, has no task to join, so forResult is
     * ignored there and the screen opens in a new task. The platform requires
     * FLAG_ACTIVITY_NEW_TASK for such a start.
     */
    private static void start(Context context, Intent intent, boolean forResult) {
        if (context instanceof Activity) {
            if (forResult) {
                ((Activity) context).startActivityForResult(intent, ACTIVITY_ID);
            } else {
                context.startActivity(intent);
            }
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied after super.onCreate so a given string wins over any title set there. With only
        // a resource id, the string is null and nothing changes here.
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }
    }

    @Override
    protected int getTitleId() {
        // An intent without the id, as from the String-title overloads, falls back to app_name.
        // onCreate then replaces that with the string title.
        return getIntent().getIntExtra(EXTRA_TITLE_ID, R.string.app_name);
    }

    /**
     * Runs on a worker thread. A "{token}" in the url (e.g. WizApiUrl2.getDeleteAccountUrl) is
     * filled with the signed-in user's token.
     */
    @Override
    protected String getUrl() throws Exception {
        Intent intent = getIntent();
        // The privacy flag wins over any url; startPrivacy sets no url at all.
        if (intent.getBooleanExtra(EXTRA_PRIVACY, false)) {
            return WizApiUrl2.getInstance().getCommandUrl("privacy");
        }
        String url = intent.getStringExtra(EXTRA_URL);
        // A null or empty url is returned as it is. String.replace fills every occurrence:
        // "...?t={token}&u={token}" with token "abc" becomes "...?t=abc&u=abc".
        if (!TextUtils.isEmpty(url) && url.contains(TOKEN_PLACEHOLDER)) {
            url = url.replace(TOKEN_PLACEHOLDER, WizASXmlRpcServer.getInstance().getToken());
        }
        return url;
    }
}
