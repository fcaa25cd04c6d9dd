/*
 * Has one callback with no arguments, run once the alias update succeeds.
 */
package com.quasavo.mtestm.viewinterface;

public interface IUpdateGroupMemberAliasView extends IBaseView {
    void updateSuccess();
}
