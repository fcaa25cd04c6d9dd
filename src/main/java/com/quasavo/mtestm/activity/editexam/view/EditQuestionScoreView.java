/*
 * Builds the score editor for one question and writes edited scores back into the question item.
 * The constructor reads the current scores with getScores and builds one row per score: a label or
 * a numbered button, then a decimal EditText. reloadData fills each field with its score at two
 * decimals. willDisappear compares every field with that same text and, only if one differs,
 * clears and re-adds the item's answers with the typed scores, turning text that does not parse
 * into 0.
 */
package com.quasavo.mtestm.activity.editexam.view;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOFloat;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.view.ColorDrawable;

import java.util.ArrayList;
import java.util.Locale;

public class EditQuestionScoreView<T extends IEditQuestionView> extends BaseEditQuestionView<T> {
    final static String TAG = "EditQuestionScoreView";
    /**
     * One field per entry of mScores, in the same order, so field i edits score i; reloadData and
     * willDisappear index both lists with the same i.
     */
    ArrayList<EditText> mETScores;
    /**
     * Filled once in the constructor and not refreshed after willDisappear writes back, so later
     * edits are compared against the scores read at construction.
     */
    ArrayList<Float> mScores;

    public EditQuestionScoreView(Context context, int viewType, T qInterface) {
        super(context, viewType, qInterface);

        setOrientation(VERTICAL);
        setPadding(Globals.dpToPx(5), Globals.dpToPx(10), Globals.dpToPx(5), Globals.dpToPx(10));
        LayoutParams lp;
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(lp);
        MTestMApplication application = MTestMApplication.getInstance();
        setBackgroundColor(application.getAttrColor(R.attr.profile_bg, R.color.profile_bg));

        // Types with a single labelled score row get no header; the rest get a header above numbered rows
        if (mItem.questionType() != MTOQuestion.MTQuestionType_SingleChoice && mItem.questionType() != MTOQuestion.MTQuestionType_FixedSingleChoice
                && mItem.questionType() != MTOQuestion.MTQuestionType_MultipleChoice && mItem.questionType() != MTOQuestion.MTQuestionType_FixedMultipleChoice
                && mItem.questionType() != MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore
                && mItem.questionType() != MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore
                && mItem.questionType() != MTOQuestion.MTQuestionType_TrueFalse && mItem.questionType() != MTOQuestion.MTQuestionType_ShortAnswer
                && mItem.questionType() != MTOQuestion.MTQuestionType_Essay) {
            TextView textView = new TextView(context);
            textView.setTextSize(17);
            textView.setTextColor(application.getAttrColor(R.attr.mt_text_light, R.color.mt_text_light));
            textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.weight = 1.0f;
            params.bottomMargin = Globals.dpToPx(10);

            addView(textView, params);
            textView.setText(context.getString(R.string.question_score));
        }

        // Must run before the loop, since the row count is the size of this list; a question type
        // that getScores does not handle gives an empty list and no rows.
        mScores = getScores();

        mETScores = new ArrayList<>();
        // One row per score; for example, a fill-in-blank question with 3 blanks gives 3 rows
        // numbered 1 to 3.
        for (int i = 0; i < mScores.size(); ++i) {
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(HORIZONTAL);
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = Globals.dpToPx(12);
            linearLayout.setLayoutParams(lp);

            if (mItem.questionType() == MTOQuestion.MTQuestionType_SingleChoice || mItem.questionType() == MTOQuestion.MTQuestionType_FixedSingleChoice
                    || mItem.questionType() == MTOQuestion.MTQuestionType_MultipleChoice
                    || mItem.questionType() == MTOQuestion.MTQuestionType_FixedMultipleChoice
                    || mItem.questionType() == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore
                    || mItem.questionType() == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore
                    || mItem.questionType() == MTOQuestion.MTQuestionType_TrueFalse || mItem.questionType() == MTOQuestion.MTQuestionType_ShortAnswer
                    || mItem.questionType() == MTOQuestion.MTQuestionType_Essay) {
                TextView textView = new TextView(context);
                textView.setTextSize(17);
                textView.setTextColor(application.getAttrColor(R.attr.mt_text_light, R.color.mt_text_light));
                textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                textView.setText(context.getString(R.string.question_score));

                if (mItem.questionType() == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore
                        || mItem.questionType() == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore) {
                    int textWidth;
                    // For these types getScores returns the full score at index 0 and the partial
                    // score at index 1, so row 1 gets the partial label and a wider box: 120 dp
                    // when Globals.isMTestMCN or isMTestMEECN is true, otherwise 200 dp.
                    if (i == 1) {
                        // second row holds the partial score
                        textView.setText(context.getString(R.string.question_score_partial));
                        if (Globals.isMTestMCN()) {
                            textWidth = 120;
                        } else if (Globals.isMTestMEECN()) {
                            textWidth = 120;
                        } else {
                            textWidth = 200;
                        }
                    } else {
                        textWidth = 60;
                    }
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Globals.dpToPx(textWidth), Globals.dpToPx(32));
                    params.gravity = Gravity.CENTER_VERTICAL;

                    linearLayout.addView(textView, params);
                } else {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Globals.dpToPx(60), Globals.dpToPx(32));
                    params.gravity = Gravity.CENTER_VERTICAL;

                    linearLayout.addView(textView, params);
                }
            } else {
                // Numbered button for matching and fill-in-blank rows, labelled i + 1, so row 0
                // shows 1.
                Button button = new Button(context);
                button.setBackgroundResource(android.R.color.transparent);
                button.setPadding(0, 0, 0, 0);
                button.setBackgroundResource(R.mipmap.btn_test_option_unselect);
                button.setGravity(Gravity.CENTER);
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size));
                button.setText(String.format(Locale.US, "%d", i + 1));

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Globals.dpToPx(32), Globals.dpToPx(32));
                params.gravity = Gravity.CENTER_VERTICAL;

                linearLayout.addView(button, params);
            }

            EditText editText = new EditText(context);
            // Weight 1 lets the field take the width left after the 32 or 60 dp label or button.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Globals.dpToPx(40));
            params.weight = 1.0f;
            params.leftMargin = Globals.dpToPx(6);
            editText.setLayoutParams(params);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size));
            editText.setSingleLine();
            editText.setSelectAllOnFocus(true);
            // The decimal keypad limits typing, but willDisappear still parses the text with
            // Float.valueOf and falls back to 0.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            ColorDrawable colorDrawable = new ColorDrawable();
            colorDrawable.setRadius(0);
            colorDrawable.setColor(Color.TRANSPARENT);
            colorDrawable.setStrokeColor(Globals.getColor(R.color.fill_in_blank_bg_stroke));
            colorDrawable.setStrokeDashWidth(Globals.dpToPx(1));
            editText.setBackground(colorDrawable.getDrawable());
            editText.setPadding(Globals.dpToPx(5), 0, 0, 0);

            linearLayout.addView(editText);
            // Added in row order so the index matches mScores.
            mETScores.add(editText);

            addView(linearLayout);
        }
    }

    /**
     * Reads the scores from mItem, one per editor row. In each branch both outcomes of the error
     * code check add score.value, so a lookup that does not return 1 still adds one entry, and the
     * row count stays equal to the option or blank count.
     */
    ArrayList<Float> getScores() {
        ArrayList<Float> scores = new ArrayList<>();
        if (mItem.questionType() == MTOQuestion.MTQuestionType_SingleChoice || mItem.questionType() == MTOQuestion.MTQuestionType_FixedSingleChoice) {
            // single choice
            MTOInteger answer = new MTOInteger();
            MTOFloat score = new MTOFloat();
            int errorCode = mItem.getSingleChoiceAnswer(answer, score);
            if (errorCode == 1) {
                scores.add(score.value);
            } else {
                scores.add(score.value);
            }
        } else if (mItem.questionType() == MTOQuestion.MTQuestionType_MultipleChoice
                || mItem.questionType() == MTOQuestion.MTQuestionType_FixedMultipleChoice) {
            // multiple choice
            MTOFloat score = new MTOFloat();
            int errorCode = mItem.getMultiChoiceAnswerScore(score);
            if (errorCode == 1) {
                scores.add(score.value);
            } else {
                scores.add(score.value);
            }
        } else if (mItem.questionType() == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore
                || mItem.questionType() == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore) {
            // multiple choice with a partial score
            MTOFloat score = new MTOFloat();
            MTOFloat partScore = new MTOFloat();

            // Two entries in a fixed order, full score then partial score; the constructor's
            // labels and willDisappear's fields 0 and 1 rely on it.
            mItem.getMultiChoiceAnswerScore(score);
            scores.add(score.value);

            mItem.getMultiChoiceOneOrMorePartScore(partScore);
            scores.add(partScore.value);
        } else if (mItem.questionType() == MTOQuestion.MTQuestionType_Matching) {
            // matching
            int count = mItem.choiceOptionsCount();
            // Matching gets one score per choice option, read by index from getMatchingAnswer.
            for (int i = 0; i < count; ++i) {
                MTOInteger answer = new MTOInteger();
                MTOFloat score = new MTOFloat();

                int errorCode = mItem.getMatchingAnswer(i, answer, score);
                if (errorCode == 1) {
                    scores.add(score.value);
                } else {
                    scores.add(score.value);
                }
            }
        } else if (mItem.questionType() == MTOQuestion.MTQuestionType_FillInBlank
                || mItem.questionType() == MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank
                || mItem.questionType() == MTOQuestion.MTQuestionType_Unordered_FillInBlank
                || mItem.questionType() == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank
                || mItem.questionType() == MTOQuestion.MTQuestionType_Correction) {
            // one score per blank
            int count = mItem.fillInBlankCount();
            for (int i = 0; i < count; ++i) {
                MTOString answer = new MTOString();
                MTOFloat score = new MTOFloat();

                int errorCode = mItem.getFillInBlankAnswer(i, answer, score);
                if (errorCode == 1) {
                    scores.add(score.value);
                } else {
                    scores.add(score.value);
                }
            }
        } else if (mItem.questionType() == MTOQuestion.MTQuestionType_ShortAnswer || mItem.questionType() == MTOQuestion.MTQuestionType_Essay) {
            // single score taken from the first blank
            MTOString answer = new MTOString();
            MTOFloat score = new MTOFloat();

            // Short answer and essay store their single score on blank 0.
            int errorCode = mItem.getFillInBlankAnswer(0, answer, score);
            if (errorCode == 1) {
                scores.add(score.value);
            } else {
                scores.add(score.value);
            }
        } else if (mItem.questionType() == MTOQuestion.MTQuestionType_TrueFalse) {
            // true/false
            MTOInteger answer = new MTOInteger();
            MTOFloat score = new MTOFloat();

            int errorCode = mItem.getTrueFalseAnswer(answer, score);
            if (errorCode == 1) {
                scores.add(score.value);
            } else {
                scores.add(score.value);
            }
        }

        return scores;
    }

    @Override
    public void reloadData() {
        for (int i = 0; i < mETScores.size(); ++i) {
            // Locale.US keeps a dot as the decimal separator; for example 2.5 shows as "2.50".
            // willDisappear formats the same way, so fields that were not touched do not count as
            // edits.
            mETScores.get(i).setText(String.format(Locale.US, "%.2f", mScores.get(i)));
        }
    }

    @Override
    public void willDisappear() {
        // A text comparison, not a numeric one: typing "2.5" over "2.50" counts as a change even
        // though the value is equal. It only decides whether the rewrite below runs.
        boolean scoresModified = false;
        for (int i = 0; i < mETScores.size(); ++i) {
            if (mETScores.get(i).getText().toString().compareTo(String.format(Locale.US, "%.2f", mScores.get(i))) != 0) {
                scoresModified = true;
                break;
            }
        }

        if (!scoresModified) {
            return;
        }

        if (mItem.questionType() == MTOQuestion.MTQuestionType_SingleChoice || mItem.questionType() == MTOQuestion.MTQuestionType_FixedSingleChoice) {
            MTOInteger answer = new MTOInteger();
            MTOFloat score = new MTOFloat();

            // The stored choice is read before clearAnswer removes it, so it can be re-added with
            // the new score.
            mItem.getSingleChoiceAnswer(answer, score);

            mItem.clearAnswer();
            String scoreStr = mETScores.get(0).getText().toString();
            try {
                // Float.valueOf throws on empty or non-numeric text; any exception sets the score
                // to 0.
                score.value = Float.valueOf(scoreStr);
            } catch (Exception e) {
                score.value = 0;
            }
            mItem.addSingleChoiceAnswer(answer.value, score.value);
        } else if (mItem.questionType() == MTOQuestion.MTQuestionType_MultipleChoice
                || mItem.questionType() == MTOQuestion.MTQuestionType_FixedMultipleChoice) {
            MTOFloat score = new MTOFloat();

            // The answer is rebuilt only when the lookup returns 1; otherwise the item is left as
            // it was and the typed score is not written.
            int errorCode = mItem.getMultiChoiceAnswerScore(score);
            if (errorCode == 1) {
                // The chosen options are captured before clearAnswer so the same set is re-added.
                int[] answer = mItem.getMultiChoiceAnswers();

                mItem.clearAnswer();
                String scoreStr = mETScores.get(0).getText().toString();
                try {
                    score.value = Float.valueOf(scoreStr);
                } catch (Exception e) {
                    score.value = 0;
                }
                mItem.addMultiChoiceAnswer(answer, score.value);
            }
        } else if (mItem.questionType() == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore
                || mItem.questionType() == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore) {
            MTOFloat score = new MTOFloat();
            MTOFloat partScore = new MTOFloat();

            int errorCode = mItem.getMultiChoiceAnswerScore(score);
            if (errorCode == 1) {
                int[] answer = mItem.getMultiChoiceAnswers();
                mItem.getMultiChoiceOneOrMorePartScore(partScore);

                mItem.clearAnswer();
                String scoreStr = mETScores.get(0).getText().toString();
                try {
                    score.value = Float.valueOf(scoreStr);
                } catch (Exception e) {
                    score.value = 0;
                }
                // The partial score defaults to 0 when there is no second field.
                partScore.value = 0;
                if (mETScores.size() > 1) {
                    String partScoreStr = mETScores.get(1).getText().toString();
                    try {
                        partScore.value = Float.valueOf(partScoreStr);
                    } catch (Exception e) {
                        partScore.value = 0;
                    }
                }

                // The answer is re-added first and then the partial score, after the clear.
                mItem.addMultiChoiceAnswer(answer, score.value);
                mItem.addMultiChoicePartScore(partScore.value);
            }
        } else if (mItem.questionType() == MTOQuestion.MTQuestionType_Matching) {
            ArrayList<Integer> answer = new ArrayList<>();
            ArrayList<Float> score = new ArrayList<>();

            int count = mItem.choiceOptionsCount();
            // Every option adds an entry to score, but only options whose lookup returns 1 add to
            // answer. The re-add loop below pairs the two lists by index, up to answer.size().
            for (int i = 0; i < count; ++i) {
                MTOInteger ansOption = new MTOInteger();
                MTOFloat scoreValue = new MTOFloat();

                int errorCode = mItem.getMatchingAnswer(i, ansOption, scoreValue);
                if (errorCode == 1) {
                    answer.add(ansOption.value);

                    String scoreStr = "0";
                    // The option count is read now, but the fields were built at construction, so
                    // the index is checked; an option with no field gets "0".
                    if (i < mETScores.size()) {
                        scoreStr = mETScores.get(i).getText().toString();
                    }
                    try {
                        scoreValue.value = Float.valueOf(scoreStr);
                    } catch (Exception e) {
                        scoreValue.value = 0;
                    }
                }
                score.add(scoreValue.value);
            }

            // Clearing comes after all reads, because getMatchingAnswer is needed first to keep
            // each matched option.
            mItem.clearAnswer();
            for (int i = 0; i < answer.size(); ++i) {
                mItem.addMatchingAnswer(answer.get(i), score.get(i));
            }
        } else if (mItem.questionType() == MTOQuestion.MTQuestionType_ShortAnswer || mItem.questionType() == MTOQuestion.MTQuestionType_Essay) {
            ArrayList<String> answer = new ArrayList<>();
            ArrayList<Float> score = new ArrayList<>();

            MTOString ansStr = new MTOString();
            MTOFloat scoreValue = new MTOFloat();

            // The answer text of blank 0 is kept and only its score is replaced; if the lookup
            // fails, nothing is re-added after the clear.
            int errorCode = mItem.getFillInBlankAnswer(0, ansStr, scoreValue);
            if (errorCode == 1) {
                answer.add(ansStr.value);

                String scoreStr = "0";
                if (mETScores.size() > 0) {
                    scoreStr = mETScores.get(0).getText().toString();
                }
                try {
                    scoreValue.value = Float.valueOf(scoreStr);
                } catch (Exception e) {
                    scoreValue.value = 0;
                }
            }
            score.add(scoreValue.value);

            mItem.clearAnswer();
            for (int i = 0; i < answer.size(); ++i) {
                mItem.addFillInBlankAnswer(answer.get(i), score.get(i));
            }
        } else if (mItem.questionType() == MTOQuestion.MTQuestionType_FillInBlank
                || mItem.questionType() == MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank
                || mItem.questionType() == MTOQuestion.MTQuestionType_Unordered_FillInBlank
                || mItem.questionType() == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank
                || mItem.questionType() == MTOQuestion.MTQuestionType_Correction) {
            ArrayList<String> answer = new ArrayList<>();
            ArrayList<Float> score = new ArrayList<>();

            int count = mItem.fillInBlankCount();
            // For each blank whose lookup returns 1, its answer text is kept and field i supplies
            // its score.
            for (int i = 0; i < count; ++i) {
                MTOString ansStr = new MTOString();
                MTOFloat scoreValue = new MTOFloat();

                int errorCode = mItem.getFillInBlankAnswer(i, ansStr, scoreValue);
                if (errorCode == 1) {
                    answer.add(ansStr.value);

                    String scoreStr = "0";
                    if (i < mETScores.size()) {
                        scoreStr = mETScores.get(i).getText().toString();
                    }
                    try {
                        scoreValue.value = Float.valueOf(scoreStr);
                    } catch (Exception e) {
                        scoreValue.value = 0;
                    }
                }
                score.add(scoreValue.value);
            }

            mItem.clearAnswer();
            for (int i = 0; i < answer.size(); ++i) {
                mItem.addFillInBlankAnswer(answer.get(i), score.get(i));
            }
        } else if (mItem.questionType() == MTOQuestion.MTQuestionType_TrueFalse) {
            MTOInteger answer = new MTOInteger();
            MTOFloat score = new MTOFloat();

            int errorCode = mItem.getTrueFalseAnswer(answer, score);
            if (errorCode == 1) {
                mItem.clearAnswer();
                String scoreStr = mETScores.get(0).getText().toString();
                try {
                    score.value = Float.valueOf(scoreStr);
                } catch (Exception e) {
                    score.value = 0;
                }
                // A stored answer value other than 0 is passed as true.
                mItem.addTrueFalseAnswer(answer.value != 0, score.value);
            }
        }
    }
}
