/*
 * Shows a spinner for the number of matching responses, from 2 to 20, and reports a different
 * choice through onChangeResponsesCount. At construction, an item with 0 matching options is given
 * the count from MTOPrefs.getQuestionOptionsCount before anything is shown.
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

public class EditResponsesCountView<T extends IEditQuestionView> extends BaseEditQuestionView<T> {
    final static String TAG = "EditResponsesCountView";
    public Spinner mSpinnerCount;
    int mResponsesCount;

    public EditResponsesCountView(Context context, int viewType, T qInterface) {
        super(context, viewType, qInterface);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSpinnerCount = (Spinner) inflater.inflate(R.layout.listitem_edit_responses_count, this).findViewById(R.id.spinner_count);

        // These values are both the labels and the counts; a count outside 2 to 20 is not found by
        // setResponsesCount, so the selection is left as it is.
        Integer[] resList = new Integer[]{2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
        ArrayAdapter<Integer> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, resList);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mResponsesCount = mItem.matchingOptionsCount();
        // A count of 0 is written into the item itself with the preference default, so building
        // this view changes the item.
        if (mResponsesCount == 0) {
            mItem.setMatchingCount(MTOPrefs.getQuestionOptionsCount());
            mResponsesCount = mItem.matchingOptionsCount();
        }

        reloadData();

        mSpinnerCount.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (mResponsesCount != (int) mSpinnerCount.getItemAtPosition(i)) {
                    mQInterface.onChangeResponsesCount((int) mSpinnerCount.getItemAtPosition(i));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mSpinnerCount.setAdapter(arrayAdapter);
        // Called again because the first reloadData ran before the adapter was set, when getCount
        // was 0 and the loop selected nothing.
        reloadData();
    }

    @Override
    public void reloadData() {
        setResponsesCount(mItem.matchingOptionsCount());
    }

    /**
     * Searches the spinner's items linearly; the cast unboxes the Integer item for the comparison.
     */
    public void setResponsesCount(int count) {
        for (int i = 0; i < mSpinnerCount.getCount(); ++i) {
            if (count == (int) mSpinnerCount.getItemAtPosition(i)) {
                mSpinnerCount.setSelection(i, false);
                break;
            }
        }
    }
}
