/*
 * Two no-argument callbacks marking a share-exam task's start and its stop.
 */
package com.quasavo.mtestm.listenerinterface;

public interface ShareExamTaskListener {

    void onShareExamTaskStarted();
    void onShareExamTaskStopped();
}
