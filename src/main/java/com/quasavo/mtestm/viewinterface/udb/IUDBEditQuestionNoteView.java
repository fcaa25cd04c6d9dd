/*
 * View contract whose only own callback reports that a question note was saved.
 */
package com.quasavo.mtestm.viewinterface.udb;

import com.quasavo.mtestm.viewinterface.IBaseView;

public interface IUDBEditQuestionNoteView extends IBaseView {
    void onSaveNoteSuccess();
}
