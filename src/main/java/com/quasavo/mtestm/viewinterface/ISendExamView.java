/*
 * Extends IBaseView with a callback for a ServerExam with a photo directory string, and a
 * completion callback that takes no arguments.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.ServerExam;

public interface ISendExamView extends IBaseView {

    void showExam(ServerExam localExam, String photoDir);

    void sendSuccess();

}
