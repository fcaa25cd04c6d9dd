/*
 * Builds one row of a scoring list for a general question item: the row has an optional section
 * header with a select-all box, a count of questions to draw, and per-question and partial-credit
 * score fields. createView inflates the layout, caches its widgets in a ViewHolder kept in mHolder
 * and in the view tag, renders mItem through onDataUpdated, then attaches listeners. The three
 * text watchers check the typed values, write accepted ones back into the shared mItem, and report
 * them through the callback with mPosition. Which widgets show depends on whether the item is a
 * material question, one of its sub-questions, or a plain question.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOGeneralQuestion;
import com.quasavo.mtestm.model.ChooseGeneralQItem;
import com.quasavo.mtestm.util.LogUtil;
import com.quasavo.mtestm.util.StringUtil;

import java.util.Locale;

public class ChooseGeneralQScoreItemView extends LinearLayout {
	/**
	 * Caches the row's widgets so onDataUpdated and the watchers can reach them without repeated
	 * lookups.
	 */
	public static class ViewHolder {
		View layout_section;
		View layout_general_title;
		View layout_general_sub_title;
		View layout_general_chosen_count;
		TextView tv_section_title;
		CheckBox cb_section_selectall;
		TextView tv_title;
		TextView tv_sub_title;
		TextView tv_total_count;
		TextView tv_total_score;
		TextView tv_label_chosen_count;
		EditText ed_chosen_count;
		TextView tv_each_score_label;
		View layout_each_score;
		EditText ed_each_score;
		View layout_each_part_score;
		TextView tv_each_part_score_label;
		EditText ed_each_part_score;
	}

	protected Context mContext;
	/**
	 * List position passed to the count and score callbacks; the select-all callbacks get
	 * mItem.sectionNo instead.
	 */
	int mPosition;
	/**
	 * Shared with the watchers, which read limits from it and write accepted input into it;
	 * onDataUpdated replaces it.
	 */
	ChooseGeneralQItem mItem;
	ViewHolder mHolder;
	/**
	 * The count and score methods receive this view's mPosition, while the select-all methods
	 * receive the item's sectionNo.
	 */
	public interface ChooseGeneralQScoreItemViewCallBack {
		public void chooseGeneralQChangeChosenCount(int position, int chosenCount);
		public void chooseGeneralQChangeEachScore(int position, float eachScore);
		public void chooseGeneralQChangeEachPartScore(int position, float eachPartScore);
		public void chooseGeneralQSelectAll(int position);
		public void chooseGeneralQUnselectAll(int position);
	}
	ChooseGeneralQScoreItemViewCallBack mCallback;
	/**
	 * When true, onDataUpdated hides the select-all box and the chosen-count field, so only scores
	 * can be edited.
	 */
	boolean mSetScoreOnly;

	public ChooseGeneralQScoreItemView(Context context, 
			int position, ChooseGeneralQItem item,
			ChooseGeneralQScoreItemViewCallBack callback) {
		super(context);
		mContext = context;
		mCallback = callback;
		mPosition = position;
		mItem = item;
		mSetScoreOnly = false;
	}

	/**
	 * Takes effect on the next onDataUpdated call, so set it before createView for the initial
	 * render to honour it.
	 */
	public void setSetScoreOnly(boolean setScoreOnly) {
		mSetScoreOnly = setScoreOnly;
	}
	
	/**
	 * Must run before onDataUpdated or chooseGeneralQClearFocus can use the holder; until then
	 * onDataUpdated only stores the item, and chooseGeneralQClearFocus would dereference a null
	 * mHolder.
	 */
	public View createView() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.listitem_general_q_score, null);

		ViewHolder holder = new ViewHolder();
		holder.layout_section = view.findViewById(R.id.layout_section);
		holder.layout_general_title = view.findViewById(R.id.layout_general_title);
		holder.layout_general_sub_title = view.findViewById(R.id.layout_general_sub_title);
		holder.layout_general_chosen_count = view.findViewById(R.id.layout_general_chosen_count);
		holder.tv_section_title = (TextView) view.findViewById(R.id.tv_section_title);
		holder.cb_section_selectall = (CheckBox) view.findViewById(R.id.cb_section_selectall);
		holder.tv_title = (TextView) view.findViewById(R.id.tv_title);
		holder.tv_sub_title = (TextView) view.findViewById(R.id.tv_sub_title);
		holder.tv_total_score = (TextView) view.findViewById(R.id.tv_total_score);
		holder.tv_total_count = (TextView) view.findViewById(R.id.tv_total_count);
		holder.tv_label_chosen_count = (TextView) view.findViewById(R.id.tv_label_chosen_count);
		holder.ed_chosen_count = (EditText) view.findViewById(R.id.edit_chosen_count);
		// This watcher is attached before the first onDataUpdated, so filling in randomCount there
		// already fires it and reports the count through the callback.
		ChosenCountTextWatcher chosenCountTextWatcher = new ChosenCountTextWatcher(holder);
		holder.ed_chosen_count.addTextChangedListener(chosenCountTextWatcher);
		holder.layout_each_score = view.findViewById(R.id.layout_each_score);
		holder.tv_each_score_label = (TextView) view.findViewById(R.id.tv_each_score_label);
		holder.ed_each_score = (EditText) view.findViewById(R.id.edit_each_score);
		holder.layout_each_part_score = view.findViewById(R.id.layout_each_part_score);
		holder.tv_each_part_score_label = (TextView) view.findViewById(R.id.tv_each_part_score_label);
		holder.ed_each_part_score = (EditText) view.findViewById(R.id.edit_each_part_score);


		view.setTag(holder);

		mHolder = holder;

		// The score watchers are attached only after this first fill, so setting the initial score
		// text does not report back through the callback.
		onDataUpdated(mItem, true);

		holder.ed_each_score.addTextChangedListener(new EachScoreTextWatcher(holder));
		holder.ed_each_part_score.addTextChangedListener(new EachPartScoreTextWatcher(holder));
		// Reports the new checked state by section number and does not change the item itself; the
		// box's state is recomputed on the next onDataUpdated.
		holder.cb_section_selectall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((CheckBox) v).isChecked()) {
					mCallback.chooseGeneralQSelectAll(mItem.sectionNo);
				} else {
					mCallback.chooseGeneralQUnselectAll(mItem.sectionNo);
				}
			}
		});
		return view;
	}

	/**
	 * With override false, only labels, visibility and the select-all state are refreshed, and
	 * text the user is typing stays in place. With override true, the edit fields are rewritten
	 * from the item, which on later calls also fires their watchers and reports the values back.
	 */
	public void onDataUpdated(ChooseGeneralQItem item, boolean override) {
		if (item == null) {
			return;
		}
		mItem = item;

		if (mHolder == null) {
			return;
		}

		// The header shows only when the item has a section, a generalQno of 0 and no sub-question
		// index.
		if (item.sectionNo >= 0 && item.generalQno == 0 && item.generalSubno < 0) {
			mHolder.layout_section.setVisibility(View.VISIBLE);
			mHolder.tv_section_title.setText(item.sectionTitle);
			// Checked only when every question in a non-empty section is chosen: 5 of 5 checks it,
			// 4 of 5 or 0 of 0 leaves it unchecked.
			if (item.sectionTotalCount == item.sectionChosenCount && item.sectionTotalCount > 0) {
				mHolder.cb_section_selectall.setChecked(true);
			} else {
				mHolder.cb_section_selectall.setChecked(false);
			}
		} else {
			mHolder.layout_section.setVisibility(View.GONE);
		}

		mHolder.tv_title.setText(item.generalQTitle);
		mHolder.tv_total_count.setText(String.format(Locale.US,
				MTestMApplication.sContext.getString(R.string.total_questions_n), item.totalCount));
		mHolder.tv_total_score.setText(String.format(Locale.US,
				MTestMApplication.sContext.getString(R.string.item_score), item.totalScore));
		LogUtil.d("TAG", "item.totalScore = " + item.totalScore);
		// Only rows without a sub-question index carry a draw count.
		if (item.generalSubno < 0 && override) {
			String displayValue = String.valueOf(item.randomCount);
			mHolder.ed_chosen_count.setText(displayValue);
			// Keeps the cursor at the end of the rewritten text while the user is in the field.
			if (mHolder.ed_chosen_count.isFocused()) {
				mHolder.ed_chosen_count.setSelection(displayValue.length());
			}
		}

		// Reset to the default layout first; the material sub-question branch below overrides it.
		mHolder.layout_general_title.setVisibility(View.VISIBLE);
		mHolder.layout_general_chosen_count.setVisibility(View.VISIBLE);
		mHolder.layout_general_sub_title.setVisibility(View.GONE);

		// A material row with a sub-question index shows only the scoring for that sub-question,
		// with the label chosen by generalSubType. A material row without one shows no score
		// fields at all.
		if (item.generalType == MTOGeneralQuestion.MTGeneralQuestionType_Material) {
			if (item.generalSubno >= 0) {
				mHolder.layout_general_title.setVisibility(View.GONE);
				mHolder.layout_general_chosen_count.setVisibility(View.GONE);
				mHolder.layout_general_sub_title.setVisibility(View.VISIBLE);
				mHolder.layout_each_score.setVisibility(View.VISIBLE);
				if (item.generalSubType == MTOGeneralQuestion.MTGeneralQuestionType_FillInBlank) {
					mHolder.tv_each_score_label.setText(
							MTestMApplication.sContext.getText(R.string.score_each_blank));
				} else if (item.generalSubType == MTOGeneralQuestion.MTGeneralQuestionType_Matching
                        || item.generalSubType == MTOGeneralQuestion.MTGeneralQuestionType_Correction) {
					mHolder.tv_each_score_label.setText(
							MTestMApplication.sContext.getText(R.string.score_each_item));
				} else if (item.generalSubType == MTOGeneralQuestion.MTGeneralQuestionType_MultipleChoiceOneOrMore) {
					mHolder.tv_each_score_label.setText(
							MTestMApplication.sContext.getText(R.string.score_each_total_correct));
				} else {
					mHolder.tv_each_score_label.setText(
							MTestMApplication.sContext.getText(R.string.score_each_question));
				}
				if (override) {
					// Locale.US keeps the decimal separator a dot, which Float.parseFloat in the
					// watchers can read back.
					String displayValue = StringUtil.trimDecimalString(String.format(Locale.US, "%.2f", item.eachScore));
					mHolder.ed_each_score.setText(displayValue);
					if (mHolder.ed_each_score.isFocused()) {
						mHolder.ed_each_score.setSelection(displayValue.length());
					}
				}
				mHolder.tv_each_part_score_label.setText(
						MTestMApplication.sContext.getText(R.string.score_each_partial_correct));
				if (override) {
					String displayValue = StringUtil.trimDecimalString(String.format(Locale.US, "%.2f", item.eachPartScore));
					mHolder.ed_each_part_score.setText(displayValue);
					if (mHolder.ed_each_part_score.isFocused()) {
						mHolder.ed_each_part_score.setSelection(displayValue.length());
					}
				}
				String nQuestions = String.format(MTestMApplication.sContext.getString(R.string.n_questions),
						item.generalSubCount);
				mHolder.tv_sub_title.setText(String.format("%s(%s)", item.generalQTitle, nQuestions));
				// Partial credit is offered only for multiple-choice-one-or-more sub-questions.
				if (item.generalSubType == MTOGeneralQuestion.MTGeneralQuestionType_MultipleChoiceOneOrMore) {
					mHolder.layout_each_part_score.setVisibility(View.VISIBLE);
				} else {
					mHolder.layout_each_part_score.setVisibility(View.GONE);
				}
			} else {
				mHolder.layout_each_score.setVisibility(View.GONE);
				mHolder.layout_each_part_score.setVisibility(View.GONE);
			}
		} else {
			// Plain questions always show the per-question score, with the label and
			// partial-credit field chosen by generalType instead of generalSubType.
			mHolder.layout_each_score.setVisibility(View.VISIBLE);
			if (item.generalType == MTOGeneralQuestion.MTGeneralQuestionType_MultipleChoiceOneOrMore) {
				mHolder.layout_each_part_score.setVisibility(View.VISIBLE);
			} else {
				mHolder.layout_each_part_score.setVisibility(View.GONE);
			}
			if (item.generalType == MTOGeneralQuestion.MTGeneralQuestionType_FillInBlank) {
				mHolder.tv_each_score_label.setText(
						MTestMApplication.sContext.getText(R.string.score_each_blank));
			} else if (item.generalType == MTOGeneralQuestion.MTGeneralQuestionType_Matching
					|| item.generalType == MTOGeneralQuestion.MTGeneralQuestionType_Correction) {
				mHolder.tv_each_score_label.setText(
						MTestMApplication.sContext.getText(R.string.score_each_item));
			} else if (item.generalType == MTOGeneralQuestion.MTGeneralQuestionType_MultipleChoiceOneOrMore) {
				mHolder.tv_each_score_label.setText(
						MTestMApplication.sContext.getText(R.string.score_each_total_correct));
			} else {
				mHolder.tv_each_score_label.setText(
						MTestMApplication.sContext.getText(R.string.score_each_question));
			}
			if (override) {
				String displayValue = StringUtil.trimDecimalString(String.format(Locale.US, "%.2f", item.eachScore));
				mHolder.ed_each_score.setText(displayValue);
				if (mHolder.ed_each_score.isFocused()) {
					mHolder.ed_each_score.setSelection(displayValue.length());
				}
			}
			mHolder.tv_each_part_score_label.setText(
					MTestMApplication.sContext.getText(R.string.score_each_partial_correct));
			if (override) {
				String displayValue = StringUtil.trimDecimalString(String.format(Locale.US, "%.2f", item.eachPartScore));
				mHolder.ed_each_part_score.setText(displayValue);
				if (mHolder.ed_each_part_score.isFocused()) {
					mHolder.ed_each_part_score.setSelection(displayValue.length());
				}
			}
		}

		// Only hides these widgets; nothing in this class shows them again if the flag is later
		// cleared.
		if (mSetScoreOnly) {
			mHolder.cb_section_selectall.setVisibility(View.GONE);
			mHolder.tv_label_chosen_count.setVisibility(View.GONE);
			mHolder.ed_chosen_count.setVisibility(View.GONE);
		}
	}

	/**
	 * Clears focus from the first focused field found among count, each score and partial score,
	 * in that order.
	 */
	public void chooseGeneralQClearFocus() {
		if (mHolder.ed_chosen_count.isFocused()) {
			mHolder.ed_chosen_count.clearFocus();
		} else if (mHolder.ed_each_score.isFocused()) {
			mHolder.ed_each_score.clearFocus();
		} else if (mHolder.ed_each_part_score.isFocused()) {
			mHolder.ed_each_part_score.clearFocus();
		}
	}

	private class ChosenCountTextWatcher implements TextWatcher {
		ViewHolder holder;

		public ChosenCountTextWatcher(ViewHolder holder) {
			this.holder = holder;
		}

		/**
		 * Blank or non-numeric text counts as 0, which is accepted and sets randomCount to 0. With
		 * totalCount 10, "12" or "-3" only shows the error; the clamped value is not stored, so
		 * the item and callback keep the last accepted count.
		 */
		public void afterTextChanged(Editable s) {
			ChooseGeneralQItem item = mItem;
			int chosenCount = 0;
			int totalCount = item.totalCount;
			boolean inputInvalid = false;
			try {
				if (s.toString().trim().compareTo("") != 0) {
					chosenCount = Integer.parseInt(s.toString().trim());
				}
			} catch (NumberFormatException e) {
				// unparsable input counts as zero
				chosenCount = 0;
			}
			// Zero is within range, so an empty field is reported as a valid count of 0.
			if (chosenCount > totalCount) {
				inputInvalid = true;
				chosenCount = totalCount;
			} else if (chosenCount < 0) {
				inputInvalid = true;
				chosenCount = 0;
			}
			if (inputInvalid) {
				holder.ed_chosen_count.setError(mContext.getString(R.string.invalid_input));
			} else {
				holder.ed_chosen_count.setError(null);

				item.randomCount = chosenCount;
				LogUtil.d("TAG", "position = " + mPosition + " ChangeChosenCount = " + chosenCount);
				mCallback.chooseGeneralQChangeChosenCount(mPosition, item.randomCount);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}
	}

	private class EachScoreTextWatcher implements TextWatcher {
		ViewHolder holder;

		public EachScoreTextWatcher(ViewHolder holder) {
			this.holder = holder;
		}

		/**
		 * Accepts values greater than 0, at most 100, and not below the current eachPartScore.
		 * With eachPartScore 2, "1.5", "0", an empty field and "150" only show the error; "3" is
		 * stored and reported.
		 */
		public void afterTextChanged(Editable s) {
			ChooseGeneralQItem item = mItem;
			float eachScore = 0;
			boolean inputInvalid = false;
			try {
				if (s.toString().trim().compareTo("") != 0) {
					eachScore = Float.parseFloat(s.toString().trim());
				}
			} catch (NumberFormatException e) {
				// unparsable input counts as zero
				eachScore = 0;
			}
			// Comparing with eachPartScore keeps the full score from dropping below the partial
			// score already set.
			if (eachScore <= 0f || eachScore < item.eachPartScore) {
				inputInvalid = true;
				eachScore = 1;
			} else if (eachScore > 100f) {
				inputInvalid = true;
				eachScore = 100f;
			}
			if (inputInvalid) {
				holder.ed_each_score.setError(mContext.getString(R.string.invalid_input));
			} else {
				holder.ed_each_score.setError(null);

				item.eachScore = eachScore;
				Log.d("TAG", "item.eachScore = " + item.eachScore);
				mCallback.chooseGeneralQChangeEachScore(mPosition, eachScore);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		public void onTextChanged(CharSequence s, int start,
								  int before, int count) {

		}
	}

	private class EachPartScoreTextWatcher implements TextWatcher {
		ViewHolder holder;

		public EachPartScoreTextWatcher(ViewHolder holder) {
			this.holder = holder;
		}

		/**
		 * Accepts 0 up to the smaller of 100 and the current eachScore, so an empty field is
		 * stored as 0. With eachScore 5, "6" or "-1" only shows the error, and the item keeps its
		 * last accepted value.
		 */
		public void afterTextChanged(Editable s) {
			ChooseGeneralQItem item = mItem;
			float eachPartScore = 0;
			boolean inputInvalid = false;
			try {
				if (s.toString().trim().compareTo("") != 0) {
					eachPartScore = Float.parseFloat(s.toString().trim());
				}
			} catch (NumberFormatException e) {
				// unparsable input counts as zero
				eachPartScore = 0;
			}
			if (eachPartScore < 0f) {
				inputInvalid = true;
				eachPartScore = 1f;
			} else if (eachPartScore > 100f
					|| eachPartScore > item.eachScore) {
				inputInvalid = true;
				eachPartScore = item.eachScore;
			}
			if (inputInvalid) {
				holder.ed_each_part_score.setError(mContext.getString(R.string.invalid_input));
			} else {
				holder.ed_each_part_score.setError(null);

				item.eachPartScore = eachPartScore;
				mCallback.chooseGeneralQChangeEachPartScore(mPosition, eachPartScore);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		public void onTextChanged(CharSequence s, int start,
								  int before, int count) {

		}
	}
}
