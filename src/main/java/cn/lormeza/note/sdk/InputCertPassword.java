/*
 * Obtains and checks the certificate password for the personal certificate or a business one
 * (named by bizGuid), and reports SUCCESS or CANCEL to a CertHelper.CertListener. Both entry
 * points first make sure the certificate is downloaded and try the cached password. inputPassword
 * does the loading in an async action and prompts in onEnd. inputPasswordInThread runs on the
 * caller's thread and blocks on the shared lock until the UI-thread prompt answers. The prompt is
 * a fingerprint dialog or a text password dialog, and a wrong password makes the certificate be
 * fetched from the server again, followed by a new inputPassword round.
 */
package cn.lormeza.note.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.lormeza.note.R;
import cn.lormeza.note.WizSetupCertActivity;
import cn.lormeza.note.WizVerifyBizCertActivity;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.CertHelper;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;

public class InputCertPassword {

    /**
     * One static monitor shared by every call to inputPasswordInThread. A notify wakes every
     * waiting caller, and each one waits until its own result is set.
     */
    private static final Object lock = new Object();
    /**
     * Callers must check their own result in a loop around this, because notifyAll wakes every
     * waiter, including those whose result is not yet set, and wait may also return spuriously;
     * re-entering the monitor works because Java monitors are reentrant.
     */
    private static void lockWait() throws InterruptedException {
        synchronized (lock) {
            lock.wait();
        }
    }

    /**
     * notifyAll rather than notify, since several blocked callers may share this lock and only one
     * of them owns the result just written.
     */
    private static void lockNotify() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Blocking variant: it posts the prompt to the UI thread and then waits for it, so it must be
     * called off the UI thread, and the listener is invoked on the calling thread.
     */
    public static void inputPasswordInThread(Activity activity, boolean fromCache, String bizGuid, CertHelper.CertListener listener) {
        try {
            downloadCertIfNeeded(bizGuid);
            WizObject.WizCert cert = getCert(bizGuid);
            // verifiedPassword runs even when fromCache is false, but the cached password only
            // counts when fromCache is true and it verifies; otherwise the user is always
            // prompted.
            if (verifiedPassword(cert, getCertPassword(bizGuid), bizGuid) && fromCache) {
                listener.onResult(CertHelper.CertResult.SUCCESS);
                return;
            }

            // A two-element array lets the UI-thread listener hand its result and a done flag
            // back. It is read only after the done flag is set.
            final boolean[] passwordResult = {false, false};
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    inputPasswordCore(cert, fromCache, bizGuid, activity, new CertHelper.CertListener() {
                        @Override
                        public void onResult(CertHelper.CertResult certResult) {
                            synchronized (lock) {
                                // Only the first result is kept, so a later callback for the same
                                // prompt cannot overwrite it; writing both slots under lock makes
                                // them visible to the waiting thread.
                                if (!passwordResult[1]) {
                                    passwordResult[0] = certResult == CertHelper.CertResult.SUCCESS;
                                    passwordResult[1] = true;
                                }
                            }
                            lockNotify();
                        }
                    });
                }
            });
            // block the calling thread until the UI prompt reports a result
            synchronized (lock) {
                while (!passwordResult[1]) {
                    lockWait();
                }
            }

            // Any result other than SUCCESS from the prompt is reported as CANCEL.
            if (passwordResult[0]) {
                listener.onResult(CertHelper.CertResult.SUCCESS);
            } else {
                listener.onResult(CertHelper.CertResult.CANCEL);
            }
        } catch (Exception e) {
            // Download or lookup failures and an interrupted wait all end up here.
            processInputPasswordException(e, activity, bizGuid, listener);
        }
    }

    /**
     * Non-blocking variant: work downloads and looks up the certificate, then onEnd either reports
     * success from the cached password or opens a prompt.
     */
    public static void inputPassword(Activity activity, boolean fromCache,
                                     String bizGuid, CertHelper.CertListener listener) {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, WizObject.WizCert>() {
            @Override
            public WizObject.WizCert work(final WizAsyncAction.WizAsyncActionThread<Object, WizObject.WizCert> taskThread, Object param) throws Exception {
                downloadCertIfNeeded(bizGuid);
                return getCert(bizGuid);
            }

            @Override
            public void onEnd(Object param, WizObject.WizCert cert) {
                if (verifiedPassword(cert, getCertPassword(bizGuid), bizGuid) && fromCache) {
                    listener.onResult(CertHelper.CertResult.SUCCESS);
                    return;
                }
                inputPasswordCore(cert, fromCache, bizGuid, activity, listener);
            }

            @Override
            public void onException(Object param, Exception e) {
                processInputPasswordException(e, activity, bizGuid, listener);
            }
        });
    }

    private static void inputPasswordCore(final WizObject.WizCert cert, final boolean fromCache, final String bizGuid,
                                          final Activity activity, final CertHelper.CertListener listener){
        // Fingerprint unlock is used only for the personal certificate (empty bizGuid), on API 23
        // or later where FingerprintManager exists, when the user setting is on and fromCache is
        // true; every other case gets the text dialog.
        if (WizSystemSettings.isInputCertByFingerOn(getContext(), getUserId())
                && Build.VERSION.SDK_INT >= 23
                && fromCache && TextUtils.isEmpty(bizGuid)) {
            // beginFingerPrint is invoked by name after the fingerprint permission check
            PermissionUtil.executeWithCheckFinger(activity, InputCertPassword.class, InputCertPassword.class,
                    "beginFingerPrint", new Class[]{Activity.class, WizObject.WizCert.class,
                            CertHelper.CertListener.class, String.class}, activity, cert, listener, bizGuid);
        } else{
            showDialog(activity, cert, listener, bizGuid);
        }
    }

    private static void processInputPasswordException(Exception e, Activity activity,
                                                      String bizGuid, CertHelper.CertListener listener){
        // A NotFullCertException opens certificate setup for the personal case or business
        // verification otherwise, and on this path the listener is not called.
        if (e instanceof WizObject.WizCert.NotFullCertException) {
            if (TextUtils.isEmpty(bizGuid))
                WizSetupCertActivity.startSetupPersonalCert(activity);
            else
                WizVerifyBizCertActivity.start(activity, bizGuid);
        } else {
            Logger.printExceptionToFile(e);
            listener.onResult(CertHelper.CertResult.CANCEL);
        }
    }

    /**
     * Refetches the certificate from the server and then restarts inputPassword with the same
     * listener, so a wrong password leads to a fresh round instead of a final result. Example: a
     * typo shows the invalid password toast, the cert is refetched, and the user is prompted again
     * (or gets SUCCESS if the cached password now verifies); a failed fetch ends with CANCEL.
     */
    private static void updateCertAfterPasswordError(final Activity activity, final boolean fromCache, final CertHelper.CertListener listener,
                                                     final String bizGuid){
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, Object>() {
            @Override
            public Object work(final WizAsyncAction.WizAsyncActionThread<Object, Object> taskThread, Object param) throws Exception {
                getCertHelper().getUserCertFromServer(bizGuid);
                return null;
            }

            @Override
            public void onEnd(Object param, Object o) {
                super.onEnd(param, o);
                inputPassword(activity, fromCache, bizGuid, listener);
            }

            @Override
            public void onException(Object param, Exception e) {
                Logger.printExceptionToFile(e);
                listener.onResult(CertHelper.CertResult.CANCEL);
            }
        });
    }

    /**
     * Every helper below delegates to the CertHelper singleton, so they share its database,
     * context and user id.
     */
    private static CertHelper getCertHelper(){
        return CertHelper.getInstance();
    }

    private static void downloadCertIfNeeded(String bizGuid) throws Exception {
        getCertHelper().downloadCertIfNeeded(bizGuid);
    }

    private static String getCertPassword(String bizGuid){
        return getCertHelper().getCertPassword(bizGuid);
    }

    private static WizObject.WizCert getCert(String bizGuid){
        return getCertHelper().getCert(bizGuid);
    }

    private static WizDatabase getDb(){
        return getCertHelper().getDb();
    }

    private static Context getContext(){
        return getCertHelper().getContext();
    }

    private static String getUserId(){
        return getCertHelper().getUserId();
    }

    private static boolean verifiedPassword(WizObject.WizCert cert, String password, String bizGuid){
        return getCertHelper().verifiedPassword(cert, password, bizGuid);
    }

    private static void showDialog(final Activity activity, final WizObject.WizCert cert, final CertHelper.CertListener listener, final String bizGuid) {


        View view = activity.getLayoutInflater().inflate(R.layout.dialog_query_cert_password, null);
        final EditText keyEdit = view.findViewById(R.id.wizAesGetKeyDialogQueryKey);
        TextView keyHint = view.findViewById(R.id.wizAesGetKeyDialogHint);
        // cert.hint is formatted into the hint text, so cert must be non-null here.
        keyHint.setText(getContext().getString(R.string.wiz_aes_hint, cert.hint));

        WizDialogHelper.OnClickListener positiveListener = new WizDialogHelper.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String password = keyEdit.getText().toString();
                // The check happens in the click handler after the button is pressed; any retry
                // comes from updateCertAfterPasswordError, which always passes fromCache as true.
                if (verifiedPassword(cert, password, bizGuid)) {
                    listener.onResult(CertHelper.CertResult.SUCCESS);
                } else {
                    ToastUtil.showShortToast(getContext(), R.string.invalid_password);
                    updateCertAfterPasswordError(activity, true, listener, bizGuid);
                }
            }
        };

        WizDialogHelper.OnClickListener negativeListener = new WizDialogHelper.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                listener.onResult(CertHelper.CertResult.CANCEL);
            }
        };

        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.Theme_Wiz_Dialog)
                .setTitle(R.string.message_enter_password)
                .setView(view)
                .setNegativeButton(R.string.cancel, negativeListener)
                .setPositiveButton(R.string.ok, positiveListener)
                .create();
        // Touching outside does not dismiss, so each exit goes through a button or the back key,
        // and each of these reports to the listener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK)
                {
                    // Only the key-up reports CANCEL, so one back press gives one result;
                    // returning true for both down and up keeps the default back handling from
                    // also cancelling the dialog.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        dialog.dismiss();
                        listener.onResult(CertHelper.CertResult.CANCEL);
                    }
                    return true;
                }else
                    return false;
            }
        });
        dialog.show();
    }

    private static void beginFingerPrint(final Activity activity, final WizObject.WizCert cert,
                                         final CertHelper.CertListener listener, final String bizGuid) {
        // One signal shared by every exit, so the sensor stops listening whether the user switches
        // to the password, cancels or presses back.
        final CancellationSignal cancelSignal = new CancellationSignal();

        WizDialogHelper.OnClickListener positiveListener = new WizDialogHelper.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The sensor is stopped before the text dialog opens, so a later touch cannot also
                // report a result.
                cancelSignal.cancel();
                showDialog(activity, cert, listener, bizGuid);
            }
        };

        WizDialogHelper.OnClickListener negativeListener = new WizDialogHelper.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                cancelSignal.cancel();
                listener.onResult(CertHelper.CertResult.CANCEL);
            }
        };

        final Dialog dialog = WizDialogHelper.showFingerDialog(activity, negativeListener, positiveListener);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK)
                {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        cancelSignal.cancel();
                        dialog.dismiss();
                        listener.onResult(CertHelper.CertResult.CANCEL);
                    }
                    return true;
                }else
                    return false;
            }
        });
        FingerprintManager manager = (FingerprintManager) getContext().getApplicationContext().getSystemService(Context.FINGERPRINT_SERVICE);
        // No crypto object is passed; cancelSignal stops listening when the dialog is left. The
        // flags are 0, and a null handler delivers callbacks on the main looper.
        manager.authenticate(null, cancelSignal, 0, new FingerprintManager.AuthenticationCallback() {

            // Errors, help messages and failed attempts only call super, so the dialog stays open
            // until a success or a user action.
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                super.onAuthenticationError(errMsgId, errString);
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                super.onAuthenticationHelp(helpMsgId, helpString);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                // The password saved for fingerprint use is read from settings and checked against
                // the certificate just like a typed one.
                String pwd = WizSystemSettings.getCertPassword(getContext(), getUserId(), getDb().getUserInfo().userGuid, "");
                if (verifiedPassword(cert, pwd, bizGuid)) {
                    listener.onResult(CertHelper.CertResult.SUCCESS);
                    // The listener hears SUCCESS before the dialog is closed.
                    dialog.cancel();
                } else {
                    // When the stored password no longer verifies, the fingerprint setting is
                    // written as false, with any failure only logged, before the certificate is
                    // refetched.
                    try {
                        WizSystemSettings.setInputCertByFinger(getContext(), getUserId(), getDb().getUserInfo().userGuid, "", false, bizGuid);
                    } catch (Exception e) {
                        Logger.printExceptionToFile(e);
                    }
                    dialog.cancel();
                    updateCertAfterPasswordError(activity, true, listener, bizGuid);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }
        }, null);
    }
}
