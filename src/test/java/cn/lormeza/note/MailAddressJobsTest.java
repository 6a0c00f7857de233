/*
 * Tests the note-by-mail address for a group and for the account, run against a NoteServer that
 * setUp starts and signs a new user into before opening the home screen. The group test creates a
 * group on the server, reads its address back from the server's state, syncs, selects the group in
 * the drawer and follows the address row into its settings page to copy it. The account test sets
 * the address through the account page's dialog, then checks both the server's stored value and
 * the row. Both lean on row and clickRow, which lay out a list and find a row by its visible text.
 */
package cn.lormeza.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.lormeza.sdk.db.WizDatabase;
import noteserver.NoteServer;

/** Note-by-mail: the account's and a group's address from the stand-in, shown and copied. */
@RunWith(RobolectricTestRunner.class)
public class MailAddressJobsTest {
    /**
     * Used for signup, for stopping the host and for opening the local database, so all three
     * refer to the same account.
     */
    private static final String USER = "me@example.com";
    private NoteServer server;
    private AccountHomeActivity home;

    @Before
    public void setUp() throws Exception {
        // The server must be running before signup, since signup is pointed at its base URL.
        server = AppHost.startHost();
        home = AppHost.signUpAndOpenHome(server.getBaseUrl(), USER, "secret1");
    }

    @After
    public void tearDown() throws Exception {
        // An empty list is passed because these tests keep no activity controllers of their own to
        // close.
        AppHost.stopHost(server, USER, java.util.Collections.emptyList());
    }

    /**
     * A group's address, made by the stand-in, is on the group info page; its row opens
     * KbMyWizEmailSettingsActivity, which shows it and copies it to the clipboard.
     */
    @Test
    public void groupAddressIsShownAndCopied() throws Exception {
        String group = server.makeGroup(USER, "Family", 100);
        // makeGroup returns the key under which the server's state lists the group in "kbs"; the
        // address is that entry's "mywizEmail" value.
        String address = server.state().getJSONObject("kbs").getJSONObject(group).getString("mywizEmail");
        // Triggers a sync through the options menu so the server-side group reaches the app's
        // local list.
        home.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL,
                Shadows.shadowOf(home).getOptionsMenu().findItem(R.string.action_sync));
        AppHost.waitFor(30, () -> home.getAllGroups().size() == 1);
        androidx.drawerlayout.widget.DrawerLayout drawer = home.findViewById(R.id.home_drawer_layout);
        drawer.openDrawer(android.view.Gravity.START, false);
        ListView entries = home.findViewById(R.id.sliding_menu_list);
        // There is no break, so every drawer row whose text starts with "Family" is clicked.
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (String.valueOf(entries.getAdapter().getItem(i)).startsWith("Family")) {
                Shadows.shadowOf(entries).performItemClick(i);
            }
        }
        // Lets the click's queued main-thread work run before the drawer is closed.
        ShadowLooper.idleMainLooper();
        // the drawer's closing slide ends (Robolectric draws no animation frames)
        drawer.closeDrawer(android.view.Gravity.START, false);
        ShadowLooper.idleMainLooper();
        ((ViewPager) home.findViewById(R.id.account_home_pager)).setCurrentItem(2);
        ListView info = home.findViewById(R.id.group_info_page_list);
        assertTrue(AppHost.visibleText(row(info, address)).contains(home.getString(R.string.group_info_my_wiz_email)));

        clickRow(info, address);
        // The intent that tapping the address row started; building the activity from it gives the
        // settings page its arguments.
        Intent start = Shadows.shadowOf(home).getNextStartedActivity();
        KbMyWizEmailSettingsActivity page = Robolectric.buildActivity(KbMyWizEmailSettingsActivity.class, start).setup().get();
        ListView rows = page.findViewById(R.id.list_key_value);
        // The returned row is ignored; the call only waits until the new page's list shows the
        // address.
        row(rows, address);
        clickRow(rows, page.getString(R.string.mywizemail_setting_copy));
        assertEquals(address, clip());
        assertEquals(page.getString(R.string.prompt_copied_to_clipboard), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The account's address. Bound to the stand-in, the app is on a private server (the server
     * address is set), and the code then shows the address kept on the server under the account's
     * key "WizMyWizEmail" on the account row and sets it through a dialog; the row of another
     * kind (KbAccountMyWizEmailSettingsActivity, for the public service) is not reached.
     */
    @Test
    public void accountAddressIsSetOnTheServerAndShown() throws Exception {
        ((androidx.drawerlayout.widget.DrawerLayout) home.findViewById(R.id.home_drawer_layout))
                .openDrawer(android.view.Gravity.START, false);
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.sliding_menu_account).performClick();
        Intent start = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(AccountInfoAndSettingsActivity.class.getName(), start.getComponent().getClassName());
        AccountInfoAndSettingsActivity account = Robolectric.buildActivity(AccountInfoAndSettingsActivity.class, start).setup().get();
        ListView rows = account.findViewById(R.id.list_key_value);
        // Tapping this row opens a dialog, picked up next as the latest dialog.
        clickRow(rows, account.getString(R.string.group_info_my_wiz_email));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_name_editText)).setText("inbox@example.org");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The success toast marks the end of the save, so the server's state is read only after
        // it.
        AppHost.waitFor(20, () -> account.getString(R.string.modify_success).equals(ShadowToast.getTextOfLatestToast()));
        JSONObject me = server.state().getJSONObject("users").getJSONObject(
                WizDatabase.getDb(home, USER, null).getUserInfo().userGuid);
        assertEquals("inbox@example.org", me.getJSONObject("kv").getJSONObject("WizMyWizEmail").getString("value"));
        assertTrue(AppHost.visibleText(row(rows, "inbox@example.org")).contains(account.getString(R.string.group_info_my_wiz_email)));
    }

    private String clip() {
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip; String.valueOf turns null text into "null", so
        // the assert then fails instead of throwing.
        return String.valueOf(clip.getPrimaryClip().getItemAt(0).getText());
    }

    /** The list's row showing the text, laid out as on the screen. */
    private static View row(ListView list, String text) throws Exception {
        // A one-slot array, because the lambda can set an element but cannot reassign a local.
        View[] found = new View[1];
        AppHost.waitFor(20, () -> {
            // ListView creates child views only on layout, so each poll lays the list out at a
            // fixed 1080x1920; rows below that height never become children and cannot be found.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (AppHost.visibleText(list.getChildAt(i)).contains(text)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static void clickRow(ListView list, String text) throws Exception {
        View row = row(list, text);
        // getPositionForView maps the found child back to its adapter position, which
        // performItemClick needs.
        Shadows.shadowOf(list).performItemClick(list.getPositionForView(row));
        // Runs the click's posted work so the caller sees its effects, such as a started activity
        // or a dialog.
        ShadowLooper.idleMainLooper();
    }
}
