/*
 * Builds a proofreading question. Each expected answer gets a row with a numbered button, a label
 * holding the original text, and an editable copy of that text for the user to correct. Every edit
 * runs a character diff of the original against the field's text and redraws the label with
 * insertions in green and removals in red strikethrough. reloadData fills the fields either from
 * the question's answers or from the saved user answers, and fillData sends the trimmed field
 * texts back through markFillInBlankAnswers. The diff leaves its output in three fields that
 * compareString writes and the watcher reads straight after, so the two steps stay paired.
 */
package com.quasavo.mtestm.questionview;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionDesc;
import com.quasavo.mtestm.model.Range;
import com.quasavo.mtestm.viewmodel.TakeQuestionViewModel;

import java.util.ArrayList;
import java.util.List;

public class QuestionCorrectionView<T extends IQuestionView> extends BaseQuestionView<T> {
	static final String TAG = "QuestionCorrectionView";
	/**
	 * Editable fields in row order: index i matches correctAnswers()[i] and the label at the same
	 * index in mOriginalTextLabels.
	 */
	List<EditText> mFillInBlankTextFields = null;
	/**
	 * Labels that show each row's diff; the watcher for row i writes only the label at index i.
	 */
	List<TextView> mOriginalTextLabels = null;
	
	public QuestionCorrectionView(Context context, int no, MTOQuestion question, T qvInterface) {
		super(context, no, question, qvInterface);

		this.setOrientation(LinearLayout.VERTICAL);
		this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		this.setPadding(Globals.dpToPx(10), Globals.dpToPx(10), Globals.dpToPx(10), Globals.dpToPx(10));

		mFillInBlankTextFields = new ArrayList<EditText>();
		mOriginalTextLabels = new ArrayList<TextView>();

		// One row is built per entry in correctAnswers(); with no entries no rows exist and the
		// loops in reloadData and fillData do nothing.
		int s = question.correctAnswers().length;
		for (int i = 0; i < s; i++)
		{
			LinearLayout itemLayout = new LinearLayout(context);
			itemLayout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.bottomMargin = Globals.dpToPx(12);
			itemLayout.setLayoutParams(lp);

			LinearLayout itemInputLayout = new LinearLayout(context);
			itemInputLayout.setOrientation(LinearLayout.HORIZONTAL);
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			itemInputLayout.setLayoutParams(lp);
			
			// numbered index button
			Button btnCheck = new Button(context);
			int mg = Globals.dpToPx(6);
			int w = Globals.dpToPx(32);
			lp = new LinearLayout.LayoutParams(w, w);
			lp.gravity = Gravity.TOP;
			lp.topMargin = mg;
			btnCheck.setLayoutParams(lp);
			btnCheck.setPadding(0,0,0,0);
			itemInputLayout.addView(btnCheck);

			LinearLayout sideLayout = new LinearLayout(this.getContext());
			sideLayout.setOrientation(LinearLayout.VERTICAL);
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.leftMargin = Globals.dpToPx(6);
			sideLayout.setLayoutParams(lp);
			itemInputLayout.addView(sideLayout);
			
			// The row text comes from the option desc numbered i+1, or is empty when none matches.
			String originalText = getOriginalText(i);
			TextView lblText = new TextView(this.getContext());
			lblText.setTextSize(mTextSizeRatio*19);
			lblText.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_dark, Globals.getColor(R.color.mt_text_dark)));
			lblText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);		
			layoutParams.topMargin = Globals.dpToPx(0);
			lblText.setMinimumHeight(Globals.dpToPx(42));
			lblText.setText(originalText);
			sideLayout.addView(lblText, lp);
			mOriginalTextLabels.add(lblText);

			// Fill in blank edit box
			EditText fillInBlankTextField = new EditText(context);
			// In either branch the field is multi-line and gets a watcher bound to row i, so each
			// edit redraws only that row's label.
			if (qvInterface.answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing
					|| qvInterface.answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_TurnedIn
					|| qvInterface.canSeeCorrectAnswer(mNo)) {
				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				fillInBlankTextField.setSingleLine(false);
				fillInBlankTextField.addTextChangedListener(new AttTextWatcher(i));
			} else {
				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				fillInBlankTextField.setSingleLine(false);
				fillInBlankTextField.addTextChangedListener(new AttTextWatcher(i));
			}
			fillInBlankTextField.setMinimumHeight(Globals.dpToPx(40));
			lp.gravity = Gravity.TOP;
			lp.leftMargin = Globals.dpToPx(0);
			fillInBlankTextField.setLayoutParams(lp);
			btnCheck.setText((i+1) + "");
			btnCheck.setTextColor(textColorBlue());
			btnCheck.setBackgroundResource(R.mipmap.btn_test_option_unselect);
			fillInBlankTextField.setTextColor(this.textColorDark());
			fillInBlankTextField.setTextSize(mTextSizeRatio*19);
			ColorDrawable drawable = new ColorDrawable();
			drawable.setRadius(0);
			drawable.setColor(Color.TRANSPARENT);
			drawable.setStrokeColor(Globals.getColor(R.color.fill_in_blank_bg_stroke));
			drawable.setStrokeDashWidth(Globals.dpToPx(1));
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				fillInBlankTextField.setBackgroundDrawable(drawable.getDrawable());
			else
				fillInBlankTextField.setBackground(drawable.getDrawable());
			fillInBlankTextField.setPadding(Globals.dpToPx(5), 0, 0, 0);

			// Only the last row's keyboard action moves on to the next question; earlier rows pass
			// focus down the list.
			if (i==s-1) {
				fillInBlankTextField.setImeOptions(EditorInfo.IME_ACTION_DONE);
				fillInBlankTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView textView, int btnId, KeyEvent keyEvent) {
						// && binds before ||, so a DONE action counts even with a null key event,
						// while Enter needs a non-null event.
						if (keyEvent!=null && keyEvent.getKeyCode()==KeyEvent.KEYCODE_ENTER || btnId==EditorInfo.IME_ACTION_DONE) {
							mQVInterface.nextQuestion();
							return true;
						}
						return false;
					}
				});
			} else {
				fillInBlankTextField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				fillInBlankTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView textView, int btnId, KeyEvent keyEvent) {
						if (keyEvent!=null && keyEvent.getKeyCode()==KeyEvent.KEYCODE_ENTER || btnId == EditorInfo.IME_ACTION_NEXT) {
							textView.clearFocus();
							// Finds the index of the field that fired and focuses the one after
							// it; the i+1 bound stops the search before the last field, which has
							// no successor.
							for (int i = 0; mFillInBlankTextFields != null && i + 1 < mFillInBlankTextFields.size(); i++) {
								if (mFillInBlankTextFields.get(i) == textView) {
									mFillInBlankTextFields.get(i + 1).requestFocus();
									break;
								}
							}
							return true;
						}
						return false;
					}
				});
			}
			mFillInBlankTextFields.add(fillInBlankTextField);
			// While the correct answer is shown the field is read-only, and reloadData fills it
			// with the expected text.
			if (qvInterface.canSeeCorrectAnswer(mNo)) {
				fillInBlankTextField.setEnabled(false);
			}
			sideLayout.addView(fillInBlankTextField);

			itemLayout.addView(itemInputLayout);

			// The field text turns green, and the result text from the interface is shown under
			// the row, red for a wrong blank. Its 38 dp left margin equals the 32 dp button plus
			// its 6 dp side margin.
			if (qvInterface.canSeeResult(mNo)) {
				String str = qvInterface.answerResult(mNo, question, i);
				fillInBlankTextField.setTextColor(textColorGreen());
				// answer result
				TextView lblExplanation = new TextView(context);
				lblExplanation.setTextSize(mTextSizeRatio*16);
				lblExplanation.setTextColor(textColorDark());
				if (!qvInterface.isCorrect(mNo, question, i))
					lblExplanation.setTextColor(textColorRed());
				lblExplanation.setGravity(Gravity.CENTER_VERTICAL);
				lblExplanation.setText(str);

				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.leftMargin = Globals.dpToPx(30+8);
				lp.bottomMargin = Globals.dpToPx(10);
				itemLayout.addView(lblExplanation, lp);
			}
			this.addView(itemLayout);
		}
		// Runs only after every field exists, because reloadData indexes mFillInBlankTextFields by
		// row. setText there also fires each watcher, so the labels show their first diff.
		reloadData();
	}

	/**
	 * Finds the text for a zero-based row by matching the desc's one-based no(); returns "" when
	 * there are no descs or no match.
	 */
	private String getOriginalText(int index) {
		MTOQuestionDesc[] questionDescs = mQuestion.optionDescs();
		if (questionDescs == null)
			return "";
		for (MTOQuestionDesc desc : questionDescs) {
			if (desc.no() == (index + 1)) {
				return desc.textDesc();
			}
		}
		return "";
	}

	@Override
	public void reloadData() {
		// When the correct answer may be seen, the question's own fill-in answers are shown;
		// otherwise the user's saved answers are.
		if (mQVInterface.canSeeCorrectAnswer(mNo)) {
			String[] correctAnswers = mQuestion.getFillInBlankAnswers();

			for (int i = 0; correctAnswers != null && i < correctAnswers.length; i++) {
				EditText fillInBlankTextField = mFillInBlankTextFields.get(i);
				// An empty expected answer means the row needs no change, so the original text is
				// shown.
				if (correctAnswers[i].length() == 0) {
					fillInBlankTextField.setText(getOriginalText(i));
				} else {
					fillInBlankTextField.setText(correctAnswers[i]);
				}
			}
		} else {
			String[] answers = mQVInterface.getFillInBlankAnswers(mNo, mQuestion);
			// With no saved answers every row starts as its original text, ready for the user to
			// edit.
			if (answers == null || answers.length == 0)
				for (int i=0; i<mQuestion.correctAnswers().length; i++)
					mFillInBlankTextFields.get(i).setText(getOriginalText(i));
			for (int i = 0; answers != null && i < answers.length; i++) {
				EditText fillInBlankTextField = mFillInBlankTextFields.get(i);
				// An empty saved answer also maps back to the original text, which mirrors how
				// fillData stores an unchanged row.
				if (answers[i].length() == 0) {
					fillInBlankTextField.setText(getOriginalText(i));
				} else {
					fillInBlankTextField.setText(answers[i]);
				}
			}
		}
	}

	@Override
	public void fillData() {
		// Nothing is stored while only viewing, after turn-in, or once the correct answer is
		// showing.
		if (mQVInterface.answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing
			|| mQVInterface.answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_TurnedIn
			|| mQVInterface.canSeeCorrectAnswer(mNo))
			return;
		List<String> answers = new ArrayList<String>();
		for (int i = 0; i < mFillInBlankTextFields.size(); i++) {
			EditText fillInBlankTextField = mFillInBlankTextFields.get(i);
			String answer = fillInBlankTextField.getText().toString().trim();
			// A field left equal to its original text is saved as "". reloadData turns "" back
			// into the original text, so the round trip keeps the field unchanged.
			if (answer.compareTo(getOriginalText(i)) == 0)
				answer = "";
			answers.add(answer);
		}

		String[] groupAnswers = new String[answers.size()];
		groupAnswers = answers.toArray(groupAnswers);
		mQVInterface.markFillInBlankAnswers(mNo, mQuestion, groupAnswers);
	}

	/**
	 * Redraws one row's label after each edit by diffing that row's original text against the
	 * field's text; `no` is the zero-based row index.
	 */
	private class AttTextWatcher implements TextWatcher {
		int no = 0;

		public AttTextWatcher(int no) {
			this.no = no;
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			// Ignores an index outside the label list, which also covers edits that arrive before
			// the labels exist.
			if (no < 0 || mOriginalTextLabels == null || no >= mOriginalTextLabels.size())
				return;
			Spannable content;
			String originalText = getOriginalText(no);
			String newText = editable.toString();
			// compareString must run right before the three getters, because they return the
			// fields it has just overwritten.
			compareString(originalText, newText);
			String correctedText = getResultString();

			content = new SpannableString(correctedText);
			TextView lblText = mOriginalTextLabels.get(no);
			ArrayList<Range> addedRanges = getAddedRanges();
			ArrayList<Range> deletedRanges = getDeletedRanges();
			// Range locations index into correctedText, the merged string, not the field's text,
			// so the spans line up with what the label shows.
			for (int i = 0; addedRanges != null && i < addedRanges.size(); i++) {
				Range addedRange = addedRanges.get(i);

				content.setSpan(new ForegroundColorSpan(textColorGreen()), addedRange.location, 
						addedRange.location+addedRange.length,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			for (int i = 0; deletedRanges != null && i < deletedRanges.size(); i++) {
				Range deletedRange = deletedRanges.get(i);

				content.setSpan(new ForegroundColorSpan(textColorRed()), deletedRange.location, 
						deletedRange.location+deletedRange.length,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				content.setSpan(new StrikethroughSpan(), deletedRange.location, 
						deletedRange.location+deletedRange.length,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			lblText.setText(content);
		}
	}

	/**
	 * Output of the last compareString call: ranges of added and deleted text within
	 * mResultString, and the merged string itself.
	 */
	private ArrayList<Range> mAddedArray;
	private ArrayList<Range> mDeletedArray;
	private String mResultString;

	private ArrayList<Range> getAddedRanges() {
		return mAddedArray;
	}
	private ArrayList<Range> getDeletedRanges() {
		return mDeletedArray;
	}
	private String getResultString() {
		return mResultString;
	}

	/**
	 * Walks both strings together and merges them into one string in which removed old text is
	 * kept and inserted new text is added. For old "abcdef" and new "abXdef", "c" and "X" differ,
	 * and the look-ahead finds "def" at old index 3. The result is "abcXdef", with deleted (2,1)
	 * and added (3,1).
	 */
	private void compareString(String oldString, String newString) {
		ArrayList<Range> addedArray = new ArrayList<Range>();
		ArrayList<Range> deletedArray = new ArrayList<Range>();
		String carriedString = "";
		String deletedString = "";
		String resultString = "";
		// A resync is looked for with up to 5 characters of new text, starting up to 10 characters
		// ahead in the new string and matching no more than 10 characters ahead in the old one.
		int maxReferenceLength = 5; 
		int maxDisplacement = 10;

		int oldI = 0, newI = 0;
		// oldI and newI point one past the characters just taken, which is why the body uses
		// oldI-1 and newI-1 for the current positions.
		while (oldI < oldString.length()) {
			String oldSubstr = oldString.substring(oldI, oldI+1);
			oldI++;

			// Once the new string runs out, the rest of the old string is treated as deleted and
			// the loop ends.
			if (newI >= newString.length()) {
			// delete leftover
				deletedString += oldString.substring(oldI-1);
				oldI = oldString.length();
				continue;
			}
			
			String newSubstr = newString.substring(newI, newI+1);
			newI++;

			// On a match, pending deleted text is flushed before pending added text, so a removal
			// always sits in front of its replacement.
			if (oldSubstr.compareTo(newSubstr) == 0) {
				// add deleted part to deletedRange and resultString
				if (deletedString.length() > 0) {
					deletedArray.add(new Range(resultString.length(), deletedString.length()));
					resultString += deletedString;
					deletedString = "";
				}
				// add carried part to addedRange and resultString
				if (carriedString.length() > 0) {
					addedArray.add(new Range(resultString.length(), carriedString.length()));
					resultString += carriedString;
					carriedString = "";
				}
				// add current two equal substring to resultString 
				resultString += oldSubstr;
				continue;
			}
			
			// At this point, we have oldSubstr != newSubstr
			// find the new reference string, and find it in old string
			boolean b_foundReference = false;
			for (int j = 0; j < maxDisplacement; j++) {
				// The reference must not start at the last character of the new string, so a
				// mismatch there falls through to the no-reference case.
				if (newI-1 + j < newString.length()-1) {
					Range range = new Range(0,0);
					int referenceLength = maxReferenceLength;
					// Near the end of the new string the reference shrinks to whatever remains;
					// for example, with 6 characters and a start at index 3, it is 3 long.
					if (newI-1 + j + maxReferenceLength > newString.length())
						referenceLength = newString.length() - (newI-1 + j);
					String referenceString = newString.substring(newI-1 + j, newI-1 + j + referenceLength);
					range.location = oldString.indexOf(referenceString, oldI-1);
					range.length = referenceString.length();
					// The match must start no more than maxDisplacement characters ahead of the
					// current old position; old text skipped up to it becomes deleted.
					if (range.location != -1 && range.location <= oldI-1 + maxDisplacement) {
						// found deleted/added string if any
						deletedString += oldString.substring(oldI-1, range.location);
						oldI = range.location;

						if (j > 0) {
							carriedString += newString.substring(newI-1, newI-1 + j);
						}
						// newI is rewound to the start of the reference and oldI to its match, so
						// the next pass compares equal characters and flushes the pending parts.
						newI = newI-1 + j;
						b_foundReference = true;
						break;
					}
				}
			}

			// Without a resync point both characters count as changed, and the walk moves on by
			// one in each string.
			if (!b_foundReference) {
				// no reference found: treat both characters as changed
				deletedString += oldSubstr;
				carriedString += newSubstr;
			}
		}
		// New text left over after the old string ends is added text.
		if (newI < newString.length()) {
			carriedString += newString.substring(newI);
		}
		// The final flush uses the same deleted-then-added order as each in-loop flush.
		if (deletedString.length() > 0) {
			deletedArray.add(new Range(resultString.length(), deletedString.length()));
			resultString += deletedString;
		}
		if (carriedString.length() > 0) {
			addedArray.add(new Range(resultString.length(), carriedString.length()));
			resultString += carriedString;
		}

		mAddedArray = addedArray;
		mDeletedArray = deletedArray;
		mResultString = new String(resultString);
	}
}
