/*
 * Declares what a screen receives: an MTOOrg with its group and homework lists, and single
 * homework or group results.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.common.MTOGroupHomework;
import com.quasavo.mtestm.common.MTOOrg;
import com.quasavo.mtestm.model.GroupMain;

import java.util.ArrayList;

public interface IShareExamFragmentView extends IBaseView {
    void showView(MTOOrg mtoOrg, ArrayList<GroupMain> myGroups,
                  ArrayList<MTOGroupHomework> recentHomeworks,
                  ArrayList<MTOGroupHomework> allHomeworks);

    void readRecentHomeworkFinished(MTOGroupHomework mtoHomework);

    /**
     * Passes a homework with start and end time strings and an array of accuracy values.
     */
    void seeHomeworkReport(MTOGroupHomework mtoGroupHomework,
                           String startTime, String endTime, float[] accuracies);

    void mGroupForJoining(GroupMain groupMain);
}
