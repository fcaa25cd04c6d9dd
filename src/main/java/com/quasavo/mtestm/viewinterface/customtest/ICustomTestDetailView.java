/*
 * Runs a single MTOCustomTest screen: the test arrives with its correct MTOExamAnswer array, two
 * flags expand or collapse the description and answers, and deleteSuccess reports removal.
 */
package com.quasavo.mtestm.viewinterface.customtest;

import com.quasavo.mtestm.common.MTOCustomTest;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.viewinterface.IBaseView;

public interface ICustomTestDetailView extends IBaseView {
    void showCustomTest(MTOCustomTest customTest, MTOExamAnswer[] correctAnswers);

    void expandDesc(boolean isExpand);

    void expandAnswers(boolean isExpand);

    void deleteSuccess();
}
