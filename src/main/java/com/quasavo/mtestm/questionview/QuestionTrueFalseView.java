/*
 * Shows a true/false question as two option rows, True first and False second, each a round button
 * beside its text. While the correct answer is hidden the user can tap a row or its button.
 * clickOption keeps at most one button selected and reports the event to the question view
 * interface, and fillData later turns the selection into "T" or "F" and stores it through the
 * interface. When the correct answer may be seen, no click handlers are attached. reloadData
 * restores the selection from stored answers, or from the question's correct answers when those
 * are visible.
 */
package com.quasavo.mtestm.questionview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.viewmodel.TakeQuestionViewModel;

import java.util.ArrayList;
import java.util.List;

public class QuestionTrueFalseView<T extends IQuestionView> extends BaseQuestionView<T> {

    static final String TAG = "QuestionTrueFalseView";

    /**
     * Index 0 is the True button and index 1 the False button; reloadData and fillData rely on
     * this order.
     */
    private List<Button> choiceOptionButtons;
    /**
     * Both buttons get this same id; the lookup goes through the tapped row, so it finds that
     * row's own button.
     */
    static final int CheckBoxId = 2;


    public QuestionTrueFalseView(Context context, int no, MTOQuestion question, T qvInterface) {
        super(context, no, question, qvInterface);
        super.setOrientation(LinearLayout.VERTICAL);
        super.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        super.setPadding(Globals.dpToPx(10), Globals.dpToPx(10), Globals.dpToPx(10), 0);

        choiceOptionButtons = new ArrayList<>();
        boolean[] tf_values = {true, false};

        for (int i = 0; i < tf_values.length; i++) {
            final boolean tf = tf_values[i];
            LinearLayout optionLayout = new LinearLayout(context);
            optionLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.bottomMargin = Globals.dpToPx(12);
            optionLayout.setLayoutParams(params);
            // Row taps are only wired while the correct answer is hidden, and they forward to the
            // button inside the row.
            if (!super.mQVInterface.canSeeCorrectAnswer(super.mNo)) {
                optionLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickHiddenButton(view);
                    }
                });
            }

            Button optionButton = new Button(context);
            optionButton.setBackgroundResource(android.R.color.transparent);
            optionButton.setPadding(0, 0, 0, 0);
            // Both checks must pass for the correct/excluded marking; otherwise the selector
            // drawable and colour list are used.
            if (super.mQVInterface.canSeeCorrectAnswer(super.mNo)
                    && super.mQVInterface.canSeeResult(super.mNo)) {
                // The option for which markTrueFalseAnswer returns true gets the correct image,
                // and the other gets the excluded one.
                if (question.markTrueFalseAnswer(tf)) {
                    optionButton.setBackgroundResource(R.mipmap.btn_test_option_correct);
                    optionButton.setTextColor(textColorWhite());
                } else {
                    optionButton.setBackgroundResource(R.mipmap.btn_test_option_exclude);
                    optionButton.setTextColor(textColorBlue());
                }
            } else {
                optionButton.setBackgroundResource(R.drawable.checkbox_choice_bg_selector);
                optionButton.setTextColor(getResources().getColorStateList(R.color.checkbox_choice_text_color));
            }
            optionButton.setGravity(Gravity.CENTER);
            optionButton.setText("");
            choiceOptionButtons.add(optionButton);

            optionButton.setId(CheckBoxId);
            if (!super.mQVInterface.canSeeCorrectAnswer(super.mNo)) {
                optionButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickOption(view);
                    }
                });
            }
            LinearLayout.LayoutParams lop = new LinearLayout.LayoutParams(Globals.dpToPx(42), Globals.dpToPx(42));
            lop.gravity = Gravity.CENTER_VERTICAL;

            optionLayout.addView(optionButton, lop);

            TextView textView = new TextView(getContext());
            textView.setTextSize(18 * mTextSizeRatio);
            if (tf)
                textView.setText(context.getString(R.string._true));
            else
                textView.setText(context.getString(R.string._false));
            textView.setTextColor(textColorDark());

            textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            params = (LayoutParams) textView.getLayoutParams();
            params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            textView.setMinimumHeight(Globals.dpToPx(42));
            params.leftMargin = Globals.dpToPx(10);
            optionLayout.addView(textView, params);
            addView(optionLayout);
        }

        // The result line turns red when the interface reports the answer as not correct.
        if (super.mQVInterface.canSeeResult(super.mNo)) {
            TextView resultLabel = new TextView(context);
            resultLabel.setTextSize(16 * mTextSizeRatio);
            resultLabel.setTextColor(textColorDark());
            if (!super.mQVInterface.isCorrect(super.mNo, super.mQuestion))
                resultLabel.setTextColor(textColorRed());
            resultLabel.setGravity(Gravity.CENTER_VERTICAL);
            resultLabel.setText(super.mQVInterface.answerResult(super.mNo, super.mQuestion));
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, Globals.dpToPx(48));
            params.bottomMargin = Globals.dpToPx(10);
            addView(resultLabel, params);
        }

        reloadData();
    }

    /**
     * Clears every selection, then selects the button matching the first answer entry and gives it
     * the selected image. A null or empty array, or an empty first entry, leaves nothing selected.
     */
    public void reloadData() {
        for (int i = 0; i < choiceOptionButtons.size(); i++) {
            choiceOptionButtons.get(i).setSelected(false);
        }

        String[] ans = super.mQVInterface.canSeeCorrectAnswer(super.mNo) ?
                super.mQuestion.getTrueFalseAnswers() :
                super.mQVInterface.getTrueFalseAnswers(super.mNo, super.mQuestion);

        int selected = -1;
        if (ans != null && ans.length>0 && ans[0].length()>0) {
            // A case-insensitive "T" selects True; any other non-empty value selects False.
            if (ans[0].compareToIgnoreCase("T")==0)
                selected=0;
            else
                selected=1;
        }

        for (int i = 0; i < 2; i++) {
            if (selected == i) {
                Button button = choiceOptionButtons.get(selected);
                button.setSelected(true);
                button.setBackgroundResource(R.mipmap.btn_test_option_selected);
                button.setTextColor(textColorWhite());
            }
        }
    }

    /**
     * Writes the current choice back through markTrueFalseAnswers; nothing is written in Viewing
     * or TurnedIn mode or while the correct answer is shown.
     */
    public void fillData() {
        // answers are not stored in these answer modes
        if (super.mQVInterface.answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing
                || super.mQVInterface.answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_TurnedIn) {
            return;
        }

        if (super.mQVInterface.canSeeCorrectAnswer(super.mNo)) {
            return;
        }

        List<String> ans = new ArrayList<String>();
        // Since at most one button is ever selected, the array holds either one entry, "T" or "F",
        // or none when nothing is chosen, and an empty array is still passed on.
        for (int i = 0; i < choiceOptionButtons.size(); i++) {
            Button button = choiceOptionButtons.get(i);
            if (button.isSelected()) {
                if (i==0)
                    ans.add("T");
                else
                    ans.add("F");
            }
        }
        String[] answers = new String[ans.size()];
        for (int i=0; i<ans.size(); i++) {
            answers[i]=ans.get(i);
        }
        super.mQVInterface.markTrueFalseAnswers(super.mNo, super.mQuestion, answers);
    }

    /**
     * Loads both drawables by resource id and passes them to
     * LayerDrawable.createDrawableStateListChecked, returning its result.
     */
    private Drawable getDrawableCheck(int resId, int checkResId) {
        Drawable normal = getContext().getResources().getDrawable(
                resId);
        Drawable checked = getContext().getResources().getDrawable(
                checkResId);
        return LayerDrawable.createDrawableStateListChecked(
                normal, checked);
    }


    /**
     * A tap toggles the button, so tapping a selected option clears it and leaves no answer. Every
     * other button is reset to unselected, and then the interface is told that an answer changed.
     */
    private void clickOption(View v) {
        Button button = (Button) v;
        button.setSelected(!button.isSelected());

        if (button.isSelected()) {
	    	button.setBackgroundResource(R.mipmap.btn_test_option_selected);
            button.setTextColor(textColorWhite());
        } else {
	    	button.setBackgroundResource(R.mipmap.btn_test_option_unselect);
            button.setTextColor(textColorBlue());
        }
        for(Button bt:choiceOptionButtons){
            if(bt==v) continue;
            bt.setSelected(false);
            bt.setBackgroundResource(R.mipmap.btn_test_option_unselect);
            bt.setTextColor(textColorBlue());
        }
        super.mQVInterface.onAnswerEvent(super.mNo, super.mQuestion);
    }

    /**
     * v is the option row; findViewById searches that row's children, so CheckBoxId resolves to
     * the row's own button.
     */
    private void clickHiddenButton(View v) {
        Button button = (Button) v.findViewById(CheckBoxId);
        if (button != null)
            clickOption(button);
    }
}
