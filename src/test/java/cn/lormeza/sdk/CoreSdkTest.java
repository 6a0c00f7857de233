/*
 * Checks core SDK rules under Robolectric without a server. A note zipped with a password and a
 * certificate opens only with that password, and still opens after the certificate's password is
 * changed. Folder paths split into name, parent and root, settings are read back under the key
 * they were written under, and SQL time strings round-trip.
 */
package cn.lormeza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.lormeza.sdk.api.WizObject.WizCert;
import cn.lormeza.sdk.api.WizObject.WizLocation;
import cn.lormeza.sdk.api.WizSDK;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.TimeUtil;
import cn.lormeza.sdk.util.WizMisc;
import cn.lormeza.sdk.util.ZiwUtil;

/** Rules of the core SDK that the jobs rest on: encryption, folders, settings and server times. */
@RunWith(RobolectricTestRunner.class)
public class CoreSdkTest {
    /**
     * A new temporary folder for each test holds the source files, the zipped note and each
     * extraction target.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void encryptedNoteOpensOnlyWithTheCertificatePassword() throws Exception {
        WizCert cert = WizCert.generateCert("secret", "the usual");
        File dir = tmp.newFolder("note");
        File html = new File(dir, "index.html");
        FileUtils.writeStringToFile(html, "<p>hello</p>", StandardCharsets.UTF_8);
        File ziw = new File(tmp.getRoot(), "note.ziw");
        // Passing a password and a certificate makes the archive encrypted, which the next line
        // checks without letting a format error escape.
        ZiwUtil.zipZiwFile(Collections.singletonList(html.getAbsolutePath()), ziw, dir.getAbsolutePath(), "secret", cert);
        assertTrue(ZiwUtil.isEncryptedZiwWithoutException(ziw));

        try {
            // A wrong password must throw the invalid-password exception; reaching fail means the
            // note opened anyway.
            ZiwUtil.unzipZiwFile(ziw, tmp.newFolder("wrong"), "", "guess", cert);
            fail("a wrong password opened the note");
        } catch (WizMisc.WizInvalidPasswordException expected) {
        }
        File out = tmp.newFolder("right");
        ZiwUtil.unzipZiwFile(ziw, out, "", "secret", cert);
        assertEquals("<p>hello</p>", FileUtils.readFileToString(new File(out, "index.html"), StandardCharsets.UTF_8));

        // The certificate is rebuilt from its JSON form before the password change. The note
        // zipped earlier must then open with the new password and the changed certificate.
        WizCert changed = WizCert.modifyCertPassword(WizCert.json2Cert(cert.toJsonString()), "secret", "new", "hint");
        assertFalse(changed.checkPassword("secret"));
        assertTrue(changed.checkPassword("new"));
        // The check here is only that no exception is thrown.
        ZiwUtil.unzipZiwFile(ziw, tmp.newFolder("again"), "", "new", changed);
    }

    @Test
    public void folderPathGivesNameParentAndRoot() {
        WizLocation sub = new WizLocation("/Work/Plans/");
        assertEquals("Plans", sub.getName());
        assertEquals("/Work/", sub.getParent());
        assertEquals("/Work/", sub.getRootLocation());
        assertFalse(sub.isRoot());
        assertTrue(new WizLocation("/Work/").isRoot());
    }

    @Test
    public void settingsAreReadUnderTheKeyTheyWereWrittenUnder() {
        Context context = RuntimeEnvironment.getApplication();
        WizSDK.init(context, "");
        // The sort type is stored as the enum's ordinal and read back as the enum, so reordering
        // the constants changes what stored values mean.
        WizSystemSettings.setDocumentsSortType(context, WizSystemSettings.DocumentsSortType.TITLE.ordinal());
        assertEquals(WizSystemSettings.DocumentsSortType.TITLE, WizSystemSettings.getDocumentsSortType(context));

        assertEquals("fallback", WizSystemSettings.getServerAddress(context, "me@example.com", "fallback"));
        WizSystemSettings.setServerAddressWithCheck(context, "me@example.com", "http://127.0.0.1:8123");
        assertEquals("http://127.0.0.1:8123", WizSystemSettings.getServerAddress(context, "me@example.com", null));
        // Storing an empty address clears the entry, so the null default comes back rather than an
        // empty string.
        WizSystemSettings.setServerAddressWithCheck(context, "me@example.com", "");
        assertEquals(null, WizSystemSettings.getServerAddress(context, "me@example.com", null));
    }

    @Test
    public void serverTimesRoundTripThroughTheSqlFormat() {
        Date date = TimeUtil.getDateFromSqlDateTimeString("2024-02-29 23:59:58");
        assertEquals("2024-02-29 23:59:58", TimeUtil.getSQLDateTimeString(date));
        // An unparsable string gives a date at epoch zero instead of null or an exception.
        assertEquals(0, TimeUtil.getDateFromSqlDateTimeString("not a date").getTime());
    }
}
