/*
 * Shows and edits the answer key of a matching question, which pairs each choice option with a
 * matching option. reloadData reads the item's stored pairs through getAnswers and turns option
 * numbers into labels in the numbering style the host reports. It hands those labels to a new
 * EditMatchAnswerAdapter on the list. willDisappear reads the adapter's responses back and, if any
 * pair differs from the item, rebuilds the item's whole answer list while keeping each option's
 * previous score. willDisappear needs reloadData to have run first, since mAdapter is created only
 * there.
 */
package com.quasavo.mtestm.activity.editexam.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.ListViewForScrollView;
import com.quasavo.mtestm.adapter.editexam.EditMatchAnswerAdapter;
import com.quasavo.mtestm.common.MTOExamUtil;
import com.quasavo.mtestm.common.MTOFloat;
import com.quasavo.mtestm.common.MTOInteger;

import java.util.ArrayList;

public class EditMatchAnswerView<T extends IEditQuestionView>  extends BaseEditQuestionView<T> {

    static final String TAG = "EditMatchAnswerView";

    ListViewForScrollView mListView;
    EditMatchAnswerAdapter mAdapter;
    String[] mAnswers;

    public EditMatchAnswerView(Context context, int adapterPos, T obj) {
        super(context, adapterPos, obj);

        LayoutInflater inflater = (LayoutInflater)  context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view  = inflater.inflate(R.layout.listitem_edit_match_answer, this);
        mListView = (ListViewForScrollView)view.findViewById(R.id.list_view);
    }

    @Override
    public void reloadData() {
        String arOptions[] = new String[mItem.choiceOptionsCount()];
        for (int i=0; i<mItem.choiceOptionsCount(); i++) {
            // Labels are built for option numbers 1 to count, so the first choice option gets the
            // label for 1.
            arOptions[i] = new MTOExamUtil().stringOfOptionNo(mQInterface.getOptionNoType(), i+1);
        }

        String arMatches[] = new String[mItem.matchingOptionsCount()];
        for (int i=0; i<mItem.matchingOptionsCount(); i++) {
            arMatches[i] = new MTOExamUtil().stringOfOptionNo(mQInterface.getOptionNoType(), i+1);
        }

        int[] matchingAnswer = getAnswers();

        // A stored match of 0 means the option has no pair and is shown as an empty label; a
        // stored 2 shows the label of matching option 2.
        String arAnswer[] = new String[matchingAnswer.length];
        for (int i=0; i<matchingAnswer.length; i++) {
            if (matchingAnswer[i] > 0) {
                arAnswer[i] = new MTOExamUtil().stringOfOptionNo(mQInterface.getOptionNoType(), matchingAnswer[i]);
            }else {
                arAnswer[i] = "";
            }
        }
        // A fresh adapter is built on each reload, so the list follows the item's current option
        // counts.
        mAdapter = new EditMatchAnswerAdapter(mContext, arOptions, arAnswer, arMatches);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Returns one matching-option number per choice option, querying the item with the 0-based
     * index i. When the item reports anything but 1, that entry stays 0, meaning no pair.
     */
    public int[] getAnswers() {
        int optionsCount = mItem.choiceOptionsCount();
        int[] matchingAnswer = new int[optionsCount];
        for (int i=0; i<optionsCount; i++) {
            matchingAnswer[i] = 0;
        }

        for (int i=0; i<mItem.choiceOptionsCount(); i++) {
            MTOInteger answerMatchingNo = new MTOInteger();
            MTOFloat answerMatchingScore = new MTOFloat();
            int result = mItem.getMatchingAnswer(i, answerMatchingNo, answerMatchingScore);
            if (result == 1) {
                matchingAnswer[i] = answerMatchingNo.value;
            }
        }
        return matchingAnswer;
    }

    @Override
    public void willDisappear() {
        boolean answersModified = false;
        int optionsCount = mItem.choiceOptionsCount();
        // take current matching answer
        int[] matchingAnswer = getAnswers();
        // take matching answer in adapter
        int[] adaptedAnswers = mAdapter.getResponses();

        // Stops at the first difference; for example, stored [2, 0, 1] against responses [2, 3, 1]
        // is flagged at index 1.
        for (int i=0; i<optionsCount && i<adaptedAnswers.length; i++) {
            if (adaptedAnswers[i] != matchingAnswer[i]) {
                answersModified = true;
                break;
            }
        }

        // if answers changed, update matching answer in the item
        if (answersModified) {
            // keep the existing matching scores
            ArrayList<Float> matchingScore = new ArrayList<>();
            // Scores are collected before clearAnswer, which would otherwise discard them. This
            // gives exactly optionsCount entries, so matchingScore.get(i) below stays in range.
            for (int i=0; i<optionsCount; i++) {
                MTOInteger answerMatchingNo = new MTOInteger();
                MTOFloat answerMatchingScore = new MTOFloat();
                mItem.getMatchingAnswer(i, answerMatchingNo, answerMatchingScore);
                matchingScore.add(answerMatchingScore.value);
            }

            // delete the old matching answers
            mItem.clearAnswer();

            // add new matching answers
            for (int i=0; i<optionsCount && i<adaptedAnswers.length; i++) {
                // scores are not edited here, so the previous values are reused
                mItem.addMatchingAnswer(adaptedAnswers[i], matchingScore.get(i));
            }
        }
    }



}
