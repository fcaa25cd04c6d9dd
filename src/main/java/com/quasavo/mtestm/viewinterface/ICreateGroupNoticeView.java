/*
 * Single callback reporting that a group notice was created.
 */
package com.quasavo.mtestm.viewinterface;

public interface ICreateGroupNoticeView extends IBaseView {
    void onCreateSuccess();
}
