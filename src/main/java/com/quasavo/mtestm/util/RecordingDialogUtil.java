package com.quasavo.mtestm.util;

import android.content.Context;

import com.quasavo.mtestm.view.RecordingDialog;

public class RecordingDialogUtil {

    /**
     * Shows a recording dialog with the given progress text and returns it.
     */
    public static RecordingDialog startWithProgress(Context context, String progress) {
        RecordingDialog dialog = RecordingDialog.createDialog(context);
        dialog.setProgress(progress);
        dialog.show();
        return dialog;
    }
}
