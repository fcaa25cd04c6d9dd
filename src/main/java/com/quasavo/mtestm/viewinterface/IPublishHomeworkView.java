/*
 * Has the same two signatures as IPublishExamView, so one class could implement both with a single
 * pair of methods.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.ChooseGroup;

import java.util.ArrayList;

public interface IPublishHomeworkView extends IBaseView {

    void setGroup(ArrayList<ChooseGroup> groups);

    void publishSuccess();

}
