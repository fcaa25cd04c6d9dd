package com.quasavo.mtestm.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasavo.mtestm.R;

public class SFProgrssDialog extends Dialog {
	/**
	 * Holds the most recently created dialog. setMessage and the focus callback act on this
	 * instance, not on the one they are called on.
	 */
	private static SFProgrssDialog m_progrssDialog;
	
	private SFProgrssDialog(Context context, int theme) {
		super(context, theme);
	}
	/**
	 * 获取一个实例
	 * @param context
	 * @return
	 */
	public static SFProgrssDialog createProgrssDialog(Context context){
		// Each call replaces the stored instance.
		m_progrssDialog = new SFProgrssDialog(context, R.style.SF_pressDialogCustom);
		m_progrssDialog.setContentView(R.layout.sf_view_custom_progress_dialog);
		m_progrssDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return m_progrssDialog;
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (m_progrssDialog == null){
			return;
		}
		ImageView ivImageView = (ImageView) m_progrssDialog.findViewById(R.id.sf_iv_progress_dialog_loading);
		AnimationDrawable drawable = (AnimationDrawable) ivImageView.getBackground();
		drawable.start();
	}
	
	/**
	 * Requires createProgrssDialog to have been called first. A null or empty message clears the
	 * text.
	 */
	public SFProgrssDialog setMessage(String strMessage){
		TextView tvMsgTextView = (TextView) m_progrssDialog.findViewById(R.id.sf_tv_progress_dialog_loading);
		if (!TextUtils.isEmpty(strMessage)){
			tvMsgTextView.setText(strMessage);
		}else{
			tvMsgTextView.setText("");
		}
		return m_progrssDialog;
	}

}
