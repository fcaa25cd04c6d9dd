/*
 * View contract that displays one MTOEditExamOneSection and reports a successful save; both calls
 * use the same int index to identify the section.
 */
package com.quasavo.mtestm.viewinterface.editexam;

import com.quasavo.mtestm.common.MTOEditExamOneSection;
import com.quasavo.mtestm.viewinterface.IBaseView;

public interface IEditOneSectionView extends IBaseView {
    void showSection(MTOEditExamOneSection section, int index);
    void saveEditSectionSuccess(int index);
}
