/*
 * A centred loading dialog that can only be built through the static factory, which applies the
 * custom style and the loading_dialog layout. setMessage fills its message view and returns the
 * dialog for chaining.
 */
package com.quasavo.mtestm.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.quasavo.mtestm.R;

public class AVLoadingDialog extends Dialog {
	private AVLoadingDialog(Context context, int theme) {
		super(context, theme);
	}
	public static AVLoadingDialog createProgrssDialog(Context context) {
		AVLoadingDialog dialog = new AVLoadingDialog(context, R.style.SF_pressDialogCustom);
		dialog.setContentView(R.layout.loading_dialog);
		WindowManager.LayoutParams wa =dialog.getWindow().getAttributes();
		wa.gravity=Gravity.CENTER;
		return dialog;
	}
	public AVLoadingDialog setMessage(String strMessage) {
		// Relies on the content view set in createProgrssDialog. Null or empty text clears the
		// label.
		TextView tvMsg = (TextView)findViewById(R.id.loading_message);
		if (!TextUtils.isEmpty(strMessage)) {
			tvMsg.setText(strMessage);
		} else {
			tvMsg.setText("");
		}
		return this;
	}

	/**
	 * Focus changes are ignored and super is not called.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	
	}
}
