/*
 * Extends IBaseView with ten void callbacks. Three take an integer position or index, four take a
 * boolean flag for the favorite and note bar buttons, and three take no arguments.
 */
package com.quasavo.mtestm.viewinterface;

public interface IPQTakeQuestionView extends IBaseView {

    void fillData(int position);

    void reloadData(int currentQuestionIndex);

    void goToPage(int position);

    void goToAnswerSheet();

    void setFavBarButtonEnabled(boolean enabled);

    void setFavBarButtonFavorited(boolean favorited);

    void setNoteBarButtonEnabled(boolean enabled);

    void setNoteBarButtonNoted(boolean noted);

    void refresh();

    void goToEditQuestionNote();

}
