/*
 * Callbacks for SMS or email verification code success and a completed password change.
 */
package com.quasavo.mtestm.viewinterface;

public interface IChangePwdView extends IBaseView {
    void getSMSVerifyCodeSuccess();
    void getEmailVerifyCodeSuccess();
    void changePwdCompleted();
}
