// Stand-in for the QQ SDK (not available here): the QQ app is absent, so no QQ sign-in can start.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

public class Tencent {
    /** Error code reported when the QQ app is needed but absent. */
    private static final int ERROR_QQ_ABSENT = -1;

    private final QQToken token = new QQToken();

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /** The QQ app is absent: the listener gets an error at once. */
    public int login(Activity activity, String scope, IUiListener listener) {
        listener.onError(new UiError(ERROR_QQ_ABSENT, "QQ is not installed"));
        return ERROR_QQ_ABSENT;
    }

    /** expiresIn is in seconds from now, as QQ hands it back. */
    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public QQToken getQQToken() {
        return token;
    }

    /** No QQ request is ever pending here, so no result is handled. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
