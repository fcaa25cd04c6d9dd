/*
 * View contract for the answer-sheet view model; it adds nothing to IBaseView.
 */
package com.quasavo.mtestm.activity.answersheetv2;

import com.quasavo.mtestm.viewinterface.IBaseView;

public interface MTOAnswerSheetVMInterface extends IBaseView {
}
