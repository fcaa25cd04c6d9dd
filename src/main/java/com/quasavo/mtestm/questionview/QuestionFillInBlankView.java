/*
 * Builds one row per correct answer of a fill-in-blank question, each with a numbered badge, an
 * input field and, when results are visible, a result line under it. The constructor must finish
 * adding every field to mFillInBlankTextFields before it calls reloadData, because reloadData
 * fills field i from answer i. The answers come either from the question itself when the correct
 * answer is visible, or from the answers mQVInterface keeps for question mNo. fillData is the
 * write path: it collects the trimmed field texts in row order and hands them back through
 * mQVInterface, but only while the user is still answering.
 */
package com.quasavo.mtestm.questionview;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.viewmodel.TakeQuestionViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 This class is for display and input answer for fill in blank question

 In each blank row, add a number and a blank EditText, if it is last EditText, set the IME "done" action and add onEditorActionListener to go to the next question.
 The EditText is multi-line in answer mode types 2 and 3 or when the correct answer can be seen, and uses a numeric keyboard when the correct answer looks numeric.
 Set the EditText dash line drawable background.
 When the result can be seen, add a result text under the blank; its color is red if the answer is not correct.

 The reloadData for display answer in blank TextView.
 The fillData passes the trimmed answers to markFillInBlankAnswers.

 If can see correct answer, EditText set enable is false
 */
public class QuestionFillInBlankView<T extends IQuestionView> extends BaseQuestionView<T> {

    final static String TAG = "QuestionFillInBlankView";
    /**
     * Holds one field per correct answer, and index i always matches correctAnswers()[i]. Both
     * reloadData and fillData index into it by that position.
     */
    List<EditText> mFillInBlankTextFields = null;

    public QuestionFillInBlankView(Context context, int qNo, MTOQuestion mQuestion, T listener) {
        super(context, qNo, mQuestion, listener);

        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setPadding(Globals.dpToPx(10), Globals.dpToPx(10), Globals.dpToPx(10), Globals.dpToPx(10));

        mFillInBlankTextFields = new ArrayList<EditText>();
        // The number of rows is the number of correct answers. With zero, no rows are built and
        // fillData sends an empty array.
        int correctAnswerCount = mQuestion.correctAnswers().length;
        for (int i = 0; i < correctAnswerCount; i++) {
            // This vertical wrapper holds the badge-and-field row and, below it, the optional
            // result text. Its 12dp bottom margin spaces the blanks apart.
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams linearLayoutLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            linearLayoutLayoutParams.bottomMargin = Globals.dpToPx(12);
            linearLayout.setLayoutParams(linearLayoutLayoutParams);

            LinearLayout fillInBlank = new LinearLayout(context);
            fillInBlank.setOrientation(LinearLayout.HORIZONTAL);
            fillInBlank.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            // The button only shows the blank's number; it gets no click listener.
            Button button = new Button(context);
            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(Globals.dpToPx(32), Globals.dpToPx(32));
            buttonLayoutParams.gravity = Gravity.CENTER_VERTICAL;

            button.setLayoutParams(buttonLayoutParams);
            button.setPadding(0, 0, 0, 0);
            final EditText fillInBlankField = new EditText(context);

            LinearLayout.LayoutParams textLayoutParams;
            // multi-line in answer mode types 2 and 3 or when the correct answer is shown
            if (mQVInterface.answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing ||
                    mQVInterface.answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_TurnedIn||mQVInterface.canSeeCorrectAnswer(mNo)) {
                textLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                fillInBlankField.setSingleLine(false);
                fillInBlankField.setMinimumHeight((Globals.dpToPx(40)));
            } else {
                textLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Globals.dpToPx(40));
                fillInBlankField.setSingleLine(true);
            }

            textLayoutParams.gravity = Gravity.CENTER_VERTICAL;

            // Weight 1 lets the field take all the width left after the 32dp badge and its 6dp
            // margin.
            textLayoutParams.weight = 1;
            textLayoutParams.leftMargin = Globals.dpToPx(6);
            fillInBlankField.setLayoutParams(textLayoutParams);

            button.setText(i + 1 + "");
            button.setTextColor(textColorBlue());
            button.setBackgroundResource(R.mipmap.btn_test_option_unselect);
            fillInBlankField.setTextColor(textColorDark());
            // setTextSize takes sp here, so a ratio of 1.2 gives 19 × 1.2 = 22.8sp.
            fillInBlankField.setTextSize((float) (19.0 * mTextSizeRatio));

            // Gives the field a transparent fill with a dashed 1dp stroke in place of the default
            // underline.
            ColorDrawable cd = new ColorDrawable();
            cd.setRadius(0);
            cd.setColor(Color.TRANSPARENT);
            cd.setStrokeColor(Globals.getColor(R.color.fill_in_blank_bg_stroke));
            cd.setStrokeDashWidth(Globals.dpToPx(1));

            // setBackground exists only from API 16, so older devices use the older
            // setBackgroundDrawable call.
            if(Build.VERSION.SDK_INT < 16) {
                fillInBlankField.setBackgroundDrawable(cd.getDrawable());
            } else {
                fillInBlankField.setBackground(cd.getDrawable());
            }
            fillInBlankField.setPadding(Globals.dpToPx(5), 0, 0, 0);

            // numeric keyboard when the non-empty correct answer only has '-', '.' and digits
            String answer = mQuestion.correctAnswers()[i].answer().trim();
            boolean isNumber = answer.length() > 0;
            for (int j = 0; j < answer.length(); j++) {
                char ch = answer.charAt(j);
                // In ASCII the range '-' to '9' covers '-', '.', '/' and the digits. Excluding '/'
                // means "1/2" keeps the text keyboard, while "-3.5" passes and gets the numeric
                // one.
                if (ch < '-' || ch > '9' || ch=='/') {
                    isNumber = false;
                    break;
                }
            }
            // The decimal and signed flags let the numeric keyboard offer both '.' and '-'.
            if (isNumber == true) {
                fillInBlankField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            }

            // Only the last blank gets the Done action. Pressing it moves to the next question,
            // and returning true consumes the event. Earlier blanks keep the default IME action.
            if (i == correctAnswerCount - 1) {
                fillInBlankField.setImeOptions(EditorInfo.IME_ACTION_DONE);
                fillInBlankField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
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
            mFillInBlankTextFields.add(fillInBlankField);
            // When the correct answer is shown, reloadData loads the question's own answers, so
            // the field is locked and shown in green rather than left editable.
            if (mQVInterface.canSeeCorrectAnswer(mNo)) {
                fillInBlankField.setEnabled(false);
                fillInBlankField.setTextColor(textColorGreen());
            }

            fillInBlank.addView(button);
            fillInBlank.addView(fillInBlankField);
            linearLayout.addView(fillInBlank);
            // Setting green here overrides the dark colour set earlier, so the field text is green
            // whether the answer is right or wrong. Only the result line below turns red for a
            // wrong part.
            if (mQVInterface.canSeeResult(mNo)) {

                // The result text and the correctness check are both per blank, chosen by index i.
                String answerResultString = mQVInterface.answerResult(mNo, mQuestion, i);

                fillInBlankField.setTextColor(textColorGreen());
                TextView resultTextView = new TextView(context);
                resultTextView.setTextSize((float) (16.0 * mTextSizeRatio));
                resultTextView.setTextColor(textColorDark());

                boolean isCorrect = mQVInterface.isCorrect(mNo, mQuestion, i);
                if (isCorrect == false) {
                    resultTextView.setTextColor(textColorRed());
                }
                resultTextView.setGravity(Gravity.CENTER_VERTICAL);
                resultTextView.setText(answerResultString);
                LinearLayout.LayoutParams resultLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // 38dp equals the 32dp badge plus the field's 6dp left margin, so the result text
                // lines up under the field.
                resultLayoutParams.leftMargin = Globals.dpToPx(38);
                resultLayoutParams.bottomMargin = Globals.dpToPx(10);

                linearLayout.addView(resultTextView, resultLayoutParams);
            }

            // Rows are appended in index order, so the blank shown as "n" is field n − 1.
            this.addView(linearLayout);
        }
        // This call must come after the loop: reloadData reads fields by index from the list the
        // loop fills.
        reloadData();
    }

    @Override
    public void reloadData() {
        // With the correct answer visible, the question's key answers are shown; otherwise the
        // user's stored answers are. A null array leaves every field empty.
        String[] answers = null;
        if (mQVInterface.canSeeCorrectAnswer(mNo)) {
            answers = mQuestion.getFillInBlankAnswers();
        } else {
            answers = mQVInterface.getFillInBlankAnswers(mNo, mQuestion);
        }
        for (int i = 0; answers != null && i < answers.length; i++) {
            EditText field = mFillInBlankTextFields.get(i);
            field.setText(answers[i]);
        }
    }

    @Override
    public void fillData() {
        // In the viewing and turned-in modes nothing entered is sent back, so the stored answers
        // stay as they are.
        if (mQVInterface.answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing ||
                mQVInterface.answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_TurnedIn) {
            return;
        }

        // Here the fields hold the key answers loaded by reloadData. Returning stops them from
        // being recorded as the user's answers.
        if (mQVInterface.canSeeCorrectAnswer(mNo)) {
            return;
        }

        List<String> answers = new ArrayList<String>();
        for (int i = 0; i < mFillInBlankTextFields.size(); i++) {
            EditText field = mFillInBlankTextFields.get(i);
            // Text is trimmed, so a blank left as spaces is sent as an empty string.
            String text = field.getText().toString().trim();
            answers.add(text);
        }

        String[] strAnswers = new String[answers.size()];
        mQVInterface.markFillInBlankAnswers(mNo, mQuestion, answers.toArray(strAnswers));

    }
}
