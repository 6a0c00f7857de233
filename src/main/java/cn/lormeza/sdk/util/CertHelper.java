/*
 * Manages per-knowledge-base certificates for the current account. It fetches them from the
 * account XML-RPC server, saves them in the user's database, uploads them, and keeps passwords
 * that passed the check in memory. An empty kbGuid selects the personal certificate on server
 * calls and is replaced by DEFAULT_BIZ_GUID as the key of the password map. One process-wide
 * instance is reached through getInstance, and the database is looked up again on every call from
 * the stored user id.
 */
package cn.lormeza.sdk.util;

import android.content.Context;
import android.text.TextUtils;

import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizSDK;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;

import java.util.HashMap;
import java.util.Map;

public class CertHelper {
    public static final String DEFAULT_BIZ_GUID = "0c1c5a96-aad9-46b4-a0c7-7c2bbe2930c2";

    private static CertHelper certHelper;
    /**
     * Held only in memory and keyed by kbGuid, or by DEFAULT_BIZ_GUID when kbGuid is empty.
     * Entries are written by verifiedPassword or setCertPassword and dropped by removeCertPassword
     * or clearCertPassword.
     */
    private Map<String, String> mCertPassword = new HashMap<>();

    /**
     * Creates the instance lazily on the first call while holding the class lock, so concurrent
     * first callers all receive the same object.
     */
    public static CertHelper getInstance() {
        synchronized (CertHelper.class) {
            if (certHelper == null) {
                synchronized (CertHelper.class) {
                    if (certHelper == null) {
                        certHelper = new CertHelper();
                    }
                }
            }
            return certHelper;
        }
    }


    private CertHelper() {
    }

    public String getUserId() {
        return WizAccountSettings.getUserId(getContext());
    }

    public Context getContext() {
        return WizSDK.getApplicationContext();
    }

    /**
     * A null or empty password fails without calling checkPassword. Success caches the password
     * for kbGuid and failure removes any cached one, so a wrong retry also drops a password that
     * had passed earlier.
     */
    public boolean verifiedPassword(WizObject.WizCert cert, String password, String kbGuid) {
        boolean result = !TextUtils.isEmpty(password) && cert.checkPassword(password);
        if (result) {
            setCertPassword(password, kbGuid);
        } else {
            removeCertPassword(kbGuid);
        }
        return result;
    }

    public WizObject.WizCert getBizCertFromServer(String bizGuid) throws Exception {
        return getAccountServer().getBizCert(bizGuid);
    }

    /**
     * An empty kbGuid fetches the personal certificate, and any other value fetches the one for
     * that knowledge base. The result is saved locally under the same kbGuid before it is
     * returned, so if the server call throws, nothing is saved.
     */
    public WizObject.WizCert getUserCertFromServer(String kbGuid) throws Exception {
        WizObject.WizCert cert;
        if (TextUtils.isEmpty(kbGuid)) {
            cert = getPersonalUserCertFromServer();
        } else {
            cert = getBizUserCertFromServer(kbGuid);
        }
        saveCert(cert, kbGuid);
        return cert;
    }

    public void uploadCert(WizObject.WizCert cert, String kbGuid) throws Exception {
        if (TextUtils.isEmpty(kbGuid)) {
            uploadUserCert(cert);
        } else {
            uploadUserBizCert(cert, kbGuid);
        }
    }

    public void saveCert(WizObject.WizCert cert, String kbGuid) {
        getDb().saveCert(cert, kbGuid);
    }

    public WizObject.WizCert getCert(String kbGuid) {
        return getDb().getCert(kbGuid);
    }

    /**
     * Only NotFullCertException is logged and turned into false; other server errors reach the
     * caller. On success the certificate has also been saved locally as a side effect of
     * getUserCertFromServer.
     */
    public boolean isCertInitialed(String kbGuid) throws Exception {
        try {
            getUserCertFromServer(kbGuid);
            return true;
        } catch (WizObject.WizCert.NotFullCertException e) {
            Logger.printExceptionToFile(e);
        }
        return false;
    }

    /**
     * Skips the network when the locally saved certificate is already full; otherwise it downloads
     * the certificate and saves it through getUserCertFromServer.
     */
    public void downloadCertIfNeeded(String kbGuid) throws Exception {
        WizObject.WizCert cert = getCert(kbGuid);
        if (cert.isFullCert()) {
            return;
        }
        getUserCertFromServer(kbGuid);
    }


    private WizASXmlRpcServer getAccountServer() throws Exception {
        return WizASXmlRpcServer.getInstance();
    }

    private WizObject.WizCert getPersonalUserCertFromServer() throws Exception {
        return getAccountServer().getUserCert();
    }

    private WizObject.WizCert getBizUserCertFromServer(String kbGuid) throws Exception {
        return getAccountServer().getUserBizCert(kbGuid);
    }

    /**
     * Resolved on every call from the application context and the current user id, so a change of
     * account changes which database is read and written.
     */
    public WizDatabase getDb() {
        return WizDatabase.getDb(getContext(), getUserId(), null);
    }

    private void uploadUserCert(WizObject.WizCert cert) throws Exception {
        getAccountServer().uploadCert(cert);
    }

    private void uploadUserBizCert(WizObject.WizCert cert, String kbGuid) throws Exception {
        getAccountServer().uploadUserBizCert(cert, kbGuid);
    }

    /**
     * Empty kbGuid is mapped to DEFAULT_BIZ_GUID here, in setCertPassword and in
     * removeCertPassword alike, so the personal password is stored and read under one key; returns
     * null when nothing is cached.
     */
    public String getCertPassword(String kbGuid) {
        if (TextUtils.isEmpty(kbGuid)) {
            kbGuid = DEFAULT_BIZ_GUID;
        }
        return mCertPassword.get(kbGuid);
    }

    public void setCertPassword(String password, String kbGuid) {
        if (TextUtils.isEmpty(kbGuid)) {
            kbGuid = DEFAULT_BIZ_GUID;
        }
        mCertPassword.put(kbGuid, password);
    }

    public void removeCertPassword(String kbGuid) {
        if (TextUtils.isEmpty(kbGuid)) {
            kbGuid = DEFAULT_BIZ_GUID;
        }
        mCertPassword.remove(kbGuid);
    }

    public void clearCertPassword() {
        mCertPassword.clear();
    }

    public enum CertResult {
        EMPTY_CERT,
        ERROR_PASSWORD,
        CANCEL,
        SUCCESS,
    }

    public interface CertListener {
        void onResult(CertResult result);
    }
}
