/*
 * Callbacks to show details and expand or collapse the info and description parts.
 */
package com.quasavo.mtestm.viewinterface;

public interface ICreatedHWDetailView extends IBaseView{
    void showDetail();
    void expandInfo(boolean isExpand);
    void expandDesc(boolean isExpand);
}
