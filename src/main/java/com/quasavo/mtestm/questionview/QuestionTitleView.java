/*
 * Draws the header bar above a question, with a left label naming the question type and a right
 * label showing the question's 1-based position and the total count. The position is drawn larger
 * and in its own colour. The constructor lays out both labels and then calls reloadData, which
 * must run after the labels exist and can be called again to refresh their text.
 */
package com.quasavo.mtestm.questionview;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.viewmodel.TakeQuestionViewModel;

/**
 * Uses the question, number, interface and text scale held by BaseQuestionView.
 */
public class QuestionTitleView<T extends IQuestionView> extends BaseQuestionView<T> {
    /**
     * Both labels are created in the constructor and their text is set only by reloadData.
     */
    protected TextView typeLabel;
    protected TextView noLabel;


    public QuestionTitleView(Context context, int no, MTOQuestion question, T qvInterface) {
        super(context, no, question, qvInterface);
        super.setOrientation(LinearLayout.HORIZONTAL);
        // The height is 40 passed through calViewHeight and then converted from dp to pixels.
        super.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Globals.dpToPx(calViewHeight(40))));
        super.setBackgroundColor(titleBackgroundColor());
        super.setPadding(Globals.dpToPx(10), 0, Globals.dpToPx(10), 0);
        typeLabel = new TextView(getContext());
        typeLabel.setTextSize(mTextSizeRatio * 19);
        typeLabel.setTextColor(textColorLight());
        typeLabel.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
        typeLabel.setLines(1);
        noLabel = new TextView(getContext());
        noLabel.setTextSize(mTextSizeRatio * 19);
        noLabel.setTextColor(textColorLight());
        noLabel.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);

        // Weight 1 lets the type label take all the width left after the number label, which wraps
        // its content.
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.weight = 1;
        addView(typeLabel, params);

        params=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        addView(noLabel, params);

        reloadData();
    }

    /**
     * Fills both labels from the current question and the question view interface. Fixed-order
     * choice types share the label of their plain type, and any unknown type shows an empty label.
     */
    public void reloadData() {
        switch (super.mQuestion.type()) {
            case MTOQuestion.MTQuestionType_ShortAnswer:
                typeLabel.setText(getContext().getString(R.string.short_answer));
                break;
            case MTOQuestion.MTQuestionType_SingleChoice:
                typeLabel.setText(getContext().getString(R.string.single_choice));
                break;
            case MTOQuestion.MTQuestionType_MultipleChoice:
                typeLabel.setText(getContext().getString(R.string.multiple_choice));
                break;
            case MTOQuestion.MTQuestionType_FillInBlank:
                typeLabel.setText(getContext().getString(R.string.fill_in_blank));
                break;
            case MTOQuestion.MTQuestionType_TrueFalse:
                typeLabel.setText(getContext().getString(R.string.true_false));
                break;
            case MTOQuestion.MTQuestionType_Matching:
                typeLabel.setText(getContext().getString(R.string.matching));
                break;
            case MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank:
                typeLabel.setText(getContext().getString(R.string.case_sensitive_fill_in_blank));
                break;
            case MTOQuestion.MTQuestionType_Essay:
                typeLabel.setText(getContext().getString(R.string.essay));
                break;
            case MTOQuestion.MTQuestionType_FixedSingleChoice:
                typeLabel.setText(getContext().getString(R.string.single_choice));
                break;
            case MTOQuestion.MTQuestionType_FixedMultipleChoice:
                typeLabel.setText(getContext().getString(R.string.multiple_choice));
                break;
            case MTOQuestion.MTQuestionType_Unordered_FillInBlank:
                typeLabel.setText(getContext().getString(R.string.unordered_fill_in_blank));
                break;
            case MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank:
                typeLabel.setText(getContext().getString(R.string.unordered_case_sensitive_fill_in_blank));
                break;
            case MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore:
                typeLabel.setText(getContext().getString(R.string.select_one_more_choices));
                break;
            case MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore:
                typeLabel.setText(getContext().getString(R.string.select_one_more_choices));
                break;
            case MTOQuestion.MTQuestionType_Correction:
                typeLabel.setText(getContext().getString(R.string.question_type_correction));
                break;
            default:
                typeLabel.setText("");
                break;
        }

        // Starts from this view's own number, which is used as is in every mode other than the two
        // below.
        int qNo = super.mNo;
        // in these answer modes the question is numbered by its virtual number
        if (super.mQVInterface.answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Testing
                || super.mQVInterface.answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_TurnedIn) {
            qNo = super.mQuestion.virtualNo();
        }
        // getQuestionIndex maps the number to a 0-based index, so index 4 with 20 questions gives
        // the text "5/20".
        qNo = super.mQVInterface.getQuestionIndex(qNo) + 1;
        int qc = super.mQVInterface.getQuestionsCount();
        noLabel.setText("" + qNo + "/" + qc);
        String s = noLabel.getText().toString();
        // For "5/20" the slash is at 1, so both spans cover only "5". That digit is enlarged to 23
        // dp scaled by mTextSizeRatio and recoloured, while "/20" keeps the label's style.
        int i = s.indexOf("/");
        if (i > 0) {
            Spannable WordtoSpan = new SpannableString(noLabel.getText());
            WordtoSpan.setSpan(
                    new AbsoluteSizeSpan((int) (Globals.dpToPx(23) * mTextSizeRatio)), 0, i,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            WordtoSpan.setSpan(
                    new ForegroundColorSpan(Globals.getColor(R.color.question_no_color)), 0, i,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            noLabel.setText(WordtoSpan);
        }

    }
}
