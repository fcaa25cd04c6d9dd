/*
 * Callbacks for a created group, given its new id, and for a successful update.
 */
package com.quasavo.mtestm.viewinterface;

public interface ICreateGroupView extends IBaseView {
    void onCreateSuccess(String groupId);
    void onUpdateSuccess();
}
