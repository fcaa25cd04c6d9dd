/*
 * Marker view type for MTOAnswerQuestionVM that adds nothing to IBaseView.
 */
package com.quasavo.mtestm.activity.answersheetv2;

import com.quasavo.mtestm.viewinterface.IBaseView;

public interface MTOAnswerQuestionVMInterface extends IBaseView {
}
