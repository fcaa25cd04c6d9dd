/*
 * Extends IBaseView with two callbacks, and each receives a single string.
 */
package com.quasavo.mtestm.viewinterface;

public interface IJoiningGroupInformationView extends IBaseView {

    void updateMTGroupMemberAlias(String alias);

    void joinSuccess(String contactName);
}
