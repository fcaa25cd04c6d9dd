/*
 * Single callback that receives the id of the exam to go to.
 */
package com.quasavo.mtestm.listenerinterface;

public interface ExamDetailListener {
    
    void onGotoExamDetail(String examId);
}
