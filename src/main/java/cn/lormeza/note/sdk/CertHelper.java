/*
 * Gets the certificate and its password that encrypted notes need, asking the user through dialogs
 * while the calling thread blocks. prepareCertPassword first ensures a full certificate: it uses
 * the locally stored one, fetches one from the server, or sends the user to set one up and waits
 * for the setup broadcast. It then gets the password from a fingerprint-unlocked stored copy or a
 * typed dialog. Every wait is on the shared lock and ends through lockNotify, called by the setup
 * receiver, a successful password step or finish(). The isFinish flag lets a waiting thread tell
 * cancellation apart from success.
 */
package cn.lormeza.note.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import androidx.core.app.ActivityCompat;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.lormeza.note.R;
import cn.lormeza.note.SetupCertActivity;
import cn.lormeza.note.VerifyCertActivity;
import cn.lormeza.note.WebViewActivity;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.note.ui.WizDialogHelper.OnClickListener;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizObject.WizCert;
import cn.lormeza.sdk.api.WizObject.WizCert.NotFullCertException;
import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.api.WizSDK;
import cn.lormeza.sdk.api.WizStorageManager;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.exception.PrepareException;
import cn.lormeza.sdk.exception.ReturnCodeException;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.WizMisc;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Callers must run prepareCertPassword on a worker thread: dialogs are posted with runOnUiThread,
 * and the caller blocks in lockWait until a UI callback wakes it, so blocking the UI thread would
 * stop those callbacks from ever running.
 */
public class CertHelper {
    /**
     * Action string shared by sendCertSetUpResultMessage and setupFilter, so a broadcast from the
     * setup flow reaches setupReceiver.
     */
    private static final String SET_UP_CERT_RESULT_ACTION = "wiz.cert.setup.result";
    /**
     * Monitor for the single-waiter handshake: lockWait blocks on it and lockNotify wakes the
     * thread.
     */
    private final Object        lock                    = new Object();
    /**
     * Set only by finish(); after each wait the caller checks it to throw FinishException instead
     * of going on.
     */
    private boolean             isFinish                = false;
    /**
     * Passed to the fingerprint request so finish() can stop a pending scan.
     */
    private final CancellationSignal fingerCancel       = new CancellationSignal();
    /**
     * Registered in setupCert while the user sets up a certificate; on the result broadcast it
     * wakes the waiting thread and unregisters itself, so it handles one broadcast per
     * registration.
     */
    private BroadcastReceiver   setupReceiver           = new BroadcastReceiver() {
                                                            @Override
                                                            public void onReceive(Context context, Intent intent) {
                                                                lockNotify();
                                                                activity.unregisterReceiver(setupReceiver);
                                                            }
                                                        };
    private IntentFilter        setupFilter             = new IntentFilter(SET_UP_CERT_RESULT_ACTION);
    private WizDatabase         personalDb;
    private WizDatabase         docDb;
    /**
     * Set once the password dialog is shown, so a late fingerprint success is ignored after the
     * user switched to typing.
     */
    private boolean             isInputPassword         = false;
    private Activity            activity;
    private String              userId;
    private String              bizGuid;
    private WizDocument         doc;
    private CertListener        mListener;

    public interface CertListener {
        void onCertFinish();
    }

    /**
     * docDb is the knowledge base that holds the document, and personalDb (null kbId) is the
     * account's own database where certificates are stored. An empty bizGuid from docDb selects
     * the personal-certificate paths below.
     */
    public CertHelper(Activity activity, WizDocument document, String kbId, CertListener mListener) {
        super();
        this.activity = activity;
        this.doc = document;
        this.userId = WizAccountSettings.getUserId(activity);
        this.docDb = WizDatabase.getDb(activity, userId, kbId);
        this.personalDb = WizDatabase.getDb(activity, userId, null);
        this.bizGuid = docDb.getBizGuid();
        this.mListener = mListener;
    }

    /**
     * Shows the fingerprint dialog and starts a scan. Retry falls back to the typed password with
     * savePasswordLocally true, so the typed value is also stored for later fingerprint use.
     * Cancel and Back call finish().
     */
    private void beginFingerPrint() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OnClickListener retryListener = new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showInputDialog(true);
                    }
                };
                OnClickListener cancelListener = new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                };
                final Dialog dialog = WizDialogHelper.showFingerDialog(activity, cancelListener, retryListener);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int code, KeyEvent keyEvent) {
                        if (code == KeyEvent.KEYCODE_BACK) {
                            finish();
                            return true;
                        }
                        return false;
                    }
                });
                FingerprintManager fingerprint =
                        (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
                // The scan starts only when the permission is granted. Otherwise the dialog stays
                // up with no scan, and only Retry, Cancel or Back go on.
                if (ActivityCompat.checkSelfPermission(activity,
                        Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                    fingerprint.authenticate(null, fingerCancel, 0, new FingerprintManager.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errMsgId, CharSequence errString) {
                            super.onAuthenticationError(errMsgId, errString);
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            super.onAuthenticationFailed();
                        }

                        @Override
                        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                            super.onAuthenticationHelp(helpMsgId, helpString);
                        }

                        @Override
                        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                            if (isInputPassword) {
                                return;
                            }
                            String password =
                                    WizSystemSettings.getCertPassword(activity, userId, personalDb.getUserInfo().userGuid,
                                            bizGuid);
                            WizAccountSettings.setCertPassword(password, bizGuid);
                            dialog.cancel();
                            lockNotify();
                            super.onAuthenticationSucceeded(result);
                        }
                    }, null);
                }
            }
        });
    }

    /**
     * Personal certificates (empty bizGuid) need a VIP account. Otherwise an upgrade dialog is
     * shown and PrepareException(CERT_ERROR) aborts; group certificates skip this check.
     */
    private void checkPermission() throws Exception {
        if (TextUtils.isEmpty(bizGuid)) {
            if (!personalDb.isVip()) {
                WizDialogHelper.showVipDialog(activity, activity.getString(R.string.dialog_active_feature,
                        activity.getString(R.string.store_encrypt_doc)));
                throw new PrepareException(PrepareException.ErrorType.CERT_ERROR);
            }
        }
    }

    /**
     * Checks a password by encrypting a fixed text in a temporary file with the certificate and
     * then decrypting it again. The decrypt result decides. Any exception gives false, and the
     * temporary file is deleted in every case.
     */
    public static boolean isCorrect(WizCert cert, String password) {
        File f = null;
        boolean result = false;
        try {
            f = WizStorageManager.getTempCertFileForValid(WizSDK.getApplicationContext());
            String data = "check cert data";
            FileUtils.writeStringToFile(f, data);
            result = WizMisc.encryptFileForCheckPassword(f, password, cert);
            result = WizMisc.decryptFileForCheckPassword(f, password, cert);

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            FileUtil.deleteFileOrDirectoryQuietly(f);
        }
    }

    private void lockNotify() {
        synchronized (lock) {
            lock.notify();
        }
    }

    private void lockWait() throws InterruptedException {
        synchronized (lock) {
            lock.wait();
        }
    }

    /**
     * Returns at once when personalDb already holds a full certificate for bizGuid. Otherwise it
     * asks the server for the user's personal or group certificate and caches a full one. If none
     * can be had, setupCert runs, which calls this method again after setup.
     */
    private void prepareCert() throws Exception {
        WizCert cert = personalDb.getCert(bizGuid);
        if (WizMisc.isFullCert(cert)) {
            return;
        }
        WizASXmlRpcServer server = WizASXmlRpcServer.getInstance();
        try {
            if (docDb.isPersonalKb()) {
                cert = server.getUserCert();
            } else {
                cert = server.getUserBizCert(bizGuid);
            }
            if (WizMisc.isFullCert(cert)) {
                personalDb.saveCert(cert, bizGuid);
                return;
            }
        } catch (ReturnCodeException exception) {
            // 2004: no cert has been set up on the server yet
            if (2004 != exception.getCode()) {
                throw exception;
            }
        } catch (NotFullCertException e) {
            Logger.printExceptionToFile(e);
        }
        setupCert(server);
    }

    /**
     * Uses the fingerprint only for personal certificates on API 23 or later with the fingerprint
     * option on. showFinger is found by reflection and run by PermissionUtil after its permission
     * check. Both paths end by blocking until a password is stored or finish() runs.
     */
    private void preparePassword() throws Exception {
        if (WizSystemSettings.isInputCertByFingerOn(activity, userId) && TextUtils.isEmpty(bizGuid)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionUtil.executeWithCheckFinger(activity, this, CertHelper.class.getDeclaredMethod("showFinger"));
        } else {
            showInputDialog(false);
        }
        this.lockWait();
    }

    public void prepareCertPassword(boolean reuse) throws Exception {
        prepareCertPassword(reuse, false);
    }

    /**
     * A password already in the account settings skips all prompts unless
     * forceNewPasswordForInvalidCert is set. Example: empty password and force false →
     * prepareCert, then preparePassword. A stored password with force true also prompts again. The
     * reuse argument is not read.
     */
    void prepareCertPassword(boolean reuse, boolean forceNewPasswordForInvalidCert) throws Exception {
        String password = WizAccountSettings.getCertPassword(bizGuid);
        if (TextUtils.isEmpty(password) || forceNewPasswordForInvalidCert) {
            prepareCert();
            preparePassword();
        }
        // Reached after a wait ended by finish(), which may have happened on either the
        // certificate or the password step.
        if (isFinish) {
            throw new FinishException();
        }
    }

    /**
     * setPackage limits delivery to this app's own receivers, such as setupReceiver.
     */
    public static void sendCertSetUpResultMessage(Context context) {
        Intent intent = new Intent();
        intent.setAction(SET_UP_CERT_RESULT_ACTION);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Registers the receiver before any dialog is shown, so a setup result cannot arrive unseen.
     * For a personal certificate, OK opens SetupCertActivity, and the thread resumes on the result
     * broadcast. For a group, the server's group certificate goes to VerifyCertActivity, but both
     * group buttons also call finish(), so that path always ends in FinishException.
     */
    private void setupCert(final WizASXmlRpcServer server) throws Exception {
        activity.registerReceiver(setupReceiver, setupFilter);
        if (TextUtils.isEmpty(bizGuid)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OnClickListener listener = new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            SetupCertActivity.startForPersonalCert(activity);
                        }
                    };
                    OnClickListener cancelListener = new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            finish();
                        }
                    };
                    AlertDialog dialog = WizDialogHelper.showTwoOkCancelWizDialog(activity,
                            R.string.cert_not_init_setting, cancelListener, listener);
                    // Back or a touch outside cancels the dialog, and that releases the waiting
                    // thread as Cancel does.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            finish();
                        }
                    });
                }
            });
        } else {
            final WizCert cert = server.getBizCert(docDb.getBizGuid());
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OnClickListener helpListener = new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            WebViewActivity.start(activity, R.string.app_name,
                                    "http://www.notes.example/how-to-use-encrypted-group", false);
                            finish();
                        }
                    };
                    OnClickListener okListener = new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            VerifyCertActivity.start(activity, cert, docDb.getBizGuid());
                            finish();
                        }
                    };
                    AlertDialog dialog = WizDialogHelper.showTwoBtnDialog(activity, R.string.tip_dialog_encrypt_biz_title,
                            R.string.tip_dialog_encrypt_biz, R.string.wiz_about_help, helpListener, R.string.ok,
                            okListener);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialogInterface, int code, KeyEvent keyEvent) {
                            if (code == KeyEvent.KEYCODE_BACK) {
                                finish();
                                return true;
                            }
                            return false;
                        }
                    });
                }
            });
        }
        // Once woken, unless finished, prepareCert runs again to pick up the newly set-up certificate.
        this.lockWait();
        if (isFinish) {
            throw new FinishException();
        }
        prepareCert();
    }

    /**
     * Private and seemingly unused, but preparePassword reaches it by reflection through
     * getDeclaredMethod("showFinger"), so renaming it breaks the fingerprint path.
     */
    private void showFinger() {
        this.beginFingerPrint();
    }

    /**
     * savePasswordLocally is true only when coming from the fingerprint dialog. The dialog reads
     * the stored certificate for its hint text, so it expects prepareCert to have saved one.
     */
    private void showInputDialog(final boolean savePasswordLocally) {
        isInputPassword = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final WizCert cert = personalDb.getCert(bizGuid);
                LayoutInflater inflater = LayoutInflater.from(activity);
                View dialogView = inflater.inflate(R.layout.dialog_query_cert_password, null);
                final EditText aesKeyText = (EditText) dialogView.findViewById(R.id.wizAesGetKeyDialogQueryKey);
                final TextView hintView = (TextView) dialogView.findViewById(R.id.wizAesGetKeyDialogHint);
                hintView.setText(activity.getString(R.string.wiz_aes_hint, cert.hint));
                OnClickListener positiveListener = new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String password = aesKeyText.getText().toString();
                        // OK stores whatever was typed without checking it, even an empty string.
                        // Checking is left to callers, for example through isCorrect.
                        WizAccountSettings.setCertPassword(password, bizGuid);
                        if (savePasswordLocally) {
                            try {
                                WizSystemSettings.setInputCertByFinger(activity, userId,
                                        personalDb.getUserInfo().userGuid, password, true, "");
                            } catch (Exception e) {
                                Logger.printExceptionToFile(e);
                            }
                        }
                        lockNotify();
                    }
                };
                OnClickListener negativeListener = new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                };
                AlertDialog dialog =
                        new AlertDialog.Builder(activity, R.style.MyDialogTheme)
                                .setTitle(R.string.message_enter_password).setView(dialogView)
                                .setNegativeButton(R.string.cancel, negativeListener)
                                .setPositiveButton(R.string.ok, positiveListener).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int code, KeyEvent keyEvent) {
                        if (code == KeyEvent.KEYCODE_BACK) {
                            finish();
                            return true;
                        }
                        return false;
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Can run on the UI thread from any dialog's Cancel or Back. It sets the flag before waking
     * the waiter so the waiter sees it. The fingerprint scan is stopped, and unregistering
     * tolerates a receiver that is already gone. mListener is told on every call.
     */
    public void finish() {
        isFinish = true;
        fingerCancel.cancel();
        try {
            activity.unregisterReceiver(setupReceiver);
        } catch (IllegalArgumentException e) {
            // The receiver was not registered or has already unregistered itself.
        }
        lockNotify();
        mListener.onCertFinish();
    }

    public WizCert getCert() {
        return personalDb.getCert(bizGuid);
    }

    /**
     * Thrown when finish() ended a wait, so the caller stops instead of using a password that was
     * never set. Being an inner class, each instance holds a CertHelper reference.
     */
    public class FinishException extends Exception {
        private static final long serialVersionUID = -506250342123953661L;
    }
}
