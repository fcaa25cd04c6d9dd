/*
 * One callback passing both the exam id and a version string after saving.
 */
package com.quasavo.mtestm.listenerinterface;

public interface EditExamListener {
    
    void onEditExamSaved(String examId, String version);
}
