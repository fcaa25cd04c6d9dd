/*
 * Callbacks with the password check results and a completed deactivation.
 */
package com.quasavo.mtestm.viewinterface;

public interface IDeactivateAccountView extends IBaseView {
    void checkPasswordCompleted(int idpw, int companyId, int lastLogin, int daysRemain);
    void deactivateCompleted();
}
