/*
 * Single callback receiving the id of the exam reported as updated.
 */
package com.quasavo.mtestm.listenerinterface;

public interface ExamListener {

    void onExamUpdated(String examId);
}
