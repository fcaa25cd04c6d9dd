/*
 * View contract that displays an MTOEditExam and receives three completion callbacks; only the
 * preview callback carries a value, a filename.
 */
package com.quasavo.mtestm.viewinterface.editexam;

import com.quasavo.mtestm.common.MTOEditExam;
import com.quasavo.mtestm.viewinterface.IBaseView;

public interface IEditExamView extends IBaseView {
    void showExam(MTOEditExam exam);
    void didSave();
    void didUnsave();
    void didPreview(String filename);
}
