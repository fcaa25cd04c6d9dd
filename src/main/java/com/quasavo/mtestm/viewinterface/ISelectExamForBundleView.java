/*
 * Extends IBaseView with two callbacks, and both take an ArrayList of MTOBundleExam.
 * loadMoreCompleted also takes a canLoadFromServer flag.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.common.MTOBundleExam;

import java.util.ArrayList;

public interface ISelectExamForBundleView extends IBaseView {

    void showExams(ArrayList<MTOBundleExam> bundleExams);

    void loadMoreCompleted(ArrayList<MTOBundleExam> moreItems, boolean canLoadFromServer);
}
