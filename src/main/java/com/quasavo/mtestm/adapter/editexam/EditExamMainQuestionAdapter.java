/*
 * Fills a grid with one numbered cell per question, covering one section or the whole exam when it
 * has no sections, plus a trailing "+" cell for adding a question there. Each grid position maps
 * to an exam item index through getSectionQuestionPosition or getQuestionPosition, and the number
 * shown is getQuestionNo of that index plus one. A cell whose item passes isValid is drawn filled
 * and outlined; otherwise it is unfilled with no outline. When the exam has scores, the cell adds
 * the question's score in smaller text. Clicks repeat the same mapping and report either the item
 * index or an add request through EditExamMainQuestionsCallBack.
 */
package com.quasavo.mtestm.adapter.editexam;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.common.MTOEditExam;
import com.quasavo.mtestm.common.MTOEditExamItem;
import com.quasavo.mtestm.view.ButtonProgressView;

import java.util.Locale;

public class EditExamMainQuestionAdapter extends BaseAdapter {
	private Context mContext;
	private MTOEditExam mExam;
	/**
	 * Section index this grid shows; it is ignored when the exam has no sections.
	 */
	private int mSectionNo;
	private EditExamMainQuestionsCallBack mCallBack;
	public EditExamMainQuestionAdapter(Context context, MTOEditExam exam, int nSectionNo, 
			EditExamMainQuestionsCallBack callBack) {
		mContext = context;
		mExam = exam;
		mSectionNo = nSectionNo;
		mCallBack = callBack;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	// one extra cell at the end for the "+" (add question) button
	@Override
	public int getCount() {
		// For example, a section with 4 questions gives 5 cells: positions 0 to 3 are questions
		// and 4 is the "+" cell.
		int count;
		if(mExam.hasSection())
			count = mExam.questionsCountInSection(mSectionNo) + 1;
		else
			count = mExam.questionsCount() + 1;
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public class ViewHolder {
		public ButtonProgressView buttonProgress;
	}	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The context must be a BaseActivity, because the theme colours are read from it; any
		// other context fails the cast.
		BaseActivity base = (BaseActivity) mContext;
		// titleColor fills valid cells and colours the text of invalid ones; textColor is the text
		// colour on filled cells.
		int titleColor = base.getAttrColor(R.attr.mt_edit_background);
		int textColor = base.getAttrColor(R.attr.mt_text_light);
		
		ViewHolder holder;
		View view = convertView;
		if(view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.griditem_answer_sheet, null);
			holder.buttonProgress = (ButtonProgressView)view.findViewById(R.id.button_progress);
			// Only the fixed style is set at inflation; stroke width, fill, fill colour and text
			// colour are set again on every bind because a recycled cell may have shown a question
			// in the other state.
			holder.buttonProgress.setSupport(true);
			holder.buttonProgress.setStrokeWidth(Globals.dpToPx(1));
			holder.buttonProgress.setStrokeColor(Color.parseColor("#A1A1A1"));
			holder.buttonProgress.setWrongColor(Color.parseColor("#EF6B6C"));
			holder.buttonProgress.setCorrectColor(titleColor);
			view.setTag(holder);
		}
		else
			holder = (ViewHolder)view.getTag();
		
		if(mExam.hasSection()) {
			if(position < mExam.questionsCountInSection(mSectionNo)) {
				int pos = mExam.getSectionQuestionPosition(mSectionNo, position);
				MTOEditExamItem item = mExam.getItem(pos);
				
				// A valid item gets a 1dp outline, full fill in the theme colour and light text;
				// an invalid one gets no outline, zero fill and text in the theme colour.
				if(item.isValid(mExam.hasScore())) {
					holder.buttonProgress.setStrokeWidth(Globals.dpToPx(1));
					holder.buttonProgress.setCorrectPercent(1.0f);
					holder.buttonProgress.setCorrectColor(titleColor);
					holder.buttonProgress.setTextColor(textColor);
				}
				else {
					holder.buttonProgress.setStrokeWidth(0);
					holder.buttonProgress.setCorrectPercent(0.0f);
					holder.buttonProgress.setWrongColor(Color.parseColor("#EF6B6C"));
					holder.buttonProgress.setTextColor(titleColor);
				}
				int nQuestion = mExam.getQuestionNo(pos);
				if(mExam.hasScore()) {
					// For question index 2 with a score of 2.5, text is "3 2.50" and text1 is "3",
					// whose length marks where the number part ends.
					String text = String.format(Locale.US, "%d %.2f", nQuestion + 1, item.score());
					String text1 = String.format(Locale.US, "%d", nQuestion + 1);
					holder.buttonProgress.setText(text);
					
					int nLen = text1.length();
					if(nLen > 0) {
						Spannable span = new SpannableString(text);
						// The number gets 19dp and the score gets 12dp, while the space at index
						// nLen keeps its default size: with "12 2.50", nLen is 2, the number spans
						// 0 to 2 and the score spans 3 to 7.
						span.setSpan(new AbsoluteSizeSpan(Globals.dpToPx(19)), 0, nLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						span.setSpan(new AbsoluteSizeSpan(Globals.dpToPx(12)), nLen + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						holder.buttonProgress.setText(span);
					}
				}
				else {
					String text = String.format(Locale.US, "%d", nQuestion + 1);
					holder.buttonProgress.setText(text);
				}
			}
			else {
				// The trailing cell is styled like a valid question and labelled "+".
				holder.buttonProgress.setStrokeWidth(Globals.dpToPx(1));
				holder.buttonProgress.setCorrectPercent(1.0f);
				holder.buttonProgress.setCorrectColor(titleColor);
				holder.buttonProgress.setTextColor(textColor);
				holder.buttonProgress.setText("+");
			}
		}
		else {
			// Same drawing as the sectioned branch, but positions index the whole exam through
			// getQuestionPosition.
			if(position < mExam.questionsCount()) {
				int pos = mExam.getQuestionPosition(position);
				MTOEditExamItem item = mExam.getItem(pos);
				
				if(item.isValid(mExam.hasScore())) {
					holder.buttonProgress.setStrokeWidth(Globals.dpToPx(1));
					holder.buttonProgress.setCorrectPercent(1.0f);
					holder.buttonProgress.setCorrectColor(titleColor);
					holder.buttonProgress.setTextColor(textColor);
				}
				else {
					holder.buttonProgress.setStrokeWidth(0);
					holder.buttonProgress.setCorrectPercent(0.0f);
					holder.buttonProgress.setWrongColor(Color.parseColor("#EF6B6C"));
					holder.buttonProgress.setTextColor(titleColor);
				}
				int nQuestion = mExam.getQuestionNo(pos);
				if(mExam.hasScore()) {
					String text = String.format(Locale.US, "%d %.2f", nQuestion + 1, item.score());
					String text1 = String.format(Locale.US, "%d", nQuestion + 1);
					holder.buttonProgress.setText(text);
					
					int nLen = text1.length();
					if(nLen > 0) {
						Spannable span = new SpannableString(text);
						span.setSpan(new AbsoluteSizeSpan(Globals.dpToPx(19)), 0, nLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						span.setSpan(new AbsoluteSizeSpan(Globals.dpToPx(12)), nLen + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						holder.buttonProgress.setText(span);
					}
				}
				else {
					String text = String.format(Locale.US, "%d", nQuestion + 1);
					holder.buttonProgress.setText(text);
				}
			}
			else {
				holder.buttonProgress.setStrokeWidth(Globals.dpToPx(1));
				holder.buttonProgress.setCorrectPercent(1.0f);
				holder.buttonProgress.setCorrectColor(titleColor);
				holder.buttonProgress.setTextColor(textColor);
				holder.buttonProgress.setText("+");
			}
		}
		
		// The mapping is recomputed at click time from the captured position. Question cells
		// report the current exam item index, and the last cell asks to add a question, within
		// this section when sections exist.
		holder.buttonProgress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(mExam.hasSection()) {
					if(position < mExam.questionsCountInSection(mSectionNo)) {
						int pos = mExam.getSectionQuestionPosition(mSectionNo, position);
						mCallBack.onClickQuestion(pos);
					}
					else {
						mCallBack.onAddQuestionInSection(mSectionNo);
					}
				}else{
					if(position < mExam.questionsCount()) {
						int pos = mExam.getQuestionPosition(position);
                        mCallBack.onClickQuestion(pos);
					}
					else{
                        mCallBack.onAddQuestion();
                    }
				}
			}
		});
		
		
		return view;
	}

	public interface EditExamMainQuestionsCallBack {
        public void onClickQuestion(int nQuestion);
		public void onAddQuestion();
        public void onAddQuestionInSection(int nSection);
	}
}
