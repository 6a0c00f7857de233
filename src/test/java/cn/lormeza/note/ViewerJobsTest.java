package cn.lormeza.note;

import static cn.lormeza.note.AppHost.menu;
import static cn.lormeza.note.AppHost.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import noteserver.NoteServer;

/** Job E3 of issue 11: the older viewers show a note's body and their actions reach their screens. */
@RunWith(RobolectricTestRunner.class)
public class ViewerJobsTest {
    private static final String USER = "viewer@example.com";
    private NoteServer server;
    private AccountHomeActivity home;
    private WizDatabase db;
    private WizObject.WizDocument note;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AppHost.startHost();
        WizApplication.finishAllActivity();
        home = AppHost.signUpAndOpenHome(server.getBaseUrl(), USER, "secret1");
        db = WizDatabase.getDb(home, USER, null);
        note = db.getAllDocuments().get(0);
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopHost(server, USER, screens);
    }

    /** The viewer the program starts for a note (no SmartBar here): body and comment count shown; comment, info and edit buttons open their screens. */
    @Test
    public void commonViewerLoadsTheBodyAndItsButtonsOpenTheirScreens() throws Exception {
        server.comment(db.getRealKbGuid(), note.guid, USER, "first remark");
        WizLocalMisc.startViewNoteActivity(home, db.getKbGuid(), note.guid);
        Intent start = next(home);
        assertEquals(ViewNoteForCommonActivity.class.getName(), start.getComponent().getClassName());
        ViewNoteForCommonActivity view = open(ViewNoteForCommonActivity.class, start);
        assertBodyLoaded(view);
        // the note's comment count, fetched from the server after the body is ready
        android.widget.TextView count = (android.widget.TextView) view.findViewById(R.id.note_comment_count);
        AppHost.waitFor(30, () -> "1".equals(count.getText().toString()));

        view.findViewById(R.id.note_comment).performClick();
        assertEquals(CommentActivity.class.getName(), next(view).getComponent().getClassName());

        view.findViewById(R.id.view_note_action_document_info).performClick();
        closePage(view);
        Intent info = next(view);
        assertEquals(ViewNoteInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(note.guid, ViewNoteInfoActivity.getDocumentGuidFromIntent(info));

        view.findViewById(R.id.view_note_action_edit_note).performClick();
        closePage(view);
        Intent edit = next(view);
        assertEquals(EditNoteByContentViewActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(note.guid, EditNoteBaseActivity.getDocumentGuidFromIntent(edit));
    }

    /** The SmartBar variant, from the intent its starter makes: body loaded; its menu's info and edit items open their screens. */
    @Test
    public void smartBarViewerLoadsTheBodyAndItsMenuOpensTheirScreens() throws Exception {
        ViewNoteForSmartBarActivity.start(home, db.getKbGuid(), note.guid);
        ViewNoteForSmartBarActivity view = open(ViewNoteForSmartBarActivity.class, next(home));
        assertBodyLoaded(view);

        menu(view, R.string.action_document_info);
        closePage(view);
        assertEquals(ViewNoteInfoActivity.class.getName(), next(view).getComponent().getClassName());

        menu(view, R.string.action_edit_note);
        closePage(view);
        assertEquals(EditNoteByContentViewActivity.class.getName(), next(view).getComponent().getClassName());
    }

    private void assertBodyLoaded(Activity view) throws Exception {
        WebView web = (WebView) view.findViewById(R.id.webViewDocument);
        AppHost.waitFor(30, () -> {
            String u = Shadows.shadowOf(web).getLastLoadedUrl();
            return u != null && u.endsWith("index.html");
        });
        String url = Shadows.shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:"));
        String body = new String(java.nio.file.Files.readAllBytes(
                new java.io.File(android.net.Uri.parse(url).getPath()).toPath()), "UTF-8");
        assertTrue(body, body.contains("Welcome"));
        // the page finishes loading (Robolectric's WebView loads nothing)
        Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, url);
        ShadowLooper.idleMainLooper();
    }

    /** Plays the page's part: the to-do script answers the close request the viewer sends before an action. */
    private static void closePage(Activity view) throws Exception {
        WebView web = (WebView) view.findViewById(R.id.webViewDocument);
        AppHost.waitFor(10, () -> String.valueOf(Shadows.shadowOf(web).getLastLoadedUrl()).contains("WizTodoReadChecked.onDocumentClose"));
        ((ViewNoteBaseActivity) Shadows.shadowOf(web).getJavascriptInterface("WizNote")).onWizTodoReadCheckedClose();
        ShadowLooper.idleMainLooper();
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c);
        ShadowLooper.idleMainLooper();
        return c.get();
    }

}
