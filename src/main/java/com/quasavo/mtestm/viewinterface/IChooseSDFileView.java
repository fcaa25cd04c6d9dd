/*
 * Single callback that lists SDFile entries for the user to choose from.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.SDFile;

public interface IChooseSDFileView extends IBaseView {
    void showItems(SDFile[] items);
}
