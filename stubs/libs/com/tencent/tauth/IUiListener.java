// Stand-in for the QQ SDK (not available here): the QQ app is absent, so no QQ sign-in can start.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
