/*
 * Builds, for a question item on the answer sheet, an editor for per-part scores and marking
 * options, and saves them back through the exam manager. The constructor picks how many score
 * fields the question type needs and loads the manual-marking option. createSubViews then loads
 * the stored score and adds one horizontal row per index through addSetScoreView: rows below
 * mScoreCount get a numbered badge and a decimal field, and rows 0 to 3 may also carry a toggle.
 * Edits and toggles only change in-memory state and set mIsModified. fillData later parses the
 * fields, saves the score and, for manually marked types, the marking option, then tells the
 * listener.
 */
package com.quasavo.mtestm.activity.answersheetv2.componentview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOQuesionMarkingOption;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionScore;
import com.quasavo.mtestm.view.ColorDrawable;

import java.util.ArrayList;

//================================================================================================================
public class MTOASCSetQuestionScoreView<T extends MTOASComponentInterface> extends MTOASComponentBaseView<T>
{
	//--------------------------------------------------------------------------------------------
	public interface MTOASCSetQuestionScoreViewInterface
	{
		/**
		 * Called from fillData with true, after the score and, where the type needs it, the
		 * marking option have been saved.
		 */
		void ascSetQuestionScoreViewOnModified(MTOASCSetQuestionScoreView ascSetQuestionScoreView, boolean isModified);
	}
	//--------------------------------------------------------------------------------------------
	MTOASCSetQuestionScoreViewInterface ascSetQuestionScoreViewInterface;
	//--------------------------------------------------------------------------------------------

	public MTOASCSetQuestionScoreView(Context context, MTOAnswerSheetManager asManager, MTOBaseASItemIndexPath indexPath, T asComponentInterface, MTOASCSetQuestionScoreViewInterface ascSetQuestionScoreViewInterface)
	{
		// The field initializers below (mIsModified, mQuestionScore and the rest) run when super
		// returns, before the next line, so values set later in this body and in createSubViews
		// are not reset afterwards.
		super(context, asManager, indexPath, asComponentInterface);

		// Must be non-null whenever fillData gets past its mIsModified check, because it is called
		// there without a check.
		this.ascSetQuestionScoreViewInterface = ascSetQuestionScoreViewInterface;

		// When the item is not a question, no score count is set and no rows are built, so the
		// view stays empty.
		if (isAvailable())
		{
			// One score field by default. For example, a fill-in-the-blank question with three
			// correct answers gets three, a matching question gets one per option number, and a
			// one-or-more choice question gets two.
			mScoreCount = 1;
			if (question().isFillBlankQuestion() || question().type() == MTOQuestion.MTQuestionType_Correction)
			{
				mScoreCount = question().correctAnswers().length;
			}
			else if (question().type() == MTOQuestion.MTQuestionType_Matching)
			{
				mScoreCount = question().getAllOptionNoes().length;
			}
			else if (question().type() == MTOQuestion.MTQuestionType_ShortAnswer || question().type() == MTOQuestion.MTQuestionType_Essay)
			{
				mScoreCount = 1;
			}
			else if (question().type() == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore
					|| question().type() == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore)
			{
				mScoreCount = 2;
			}

			// Loaded once here. The allow-mark, upload-image and upload-audio toggles change this
			// object in memory, and fillData saves it. It is read without a null check when those
			// toggles are built.
			mMarkOption = Globals.examManager().localGetQuestionManualMarking(asManager.answer().examId(), question().no());

			createSubViews();
		}
	}

	//--------------------------------------------------------------------------------------------

	boolean mIsModified = false;
	/**
	 * Number of rows that get a score field; each such row adds one EditText, so this also sets
	 * the size of mEditTexts.
	 */
	int mScoreCount;
	boolean mShowAllowMark = false;

	/**
	 * Initial state of the select toggle, copied from the stored score in createSubViews.
	 */
	boolean mDefaultSelected = false;
	MTOQuesionMarkingOption mMarkOption;
	/**
	 * Stays null when the exam manager has no stored score. Then no rows are built, so the toggles
	 * that write to it never exist.
	 */
	MTOQuestionScore mQuestionScore = null;

	/**
	 * Score fields in row order: entry i shows and saves score index i, because rows are added for
	 * v = 0, 1, ... and only rows with v < mScoreCount add a field.
	 */
	ArrayList<EditText> mEditTexts;

	//--------------------------------------------------------------------------------------------

	@Override
	public boolean isAvailable()
	{
		// Available only for a non-null item whose type is a question; any other item leaves the
		// view empty.
		MTOBaseASItem asItem = item();
		if (asItem == null)
		{
			return false;
		}

		if (asItem.type() != MTOAnswerSheetManager.MTBaseASItemType_Question)
		{
			return false;
		}

		return true;
	}

	@Override
	public boolean isStatusChanged()
	{
		// Returns false in every case, since this view records no status flags to compare.
		return false;
	}

	@Override
	public void createSubViews()
	{
		// Clears earlier rows first, so calling this again rebuilds the view instead of appending
		// to it.
		this.removeAllViews();

		if (!isAvailable())
		{
			return;
		}

		this.setOrientation(LinearLayout.VERTICAL);
		this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		int padding = Globals.dpToPx(10);
		this.setPadding(padding, 0, padding, 0);

		// A fresh list on each build, so fields of removed rows are never parsed in fillData.
		mEditTexts = new ArrayList<>();

		if (mScoreCount > 0)
		{
			// Nothing is shown if the exam manager returns no stored score for this question.
			MTOQuestionScore questionScore = Globals.examManager().localGetQuestionScore(asManager.answer().examId(), question().no());
			if (questionScore != null)
			{
				mQuestionScore = questionScore;
				mDefaultSelected = questionScore.selected();

				// extra rows carry the marking option buttons
				int addCount = mScoreCount;
				if (question().type() == MTOQuestion.MTQuestionType_ShortAnswer || question().type() == MTOQuestion.MTQuestionType_Essay)
				{
					// Short-answer and essay questions have one score field but four rows: the
					// score with the select toggle, then the allow-mark, upload-image and
					// upload-audio toggles.
					addCount = 4;
				}
				else if (question().isFillBlankQuestion() || question().type() == MTOQuestion.MTQuestionType_Correction)
				{
					// Fill-in-the-blank and correction questions need a second row for the
					// allow-mark toggle. With one correct answer, mScoreCount 1 becomes 2 rows,
					// and the second row has no score field. With three answers no row is added,
					// and the toggle shares row 1 with the second field.
					if (addCount < 2)
					{
						addCount = 2;
					}
				}

				for (int i = 0; i < addCount; i++)
				{
					addSetScoreView(i);
				}
			}
		}

		reloadData();
	}

	/**
	 * Adds row v: a numbered badge and score field when v < mScoreCount, then at most one toggle
	 * chosen by v and question type, pushed right by a weighted spacer. For a one-or-more choice
	 * question, row 0 gets the select toggle and row 1 gets only its field.
	 */
	void addSetScoreView(int v)
	{
		LinearLayout hLayout = new LinearLayout(mContext);
		hLayout.setOrientation(LinearLayout.HORIZONTAL);
		hLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Globals.dpToPx(44)));
		hLayout.setFocusable(true);
		hLayout.setFocusableInTouchMode(true);

		if (v < mScoreCount)
		{
			Button radio = new Button(mContext);
			radio.setBackgroundResource(android.R.color.transparent);
			radio.setPadding(0, 0, 0, 0);
			radio.setBackgroundResource(R.mipmap.btn_test_option_unselect);
			radio.setTextColor(textColorBlue());
			radio.setGravity(Gravity.CENTER);
			// The badge shows a 1-based number, so row 0 reads 1.
			radio.setText("" + (v + 1));

			LinearLayout.LayoutParams radioLayout = new LinearLayout.LayoutParams(Globals.dpToPx(30), Globals.dpToPx(30));
			radioLayout.gravity = Gravity.CENTER_VERTICAL;

			hLayout.addView(radio, radioLayout);

			EditText et = new EditText(mContext);

			LinearLayout.LayoutParams etLayout = new LinearLayout.LayoutParams(Globals.dpToPx(60), Globals.dpToPx(35));
			etLayout.leftMargin = Globals.dpToPx(6);
			etLayout.gravity = Gravity.CENTER_VERTICAL;
			hLayout.addView(et, etLayout);

			ColorDrawable cd = new ColorDrawable();
			cd.setRadius(0);
			cd.setColor(Color.TRANSPARENT);
			cd.setStrokeColor(Globals.getColor(R.color.fill_in_blank_bg_stroke));
			cd.setStrokeDashWidth(Globals.dpToPx(1));

			Drawable etBackground = cd.getDrawable();
			et.setBackground(etBackground);

			et.setPadding(Globals.dpToPx(5), 0, 0, 0);

			float fontSize = 19;
			et.setTextSize((float) (fontSize * mFontSizeRatio));
			et.setSingleLine();


			if (mQuestionScore != null)
			{
				// Reads the stored score at this row's index, which matches the field's index in
				// mEditTexts.
				float score = mQuestionScore.getScore(v);
				if (score <= 0)
				{
					score = 1;
				}

				// String.valueOf always uses a '.' decimal separator and keeps every digit, so
				// Double.parseDouble in fillData reads the same value back. For example, 2.5
				// becomes "2.5". A stored score of 0 or less is shown as 1.0.
				et.setText(String.valueOf(score));
			}


			CharSequence text = et.getText();

			//设置光标在内容最后
			if (text instanceof Spannable)
			{
				Spannable spanText = (Spannable) text;
				Selection.setSelection(spanText, text.length());
			}

			// Allows digits with a decimal point. The field can still be left empty or hold only a
			// point, and fillData replaces those with 1.
			int inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
			et.setInputType(inputType);

			// 添加监听事件
			et.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void afterTextChanged(Editable s)
				{
					mIsModified = true;
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}

			});

			// Added in row order, which keeps the list index equal to the score index.
			mEditTexts.add(et);

			//---------------------------------------------------------------------------------------
			TextView tv = new TextView(getContext());
			tv.setTextSize((float) (19 * mFontSizeRatio));
			tv.setTextColor(textColorLight());
			tv.setGravity(Gravity.CENTER_VERTICAL);

			LinearLayout.LayoutParams tvLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, Globals.dpToPx(35));
			tvLayout.leftMargin = Globals.dpToPx(6);
			tvLayout.gravity = Gravity.CENTER_VERTICAL;
			hLayout.addView(tv, tvLayout);
		}

		// Row 0 gets the select toggle for every question type. Rows 1 to 3 get a marking toggle
		// only for the types tested, and other rows get none.
		if (v == 0)
		{
			createSelectButton(hLayout);
		}
		else if (v == 1)
		{
			if (question().type() == MTOQuestion.MTQuestionType_ShortAnswer
					|| question().type() == MTOQuestion.MTQuestionType_Essay
					|| question().isFillBlankQuestion()
					|| question().type() == MTOQuestion.MTQuestionType_Correction)
			{
				createAllowMarkButton(hLayout);
			}
		}
		else if (v == 2)
		{
			if (question().type() == MTOQuestion.MTQuestionType_ShortAnswer
					|| question().type() == MTOQuestion.MTQuestionType_Essay)
			{
				createAllowUploadImageButton(hLayout);
			}
		}
		else if (v == 3)
		{
			if (question().type() == MTOQuestion.MTQuestionType_ShortAnswer
					|| question().type() == MTOQuestion.MTQuestionType_Essay)
			{
				createAllowUploadAudioButton(hLayout);
			}
		}

		addView(hLayout);
	}

	/**
	 * The zero-width spacer with weight 1 takes the free width, pushing the label and the 24 dp
	 * toggle to the row's right edge.
	 */
	void createSelectButton(LinearLayout pHLayout)
	{
		TextView space = new TextView(mContext);
		space.setBackgroundResource(android.R.color.transparent);
		LinearLayout.LayoutParams spaceLP = new LinearLayout.LayoutParams(Globals.dpToPx(0), ViewGroup.LayoutParams.MATCH_PARENT);
		spaceLP.weight = 1;
		pHLayout.addView(space, spaceLP);

		Button radio = new Button(mContext);
		radio.setBackgroundResource(android.R.color.transparent);
		radio.setPadding(0, 0, 0, 0);

		// Starts from the stored score's selected flag. From then on, the button's own selected
		// state tracks the toggle.
		radio.setSelected(mDefaultSelected);
		if (radio.isSelected())
		{
			radio.setBackgroundResource(R.mipmap.icn_global_selected);
		}
		else
		{
			radio.setBackgroundResource(R.mipmap.icn_global_unselect);
		}

		radio.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				view.setSelected(!view.isSelected());
				if (view.isSelected())
				{
					view.setBackgroundResource(R.mipmap.icn_global_selected);
				}
				else
				{
					view.setBackgroundResource(R.mipmap.icn_global_unselect);
				}

				// mQuestionScore always takes the shown state, also when it returns to the state
				// loaded in createSubViews. mIsModified is set on every click.
				mQuestionScore.setSelected(view.isSelected());

				mIsModified = true;
			}
		});

		TextView text = new TextView(mContext);
		text.setText(MTestMApplication.sContext.getString(R.string.select_me));
		text.setTextSize((float) (17 * mFontSizeRatio));
		text.setTextColor(textColorDark());
		text.setBackgroundResource(android.R.color.transparent);

		LinearLayout.LayoutParams lpText = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Globals.dpToPx(24));
		lpText.gravity = Gravity.CENTER_VERTICAL;
		lpText.rightMargin = Globals.dpToPx(5);
		pHLayout.addView(text, lpText);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Globals.dpToPx(24), Globals.dpToPx(24));
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.rightMargin = Globals.dpToPx(5);
		pHLayout.addView(radio, lp);
	}

	/**
	 * Same layout as createSelectButton, but the toggle edits the allow-answer flag of
	 * mMarkOption. fillData saves it only for short-answer, essay, fill-in-the-blank and
	 * correction questions, the same types that get this row.
	 */
	void createAllowMarkButton(LinearLayout pHLayout)
	{
		TextView space = new TextView(mContext);
		space.setBackgroundResource(android.R.color.transparent);
		LinearLayout.LayoutParams spaceLP = new LinearLayout.LayoutParams(Globals.dpToPx(0), ViewGroup.LayoutParams.MATCH_PARENT);
		spaceLP.weight = 1;
		pHLayout.addView(space, spaceLP);

		Button radio = new Button(mContext);
		radio.setBackgroundResource(android.R.color.transparent);
		radio.setPadding(0, 0, 0, 0);

		radio.setSelected(mMarkOption.allowAnswer());
		if (radio.isSelected())
		{
			radio.setBackgroundResource(R.mipmap.icn_global_selected);
		}
		else
		{
			radio.setBackgroundResource(R.mipmap.icn_global_unselect);
		}

		radio.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				view.setSelected(!view.isSelected());
				if (view.isSelected())
				{
					view.setBackgroundResource(R.mipmap.icn_global_selected);
				}
				else
				{
					view.setBackgroundResource(R.mipmap.icn_global_unselect);
				}

				mIsModified = true;

				// Changes only the in-memory option; nothing is saved until fillData runs.
				mMarkOption.setAllowAnswer(view.isSelected());
			}
		});

		TextView text = new TextView(mContext);
		text.setText(MTestMApplication.sContext.getString(R.string.allow_mark));
		text.setTextSize((float) (17 * mFontSizeRatio));
		text.setTextColor(textColorDark());
		text.setBackgroundResource(android.R.color.transparent);

		LinearLayout.LayoutParams lpText = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Globals.dpToPx(24));
		lpText.gravity = Gravity.CENTER_VERTICAL;
		lpText.rightMargin = Globals.dpToPx(5);
		pHLayout.addView(text, lpText);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Globals.dpToPx(24), Globals.dpToPx(24));
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.rightMargin = Globals.dpToPx(5);
		pHLayout.addView(radio, lp);
	}

	/**
	 * Same pattern, bound to the upload-image flag; built only in row 2 of short-answer and essay
	 * questions.
	 */
	void createAllowUploadImageButton(LinearLayout pHLayout)
	{
		TextView space = new TextView(mContext);
		space.setBackgroundResource(android.R.color.transparent);
		LinearLayout.LayoutParams spaceLP = new LinearLayout.LayoutParams(Globals.dpToPx(0), ViewGroup.LayoutParams.MATCH_PARENT);
		spaceLP.weight = 1;
		pHLayout.addView(space, spaceLP);

		Button radio = new Button(mContext);
		radio.setBackgroundResource(android.R.color.transparent);
		radio.setPadding(0, 0, 0, 0);

		radio.setSelected(mMarkOption.allowUploadImage());
		if (radio.isSelected())
		{
			radio.setBackgroundResource(R.mipmap.icn_global_selected);
		}
		else
		{
			radio.setBackgroundResource(R.mipmap.icn_global_unselect);
		}

		radio.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				view.setSelected(!view.isSelected());
				if (view.isSelected())
				{
					view.setBackgroundResource(R.mipmap.icn_global_selected);
				}
				else
				{
					view.setBackgroundResource(R.mipmap.icn_global_unselect);
				}

				mIsModified = true;

				mMarkOption.setAllowUploadImage(view.isSelected());
			}
		});

		TextView text = new TextView(mContext);
		text.setText(MTestMApplication.sContext.getString(R.string.allow_upload_image));
		text.setTextColor(textColorDark());
		text.setTextSize((float) (17 * mFontSizeRatio));
		text.setBackgroundResource(android.R.color.transparent);

		LinearLayout.LayoutParams lpText = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Globals.dpToPx(24));
		lpText.gravity = Gravity.CENTER_VERTICAL;
		lpText.rightMargin = Globals.dpToPx(5);
		pHLayout.addView(text, lpText);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Globals.dpToPx(24), Globals.dpToPx(24));
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.rightMargin = Globals.dpToPx(5);
		pHLayout.addView(radio, lp);
	}

	/**
	 * Same pattern, bound to the upload-audio flag; built only in row 3 of short-answer and essay
	 * questions.
	 */
	void createAllowUploadAudioButton(LinearLayout pHLayout)
	{
		TextView space = new TextView(mContext);
		space.setBackgroundResource(android.R.color.transparent);
		LinearLayout.LayoutParams spaceLP = new LinearLayout.LayoutParams(Globals.dpToPx(0), ViewGroup.LayoutParams.MATCH_PARENT);
		spaceLP.weight = 1;
		pHLayout.addView(space, spaceLP);

		Button radio = new Button(mContext);
		radio.setBackgroundResource(android.R.color.transparent);
		radio.setPadding(0, 0, 0, 0);

		radio.setSelected(mMarkOption.allowUploadAudio());
		if (radio.isSelected())
		{
			radio.setBackgroundResource(R.mipmap.icn_global_selected);
		}
		else
		{
			radio.setBackgroundResource(R.mipmap.icn_global_unselect);
		}

		radio.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				view.setSelected(!view.isSelected());
				if (view.isSelected())
				{
					view.setBackgroundResource(R.mipmap.icn_global_selected);
				}
				else
				{
					view.setBackgroundResource(R.mipmap.icn_global_unselect);
				}

				mIsModified = true;

				mMarkOption.setAllowUploadAudio(view.isSelected());
			}
		});

		TextView text = new TextView(mContext);
		text.setText(MTestMApplication.sContext.getString(R.string.allow_upload_audio));
		text.setTextColor(textColorDark());
		text.setTextSize((float) (17 * mFontSizeRatio));
		text.setBackgroundResource(android.R.color.transparent);

		LinearLayout.LayoutParams lpText = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Globals.dpToPx(24));
		lpText.gravity = Gravity.CENTER_VERTICAL;
		lpText.rightMargin = Globals.dpToPx(5);
		pHLayout.addView(text, lpText);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Globals.dpToPx(24), Globals.dpToPx(24));
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.rightMargin = Globals.dpToPx(5);
		pHLayout.addView(radio, lp);
	}

	/**
	 * Copies every field into mQuestionScore when isChecked is true and does nothing otherwise. It
	 * saves nothing through the exam manager.
	 */
	void modifyScore(boolean isChecked)
	{
		if (isChecked)
		{
			for (int i = 0; i < mEditTexts.size(); i++)
			{
				EditText et = mEditTexts.get(i);
				// Parsed as a double and then narrowed to float; for example, 2.5 typed in gives
				// 2.5f.
				float scoreValue = Double.valueOf(Double.parseDouble(et.getText().toString())).floatValue();

				mQuestionScore.setSocre(i, scoreValue);
			}
		}
	}

	/**
	 * Empty body; createSubViews calls it as its last step.
	 */
	public void reloadData()
	{
	}

	@Override
	public void fillData()
	{
		// Skips all saving when nothing was typed or toggled, so an untouched view writes nothing
		// and sends no callback.
		if (!mIsModified)
		{
			return;
		}

		for (int i = 0; i < mEditTexts.size(); i++)
		{
			EditText et = mEditTexts.get(i);
			float scoreValue;
			try
			{
				// A value of 0 or less typed by the user is stored as it is; only the display in
				// addSetScoreView shows such a value as 1.
				scoreValue = Double.valueOf(Double.parseDouble(et.getText().toString())).floatValue();
			}
			catch (NumberFormatException e)
			{
				// An empty or unparsable field, such as an empty string or a lone point, saves a
				// score of 1.
				scoreValue = 1;
			}

			mQuestionScore.setSocre(i, scoreValue);
		}

		// The score is saved before the marking option and before the callback.
		Globals.examManager().localUpdateQuestionScore(asManager.answer().examId(), mQuestionScore);

		// These are the same types that get an allow-mark row; for any other type mMarkOption is
		// loaded but never saved.
		if (question().type() == MTOQuestion.MTQuestionType_ShortAnswer
				|| question().type() == MTOQuestion.MTQuestionType_Essay
				|| question().isFillBlankQuestion()
				|| question().type() == MTOQuestion.MTQuestionType_Correction)
		{
			Globals.examManager().localCreateQuestionManualMarking(asManager.answer().examId(), question().no(), mMarkOption);
		}

		// mIsModified is not cleared here, so a later call to fillData saves and notifies again.
		ascSetQuestionScoreViewInterface.ascSetQuestionScoreViewOnModified(this, true);
	}

	@Override
	public void layoutViews()
	{
		super.layoutViews();
	}


}
