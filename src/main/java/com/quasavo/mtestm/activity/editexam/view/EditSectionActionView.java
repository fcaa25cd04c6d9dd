/*
 * Inflates a section action row with two tappable texts. One forwards a tap to
 * onInsertSectionAbove and the other to onDeleteSection on the question interface. The view keeps
 * no state of its own, and the interface decides what each action does to the exam.
 */
package com.quasavo.mtestm.activity.editexam.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quasavo.mtestm.R;

public class EditSectionActionView<T extends IEditQuestionView> extends BaseEditQuestionView<T> {
    final static String TAG = "EditSectionActionView";

    public EditSectionActionView(Context context, int viewType, T qInterface) {
        super(context, viewType, qInterface);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.listitem_edit_section_action, this);

        TextView tvAddAbove = (TextView) view.findViewById(R.id.tv_add_section_above);
        TextView tvDelete = (TextView) view.findViewById(R.id.tv_delete_section);

        tvAddAbove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mQInterface.onInsertSectionAbove();
            }
        });

        tvDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mQInterface.onDeleteSection();
            }
        });
    }
}
