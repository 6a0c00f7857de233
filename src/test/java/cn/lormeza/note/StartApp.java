package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.lormeza.sdk.api.WizStatusCenter;
import cn.lormeza.sdk.db.WizDatabase;
import noteserver.NoteServer;

/**
 * The README's start command: starts the note server stand-in and the app under Robolectric as a
 * launcher tap would (the manifest's Application, then the launcher intent), prints each screen's
 * class and visible texts, and writes a screenshot of the last one to target/screen.png. Given
 * -Dstart.user and -Dstart.password it signs in through the login screen's own fields and button,
 * pointed at the stand-in server (creating the account there first when it does not exist), and
 * waits for the first sync of the home screen. Not a test: run only on request.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        String user = System.getProperty("start.user", "");
        String password = System.getProperty("start.password", "");
        String data = System.getProperty("start.data", "");
        NoteServer server = NoteServer.start(Integer.getInteger("start.port", 0), data.isEmpty() ? null : new File(data));
        System.out.println("Note server stand-in: " + server.getBaseUrl());
        AppHost.useServer(server.getBaseUrl());
        AppHost.mountStorage(RuntimeEnvironment.getApplication());
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            Intent loginIntent = Shadows.shadowOf(main).getNextStartedActivity();
            WizLoginActivity login = Robolectric.buildActivity(WizLoginActivity.class, loginIntent).setup().get();
            show(login);
            if (user.isEmpty()) {
                return;
            }
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            if (!AppHost.signIn(login, server.getBaseUrl(), user, password) && login.getString(R.string.user_not_exist)
                    .equals(String.valueOf(ShadowToast.getTextOfLatestToast()))) {
                login.findViewById(R.id.registerTab).performClick();
                AppHost.signIn(login, server.getBaseUrl(), user, password);
            }
            if (!login.isFinishing()) {
                System.out.println("Message: " + ShadowToast.getTextOfLatestToast());
                show(login);
                return;
            }
            Shadows.shadowOf(main).receiveResult(loginIntent, Shadows.shadowOf(login).getResultCode(), null);
            Intent homeIntent = Shadows.shadowOf(main).getNextStartedActivity();
            Activity home = Robolectric.buildActivity(AccountHomeActivity.class, homeIntent).setup().get();
            try {
                AppHost.waitFor(30, () -> WizDatabase.getDb(home, user, null).getModifiedDocuments().isEmpty());
            } catch (AssertionError ignored) {
                // shows whatever is there after the wait
            }
            show(home);
            WizStatusCenter.stopAll(user);
        } finally {
            server.stop();
        }
    }

    private static void show(Activity activity) throws Exception {
        ShadowLooper.idleMainLooper();
        System.out.println("Screen: " + activity.getClass().getName());
        System.out.println("Texts: " + AppHost.visibleText(activity));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + AppHost.visibleText(dialog.getWindow().getDecorView()));
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        if (dialog != null && dialog.isShowing()) {
            // dimmed behind, centred in front, as a dialog window shows
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(0x99000000);
            View window = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
