/*
 * Extends IBaseView with a callback for an MTOPriceTier array and one that receives an integer
 * code with a name.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.common.MTOPriceTier;

public interface ISelectPriceTierView extends IBaseView {

    void showItems(MTOPriceTier[] tiers);

    void selectItem(int code, String name);
}
