package cn.lormeza.note;

import static cn.lormeza.note.AppHost.finishInto;
import static cn.lormeza.note.AppHost.page;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import cn.lormeza.sdk.api.WizStatusCenter;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import noteserver.NoteServer;

/** Attachments, camera for computer and export-and-share of a note opened from home, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FilesJobsTest {
    private static final String USER = "me@example.com";
    private NoteServer server;
    private AccountHomeActivity home;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = AppHost.startHost();
        // the storage manager lists that storage as the phone's primary volume
        Shadows.shadowOf(app.getSystemService(android.os.storage.StorageManager.class)).addStorageVolume(
                new org.robolectric.shadows.StorageVolumeBuilder("emulated", Environment.getExternalStorageDirectory(), "Phone",
                        android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        // the person allowed storage and camera when the phone asked
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        signIn(true);
    }

    /** As AppHost.signUpAndOpenHome (or its sign-in), keeping home's controller. */
    private void signIn(boolean signUp) throws Exception {
        AppHost.Launch launch = new AppHost.Launch();
        if (signUp) {
            launch.login.findViewById(R.id.registerTab).performClick();
        }
        assertTrue(AppHost.signIn(launch.login, server.getBaseUrl(), USER, "secret1"));
        home = launch.openHome();
        screens.add(launch.homeController);
        AppHost.waitFor(30, () -> WizDatabase.getDb(home, USER, null).getModifiedDocuments().isEmpty());
    }

    @After
    public void tearDown() throws Exception {
        stopApp();
        server.stop();
    }

    private void stopApp() throws Exception {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        screens.clear();
        Thread sync = WizStatusCenter.getCurrentSyncThread(USER);
        WizStatusCenter.stopAll(WizAccountSettings.getUserId(app));
        if (sync != null) {
            sync.join(30000);
        }
        WizDatabase.clearDb();
    }

    private <T extends Activity> T build(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c);
        return c.get();
    }

    /** Builds the activity the given one started next, checking its class. */
    private <T extends Activity> T next(Activity from, Class<T> cls, Intent[] started) throws Exception {
        AppHost.waitFor(30, () -> (started[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), started[0].getComponent().getClassName());
        return build(cls, started[0]);
    }

    /** Taps the home row with this title and returns the note screen it starts, its page loaded and ready. */
    private WizDocumentActivity openFromHome(String title) throws Exception {
        ListView list = home.findViewById(R.id.notes_page_list);
        AppHost.waitFor(30, () -> position(list, title) >= 0);
        Shadows.shadowOf(list).performItemClick(position(list, title));
        WizDocumentActivity note = next(home, WizDocumentActivity.class, new Intent[1]);
        ShadowWebView web = Shadows.shadowOf(note.getWebView());
        AppHost.waitFor(30, () -> ("file://" + note.getEditIndexHtml()).equals(web.getLastLoadedUrl()));
        page(note).afterWizEditorInit();
        return note;
    }

    /** The list position whose row shows this text, or -1; the list is laid out as on a screen. */
    private static int position(ListView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (AppHost.visibleText(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    private static void tap(ListView list, String text) {
        int i = position(list, text);
        assertTrue("no row " + text, i >= 0);
        Shadows.shadowOf(list).performItemClick(i);
    }

    /** Opens the view-mode "more" menu of the note screen and taps one of its items. */
    private void tapMore(WizDocumentActivity note, int item) {
        note.onOptionsItemSelected(Shadows.shadowOf(note).getOptionsMenu().findItem(R.id.view_note_action_more));
        Shadows.shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /** Adds a file through the add-attachment browser, tapping the folders on the way. */
    private void addAttachment(AttachmentListActivity list, String... rows) throws Exception {
        list.onOptionsItemSelected(Shadows.shadowOf(list).getOptionsMenu().findItem(R.string.action_add_attachment));
        Intent[] request = new Intent[1];
        AttachmentAddFileExplorerActivity explorer = next(list, AttachmentAddFileExplorerActivity.class, request);
        ListView files = explorer.findViewById(R.id.attachment_file_explorer_content);
        for (String row : rows) {
            tap(files, row);
        }
        finishInto(explorer, request[0], list);
    }

    /**
     * Attachments: two files of the mounted storage are added through the browser (the second from the
     * folder it remembers), one is opened in the phone's viewer, saved as a copy into a chosen folder and
     * the other deleted; sync uploads them, and a second sign-in into a fresh app data folder downloads
     * the one left when it is opened.
     */
    @Test
    public void attachmentsAddOpenSaveDeleteAndSync() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File report = write(new File(storage, "Documents/report.txt"), "quarterly numbers");
        write(new File(storage, "Documents/old.txt"), "to be removed");
        new File(storage, "Download").mkdirs();
        // a viewer app for text files is installed
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        android.content.ComponentName viewer = new android.content.ComponentName("org.example.viewer", "org.example.viewer.View");
        Shadows.shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        WizDocumentActivity note = openFromHome("Getting started");
        tapMore(note, R.id.view_note_action_attach);
        Intent[] listRequest = new Intent[1];
        AttachmentListActivity list = next(note, AttachmentListActivity.class, listRequest);
        ListView rows = list.findViewById(R.id.attachment_list);
        String internal = list.getString(R.string.internal_storage);
        addAttachment(list, internal, "Documents", "report.txt");
        AppHost.waitFor(30, () -> position(rows, "report.txt") >= 0);
        addAttachment(list, "old.txt");
        AppHost.waitFor(30, () -> position(rows, "old.txt") >= 0);

        // open: the phone's viewer is asked for the file and its type
        tap(rows, "report.txt");
        Intent[] view = new Intent[1];
        AppHost.waitFor(30, () -> (view[0] = Shadows.shadowOf(list).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("text/plain", view[0].getType());
        assertEquals("report.txt", new File(view[0].getData().getPath()).getName());
        assertEquals("quarterly numbers", new String(Files.readAllBytes(new File(view[0].getData().getPath()).toPath()), "UTF-8"));

        // save as: the row's save button, a folder, and the bar's button
        rows.getChildAt(position(rows, "report.txt")).findViewById(R.id.attachment_save_button).performClick();
        AttachmentSaveAsFileExplorerActivity saveAs = next(list, AttachmentSaveAsFileExplorerActivity.class, new Intent[1]);
        ListView folders = saveAs.findViewById(R.id.attachment_file_explorer_content);
        tap(folders, internal);
        tap(folders, "Download");
        ((ViewGroup) saveAs.findViewById(R.id.attachment_file_explorer_buttons)).getChildAt(0).performClick();
        AppHost.waitFor(30, saveAs::isFinishing);
        assertEquals("quarterly numbers", new String(Files.readAllBytes(new File(storage, "Download/report.txt").toPath()), "UTF-8"));
        assertArrayEquals(Files.readAllBytes(report.toPath()), Files.readAllBytes(new File(storage, "Download/report.txt").toPath()));

        // delete: a long press and the dialog's OK
        int old = position(rows, "old.txt");
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(old), old, old);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(10, () -> position(rows, "old.txt") < 0);
        String docGuid = note.getDocument().guid;
        WizDatabase db = note.getDb();
        assertEquals(1, db.getDocumentAttachments(docGuid).size());
        list.finish();
        finishInto(list, listRequest[0], note);

        // sync uploads the attachment; then the same account signs in on a fresh app data folder
        AppHost.waitFor(60, () -> db.getDocumentAttachments(docGuid).get(0).localChanged == 0);
        stopApp();
        WizAccountSettings.logoutCurrentUserId();
        org.apache.commons.io.FileUtils.deleteDirectory(cn.lormeza.sdk.api.WizStorageManager.getDataDirectory(app));
        org.apache.commons.io.FileUtils.deleteDirectory(cn.lormeza.sdk.api.WizStorageManager.getCacheDirectory(app));
        signIn(false);
        note = openFromHome("Getting started");
        tapMore(note, R.id.view_note_action_attach);
        AttachmentListActivity again = next(note, AttachmentListActivity.class, new Intent[1]);
        ListView rows2 = again.findViewById(R.id.attachment_list);
        AppHost.waitFor(30, () -> position(rows2, "report.txt") >= 0);
        assertEquals(-1, position(rows2, "old.txt"));
        tap(rows2, "report.txt");
        AppHost.waitFor(30, () -> (view[0] = Shadows.shadowOf(again).getNextStartedActivity()) != null);
        assertEquals("quarterly numbers", new String(Files.readAllBytes(new File(view[0].getData().getPath()).toPath()), "UTF-8"));
        assertFalse(view[0].getData().getPath().equals(report.getPath()));
    }

    /**
     * Camera for computer: home's button takes a photo (the camera app answers the capture intent with a
     * picture) and the send screen hands it to the receiver on this computer, where it arrives whole;
     * leaving the sent screen deletes the phone's copy.
     */
    @Test
    public void cameraForComputerSendsThePhotoToTheReceiver() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File photo = new File(storage, "DCIM/shot.jpg");
        photo.getParentFile().mkdirs();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(640, 480, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // the phone is on Wi-Fi with the computer, whose receiver is running
        Shadows.shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        File received = new File(storage, "received");
        camerareceiver.CameraReceiver receiver = camerareceiver.CameraReceiver.start(received);
        try {
            home.findViewById(R.id.fab_camera_for_computer).performClick();
            Intent[] request = new Intent[1];
            CameraForComputerActivity camera = next(home, CameraForComputerActivity.class, new Intent[1]);
            WizTakePhotoActivity take = next(camera, WizTakePhotoActivity.class, request);
            Intent capture = Shadows.shadowOf(take).getNextStartedActivity();
            assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
            Uri out = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
            Shadows.shadowOf(app.getContentResolver()).registerInputStream(out, new java.io.FileInputStream(photo));
            Shadows.shadowOf(take).receiveResult(capture, Activity.RESULT_OK, null);
            AppHost.waitFor(10, take::isFinishing);
            finishInto(take, request[0], camera);
            String taken = WizTakePhotoActivity.getImagePaths(Shadows.shadowOf(take).getResultIntent()).get(0);

            SendImageToComputerActivity send = next(camera, SendImageToComputerActivity.class, request);
            File arrived = new File(received, new File(taken).getName());
            byte[] sent = Files.readAllBytes(photo.toPath());
            AppHost.waitFor(30, () -> arrived.exists() && java.util.Arrays.equals(sent, Files.readAllBytes(arrived.toPath())));
            send.finish();
            finishInto(send, request[0], camera);
            assertTrue(camera.isFinishing());
            assertFalse(new File(taken).exists());
        } finally {
            receiver.stop();
        }
    }

    /** The device's media scanner: answers each scanned file with its content Uri. */
    @org.robolectric.annotation.Implements(android.media.MediaScannerConnection.class)
    public static class MediaScanner {
        static final List<String> scanned = new ArrayList<>();

        @org.robolectric.annotation.Implementation
        protected static void scanFile(android.content.Context context, String[] paths, String[] types,
                                       android.media.MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                scanned.add(path);
                callback.onScanCompleted(path, android.content.ContentUris.withAppendedId(
                        android.provider.MediaStore.Files.getContentUri("external"), scanned.size()));
            }
        }
    }

    /**
     * The account has a verified mobile and is VIP, as exporting a personal note asks (test code sets
     * it, the sync stopped first, since its user info refresh makes it free again).
     */
    private static void paidAndVerified(WizDatabase db) throws Exception {
        Thread sync = WizStatusCenter.getCurrentSyncThread(USER);
        WizStatusCenter.stopAll(USER);
        if (sync != null) {
            sync.join(30000);
        }
        cn.lormeza.sdk.api.WizObject.WizUserInfo info = db.getUserInfo();
        info.mobileVerified = "1";
        info.userType = "vip";
        info.vipDate = "2099-12-31";
        db.onUserLogin(info);
    }

    /** Taps the note's share button and an item of the sheet it shows. */
    private static void share(WizDocumentActivity note, int item) {
        note.findViewById(R.id.view_note_action_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
    }

    /**
     * Export and share: "Image" writes the page's drawing as a JPEG in the picture folder and the share
     * sheet's intent carries it; "PDF" goes to the PDF printer, which has no backend here, and nothing
     * is shared.
     */
    @Test
    @org.robolectric.annotation.Config(shadows = MediaScanner.class)
    public void exportANoteAsImageOrPdfAndShareIt() throws Exception {
        MediaScanner.scanned.clear();
        WizDocumentActivity note = openFromHome("Getting started");
        paidAndVerified(note.getDb());
        // the browser engine has laid the page out at 360 x 1200 (Robolectric's WebView has no engine
        // to report the content's size when measured)
        note.getWebView().setMinimumWidth(360);
        note.getWebView().setMinimumHeight(1200);
        // that layout is done before the user taps, so it can't run while the export measures
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        share(note, R.string.image);
        Intent[] chooser = new Intent[1];
        AppHost.waitFor(30, () -> (chooser[0] = Shadows.shadowOf(note).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        File image = new File(MediaScanner.scanned.get(0));
        assertEquals(new File(cn.lormeza.sdk.api.WizStorageManager.getExternalPictureDir(), "Gettingstarted.jpg"), image);
        assertEquals(android.content.ContentUris.withAppendedId(android.provider.MediaStore.Files.getContentUri("external"), 1),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        android.graphics.Bitmap drawn = android.graphics.BitmapFactory.decodeFile(image.getPath());
        assertEquals(360, drawn.getWidth());
        assertEquals(1200, drawn.getHeight());

        share(note, R.string.pdf);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(null, Shadows.shadowOf(note).getNextStartedActivity());
        assertEquals(1, MediaScanner.scanned.size());
    }
}
