/*
 * Shows a single centered see-answer button below a question; tapping it calls
 * mQVInterface.seeAnswer with this view's number and question, and that interface handles the
 * rest. The strip spans the full width, is as tall as its content, and has 20 dp top and 40 dp
 * bottom padding. A RelativeLayout nested inside holds the button so that the CENTER_IN_PARENT
 * rule can center it horizontally and vertically, at 140 dp wide and calViewHeight(44) dp tall.
 */
package com.quasavo.mtestm.questionview;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.view.SeeAnswerButton;

public class QuestionSeeAnswerView<T extends IQuestionView> extends BaseQuestionView<T>
{

    public QuestionSeeAnswerView(Context context,int no,MTOQuestion question, T qvInterface)
    {
        super(context, no, question, qvInterface);

        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        this.setPadding(Globals.dpToPx(10),Globals.dpToPx(20),Globals.dpToPx(10),Globals.dpToPx(40));

        RelativeLayout rlayout = new RelativeLayout(this.getContext());
        rlayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        this.addView(rlayout);

        // This plain button is configured but never added to the layout.
        Button bn = new Button(context);
        // These params, centered in rlayout, are the ones the SeeAnswerButton is added with at the
        // end of the constructor.
        RelativeLayout.LayoutParams listParam = new RelativeLayout.LayoutParams(Globals.dpToPx(140), Globals.dpToPx(this.calViewHeight(44)));
        listParam.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
        bn.setText(context.getString(R.string.see_answer));
        bn.setTextSize(19*mTextSizeRatio);
        bn.setTextColor(this.textColorDark());
        bn.setBackgroundColor(Color.RED);
        bn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mQVInterface.seeAnswer(mNo, mQuestion);
            }
        });

        SeeAnswerButton sbn = new SeeAnswerButton(context);
        sbn.setText(context.getString(R.string.see_answer));
        sbn.setTextSize(17*mTextSizeRatio);
        sbn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mQVInterface.seeAnswer(mNo, mQuestion);
            }
        });
        // Returning false leaves the touch event unconsumed, so the button's normal press handling
        // and the click listener above still run.
        sbn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        rlayout.addView(sbn, listParam);
    }

}
