/*
 * A modal dialog that shows a progress message in a centered layout that cannot be dismissed by
 * touching outside it. Callers build it either through createDialog, which applies a custom theme,
 * or through the public constructor, which instead gives the window a transparent background. In
 * both cases setProgress replaces the message text.
 */
package com.quasavo.mtestm.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.TextView;

import com.quasavo.mtestm.R;

public class RecordingDialog extends Dialog {
    private TextView mProgressTV;
    /**
     * Reached only through createDialog, so the themed variant always uses the same style
     * resource.
     */
    private RecordingDialog(Context context,int them) {
        super(context,them);
        setContentView(R.layout.recording_dialog);
        getWindow().getAttributes().gravity= Gravity.CENTER;
        mProgressTV = (TextView) findViewById(R.id.tv_progress);
        this.setCanceledOnTouchOutside(false);
    }
    public static RecordingDialog createDialog(Context context){
        return new RecordingDialog(context,R.style.SF_pressDialogCustom);
    }

    public RecordingDialog(Context context) {
        super(context);
        // The window background is made transparent so only the layout's own drawing is visible
        // around the content.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.recording_dialog);
        getWindow().getAttributes().gravity= Gravity.CENTER;
        mProgressTV = (TextView) findViewById(R.id.tv_progress);
        this.setCanceledOnTouchOutside(false);
    }

    /**
     * Works after either constructor, since both look up the text view once and keep it.
     */
    public void setProgress(String str){
        mProgressTV.setText(str);
    }

}
