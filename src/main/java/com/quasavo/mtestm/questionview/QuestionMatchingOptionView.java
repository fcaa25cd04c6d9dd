/*
 * Lists the responses of a matching question as read-only rows under a "responses" title bar. For
 * each matching number the question reports, a row pairs a disabled button labelled with that
 * number's display string with the matching description it refers to. Nothing here is editable or
 * stored back: the buttons are disabled and no listeners are set.
 */
package com.quasavo.mtestm.questionview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOQuestion;

public class QuestionMatchingOptionView<T extends IQuestionView> extends BaseQuestionView<T> {

    public QuestionMatchingOptionView(Context context, int no, MTOQuestion question, T qvDelegat) {
        super(context, no, question, qvDelegat);

        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout titleLayout = new LinearLayout(context);
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        // The bar height comes from calViewHeight(40), converted from dp to pixels, and the 12dp
        // bottom margin separates the bar from the first row.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Globals.dpToPx(calViewHeight(40)));
        layoutParams.bottomMargin = Globals.dpToPx(12);
        titleLayout.setLayoutParams(layoutParams);
        titleLayout.setBackgroundColor(titleBackgroundColor());
        titleLayout.setPadding(Globals.dpToPx(10), 0, Globals.dpToPx(10), 0);

        TextView titleTextView = new TextView(getContext());
        titleTextView.setTextSize(19.0f * mTextSizeRatio);
        titleTextView.setTextColor(textColorLight());
        titleTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        titleTextView.setText(context.getString(R.string.responses));

        LayoutParams titleTextViewPm = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // A weight of 1 lets the title text fill the bar, so its left and vertical-centre gravity
        // places it against the 10dp left padding.
        titleTextViewPm.weight = 1;
        titleLayout.addView(titleTextView, titleTextViewPm);
        addView(titleLayout);

        for(Integer optionNo : mQuestion.getAllMatchingNoes()) {      // matchingNo as integer
            LinearLayout. LayoutParams params;

            LinearLayout optionView = new LinearLayout(context);
            optionView.setOrientation(LinearLayout.HORIZONTAL);
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.bottomMargin = Globals.dpToPx(12);
            optionView.setLayoutParams(params);
            optionView.setPadding(Globals.dpToPx(10), 0, Globals.dpToPx(10), 0);

            Button button = new Button(context);
            button.setBackgroundResource(R.mipmap.btn_test_option_unselect);
            button.setGravity(Gravity.CENTER);
            // Disabled so the label only shows which response this row is; picking happens in the
            // matching view, not here.
            button.setEnabled(false);
            button.setPadding(0, 0, 0, 0);
            // The button text is the delegate's display string for the matching number, while the
            // description below is chosen through a separate lookup.
            button.setText(mQVInterface.stringOfOptionNo(optionNo));
            button.setTextColor(textColorBlue());
            button.setTextSize(17.0f * mTextSizeRatio);
            params = new LayoutParams(Globals.dpToPx(42), Globals.dpToPx(42));
            params.gravity = Gravity.CENTER_VERTICAL;
            optionView.addView(button, params);

            // The description is picked by the number returned from getActualChoiceOptionNo, not
            // by optionNo itself, so the label and the text can use different numberings.
            int matchingNo = mQuestion.getActualChoiceOptionNo(optionNo);
            View optionDescView = createDescViewWith(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, mQuestion.matchingDescs(), matchingNo);
            LayoutParams lp2 = (LayoutParams)optionDescView.getLayoutParams();
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // A 42dp minimum height matches the 42dp button, so short descriptions still line up
            // with it.
            optionDescView.setMinimumHeight(Globals.dpToPx(42));
            params.leftMargin = Globals.dpToPx(10);
            optionView.addView(optionDescView, params);

            addView(optionView);
        }
    }
}
