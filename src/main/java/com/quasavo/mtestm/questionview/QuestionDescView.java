/*
 * Shows the question's description content as a single full-width child built by
 * createDescViewWith from mQuestion.descs(), in a horizontal row with 10 dp side padding.
 */
package com.quasavo.mtestm.questionview;

import android.content.Context;
import android.widget.LinearLayout;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOQuestion;

public class QuestionDescView<T extends IQuestionView> extends BaseQuestionView<T> {
	public QuestionDescView(Context context, int no, MTOQuestion question, T qvInterface) {
		super(context, no, question, qvInterface);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		this.setPadding(Globals.dpToPx(10), 0, Globals.dpToPx(10), 0);

		this.addView(createDescViewWith(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, mQuestion.descs(), true, -1));
	}
}
