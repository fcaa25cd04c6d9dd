/*
 * Single callback that lists MTOFolderItem entries to choose an exam from.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.common.MTOFolderItem;

public interface IChooseExamView extends IBaseView {
    void showItems(MTOFolderItem[] items);
}
