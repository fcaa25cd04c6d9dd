/*
 * Extends IBaseView. Unlike the void callbacks, getScreenWidth and getScreenHeight return int
 * values to their caller.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.GroupMain;

public interface IMainView extends IBaseView {

	/**
	 * hasNew is a boxed Boolean, so it can be null. An implementation that unboxes a null value
	 * would throw NullPointerException.
	 */
	void checkNewVersionCompleted(Boolean hasNew, String newVersionName, String downloadUrl);

    void mGroupForJoining(GroupMain groupMember);

    int getScreenWidth();

    int getScreenHeight();
	
}
