/*
 * Builds the feedback shown under a question, once, in the constructor. It contains an optional
 * score message, an optional marker comment, and either the explanation section or a blank spacer.
 * Each part is added only when its source has content, so the view may hold just the 10 dp spacer.
 * Nothing is rebuilt later, so the parts reflect the interface and exam state at construction
 * time.
 */
package com.quasavo.mtestm.questionview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionAnswerMM;

public class QuestionExplanationView<T extends IQuestionView> extends BaseQuestionView<T> {
	public QuestionExplanationView(Context context, int no, MTOQuestion question,
								   MTOQuestionAnswerMM answerMM, T qvInterface) {
		super(context, no, question, qvInterface);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		this.setPadding(Globals.dpToPx(0), Globals.dpToPx(5), Globals.dpToPx(0), Globals.dpToPx(5));

		LinearLayout.LayoutParams layoutParams;

		String scoreMessage = mQVInterface.scoreMessage(mNo, mQuestion);
		// The score label is added only for a non-empty message; scoreMessage is read with
		// length(), so it must not return null.
		if (scoreMessage.length() != 0) {
			TextView textLabel = new TextView(getContext());
			textLabel.setTextSize(mTextSizeRatio*16);
			textLabel.setTextColor(textColorDark());
			textLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			textLabel.setText(scoreMessage);
			layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.leftMargin = Globals.dpToPx(10);
			layoutParams.rightMargin = Globals.dpToPx(10);
			layoutParams.bottomMargin = Globals.dpToPx(0);
			this.addView(textLabel, layoutParams);
		}
		String markComment = "";
		// The marker comment is read only when this question's manual-marking setting allows
		// answers and an answerMM was passed. Otherwise it stays empty and the comment block is
		// skipped.
		if (Globals.examManager().localGetQuestionManualMarking(mQuestion.examId(), mQuestion.no()).allowAnswer()
				&& answerMM != null)
			markComment = answerMM.markerComment();
		// The comment appears as a fixed-height heading followed by the comment text in red, and
		// only while the correct answer may be seen.
		if (mQVInterface.canSeeCorrectAnswer(mQuestion.no()) && markComment.length() > 0) {
			TextView textLabel = new TextView(this.getContext());
			textLabel.setTextSize(mTextSizeRatio*17);
			textLabel.setTextColor(this.textColorDark());
			textLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			textLabel.setText(context.getString(R.string.mark_comment));
			textLabel.setPadding(Globals.dpToPx(10), Globals.dpToPx(0), Globals.dpToPx(10), Globals.dpToPx(0));
			layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Globals.dpToPx(calViewHeight(30)));
			this.addView(textLabel, layoutParams);

			textLabel = new TextView(this.getContext());
			textLabel.setTextSize(mTextSizeRatio*17);
			textLabel.setTextColor(this.textColorRed());
			textLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			textLabel.setText(markComment);
			textLabel.setPadding(Globals.dpToPx(10), Globals.dpToPx(0), Globals.dpToPx(10), Globals.dpToPx(5));
			layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			this.addView(textLabel, layoutParams);
		}
		// With no explanation content, an empty 10 dp TextView keeps a gap below the question.
		if (mQuestion.explanationDescs() == null || mQuestion.explanationDescs().length == 0)
		{
			TextView textLabel = new TextView(this.getContext());
			layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Globals.dpToPx(10));
			this.addView(textLabel, layoutParams);
		} else {
			TextView lblTitle = new TextView(this.getContext());
			lblTitle.setTextSize(mTextSizeRatio*19);
			lblTitle.setTextColor(this.textColorLight());
			lblTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			lblTitle.setText(context.getString(R.string.explanation));
			lblTitle.setBackgroundColor(titleBackgroundColor());
			lblTitle.setPadding(Globals.dpToPx(10), Globals.dpToPx(0), Globals.dpToPx(10), Globals.dpToPx(0));
			layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Globals.dpToPx(calViewHeight(40)));
			this.addView(lblTitle, layoutParams);
			// The explanation content is built by the same helper the description view uses, then
			// padded 10 dp at each side to match the title above it.
			View descView = createDescViewWith(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, mQuestion.explanationDescs(), true, -1);
			descView.setPadding(Globals.dpToPx(10), 0, Globals.dpToPx(10), 0);
			this.addView(descView);
		}
	}
}
