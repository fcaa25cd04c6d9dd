/*
 * Shows, for one question of a multi-exam answer sheet, the title and version of the exam the
 * question came from, next to its question number. The view is available only when the manager
 * exposes a multi-exam interface, the item and question exist, the item is a question, and correct
 * answers may be shown. When available, the constructor builds the views through createSubViews.
 * That method then fills the text through reloadData, which looks the item's key up to find the
 * exam. Tapping the title resolves the same exam again and opens its detail page.
 */
package com.quasavo.mtestm.activity.answersheetv2.componentview;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.answersheetv2.MTOAnswerQuestionFragment;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamQuestionNo;
import com.quasavo.mtestm.common.MTOQuestion;

public class MTOASCMEQuestionNoView<T extends MTOASComponentInterface> extends MTOASComponentBaseView<T> {
	
	/**
	 * Snapshot of canShowCorrectAnswer taken at the last createSubViews. isStatusChanged reports
	 * true once the live value differs from it, for example after answers become visible.
	 */
	protected boolean stCanShowCorrectAnswer;
	
	protected TextView questionNoLabel, examTitleLabel;

	//init view
	public MTOASCMEQuestionNoView(Context context,
								  MTOAnswerSheetManager asManager,
								  MTOBaseASItemIndexPath itemIndexPath,
								  T parentComponentInterface) {
		super(context, asManager, itemIndexPath, parentComponentInterface);
		if (isAvailable()) {
			createSubViews();
		}
	}

	//check visibility
	@Override
	public boolean isAvailable() {
		if (asManager.multiExamASInterface() == null) {
			return false;
		}
		MTOBaseASItem asItem = item();
		if (asItem == null) {
			return false;
		}
		MTOQuestion question = question();
		if (question == null) {
			return false;
		}
		if (asItem.type() == MTOAnswerSheetManager.MTBaseASItemType_Question && canShowCorrectAnswer()) {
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
		// Clearing first lets createSubViews run again without stacking duplicate rows. It also
		// leaves the view empty when the check below fails.
		removeAllViews();
		if (!isAvailable()) {
			return;
		}
		
		stCanShowCorrectAnswer = canShowCorrectAnswer();
		
		//self layout
		this.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(lParams);
		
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

		TextView sourceLabel = new TextView(this.getContext());
		sourceLabel.setTextSize((float) (mFontSizeRatio * 17.0));
		sourceLabel.setTextColor(textColorLight());
		sourceLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		sourceLabel.setText(MTestMApplication.sContext.getString(R.string.question_source));
		containerLayout.addView(sourceLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		//detail row container
		RelativeLayout infoLayout = new RelativeLayout(this.getContext());
		infoLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		containerLayout.addView(infoLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		//question no label
		questionNoLabel = new TextView(this.getContext());
		// The title label's LEFT_OF rule points at this id. Without a generated id the title could
		// not be placed left of the number and would overlap it.
		questionNoLabel.setId(View.generateViewId());
		questionNoLabel.setTextSize((float) (mFontSizeRatio * 16.0));
		questionNoLabel.setTextColor(textColorLight());
		questionNoLabel.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
		questionNoLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams questionNoLabelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		questionNoLabelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		infoLayout.addView(questionNoLabel, questionNoLabelParams);

		//exam title label
		examTitleLabel = new TextView(this.getContext());
		examTitleLabel.setTextSize((float) (mFontSizeRatio * 16.0));
		examTitleLabel.setTextColor(textColorBlue());
		examTitleLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		// The title gets whatever width remains left of the number. It stays on one line, and a
		// long title is cut in the middle, so both its start and the version suffix stay visible.
		examTitleLabel.setLines(1);
		examTitleLabel.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		RelativeLayout.LayoutParams examTitleLabelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		examTitleLabelParams.rightMargin = Globals.dpToPx(5);
		examTitleLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		examTitleLabelParams.addRule(RelativeLayout.LEFT_OF, questionNoLabel.getId());
		infoLayout.addView(examTitleLabel, examTitleLabelParams);
		examTitleLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickOriginExam();
			}
		});

		reloadData();
	}

	/**
	 * Reads asManager.multiExamASInterface() and item() without null checks, so it relies on
	 * isAvailable having passed, as createSubViews ensures. If either lookup misses, it returns
	 * and leaves the labels unchanged.
	 */
	public void reloadData() {
		MTOExamQuestionNo examQuestionNo = asManager.multiExamASInterface().getQuestionNoFromKey(item().key());
		if (examQuestionNo == null) {
			return;
		}

		MTOExam exam = asManager.multiExamASInterface().getExam(examQuestionNo.examId());
		if (exam == null) {
			return;
		}

		String questionNoText = "";
		String examText = "";

		questionNoText = exam.title();
		// The version is appended only when it is non-null and non-empty. For example, title
		// "Mock" with version "2" gives "Mock V2", while an empty version leaves just "Mock".
		if (!(exam.version() == null || exam.version().length() <= 0)) {
			questionNoText += " V" + exam.version();
		}
		// Adds one to the question's no() before formatting, so a stored 0 is shown as question 1.
		examText = String.format(mContext.getString(R.string.question_no_n), question().no() + 1);

		examTitleLabel.setText(questionNoText);
		questionNoLabel.setText(examText);

	}

	//layout
	@Override
	public void layoutViews() {
		super.layoutViews();
	}
	
	//interaction
	public void onClickOriginExam() {
		// Repeats the lookups from reloadData. The exam fetched here serves only as an existence
		// check; navigation uses the id held in the question-number record.
		MTOAnswerQuestionFragment fragment = mASComponentViewInterface.getMainFragment();

		MTOExamQuestionNo examQuestionNo = asManager.multiExamASInterface().getQuestionNoFromKey(item().key());
		if (examQuestionNo == null) {
			return;
		}

		MTOExam exam = asManager.multiExamASInterface().getExam(examQuestionNo.examId());
		if (exam == null) {
			return;
		}

		fragment.getMActivity().gotoLocalExamDetail(examQuestionNo.examId());
	}
}
