/*
 * Marker view type linking the report activity and its view model; it adds nothing.
 */
package com.quasavo.mtestm.activity.answersheetv2;

import com.quasavo.mtestm.viewinterface.IBaseView;

public interface MTOAnswerReportVMInterface extends IBaseView {
}
