/*
 * Extends IBaseView with a callback for an MTOFolderItem array and a completion callback that
 * takes no arguments.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.common.MTOFolderItem;

public interface ILocalExamBSelectView extends IBaseView {
	
	void showItems(MTOFolderItem[] items);
	
	void moveSelectedSuccess();

}
