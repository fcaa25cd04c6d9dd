/*
 * Extends IBaseView with a callback receiving one GroupNotice and a deletion callback that takes
 * no arguments.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.GroupNotice;

public interface IGroupNoticeDetailView extends IBaseView {

    void showGroupNotice(GroupNotice notice);

    void deleteNoticeSuccess();
}
