/*
 * Shows one centred button that lets the user reveal the correct answer for the current item. It
 * appears only while the user cannot answer, the answer sheet is not a test and the correct answer
 * is still hidden. The constructor and createSubViews both check isAvailable. createSubViews also
 * records the two flags it was built from, so isStatusChanged can report when they drift. A click
 * sets the show flag on the item's answer and hands control back to the owning component through
 * asComponentViewDidChangeStatus.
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
import com.quasavo.mtestm.view.SeeAnswerButton;

public class MTOASCShowCorrectAnswerView<T extends MTOASComponentInterface> extends MTOASComponentBaseView<T> {
    /**
     * Snapshot of isCorrectAnswerHidden() taken when the subviews were last built; isStatusChanged
     * compares against it.
     */
    private boolean stIsCorrectAnswerHidden=false;
    private boolean stCanAnswer=false;

    public MTOASCShowCorrectAnswerView(Context context, MTOAnswerSheetManager asManager, MTOBaseASItemIndexPath indexPath, T asComponentView) {
        super(context, asManager, indexPath, asComponentView);

        if (isAvailable()) {
            createSubViews();
        }
    }

    //returns YES if the status used to create views is changed
    public boolean isStatusChanged(){
        // True when either flag that isAvailable depends on differs from its snapshot: built while
        // hidden was true and now false gives true.
        return (stCanAnswer!=canAnswer())
                || stIsCorrectAnswerHidden!=isCorrectAnswerHidden();
    }

    //returns YES if the subview should be loaded to show.
    public boolean isAvailable(){
        if(item()==null) return false;
        //display when not answering, not a test and the correct answer is hidden
            return !canAnswer() && asManager.answer().isTest()==false && isCorrectAnswerHidden();
    }
    public void layoutViews(){
        super.layoutViews();
    }

    public void reloadData(){

    }

    //create and configure subviews
    public void createSubViews(){
        removeAllViews();
        // Views are cleared before the check, so calling this while unavailable leaves the
        // component empty instead of showing a stale button.
        if(false==isAvailable()) return;
        // The snapshots are taken only when the button is actually built.
        stCanAnswer=canAnswer();
        stIsCorrectAnswerHidden=isCorrectAnswerHidden();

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
            // The width is fixed at 200dp, and the height is calViewHeight(44) converted to
            // pixels. The value -1 equals RelativeLayout.TRUE, which turns the centring rule on.
            params = new RelativeLayout.LayoutParams(Globals.dpToPx(200.0), Globals.dpToPx(calViewHeight(44)));
            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            SeeAnswerButton button=new SeeAnswerButton(mContext);
            button.setText(mContext.getString(R.string.show_correct_answer));
            button.setTextSize((float) (17 * mFontSizeRatio));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickShowCorrectAnswerButton();
                }
            });
            button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false leaves the touch unconsumed, so the click listener still
                    // receives the tap.
                    return false;
                }
            });
            innerView.addView(button, params);
        }
    }

    //clicked "show correct answer" button
    protected void clickShowCorrectAnswerButton(){
        MTOBaseASItem item = item();
        if (item == null) {
            return;
        }
        // Without an answer object there is nowhere to store the flag, so the click does nothing.
        if (item.answer() == null) {
            return;
        }

        //set show correct answer flag
        item.answer().setIsCorrectAnswerShow(true);

        // The flag is stored before the owner is notified, so the owner sees the new state when it
        // reacts.
        this.mASComponentViewInterface.asComponentViewDidChangeStatus(this);
    }
}
