/*
 * Extends IBaseView with a callback for an ArrayList of ChooseGroup and a completion callback that
 * takes no arguments.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.ChooseGroup;

import java.util.ArrayList;

public interface IPublishExamView extends IBaseView {

    void setGroup(ArrayList<ChooseGroup> groups);

    void publishSuccess();

}
