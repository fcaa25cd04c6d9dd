/*
 * Extends IBaseView with one callback that receives an array of MTOFolderItem.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.common.MTOFolderItem;

public interface ILocalExamView extends IBaseView {
	
	void showItems(MTOFolderItem[] newItems);

}
