/*
 * Marks one member's answer to a homework question. The existing mark is loaded from the exam
 * manager's local store in the constructor, then one score row is built per scoring part, with a
 * "marked" toggle on the first row and a comment box last. The number of parts depends on the
 * question type. Every edit sets mIsModify, and fillData does nothing unless it is set. Otherwise
 * fillData parses each score, flags the parts whose score matches the question's score for that
 * part, stores the comment and the marker's id, saves the mark locally, and then posts the
 * question-marked callback.
 */
package com.quasavo.mtestm.questionview;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOHomeworkAnswerMark;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.model.GroupHomework;

import java.util.ArrayList;

public class QuestionMarkScoreView<T extends IQuestionView> extends BaseQuestionView<T> {

    /**
     * Score fields in part order; field i becomes score part i in fillData.
     */
    ArrayList<EditText> mEditTexts;
    boolean defaultSelected;
    /**
     * Number of scoring parts. It is 1 for any type not listed in the constructor.
     */
    int mScoreCount;
    GroupHomework mHomework;
    String mExamId;
    String mMemberId;

    EditText mEditMarkComment;
    /**
     * The mark being edited. The toggle writes to it right away, but scores and comment reach it
     * only in fillData.
     */
    MTOHomeworkAnswerMark mAnswerMark;

    /**
     * Set by any edit to a score, the comment or the toggle. It is never set while the stored
     * values are first loaded, because the listeners are added after the initial setText calls.
     */
    boolean mIsModify=false;

    public QuestionMarkScoreView(Context context, int qNo, MTOQuestion mQuestion, GroupHomework homework, String memberId, T listener) {
        super(context, qNo, mQuestion, listener);

        mHomework = homework;
        mMemberId = memberId;

        mAnswerMark = Globals.examManager().localGetHomeworkAnswerMark(mHomework.Id(), mMemberId, mQuestion.no());

        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setPadding(Globals.dpToPx(10), 0, Globals.dpToPx(10), 0);

        mEditTexts = new ArrayList<>();
        mScoreCount = 1;
        // number of score parts depends on the question type
        if(mQuestion.type()==MTOQuestion.MTQuestionType_FillInBlank || mQuestion.type()==MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank
                || mQuestion.type()==MTOQuestion.MTQuestionType_Unordered_FillInBlank
                || mQuestion.type()==MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank
                || mQuestion.type()==MTOQuestion.MTQuestionType_Correction){
            mScoreCount = mQuestion.correctAnswers().length;
        }else if(mQuestion.type()==MTOQuestion.MTQuestionType_Matching){
            // A matching question gets one part for each option number.
            mScoreCount = mQuestion.getAllOptionNoes().length;
        }else if(mQuestion.type()==MTOQuestion.MTQuestionType_ShortAnswer
                || mQuestion.type()==MTOQuestion.MTQuestionType_Essay){
            mScoreCount = 1;
        }else if(mQuestion.type()==MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore
                || mQuestion.type()==MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore){
            // Multiple-choice questions that allow one or more answers are scored in two parts.
            mScoreCount = 2;
        }

        // With zero parts, as for a fill-in-blank question without correct answers, no rows,
        // toggle or comment box are built. mIsModify then can't become true, so fillData returns
        // before it would touch the missing comment field.
        if(mScoreCount>0){
            for (int i = 0; i < mScoreCount; i++) {
                addSetScoreView(i);
            }
            addMarkComment();
        }
    }

    /**
     * Adds a label and a 100dp comment box, pre-filled with the stored comment. Gravity TOP starts
     * the text at the top of the box rather than in the middle.
     */
    void addMarkComment(){
        TextView optionLabelText = new TextView(mContext);

        optionLabelText.setText(MTestMApplication.sContext.getString(R.string.mark_comment));
        optionLabelText.setTextSize((float) (17.0 * mTextSizeRatio));
        optionLabelText.setBackgroundResource(android.R.color.transparent);
        LinearLayout.LayoutParams optionLabelTextLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Globals.dpToPx(24));
        optionLabelTextLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        optionLabelTextLayoutParams.rightMargin = Globals.dpToPx(5);

        addView(optionLabelText, optionLabelTextLayoutParams);

        mEditMarkComment = new EditText(mContext);

        LinearLayout.LayoutParams textLayoutParams;
            textLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Globals.dpToPx(100));
        textLayoutParams.topMargin = Globals.dpToPx(2);
        textLayoutParams.bottomMargin = Globals.dpToPx(5);

        addView(mEditMarkComment, textLayoutParams);

        ColorDrawable cd = new ColorDrawable();
        cd.setRadius(0);
        cd.setColor(Color.TRANSPARENT);
        cd.setStrokeColor(Globals.getColor(R.color.fill_in_blank_bg_stroke));
        cd.setStrokeDashWidth(Globals.dpToPx(1));

        if(Build.VERSION.SDK_INT < 16) {
            mEditMarkComment.setBackgroundDrawable(cd.getDrawable());
        } else {
            mEditMarkComment.setBackground(cd.getDrawable());
        }
        mEditMarkComment.setPadding(Globals.dpToPx(5), 0, 0, 0);

        mEditMarkComment.setTextSize((float) (17.0 * mTextSizeRatio));
        // The stored comment is set before the watcher below is added, so loading it does not
        // count as an edit.
        mEditMarkComment.setText(mAnswerMark.markerComment());
        mEditMarkComment.setGravity(Gravity.TOP);
        mEditMarkComment.setHint(mContext.getString(R.string.input_mark_comment_hint));

        mEditMarkComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                mIsModify = true;
            }
        });
    }

    /**
     * Adds one row for score part index: a numbered badge, a score field, an empty label and, on
     * the first row only, the marked toggle. Rows are added in index order, so mEditTexts lines up
     * with the parts.
     */
    void addSetScoreView(int index){
        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Globals.dpToPx(44)));
        linearLayout.setFocusable(true);
        linearLayout.setFocusableInTouchMode(true);

        if(index<mScoreCount){
            Button button = new Button(mContext);
            button.setBackgroundResource(android.R.color.transparent);
            button.setPadding(0, 0, 0, 0);
            // This second call replaces the transparent background set just above with the badge
            // image.
            button.setBackgroundResource(R.mipmap.btn_test_option_unselect);
            button.setTextColor(textColorBlue());
            button.setGravity(Gravity.CENTER);
            button.setText(index + 1 + "");

            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(Globals.dpToPx(30), Globals.dpToPx(30));
            buttonLayoutParams.gravity = Gravity.CENTER_VERTICAL;

            linearLayout.addView(button, buttonLayoutParams);

            EditText scoreEdit = new EditText(mContext);

            LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(Globals.dpToPx(60), Globals.dpToPx(35));
            textLayoutParams.leftMargin = Globals.dpToPx(6);
            textLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            linearLayout.addView(scoreEdit, textLayoutParams);

            ColorDrawable cd = new ColorDrawable();
            cd.setRadius(0);
            cd.setColor(Color.TRANSPARENT);
            cd.setStrokeColor(Globals.getColor(R.color.fill_in_blank_bg_stroke));
            cd.setStrokeDashWidth(Globals.dpToPx(1));

            if(Build.VERSION.SDK_INT < 16) {
                scoreEdit.setBackgroundDrawable(cd.getDrawable());
            } else {
                scoreEdit.setBackground(cd.getDrawable());
            }
            scoreEdit.setPadding(Globals.dpToPx(5), 0, 0, 0);

            scoreEdit.setTextSize((float) (19.0 * mTextSizeRatio));
            scoreEdit.setSingleLine();

            float score = mAnswerMark.getScore(index);
            // String.valueOf always uses a '.' separator and keeps every digit, so parseDouble in
            // fillData reads the same value back, e.g. 2 shows as "2.0".
            scoreEdit.setText(String.valueOf(score));

            CharSequence content = scoreEdit.getText();

            // place the cursor at the end of the score
            if (content instanceof Spannable) {
                Spannable spanText = (Spannable) content;
                Selection.setSelection(spanText, content.length());
            }

            // No signed flag is set, so the numeric keyboard offers no minus sign.
            scoreEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // Done on the last score field moves to the next question; earlier fields keep the
            // default IME action.
            if(index== mScoreCount -1) {
                scoreEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
                scoreEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            mQVInterface.nextQuestion();
                            return true;
                        }
                        return false;
                    }
                });
            }
            scoreEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    mIsModify = true;
                }
            });
            mEditTexts.add(scoreEdit);

            TextView labelText = new TextView(getContext());
            labelText.setTextSize((float) (19.0 * mTextSizeRatio));
            labelText.setTextColor(textColorLight());
            labelText.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams labelTextLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Globals.dpToPx(35));
            labelTextLayoutParams.leftMargin = Globals.dpToPx(6);
            labelTextLayoutParams.gravity = Gravity.CENTER_VERTICAL;

            linearLayout.addView(labelText, labelTextLayoutParams);
        }

        // Only the first row carries the marked toggle, pushed to its right end.
        if(index==0){
            createMarkButton(linearLayout);
        }

        addView(linearLayout);
    }

    /**
     * A zero-width spacer with weight 1 takes up all the free width, so the label and toggle sit
     * at the right edge of the row.
     */
    void createMarkButton(LinearLayout linearLayout){
        TextView emptyText = new TextView(mContext);
        emptyText.setBackgroundResource(android.R.color.transparent);

        LinearLayout.LayoutParams emptyTextLayoutParams = new LinearLayout.LayoutParams(Globals.dpToPx(0), LayoutParams.MATCH_PARENT);
        emptyTextLayoutParams.weight = 1;
        linearLayout.addView(emptyText, emptyTextLayoutParams);

        Button button = new Button(mContext);
        button.setBackgroundResource(android.R.color.transparent);
        button.setPadding(0, 0, 0, 0);
        // The toggle starts from the stored marked flag, and its image follows the selected state.
        button.setSelected(mAnswerMark.marked());
        if (button.isSelected()) {
            button.setBackgroundResource(R.mipmap.btn_test_option_selected);
        } else {
            button.setBackgroundResource(R.mipmap.btn_test_option_unselect);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setSelected(!view.isSelected());
                if (view.isSelected()) {
                    view.setBackgroundResource(R.mipmap.btn_test_option_selected);
                } else {
                    view.setBackgroundResource(R.mipmap.btn_test_option_unselect);
                }
                mIsModify = true;
                // The flag reaches mAnswerMark right away, but it is saved only when fillData
                // runs.
                mAnswerMark.setMarked(view.isSelected());
            }
        });

        TextView optionLabelText = new TextView(mContext);
        optionLabelText.setText(MTestMApplication.sContext.getString(R.string.marked));
        optionLabelText.setTextSize((float) (17.0 * mTextSizeRatio));
        optionLabelText.setBackgroundResource(android.R.color.transparent);
        LinearLayout.LayoutParams optionLabelTextLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Globals.dpToPx(24));
        optionLabelTextLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        optionLabelTextLayoutParams.rightMargin = Globals.dpToPx(5);

        linearLayout.addView(optionLabelText, optionLabelTextLayoutParams);

        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(Globals.dpToPx(24), Globals.dpToPx(24));
        buttonLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        buttonLayoutParams.rightMargin = Globals.dpToPx(5);

        linearLayout.addView(button, buttonLayoutParams);
    }

    @Override
    public void fillData() {
        // With nothing changed, the stored mark is left alone and no callback is posted.
        if(!mIsModify){
            return;
        }

        mQuestion.getScores();
        float[] correctScores = mQuestion.getScores();
        for(int i=0;i<mEditTexts.size();i++){
            EditText editText = mEditTexts.get(i);
            String str = editText.getText().toString().trim();
            try{
                // Empty or non-numeric text throws NumberFormatException and falls to the catch,
                // which records 0 and not corrected. For example, "" and "abc" both score 0.
                float score = Double.valueOf(Double.parseDouble(str)).floatValue();
                mAnswerMark.setScore(i, score);

                // A part counts as correct when it is within 0.01 of the question's score for that
                // part. With a part worth 2.0, "2" and "1.995" count as correct, while "1.98" does
                // not. A part with no matching entry in getScores is never correct.
                boolean isCorrectPart = i<correctScores.length && Math.abs(correctScores[i] - score) < 0.01;
                mAnswerMark.setCorrected(i, isCorrectPart);
            }catch ( NumberFormatException e){
                mAnswerMark.setScore(i, 0f);
                mAnswerMark.setCorrected(i, false);
            }
        }

        // The comment is stored untrimmed, and the current account becomes the marker.
        mAnswerMark.setMarkerComment(mEditMarkComment.getText().toString());
        mAnswerMark.setMarkerId(Globals.account().userId());
        // The mark is saved before the callback is posted, so listeners see the new mark in the
        // local store.
        Globals.examManager().localSaveHomeworkAnswerMark(mHomework.Id(), mMemberId, mQuestion.no(), mAnswerMark);

        MainListener.getInstance().postQuestionMarkedCallback();
    }

}
