/*
 * Shows a spinner for choosing the question type and reports a new choice to the interface.
 * Spinner positions map to type codes through R.array.question_type_code, which is indexed with
 * the same position as the R.array.question_type labels. A selection whose code differs from the
 * type read at construction is passed to onChangeQuestionType; mQuestionType itself is never
 * updated here.
 */
package com.quasavo.mtestm.activity.editexam.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.quasavo.mtestm.R;

public class EditQuestionTypeView<T extends IEditQuestionView> extends BaseEditQuestionView<T> {
    final static String TAG = "EditQuestionTypeView";
    private int mQuestionType;
    private Spinner mSpinnerType;

    public EditQuestionTypeView(Context context, int viewType, T qInterface) {
        super(context, viewType, qInterface);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSpinnerType = (Spinner) inflater.inflate(R.layout.listitem_edit_question_type, this).findViewById(R.id.spinner_question_type);

        ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(mContext, R.array.question_type, android.R.layout.simple_spinner_item);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mQuestionType = mItem.questionType();

        reloadData();

        // Compares against mQuestionType from construction, so selecting the current type does not
        // trigger a change.
        mSpinnerType.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                int[] arr = mContext.getResources().getIntArray(R.array.question_type_code);
                if (mQuestionType != arr[i]) {
                    mQInterface.onChangeQuestionType(arr[i]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mSpinnerType.setAdapter(arrayAdapter);
    }

    @Override
    public void reloadData() {
        setQuestionType(mItem.questionType());
    }

    /**
     * Finds the spinner position whose code equals type; a code not in the array leaves the
     * selection as it is. Passing false selects without animation.
     */
    public void setQuestionType(int type) {
        int[] arr = mContext.getResources().getIntArray(R.array.question_type_code);
        for (int i = 0; i < arr.length; ++i) {
            if (type == arr[i]) {
                mSpinnerType.setSelection(i, false);
                break;
            }
        }
    }
}
