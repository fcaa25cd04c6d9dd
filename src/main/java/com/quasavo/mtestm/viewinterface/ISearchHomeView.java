/*
 * Extends IBaseView with a single callback that takes no arguments.
 */
package com.quasavo.mtestm.viewinterface;

public interface ISearchHomeView extends IBaseView {

    public void showHome();
}
