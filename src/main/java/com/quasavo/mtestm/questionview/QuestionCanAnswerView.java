/*
 * Builds a full-width row with a centered button whose label follows the per-question "can answer"
 * flag held behind mQVInterface. When getCanAnswer reports the flag as set, the label shows
 * dont_know_answer; otherwise it shows know_answer. Each click calls canAnswer for this question
 * and then reads getCanAnswer again. The label therefore always follows the state the interface
 * holds, not a local copy.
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
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.view.SeeAnswerButton;

public class QuestionCanAnswerView<T extends IQuestionView> extends BaseQuestionView<T> {
    public QuestionCanAnswerView(Context context, int no, MTOQuestion question, T questionView) {
        super(context, no, question, questionView);

        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // This uses the same dp padding as the add-to-UDB row: 10 at the sides, 20 on top, 60
        // below.
        this.setPadding(Globals.dpToPx(10),Globals.dpToPx(20),Globals.dpToPx(10),Globals.dpToPx(60));

        RelativeLayout rlContainer = new RelativeLayout(this.getContext());
        rlContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        this.addView(rlContainer);

        final Button knowButton = new Button(context);

        // The button is a fixed 200 by 44 dp, centred in the RelativeLayout, which itself spans
        // the row width.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Globals.dpToPx(200), Globals.dpToPx(44));
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        if (mQVInterface.getCanAnswer(mQuestion.no()))
        {
            knowButton.setText(context.getString(R.string.dont_know_answer));
        }else {
            knowButton.setText(context.getString(R.string.know_answer));
        }
        knowButton.setTextColor(textColorDark());
        knowButton.setBackgroundColor(Color.RED);

        knowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mQVInterface.canAnswer(mQuestion.no());
                if (mQVInterface.getCanAnswer(mQuestion.no())) {
                    knowButton.setText(MTestMApplication.sContext.getString(R.string.dont_know_answer));
                } else {
                    knowButton.setText(MTestMApplication.sContext.getString(R.string.know_answer));
                }
            }
        });

        final SeeAnswerButton seeAnswerButton = new SeeAnswerButton(context);

        // The first label comes from the flag already stored for this question, so the view starts
        // from whatever state the interface holds.
        if (mQVInterface.getCanAnswer(mQuestion.no()))
        {
            seeAnswerButton.setText(context.getString(R.string.dont_know_answer));
        }else {
            seeAnswerButton.setText(context.getString(R.string.know_answer));
        }

        seeAnswerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is decided by reading the flag back after canAnswer, not by flipping
                // it locally. If canAnswer leaves the flag unchanged, the label stays the same.
                mQVInterface.canAnswer(mQuestion.no());
                if (mQVInterface.getCanAnswer(mQuestion.no())) {
                    // Strings here come from the application-wide MTestMApplication.sContext
                    // rather than the constructor's context.
                    seeAnswerButton.setText(MTestMApplication.sContext.getString(R.string.dont_know_answer));
                } else {
                    seeAnswerButton.setText(MTestMApplication.sContext.getString(R.string.know_answer));
                }
            }
        });
        seeAnswerButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false does not consume the touch, so the click listener above still
                // runs.
                return false;
            }
        });
        rlContainer.addView(seeAnswerButton, params);
    }
}
