/*
 * Adds no members, so this screen uses only the inherited IBaseView operations.
 */
package com.quasavo.mtestm.viewinterface;

public interface IEditQuestionNoteView extends IBaseView {
}
