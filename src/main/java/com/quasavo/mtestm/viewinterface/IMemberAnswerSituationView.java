/*
 * Extends IBaseView. The first batch arrives as an ArrayList of MTOGroupHomework and later batches
 * as an MTOGroupHomework array. seeAnswerReport receives one homework together with three strings.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.common.MTOGroupHomework;

import java.util.ArrayList;

public interface IMemberAnswerSituationView extends IBaseView {

    void showHomework(ArrayList<MTOGroupHomework> myHomework);

    void loadMoreCompleted(MTOGroupHomework[] moreHomeworks);

    void seeAnswerReport(MTOGroupHomework homework, String doid, String member, String memberID);
}
