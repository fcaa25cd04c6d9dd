/*
 * Lets the user pair each option of a matching question with one matching number. Each option row
 * has a 42dp button tagged with its row index and a description. matchingOptions holds the chosen
 * number per row, with 0 meaning unanswered. Tapping a button opens a shared popup of candidate
 * numbers; a pick updates that row. reloadData loads the answers into matchingOptions and repaints
 * the buttons, fillData hands them back to the delegate, and when results are visible a verdict
 * line is added. Tap handling depends on matchingOptionIndex, which is set on each button tap and
 * read when a popup choice is made.
 */
package com.quasavo.mtestm.questionview;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.viewmodel.TakeQuestionViewModel;

import java.util.ArrayList;
import java.util.List;

public class QuestionMatchingView<T extends IQuestionView> extends BaseQuestionView<T> {
    /**
     * Parallel to matchingOptions: index i holds the button of option row i, so both lists must
     * grow together.
     */
    List<Button> matchingOptionButtons = new ArrayList<>();
    List<Integer> matchingOptions = new ArrayList<>();
    /**
     * Row of the most recently tapped button; matchingChooseAction writes the popup's choice into
     * this row.
     */
    int matchingOptionIndex;
    /**
     * Created lazily on the first tap and reused for every row afterwards.
     */
    PopupWindow popupWindow = null;

    public QuestionMatchingView(Context context, int no, MTOQuestion question, T qvDelegat) {
        super(context, no, question, qvDelegat);

        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setPadding(Globals.dpToPx(10), 0, Globals.dpToPx(10), 0);

        int index = 0;

        for(Integer optionNo : question.getAllOptionNoes()) {      // optionNo as integer
            LinearLayout. LayoutParams params;

            LinearLayout optionView = new LinearLayout(context);
            optionView.setOrientation(LinearLayout.HORIZONTAL);
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.bottomMargin = Globals.dpToPx(12);
            optionView.setLayoutParams(params);

            Button button = new Button(context);
            button.setBackgroundResource(R.mipmap.btn_test_match_unanswer);
            button.setGravity(Gravity.CENTER);
            // The tag is the row's position, counting up from 0, which is how clickMatchingOption
            // finds the matching entry in both lists.
            button.setTag(index++);
            button.setTextSize(17.0f * mTextSizeRatio);
            // When the correct answer is shown, no listener is attached, so the buttons cannot
            // open the picker.
            if(!mQVInterface.canSeeCorrectAnswer(mNo)) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickMatchingOption(v);
                    }
                });
            }
            button.setTextColor(textColorWhite());
            button.setPadding(0, 0, 0, 0);
            params = new LayoutParams(Globals.dpToPx(42), Globals.dpToPx(42));
            params.gravity = Gravity.CENTER_VERTICAL;
            optionView.addView(button, params);
            matchingOptionButtons.add(button);
            // Each row starts unanswered (0) until reloadData copies in stored or correct answers.
            matchingOptions.add(new Integer(0));

            View optionDescView = createDescViewWith(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, question.optionDescs(), optionNo);
            LayoutParams lp2 = (LayoutParams)optionDescView.getLayoutParams();
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            optionDescView.setMinimumHeight(Globals.dpToPx(42));
            params.leftMargin = Globals.dpToPx(10);
            optionView.addView(optionDescView, params);

            addView(optionView);
        }

        // result
        if(mQVInterface.canSeeResult(mNo)) {
            String resultTitle = mQVInterface.answerResult(mNo, question);
            TextView resultTextView = new TextView(context);
            resultTextView.setTextSize(16.0f * mTextSizeRatio);
            resultTextView.setTextColor(textColorDark());
            // Wrong answers turn the verdict text red; any other case keeps the dark colour.
            if(!mQVInterface.isCorrect(mNo, question)) {
                resultTextView.setTextColor(textColorRed());
            }
            resultTextView.setGravity(Gravity.CENTER_VERTICAL);
            resultTextView.setText(resultTitle);

            LayoutParams textViewParam = new LayoutParams(LayoutParams.MATCH_PARENT, Globals.dpToPx(48));
            textViewParam.bottomMargin = Globals.dpToPx(10);
            addView(resultTextView, textViewParam);
        }

        // Called last, after every row exists, so reloadData can fill all buttons.
        reloadData();
    }

    @Override
    public void reloadData() {
        int[] answers;

        if(mQVInterface.canSeeCorrectAnswer(mNo)) {
            answers = mQuestion.getMatchingAnswers();
        } else {
            answers = mQVInterface.getMatchingAnswers(mNo, mQuestion);
        }

        for(int i = 0; answers != null && i < matchingOptions.size(); i++) {
            if(i < answers.length) matchingOptions.set(i, answers[i]);
        }

        int[] correctAnswers = mQuestion.getMatchingAnswers();
        for(int i = 0; i < matchingOptions.size(); i++) {
            int optionNo = matchingOptions.get(i);
            Button button = matchingOptionButtons.get(i);

            if(optionNo == 0) {
                button.setBackgroundResource(R.mipmap.btn_test_match_unanswer);
                button.setTextColor(textColorBlue());
                button.setText("");
            } else {
                String title = mQVInterface.stringOfOptionNo(optionNo);

                // Whenever results are visible, a filled row gets the correct background only when
                // it matches the question's correct answer for that row.
                if(mQVInterface.canSeeResult(mNo) && correctAnswers != null
                        && i < correctAnswers.length && correctAnswers[i] == optionNo) {
                    button.setBackgroundResource(R.mipmap.btn_test_option_correct);
                } else {
                    button.setBackgroundResource(R.mipmap.btn_test_option_selected);
                }
                button.setTextColor(textColorWhite());
                button.setText(title);
            }
        }
    }

    @Override
    public void fillData() {
        if(mQVInterface.answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing ||
                mQVInterface.answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_TurnedIn ||
                mQVInterface.canSeeCorrectAnswer(mNo)) return;

        List<Integer> answers = new ArrayList<>();
        for(int i = 0; i < matchingOptions.size(); i++) {
            answers.add(matchingOptions.get(i));
        }
        int[] intAnswers = new int[answers.size()];
        for(int i = 0; i < answers.size(); i++) {
            intAnswers[i] = answers.get(i);
        }
        mQVInterface.markMatchingAnswers(mNo, mQuestion, intAnswers);
    }

    /**
     * Builds the candidate list for the tapped row and opens the picker below its button. A row
     * that already has a number gets 0 first, which lets the user clear it. Then every matching
     * number except the row's current one follows. With matching numbers 1, 2 and 3: a row holding
     * 2 offers [0, 1, 3], while an empty row offers [1, 2, 3].
     */
    private void clickMatchingOption(View v) {
        if(mQVInterface.canSeeCorrectAnswer(mNo)) return;

        Button button = (Button)v;
        int optionIndex = (int) button.getTag();
        // Must be stored before the popup opens, because the popup's buttons only carry the chosen
        // number and rely on this field to know which row to update.
        matchingOptionIndex = optionIndex;
        if(optionIndex >= 0) {
            int selectedOptionNo = matchingOptions.get(optionIndex);
            List<Integer> otherOptionNoes = new ArrayList<>();
            if(selectedOptionNo != 0) {
                otherOptionNoes.add(0);
            }
            for (Integer optionNo : mQuestion.getAllMatchingNoes()) {       // optionNo as integer
                for (Integer selOptionNo : matchingOptions) {
                    if (selOptionNo.intValue() == optionNo.intValue()) {
                        break;
                    }
                }
                // every matching no except the one already chosen for this option
                if (selectedOptionNo != optionNo) otherOptionNoes.add(optionNo);
            }

            View contentView = getMatchingView(otherOptionNoes, button);
            popUpView(button, contentView);
        }
    }

    /**
     * The window is not focusable and closes on outside touches; a background drawable is set so
     * those outside touches are delivered and close it. Each call swaps in the new content and
     * anchors the window 12dp below the tapped button.
     */
    private void popUpView(View v, View contentView) {
        if (popupWindow == null) {
            popupWindow = new PopupWindow(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(false);  // 不可获得焦点
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        }

        popupWindow.setContentView(contentView);
        popupWindow.showAsDropDown(v, 0, Globals.dpToPx(12));
    }

    /**
     * Lays out one 40dp button per candidate in a horizontal strip. Each button is tagged with its
     * number; 0 shows the unanswered background and no text. The strip sits in a horizontal scroll
     * view so long candidate lists can scroll.
     */
    private View getMatchingView(List<Integer> otherOptionNoes, Button button) {
        LinearLayout matchingView = new LinearLayout(getContext());
        LayoutParams matchingViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        matchingView.setOrientation(LinearLayout.HORIZONTAL);
        matchingView.setBackgroundResource(R.drawable.btn_see_answer);
        matchingView.setPadding(0, Globals.dpToPx(10), 0, Globals.dpToPx(10));
        matchingView.setLayoutParams(matchingViewParams);

        for(int i = 0; i < otherOptionNoes.size(); i++) {
            Button matchingButton = new Button(getContext());
            matchingButton.setBackgroundResource(R.mipmap.btn_test_option_unselect);
            matchingButton.setGravity(Gravity.CENTER);
            LayoutParams params = new LayoutParams(Globals.dpToPx(40), Globals.dpToPx(40));
            params.leftMargin = Globals.dpToPx(15);
            params.rightMargin = Globals.dpToPx(15);
            params.topMargin = Globals.dpToPx(10);
            params.bottomMargin = Globals.dpToPx(10);
            matchingView.addView(matchingButton, params);
            if(otherOptionNoes.get(i) == 0) {
                matchingButton.setBackgroundResource(R.mipmap.btn_test_match_unanswer);
            } else {
                matchingButton.setText(mQVInterface.stringOfOptionNo(otherOptionNoes.get(i)));
            }
            matchingButton.setTag(otherOptionNoes.get(i));
            matchingButton.setPadding(0, 0, 0, 0);

            matchingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    matchingChooseAction(v);
                }
            });
        }

        HorizontalScrollView hsv = new HorizontalScrollView(getContext());
        hsv.setHorizontalScrollBarEnabled(false);
        LayoutParams hsvParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        hsv.setLayoutParams(hsvParams);
        hsv.setMinimumHeight(Globals.dpToPx(60));
        hsv.addView(matchingView);
        return hsv;
    }

    /**
     * Only reachable from a popup button, so popupWindow already exists here. The row's button and
     * its entry in matchingOptions are updated together; the choice is only passed to the delegate
     * when fillData runs.
     */
    private void matchingChooseAction(View v) {
        int optionNo = (int) v.getTag();
        Button button = matchingOptionButtons.get(matchingOptionIndex);
        if(optionNo == 0) {
            button.setBackgroundResource(R.mipmap.btn_test_match_unanswer);
            button.setText("");
        } else {
            button.setBackgroundResource(R.mipmap.btn_test_option_selected);
            button.setText(mQVInterface.stringOfOptionNo(optionNo));
            button.setTextColor(textColorWhite());
        }
        matchingOptions.set(matchingOptionIndex, optionNo);
        if(popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
