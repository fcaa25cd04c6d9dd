/*
 * Contract for a view that accepts rows as a list of string-keyed maps, beyond what IBaseView
 * declares.
 */
package com.quasavo.mtestm.viewinterface.useric;

import com.quasavo.mtestm.viewinterface.IBaseView;

import java.util.ArrayList;
import java.util.HashMap;

public interface IUserICUseProcessView extends IBaseView {
    void showItems(ArrayList<HashMap<String, Object>> items);
}
