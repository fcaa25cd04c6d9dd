/*
 * Backs the media file chooser screen; onCreate only defers to the base class, so this view model
 * keeps no state of its own.
 */
package com.quasavo.mtestm.viewmodel.editexam;

import android.os.Bundle;

import com.quasavo.mtestm.viewinterface.editexam.IChooseMedialFileView;

import eu.inloop.viewmodel.AbstractViewModel;

public class ChooseMediaFileViewModel extends AbstractViewModel<IChooseMedialFileView> {
    public static final String ARG_EXAM_ID = "ARG_EXAM_ID";

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

    }

}
