/*
 * Renders a choice question as one row per option, followed by an optional result line, and keeps
 * the selection in sync with mQVInterface. Each row holds a 42 dp option button plus a description
 * view. The selection lives in the buttons' selected state: reloadData, called at the end of the
 * constructor, writes the stored or correct answers into the buttons, and fillData reads them back
 * and passes them to markChoiceAnswers. Answers are 1-based positions in choiceOptionButtons,
 * which follows the order of getAllOptionNoes. Clicks are wired only while canSeeCorrectAnswer is
 * false; for single-choice types, a click then clears the other buttons and reports an answer
 * event.
 */
package com.quasavo.mtestm.questionview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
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

public class QuestionChoiceView<T extends IQuestionView> extends BaseQuestionView<T> {
    static final String TAG = "QuestionChoiceView";
    /**
     * Every option button gets this same id. clickHiddenButton relies on each row holding exactly
     * one such button, so findViewById on a row returns that row's button.
     */
    static final int CheckBoxId = 2;
    /**
     * Index i holds the button for the i-th entry of getAllOptionNoes, so a stored answer n maps
     * to index n - 1.
     */
    private List<Button> choiceOptionButtons;

    public QuestionChoiceView(Context context, int no, MTOQuestion question, T questionView) {
        super(context, no, question, questionView);

        this.setOrientation(LinearLayout.VERTICAL);
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        this.setPadding(Globals.dpToPx(10),Globals.dpToPx(10),Globals.dpToPx(10), 0);
        choiceOptionButtons = new ArrayList<>();
        //  选项
        int[] optionNoes = question.getAllOptionNoes();
        Log.d(TAG, "question no " + mQuestion.no() + " choice view created");
        for (Integer optionNo : optionNoes) {
            // The loop uses optionNo for marking and labels, and uses actualOptionNo only to pick
            // the description text from optionDescs.
            int actualOptionNo = question.getActualChoiceOptionNo(optionNo);

            LinearLayout llContainer = new LinearLayout(context);
            llContainer.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = Globals.dpToPx(12);
            llContainer.setLayoutParams(params);
            // Tapping anywhere on the row toggles the option, but only while the correct answer is
            // hidden; otherwise the rows get no click handling.
            if (!mQVInterface.canSeeCorrectAnswer(mNo)) {
                llContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickHiddenButton(v);
                    }
                });
            }

            final Button button = new Button(context);
            button.setBackgroundResource(android.R.color.transparent);
            button.setPadding(0, 0, 0, 0);
            // When both the correct answer and the result are visible, each option is coloured
            // once here. Correct options get the correct image and white text, wrong options the
            // user picked get the wrong image, and the rest get the exclude image. In every other
            // case the button starts with the unselected look.
            if (mQVInterface.canSeeCorrectAnswer(mNo) && mQVInterface.canSeeResult(mNo)) {
                if (question.markChoiceAnswer(optionNo)) {
                    button.setBackgroundResource(R.mipmap.btn_test_option_correct);
                    button.setTextColor(textColorWhite());
                }
                else {
                    if (mQVInterface.isChoiceAnswered(mNo, question, optionNo)) {
                        button.setBackgroundResource(R.mipmap.btn_test_option_wrong);
                        button.setTextColor(textColorBlue());
                    }
                    else {
                        button.setBackgroundResource(R.mipmap.btn_test_option_exclude);
                        button.setTextColor(textColorBlue());
                    }
                }
            }
            else {
                button.setBackgroundResource(R.mipmap.btn_test_option_unselect);
                button.setTextColor(textColorBlue());
            }
            button.setGravity(Gravity.CENTER);
            // The label size scales with mTextSizeRatio; a ratio of 1 gives 17.
            button.setTextSize(mTextSizeRatio * 17);
            button.setText(mQVInterface.stringOfOptionNo(optionNo));
            this.choiceOptionButtons.add(button);
            button.setId(CheckBoxId);
            if (!mQVInterface.canSeeCorrectAnswer(mNo)) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickOption(v);
                    }
                });
            }

            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(Globals.dpToPx(42), Globals.dpToPx(42));
            btnParams.gravity = Gravity.CENTER_VERTICAL;
            llContainer.addView(button, btnParams);

            View view = createDescViewWith(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, mQuestion.optionDescs(), actualOptionNo);
            // While answering, tapping the description toggles this row's button, the same as
            // tapping the button itself.
            if (!mQVInterface.canSeeCorrectAnswer(mNo)) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickOption(button);
                    }
                });
            }

            LinearLayout.LayoutParams btnParams1 = (LinearLayout.LayoutParams) view.getLayoutParams();
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The minimum height matches the 42 dp button, so short descriptions still line up
            // with it.
            view.setMinimumHeight(Globals.dpToPx(42));
            params1.leftMargin = Globals.dpToPx(10);
            llContainer.addView(view, params1);
            this.addView(llContainer);
        }


        // The result line is red when isCorrect reports false and dark otherwise; its text comes
        // from answerResult.
        if (mQVInterface.canSeeResult(mNo)) {
            TextView textView = new TextView(context);
            textView.setTextSize(mTextSizeRatio * 16);
            textView.setTextColor(textColorDark());
            if (!mQVInterface.isCorrect(mNo, question)) {
                textView.setTextColor(textColorRed());
            }
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setText(mQVInterface.answerResult(mNo, question));
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params1.bottomMargin = Globals.dpToPx(10);
            this.addView(textView, params1);
        }

        // This runs after all buttons exist, so the selected state can be applied by index.
        reloadData();
    }

    /**
     * First clears every button's selected flag and, while answering, resets its look; when the
     * correct answer is visible, the colours set in the constructor are kept. Then it selects the
     * buttons named by the answers: the question's own correct answers when those are visible,
     * otherwise the user's stored ones.
     */
    @Override
    public void reloadData() {        //  显示已选答案
        for (int i = 0; i < choiceOptionButtons.size(); ++i) {
            choiceOptionButtons.get(i).setSelected(false);
            if (!mQVInterface.canSeeCorrectAnswer(mNo)) {
                choiceOptionButtons.get(i).setBackgroundResource(R.mipmap.btn_test_option_unselect);
                choiceOptionButtons.get(i).setTextColor(textColorBlue());
            }
        }
        int[] answers;
        if (mQVInterface.canSeeCorrectAnswer(mNo))
            answers = mQuestion.getChoiceAnswers();
        else
            answers = mQVInterface.getChoiceAnswers(mNo, mQuestion);
        for (int i = 0; answers != null && i < answers.length; ++i) {
            // Answers are 1-based: with answers {2, 4}, the second and fourth buttons are
            // selected. Values outside 1..size are skipped, and a null array selects nothing.
            int answerIndex = answers[i] - 1;
            if (answerIndex >= 0 && answerIndex < choiceOptionButtons.size()) {
                Button button = choiceOptionButtons.get(answerIndex);
                button.setSelected(true);
                if (mQVInterface.canSeeCorrectAnswer(mNo)) {
                    button.setBackgroundResource(R.mipmap.btn_test_option_correct);
                    button.setTextColor(textColorWhite());
                }
                else {
                    button.setBackgroundResource(R.mipmap.btn_test_option_selected);
                    button.setTextColor(textColorWhite());
                }
                Log.d(TAG, "question no " + mQuestion.no() + " reloadData answer = " + answerIndex);
            }
        }
    }

    /**
     * Stores nothing in viewing or turned-in mode, or while the correct answer is shown, because
     * then the selection reflects the correct answer rather than the user's input.
     */
    @Override
    public void fillData() {
        if (mQVInterface.answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing
                || mQVInterface.answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_TurnedIn)
            return;
        if (mQVInterface.canSeeCorrectAnswer(mNo))
            return;
        Log.d(TAG, "fillData question no " + mQuestion.no());
        List<Integer> array =  new ArrayList<>();
        for (int i = 0; i < choiceOptionButtons.size(); ++i) {
            if (choiceOptionButtons.get(i).isSelected()) {
                // Converts back to the 1-based form that reloadData reads. With the first and
                // third buttons selected this sends {1, 3}; with none selected it sends an empty
                // array.
                int optionNo = i + 1;
                array.add(new Integer(optionNo));
                Log.d(TAG, "question no " + mQuestion.no() + " fillData answer = " + optionNo);
            }
        }
        int[] answers = new int[array.size()];
        for (int i = 0; i < array.size(); ++i) {
            answers[i] = array.get(i);
        }
        mQVInterface.markChoiceAnswers(mNo, mQuestion, answers);
    }

    private Drawable getDrawableCheck(int id_drawable, int id_checkdrawable){
        Drawable d = getContext().getResources().getDrawable(id_drawable);
        Drawable check_d = getContext().getResources().getDrawable(id_checkdrawable);
        return LayerDrawable.createDrawableStateListChecked(d, check_d);
    }

    private void clickOption(View v) {
        Button button = (Button) v;
        // The click toggles rather than sets, so tapping a selected option deselects it, for
        // single choice too.
        button.setSelected(!button.isSelected());
        if (button.isSelected()) {
            button.setBackgroundResource(R.mipmap.btn_test_option_selected);
            button.setTextColor(textColorWhite());
        }
        else {
            button.setBackgroundResource(R.mipmap.btn_test_option_unselect);
            button.setTextColor(textColorBlue());
        }
        // For single-choice types, every other button is cleared and onAnswerEvent fires after
        // each tap. Multiple-choice taps only change the tapped button and send no event.
        if (mQuestion.type() == MTOQuestion.MTQuestionType_SingleChoice || mQuestion.type() == MTOQuestion.MTQuestionType_FixedSingleChoice) {
            for (Button o : choiceOptionButtons) {
                if (o != v) {
                    o.setSelected(false);
                    o.setBackgroundResource(R.mipmap.btn_test_option_unselect);
                    o.setTextColor(textColorBlue());
                }
            }
            mQVInterface.onAnswerEvent(mNo, mQuestion);
        }
    }

    private void clickHiddenButton(View v) {
        // v is the row container, and the search returns that row's option button; a null result
        // is ignored.
        Button button = (Button)v.findViewById(CheckBoxId);
        if (button != null)
            clickOption(button);
    }
}
