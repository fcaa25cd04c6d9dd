/*
 * Callback contract with two no-argument methods, for login or logout and for profile changes.
 */
package com.quasavo.mtestm.listenerinterface;

public interface AccountListener {
    
    void onAccountLoginLogout();
    void onAccountProfileChanged();
}
