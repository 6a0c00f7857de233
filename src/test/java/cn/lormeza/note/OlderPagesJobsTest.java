/*
 * Robolectric tests for the remaining older screens: certificate password change, team and group
 * web pages, the camera avatar, the store and theme screens, and binding a third-party sign-in to
 * accounts. Each test opens screens with open(), which builds them from an intent, records their
 * controllers for tearDown and runs pending main-thread work. The tests play the outside parties
 * by hand: results of started activities are returned with receiveResult, page bridges are called
 * directly, page forms are posted over HTTP, and a ContentProvider answers the media store's call.
 * Results are checked against the server's state(), its HTTP endpoints and the app's settings.
 */
package cn.lormeza.note;

import static cn.lormeza.note.AppHost.menu;
import static cn.lormeza.note.AppHost.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import noteserver.NoteServer;

/** The older generation's remaining screens and pages, each from its starter or its intent, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OlderPagesJobsTest {
    /**
     * Account id for sign-up, for the local database and for the server-side cert and store
     * orders.
     */
    private static final String USER = "pages@example.com";
    private NoteServer server;
    private AccountHomeActivity home;
    /**
     * Collects every controller built through open(); stopHost closes them after each test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AppHost.startHost();
        WizApplication.finishAllActivity();
        home = AppHost.signUpAndOpenHome(server.getBaseUrl(), USER, "secret1");
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopHost(server, USER, screens);
    }

    /**
     * Builds the activity through resume and records its controller, then idles the main looper so
     * work posted during start-up runs before the test uses the screen.
     */
    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c);
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    /**
     * Waits until a toast has been shown, then returns the latest toast's text; callers reset
     * ShadowToast first, so the count means a toast from their own action.
     */
    private static String toast(Activity activity) throws Exception {
        AppHost.waitFor(30, () -> ShadowToast.shownToastCount() > 0);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The personal certificate's password is changed with the old one; a wrong old password is refused. */
    @Test
    public void certificatePasswordIsChanged() throws Exception {
        WizSetupCertActivity.startSetupPersonalCert(home);
        // The setup screen is created from the intent its starter recorded on home, taken with
        // AppHost.next.
        WizSetupCertActivity setup = open(WizSetupCertActivity.class, next(home));
        ((EditText) setup.findViewById(R.id.certPass)).setText("old-pass");
        ((EditText) setup.findViewById(R.id.certRePass)).setText("old-pass");
        ((EditText) setup.findViewById(R.id.certHint)).setText("the usual");
        // Matching password and confirmation plus a hint let the done action set up the personal
        // cert and close the screen.
        menu(setup, R.drawable.icon_action_done);
        AppHost.waitFor(30, setup::isFinishing);

        Intent intent = new Intent(home, ModifyCertActivity.class);
        // The modify screen receives the server's current cert in the "cert" extra; it checks the
        // old password against that cert.
        intent.putExtra("cert", WizASXmlRpcServer.getInstance().getUserCert());
        ModifyCertActivity modify = open(ModifyCertActivity.class, intent);
        ((EditText) modify.findViewById(R.id.certOldPass)).setText("wrong");
        ((EditText) modify.findViewById(R.id.certPass)).setText("new-pass");
        ((EditText) modify.findViewById(R.id.certRePass)).setText("new-pass");
        ((EditText) modify.findViewById(R.id.certHint)).setText("the new one");
        // Cleared so that toast() sees only the reply to this attempt.
        ShadowToast.reset();
        menu(modify, R.drawable.icon_action_done);
        // A wrong old password gives the invalid_password toast and leaves the screen open for
        // another try.
        assertEquals(modify.getString(R.string.invalid_password), toast(modify));
        assertFalse(modify.isFinishing());

        ((EditText) modify.findViewById(R.id.certOldPass)).setText("old-pass");
        ShadowToast.reset();
        menu(modify, R.drawable.icon_action_done);
        // With the right old password the change succeeds: a modify_success toast appears and the
        // screen closes.
        assertEquals(modify.getString(R.string.modify_success), toast(modify));
        assertTrue(modify.isFinishing());
        // The server's cert and the locally stored cert must both take the new password, and the
        // local one must reject the old password.
        WizObject.WizCert onServer = WizASXmlRpcServer.getInstance().getUserCert();
        assertTrue(onServer.checkPassword("new-pass"));
        assertEquals("the new one", onServer.hint);
        WizObject.WizCert local = WizDatabase.getDb(home, USER, null).getCert(null);
        assertTrue(cn.lormeza.note.sdk.CertHelper.isCorrect(local, "new-pass"));
        assertFalse(cn.lormeza.note.sdk.CertHelper.isCorrect(local, "old-pass"));
    }

    /** The group and team pages load from the stand-in and their page objects answer as the page calls them. */
    @Test
    public void groupPagesLoadAndTheirBridgesWork() throws Exception {
        // create a group in a new team on the create page
        NetworkActivity create = open(NetworkActivity.class, new Intent(home, NetworkActivity.class)
                .putExtra("userId", USER).putExtra("kbGuid", "").putExtra("action", R.string.create_group));
        String url = loaded(create);
        // The page is loaded from the local server, so its form can be submitted directly over
        // HTTP.
        assertTrue(url, url.startsWith(server.getBaseUrl()));
        // Posts the form as the browser would, creating group "Team Notes" in the new team "Lab";
        // the server must reply 200.
        assertEquals(200, post(url, "groupName=Team+Notes&bizName=Lab"));
        NetworkActivity page = (NetworkActivity) Shadows.shadowOf((WebView) create.findViewById(R.id.networkView))
                .getJavascriptInterface("WizNote");
        // The page's success callback sets the screen's result to RESULT_SUCCESS_CREATE_GROUP.
        page.onSuccessedCreateGroup();
        assertEquals(NetworkActivity.RESULT_SUCCESS_CREATE_GROUP, Shadows.shadowOf(create).getResultCode());
        JSONObject state = server.state();
        // The account is fresh, so the first key of bizs is taken as the team just created.
        String biz = state.getJSONObject("bizs").keys().next();
        String kb = null;
        // Finds the kb whose bizGuid matches that team; if several match, the last one wins, and
        // kb stays null if none does.
        for (java.util.Iterator<String> it = state.getJSONObject("kbs").keys(); it.hasNext(); ) {
            String guid = it.next();
            if (biz.equals(state.getJSONObject("kbs").getJSONObject(guid).optString("bizGuid"))) {
                kb = guid;
            }
        }

        // Parallel arrays: each intent's page must contain the text at the same index in shows,
        // which is the team's name first and then the account id on both group pages.
        Intent[] intents = {
                new Intent(home, ManageBizActivity.class).putExtra("bizGuid", biz),
                new Intent(home, ManageBizGroupActivity.class).putExtra("bizGuid", biz).putExtra("kbGuid", kb),
                new Intent(home, ManagePersonalGroupActivity.class).putExtra("kbGuid", kb)};
        String[] shows = {"Team Notes", "pages@example.com", "pages@example.com"};
        for (int i = 0; i < intents.length; i++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intents[i].getComponent().getClassName());
            Activity screen = open(cls, intents[i]);
            // The shadow WebView does not fetch pages, so the loaded URL is fetched over HTTP to
            // check what the server serves.
            String body = get(loaded(screen));
            assertTrue(body, body.contains(shows[i]));
            WebViewAsyncGetURLActivity.JsInterface bridge = (WebViewAsyncGetURLActivity.JsInterface)
                    Shadows.shadowOf((WebView) screen.findViewById(R.id.networkView)).getJavascriptInterface("WizNoteAndroid");
            // The page's bridge is bound as WizNoteAndroid; setResultCode("1") sets RESULT_OK and
            // close() finishes the screen.
            bridge.setResultCode("1");
            assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
            bridge.close();
            assertTrue(screen.isFinishing());
        }
    }

    /**
     * Waits for the screen's networkView to be asked to load a URL, then returns that URL.
     */
    private static String loaded(Activity screen) throws Exception {
        WebView web = screen.findViewById(R.id.networkView);
        AppHost.waitFor(30, () -> Shadows.shadowOf(web).getLastLoadedUrl() != null);
        return Shadows.shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Fetches the URL, fails unless the status is 200 and returns the body decoded as UTF-8.
     */
    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** Submits the page's form as the browser does. */
    private static int post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes("UTF-8"));
        return c.getResponseCode();
    }

    /** The avatar taken with the camera is clipped square and reaches the stand-in. */
    @Test
    public void avatarFromTheCameraIsClippedAndUploaded() throws Exception {
        // With camera permission granted the avatar dialog can start the camera; the media store
        // provider is registered under MediaStore's authority so the app's scan call reaches
        // MediaScanner.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        AccountInfoActivity info = open(AccountInfoActivity.class, new Intent(home, AccountInfoActivity.class));
        info.findViewById(R.id.account_user_avatar).performClick();
        // Item 1 of the avatar dialog is the camera choice, as the ACTION_IMAGE_CAPTURE check
        // below confirms.
        Shadows.shadowOf(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        Intent camera = next(info);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera writes the shot to the file the app named (handed to the camera as the media store's uri)
        assertEquals(MediaScanner.uri, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // MediaScanner recorded the path of the file the app handed over, so the test writes the
        // shot there as a camera would.
        File shot = new File(MediaScanner.scanned);
        // The shot is 300 by 200, not square, so the square check at the end proves that clipping
        // took place.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The camera replies OK with no data intent; the app then reads the shot from the file it
        // named and starts the clip screen.
        Shadows.shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
        Intent clipIntent = next(info);
        ClipImageActivity clip = open(ClipImageActivity.class, clipIntent);
        menu(clip, R.string.setting_widget_ok);
        AppHost.waitFor(30, clip::isFinishing);
        // The clip screen's result is returned to the account screen, which uploads the avatar and
        // then sets RESULT_OK.
        Shadows.shadowOf(info).receiveResult(clipIntent, Shadows.shadowOf(clip).getResultCode(), Shadows.shadowOf(clip).getResultIntent());
        AppHost.waitFor(30, () -> Shadows.shadowOf(info).getResultCode() == Activity.RESULT_OK);
        // Downloads the avatar stored for the user's guid from the server's account endpoint.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/as/user/avatar/"
                + WizAccountSettings.getUserGuid(home)).openConnection();
        byte[] avatar;
        try (java.io.InputStream in = c.getInputStream()) {
            avatar = in.readAllBytes();
        }
        android.graphics.BitmapFactory.Options size = new android.graphics.BitmapFactory.Options();
        // Decodes only the bounds: the check is that the server holds an image and that its width
        // equals its height.
        size.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeByteArray(avatar, 0, avatar.length, size);
        assertTrue(size.outWidth > 0);
        assertEquals(size.outWidth, size.outHeight);
    }

    /**
     * The store shows the stand-in's template price; Alipay and WeChat Pay answer unpaid, so nothing is
     * bought and the screen still offers it. The spring theme screen keeps its choice.
     */
    @Test
    public void storeStaysUnpaidAndSpringThemeIsKept() throws Exception {
        // The server prices the Journal template at 6, which the store shows formatted with
        // R.string.rmb.
        server.priceTemplate("Journal", 6);
        WizStoreActivity store = open(WizStoreActivity.class, new Intent(home, WizStoreActivity.class));
        androidx.viewpager.widget.ViewPager pager = store.findViewById(R.id.storePager);
        android.view.View journal = row(pager, 0, "[Journal][" + store.getString(R.string.rmb, 6) + "]");
        ShadowToast.reset();
        journal.findViewById(R.id.templateButton).performClick();
        // Item 0 of the payment dialog is chosen; the order is answered unpaid, so the pay_failed
        // toast is awaited.
        Shadows.shadowOf(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        AppHost.waitFor(60, () -> store.getString(R.string.tip_pay_failed).equals(ShadowToast.getTextOfLatestToast()));
        // After the failed payment the template row still offers a download.
        assertTrue(AppHost.visibleText(row(pager, 0, "[Journal]")).contains(store.getString(R.string.download)));

        android.view.View feature = row(pager, 1, "[" + store.getString(R.string.store_share_link) + "]");
        ShadowToast.reset();
        feature.findViewById(R.id.templateButton).performClick();
        // Item 1 of the payment dialog also ends in pay_failed, with the wechat_note_installed
        // toast shown along the way.
        Shadows.shadowOf(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        AppHost.waitFor(60, () -> store.getString(R.string.tip_pay_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.showedToast(store.getString(R.string.wechat_note_installed)));
        assertTrue(AppHost.visibleText(row(pager, 1, "[" + store.getString(R.string.store_share_link) + "]"))
                .contains("[" + store.getString(R.string.buy) + "]"));
        // Neither unpaid order unlocks the share-link feature.
        assertFalse(cn.lormeza.sdk.util.WizMisc.isAdvanceFeatureGot("advanced_share_link", USER));
        JSONObject orders = server.state().getJSONObject("orders");
        // Each attempt left one order on the server, two in all, and each has status 0.
        assertEquals(2, orders.length());
        for (java.util.Iterator<String> it = orders.keys(); it.hasNext(); ) {
            assertEquals(0, orders.getJSONObject(it.next()).getInt("status"));
        }

        SpringThemeActivity spring = open(SpringThemeActivity.class, new Intent(home, SpringThemeActivity.class));
        spring.findViewById(R.id.useSpring).performClick();
        // Choosing the spring theme closes the screen at once and stores theme index 7.
        assertTrue(spring.isFinishing());
        assertEquals(7, cn.lormeza.sdk.settings.WizSystemSettings.getThemeIndex(home));
    }

    /** The row of the pager's list (page 0 templates, 1 features) whose texts contain this. */
    private static android.view.View row(androidx.viewpager.widget.ViewPager pager, int page, String text) throws Exception {
        android.view.View[] found = new android.view.View[1];
        AppHost.waitFor(30, () -> {
            // Measures and lays out the pager at 1080 by 4000 on each poll so that the
            // RecyclerViews create and place their rows once their data arrives.
            pager.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY));
            pager.layout(0, 0, 1080, 4000);
            for (int i = 0; i < pager.getChildCount(); i++) {
                androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) pager.getChildAt(i);
                boolean features = list.getAdapter() instanceof WizStoreActivity.FeatureAdapter;
                // Skips lists without an adapter and lists of the other page.
                for (int j = 0; list.getAdapter() != null && features == (page == 1) && j < list.getChildCount(); j++) {
                    if (AppHost.visibleText(list.getChildAt(j)).contains(text)) {
                        found[0] = list.getChildAt(j);
                        return true;
                    }
                }
            }
            return false;
        });
        // Returns the row stored by the lambda, which is null if the wait ends without a match.
        return found[0];
    }

    /**
     * After WeChat answered with a code the stand-in does not know, the bind screens bind it to this
     * account and to a new one; the stand-in records both and the SNS screen signs in to the new one.
     */
    @Test
    public void snsIdentityBindsAnAccountAndCreatesOne() throws Exception {
        // what OpenIdLoginByWechatActivity does with WeChat's reply: exchange the code, open the choice
        OpenIdChooseBindTypeActivity.startForResult(home,
                WizASXmlRpcServer.getOpenIdAuthCodeRet(home, "wx-ada", null, WizObject.SnsType.WEIXIN), WizObject.SnsType.WEIXIN);
        OpenIdChooseBindTypeActivity choice = open(OpenIdChooseBindTypeActivity.class, next(home));
        choice.findViewById(R.id.openid_bind_exist).performClick();
        Intent bindIntent = next(choice);
        OpenIdBindExistAccountActivity bind = open(OpenIdBindExistAccountActivity.class, bindIntent);
        ((EditText) bind.findViewById(R.id.account_login_user_id)).setText(USER);
        ((EditText) bind.findViewById(R.id.account_login_password)).setText("secret1");
        bind.findViewById(R.id.account_login).performClick();
        // The login runs a button animation before the screen closes, so the looper is advanced
        // until it finishes.
        finishAnimated(bind);
        // The bind screen's result is returned to the choice screen, which then closes with
        // RESULT_OK.
        Shadows.shadowOf(choice).receiveResult(bindIntent, Shadows.shadowOf(bind).getResultCode(), Shadows.shadowOf(bind).getResultIntent());
        AppHost.waitFor(30, choice::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(choice).getResultCode());
        // The server's record for this account now holds the code under sns.weixin.
        assertEquals("wx-ada", user(USER).getJSONObject("sns").getString("weixin"));

        OpenIdChooseBindTypeActivity.startForResult(home,
                WizASXmlRpcServer.getOpenIdAuthCodeRet(home, "wx-bob", null, WizObject.SnsType.WEIXIN), WizObject.SnsType.WEIXIN);
        OpenIdChooseBindTypeActivity choice2 = open(OpenIdChooseBindTypeActivity.class, next(home));
        // The second code goes through the create path, which makes a new account bound to it.
        choice2.findViewById(R.id.openid_create_account).performClick();
        Intent createIntent = next(choice2);
        OpenIdCreateAccountActivity create = open(OpenIdCreateAccountActivity.class, createIntent);
        ((EditText) create.findViewById(R.id.account_create_user_id)).setText("bob@example.com");
        ((EditText) create.findViewById(R.id.account_create_password)).setText("secret2");
        ((EditText) create.findViewById(R.id.account_create_confirm_password)).setText("secret2");
        create.findViewById(R.id.account_create).performClick();
        finishAnimated(create);
        Shadows.shadowOf(choice2).receiveResult(createIntent, Shadows.shadowOf(create).getResultCode(), Shadows.shadowOf(create).getResultIntent());
        AppHost.waitFor(30, choice2::isFinishing);
        assertEquals("wx-bob", user("bob@example.com").getJSONObject("sns").getString("weixin"));

        // the SNS screen gets the account's login data back from its WeChat sign-in and signs in
        OpenIdChooseSnsTypeActivity.startForResult(home);
        OpenIdChooseSnsTypeActivity sns = open(OpenIdChooseSnsTypeActivity.class, next(home));
        sns.findViewById(R.id.wechat_login).performClick();
        // The SNS screen's sign-in activity is answered with the create screen's result intent,
        // which carries the new account's login data.
        Shadows.shadowOf(sns).receiveResult(next(sns), Activity.RESULT_OK, Shadows.shadowOf(choice2).getResultIntent());
        AppHost.waitFor(30, sns::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(sns).getResultCode());
        // The signed-in user id switches to the account created above.
        assertEquals("bob@example.com", WizAccountSettings.getUserId(home));
    }

    /** Runs the screen's button animation until the screen closes. */
    private static void finishAnimated(Activity screen) throws Exception {
        AppHost.waitFor(30, () -> {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            return screen.isFinishing();
        });
    }

    /**
     * Searches the server's users for the one with this userId and throws an AssertionError naming
     * the id if none matches.
     */
    private JSONObject user(String userId) throws Exception {
        JSONObject users = server.state().getJSONObject("users");
        for (java.util.Iterator<String> it = users.keys(); it.hasNext(); ) {
            JSONObject u = users.getJSONObject(it.next());
            if (userId.equals(u.getString("userId"))) {
                return u;
            }
        }
        throw new AssertionError(userId);
    }

    /** The phone's media store: a file handed to another app is scanned and gets a content uri. */
    public static class MediaScanner extends android.content.ContentProvider {
        /**
         * The content uri the provider hands back; the test expects the camera intent's
         * EXTRA_OUTPUT to equal it.
         */
        static final Uri uri = Uri.parse("content://media/external/file/1");
        /**
         * Static, so it holds the value across provider instances; it stays null until call()
         * runs.
         */
        static String scanned;

        /**
         * Records arg as the path of the handed-over file and returns the fixed uri under
         * EXTRA_STREAM; the method name is not checked.
         */
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            scanned = arg;
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, uri);
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri u) {
            return null;
        }

        @Override
        public Uri insert(Uri u, android.content.ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri u, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri u, android.content.ContentValues v, String s, String[] a) {
            return 0;
        }
    }
}
