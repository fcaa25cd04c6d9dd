/*
 * Inflates the action row shown for an edited question and wires its taps to the inherited
 * mQInterface callbacks. The add-section-above entry is always hidden. The insert-above and
 * insert-below entries appear only when isInsertable is true. The delete entry is hidden at
 * position 0.
 */
package com.quasavo.mtestm.activity.editexam.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quasavo.mtestm.R;

public class EditUDBQuestionActionView<T extends IEditQuestionView> extends BaseEditQuestionView<T>
{
	static final String TAG = "EditUDBQuestionActionView";

	public EditUDBQuestionActionView(Context context, int pos, boolean isInsertable, T instance) {
		super(context, pos, instance);

		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = li.inflate(R.layout.listitem_edit_question_action, this);

		TextView tvAddSectionAbove = (TextView) contentView.findViewById(R.id.tv_add_section_above);
		TextView tvAddQuestionAbove = (TextView) contentView.findViewById(R.id.tv_add_question_above);
		TextView tvAddQuestionBelow = (TextView) contentView.findViewById(R.id.tv_add_question_below);
		TextView tvDeleteQuestion = (TextView) contentView.findViewById(R.id.tv_delete_question);

		// Hidden regardless of the arguments, so no listener is attached to it.
		tvAddSectionAbove.setVisibility(View.GONE);
		// When insertion is not allowed, the entry is hidden and gets no click listener, so no
		// insert callback can fire from it.
		if (!isInsertable) {
			tvAddQuestionAbove.setVisibility(View.GONE);
		}
		else {
			// insert question above
			tvAddQuestionAbove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mQInterface.onInsertQuestionAbove();
				}
			});
		}

		if (!isInsertable) {
			tvAddQuestionBelow.setVisibility(View.GONE);
		}
		else {
			// insert question below
			tvAddQuestionBelow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mQInterface.onInsertQuestionBelow();
				}
			});
		}

		//delete button
		if (pos == 0) {
			// Position 0 gets no delete action, so the item there cannot be removed from this row.
			tvDeleteQuestion.setVisibility(View.GONE);
		}
		else {
			tvDeleteQuestion.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mQInterface.onDeleteQuestion();
				}
			});
		}
	}
}
