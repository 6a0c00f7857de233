// Stand-in for the QQ SDK (not available here): the QQ app is absent, so no QQ sign-in can start.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    /** The QQ open API cannot be reached without the SDK: the listener gets an error. */
    public void getUserInfo(IUiListener listener) {
        String message = token.isSessionValid() ? "QQ SDK is not available" : "QQ session invalid";
        listener.onError(new UiError(-1, message));
    }
}
