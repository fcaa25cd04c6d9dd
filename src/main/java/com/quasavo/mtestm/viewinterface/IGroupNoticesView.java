/*
 * Extends IBaseView with two callbacks, and each takes an ArrayList of GroupNotice. One is for the
 * initial list and one for loading more.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.GroupNotice;

import java.util.ArrayList;

public interface IGroupNoticesView extends IBaseView {

    void showGroupNotices(ArrayList<GroupNotice> noticeList);

    void loadMoreCompleted(ArrayList<GroupNotice> noticeList);

}
