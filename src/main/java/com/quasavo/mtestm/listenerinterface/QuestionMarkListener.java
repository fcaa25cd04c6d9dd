/*
 * Single no-argument callback signalling that a question was marked.
 */
package com.quasavo.mtestm.listenerinterface;

public interface QuestionMarkListener {

    void onQuestionMarked();
}
