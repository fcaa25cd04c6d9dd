/*
 * Callback that fills the account screen with SettingItem entries.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.SettingItem;

import java.util.ArrayList;

public interface IAccountMainView extends IBaseView {
    void showItems(ArrayList<SettingItem> items);
}
