/*
 * Shows one centred button that toggles the question's membership in the wrongs list through the
 * interface. The label comes from isWrongQuestion at construction. Each click asks isWrongQuestion
 * again, so the button acts on the interface's current state rather than on a local flag.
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

public class QuestionWrongActionView<T extends IQuestionView> extends BaseQuestionView<T> {
    public QuestionWrongActionView(Context context, int viewMode, MTOQuestion q, T qvInterface) {
        super(context, viewMode, q, qvInterface);
        setOrientation(LinearLayout.HORIZONTAL);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Padding is 20dp on top and 60dp at the bottom, leaving extra space below the button.
        setPadding(Globals.dpToPx(10), Globals.dpToPx(20), Globals.dpToPx(10), Globals.dpToPx(60));

        RelativeLayout rl = new RelativeLayout(getContext());
        rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        addView(rl);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Globals.dpToPx(200), Globals.dpToPx(44));
        // -1 is the value of RelativeLayout.TRUE, which centres the 200×44dp button in rl.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        final SeeAnswerButton button = new SeeAnswerButton(context);
        if (mQVInterface.isWrongQuestion(mQuestion)) {
            button.setText(context.getString(R.string.remove_from_wrongs));
        } else {
            button.setText(context.getString(R.string.add_to_wrongs));
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View arg) {
                // After removing or adding, the label switches to the opposite action, so it
                // always names what the next tap will do.
                if (mQVInterface.isWrongQuestion(mQuestion)) {
                    mQVInterface.removeFromWrongs(mQuestion);
                    button.setText(MTestMApplication.sContext.getString(R.string.add_to_wrongs));
                } else {
                    mQVInterface.addToWrongs(mQuestion);
                    button.setText(MTestMApplication.sContext.getString(R.string.remove_from_wrongs));
                }
            }
        });
        // Returning false leaves the touch unconsumed, so the button's own touch handling still
        // runs and the click listener fires.
        button.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        rl.addView(button, params);
    }
}
