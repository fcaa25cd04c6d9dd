/*
 * Question-taking view driven by page position: it moves to a page, fills or reloads a page's
 * data, opens the answer sheet, shows a duration text with a hand-in flag, and sets the state of
 * the note and favorite bar buttons.
 */
package com.quasavo.mtestm.viewinterface;

public interface ITakeMEQuestionView extends IBaseView {
    void goToAnswerSheet();
    void refresh();
    void goToPage(int pos);
    void fillData(int pos);
    void reloadData(int pos);

    void setNoteBarButtonNoted(boolean noted);
    void setFavBarButtonFavorited(boolean favorited);
    void showDuration(String text, boolean timeToHandedIn);
    void setNoteBarButtonEnabled(boolean enabled);
    void setFavBarButtonEnabled(boolean enabled);
}
