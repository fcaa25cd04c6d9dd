// Stand-in for com.tencent.tauth.IUiListener (Tencent QQ sign-in/share SDK, not rebuilt): result callbacks of a QQ call.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
