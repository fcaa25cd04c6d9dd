/*
 * Covers the whole activity with a guide popup that cuts one highlighted rectangle out of a
 * HollowGuideView and places the swipe-left image 15 dp below it. The popup is built lazily on the
 * first show, which also dims the activity window from alpha 1.0 to 0.8. Any dismissal fades the
 * window back and reports false to the listener. The OK button dismisses the popup too, so the
 * listener gets false from the dismiss callback and then true. The listener must be set before the
 * popup closes.
 */
package com.quasavo.mtestm.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;

import java.util.ArrayList;

public class SwipeLeftGuideView {
	
	public interface OnSwipeLeftGuideViewListener {
		public void onSwipeLeftGuideViewClosed(boolean dismiss);
	}

	private Activity mContext;
	private View mContentView;
	private PopupWindow mPopupWindow;
	private Button mBtnOK;
	private RectArrowTextView mTvTip;
	private ImageView mIvSwipeLeft;
	private OnSwipeLeftGuideViewListener mListener;
	private Rect mHighlightRect;

	public SwipeLeftGuideView(Activity context, Rect rect) {
		mContext = context;
		mHighlightRect = rect;
		init();
	}

	private void init() {
		mContentView = LayoutInflater.from(mContext).inflate(R.layout.popup_swipe_left_guide, null);
		HollowGuideView hgv = (HollowGuideView) mContentView.findViewById(R.id.hollow_guide_view);
		ArrayList<RectF> rectFList = new ArrayList<RectF>();
		rectFList.add(new RectF(mHighlightRect));
		hgv.setRectList(rectFList);
		mBtnOK = (Button) mContentView.findViewById(R.id.btn_ok);
		mIvSwipeLeft = (ImageView) mContentView.findViewById(R.id.iv_swipe_left);
		mTvTip = (RectArrowTextView) mContentView.findViewById(R.id.tv_tip);
		
		// The params are copied from the tip view but applied to the swipe image, placing it under
		// the highlight. For example, a rect whose bottom is 300 px gives a top margin of 300 px
		// plus 15 dp.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mTvTip.getLayoutParams());
		layoutParams.setMargins(0, mHighlightRect.bottom + Globals.dpToPx(15.0), 0, 0);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		mIvSwipeLeft.setLayoutParams(layoutParams);
		
		mBtnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// dismiss runs the dismiss listener first, so the false callback comes before this
				// true one.
				mPopupWindow.dismiss();
				mListener.onSwipeLeftGuideViewClosed(true);
			}
		});
	}

	public SwipeLeftGuideView setOnSwipeLeftGuideViewListener(OnSwipeLeftGuideViewListener listener) {
		mListener = listener;
		return this;
	}
	
	/**
	 * Valid only after show, since the popup is created there.
	 */
	public void dismiss() {
		mPopupWindow.dismiss();
	}

	public SwipeLeftGuideView show(View view) {
		if (mPopupWindow == null) {
			getPopupWindow();
		}
		// A repeated show while the popup is visible does nothing, so the dim animation does not
		// restart.
		if (!mPopupWindow.isShowing()) {
			mPopupWindow.showAtLocation(view, Gravity.LEFT | Gravity.TOP, 0, 0);
			setBackgroundAlpha(1.0f, 0.8f, 240);
		} 
		return this;
	}

	private PopupWindow getPopupWindow() {
		mPopupWindow = new PopupWindow(mContext);
		mPopupWindow.setContentView(mContentView);

		mPopupWindow.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
		mPopupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);

		mPopupWindow.setAnimationStyle(R.style.POPMENU_ANIM_STYLE);
		
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		// A background drawable is set along with outside touch so that touches outside the popup
		// close it.
		mPopupWindow.setBackgroundDrawable(new ColorDrawable());

		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				setBackgroundAlpha(0.8f, 1.0f, 300);
				mListener.onSwipeLeftGuideViewClosed(false);
			}
		});

		return mPopupWindow;
	}

	private void setBackgroundAlpha(float fromAlpha, float toAlpha, int duration) {
		// The same params object is changed and reapplied on each animation frame.
		final WindowManager.LayoutParams lp = mContext.getWindow().getAttributes();

		ValueAnimator valueAnimator = ValueAnimator.ofFloat(fromAlpha, toAlpha);
		valueAnimator.setDuration(duration);
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator newAlpha) {
				lp.alpha = (Float) newAlpha.getAnimatedValue();
				mContext.getWindow().setAttributes(lp);
			}
		});
		valueAnimator.start();
	}
}
