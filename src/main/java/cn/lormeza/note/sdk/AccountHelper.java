/*
 * Handles account sign-up and sign-in for one Activity. Inputs are checked with toast messages,
 * then the network work runs through WizAsyncAction and the outcome goes to an AccountListener. A
 * failed local check reports onResult(false) without calling onException. For sign-up, a server
 * error code of 366 opens a captcha dialog, and its OK button calls create again with the captcha
 * id and the typed text. For sign-in with a private server, the address gets an http scheme if it
 * has none, then OEM info is fetched. A stored licence that differs from the server's aborts the
 * login, and after success the server address, OEM info and licence are saved.
 */
package cn.lormeza.note.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;

import cn.lormeza.note.R;
import cn.lormeza.note.receiver.WizWidget;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizApiUrl;
import cn.lormeza.sdk.api.WizApiUrl2;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizSDK;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.exception.ReturnCodeException;
import cn.lormeza.sdk.settings.OEMPreferences;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.HttpURLConnectionUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.json.JSONObject;

import redstone.xmlrpc.XmlRpcFault;

public class AccountHelper {

    /**
     * A 5-character password is rejected, while a 6-character one passes.
     */
    private static final int mPasswordMinLength = 6;
    private Activity mActivity;

    public AccountHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * Checks run in a fixed order and the first failure shows its toast and returns false. The
     * user id is checked only for emptiness.
     */
    public boolean checkCreateArgs(String userId, String password, String confirmPassword) {
        if (TextUtils.isEmpty(userId)) {
            ToastUtil.showLongToast(mActivity, R.string.error_message_null_user_name);
            return false;
        }

        if (TextUtils.isEmpty(password)) {
            ToastUtil.showLongToast(mActivity, R.string.error_message_null_password);
            return false;
        }

        if (password.length() < mPasswordMinLength) {
            ToastUtil.showLongToast(mActivity, R.string.prompt_password_too_short);
            return false;
        }

        if (TextUtils.isEmpty(confirmPassword)) {
            ToastUtil.showLongToast(mActivity, R.string.error_message_null_confirm_password);
            return false;
        }

        if (!TextUtils.equals(password, confirmPassword)) {
            ToastUtil.showLongToast(mActivity, R.string.error_message_password_does_not_match);
            return false;
        }
        return true;
    }

    /**
     * The password is checked before the user id, so if both are empty only the password toast
     * appears.
     */
    public boolean checkLoginArgs(String userId, String password) {
        if (TextUtils.isEmpty(password)) {
            ToastUtil.showLongToast(mActivity, R.string.error_message_null_password);
            return false;
        }
        if (TextUtils.isEmpty(userId)) {
            ToastUtil.showLongToast(mActivity, R.string.error_message_null_user_name);
            return false;
        }
        return true;
    }

    public void create(final String userId, final String password, final String confirmPassword, final String captchaId, final String captcha, final AccountListener<Boolean> listener) {
        // On a failed check the listener gets false and no async work starts.
        if (!checkCreateArgs(userId, password, confirmPassword)) {
            listener.onResult(false);
            return;
        }

        // This anonymous action holds the captcha state. A retry from the dialog calls create
        // again, which starts a new action with its own fields.
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {

            // Set by showCaptchaDialog and cleared when it is dismissed, so it is null until the
            // captcha flow starts.
            private Dialog mCaptchaDialog;
            private ImageView mCaptchaImageView;
            // Regenerated on every refresh, so the OK button always submits the id of the image
            // most recently requested.
            private String mCaptchaId;
            private DisplayImageOptions mDisplayImageOptions;

            private void dismissCaptchaDialogIfNeed() {
                if (isCaptchaDialogExists()) {
                    mCaptchaDialog.dismiss();
                    mCaptchaDialog = null;
                }
            }

            // Built lazily once per action and reused for each refresh, with corners rounded by a
            // dimension resource.
            private DisplayImageOptions getImageLoaderDisplayImageOptions() {
                if (mDisplayImageOptions == null) {
                    DisplayImageOptions.Builder defaultDisplayImageOptionsBuilderWithoutDefaultImage = ImageLoaderUtil.getDefaultDisplayImageOptionsBuilderWithoutDefaultImage();
                    defaultDisplayImageOptionsBuilderWithoutDefaultImage.displayer(new RoundedBitmapDisplayer(
                            mActivity.getResources().getDimensionPixelSize(R.dimen.captcha_image_corner_radius)));
                    mDisplayImageOptions = defaultDisplayImageOptionsBuilderWithoutDefaultImage.build();
                }
                return mDisplayImageOptions;
            }

            private boolean isCaptchaDialogExists() {
                return mCaptchaDialog != null && mCaptchaDialog.isShowing();
            }

            // The work step makes a new GUID and a captcha URL sized by the captcha width and
            // height dimensions. The end step loads the image into the dialog's view. A failure is
            // only logged, leaving the old image in place.
            private void refreshCaptchaImage() {
                WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, String>() {

                    @Override
                    public void onEnd(Object param, String url) {
                        ImageLoaderUtil.getImageLoader(mActivity)
                                .displayImage(url, mCaptchaImageView, getImageLoaderDisplayImageOptions());
                    }

                    @Override
                    public void onException(Object param, Exception e) {
                        Logger.printExceptionToFile(e);
                    }

                    @Override
                    public String work(
                            cn.lormeza.sdk.api.WizAsyncAction.WizAsyncActionThread<Object, String> thread,
                            Object param) throws Exception {
                        mCaptchaId = WizMisc.genGUID();
                        int width = mActivity.getResources().getDimensionPixelSize(R.dimen.captcha_width);
                        int height = mActivity.getResources().getDimensionPixelSize(R.dimen.captcha_height);
                        return WizApiUrl.getCaptchaURL(mCaptchaId, width, height);
                    }
                });
            }

            // Tapping the image fetches a new captcha, and Cancel closes and forgets the dialog.
            // The first image is requested right after the dialog is shown.
            private void showCaptchaDialog(final String userId, final String password) {
                View captchaContainer = View.inflate(mActivity, R.layout.dialog_captcha, null);
                mCaptchaImageView = (ImageView) captchaContainer.findViewById(R.id.captcha_image);
                final EditText captchaInput = (EditText) captchaContainer.findViewById(R.id.captcha_input);

                mCaptchaImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        refreshCaptchaImage();
                    }
                });

                WizDialogHelper.OnClickListener negativeListener = new WizDialogHelper.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCaptchaDialog.dismiss();
                        mCaptchaDialog = null;
                    }
                };
                WizDialogHelper.OnClickListener positiveListener = new WizDialogHelper.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String captchaStr = captchaInput.getText().toString().trim();
                        // The password is passed as its own confirmation, so checkCreateArgs
                        // accepts it again. The captcha field is cleared for a possible next
                        // attempt.
                        create(userId, password, password, mCaptchaId, captchaStr, listener);
                        captchaInput.setText("");
                    }
                };

                mCaptchaDialog = WizDialogHelper.showCustomTwo(mActivity, captchaContainer, R.string.cancel, negativeListener, R.string.ok, positiveListener);
                refreshCaptchaImage();
            }

            // Creates the remote account, copies anonymous local data into the new user, and then
            // opens that user's database. Default documents are added only if the database has
            // none.
            @Override
            public Object work(cn.lormeza.sdk.api.WizAsyncAction.WizAsyncActionThread thread, Object param) throws Exception {
                WizASXmlRpcServer.createAccount(mActivity, userId, password, captchaId, captcha);
                WizDatabase.copyAnonymousData(mActivity, userId);
                WizDatabase db = WizDatabase.getDb(mActivity, userId, null);

                if (!db.hasDocuments()) {
                    LoginHelper.addDefaultDocumentsForNewUser(mActivity, userId);
                }
                return null;
            }

            @Override
            public void onEnd(Object arg0, Object arg1) {
                // Closes any captcha dialog before reporting success and refreshing the widget.
                dismissCaptchaDialogIfNeed();

                WizWidget.updateWizWidget(mActivity);
                listener.onResult(true);
            }

            @Override
            public void onException(Object arg0, Exception e) {
                // The listener's onException runs for every failure, including the captcha case,
                // which then keeps the flow going.
                listener.onException(e);
                if (e instanceof ReturnCodeException) {
                    int code = ((ReturnCodeException) e).getCode();
                    switch (code) {
                        case 310:
                            ToastUtil.showShortToast(mActivity, R.string.prompt_account_exists);
                            break;
                        case 322:
                            ToastUtil.showShortToast(mActivity, R.string.prompt_invalid_user_id);
                            break;
                        // Returns early so the dialog stays open. If it is already showing, the
                        // user sees an invalid-captcha toast and a new image; otherwise the dialog
                        // is opened.
                        case 366:
                            // invalid captcha: ask for a new one
                            if (isCaptchaDialogExists()) {
                                ToastUtil.showShortToast(mActivity, R.string.prompt_invalid_captcha);
                                refreshCaptchaImage();
                            } else {
                                showCaptchaDialog(userId, password);
                            }
                            return;
                        case 332:
                            ToastUtil.showShortToast(mActivity, R.string.prompt_can_not_sign_up);
                            break;
                        default:
                            ToastUtil.showShortToast(mActivity, e.getMessage());
                            break;
                    }
                    // Every other server code closes any open captcha dialog after its toast.
                    dismissCaptchaDialogIfNeed();
                } else {
                    // Any exception that is not a ReturnCodeException is shown as the no-network
                    // message.
                    ToastUtil.showShortToast(mActivity, WizSDK.getString(R.string.error_message_no_network));
                }
            }
        });
    }


    /**
     * The serverAddress may be empty, which means no private server. In that case no OEM lookup
     * happens and nothing is saved in onEnd.
     */
    public void login(final String userId, final String password, final String serverAddress, final AccountListener<Boolean> listener) {
        if (!checkLoginArgs(userId, password)) {
            listener.onResult(false);
            return;
        }

        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {

            // These fields are written in work and read in onEnd. The address may be rewritten
            // with a scheme, so onEnd saves the normalized form.
            String remoteLicence = null;
            String oemInfo = null;
            String privateServerAddress = serverAddress;

            @Override
            public void onEnd(Object param, Object result) {
                // The server address, OEM info and licence are saved only for a private server.
                if (!TextUtils.isEmpty(privateServerAddress)) {
                    WizSystemSettings.setServerAddressWithCheck(mActivity, userId, privateServerAddress);
                    OEMPreferences.saveOEMInfo(oemInfo, privateServerAddress);
                    OEMPreferences.saveLicenceWithUserId(remoteLicence, userId, privateServerAddress);
                }

                WizWidget.updateWizWidget(mActivity);
                listener.onResult(true);
            }

            @Override
            public void onException(Object param, Exception e) {
                Logger.printExceptionToFile(e);
                listener.onException(e);
                // Known fault codes map to fixed messages. Code 60000 and unknown codes both show
                // the server's own message text.
                if (e instanceof XmlRpcFault) {
                    int errerCode = ((XmlRpcFault) e).getErrorCode();
                    switch (errerCode) {
                        case 31001:
                            ToastUtil.showShortToast(mActivity, R.string.user_not_exist);
                            break;
                        case 31002:
                            ToastUtil.showShortToast(mActivity, R.string.invalid_password);
                            break;
                        case 31004:
                            ToastUtil.showShortToast(mActivity, R.string.excessive_sign);
                            break;
                        case 60000:
                            ToastUtil.showShortToast(mActivity, e.getMessage());
                            break;
                        default:
                            ToastUtil.showShortToast(mActivity, e.getMessage());
                            break;
                    }
                } else if(e instanceof LoginToDifferentServerException){
                    WizDialogHelper.showOneOkWizDialog(mActivity, R.string.user_has_signed_on_other_server, null);
                } else {
                    // Both callbacks are empty, so only the dialog from showNetworkException is
                    // shown.
                    WizDialogHelper.showNetworkException(mActivity, e, new WizDialogHelper.NetworkErrorAction() {

                        @Override
                        public void networkNotAvailable() {
                        }

                        @Override
                        public void userError() {
                        }
                    });
                }
            }

            @Override
            public Object work(cn.lormeza.sdk.api.WizAsyncAction.WizAsyncActionThread thread, Object param) throws Exception {
                // private server url check http protocol, if not add http
                // protocol
                if (!TextUtils.isEmpty(privateServerAddress) && !URLUtil.isNetworkUrl(privateServerAddress)) {
                    privateServerAddress = "http://" + privateServerAddress;
                }

                // get oem info
                if (!TextUtils.isEmpty(privateServerAddress)) {
                    oemInfo = HttpURLConnectionUtil.getResult(WizApiUrl2.getOem(privateServerAddress));

                    // The OEM info is saved here and again in onEnd.
                    OEMPreferences.saveOEMInfo(oemInfo, privateServerAddress);
                    JSONObject jsonObject = new JSONObject(oemInfo);
                    // JSONObject.getString throws if "licence" is missing. That failure is not an
                    // XmlRpcFault, so it takes the network-dialog branch.
                    remoteLicence = jsonObject.getString("licence");

                    String licence = OEMPreferences.getLicenceByUserId(userId, privateServerAddress);

                    // The check applies only when a licence was stored earlier for this user and
                    // server, so a first sign-in to a server always passes.
                    if (!TextUtils.isEmpty(licence)) {
                        if (!licence.equals(remoteLicence)) {
                            throw new LoginToDifferentServerException();
                        }
                    }

                }

                // do login
                if (!WizASXmlRpcServer.localClientLogin(mActivity, userId, password)) {
                    WizASXmlRpcServer.clientLogin(mActivity, userId, password, privateServerAddress);
                }
                return null;
            }

        });
    }

    /**
     * Receives either a result or an exception from create and login. Both run on the callbacks
     * that call them.
     */
    public interface AccountListener<T> {
        void onResult(T param);

        void onException(Exception e);
    }

    /**
     * Raised only in login's work step and recognized in its onException to show the other-server
     * dialog.
     */
    private class LoginToDifferentServerException extends Exception {
        private static final long serialVersionUID = 1002291775168890049L;
    }
}
