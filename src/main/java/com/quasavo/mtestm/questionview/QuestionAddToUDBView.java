/*
 * Builds a full-width row holding one centered button that adds the current question to the UDB
 * through the shared mQVInterface. The constructor asks the interface whether question mNo is
 * already a UDB question, and that answer sets the button's label, text colour and enabled state.
 * A click forwards mQuestion.no() to questionAddToUDB.
 */
package com.quasavo.mtestm.questionview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.view.SeeAnswerButton;

public class QuestionAddToUDBView<T extends IQuestionView> extends BaseQuestionView<T> {
    public QuestionAddToUDBView(Context context, int no, MTOQuestion question, T questionView) {
        super(context, no, question, questionView);

        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Padding in dp is 10 at the sides, 20 on top and 60 below, so the button has extra space
        // under it.
        this.setPadding(Globals.dpToPx(10),Globals.dpToPx(20),Globals.dpToPx(10),Globals.dpToPx(60));

        RelativeLayout rlContainer = new RelativeLayout(this.getContext());
        rlContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        this.addView(rlContainer);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Globals.dpToPx(200), Globals.dpToPx(44));
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        SeeAnswerButton button = new SeeAnswerButton(context);
        // When the question is already in the UDB, the button is disabled and drawn with lighter
        // text, so Android will not deliver the click below. Otherwise it is enabled with dark
        // text.
        if (mQVInterface.questionIsUDBQuestion(mNo)) {
            button.setText(context.getString(R.string.added_question_to_udb));
            button.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_light, R.color.mt_text_light));
            button.setEnabled(false);
        } else {
            button.setText(context.getString(R.string.add_question_to_udb));
            button.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_dark, R.color.mt_text_dark));
            button.setEnabled(true);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mQVInterface.questionAddToUDB(mQuestion.no());
            }
        });
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so the button's normal handling
                // still runs and the click listener fires.
                return false;
            }
        });
        rlContainer.addView(button, params);
    }
}
