package com.quasavo.mtestm.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.quasavo.mtestm.R;

public class AVLoadingDialog extends Dialog {
	/**
	 * Only the most recently created dialog is kept; setMessage always acts on it, not necessarily
	 * on this instance.
	 */
	private static AVLoadingDialog m_progrssDialog = null;
	private AVLoadingDialog(Context context, int theme) {
		super(context, theme);
	}
	public static AVLoadingDialog createProgrssDialog(Context context) {
		m_progrssDialog = new AVLoadingDialog(context, R.style.SF_pressDialogCustom);
		m_progrssDialog.setContentView(R.layout.loading_dialog);
		WindowManager.LayoutParams wa =m_progrssDialog.getWindow().getAttributes();
		wa.gravity=Gravity.CENTER;
		return m_progrssDialog;
	}
	public AVLoadingDialog setMessage(String strMessage) {
		TextView tvMsg = (TextView)m_progrssDialog.findViewById(R.id.loading_message);
		// Null or empty text clears the message.
		if (!TextUtils.isEmpty(strMessage)) {
			tvMsg.setText(strMessage);
		} else {
			tvMsg.setText("");
		}
		return m_progrssDialog;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	
	}
}
