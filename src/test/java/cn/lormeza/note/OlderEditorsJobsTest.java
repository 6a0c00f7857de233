package cn.lormeza.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import noteserver.NoteServer;

/** The older editors on EditNoteBaseActivity, started by their intents against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OlderEditorsJobsTest {
    private static final String USER = "oldeditor@example.com";
    private NoteServer server;
    private AccountHomeActivity home;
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

    private static String serverHtml(WizDatabase db, String guid) throws Exception {
        File ziw = File.createTempFile("server", ".ziw");
        cn.lormeza.sdk.api.WizKSXmlRpcServer.getInstance(db.getKbGuid()).downloadDocument(guid, ziw);
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(ziw)) {
            return new String(zip.getInputStream(zip.getEntry("index.html")).readAllBytes(), "UTF-8");
        }
    }

    /** New plain-text note: typed title and text are saved by Back as a note, which sync takes to the stand-in. */
    @Test
    public void typedTextIsSavedAsANote() throws Exception {
        NewNoteActivity.start(home, null, "", "", EditNoteBaseActivity.AddAttachmentType.Null);
        Intent intent = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(NewNoteActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<NewNoteActivity> c = Robolectric.buildActivity(NewNoteActivity.class, intent).setup();
        screens.add(c);
        NewNoteActivity note = c.get();

        ((EditText) note.findViewById(R.id.edit_note_title)).setText("Shopping");
        ((EditText) note.findViewById(R.id.edit_note_editbox)).setText("Milk and bread");
        note.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(note.isFinishing());

        WizDatabase db = WizDatabase.getDb(note, USER, null);
        WizObject.WizDocument saved = db.getDocumentByGuid(note.mDocument.guid);
        assertEquals("Shopping", saved.title);
        AppHost.waitFor(30, () -> db.getDocumentByGuid(saved.guid).localChanged == 0);
        String html = serverHtml(db, saved.guid);
        assertTrue(html, html.contains("Milk and bread"));
    }
}
