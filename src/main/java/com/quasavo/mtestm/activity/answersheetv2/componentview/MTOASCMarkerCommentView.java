/*
 * Shows the marker's written comment under an answer to a fill-in-the-blank, short-answer or essay
 * question. The question's marking option must allow an answer for the view to be available. The
 * comment section is built only when correct answers may be shown and a non-empty comment exists.
 * Otherwise the view stays available but empty. Content changes only through createSubViews, and
 * reloadData does nothing.
 */
package com.quasavo.mtestm.activity.answersheetv2.componentview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOQuesionMarkingOption;
import com.quasavo.mtestm.common.MTOQuestion;

public class MTOASCMarkerCommentView<T extends MTOASComponentInterface> extends MTOASComponentBaseView<T> {

	/**
	 * canShowCorrectAnswer as it was at the last build; isStatusChanged compares the live value
	 * against it.
	 */
	protected boolean stCanShowCorrectAnswer;

	private MTOQuesionMarkingOption markOption;
	
	//init view
	public MTOASCMarkerCommentView(Context context,
								   MTOAnswerSheetManager asManager,
								   MTOBaseASItemIndexPath itemIndexPath,
								   T parentComponentInterface) {
		super(context, asManager, itemIndexPath, parentComponentInterface);
		// Must be set before isAvailable runs below, because that check returns false while
		// markOption is null.
		markOption = item().answerMMOption();
		if (isAvailable()) {
			createSubViews();
		}
	}

	//check visibility
	@Override
	public boolean isAvailable() {
		MTOBaseASItem asItem = item();
		if (asItem == null) {
			return false;
		}
		MTOQuestion question = question();
		if (question == null) {
			return false;
		}
		// A question qualifies by being fill-blank, short-answer or essay, and its marking option
		// must exist and allow an answer.
		if (asItem.type() == MTOAnswerSheetManager.MTBaseASItemType_Question
				&& (question.isFillBlankQuestion() || question.type() == MTOQuestion.MTQuestionType_ShortAnswer || question.type() == MTOQuestion.MTQuestionType_Essay)
				&& markOption != null
				&& markOption.allowAnswer()) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isStatusChanged() {
		boolean stCanShowAnswer = canShowCorrectAnswer();
		if (stCanShowCorrectAnswer != stCanShowAnswer) {
			return true;
		}
		return false;
	}

	//subview
	@Override
	public void createSubViews() {
		removeAllViews();
		if (!isAvailable()) {
			return;
		}
		
		stCanShowCorrectAnswer = canShowCorrectAnswer();
		
		//self layout
		this.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(lParams);
		
		// The comment is re-checked on each build. An empty markerComment adds nothing, and the
		// view keeps its layout settings with no children.
		if (canShowCorrectAnswer() && item().answerMM() != null && item().answerMM().markerComment().length() > 0) {
			LinearLayout containerLayout = new LinearLayout(this.getContext());
			containerLayout.setOrientation(LinearLayout.VERTICAL);
			containerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			containerLayout.setBackgroundColor(tintBackgroundColor());
			LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			containerLayoutParams.topMargin = Globals.dpToPx(5);
			containerLayoutParams.leftMargin = Globals.dpToPx(10);
			containerLayoutParams.rightMargin = Globals.dpToPx(10);
			this.addView(containerLayout, containerLayoutParams);
			containerLayout.setPadding(Globals.dpToPx(5), Globals.dpToPx(5), Globals.dpToPx(5), Globals.dpToPx(5));

			TextView sectionTitleLabel = new TextView(this.getContext());
			sectionTitleLabel.setTextSize((float) (mFontSizeRatio * 17.0));
			sectionTitleLabel.setTextColor(textColorDark());
			sectionTitleLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			sectionTitleLabel.setText(mContext.getString(R.string.mark_comment));
			containerLayout.addView(sectionTitleLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			Object convertView = null;
			TextView detailValueLabel = new TextView(this.getContext());
			detailValueLabel.setTextSize((float) (mFontSizeRatio * 17.0));
			detailValueLabel.setTextColor(textColorRed());
			detailValueLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			detailValueLabel.setText(item().answerMM().markerComment());
			convertView = detailValueLabel;
			containerLayout.addView((View)convertView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	//layout
	@Override
	public void layoutViews() {
		super.layoutViews();
	}

	/**
	 * Intentionally does no work; the comment text is set only while createSubViews builds the
	 * section.
	 */
	public void reloadData() {

	}
}
