/*
 * Single no-argument callback for a successful import-and-save of an exam.
 */
package com.quasavo.mtestm.listenerinterface;

public interface ImportSaveExamListener {
    
    void onImportSaveExamSuccess();
}
