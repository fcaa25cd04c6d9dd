/*
 * Callbacks reporting a successful send and a successful mobile change.
 */
package com.quasavo.mtestm.viewinterface;

public interface IChangeMobileView extends IBaseView {
    void sendSuccess();
    void changeSuccess();
}
