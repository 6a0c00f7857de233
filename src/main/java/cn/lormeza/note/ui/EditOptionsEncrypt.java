/*
 * Toggles privacy encryption of the open note from an icon in a popup that the caller owns. A
 * click asks for the certificate password for getBizGuid(). On success a background task encrypts
 * or decrypts the note's ziw file, marks the document changed, saves the new flag and shows a
 * toast with the result. The UI thread then redraws the icon from the document's encrypted flag.
 * Nothing happens when the whole knowledge base is encrypted.
 */
package cn.lormeza.note.ui;

import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import cn.lormeza.note.R;
import cn.lormeza.note.sdk.EditViewInterface;
import cn.lormeza.note.sdk.InputCertPassword;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.util.CertHelper;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.ZiwUtil;

import java.io.File;

public class EditOptionsEncrypt extends EditBase {
    private PopupWindow popupMenu;

    public EditOptionsEncrypt(EditViewInterface i, PopupWindow popup) {
        super(i);
        popupMenu = popup;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu) {
        initOptions();
    }

    /**
     * The icon follows getDocument().encrypted, so after a failed toggle it stays as it was.
     */
    private void initOptions() {
        ImageView view = popupMenu.getContentView().findViewById(R.id.view_note_action_encrypt);
        int icon = getDocument().encrypted ? R.drawable.ic_enc_yes : R.drawable.ic_enc_no;
        view.setImageResource(icon);
    }

    @Override
    public void onViewClick(View v) {
        int i = v.getId();
        if (i == R.id.view_note_action_encrypt) {
            // 隐私保护
            if (getDb().getKb().isEncrypt()) {
                return;
            }
            InputCertPassword.inputPassword(getActivity(), true, getDb().getBizGuid(), new CertHelper.CertListener() {

                @Override
                public void onResult(CertHelper.CertResult result) {
                    if (result == CertHelper.CertResult.SUCCESS) {
                        switchEncryption();
                    }
                }
            });
        }
    }

    /**
     * The direction is chosen by isEncrypted for the current user, not by the encrypted field.
     * onEnd ignores the Boolean result and only redraws the icon.
     */
    private void switchEncryption() {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, Boolean>() {

            @Override
            public Boolean work(WizAsyncAction.WizAsyncActionThread<Object, Boolean> actionThread, Object object) {

                if (getDocument().isEncrypted(getActivity(), getUserId_2())) {
                    return doDecryptDocument();
                } else {
                    return doEncryptDocument();
                }
            }

            @Override
            public void onEnd(Object input, Boolean result) {
                if (isDestroyed())
                    return;
                initOptions();
            }
        });
    }

    /**
     * Any exception from the certificate lookup, the decryption or the save is logged and reported
     * as failure. The flag is cleared only after decryptFile returns, so a throwing decryption
     * leaves it true. The toasts use the thread-posting variant because this runs in the async
     * worker.
     */
    private boolean doDecryptDocument() {
        try {
            File input = getZiwFile();
            WizObject.WizCert wizCert = CertHelper.getInstance().getCert(getDb().getBizGuid());
            ZiwUtil.decryptFile(input,
                    CertHelper.getInstance().getCertPassword(getDb().getBizGuid()), wizCert);
            getActivity().calcDocumentStateAndUpdate(1);

            getDocument().encrypted = false;
            getDb().saveLocalDocument(getDocument(), true);

            ToastUtil.showShortToastInThread(getActivity(), R.string.do_not_encrypt_success);
            return true;
        } catch (Exception e) {
            Logger.printExceptionToFile(e);
            ToastUtil.showShortToastInThread(getActivity(), R.string.do_not_encrypt_fail);
            return false;
        }
    }

    /**
     * Works like doDecryptDocument in reverse: the flag becomes true and the document is saved
     * only after encryptFile returns without throwing.
     */
    private boolean doEncryptDocument() {
        try {
            File input = getZiwFile();
            WizObject.WizCert wizCert = CertHelper.getInstance().getCert(getDb().getBizGuid());
            ZiwUtil.encryptFile(input, CertHelper.getInstance().getCertPassword(getDb().getBizGuid()), wizCert);
            getActivity().calcDocumentStateAndUpdate(1);

            getDocument().encrypted = true;
            getDb().saveLocalDocument(getDocument(), true);
            ToastUtil.showShortToastInThread(getActivity(), R.string.encrypt_doc_success);
            return true;
        } catch (Exception e) {
            Logger.printExceptionToFile(e);
            ToastUtil.showShortToastInThread(getActivity(), R.string.encrypt_doc_failed);
            return false;
        }
    }

}
