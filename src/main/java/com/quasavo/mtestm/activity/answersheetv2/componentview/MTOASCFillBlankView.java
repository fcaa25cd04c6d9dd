/*
 * Renders one input row per correct answer of a fill-in-the-blank question and moves text between
 * those fields and the stored answer. createSubViews builds each row (numbered badge, text field,
 * and, when scores may be shown, a verdict line) and then calls reloadData, which fills the fields
 * from either the question's correct answers or the user's saved answer. fillData reads the fields
 * through getAnswers and hands them to the question for marking. recreateSubViews rebuilds the
 * rows while keeping text typed so far. Pressing Done on the last field notifies the component
 * listener after a short delay.
 */
package com.quasavo.mtestm.activity.answersheetv2.componentview;

import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAnswerDesc;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionAnswer;

import java.util.ArrayList;
import java.util.List;

public class MTOASCFillBlankView<T extends MTOASComponentInterface> extends MTOASComponentBaseView<T> {
    /**
     * Snapshots of the display flags taken in createSubViews, compared against live values by
     * isStatusChanged.
     */
    protected boolean stCanShowCorrectAnswer;
    protected boolean stCanAnswer;
    protected boolean stCanShowScore;
    /**
     * Text fields in blank order, where index i matches correctAnswers()[i]; null until
     * createSubViews runs, and replaced with a new list on every rebuild.
     */
    List<EditText> mFillInBlankTextFields = null;
    /**
     * Set by the first Done action on the last field and not cleared in this class, so the finish
     * callback is posted at most once per view instance.
     */
    protected boolean mEnterKeyProcessed = false;

    public MTOASCFillBlankView(Context aContext, MTOAnswerSheetManager aManager, MTOBaseASItemIndexPath aIndexPath, T anASItem) {
        super(aContext, aManager, aIndexPath, anASItem);
        if (isAvailable()) {
            createSubViews();
        }
    }

    @Override
    public boolean isAvailable() {
        // Available only for question-type items whose question is a fill-in-the-blank question; a
        // null item or question gives false.
        MTOBaseASItem item = item();
        if (item == null) return false;
        MTOQuestion aQuestion = question();
        if (aQuestion == null) return false;
        // type 0 is a question item
        return item.type() == MTOAnswerSheetManager.MTBaseASItemType_Question && aQuestion.isFillBlankQuestion();
    }

    @Override
    public boolean isStatusChanged() {
        // Only these three flags are tracked, so a change in the hidden-correct-answer state alone
        // does not report a change here.
        return stCanShowCorrectAnswer != canShowCorrectAnswer() || stCanAnswer != canAnswer() || stCanShowScore != canShowScore();
    }

    @Override
    public void createSubViews() {
        removeAllViews();
        if (!isAvailable()) return;

        stCanShowCorrectAnswer = this.canShowCorrectAnswer();
        stCanAnswer = canAnswer();
        stCanShowScore = this.canShowScore();

        this.setOrientation(LinearLayout.VERTICAL);
        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.setPadding(Globals.dpToPx(10), Globals.dpToPx(10), Globals.dpToPx(10), Globals.dpToPx(10));

        mFillInBlankTextFields = new ArrayList<>();

        // One row per correct answer, so the number of blanks is fixed by the question, not by how
        // many answers the user saved.
        int count = question().correctAnswers().length;
        for (int i = 0; i < count; i++) {
            LinearLayout vl = new LinearLayout(mContext);
            vl.setOrientation(LinearLayout.VERTICAL);
            LayoutParams vclLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            vclLP.bottomMargin = Globals.dpToPx(12);
            vl.setLayoutParams(vclLP);

            LinearLayout hl = new LinearLayout(mContext);
            hl.setOrientation(LinearLayout.HORIZONTAL);
            hl.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            Button tn = new Button(mContext);
            LayoutParams tnLP = new LayoutParams(Globals.dpToPx(32), Globals.dpToPx(32));
            tnLP.gravity = Gravity.CENTER_VERTICAL;
            tn.setLayoutParams(tnLP);
            tn.setPadding(0, 0, 0, 0);

            EditText tf = new EditText(mContext);
            // In answer-showing mode the field wraps across lines with a 40dp minimum height;
            // while answering, it is single-line with a fixed 40dp height.
            if (canShowCorrectAnswer()) {
                tf.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                tf.setSingleLine(false);
                tf.setMinimumHeight(Globals.dpToPx(40));
            } else {
                tf.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, Globals.dpToPx(40)));
                tf.setSingleLine(true);
            }
            // Weight 1 lets the field take the width left after the 32dp badge and its 6dp margin.
            LayoutParams tfLP = (LayoutParams)tf.getLayoutParams();
            tfLP.gravity = Gravity.CENTER_VERTICAL;
            tfLP.weight = 1;
            tfLP.leftMargin = Globals.dpToPx(6);
            tf.setLayoutParams(tfLP);

            tn.setText("" + (i+1));
            tn.setTextColor(textColorBlue());
            tn.setBackgroundResource(R.mipmap.btn_test_option_unselect);
            tf.setTextColor(textColorDark());
            tf.setTextSize((float) (19 * mFontSizeRatio));
            tf.setBackground(getEditTextBackgroundDrawable(MTestMApplication.getInstance().getAttrColor(R.attr.prac_content_stroke, Globals.getColor(R.color.prac_content_stroke))));
            tf.setPadding(Globals.dpToPx(5), 0, 0, 0);

            // numeric keyboard when the answer has digits and at most one dot
            String answerStr = question().correctAnswers()[i].answer().trim();
            // The numeric keyboard is chosen only if the trimmed answer has at least one digit and
            // no other characters apart from one dot. For example, "3.5" gives true, "3.5.1" stops
            // at the second dot with false, "." alone stays false because no digit sets the flag,
            // and an empty answer stays false.
            boolean isNumberInput = false;
            int dotCount = 0;
            for (int ci = 0; ci < answerStr.length(); ci++) {
                char s = answerStr.charAt(ci);
                if (s < '0' || s > '9') {
                    if (s == '.' && dotCount < 1) {
                        dotCount++;
                    } else {
                        isNumberInput = false;
                        break;
                    }
                } else {
                    isNumberInput = true;
                }
            }
            if (isNumberInput) {
                tf.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }

            // Only the last field gets the Done action and its listener; earlier fields keep the
            // default editor action.
            if (i == count-1) {
                tf.setImeOptions(EditorInfo.IME_ACTION_DONE);
                tf.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {

                            // The callback runs 250 ms later. Returning true consumes every Done
                            // action, including the later ones that the flag keeps from posting
                            // anything.
                            if (!mEnterKeyProcessed) {
                                mEnterKeyProcessed = true;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mASComponentViewInterface.asComponentViewDidFinishAnswer(MTOASCFillBlankView.this);
                                    }
                                }, 250);
                            }
                            return true;
                        }
                        return false;
                    }
                });
            }
            mFillInBlankTextFields.add(tf);
            // While correct answers are shown, fields are read-only and drawn in green.
            if (this.canShowCorrectAnswer()) {
                tf.setEnabled(false);
                tf.setTextColor(textColorGreen());
            }

            hl.addView(tn);
            hl.addView(tf);
            vl.addView(hl);

            if (this.canShowScore()) {
                TextView descView = new TextView(mContext);
                descView.setTextSize((float) (16 * mFontSizeRatio));
                descView.setTextColor(textColorLight());
                descView.setGravity(Gravity.CENTER_VERTICAL);

                // A missing or unanswered answer object gives the not-answered verdict for every
                // blank.
                MTOQuestionAnswer questionAnswer = item().answer();
                if (questionAnswer == null || !questionAnswer.isAnswered()) {
                    descView.setText(MTestMApplication.sContext.getString(R.string.did_not_answer));
                    descView.setTextColor(answerWrongColor());
                } else {
                    String[] asAnswer = questionAnswer.getFillInBlankAnswers();
                    // The saved answer array may be shorter than the number of blanks. A missing
                    // entry counts as empty and, like a missing descriptor for this blank, gets
                    // the not-answered text and a wrong-colored border.
                    String userAnswer = (i < asAnswer.length) ? asAnswer[i] : "";
                    MTOAnswerDesc[] answerDescs = questionAnswer.answers();
                    if (userAnswer.length() <= 0 || answerDescs == null || answerDescs.length <= i) {
                        descView.setText(MTestMApplication.sContext.getString(R.string.did_not_answer));
                        descView.setTextColor(answerWrongColor());
                        tf.setBackground(getEditTextBackgroundDrawable(MTestMApplication.getInstance().getAttrColor(R.attr.prac_answer_wrong, Globals.getColor(R.color.prac_answer_wrong))));
                    } else {
                        if (answerDescs[i].isCorrect()) {
                            String descStr = String.format(MTestMApplication.sContext.getString(R.string.correct_your_answer_is), userAnswer);
                            // The user's answer is found as a space plus the answer. If the text
                            // were "Yes: 42" with answer "42", p1 = 4, and the enlarged, colored
                            // span is [4,7), covering the space and both digits.
                            int p1 = descStr.indexOf(" " + userAnswer);
                            if (p1 > 0) {
                                Spannable descSpannableStr = new SpannableString(descStr);
                                descSpannableStr.setSpan(new AbsoluteSizeSpan((int)(Globals.dpToPx(19)* mFontSizeRatio)), p1, p1 + userAnswer.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                descSpannableStr.setSpan(new ForegroundColorSpan(answerCorrectColor()), p1, p1 + userAnswer.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                descView.setText(descSpannableStr);
                            }
                            tf.setBackground(getEditTextBackgroundDrawable(MTestMApplication.getInstance().getAttrColor(R.attr.prac_answer_correct, Globals.getColor(R.color.prac_answer_correct))));
                        } else {
                            // Same lookup for a wrong answer, but colored with the wrong-answer
                            // color and given a wrong-colored border.
                            String descStr = String.format(MTestMApplication.sContext.getString(R.string.wrong_your_answer_is), userAnswer);
                            int p1 = descStr.indexOf(" " + userAnswer);
                            if (p1 > 0) {
                                Spannable descSpannableStr = new SpannableString(descStr);
                                descSpannableStr.setSpan(new AbsoluteSizeSpan((int)(Globals.dpToPx(19)* mFontSizeRatio)), p1, p1 + userAnswer.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                descSpannableStr.setSpan(new ForegroundColorSpan(answerWrongColor()), p1, p1 + userAnswer.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                descView.setText(descSpannableStr);
                            }
                            tf.setBackground(getEditTextBackgroundDrawable(MTestMApplication.getInstance().getAttrColor(R.attr.prac_answer_wrong, Globals.getColor(R.color.prac_answer_wrong))));
                        }
                    }
                }
                // While the score is shown, field text is green whatever the verdict.
                tf.setTextColor(textColorGreen());
                LayoutParams descLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // A 38dp left margin equals the 32dp badge plus the field's 6dp margin, so the
                // verdict lines up under the text field.
                descLP.leftMargin = Globals.dpToPx(38);
                descLP.bottomMargin = Globals.dpToPx(5);
                vl.addView(descView, descLP);
            }

            this.addView(vl);
        }

        // Fields are filled right after they are built, so a fresh build never shows empty blanks
        // when data exists.
        this.reloadData();
    }

    public String[] getAnswers() {
        // Returns null in view mode, after hand-in, or while correct answers are shown; otherwise
        // it returns one trimmed string per field, in blank order.
        if (asManager.answer().isView() || asManager.answer().handedIn()) {
            return null;
        } else {
            if (this.canShowCorrectAnswer()) {
                return null;
            }
            List<String> answers = new ArrayList<String>();
            for (int i = 0; i < mFillInBlankTextFields.size(); i++) {
                answers.add(mFillInBlankTextFields.get(i).getText().toString().trim());
            }
            return answers.toArray(new String[answers.size()]);
        }
    }

    @Override
    public void fillData() {
        // Marking is skipped when the view is unavailable, when answering is not allowed, or when
        // getAnswers gives null, so the stored answer stays unchanged in those cases.
        if (!isAvailable()) { return; }
        if (!this.canAnswer()) { return; }

        String[] aAnswer = getAnswers();

        if (aAnswer == null) { return; }
        question().markFillInBlankAnswers(aAnswer, item().answer());
    }

    public void reloadData() {
        String[] asAnswer;

        // Correct answers fill the fields only when they may be shown and are not hidden;
        // otherwise the user's saved answer is used.
        if (this.canShowCorrectAnswer() && !this.isCorrectAnswerHidden()) {
            asAnswer = question().getFillInBlankAnswers();
        } else {
            MTOQuestionAnswer questionAnswer = item().answer();
            // With no saved answer object, the fields keep whatever they already hold.
            if (questionAnswer == null) return;
            asAnswer = questionAnswer.getFillInBlankAnswers();
        }
        setAnswers(asAnswer);
    }
    public void setAnswers(String[] asAnswer) {
        // A null array does nothing. Entries are assigned by index, so the array must not be
        // longer than the field list; a shorter array leaves the later fields untouched.
        for (int i = 0; asAnswer !=null && i < asAnswer.length; i++) {
            mFillInBlankTextFields.get(i).setText(asAnswer[i]);
        }
    }

    @Override
    public void layoutViews() {
        super.layoutViews();
    }

    @Override
    public void recreateSubViews() {
        initData();
        // keep the typed answers across full recreation
        String[] answers = getAnswers();
        // The typed text must be read before createSubViews, because the rebuild replaces the
        // field list and reloadData refills it from stored data. setAnswers then puts the typed
        // text back, and a null from getAnswers leaves the reloaded content as it is.
        createSubViews();
        setAnswers(answers);
    }
}
