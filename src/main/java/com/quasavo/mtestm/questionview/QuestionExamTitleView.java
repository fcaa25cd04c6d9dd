/*
 * Shows a fixed-height header naming the exam and the question number in a two-line label that
 * fills the row. The constructor builds the label and then calls reloadData, which looks the exam
 * up locally by the question's exam id.
 */
package com.quasavo.mtestm.questionview;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOQuestion;

public class QuestionExamTitleView<T extends IQuestionView> extends BaseQuestionView<T> {
	protected TextView textLabel;

	public QuestionExamTitleView(Context context, int no, MTOQuestion question, T qvInterface) {
		super(context, no, question, qvInterface);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Globals.dpToPx(calViewHeight(44))));
		this.setPadding(Globals.dpToPx(10), 10, Globals.dpToPx(10), 0);

		LinearLayout.LayoutParams layoutParams;

		textLabel = new TextView(getContext());
		textLabel.setTextSize(mTextSizeRatio*15);
		textLabel.setTextColor(textColorLight());
		textLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		textLabel.setLines(2);
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		layoutParams.weight = 1;
		this.addView(textLabel, layoutParams);

		reloadData();
	}

	@Override
	public void reloadData() {
		// If the exam is not found locally, the label is set to an empty string rather than left
		// as it was.
		MTOExam exam = Globals.examManager().localGetExam(mQuestion.examId());
		String title = "";
		if (exam != null) {
			// The stored question number is zero-based, so no() 0 is shown as 1.
			title = String.format(mContext.getString(R.string.exam_title_and_quesion_no), exam.title(), mQuestion.no() + 1);
		}
		textLabel.setText(title);
	}
}
