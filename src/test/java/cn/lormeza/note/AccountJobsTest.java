/*
 * Drives a signed-up user's account screens end to end under Robolectric, against a local
 * NoteServer whose state.json the tests read back to check what reached the server. Each test
 * starts from home and follows the activities each screen starts through next(), which builds each
 * one and records its start intent. With that intent, a screen's result can later be handed back
 * to its parent with receiveResult. Background work is awaited with AppHost.waitFor, which polls a
 * condition up to a given limit. setUp gives every test a new server directory and a freshly
 * signed-up account, and tearDown hands every screen built to AppHost.stopHost.
 */
package cn.lormeza.note;

import static cn.lormeza.note.AppHost.clickPref;
import static cn.lormeza.note.AppHost.clickRow;
import static cn.lormeza.note.AppHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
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

import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import noteserver.NoteServer;

/** The account screens (profile, security, bindings, figures, VIP) driven from home against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Signed up in setUp, used again to sign in and open the local database, and checked as the
     * server's userId before the email change.
     */
    private static final String USER = "account@example.com";
    private NoteServer server;
    /**
     * Directory the server keeps state.json in, which the tests read and, in the bindings test,
     * rewrite.
     */
    private File serverDir;
    /**
     * Replaced after each sign-in again in the password test, so the helpers that open screens
     * from home start from the current home screen.
     */
    private AccountHomeActivity home;
    /**
     * Every controller built, including a home rebuilt after signing in again, so that teardown
     * can reach all of them.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /** The intent each built screen was started with, to hand its result back. */
    private final java.util.Map<Activity, Intent> started = new java.util.HashMap<>();

    @Before
    public void setUp() throws Exception {
        AppHost.mountStorage(RuntimeEnvironment.getApplication());
        serverDir = Files.createTempDirectory("accountjobs").toFile();
        // The bindings test reads the port chosen here with getPort() so it can restart the server
        // on the same base URL the app was given.
        server = NoteServer.start(0, serverDir);
        AppHost.useServer(server.getBaseUrl());
        // "secret1" is the starting password; the password test changes it to "secret2" and the
        // email test then signs in with that.
        home = AppHost.signUpAndOpenHome(server.getBaseUrl(), USER, "secret1");
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopHost(server, USER, screens);
    }

    /** The user's record as the stand-in keeps it. */
    private JSONObject serverUser() throws Exception {
        // Matches on the userGuid the app stored for this account and throws AssertionError when
        // no record carries it.
        JSONObject users = state().getJSONObject("users");
        for (java.util.Iterator<String> it = users.keys(); it.hasNext(); ) {
            JSONObject u = users.getJSONObject(it.next());
            if (u.optString("userGuid").equals(WizAccountSettings.getUserGuid(home))) {
                return u;
            }
        }
        throw new AssertionError("no user");
    }

    private JSONObject state() throws Exception {
        // Reads the file again on each call, so no server state is kept between checks.
        return new JSONObject(new String(Files.readAllBytes(new File(serverDir, "state.json").toPath()), StandardCharsets.UTF_8));
    }

    /** Builds the activity the given one started last. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
        // Clicks may start the activity only after background work, so this waits with peek, which
        // leaves the intent queued; getNextStartedActivity then removes it, so the next call sees
        // the following start.
        AppHost.waitFor(30, () -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        // Fails at once if the screen started a different activity than the test expects.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, so its views exist before
        // the test touches them.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c);
        // Keyed by the built activity, so a test can hand that start intent back to the parent's
        // receiveResult as if the child had returned.
        started.put(c.get(), intent);
        return c.get();
    }

    /** The drawer's account row. */
    private AccountInfoAndSettingsActivity openAccount() throws Exception {
        home.findViewById(R.id.sliding_menu_account).performClick();
        return next(home, AccountInfoAndSettingsActivity.class);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void profileNameAndAvatarReachServerDrawerAndAccountScreen() throws Exception {
        AccountInfoAndSettingsActivity account = openAccount();
        // the name, on the user screen the header opens
        ListView list = account.findViewById(R.id.list_key_value);
        // The header is added to the list only after loading, so the click waits for it.
        AppHost.waitFor(30, () -> list.getHeaderViewsCount() > 0);
        View header = account.findViewById(R.id.infoAvatar);
        // Climbs from the avatar to the list's direct child, the header row; a click on the avatar
        // itself opens the avatar dialog instead of the user screen.
        while (header.getParent() != list) {
            header = (View) header.getParent();
        }
        header.performClick();
        AccountInfoUserActivity user = next(account, AccountInfoUserActivity.class);
        clickPref(user, "infoUserName");
        AlertDialog nameDialog = dialog();
        ((EditText) nameDialog.findViewById(R.id.dialog_name_editText)).setText("Ada Lovelace");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(30, () -> "Ada Lovelace".equals(String.valueOf(prefs(user).findPreference("infoUserName").getSummary())));
        assertEquals("Ada Lovelace", serverUser().getString("displayName"));
        // Returns the user screen's result code to the account screen, which then lists the new
        // name.
        Shadows.shadowOf(account).receiveResult(started.get(user), Shadows.shadowOf(user).getResultCode(), null);
        AppHost.waitFor(30, () -> AppHost.visibleText(list).contains("[Ada Lovelace]"));

        // the avatar: the gallery answers with a picture made here, cropped square
        // the user has let the app read pictures
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        account.findViewById(R.id.infoAvatar).performClick();
        // The first entry of the avatar dialog leads to WizTakePhotoActivity, which then asks for
        // a picture with ACTION_GET_CONTENT.
        Shadows.shadowOf(dialog().getListView()).performItemClick(0);
        // Runs the work the click posted to the main thread, so the start of WizTakePhotoActivity
        // is recorded before next() looks for it.
        ShadowLooper.idleMainLooper();
        WizTakePhotoActivity take = next(account, WizTakePhotoActivity.class);
        Intent gallery = Shadows.shadowOf(take).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        // The picture is 200 by 100, so its square cut is 100 by 100, the size checked on screen,
        // on the server and in the drawer.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the gallery request with the file; WizTakePhotoActivity finishes, and its result
        // intent is passed on to the account screen.
        Shadows.shadowOf(take).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue(take.isFinishing());
        Intent taken = Shadows.shadowOf(take).getResultIntent();
        Shadows.shadowOf(account).receiveResult(started.get(take), Shadows.shadowOf(take).getResultCode(), taken);
        // Waits until the account screen shows the 100-wide cut before the server's copy is read.
        AppHost.waitFor(30, () -> shown(account.findViewById(R.id.infoAvatar)).getWidth() == 100);
        byte[] avatar = readAvatar();
        android.graphics.BitmapFactory.Options size = new android.graphics.BitmapFactory.Options();
        // Only the bounds are decoded, which is enough to check the uploaded image's size.
        size.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeByteArray(avatar, 0, avatar.length, size);
        assertEquals(100, size.outWidth);
        assertEquals(100, size.outHeight);

        // the drawer shows both once the account screen reports the change
        Shadows.shadowOf(home).receiveResult(started.get(account), Activity.RESULT_OK, null);
        assertEquals("Ada Lovelace", ((TextView) home.findViewById(R.id.sliding_menu_user_name)).getText().toString());
        assertPicture(home.findViewById(R.id.sliding_menu_avatar));
        assertPicture(account.findViewById(R.id.infoAvatar));
    }

    /** The image view shows the square cut of the picture given to the gallery. */
    private static void assertPicture(View view) {
        assertEquals(100, shown(view).getWidth());
        assertEquals(100, shown(view).getHeight());
    }

    private static Bitmap shown(View view) {
        return ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) view).getDrawable()).getBitmap();
    }

    /** The user screen, opened by the account screen's header. */
    private AccountInfoUserActivity openUser(AccountInfoAndSettingsActivity account) throws Exception {
        ListView list = account.findViewById(R.id.list_key_value);
        AppHost.waitFor(30, () -> list.getHeaderViewsCount() > 0);
        View header = account.findViewById(R.id.infoAvatar);
        while (header.getParent() != list) {
            header = (View) header.getParent();
        }
        header.performClick();
        return next(account, AccountInfoUserActivity.class);
    }

    /** Presses the screen's done button and waits for its answer: a dialog or a toast. */
    private static void done(Activity screen) throws Exception {
        // The toast count and the dialog seen before the press are reset and captured, so only
        // this press's toast or a new dialog ends the wait.
        ShadowToast.reset();
        Dialog before = ShadowDialog.getLatestDialog();
        Shadows.shadowOf(screen).clickMenuItem(R.drawable.icon_action_done);
        AppHost.waitFor(30, () -> ShadowToast.shownToastCount() > 0 || screen.isFinishing()
                || ShadowDialog.getLatestDialog() != before);
    }

    /** Confirms the screen's "sign in again" message: the app signs out and restarts. */
    private void confirmSignOut() throws Exception {
        // Confirming restarts at MainActivity with the user id cleared; WizDatabase.clearDb() then
        // runs before the next sign-in.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent restart = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("", WizAccountSettings.getUserId(home));
        WizDatabase.clearDb();
    }

    @Test
    public void passwordAndEmailChangesSignOutAndOnlyTheNewOnesSignIn() throws Exception {
        AccountInfoUserActivity user = openUser(openAccount());
        clickPref(user, "infoUserPass");
        ModifyAccountPasswordActivity pass = next(user, ModifyAccountPasswordActivity.class);
        ((EditText) pass.findViewById(R.id.accountOldPass)).setText("wrong1");
        ((EditText) pass.findViewById(R.id.accountPass)).setText("secret2");
        ((EditText) pass.findViewById(R.id.accountRePass)).setText("secret2");
        // A wrong old password gives the invalid_password toast and leaves the screen open for a
        // second try.
        done(pass);
        assertEquals(pass.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
        ((EditText) pass.findViewById(R.id.accountOldPass)).setText("secret1");
        done(pass);
        assertTrue(visibleDialogText().contains("[" + pass.getString(R.string.modify_password_success_re_login) + "]"));
        confirmSignOut();

        AppHost.Launch launch = new AppHost.Launch();
        // After the change the old password is refused with the same toast, and only the new one
        // signs in.
        assertFalse(AppHost.signIn(launch.login, server.getBaseUrl(), USER, "secret1"));
        assertEquals(launch.login.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.signIn(launch.login, server.getBaseUrl(), USER, "secret2"));
        home = launch.openHome();
        // The rebuilt home is added to screens so teardown also reaches it.
        screens.add(launch.homeController);

        user = openUser(openAccount());
        clickPref(user, "infoUserEmail");
        ModifyEmailActivity email = next(user, ModifyEmailActivity.class);
        ((EditText) email.findViewById(R.id.accountPass)).setText("wrong1");
        ((EditText) email.findViewById(R.id.accountEmail)).setText("renamed@example.com");
        done(email);
        assertEquals(email.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
        // The failed attempt must leave the server's userId unchanged.
        assertEquals(USER, serverUser().getString("userId"));
        ((EditText) email.findViewById(R.id.accountPass)).setText("secret2");
        done(email);
        assertTrue(visibleDialogText().contains("[" + email.getString(R.string.modify_account_success_re_login) + "]"));
        assertEquals("renamed@example.com", serverUser().getString("userId"));
        confirmSignOut();
        // Each sign-in uses a new Launch, the signed-out app having restarted.
        launch = new AppHost.Launch();
        assertTrue(AppHost.signIn(launch.login, server.getBaseUrl(), "renamed@example.com", "secret2"));
    }

    private static String visibleDialogText() {
        return AppHost.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void mobileNeedsTheSmsCodeAndDeleteAccountOpensTheServersPage() throws Exception {
        AccountInfoUserActivity user = openUser(openAccount());
        clickPref(user, "infoMobile");
        ModifyMobileActivity mobile = next(user, ModifyMobileActivity.class);
        ((EditText) mobile.findViewById(R.id.accountMobile)).setText("13800138000");
        mobile.findViewById(R.id.sendCode).performClick();
        // The send button turns off once the request has gone; the newest outbox entry is then the
        // message to this number, and its text is the code.
        AppHost.waitFor(30, () -> !mobile.findViewById(R.id.sendCode).isEnabled());
        JSONArray outbox = state().getJSONArray("outbox");
        JSONObject sms = outbox.getJSONObject(outbox.length() - 1);
        assertEquals("13800138000", sms.getString("sms"));
        String code = sms.getString("text");

        ((EditText) mobile.findViewById(R.id.verifyCode)).setText(code.equals("000000") ? "111111" : "000000");
        done(mobile);
        // A wrong code gives the expired_code toast, keeps the screen open and saves no mobile
        // number on the server.
        assertEquals(mobile.getString(R.string.expired_code), ShadowToast.getTextOfLatestToast());
        assertFalse(mobile.isFinishing());
        assertFalse(serverUser().has("mobile"));

        ((EditText) mobile.findViewById(R.id.verifyCode)).setText(code);
        done(mobile);
        assertTrue(mobile.isFinishing());
        assertEquals("13800138000", serverUser().getString("mobile"));
        // Passing the result back makes the user screen show the number marked as verified.
        Shadows.shadowOf(user).receiveResult(started.get(mobile), Shadows.shadowOf(mobile).getResultCode(), null);
        assertEquals("13800138000(" + user.getString(R.string.verified) + ")",
                String.valueOf(prefs(user).findPreference("infoMobile").getSummary()));

        clickPref(user, "infoDeleteAccount");
        WebViewActivity page = next(user, WebViewActivity.class);
        android.webkit.WebView web = page.findViewById(R.id.networkView);
        AppHost.waitFor(30, () -> Shadows.shadowOf(web).getLastLoadedUrl() != null);
        String url = Shadows.shadowOf(web).getLastLoadedUrl();
        // The shadow WebView only records the URL, so the page is fetched directly to check its
        // content.
        assertTrue(url, url.startsWith(server.getBaseUrl()) && url.contains("c=account_delete"));
        assertTrue(fetch(url).contains("Delete my account"));
    }

    /** Taps a binding row and builds the sign-in screen it starts. */
    private <T extends Activity> T bind(AccountInfoUserActivity user, String key, Class<T> cls) throws Exception {
        ShadowToast.reset();
        clickPref(user, key);
        return next(user, cls);
    }

    @Test
    public void bindingsReportTheAppsAbsentAndAHeldBindingIsUndone() throws Exception {
        // the account was bound to Weibo elsewhere: the stand-in holds the binding
        int port = server.getPort();
        // The server is stopped before state.json is edited and restarted on the same port, so the
        // app's base URL still reaches it.
        server.stop();
        JSONObject state = state();
        for (java.util.Iterator<String> it = state.getJSONObject("users").keys(); it.hasNext(); ) {
            JSONObject u = state.getJSONObject("users").getJSONObject(it.next());
            u.put("sns", new JSONObject().put("sina", "weibo fan"));
        }
        Files.write(new File(serverDir, "state.json").toPath(), state.toString().getBytes(StandardCharsets.UTF_8));
        server = NoteServer.start(port, serverDir);
        // A sync pulls the binding into the local database; the user screen opened next reads it
        // from there.
        Shadows.shadowOf(home).clickMenuItem(R.string.action_sync);
        AppHost.waitFor(30, () -> WizDatabase.getDb(home, USER, null).getUserInfo().isBindSina());

        AccountInfoUserActivity user = openUser(openAccount());
        android.preference.CheckBoxPreference weibo = (android.preference.CheckBoxPreference) prefs(user).findPreference("infoUserSina");
        assertTrue(weibo.isChecked());
        assertEquals("weibo fan", String.valueOf(weibo.getSummary()));

        // With the apps absent, each SDK sign-in screen finishes at once and reports it in a
        // toast.
        OpenIdAuthBySdkActivity wechat = bind(user, "infoUserWeChat", OpenIdAuthBySdkActivity.class);
        assertTrue(wechat.isFinishing());
        assertEquals(wechat.getString(R.string.wechat_note_installed), ShadowToast.getTextOfLatestToast());
        OpenIdAuthBySdkActivity qq = bind(user, "infoUserQq", OpenIdAuthBySdkActivity.class);
        assertTrue(qq.isFinishing());
        assertEquals("QQ is not installed", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        clickPref(user, "infoUserSina");
        // Confirming the unbind dialog removes the binding on the server, after which the checkbox
        // clears and its summary becomes not_bind_sns.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(30, () -> ShadowToast.shownToastCount() > 0);
        assertEquals(user.getString(R.string.unbind_sns_success), ShadowToast.getTextOfLatestToast());
        assertFalse(serverUser().getJSONObject("sns").has("sina"));
        weibo = (android.preference.CheckBoxPreference) prefs(user).findPreference("infoUserSina");
        assertFalse(weibo.isChecked());
        assertEquals(user.getString(R.string.not_bind_sns), String.valueOf(weibo.getSummary()));

        // binding Weibo again opens its page, which the stand-in does not provide
        OpenIdAuthByWebViewActivity sina = bind(user, "infoUserSina", OpenIdAuthByWebViewActivity.class);
        android.webkit.WebView web = sina.findViewById(R.id.openid_login_web);
        AppHost.waitFor(30, () -> Shadows.shadowOf(web).getLastLoadedUrl() != null);
        assertTrue(fetch(Shadows.shadowOf(web).getLastLoadedUrl()).contains("does not provide"));
    }

    /** The texts of every row of a list, as drawn by its adapter. */
    private static String rows(ListView list) {
        // Each row is drawn through getView with no recycled view, so rows off screen are included
        // in the text.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            sb.append(AppHost.visibleText(list.getAdapter().getView(i, null, list)));
        }
        return sb.toString();
    }

    @Test
    public void statisticsPointLogAndMedalsShowTheServersFigures() throws Exception {
        // the stand-in gave a point for the first day and ten for its medal
        assertEquals(11, serverUser().getInt("points"));
        AccountInfoAndSettingsActivity account = openAccount();
        clickRow(account, R.string.usage_and_statistics);
        AccountInfoStatisticsActivity stats = next(account, AccountInfoStatisticsActivity.class);
        ListView list = stats.findViewById(R.id.list_key_value);
        AppHost.waitFor(30, () -> list.getAdapter() != null);
        WizDatabase db = WizDatabase.getDb(stats, USER, null);
        String shown = rows(list);
        assertTrue(shown, shown.contains("[" + stats.getString(R.string.grade) + "][1]"));
        assertTrue(shown, shown.contains("[" + stats.getString(R.string.points) + "][11]"));
        // The non-empty check keeps the contains test from passing on an empty traffic string.
        assertTrue(shown, shown.contains("[" + db.getTrafficLimitString() + "]") && !db.getTrafficLimitString().isEmpty());

        clickRow(stats, R.string.points);
        WebViewActivity page = next(stats, WebViewActivity.class);
        android.webkit.WebView web = page.findViewById(R.id.networkView);
        AppHost.waitFor(30, () -> Shadows.shadowOf(web).getLastLoadedUrl() != null);
        String log = fetch(Shadows.shadowOf(web).getLastLoadedUrl());
        assertTrue(log, log.contains("Points: 11") && log.contains("Daily sign-in") && log.contains("Medal: First day"));

        // The account screen is still built, so its medals row is clicked directly.
        clickRow(account, R.string.my_achievements);
        MedalsActivity medals = next(account, MedalsActivity.class);
        ListView medalList = medals.findViewById(R.id.medals_list);
        AppHost.waitFor(30, () -> medalList.getAdapter().getCount() > 0);
        assertEquals("[Getting started][First day][Sign in for the first time][A face][Set an avatar][A name][Set a nickname]",
                rows(medalList));
        // Item 1 is the first-day medal earned on signing up; item 2 is one this account has not
        // earned.
        assertTrue(((cn.lormeza.sdk.api.WizObject.WizMedal2) medalList.getAdapter().getItem(1)).got);
        assertFalse(((cn.lormeza.sdk.api.WizObject.WizMedal2) medalList.getAdapter().getItem(2)).got);
    }

    /** Picks a way to pay for a price on the VIP screen and waits for the payment's end. */
    private static void pay(UpgradeVIPActivity vip, int price, int method) throws Exception {
        // Resetting toasts keeps an earlier payment's failure toast from ending this wait.
        ShadowToast.reset();
        vip.findViewById(price).performClick();
        Shadows.shadowOf(dialog().getListView()).performItemClick(method);
        // This wait allows 60 rather than the 30 used elsewhere.
        AppHost.waitFor(60, () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().equals(vip.getString(R.string.tip_pay_failed)));
    }

    @Test
    public void vipPricesComeFromTheServerAndUnpaidOrdersLeaveTheAccountFree() throws Exception {
        // a VIP theme, chosen by a free user, offers the upgrade
        AccountInfoAndSettingsActivity account = openAccount();
        clickRow(account, R.string.color_theme);
        ColorThemeActivity themes = next(account, ColorThemeActivity.class);
        // A free user choosing this theme gets an offer whose positive button reads
        // upgrade_to_vip.
        clickPref(themes, "colorThemeClassicAutumn");
        AlertDialog offer = dialog();
        assertEquals(themes.getString(R.string.upgrade_to_vip), offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        UpgradeVIPActivity vip = next(themes, UpgradeVIPActivity.class);
        TextView month = vip.findViewById(R.id.vipMonth);
        TextView year = vip.findViewById(R.id.vipYear);
        // The prices 8 and 78 come from the server once it answers.
        AppHost.waitFor(30, () -> month.getText().toString().equals(vip.getString(R.string.vip_month_paycount, "8")));
        assertEquals(vip.getString(R.string.vip_year_paycount, "78"), year.getText().toString());
        // The status is read before paying so it can be checked as unchanged afterwards.
        String status = ((TextView) vip.findViewById(R.id.vipStatus)).getText().toString();

        pay(vip, R.id.vipMonth, 0); // Alipay
        pay(vip, R.id.vipYear, 1); // WeChat Pay
        assertTrue(ShadowToast.showedToast(vip.getString(R.string.wechat_note_installed)));
        JSONObject orders = state().getJSONObject("orders");
        // Each payment leaves exactly one order, both with status 0, one per method and product.
        assertEquals(2, orders.length());
        StringBuilder kinds = new StringBuilder();
        for (java.util.Iterator<String> it = orders.keys(); it.hasNext(); ) {
            JSONObject order = orders.getJSONObject(it.next());
            assertEquals(0, order.getInt("status"));
            kinds.append(order.getString("method")).append(':').append(order.getString("product")).append(' ');
        }
        assertTrue(kinds.toString(), kinds.toString().contains("alipay:v031") && kinds.toString().contains("weixinpay:v366"));
        // Unpaid orders leave the local account free and the status text as it was.
        assertFalse(WizDatabase.getDb(vip, USER, null).isVip());
        assertEquals(status, ((TextView) vip.findViewById(R.id.vipStatus)).getText().toString());
        assertTrue(status, status.startsWith("Free user"));
    }

    private static String fetch(String url) throws Exception {
        // Reads the whole response body as UTF-8 text.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private byte[] readAvatar() throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                server.getBaseUrl() + "/as/user/avatar/" + WizAccountSettings.getUserGuid(home)).openConnection();
        try (java.io.InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
