/*
 * One no-argument callback covering changes to either an exam or a folder.
 */
package com.quasavo.mtestm.listenerinterface;

public interface ExamListListener {
    
    void onExamOrFolderUpdated();
}
