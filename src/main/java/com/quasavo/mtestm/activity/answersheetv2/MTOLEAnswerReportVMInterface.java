/*
 * Empty view contract tying the report activity to its view model.
 */
package com.quasavo.mtestm.activity.answersheetv2;

import com.quasavo.mtestm.viewinterface.IBaseView;

public interface MTOLEAnswerReportVMInterface extends IBaseView {
}
