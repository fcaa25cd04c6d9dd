/*
 * MediaController that tells an optional listener after each normal show or hide, so a host can
 * react when the controls appear or vanish.
 */
package com.quasavo.mtestm.view;

import android.content.Context;
import android.widget.MediaController;

public class CustomMediaController extends MediaController {

	private OnShowHideListener mOnMediaControllerShow = null;

	public CustomMediaController(Context context) {
		super(context);
	}
	
	public void setOnShowHideListener(OnShowHideListener listener)
	{  
        mOnMediaControllerShow = listener; 
    } 
	
	@Override
	public void show(int timeout)
	{
		// The listener runs after super, so the controller has already changed visibility.
		super.show(timeout);
		if (mOnMediaControllerShow != null) {
			mOnMediaControllerShow.onMediaControllerShow();
		}
	}

	@Override
	public void hide()
	{
		super.hide();
		if (mOnMediaControllerShow != null) {
			mOnMediaControllerShow.onMediaControllerHide();
		}
	}

	public interface OnShowHideListener
	{
		public void onMediaControllerShow();
		public void onMediaControllerHide();
	}
}
