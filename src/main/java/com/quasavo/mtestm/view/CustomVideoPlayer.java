/*
 * VideoView subclass that adds no behavior. Its constructors pass straight through, including the
 * AttributeSet ones used when inflating from layout XML.
 */
package com.quasavo.mtestm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class CustomVideoPlayer extends VideoView {


	public CustomVideoPlayer(Context context) {
		super(context);
	}
	
	public CustomVideoPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomVideoPlayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
