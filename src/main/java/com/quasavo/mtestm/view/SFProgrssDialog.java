/*
 * A themed loading dialog that shows an animated image and an optional message, centered on the
 * screen. createProgrssDialog sets the theme, the layout and the gravity; setMessage changes the
 * text and returns the dialog so calls can be chained. The image animation starts when the window
 * focus changes, once the layout is in place.
 */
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
	private SFProgrssDialog(Context context, int theme) {
		super(context, theme);
	}
	/**
	 * 获取一个实例
	 * @param context
	 * @return
	 */
	public static SFProgrssDialog createProgrssDialog(Context context){
		// Each call creates a new instance.
		SFProgrssDialog dialog = new SFProgrssDialog(context, R.style.SF_pressDialogCustom);
		dialog.setContentView(R.layout.sf_view_custom_progress_dialog);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return dialog;
		
	}
	
	/**
	 * Runs on both focus gain and focus loss; each time it starts the frame animation held as the
	 * loading image's background, assuming that background is an AnimationDrawable.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		ImageView ivImageView = (ImageView) findViewById(R.id.sf_iv_progress_dialog_loading);
		if (ivImageView == null){
			return;
		}
		AnimationDrawable drawable = (AnimationDrawable) ivImageView.getBackground();
		drawable.start();
	}
	
	public SFProgrssDialog setMessage(String strMessage){
		TextView tvMsgTextView = (TextView) findViewById(R.id.sf_tv_progress_dialog_loading);
		// Null and empty messages both clear the text, so an earlier message never stays. Because
		// the view is found by id, this works only after the layout has been set, as
		// createProgrssDialog does.
		if (!TextUtils.isEmpty(strMessage)){
			tvMsgTextView.setText(strMessage);
		}else{
			tvMsgTextView.setText("");
		}
		return this;
	}

}
