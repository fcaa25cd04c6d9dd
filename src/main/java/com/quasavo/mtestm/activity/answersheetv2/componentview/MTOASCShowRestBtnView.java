/*
 * Shows a centred "show the rest" button for a question item while the user can still answer,
 * outside view mode and outside tests. Construction and createSubViews both check isAvailable.
 * createSubViews stores the canAnswer value it was built with, so isStatusChanged can tell when
 * that one input changes. The button only forwards the tap to the owning component through
 * asComponentViewShowRestContent; revealing the content is left to that owner.
 */
package com.quasavo.mtestm.activity.answersheetv2.componentview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.view.SeeAnswerButton;

public class MTOASCShowRestBtnView<T extends MTOASComponentInterface> extends MTOASComponentBaseView<T> {

    /**
     * canAnswer() as it was when the views were last created; the other availability inputs are
     * not tracked.
     */
    protected boolean stCanAnswer = false;

    //constructor
    public MTOASCShowRestBtnView(Context context, MTOAnswerSheetManager asManager, MTOBaseASItemIndexPath indexPath, T asComponentView) {
        super(context, asManager, indexPath, asComponentView);

        if(isAvailable()){
            createSubViews();
        }
    }

    //returns YES if the status used to create views is changed
    public boolean isStatusChanged(){
        // Only canAnswer is compared, so a change in view or test mode alone reports no change.
        return stCanAnswer != canAnswer();
    }

    //returns YES if the subview should be loaded to show.
    public boolean isAvailable(){
        MTOBaseASItem item = item();
        if(item==null) return false;
        MTOQuestion question = question();
        if(question==null) return false;
        // All five conditions must hold. A null item or null question returns false before
        // asManager is touched.
        return item.type() == MTOAnswerSheetManager.MTBaseASItemType_Question && !asManager.answer().isView() && canAnswer()&&!asManager.answer().isTest();
    }
    public void layoutViews(){
        super.layoutViews();
    }

    public void reloadData(){

    }

    //create and configure subviews
    public void createSubViews(){
        // Cleared before the availability check, so an unavailable component ends up empty.
        removeAllViews();

        if(!isAvailable()) return;
        stCanAnswer=canAnswer();

        setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);
        setPadding(Globals.dpToPx(20.0), Globals.dpToPx(10.0), Globals.dpToPx(20.0), Globals.dpToPx(10.0));

        //inner layout
        RelativeLayout innerView = new RelativeLayout(getContext());
        innerView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        addView(innerView);

        {
            RelativeLayout.LayoutParams params;
            params = new RelativeLayout.LayoutParams(Globals.dpToPx(200.0), Globals.dpToPx(calViewHeight(44)));
            // -1 is RelativeLayout.TRUE, which centres the 200dp button inside the full-width
            // inner layout.
            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            SeeAnswerButton button=new SeeAnswerButton(mContext);
            button.setText(mContext.getString(R.string.show_the_rest));
            button.setTextSize((float) (17 * mFontSizeRatio));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickShowRestButton();
                }
            });
            button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Not consuming the touch lets the click listener fire.
                    return false;
                }
            });
            innerView.addView(button, params);
        }
    }

    //clicked "show the rest" button
    protected void clickShowRestButton(){
        // Only notifies the owner; this view keeps no state of its own about the rest being shown.
        mASComponentViewInterface.asComponentViewShowRestContent(this);
    }

}
