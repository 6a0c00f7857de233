package cn.lormeza.note;

import static cn.lormeza.note.AppHost.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import cn.lormeza.sdk.db.WizDatabase;
import noteserver.NoteServer;

/** Images, audio and voice in a note opened from home, against the note server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    private static final String USER = "me@example.com";
    private NoteServer server;
    private AccountHomeActivity home;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AppHost.startHost();
        // the user allowed camera, storage and microphone when the phone asked
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        AppHost.Launch launch = AppHost.signUp(server.getBaseUrl(), USER, "secret1");
        home = launch.homeController.get();
        screens.add(launch.homeController);
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopHost(server, USER, screens);
    }

    private <T extends Activity> T build(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c);
        return c.get();
    }

    /** The activity the given one started next, checked by class. */
    private static Intent started(Activity from, Class<?> cls) throws Exception {
        Intent[] next = new Intent[1];
        AppHost.waitFor(10, () -> (next[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static String lastScript(WizDocumentActivity note) {
        String url = Shadows.shadowOf(note.getWebView()).getLastLoadedUrl();
        return url == null ? "" : url;
    }

    /** Taps the home row with this title; the note screen it starts, its page loaded and its editor ready. */
    private WizDocumentActivity openNote(String title) throws Exception {
        ListView rows = home.findViewById(R.id.notes_page_list);
        AppHost.waitFor(30, () -> AppHost.visibleText(rows).contains(title));
        while (Shadows.shadowOf(home).getNextStartedActivity() != null) {
            // screens home started before (this test takes the one the tap starts)
        }
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (AppHost.visibleText(rows.getAdapter().getView(i, null, rows)).contains(title)) {
                Shadows.shadowOf(rows).performItemClick(i);
                break;
            }
        }
        Intent[] next = new Intent[1];
        AppHost.waitFor(30, () -> (next[0] = Shadows.shadowOf(home).getNextStartedActivity()) != null);
        WizDocumentActivity note = build(WizDocumentActivity.class, next[0]);
        ShadowWebView web = Shadows.shadowOf(note.getWebView());
        AppHost.waitFor(30, () -> ("file://" + note.getEditIndexHtml()).equals(web.getLastLoadedUrl()));
        page(note).afterWizEditorInit();
        AppHost.waitFor(10, note::isInitial);
        return note;
    }

    /** The edit button: the page closes its reader and reports back, and edit mode starts. */
    private static void startEditing(WizDocumentActivity note) throws Exception {
        note.findViewById(R.id.view_note_action_edit).performClick();
        AppHost.waitFor(5, () -> lastScript(note).contains("WizReader.closeDocument()"));
        page(note).onWizTodoReadCheckedClose();
        AppHost.waitFor(30, () -> !note.isView());
    }

    private static File picture(String name, int size, int color) throws Exception {
        return picture(name, size, size, color);
    }

    /** A picture the test made on the phone's storage (a plain coloured PNG of the given size). */
    private static File picture(String name, int width, int height, int color) throws Exception {
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM");
        assertTrue(dir.isDirectory() || dir.mkdirs());
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Plays the picture screen's outside app: the camera (which writes the shot where it is told)
     * or the gallery (which answers with the chosen file), then hands the screen's result back to the note.
     */
    private void takePicture(WizDocumentActivity note, File shot) throws Exception {
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        AppHost.waitFor(10, () -> (request[0] = Shadows.shadowOf(note).getNextStartedActivityForResult()) != null);
        assertEquals(WizTakePhotoActivity.class.getName(), request[0].intent.getComponent().getClassName());
        WizTakePhotoActivity take = build(WizTakePhotoActivity.class, request[0].intent);
        ShadowActivity.IntentForResult app = Shadows.shadowOf(take).getNextStartedActivityForResult();
        Intent answer = new Intent();
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(app.intent.getAction())) {
            Uri out = app.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            Shadows.shadowOf(take.getContentResolver()).registerInputStream(out, new java.io.FileInputStream(shot));
        } else {
            assertEquals(Intent.ACTION_GET_CONTENT, app.intent.getAction());
            answer.setData(Uri.fromFile(shot));
        }
        Shadows.shadowOf(take).receiveResult(app.intent, Activity.RESULT_OK, answer);
        assertTrue(take.isFinishing());
        Shadows.shadowOf(note).receiveResult(request[0].intent, Shadows.shadowOf(take).getResultCode(),
                Shadows.shadowOf(take).getResultIntent());
    }

    /**
     * Runs the main thread's tasks one at a time until the page is sent a script with this call
     * (a later script, such as the caret's restore, would hide it from the last loaded url).
     */
    private static String sent(WizDocumentActivity note, String call) throws Exception {
        org.robolectric.shadows.ShadowLooper main = Shadows.shadowOf(android.os.Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        while (!lastScript(note).contains(call)) {
            assertTrue("no " + call, System.currentTimeMillis() < end);
            if (main.isIdle()) {
                Thread.sleep(20);
            } else {
                main.runOneTask();
            }
        }
        return lastScript(note);
    }

    /** The "index_files/NAME" the page was asked to use by this script call, as a file of the note. */
    private static File inserted(WizDocumentActivity note, String call) throws Exception {
        String s = sent(note, call + "('index_files/");
        int from = s.indexOf(call + "('index_files/") + call.length() + 2;
        return new File(note.getEditIndexFilesDir(), s.substring(from + "index_files/".length(), s.indexOf("')", from)));
    }

    /** Chooses a row of the dialog the page's tap on an image in the editor opens. */
    private static void imageMenu(WizDocumentActivity note, String src, int row) throws Exception {
        page(note).onEditorClickImage(src);
        AppHost.waitFor(5, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Shadows.shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(row);
    }

    /** Camera and gallery through the picture screen insert and replace images, delete reaches the page, the saved note's pictures go to the server. */
    @Test
    public void insertReplaceAndDeleteImages() throws Exception {
        WizDocumentActivity note = openNote("Getting started");
        startEditing(note);

        note.findViewById(R.id.toolCamera).performClick();
        takePicture(note, picture("shot.png", 320, 0xff336699));
        File shot = inserted(note, "WizEditor.img.insertByPath");
        AppHost.waitFor(10, shot::exists);

        note.findViewById(R.id.toolPhoto).performClick();
        takePicture(note, picture("gallery.png", 200, 0xff993366));
        File picked = inserted(note, "WizEditor.img.insertByPath");
        AppHost.waitFor(10, picked::exists);

        // the page's tap on the first image: "choose picture" replaces it, its old file goes
        imageMenu(note, "file://" + shot.getPath(), 1);
        takePicture(note, picture("other.png", 240, 0xff669933));
        File replaced = inserted(note, "WizEditor.img.replaceCur");
        AppHost.waitFor(10, () -> replaced.exists() && !shot.exists());

        imageMenu(note, "index_files/" + picked.getName(), 2);
        sent(note, "WizEditor.img.removeCur();");
        // the dialog closes and the caret comes back
        sent(note, "WizEditor.restoreCaret();");
        note.findViewById(R.id.toolCamera).performClick();
        takePicture(note, picture("shot2.png", 160, 0xff339966));
        File second = inserted(note, "WizEditor.img.insertByPath");
        AppHost.waitFor(10, second::exists);

        // back asks the page for its html; the saved note carries the image to the server
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><h1>Getting started</h1>"
                + "<p><img src=\"index_files/" + replaced.getName() + "\"><img src=\"index_files/" + second.getName()
                + "\"></p></body></html>";
        note.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        AppHost.waitFor(5, () -> lastScript(note).contains("window.WizNote.doSave("));
        page(note).doSave(html, "true", "true");
        AppHost.waitFor(5, note::isView);
        WizDatabase db = note.getDb();
        String guid = note.getDocument().guid;
        AppHost.waitFor(30, () -> db.getDocumentByGuid(guid).localChanged == 0);
        File ziw = File.createTempFile("server", ".ziw");
        cn.lormeza.sdk.api.WizKSXmlRpcServer.getInstance(db.getKbGuid()).downloadDocument(guid, ziw);
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(ziw)) {
            java.util.zip.ZipEntry image = zip.getEntry("index_files/" + replaced.getName());
            assertTrue(image != null);
            assertEquals(replaced.length(), image.getSize());
            // each picture the saved page names is in the note, under that name
            String saved = new String(zip.getInputStream(zip.getEntry("index.html")).readAllBytes(), "UTF-8");
            java.util.regex.Matcher src = java.util.regex.Pattern.compile("<img src=\"([^\"]+)\"").matcher(saved);
            int pictures = 0;
            for (; src.find(); pictures++) {
                assertTrue(saved, zip.getEntry(src.group(1)) != null);
            }
            assertEquals(2, pictures);
        }
    }

    /** The image quality chosen in the settings (the longest side in pixels) bounds each picture taken into a note. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void imageQualitySettingBoundsTakenPictures() throws Exception {
        WizDocumentActivity note = openNote("Getting started");
        startEditing(note);
        // the row of the quality list, and the size a 2400 x 1600 picture comes back in
        int[][] choices = {{0, 800, 533}, {1, 1280, 853}};
        for (int[] choice : choices) {
            home.findViewById(R.id.sliding_menu_settings).performClick();
            SettingsActivity settings = build(SettingsActivity.class, started(home, SettingsActivity.class));
            AppHost.clickPref(settings, "uploadImageQualityListPreference");
            Shadows.shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(choice[0]);
            note.findViewById(R.id.toolCamera).performClick();
            takePicture(note, picture("large.png", 2400, 1600, 0xff336699));
            Bitmap image = android.graphics.BitmapFactory.decodeFile(inserted(note, "WizEditor.img.insertByPath").getPath());
            assertEquals(choice[1] + "x" + choice[2], image.getWidth() + "x" + image.getHeight());
        }
    }

    /** Tapping an image while reading shows it in the browser, whose "Save" copies it to the picture folder. */
    @Test
    public void browseAndSaveAnImage() throws Exception {
        WizDocumentActivity note = openNote("Getting started");
        // the note's images: one the page is tapped on, and a second one in the page
        File first = picture("first.png", 400, 0xff336699);
        File second = picture("second.png", 400, 0xff993366);
        File a = new File(note.getEditIndexFilesDir(), "a.png");
        File b = new File(note.getEditIndexFilesDir(), "b.png");
        org.apache.commons.io.FileUtils.copyFile(first, a);
        org.apache.commons.io.FileUtils.copyFile(second, b);
        page(note).onClickImg("file://" + b.getPath(), "file://" + a.getPath() + ",file://" + b.getPath() + ",");
        ImageBrowserActivity browser = build(ImageBrowserActivity.class, started(note, ImageBrowserActivity.class));
        androidx.viewpager.widget.ViewPager pager = browser.findViewById(R.id.image_browser_view_image);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, ((android.view.ViewGroup) browser.findViewById(R.id.image_browser_show_image_count)).getChildCount());

        org.robolectric.shadows.ShadowToast.reset();
        browser.findViewById(R.id.image_browser_save_image).performClick();
        File album = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES),
                browser.getString(R.string.app_album_name));
        File saved = new File(album, cn.lormeza.sdk.util.WizMisc.MD5Util.makeMD5ForFile(b) + ".png");
        assertTrue(saved.exists());
        assertTrue(org.apache.commons.io.FileUtils.contentEquals(b, saved));
        assertEquals(browser.getString(R.string.prompt_success_to_save_image, browser.getString(R.string.app_album_name)),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** The finger-paint screen, from its intent, draws a stroke with the pen over an image and saves it in place. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void paintOverAnImage() throws Exception {
        File image = picture("paint.png", 300, 0xffffffff);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FingerPaintActivity.class).putExtra("bitmapPath", image.getPath());
        ActivityController<FingerPaintActivity> c = Robolectric.buildActivity(FingerPaintActivity.class, intent).setup().visible();
        screens.add(c);
        FingerPaintActivity paint = c.get();
        cn.lormeza.note.fingerPaint.FingerPaintView canvas = null;
        android.view.ViewGroup container = paint.findViewById(R.id.finger_paint_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof cn.lormeza.note.fingerPaint.FingerPaintView) {
                canvas = (cn.lormeza.note.fingerPaint.FingerPaintView) container.getChildAt(i);
            }
        }
        // an image opens with the move tool; the pen button switches to drawing
        paint.findViewById(R.id.finger_bottom_pen).performClick();
        android.view.View screen = paint.getWindow().getDecorView();
        screen.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        screen.draw(new android.graphics.Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        long t = android.os.SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, w * 0.2f, h / 2f, 0));
        for (int i = 1; i <= 10; i++) {
            canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i, android.view.MotionEvent.ACTION_MOVE, w * (0.2f + 0.06f * i), h / 2f, 0));
        }
        canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 11, android.view.MotionEvent.ACTION_UP, w * 0.8f, h / 2f, 0));
        assertTrue(canvas.isModified());

        paint.onOptionsItemSelected(Shadows.shadowOf(paint).getOptionsMenu().findItem(R.drawable.icon_action_done));
        AppHost.waitFor(10, paint::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(paint).getResultCode());
        assertEquals(image.getPath(), FingerPaintActivity.getImgFile(Shadows.shadowOf(paint).getResultIntent()));
        Bitmap saved = android.graphics.BitmapFactory.decodeFile(image.getPath());
        assertEquals(300, saved.getWidth());
        assertFalse(saved.getPixel(150, 150) == 0xffffffff);
        assertEquals(0xffffffff, saved.getPixel(150, 20));
    }

    /** The back key while editing: the page hands its html to doSave and reading starts again. */
    private static void saveAndRead(WizDocumentActivity note, String body) throws Exception {
        note.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        AppHost.waitFor(5, () -> lastScript(note).contains("window.WizNote.doSave("));
        page(note).doSave("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><h1>Getting started</h1>"
                + body + "</body></html>", "true", "true");
        AppHost.waitFor(5, note::isView);
    }

    /** The record button records in RecordService with its notification; stop attaches the file, which the attachment list plays. */
    @Test
    public void recordAudioIntoANote() throws Exception {
        WizDocumentActivity note = openNote("Getting started");
        startEditing(note);
        android.app.Application app = RuntimeEnvironment.getApplication();
        // the system's side of binding: the note's connection gets the service's binder
        Intent bind = new Intent(note, cn.lormeza.note.service.RecordService.class);
        cn.lormeza.note.service.RecordService service =
                Robolectric.buildService(cn.lormeza.note.service.RecordService.class, bind).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        android.app.NotificationManager notifications = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);

        // the phone's microphone: silence, delivered as fast as it is spoken
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                    return 0;
                }
                java.util.Arrays.fill(data, offset, offset + size, (short) 0);
                return size;
            }
        });
        Shadows.shadowOf(app).clearStartedServices();
        note.findViewById(R.id.audio_start).performClick();
        assertEquals(cn.lormeza.note.service.RecordService.class.getName(),
                Shadows.shadowOf(app).getNextStartedService().getComponent().getClassName());
        AppHost.waitFor(5, cn.lormeza.note.service.RecordService::isRecordRunning);
        assertEquals(android.view.View.VISIBLE, note.findViewById(R.id.editBottomAudioBar).getVisibility());
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        android.app.Notification shown = Shadows.shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.prompt_recording, app.getString(R.string.app_name)),
                shown.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("00:02", String.valueOf(shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
        Thread.sleep(1500);

        note.findViewById(R.id.audio_stop).performClick();
        assertFalse(cn.lormeza.note.service.RecordService.isRecordRunning());
        assertEquals(0, Shadows.shadowOf(notifications).getAllNotifications().size());
        String script = sent(note, "WizEditor.img.insertAsAttachment('");
        List<cn.lormeza.sdk.api.WizObject.WizAttachment> attachments = note.getDb().getDocumentAttachments(note.getDocument().guid);
        assertEquals(1, attachments.size());
        cn.lormeza.sdk.api.WizObject.WizAttachment recording = attachments.get(0);
        assertTrue(script.contains(recording.guid) && recording.name.endsWith(".mp3"));
        saveAndRead(note, "<p>With a recording.</p>");

        // the attachment list shows it; a tap plays it in the list's player
        note.onOptionsItemSelected(Shadows.shadowOf(note).getOptionsMenu().findItem(R.id.view_note_action_more));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.view_note_action_attach).performClick();
        AttachmentListActivity list = build(AttachmentListActivity.class, started(note, AttachmentListActivity.class));
        ListView rows = list.findViewById(R.id.attachment_list);
        assertTrue(AppHost.visibleText(rows.getAdapter().getView(0, null, rows)).contains(recording.name));
        // the phone's decoder knows the unpacked recording: the length of its WAV data (16-bit mono, 44.1 kHz)
        File file = new File(recording.getAttachmentFileName(app));
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> file.length() >= 44
                && source.equals(org.robolectric.shadows.util.DataSource.toDataSource(app, Uri.parse(file.getPath())))
                ? new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo((int) ((file.length() - 44) * 1000 / (44100 * 2)), 0) : null);
        Shadows.shadowOf(rows).performItemClick(0);
        android.view.View player = list.findViewById(R.id.play_audio_layout);
        AppHost.waitFor(10, () -> player.getVisibility() == android.view.View.VISIBLE);
        // playing: the pause button shows, and the length of about a second and a half
        assertEquals(android.view.View.VISIBLE, player.findViewById(R.id.pause).getVisibility());
        assertTrue(((android.widget.TextView) player.findViewById(R.id.total)).getText().toString().matches("0:0[12]"));
    }

    /**
     * The dictation screen the note started: with no recognition engine it shows the code's own
     * error, and its up button closes it with nothing to insert.
     */
    private static void dictateAndClose(WizDocumentActivity note) throws Exception {
        org.robolectric.shadows.ShadowToast.reset();
        ShadowActivity.IntentForResult request = Shadows.shadowOf(note).getNextStartedActivityForResult();
        assertEquals(VoiceToTextActivity.class.getName(), request.intent.getComponent().getClassName());
        ActivityController<VoiceToTextActivity> c = Robolectric.buildActivity(VoiceToTextActivity.class, request.intent).setup();
        VoiceToTextActivity voice = c.get();
        AppHost.waitFor(5, () -> org.robolectric.shadows.ShadowToast.shownToastCount() > 0);
        assertEquals("speech recognition is not available (21001)", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(android.view.View.VISIBLE, voice.findViewById(R.id.voiceToTextButtonGroup).getVisibility());
        assertEquals("", voice.getData());
        androidx.appcompat.widget.Toolbar bar = voice.findViewById(R.id.toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof android.widget.ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        assertTrue(voice.isFinishing());
        c.pause().stop().destroy();
        assertEquals(null, com.iflytek.cloud.SpeechUtility.getUtility());
        String before = lastScript(note);
        Shadows.shadowOf(note).receiveResult(request.intent, Shadows.shadowOf(voice).getResultCode(), Shadows.shadowOf(voice).getResultIntent());
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(before, lastScript(note));
    }

    /** Voice to text from home's floating button (a new note) and from the editor's menu. */
    @Test
    public void voiceToTextWithoutAnEngine() throws Exception {
        home.findViewById(R.id.fab_voice_to_text).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        WizDocumentActivity created = build(WizDocumentActivity.class, started(home, WizDocumentActivity.class));
        assertTrue(created.isCreate());
        dictateAndClose(created);

        WizDocumentActivity note = openNote("Getting started");
        startEditing(note);
        note.onOptionsItemSelected(Shadows.shadowOf(note).getOptionsMenu().findItem(R.id.action_edit_note_more));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.action_edit_note_convert).performClick();
        dictateAndClose(note);
    }
}
