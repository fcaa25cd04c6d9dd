/*
 * Extends IBaseView with one callback that receives an ArrayList of strings.
 */
package com.quasavo.mtestm.viewinterface;

import java.util.ArrayList;

public interface IHowToMainView extends IBaseView {
	
	void showItems(ArrayList<String> items);

}
