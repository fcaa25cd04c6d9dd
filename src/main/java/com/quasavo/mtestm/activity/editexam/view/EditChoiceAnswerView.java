/*
 * Edits the correct answer of a choice item as a grid of labelled options. mAnswers holds one flag
 * per option. Taps arrive through the adapter callback onClickChoice, change the flags and are
 * pushed back to the adapter. willDisappear compares the flags with what the item stores. If they
 * differ, it clears the answer and rewrites it, carrying over the scores it read before the clear.
 * Option numbers are 1-based in the item and 0-based in the array.
 */
package com.quasavo.mtestm.activity.editexam.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.GridViewForScrollView;
import com.quasavo.mtestm.adapter.editexam.EditChoiceAnswerAdapter;
import com.quasavo.mtestm.common.MTOExamUtil;
import com.quasavo.mtestm.common.MTOFloat;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOQuestion;

public class EditChoiceAnswerView<T extends IEditQuestionView> extends BaseEditQuestionView<T>
        implements EditChoiceAnswerAdapter.EditChoiceAnswerAdapterCallBack {
    final static String TAG = "EditChoiceAnswerView";

    GridViewForScrollView mGridView;
    EditChoiceAnswerAdapter mAdapter;
    /**
     * Flag at index i stands for option number i+1; the length is choiceOptionsCount.
     */
    Boolean [] mAnswers;

    public EditChoiceAnswerView(Context context, int position, T qInterface) {
        super(context, position, qInterface);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.listitem_edit_choice_answer, this);
        mGridView = (GridViewForScrollView)view.findViewById(R.id.gridView);

        String [] labels = new String[mItem.choiceOptionsCount()];
        // For example, with 4 options labels[0..3] hold the strings for option numbers 1..4 in the
        // numbering type the interface reports.
        for (int i=0; i < mItem.choiceOptionsCount(); i++) {
            labels[i] = new MTOExamUtil().stringOfOptionNo(mQInterface.getOptionNoType(), i+1);
        }

        mAdapter = new EditChoiceAnswerAdapter(mContext, labels, this);
        mGridView.setAdapter(mAdapter);
        mAnswers = getAnswers();
        mAdapter.setSelecteds(mAnswers);
    }

    @Override
    public void onClickChoice(int index) {
        // question types 1 and 8 allow only one selected option
        if (mItem.questionType() == MTOQuestion.MTQuestionType_SingleChoice
                || mItem.questionType() == MTOQuestion.MTQuestionType_FixedSingleChoice) {
            // Clearing every flag first makes a tap move the single selection. Tapping the chosen
            // option again keeps it chosen.
            for (int i = 0; i < mAnswers.length; i++) {
                mAnswers[i] = false;
            } // uncheckall
            mAnswers[index] = true;
        } else {
            // Other types toggle, so tapping a chosen option unselects it and any number of
            // options can be chosen.
            mAnswers[index] = !mAnswers[index];
        }
        // The adapter is handed the same array after every tap.
        mAdapter.setSelecteds(mAnswers);
    }

    @Override
    public void willDisappear() {
        // The stored answer serves as the baseline for change detection and as the bound for the
        // counting loops below.
        Boolean [] _ans = getAnswers();
        boolean bCheck = false;
        // Stops at the first flag that differs from the stored answer.
        for (int i=0; i<mAnswers.length; i++)
        {
            if (i<_ans.length)
            {
                if(mAnswers[i] != _ans[i]) {
                    bCheck = true;
                    break;
                }
            }
            else break;
        }
        if (bCheck){

            // For single choice, the current score is read before clearAnswer and re-added with
            // the first selected option. If no flag is set, nothing is re-added.
            if (mItem.questionType() == MTOQuestion.MTQuestionType_SingleChoice
                    || mItem.questionType() == MTOQuestion.MTQuestionType_FixedSingleChoice) {
                MTOInteger optionNo = new MTOInteger();
                MTOFloat score = new MTOFloat();
                mItem.getSingleChoiceAnswer(optionNo, score);
                mItem.clearAnswer();
                // For example, flags false,true,false add option 2 with the old score.
                for (int i=0; i<mAnswers.length; i++) {
                    if (mAnswers[i]) {
                        mItem.addSingleChoiceAnswer(i+1, score.value);
                        break;
                    }
                }
            } else // multi choice
            {
                // all multi choice types except 2 and 9 also keep a part score
                if (mItem.questionType() != MTOQuestion.MTQuestionType_MultipleChoice
                        && mItem.questionType() != MTOQuestion.MTQuestionType_FixedMultipleChoice) {
                    // _score1 keeps the whole-answer score and _score2 the part score. Both are
                    // read before the clear.
                    MTOFloat _score1 = new MTOFloat();
                    MTOFloat _score2 = new MTOFloat();
                    mItem.getMultiChoiceAnswerScore(_score1);
                    // n counts the selected options so optionNos can be sized exactly.
                    int n = 0;
                    for (int i = 0; i < mAnswers.length; i++) {
                        if (i < _ans.length) {
                            if (mAnswers[i])
                                n++;
                        } else break;
                    }
                    mItem.getMultiChoiceOneOrMorePartScore(_score2);
                    mItem.clearAnswer();
                    // With no option selected, nothing is re-added after the clear, and neither
                    // score is written back.
                    if (n > 0) {
                        int[] optionNos = new int[n];
                        int index = 0;
                        for (int i = 0; i < mAnswers.length; i++) {
                            if (i < _ans.length) {
                                if (mAnswers[i]) {
                                    // For example, flags true,false,true give optionNos {1,3}.
                                    optionNos[index] = i + 1;
                                    index++;
                                }
                            } else break;
                        }
                        mItem.addMultiChoiceAnswer(optionNos, _score1.value);
                        mItem.addMultiChoicePartScore(_score2.value);
                    }
                } else
                {
                    // Types 2 and 9 re-add only the whole-answer score, with no part score.
                    MTOFloat _score = new MTOFloat();
                    mItem.getMultiChoiceAnswerScore(_score);
                    int n = 0;
                    for (int i = 0; i < mAnswers.length; i++) {
                        if (i < _ans.length) {
                            if (mAnswers[i])
                                n++;
                        } else break;
                    }
                    mItem.clearAnswer();
                    if (n > 0) {
                        int[] optionNos = new int[n];
                        int index = 0;

                        for (int i = 0; i < mAnswers.length; i++) {
                            if (i < _ans.length) {
                                if (mAnswers[i]) {
                                    optionNos[index] = i + 1;
                                    index++;
                                }
                            } else break;
                        }
                        mItem.addMultiChoiceAnswer(optionNos, _score.value);
                    }
                }
            }
        }
    }

    public Boolean [] getAnswers() {
        // Every flag starts false, so options that are unanswered or out of range read as
        // unselected.
        Boolean [] answers = new Boolean[mItem.choiceOptionsCount()];
        for (int i=0; i < mItem.choiceOptionsCount(); i++) {
            answers[i] = false;
        }

        if (mItem.questionType() == MTOQuestion.MTQuestionType_SingleChoice
                || mItem.questionType() == MTOQuestion.MTQuestionType_FixedSingleChoice) {
            MTOInteger optionNo = new MTOInteger();
            MTOFloat score = new MTOFloat();
            // A return of 1 marks a stored answer. Option numbers outside 1..length are ignored.
            if (mItem.getSingleChoiceAnswer(optionNo, score) == 1) {
                if (optionNo.value > 0 && optionNo.value <= answers.length) {
                    answers[optionNo.value-1] = true;
                }
            }
        } else {
            MTOFloat _score = new MTOFloat();
            // For multi choice, a return of 1 from the score call is the test for a stored answer
            // before the option list is read.
            if (mItem.getMultiChoiceAnswerScore(_score) == 1) {
                int[] ans = mItem.getMultiChoiceAnswers();
                for (int i = 0; i < ans.length; i++) {
                    int num = ans[i];
                    if (num > 0 && num <= answers.length) {
                        answers[num-1] = true;
                    }
                }
            }
        }
        return answers;
    }

}
