/*
 * Lets the user pick a blank count from 1 to 20 with a spinner inflated from
 * listitem_blanks_count. At construction, an item whose count is 0 gets the default count from
 * MTOPrefs. A picked value that differs from the count read at construction goes to
 * mQInterface.onChangeBlanksCount. This view itself writes the item only for that default.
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

public class EditBlanksCountView<T extends IEditQuestionView> extends BaseEditQuestionView<T> {
    final static String TAG = "EditBlanksCountView";

    public Spinner mSpinnerCount;
    /**
     * Count read at construction. The listener compares against it, and it is never updated
     * afterwards.
     */
    int mBlanksCount;

    public EditBlanksCountView(Context context, int position, T qInterface) {
        super(context, position, qInterface);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.listitem_blanks_count, this);
        mSpinnerCount = (Spinner)view.findViewById(R.id.spinner_count);
        // Positions 0..19 hold counts 1..20, so setBlanksCount matches by value rather than by
        // position.
        Integer[] count_options = new Integer[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
        ArrayAdapter<Integer> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, count_options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mBlanksCount = mItem.fillInBlankCount();

        // An item with no blanks gets the saved default. The count is read back from the item so
        // that mBlanksCount matches what the item holds.
        if (mBlanksCount == 0) {
            mItem.setFillInBlankCount(MTOPrefs.getQuestionBlanksCount());
            mBlanksCount = mItem.fillInBlankCount();
        }

        reloadData();
        mSpinnerCount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                // Only a value different from mBlanksCount is forwarded; picking the same count
                // does nothing. The cast unboxes the Integer item.
                if (mBlanksCount != (int)mSpinnerCount.getItemAtPosition(i)) {
                    mQInterface.onChangeBlanksCount((int)mSpinnerCount.getItemAtPosition(i));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        mSpinnerCount.setAdapter(adapter);
    }

    @Override
    public void reloadData() {
        setBlanksCount(mItem.fillInBlankCount());
    }

    public void setBlanksCount(int count) {
        // Linear search for the position whose item equals count. A count outside the adapter's
        // items leaves the selection unchanged, and passing false skips the animation.
        for (int i=0; i<mSpinnerCount.getCount(); i++) {
            if (count == (int)mSpinnerCount.getItemAtPosition(i)) {
                mSpinnerCount.setSelection(i, false);
                break;
            }
        }
    }
}
