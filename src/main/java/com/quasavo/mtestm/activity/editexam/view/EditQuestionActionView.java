/*
 * Inflates a row of four text buttons under a question being edited. The buttons insert a section
 * above, insert a question above or below, or delete the question. Each click is forwarded to the
 * matching method of the host interface, and no editing happens in this class.
 */
package com.quasavo.mtestm.activity.editexam.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quasavo.mtestm.R;

public class EditQuestionActionView<T extends IEditQuestionView> extends BaseEditQuestionView<T>  {
    static final String TAG = "EditQuestionActionView";

    public EditQuestionActionView(Context context, int adapterPos, T obj) {
        super(context, adapterPos, obj);

        LayoutInflater inflater = (LayoutInflater)  context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view  = inflater.inflate(R.layout.listitem_edit_question_action, this);

        TextView btnAddSectionAbove = (TextView)view.findViewById(R.id.tv_add_section_above);
        TextView btnAddQuestionAbove = (TextView)view.findViewById(R.id.tv_add_question_above);
        TextView btnAddQuestionBelow = (TextView)view.findViewById(R.id.tv_add_question_below);
        TextView btnDeleteQuestion = (TextView)view.findViewById(R.id.tv_delete_question);

        // When the host reports no sections, the add-section button is hidden with GONE, so it
        // takes no space, and it gets no listener.
        if (!mQInterface.hasSection()) {
            btnAddSectionAbove.setVisibility(View.GONE);
        }else {
            btnAddSectionAbove.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    mQInterface.onInsertSectionAbove();
                }
            });
        }

        btnAddQuestionAbove.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mQInterface.onInsertQuestionAbove();
            }
        });
        btnAddQuestionBelow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mQInterface.onInsertQuestionBelow();
            }
        });
        btnDeleteQuestion.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mQInterface.onDeleteQuestion();
            }
        });
    }
}
