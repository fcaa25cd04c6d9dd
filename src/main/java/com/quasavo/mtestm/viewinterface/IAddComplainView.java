/*
 * Callbacks to show a complaint and report that adding one completed.
 */
package com.quasavo.mtestm.viewinterface;

public interface IAddComplainView extends IBaseView {
    void showComplain();
    void addComplainCompleted();
}
