/*
 * View model for a screen that edits a question group of one or more items, held in an
 * MTOUDBEditQuestion reached through a long handle. onCreate either builds a new group from
 * Globals.examManager() with the first item seeded from MTOPrefs defaults, or reopens an existing
 * group by handle and position; saved state overrides both. mPosition picks the current item, and
 * navigation, insert and delete calls refresh mItem and mQuestionNo together and then redraw
 * through showView, which does nothing while no view is bound. Description inserts and deletes
 * change mItem without redrawing. saveEditQuestion runs the save in the background, with mSaving
 * blocking overlapping saves, and reports success or the manager's error to the view.
 */
package com.quasavo.mtestm.viewmodel.editexam;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOEditExamItem;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.common.MTOUDBEditQuestion;
import com.quasavo.mtestm.viewinterface.editexam.IEditUDBQuestionView;

import eu.inloop.viewmodel.AbstractViewModel;

public class EditUDBQuestionViewModel extends AbstractViewModel<IEditUDBQuestionView> {
	public static final String ARG_EDIT_QUESTION_HANDLE = "ARG_EDIT_QUESTION_HANDLE";
	public static final String ARG_QUESTION_POSITION = "ARG_QUESTION_POSITION";
	public static final String ARG_IS_NEW_QUESTION = "ARG_IS_NEW_QUESTION";
	public static final String ARG_QUESTION_HAS_MATERIAL = "ARG_QUESTION_HAS_MATERIAL";

	/**
	 * The item at mPosition; each method that changes mPosition re-reads it so the two stay in
	 * step.
	 */
	MTOEditExamItem		mItem;
	int					mPosition;
	MTOUDBEditQuestion	mEditQuestion;
	/**
	 * Kept so onSaveInstanceState can store it and a recreated view model can rewrap the same edit
	 * question.
	 */
	long				mEditQuestionHandle;
	int					mQuestionNo;
	/**
	 * True from the start of saveEditQuestion until its onPostExecute, so a second save request in
	 * that window returns at once.
	 */
	Boolean				mSaving;

	@Override
	public void onCreate(Bundle arguments, Bundle savedInstanceState)
	{
		super.onCreate(arguments, savedInstanceState);
		
		//
		// Parse arguments
		//
		if (arguments == null || arguments.get(ARG_IS_NEW_QUESTION) == null ? false
				: arguments.getBoolean(ARG_IS_NEW_QUESTION))
		{
			// Reached only when the arguments carry ARG_IS_NEW_QUESTION set to true; a missing key
			// counts as false and goes to the existing-question branch.
			boolean material = arguments.getBoolean(ARG_QUESTION_HAS_MATERIAL);
			mEditQuestion = Globals.examManager().udbLocalNewEditQuestion(0, 2, material);
			mEditQuestionHandle = mEditQuestion.getInstanceHandle();
			mPosition = 0;
			mItem = mEditQuestion.getItem(mPosition);
			// The new first item takes the user's default type and counts; the matching count
			// reuses the options-count preference.
			mItem.setQuestionType(MTOPrefs.getQuestionType());
			mItem.setOptionCount(MTOPrefs.getQuestionOptionsCount());
			mItem.setMatchingCount(MTOPrefs.getQuestionOptionsCount());
			mItem.setFillInBlankCount(MTOPrefs.getQuestionBlanksCount());
		}
		else
		{
			// Existing question: the caller supplies both the handle and the item position to
			// open.
			mPosition = arguments.getInt(ARG_QUESTION_POSITION);
			mEditQuestionHandle = arguments.getLong(ARG_EDIT_QUESTION_HANDLE);
			mEditQuestion = new MTOUDBEditQuestion(mEditQuestionHandle);
			mItem = mEditQuestion.getItem(mPosition);
		}

		// Saved state wins over the arguments, so after recreation the item last shown is restored
		// instead of the starting one.
		if (savedInstanceState != null)
		{
			mPosition = savedInstanceState.getInt("mPosition");
			mEditQuestionHandle = savedInstanceState.getLong("mEditQuestionHandle");
			mEditQuestion = new MTOUDBEditQuestion(mEditQuestionHandle);
			mEditQuestion.setWeakReference(true);
			mItem = mEditQuestion.getItem(mPosition);
		}
		mQuestionNo = mPosition;
		mSaving = false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Only position and handle are stored; the item contents stay in the object behind the
		// handle.
		outState.putInt("mPosition", mPosition);
		outState.putLong("mEditQuestionHandle", mEditQuestionHandle);
	}
	
	@Override
	public void onBindView(IEditUDBQuestionView view) {
		super.onBindView(view);
		
		// Redrawing on every bind lets a re-attached view catch up with changes made while it was
		// detached.
		showView();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	public void reloadData()
	{
		// Needed after inserts and deletes because the item at mPosition may now be a different
		// one.
		mItem = mEditQuestion.getItem(mPosition);
		mQuestionNo = mPosition;

		showView();
	}
	
	public void showView()
	{
		if (getView() == null)
			return;
		getView().showQuestion(mEditQuestion, mPosition);
	}
	
	public MTOUDBEditQuestion getEditQuestion()
	{
		return mEditQuestion;
	}
	
	public MTOEditExamItem getEditItem()
	{
		return mItem;
	}
	
	/**
	 * Reads any item by position without changing the current one.
	 */
	public MTOEditExamItem getEditItem(int position)
	{
		return mEditQuestion.getItem(position);
	}
	
	public boolean isNewQuestion()
	{
		return mEditQuestion.isNewQuestion();
	}
	
	public int getQuestionId()
	{
		return mEditQuestion.questionId();
	}
	
	public int getItemCount()
	{
		return mEditQuestion.questionsCount();
	}
	
	public int getQuestionNo()
	{
		return mQuestionNo;
	}
	
	public int getPositionNo()
	{
		return mPosition;
	}
	
	/**
	 * The position is passed straight to getItem; callers keep it inside 0 to getItemCount() - 1.
	 */
	public void gotoPositionNo(int position)
	{
		mPosition = position;
		mItem = mEditQuestion.getItem(mPosition);
		mQuestionNo = mPosition;

		showView();
	}
	
	public int getQuestionType()
	{
		return mItem.questionType();
	}
	
	public void setQuestionType(int type)
	{
		mItem.setQuestionType(type);
		
		showView();
	}
	
	public int getChoiceOptionsCount()
	{
		int count = mItem.choiceOptionsCount();
		if (mItem.questionType() != MTOQuestion.MTQuestionType_SingleChoice
				&& mItem.questionType() != MTOQuestion.MTQuestionType_FixedSingleChoice
				&& mItem.questionType() != MTOQuestion.MTQuestionType_MultipleChoice
				&& mItem.questionType() != MTOQuestion.MTQuestionType_FixedMultipleChoice)
		{
			mItem.questionType();
		}

		return count;
	}
	
	public void setChoiceOptionsCount(int count)
	{
		mItem.setOptionCount(count);
		
		showView();
	}
	
	public int getMatchingOptionsCount()
	{
		return mItem.matchingOptionsCount();
	}
	
	public void setMatchingOptionsCount(int count)
	{
		mItem.setMatchingCount(count);
		
		showView();
	}
	
	public MTOEditExamItem getItem()
	{
		return mItem;
	}
	
	/**
	 * Counts description blocks by probing indices from 0 until getDesc returns 0; with three
	 * blocks, indices 0, 1 and 2 succeed, 3 returns 0, and the result is 3. The holders are filled
	 * and discarded.
	 */
	public int getQuestionDescCount()
	{
		MTOInteger btype;
		MTOString desc;
		int index = 0;
		while (true)
		{
			btype = new MTOInteger();
			desc = new MTOString();
			if (mItem.getDesc(index, btype, desc) == 0)
				break;
			index++;
		}
		return index;
	}
	
	/**
	 * Same probing as getQuestionDescCount, over the descriptions of one choice option.
	 */
	public int getOptionDescCount(int optionIndex)
	{
		MTOInteger btype;
		MTOString desc;
		int index = 0;
		while (true)
		{
			btype = new MTOInteger();
			desc = new MTOString();
			if (mItem.getOptionDesc(optionIndex, index, btype, desc) == 0)
				break;
			index++;
		}
		return index;
	}

	/**
	 * Same probing, over the descriptions of one matching entry.
	 */
	public int getMatchingDescCount(int optionIndex)
	{
		MTOInteger btype;
		MTOString desc;
		int index = 0;
		while (true)
		{
			btype = new MTOInteger();
			desc = new MTOString();
			if (mItem.getMatchingDesc(optionIndex, index, btype, desc) == 0)
				break;
			index++;
		}
		return index;
	}
	
	/**
	 * Same probing, over the explanation blocks.
	 */
	public int getQuestionExplanationCount()
	{
		MTOInteger btype;
		MTOString desc;
		int index = 0;
		while (true)
		{
			btype = new MTOInteger();
			desc = new MTOString();
			if (mItem.getExplanationDesc(index, btype, desc) == 0)
				break;
			index++;
		}
		return index;
	}

	/**
	 * The new item takes the index of the current one and pushes it down, so keeping mPosition
	 * shows the new item; at position 2, the new item becomes index 2 and the old one index 3.
	 */
	public void insertQuestionAbove()
	{
		MTOEditExamItem item = mEditQuestion.newQuestion();
		item.setQuestionType(MTOPrefs.getQuestionType());
		item.setOptionCount(MTOPrefs.getQuestionOptionsCount());
		item.setMatchingCount(MTOPrefs.getQuestionOptionsCount());
		item.setFillInBlankCount(MTOPrefs.getQuestionBlanksCount());
		mEditQuestion.insertItemBefore(mPosition, item);
		
		reloadData();
	}
	
	public void insertQuestionBelow()
	{
		MTOEditExamItem item = mEditQuestion.newQuestion();
		item.setQuestionType(MTOPrefs.getQuestionType());
		item.setOptionCount(MTOPrefs.getQuestionOptionsCount());
		item.setMatchingCount(MTOPrefs.getQuestionOptionsCount());
		item.setFillInBlankCount(MTOPrefs.getQuestionBlanksCount());
		mEditQuestion.insertItemAfter(mPosition, item);
		// The new item sits at mPosition + 1, so moving forward makes it the current one.
		mPosition++;
		
		reloadData();
	}
	
	/**
	 * A listed type is empty when its option content is empty, Matching also needs empty matching
	 * content, and every type needs empty explanation and main description; an unlisted type
	 * leaves result false and never counts as empty.
	 */
	public boolean questionIsEmpty()
	{
		boolean result = false;
		
		switch (mItem.questionType())
		{
			case MTOQuestion.MTQuestionType_ShortAnswer:
			case MTOQuestion.MTQuestionType_SingleChoice:
			case MTOQuestion.MTQuestionType_MultipleChoice:
			case MTOQuestion.MTQuestionType_FillInBlank:
			case MTOQuestion.MTQuestionType_TrueFalse:
			case MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank:
			case MTOQuestion.MTQuestionType_Essay:
			case MTOQuestion.MTQuestionType_FixedSingleChoice:
			case MTOQuestion.MTQuestionType_FixedMultipleChoice:
			case MTOQuestion.MTQuestionType_Unordered_FillInBlank:
			case MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank:
				result = mItem.optionDescIsEmpty();
				break;
				
			case MTOQuestion.MTQuestionType_Matching:
				result = (mItem.optionDescIsEmpty() && mItem.matchingDescIsEmpty());
				break;
		}
		
		return result && mItem.explanationDescIsEmpty() && mItem.descIsEmpty();
	}
	
	public void deleteQuestion()
	{
		// The last remaining item is never removed.
		if (mEditQuestion.questionsCount() == 1)
			return;
		
		mEditQuestion.removeItem(mPosition);
		// Deleting the last item steps back to the new last; with 3 items at position 2, the count
		// drops to 2 and mPosition becomes 1.
		if (mPosition >= mEditQuestion.questionsCount())
			mPosition = mEditQuestion.questionsCount() - 1;
		
		mQuestionNo = mPosition;
		
		reloadData();
	}
	
	/**
	 * type picks the list: 1 option descriptions, 2 matching descriptions, 3 explanation, 5 main
	 * description, any other value the item description. An empty text block goes in at
	 * matchingIndex; optionIndex is used only for types 1 and 2.
	 */
	public void insertDescBelow(int type, int optionIndex, int matchingIndex)
	{
		if (type == 1)
			mItem.insertOptionDesc(optionIndex, matchingIndex, MTOQuestion.MTDescType_Text, "");
		else if (type == 2)
			mItem.insertMatchingDesc(optionIndex, matchingIndex, MTOQuestion.MTDescType_Text, "");
		else if (type == 3)
			mItem.insertExplanationDesc(matchingIndex, MTOQuestion.MTDescType_Text, "");
		else if (type == 5)
			mItem.insertMainDesc(matchingIndex, MTOQuestion.MTDescType_Text, "");
		else
			mItem.insertDesc(matchingIndex, MTOQuestion.MTDescType_Text, "");
	}
			
	/**
	 * Uses the same type codes and indices as insertDescBelow.
	 */
	public void deleteDesc(int type, int optionIndex, int matchingIndex)
	{
		if (type == 1)
			mItem.deleteOptionDesc(optionIndex, matchingIndex);
		else if (type == 2)
			mItem.deleteMatchingDesc(optionIndex, matchingIndex);
		else if (type == 3)
			mItem.deleteExplanationDesc(matchingIndex);
		else if (type == 5)
			mItem.deleteMainDesc(matchingIndex);
		else
			mItem.deleteDesc(matchingIndex);
	}
	
	public void saveEditQuestion()
	{
		if (mSaving)
			return;

		mSaving = true;
		if (getView() != null)
			getView().startIndicatorWithMessage();

		AsyncTask<Void, Void, Void> task;
		
		task = new AsyncTask<Void, Void, Void>() {
			// Written by doInBackground and read in onPostExecute; nonzero means the save failed.
			int ret = 0;
			@Override
			protected Void doInBackground(Void... voids)
			{
				// Runs on AsyncTask.THREAD_POOL_EXECUTOR, so the save runs in parallel with other
				// tasks instead of waiting in the serial queue.
				ret = Globals.examManager().udbSaveEditQuestion(mEditQuestion);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				if (getView() != null)
					getView().stopIndicator();
				// Cleared before reporting, so a save started from the alert or success handling
				// is not blocked.
				mSaving = false;
				if (ret != 0)
				{
					// On failure an alert appears only when the manager has an error message;
					// otherwise the indicator just stops.
					if (Globals.examManager().getError() != null && getView() != null)
						getView().alertMessage(Globals.examManager().getError());
				}
				else
				{
					if (getView() != null)
						getView().saveEditQuestionSuccess();
				}
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
