/*
 * Displays the question's main description inside a fixed-height box, which the user can resize by
 * dragging a handle at its bottom edge. The owner supplies the starting scroll offset and box
 * height. The box is never shorter than the minimum height. It grows no taller than the content
 * plus 24dp, and no more than the screen height less 88dp. When a drag ends, the current scroll
 * offset and box height are reported through MTOASCMainDescViewInterface. The owner can then pass
 * them back in when it builds the view again.
 */
package com.quasavo.mtestm.activity.answersheetv2.componentview;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;

public class MTOASCMainDescView<T extends MTOASComponentInterface> extends MTOASComponentBaseView<T> {

	/**
	 * Starting scroll offset, requested box height and minimum box height, all in pixels as given
	 * by the owner.
	 */
	private int mOffsetY, mDescHeight, mDescMinHeight;
	private MTOASCMainDescViewInterface ascMainDescViewInterface;
	private ScrollView mContainerScrollView;

	//init view
	public MTOASCMainDescView(Context context,
							  MTOAnswerSheetManager asManager,
							  MTOBaseASItemIndexPath itemIndexPath,
							  T parentComponentInterface,
							  int offsetY,
							  int descHeight,
							  int descMinHeight,
							  ScrollView containerScrollView,
							  MTOASCMainDescViewInterface joInterface) {
		//abstract
		super(context, asManager, itemIndexPath, parentComponentInterface);
		//self
		mOffsetY = offsetY;
		mDescHeight = descHeight;
		mDescMinHeight = descMinHeight;
		ascMainDescViewInterface = joInterface;
		mContainerScrollView = containerScrollView;
		//init
		if (isAvailable()) {
			createSubViews();
		}
	}

	//check visibility
	@Override
	public boolean isAvailable() {
		return question() != null && question().mainDescs() != null && question().mainDescs().length > 0;
	}
	
	protected String mainDescId() {
		if (question() != null) {
			return question().mainDescId();
		}
		return null;
	}
	
	@Override
	public boolean isStatusChanged() {
		return false;
	}

	//subview
	@Override
	public void createSubViews() {
		removeAllViews();
		if (!isAvailable()) {
			return;
		}

		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		this.setPadding(Globals.dpToPx(10), 0, Globals.dpToPx(10), 0);

		NestedScrollView descScrollView = new NestedScrollView(this.getContext());
		descScrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		Object convertView = createDescViewWith(question().mainDescId(),
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT,
				mQuestion.mainDescs(), true, -1);
		descScrollView.addView((View)convertView);
		descScrollView.setVerticalScrollBarEnabled(false);

		final RelativeLayout mainDesc = new RelativeLayout(this.getContext());
		mainDesc.addView(descScrollView);
		// The requested height is raised to the minimum when it is smaller. For example,
		// descHeight 120 with descMinHeight 200 gives a 200px box.
		int mHeight = mDescHeight < mDescMinHeight ? mDescMinHeight : mDescHeight;
		mainDesc.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mHeight));

		//---------------------------slider
		mainDesc.setMinimumHeight(mDescMinHeight);

		Button slideHandler = new Button(mContext);
		slideHandler.setBackgroundResource(R.mipmap.img_test_handle);

		RelativeLayout.LayoutParams paramsButton = new RelativeLayout.LayoutParams(Globals.dpToPx(36),Globals.dpToPx(22));
		paramsButton.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		paramsButton.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

		WindowManager windowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);
		// Upper limit for dragging: the display height minus 88dp.
		final int screenH = dm.heightPixels - Globals.dpToPx(88);

		mainDesc.addView(slideHandler, paramsButton);

		final NestedScrollView fDescScrollView = descScrollView;
		final RelativeLayout fMainDesc = mainDesc;
		final int fMinH = mDescMinHeight;

		descScrollView.scrollTo(0, mOffsetY);

		descScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
			@Override
			public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
			{
			}
		});

		// These fields persist across events of one drag. They hold the finger's raw Y and the box
		// height captured at ACTION_DOWN, and the largest height allowed for this drag.
		slideHandler.setOnTouchListener(new View.OnTouchListener() {
			int h = 0;
			int scrollViewNowHeight = 0;
			float mY = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Issued on every event so the outer ScrollView does not take over the vertical
				// drag and scroll the page instead of resizing the box.
				mContainerScrollView.requestDisallowInterceptTouchEvent(true);

				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN://When the finger just press the screen
						//get the distance between finger and top
						mY = event.getRawY();
						h = fMainDesc.getHeight();
						// The allowed height is the description content plus 24dp of room, capped
						// at screenH. For example, content of 900px on a device where screenH is
						// 700 allows at most 700.
						scrollViewNowHeight = fDescScrollView.getChildAt(0).getHeight() + Globals.dpToPx(24);
						if (scrollViewNowHeight > screenH) {
							scrollViewNowHeight = screenH;
						}
						break;
					case MotionEvent.ACTION_MOVE://When moving the finger
						//get the distance,if it is below zero,means move up,if up zero means move down
						float l = event.getRawY() - mY;
						// The cast holds because mainDesc is added to this LinearLayout at the end
						// of createSubViews, which gives it LinearLayout params.
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) fMainDesc.getLayoutParams();
						// The new height is the starting height plus the finger's travel. For
						// example, 300 with a drag of -50 gives 250.
						int dy = (int)(h + l);
						//make the adjustment
						fDescScrollView.setEnabled(true);
						// Moves past the maximum are ignored and inner scrolling is disabled until
						// the next move. Moves below the minimum are also ignored, so the box
						// stays within its bounds.
						if (dy > scrollViewNowHeight) {
							fDescScrollView.setEnabled(false);
							return false;
						}
						if (dy < fMinH) {
							return false;
						}
						params.height = dy;
						fMainDesc.setLayoutParams(params);
						break;
					case MotionEvent.ACTION_UP://When finger is released
						// Reports the final state so the owner can restore both the scroll
						// position and the box size.
						ascMainDescViewInterface.ascMainDescViewDidChangeHeight(MTOASCMainDescView.this,
								fDescScrollView.getScrollY(),
								fMainDesc.getHeight());

						break;
				}
				// Returning false leaves every event to the button's own touch handling.
				return false;
			}
		});
		//---------------------------slider

		this.addView(mainDesc);
	}

	//layout
	@Override
	public void layoutViews() {
		super.layoutViews();
	}
	
	//interface
	public interface MTOASCMainDescViewInterface {
		/**
		 * Receives the inner scroll offset and the box height in pixels, matching the
		 * constructor's offsetY and descHeight.
		 */
		public void ascMainDescViewDidChangeHeight(MTOASCMainDescView view, int offsetY, int descHeight);
	}
}
