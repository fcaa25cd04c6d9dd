/*
 * Renders one choice question on an answer sheet as a column of rows, each pairing a lettered
 * option button with its description. When scores may be shown, a tinted panel below the rows
 * gives the result and the score. createSubViews builds everything from the question and the
 * sheet's permission checks, records those checks in the st flags, and ends with reloadData, which
 * selects buttons from either the question's correct answers or the stored answer. Selections pass
 * between methods as 1-based button positions in string form: getAnswers reads them off the
 * buttons, setAnswers paints them back, and fillData hands them to the question for marking. Taps
 * toggle buttons through clickOption; for single-choice questions the other buttons are cleared
 * and the interface is told after 250 ms that the answer is finished.
 */
package com.quasavo.mtestm.activity.answersheetv2.componentview;

import android.content.Context;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOExamUtil;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionAnswer;
import com.quasavo.mtestm.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MTOASCChoiceView<T extends MTOASComponentInterface> extends MTOASComponentBaseView<T> {

	/**
	 * Every option button gets this same id; lookups stay unambiguous because clickHiddenButton
	 * searches inside a single row, which holds one option button.
	 */
	static final int CheckBoxId = 2;

	/**
	 * Values of canShowCorrectAnswer, canAnswer and canShowScore as of the last createSubViews;
	 * isStatusChanged compares them with the current values to tell whether the built views are
	 * out of date.
	 */
	protected boolean stCanShowCorrectAnswer, stCanAnswer, stCanShowScore;

	/**
	 * Option buttons in display order, replaced by each createSubViews; a button's position plus
	 * one is the answer value that getAnswers reports and setAnswers accepts.
	 */
	private List<Button> choiceOptionButtons;

	public MTOASCChoiceView(Context context,
			MTOAnswerSheetManager asManager, MTOBaseASItemIndexPath indexPath,
			T asComponentViewInterface) {
		super(context, asManager, indexPath, asComponentViewInterface);

		// Views are built only for a question item of choice type; otherwise the view stays empty
		// and choiceOptionButtons stays unset.
		if(this.isAvailable()) {
			this.createSubViews();
		}
	}

	/**
	 * True only when there is an item and a question, the item is a question entry and the
	 * question is a choice question; building and filling both check this first.
	 */
	@Override
	public boolean isAvailable() {

		MTOBaseASItem item = this.item();
		if(item == null) {
			return false;
		}

		MTOQuestion intro = this.question();
		if(intro == null) {
			return false;
		}

		return item.type() == MTOAnswerSheetManager.MTBaseASItemType_Question &&
						intro.isChoiceQuestion();
	}

	/**
	 * True when any of the three permission checks now differs from the snapshot taken in
	 * createSubViews, meaning listeners and button colors were set up under different rules.
	 */
	@Override
	public boolean isStatusChanged() {
		return this.stCanShowCorrectAnswer != this.canShowCorrectAnswer() ||
						this.stCanAnswer != this.canAnswer() ||
						this.stCanShowScore != this.canShowScore();
	}

	/**
	 * Marks the current selections against the question only while answering is allowed.
	 * getAnswers yields null for view-only or handed-in sheets or when correct answers are shown,
	 * and then nothing is marked; an empty selection still reaches markChoiceAnswers as an empty
	 * array.
	 */
	@Override
	public void fillData() {

		if(!this.isAvailable()) {
			return;
		}

		if( !this.canAnswer() ) {
			return;
		}


		String[] collectedAnswers = this.getAnswers();
		if(collectedAnswers == null) {
			return;
		}

		int[] choiceAnswers = new int[collectedAnswers.length];
		for(int i = 0; i < collectedAnswers.length; i++) {
			// Entries come from getAnswers, which builds them with String.valueOf on integers, so
			// parseInt cannot fail here.
			choiceAnswers[i] = Integer.parseInt(collectedAnswers[i]);
		}

		this.question().markChoiceAnswers(choiceAnswers, this.item().answer());
	}

	@Override
	public void createSubViews() {

		// Clears any earlier build so recreateSubViews can rerun this method without duplicating
		// rows.
		this.removeAllViews();

		if(!this.isAvailable()) {
			return;
		}

		// Snapshot for isStatusChanged, taken before any view depends on these checks.
		this.stCanShowCorrectAnswer = this.canShowCorrectAnswer();
		this.stCanAnswer = this.canAnswer();
		this.stCanShowScore = this.canShowScore();

		this.setOrientation(LinearLayout.VERTICAL);
		this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
		this.setPadding(Globals.dpToPx(10.0), Globals.dpToPx(10.0),
						Globals.dpToPx(10.0), 0);

		this.choiceOptionButtons = new ArrayList<>();
		// Rows and buttons are appended in the order of getAllOptionNoes, so the nth row's button
		// sits at choiceOptionButtons index n-1.
		for(final int optionNum : this.question().getAllOptionNoes()) {

			// The button label uses optionNum, but the description text is looked up with this
			// mapped number, so the two differ whenever getActualChoiceOptionNo does not return
			// its input.
			int actOptionNum = question().getActualChoiceOptionNo(optionNum);


			// Layout
			LinearLayout answerRowLinearLayout = new LinearLayout(this.mContext);
			answerRowLinearLayout.setOrientation(HORIZONTAL);
			LinearLayout.LayoutParams answerRowLayoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			answerRowLayoutParams.bottomMargin = Globals.dpToPx(12.0);
			answerRowLinearLayout.setLayoutParams(answerRowLayoutParams);
			// Tapping anywhere on the row is forwarded to the row's button through
			// clickHiddenButton; without answering rights the row gets no listener.
			if(this.canAnswer()) {
				answerRowLinearLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clickHiddenButton(v);
					}
				});
			}

			// Option button
			final Button optionButton = new Button(this.mContext);
			optionButton.setBackgroundResource(android.R.color.transparent);
			optionButton.setPadding(0, 0, 0, 0);
			// Graded coloring needs correct answers and scores both visible and the correct answer
			// not hidden. Options for which markChoiceAnswer is true, options the user chose
			// besides those, and all remaining options each get a distinct style; otherwise every
			// option starts unselected and reloadData repaints the chosen ones.
			if(this.canShowCorrectAnswer() &&
							this.canShowScore() && !this.isCorrectAnswerHidden()) {

				if( question().markChoiceAnswer(optionNum) ) {
					if(this.question().isSingleChoiceQuestion()) {
						optionButton.setBackgroundResource(R.mipmap.btn_test_option_correct);
					} else {
						optionButton.setBackgroundResource(R.mipmap.btn_test_multi_option_correct);
					}
					optionButton.setTextColor(this.textColorWhite());
				} else if(this.item().answer() != null && this.item().answer().isChoiceAnswered(optionNum)) {
					if(this.question().isSingleChoiceQuestion()) {
						optionButton.setBackgroundResource(R.mipmap.btn_test_option_wrong);
					} else {
						optionButton.setBackgroundResource(R.mipmap.btn_test_multi_option_wrong);
					}
					optionButton.setTextColor(this.textColorBlue());
				} else {
					if(this.question().isSingleChoiceQuestion()) {
						optionButton.setBackgroundResource(R.mipmap.btn_test_option_exclude);
					} else {
						optionButton.setBackgroundResource(R.mipmap.btn_test_multi_option_exclude);
					}
					optionButton.setTextColor(this.textColorBlue());
				}

			} else {
				if(this.question().isSingleChoiceQuestion()) {
					optionButton.setBackgroundResource(R.mipmap.btn_test_option_unselect);
				} else {
					optionButton.setBackgroundResource(R.mipmap.btn_test_multi_option_unselect);
				}
				optionButton.setTextColor(this.textColorBlue());
			}

			optionButton.setGravity(Gravity.CENTER);
			// Size scales with the font ratio, e.g. a ratio of 1.2 gives 17 × 1.2 = 20.4.
			optionButton.setTextSize((float) (17.0 * this.mFontSizeRatio));
			optionButton.setText(new MTOExamUtil().stringOfOptionNo(optionNum));

			this.choiceOptionButtons.add(optionButton);

			// Id used by clickHiddenButton to find the option button in its row
			optionButton.setId(CheckBoxId);
			if(this.canAnswer()) {
				optionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clickOption(v);
					}
				});
			}

			LinearLayout.LayoutParams optionButtonLayoutParams = new LinearLayout.LayoutParams(Globals.dpToPx(42.0), Globals.dpToPx(42.0));
			optionButtonLayoutParams.gravity = Gravity.CENTER_VERTICAL;
			answerRowLinearLayout.addView(optionButton, optionButtonLayoutParams);

			// Option description
			View optionDescView = this.createDescViewWith(
							this.question().optionDescId(),
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT,
							this.mQuestion.optionDescs(),
							actOptionNum
			);

			// Tapping the description toggles this row's button directly, the same as tapping the
			// button itself.
			if(this.canAnswer()) {
				optionDescView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clickOption(optionButton);
					}
				});
			}

			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) optionDescView
							.getLayoutParams();

			LinearLayout.LayoutParams optionBubbleLayoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			// Matches the 42 dp button so a short description never makes the row shorter than the
			// button.
			optionDescView.setMinimumHeight(Globals.dpToPx(42.0));

			optionBubbleLayoutParams.leftMargin = Globals.dpToPx(10.0);
			answerRowLinearLayout.addView(optionDescView, optionBubbleLayoutParams);

			this.addView(answerRowLinearLayout);
		}

		if(this.canShowScore()) {

			LinearLayout linearLayout = new LinearLayout(this.getContext());
			linearLayout.setOrientation(VERTICAL);
			linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			linearLayout.setBackgroundColor(this.tintBackgroundColor());
			LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			linearLayout.setPadding(Globals.dpToPx(5.0), Globals.dpToPx(5.0), Globals.dpToPx(5.0), Globals.dpToPx(5.0));
			this.addView(linearLayout, linearLayoutParams);


			TextView resultHintTextView = new TextView(this.mContext);
			resultHintTextView.setTextSize((float) (16.0*this.mFontSizeRatio));
			resultHintTextView.setTextColor(this.textColorLight());

			MTOQuestionAnswer answer = this.item().answer();
			if(answer != null && answer.isAnswered()) {
				if(answer.isCorrect()) {
					resultHintTextView.setText(MTestMApplication.sContext.getString(R.string.answer_is_correct));
					resultHintTextView.setTextColor(this.answerCorrectColor());

				} else {
					// A wrong answer with the correct answer hidden gets a fixed message, so the
					// correct options are not spelled out.
					if(this.isCorrectAnswerHidden()) {
						resultHintTextView.setText(MTestMApplication.sContext.getString(
										R.string.wrong_correct_answer_hidden
						));
						resultHintTextView.setTextColor(this.answerWrongColor());
					} else {
						int[] correctAnswers = this.question().getChoiceAnswers();
						int[] yourAnswers = answer.getChoiceAnswers();
						String correctAnswerStr = new MTOExamUtil().stringOfOptionNoes(correctAnswers);
						String yourAnswerStr = new MTOExamUtil().stringOfOptionNoes(yourAnswers);

						String resultHintString = String.format(MTestMApplication.sContext.getString(
										R.string.correct_is_your_answer_is
						), correctAnswerStr, yourAnswerStr);

						resultHintTextView.setTextColor(this.textColorLight());
						resultHintTextView.setText(resultHintString);

						// The user's answer is searched only in the text after the correct answer,
						// then shifted back to whole-string positions; e.g. with correctAnswerStr
						// at 10 and length 2, a match at 5 in the remainder becomes 17.
						int startCorrectIndex = resultHintString.indexOf(correctAnswerStr);
						int startYourIndex = -1;
						if(startCorrectIndex > 0) {
							startYourIndex = resultHintString.substring(startCorrectIndex + correctAnswerStr.length()).indexOf(yourAnswerStr);
							if(startYourIndex > 0) {
								startYourIndex += (startCorrectIndex+correctAnswerStr.length());
							}
						}
						// A match at index 0 counts as not found here; the plain text stays unless
						// both ranges were found for the styled text.
						if(startCorrectIndex > 0 && startYourIndex > 0) {
							Spannable wordTextSpan = new SpannableString(resultHintString);
							// Both answers are enlarged to 19 dp scaled by the font ratio; the
							// correct one takes the correct color and the user's one the wrong
							// color.
							wordTextSpan.setSpan(new AbsoluteSizeSpan((int)(Globals.dpToPx(19.0) * this.mFontSizeRatio)),
											startCorrectIndex, startCorrectIndex+correctAnswerStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							wordTextSpan.setSpan(new ForegroundColorSpan(this.answerCorrectColor()), startCorrectIndex,
											startCorrectIndex+correctAnswerStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

							wordTextSpan.setSpan(new AbsoluteSizeSpan((int)(Globals.dpToPx(19.0) * this.mFontSizeRatio)),
											startYourIndex, startYourIndex+yourAnswerStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							wordTextSpan.setSpan(new ForegroundColorSpan(this.answerWrongColor()), startYourIndex,
											startYourIndex+yourAnswerStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

							resultHintTextView.setText(wordTextSpan);
						}
					}
				}
			} else {
				// Reached when there is no answer object or isAnswered is false.
				resultHintTextView.setText(MTestMApplication.sContext.getString(R.string.did_not_answer));
				resultHintTextView.setTextColor(this.answerWrongColor());
			}

			resultHintTextView.setGravity(Gravity.CENTER_VERTICAL);
			linearLayout.addView(resultHintTextView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));


			MTOQuestion intro = this.question();
			if(intro != null) {

				float fullScore = intro.getScore();
				// With no answer object the earned score shows as 0; both values go through
				// scoreToString so they are formatted alike.
				String scoreResult = StringUtil.scoreToString(answer != null ? answer.getScore() : 0f);
				String fullScoreStr = StringUtil.scoreToString(fullScore);
				String scoreResultString = String.format(Locale.US, MTestMApplication.sContext.getString(R.string.your_score_is), scoreResult, fullScoreStr);

				TextView scoreResultTextView = new TextView(this.getContext());
				scoreResultTextView.setTextSize((float) (16.0*this.mFontSizeRatio));
				scoreResultTextView.setTextColor(this.textColorLight());
				scoreResultTextView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
				scoreResultTextView.setText(scoreResultString);

				// Highlights the first place the earned score text occurs; when it is not found,
				// or only at the very start, the plain text stays.
				int scoreResultIndex = scoreResultString.indexOf(scoreResult);
				if(scoreResultIndex > 0) {
					Spannable wordTextSpan = new SpannableString(scoreResultString);
					wordTextSpan.setSpan(new AbsoluteSizeSpan((int)(Globals.dpToPx(19.0) * this.mFontSizeRatio)),
									scoreResultIndex, scoreResultIndex+scoreResult.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					wordTextSpan.setSpan(new ForegroundColorSpan(this.answerCorrectColor()), scoreResultIndex,
									scoreResultIndex+scoreResult.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					scoreResultTextView.setText(wordTextSpan);
				}

				LinearLayout.LayoutParams scoreResultTextViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				scoreResultTextViewParams.topMargin = Globals.dpToPx(0.0);
				linearLayout.addView(scoreResultTextView, scoreResultTextViewParams);
			}
		}

		// Runs last because setAnswers works on the freshly built choiceOptionButtons.
		this.reloadData();
	}

	@Override
	public void layoutViews() {
		super.layoutViews();
	}

	/**
	 * Rebuilds while keeping in-progress selections: answers are read from the old buttons before
	 * createSubViews replaces the list, then written onto the new buttons, overriding what
	 * reloadData selected. When getAnswers returns null, setAnswers(null) only clears the selected
	 * flags and keeps the backgrounds.
	 */
	@Override
	public void recreateSubViews() {
		this.initData();
		String[] answers = this.getAnswers();
		this.createSubViews();
		this.setAnswers(answers);
	}

	/**
	 * Returns null when the sheet is view-only, handed in, or showing correct answers. Otherwise
	 * lists the 1-based positions of selected buttons: with four buttons and the second and fourth
	 * selected it returns {"2", "4"}, and with none selected an empty array.
	 */
	public String[] getAnswers() {
		if( this.asManager.answer().isView() ||
						this.asManager.answer().handedIn() ) {
			return null;
		}

		if(this.canShowCorrectAnswer()) {
			return null;
		}

		List<Integer> answerList = new ArrayList<>();
		for(int i = 0; i < this.choiceOptionButtons.size(); i++) {
			Button button = this.choiceOptionButtons.get(i);
			if(button.isSelected()) {
				answerList.add(new Integer(i + 1));
			}
		}

		String[] answers = new String[answerList.size()];
		for(int i = 0; i < answerList.size(); i++) {
			answers[i] = String.valueOf(answerList.get(i));
		}

		return answers;
	}


	/**
	 * Picks what to pre-select: the question's correct answers when they may be shown and are not
	 * hidden, otherwise the stored answer's choices if there is an answer. A null or empty result
	 * is passed on as null, which leaves every button unselected.
	 */
	public void reloadData() {

		String[] answers = null;
		int[] arr = null;
		if(this.canShowCorrectAnswer() && !this.isCorrectAnswerHidden()) {
			arr = this.mQuestion.getChoiceAnswers();
		} else {
			if(this.item().answer() != null) {
				arr = this.item().answer().getChoiceAnswers();
			}
		}

		if(arr != null && arr.length != 0) {
			answers = new String[arr.length];
			for(int i = 0; i < arr.length; i++) {
				answers[i] = String.valueOf(arr[i]);
			}
		}

		this.setAnswers(answers);
	}

	/**
	 * Deselects every button first. Only when answers are given and correct answers are not shown
	 * are backgrounds and text also reset to the unselected style; otherwise the colors set in
	 * createSubViews stay.
	 */
	public void setAnswers(String[] answers) {
		for(int i = 0; i < this.choiceOptionButtons.size(); i++) {
			Button button = this.choiceOptionButtons.get(i);
			button.setSelected(false);
			if(answers != null && !this.canShowCorrectAnswer()) {
				if(this.question().isSingleChoiceQuestion()) {
					button.setBackgroundResource(R.mipmap.btn_test_option_unselect);
				} else {
					button.setBackgroundResource(R.mipmap.btn_test_multi_option_unselect);
				}
				button.setTextColor(this.textColorBlue());
			}
		}

		if(answers == null || answers.length == 0) {
			return;
		}

		int[] choiceAnswers = new int[answers.length];
		for(int i = 0; i < answers.length; i++) {
			// Each entry must be a decimal integer, or parseInt throws NumberFormatException.
			choiceAnswers[i] = Integer.parseInt(answers[i]);
		}

		int maxPrefillOption = choiceAnswers.length;
		for(int i = 0; i < maxPrefillOption; i++) {

			int optionIndex = choiceAnswers[i] - 1;

			// Values outside 1 to the button count are skipped, e.g. 0 or 5 with four buttons.
			if(optionIndex < 0 || optionIndex >= this.choiceOptionButtons.size()) {
				continue;
			}

			Button button = this.choiceOptionButtons.get(optionIndex);
			button.setSelected(true);

			// With correct answers shown, reloadData passed the correct options, so they are
			// painted as correct; otherwise the plain selected style is used.
			if(this.canShowCorrectAnswer() && !this.isCorrectAnswerHidden()) {
				if(this.question().isSingleChoiceQuestion()) {
					button.setBackgroundResource(R.mipmap.btn_test_option_correct);
				} else {
					button.setBackgroundResource(R.mipmap.btn_test_multi_option_correct);
				}
				button.setTextColor(this.textColorWhite());
			} else {
				if(this.question().isSingleChoiceQuestion()) {
					button.setBackgroundResource(R.mipmap.btn_test_option_selected);
				} else {
					button.setBackgroundResource(R.mipmap.btn_test_multi_option_selected);
				}
				button.setTextColor(this.textColorWhite());
			}
		}
	}

	/**
	 * Toggles the tapped button and repaints it selected or unselected. For single-choice
	 * questions every other button is then cleared, and only when the tap left the button selected
	 * is the interface told the answer is complete; multiple-choice buttons toggle independently
	 * with no callback.
	 */
	private void clickOption(View v) {
		final Button button = (Button) v;
		button.setSelected(!button.isSelected());

		if(button.isSelected()) {

			if(this.question().isSingleChoiceQuestion()) {
				button.setBackgroundResource(R.mipmap.btn_test_option_selected);
			} else {
				button.setBackgroundResource(R.mipmap.btn_test_multi_option_selected);
			}
			button.setTextColor(this.textColorWhite());

		} else {

			if(this.question().isSingleChoiceQuestion()) {
				button.setBackgroundResource(R.mipmap.btn_test_option_unselect);
			} else {
				button.setBackgroundResource(R.mipmap.btn_test_multi_option_unselect);
			}
			button.setTextColor(this.textColorBlue());

		}

		if(this.question().isSingleChoiceQuestion()) {
			for(Button buttonIter : this.choiceOptionButtons) {

				if(buttonIter == v) {
					continue;
				}

				buttonIter.setSelected(false);
				buttonIter.setBackgroundResource(R.mipmap.btn_test_option_unselect);
				buttonIter.setTextColor(this.textColorBlue());

			}

			if(button.isSelected()) {

				// new Handler() binds to the looper of the thread handling the click, so the
				// callback later runs on the UI thread.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						mASComponentViewInterface.asComponentViewDidFinishAnswer(MTOASCChoiceView.this);
					}
				}, 250);

			}
		}
	}

	/**
	 * v is the tapped row, so findViewById searches only that row and finds its own button even
	 * though all buttons share CheckBoxId; if none is found the tap is ignored.
	 */
	private void clickHiddenButton(View v) {
		Button button = (Button) v.findViewById(CheckBoxId);
		if(button != null) {
			this.clickOption(button);
		}
	}
}
