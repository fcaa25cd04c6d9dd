/*
 * Single callback reporting that the email change succeeded.
 */
package com.quasavo.mtestm.viewinterface;

public interface IChangeEmailView extends IBaseView {
    void changeSuccess();
}
