/*
 * Question-taking view driven by page position: it moves to a page, fills or reloads a page's
 * data, opens the answer sheet, reports a successful question delete, shows a duration with a
 * hand-in flag, and sets the note and favorite bar buttons.
 */
package com.quasavo.mtestm.viewinterface.udb;

import com.quasavo.mtestm.viewinterface.IBaseView;

public interface IUDBTakeQuestionView extends IBaseView {
    void goToAnswerSheet();
    void refresh();
    void goToPage(int pos);
    void fillData(int pos);
    void reloadData(int pos);
    void onDeleteQuestionSuccess();

    void setNoteBarButtonNoted(boolean noted);
    void setFavBarButtonFavorited(boolean favorited);
    void showDuration(String duration, boolean timeToHandedIn);
    void setNoteBarButtonEnabled(boolean enabled);
    void setFavBarButtonEnabled(boolean enabled);
}
