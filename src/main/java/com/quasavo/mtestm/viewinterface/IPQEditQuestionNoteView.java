/*
 * Extends IBaseView with a single callback that takes no arguments.
 */
package com.quasavo.mtestm.viewinterface;

public interface IPQEditQuestionNoteView extends IBaseView {

    void onSaveNoteSuccess();

}
