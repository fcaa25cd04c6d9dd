/*
 * Extends IBaseView with two completion callbacks that take no arguments.
 */
package com.quasavo.mtestm.viewinterface;

public interface ISettingsView extends IBaseView {

    void clearDBSuccess();
    void deleteLocalCacheSuccess();
}
