/*
 * Edits the correct answer of a true/false question. The constructor inflates two buttons, clears
 * their text and reads the stored value into mAnswer. Each button click sets mAnswer and calls
 * reloadData, which redraws both buttons from it. willDisappear always writes mAnswer back to the
 * inherited mItem and keeps the previous score.
 */
package com.quasavo.mtestm.activity.editexam.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOFloat;
import com.quasavo.mtestm.common.MTOInteger;

public class EditTrueFalseAnswerView<T extends IEditQuestionView> extends BaseEditQuestionView<T>
{
	static final String TAG = "EditTrueFalseAnswerView";

	Button 			mButtonTrue;
	Button 			mButtonFalse;

	/**
	 * Never null, because getAnswer falls back to false; reloadData relies on this when it unboxes
	 * the value.
	 */
	Boolean 		mAnswer;		//true/false

	public EditTrueFalseAnswerView(Context context, int pos, T instance) {
		super(context, pos, instance);

		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = li.inflate(R.layout.listitem_edit_true_false_answer, this);

		mButtonTrue = (Button) contentView.findViewById(R.id.button_true);
		mButtonFalse = (Button) contentView.findViewById(R.id.button_false);

		mButtonTrue.setText("");
		mButtonFalse.setText("");

		mButtonTrue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mAnswer = true;
				reloadData();
			}
		});

		mButtonFalse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mAnswer = false;
				reloadData();
			}
		});

		mAnswer = getAnswer();
	}


	@Override
	public void reloadData() {
		(mButtonTrue).setBackgroundResource(R.mipmap.btn_test_option_unselect);
		(mButtonFalse).setBackgroundResource(R.mipmap.btn_test_option_unselect);
		// Both buttons are reset first so that exactly one shows the selected background.
		if (mAnswer) {
			(mButtonTrue).setBackgroundResource(R.mipmap.btn_test_option_correct);
		}
		else {
			(mButtonFalse).setBackgroundResource(R.mipmap.btn_test_option_correct);
		}
	}


	public Boolean getAnswer() {
		MTOInteger outAns = new MTOInteger();
		MTOFloat outScore = new MTOFloat();
		// A nonzero stored integer means true; a return other than 1 defaults to false.
		if (mItem.getTrueFalseAnswer(outAns, outScore) == 1)
			return outAns.value != 0;
		else
			return false;
	}


	@Override
	public void willDisappear() {
		//keep the old score, then clear old
		MTOInteger outAns = new MTOInteger();
		MTOFloat outScore = new MTOFloat();
		// Read before clearAnswer so the old score survives; the answer is rewritten even when it
		// is unchanged.
		mItem.getTrueFalseAnswer(outAns, outScore);

		mItem.clearAnswer();
		//add new answer
		mItem.addTrueFalseAnswer(mAnswer, outScore.value);
	}
}
