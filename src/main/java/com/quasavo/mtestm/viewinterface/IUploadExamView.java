/*
 * Has the same two methods as IUpdateExamView: show one MTOExam, then a success message.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.common.MTOExam;

public interface IUploadExamView extends IBaseView {
    void showExam(MTOExam exam);
    void successMessage(String message);
}
