/*
 * Shows a spinner of option counts from 2 to 20 for the question item and reports a newly chosen
 * count to the host. A question with no options is first given the count from MTOPrefs, and the
 * spinner starts on the item's count. Correction questions report through onChangeCorrectionsCount
 * and all others through onChangeOptionsCount.
 */
package com.quasavo.mtestm.activity.editexam.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOQuestion;

public class EditOptionsCountView<T extends IEditQuestionView> extends BaseEditQuestionView<T>  {
    static final String TAG = "EditOptionsCountView";

    public Spinner mSpinnerCount;

    /**
     * Count held when the view was built and set only in the constructor, so every selection is
     * compared with this starting value.
     */
    int mOptionsCount;

    public EditOptionsCountView(final Context context, int adapterPos, T obj) {
        super(context, adapterPos, obj);

        LayoutInflater inflater = (LayoutInflater)  context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view  = inflater.inflate(R.layout.listitem_edit_options_count, this);
        mSpinnerCount = (Spinner) view.findViewById(R.id.spinner_options_count);

        // Position p holds count p + 2, so position 0 is 2 and position 18 is 20.
        Integer[] items = new Integer[]{2,3,4,5,6,7,8,9,10, 11,12,13,14,15,16,17,18,19,20};
        ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mOptionsCount = mItem.choiceOptionsCount();
        if (mOptionsCount==0) {
            mItem.setOptionCount(MTOPrefs.getQuestionOptionsCount());
            mOptionsCount = mItem.choiceOptionsCount();
        }

        reloadData();
        mSpinnerCount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                // Reports only when the chosen count differs from the starting count, so selecting
                // the current count again does nothing.
                if (mOptionsCount != (int)mSpinnerCount.getItemAtPosition(position)) {
                    // question type 14: corrections
                    if (mItem.questionType() == MTOQuestion.MTQuestionType_Correction) {
                        mQInterface.onChangeCorrectionsCount((int) mSpinnerCount.getItemAtPosition(position));
                    } else {
                        mQInterface.onChangeOptionsCount((int) mSpinnerCount.getItemAtPosition(position));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        mSpinnerCount.setAdapter(adapter);
    }

    @Override
    public void reloadData() {
        setOptionsCount(mItem.choiceOptionsCount());
    }

    /**
     * Searches the spinner items for optionsCount and selects the match without animation; a count
     * outside 2 to 20 leaves the selection unchanged.
     */
    public void setOptionsCount(int optionsCount) {
        for (int i=0; i<mSpinnerCount.getCount(); i++) {
            Integer item = (Integer)mSpinnerCount.getItemAtPosition(i);
            if (optionsCount == item) {
                mSpinnerCount.setSelection(i, false);
                break;
            }
        }
    }
}
