/*
 * View contract that shows one section or one question of an MTOEditExam, each chosen by a pair of
 * integer indices.
 */
package com.quasavo.mtestm.viewinterface.editexam;

import com.quasavo.mtestm.common.MTOEditExam;
import com.quasavo.mtestm.viewinterface.IBaseView;

public interface IEditExamQuestionView extends IBaseView {
    void showSection(MTOEditExam exam, int sectionIndex, int levelIndex);
    /**
     * The first index locates the section, as in showSection, and the second selects a question
     * instead of a level.
     */
    void showQuestion(MTOEditExam exam, int sectionIndex, int questionIndex);
}
