/*
 * Two no-argument callbacks, one for contact changes and one for contact group changes.
 */
package com.quasavo.mtestm.listenerinterface;

public interface MyContactsListener {

    void onContactsChanged();
    void onContactGroupsChanged();
}
