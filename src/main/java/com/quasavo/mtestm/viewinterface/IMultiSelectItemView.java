/*
 * Extends IBaseView with one callback that receives a string array and an int array named
 * selected.
 */
package com.quasavo.mtestm.viewinterface;

public interface IMultiSelectItemView extends IBaseView {

    public void showItems(String[] items, int[] selected);

}
