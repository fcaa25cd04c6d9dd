/*
 * View contract with one callback that receives an ArrayList of MTOProperty items to display.
 */
package com.quasavo.mtestm.viewinterface.editexam;

import com.quasavo.mtestm.model.MTOProperty;
import com.quasavo.mtestm.viewinterface.IBaseView;

import java.util.ArrayList;

public interface IEditPropertiesView extends IBaseView {
    void showProperties(ArrayList<MTOProperty> properties);
}
