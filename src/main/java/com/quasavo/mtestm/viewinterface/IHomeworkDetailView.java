/*
 * Extends IBaseView with seven void callbacks. showExam takes an MTOExam and an MTOGroupHomework,
 * the two expand methods take a boolean, reUploadHomework takes a directory string, and the rest
 * take no arguments.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOGroupHomework;

public interface IHomeworkDetailView extends IBaseView {

    /**
     * The final modifiers here bind nothing for implementers, because final on interface
     * parameters does not carry over to implementing methods.
     */
    void showExam(final MTOExam exam, final MTOGroupHomework homework);

    void deleteSuccess();

    void expandInfo(boolean expand);

    void expandDesc(boolean expand);

    void cancelDownload();

    void updateExamAnswerSuccess();

    void reUploadHomework(String photoDir);
}
