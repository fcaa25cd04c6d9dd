/*
 * Builds one page of a question-taking pager, either a section header page or a question page. A
 * question page stacks question widgets in a vertical layout with a scroll area, and the question
 * type and answer mode decide which widgets appear. Widgets that hold answers go into
 * mQuestionViews, so fillData, reloadData and choosedImageFile reach them; willDisappear reaches
 * every widget in mQuestionViews and mLabelViews. Nearly every IQuestionView callback is forwarded
 * to the hosting TakeQuestionActivity through getMActivity. The page number arrives as a string
 * fragment argument and is kept across recreation through the saved instance state.
 */
package com.quasavo.mtestm.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.TakeQuestionActivity;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionAnswerMM;
import com.quasavo.mtestm.common.MTOQuestionSection;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.model.UDBQuestionProperty;
import com.quasavo.mtestm.questionview.BaseQuestionView;
import com.quasavo.mtestm.questionview.IQuestionView;
import com.quasavo.mtestm.questionview.QuestionAddToUDBView;
import com.quasavo.mtestm.questionview.QuestionChoiceView;
import com.quasavo.mtestm.questionview.QuestionCorrectionView;
import com.quasavo.mtestm.questionview.QuestionDescView;
import com.quasavo.mtestm.questionview.QuestionExplanationView;
import com.quasavo.mtestm.questionview.QuestionFillInBlankView;
import com.quasavo.mtestm.questionview.QuestionMainDescView;
import com.quasavo.mtestm.questionview.QuestionMarkScoreView;
import com.quasavo.mtestm.questionview.QuestionMatchingOptionView;
import com.quasavo.mtestm.questionview.QuestionMatchingView;
import com.quasavo.mtestm.questionview.QuestionNoteView;
import com.quasavo.mtestm.questionview.QuestionSectionDescView;
import com.quasavo.mtestm.questionview.QuestionSectionTitleView;
import com.quasavo.mtestm.questionview.QuestionSeeAnswerView;
import com.quasavo.mtestm.questionview.QuestionSetScoreView;
import com.quasavo.mtestm.questionview.QuestionShortAnswerView;
import com.quasavo.mtestm.questionview.QuestionStatisticView;
import com.quasavo.mtestm.questionview.QuestionTitleView;
import com.quasavo.mtestm.questionview.QuestionTrueFalseView;
import com.quasavo.mtestm.questionview.QuestionWrongActionView;
import com.quasavo.mtestm.viewmodel.TakeQuestionViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the IQuestionView host for every widget it creates, passing itself as the last
 * constructor argument so the widgets call back through the methods below.
 */
public class TakeQuestionFragment extends Fragment implements IQuestionView
{
	final String TAG = getClass().getSimpleName();

	/**
	 * Argument key under which newInstance stores the page number as a string; onCreateView reads
	 * it back with the same key.
	 */
	static final String ARG_PAGE_NO = "ARG_PAGE_NO";
	/**
	 * Index passed to the activity's getSection and getQuestion to decide what this page shows;
	 * set in onCreateView, not in newInstance.
	 */
	int mPageNo;

	/**
	 * Stays null on section pages because onCreateView returns before assigning it, so getQuestion
	 * returns null for them.
	 */
	MTOQuestion mQuestion;

	/**
	 * Answer-holding widgets; receive fillData, reloadData, choosedImageFile and willDisappear.
	 * Stays empty on section pages, so those fan-out methods do nothing there.
	 */
	List<BaseQuestionView> mQuestionViews;

	/**
	 * Display widgets; the only call this fragment makes on them is willDisappear. The set-score
	 * and mark-score widgets are added here as well as to mQuestionViews.
	 */
	List<BaseQuestionView> mLabelViews;

	public int mIndex;

	/**
	 * Stores the number as a string, so page 3 becomes "3" and onCreateView parses it back to 3
	 * with Integer.parseInt.
	 */
	public static TakeQuestionFragment newInstance(int pageNo)
	{
		Bundle args = new Bundle();
		args.putString(ARG_PAGE_NO, String.valueOf(pageNo));
		TakeQuestionFragment fragment = new TakeQuestionFragment();
		fragment.setArguments(args);
		return fragment;
	}

	RelativeLayout mainDesc = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{
		// Root container; the section or question widgets are stacked top to bottom, with the
		// scroll view as the last child taking the remaining height.
		LinearLayout layout = new LinearLayout(getContext());
		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(layoutParam);
		// Casts the host to BaseActivity to read the themed background colour, so the fragment
		// must be hosted by a BaseActivity subclass or this throws ClassCastException.
		layout.setBackgroundColor(((BaseActivity) getActivity()).getAttrColor(R.attr.mt_view_bg));

		// The lists are created here, not at construction, which is why willDisappear checks them
		// for null.
		mPageNo = Integer.parseInt(getArguments().getString(ARG_PAGE_NO));
		mQuestionViews = new ArrayList<>();
		mLabelViews = new ArrayList<>();
		Log.d(TAG, "onCreateView mPageNo=" + mPageNo);
		// The saved value overrides the argument. Both normally hold the same page, because
		// onSaveInstanceState writes mPageNo under "page_no".
		if (savedInstanceState != null)
			mPageNo = savedInstanceState.getInt("page_no");

		// A non-null section means this page is a section header: its title is pinned above a
		// scroll view holding the section description, and the method returns early.
		MTOQuestionSection section = getMActivity().getSection(mPageNo);
		if (section != null)
		{
			QuestionSectionTitleView titleView = new QuestionSectionTitleView<TakeQuestionFragment>(getMActivity(), mPageNo, section, this);
			layout.addView(titleView);
			mLabelViews.add(titleView);
			ScrollView scroll = null;

			scroll = new ScrollView(getContext());
			scroll.setLayoutParams(new FrameLayout.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.MATCH_PARENT));
			scroll.setVerticalScrollBarEnabled(false);
			layout.addView(scroll);

			LinearLayout scrollContainer = new LinearLayout(getContext());
			scrollContainer.setOrientation(LinearLayout.VERTICAL);
			scrollContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			scroll.addView(scrollContainer);

			QuestionSectionDescView descView = new QuestionSectionDescView<TakeQuestionFragment>(getMActivity(), mPageNo, section, this);
			scrollContainer.addView(descView);
			mLabelViews.add(descView);

			// Returns without touching mQuestion or mQuestionViews, so a section page takes no
			// answers and ignores data refresh calls.
			return layout;
		}

		// Precondition: for any page with no section the activity must return a question, since
		// question.no() and question.mainDescs() are called on it without a null check.
		MTOQuestion question = getMActivity().getQuestion(mPageNo);
		mQuestion = question;
		TakeQuestionActivity activity = getMActivity();

		LinearLayout scrollContainer = null;
		ScrollView scroll = null;

		// Set by any extra-info branch that has already created the scroll view. When true, the
		// main description and title are placed inside the scroll so they scroll away with the
		// rest; when false they stay pinned above it.
		boolean alreadyHasScrollContainer = false;

		// extra info type 2: statistics
		if (activity.getViewModel().getQuestionType() == TakeQuestionViewModel.MTOQuestionType_Homework)
		{
			// In homework mode the statistics widget is always built, but it is attached, and the
			// scroll view created, only if it reports having statistics. Otherwise the page falls
			// through to the pinned layout.
			QuestionStatisticView statisticView = new QuestionStatisticView<TakeQuestionFragment>(activity, question.no(), question, activity.getViewModel().getHomework(), this);
			if (statisticView.getHasStatisticView())
			{
				scroll = new ScrollView(getContext());
				scroll.setLayoutParams(new FrameLayout.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.MATCH_PARENT));
				scroll.setVerticalScrollBarEnabled(false);
				layout.addView(scroll);

				scrollContainer = new LinearLayout(getContext());
				scrollContainer.setOrientation(LinearLayout.VERTICAL);
				scrollContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				scroll.addView(scrollContainer);

				scrollContainer.addView(statisticView);
				mLabelViews.add(statisticView);

				alreadyHasScrollContainer = true;
			}
		}

		// extra info type 4: set score
		if (activity.getViewModel().getQuestionType() == TakeQuestionViewModel.MTOQuestionType_ModifyScore)
		{
			// The set-score widget goes into both lists, so it gets fillData and reloadData like
			// an answer widget. Being first in the scroll container, it sits above the question
			// text.
			QuestionSetScoreView setScoreView = new QuestionSetScoreView<TakeQuestionFragment>(activity, question.no(), question, activity.getViewModel().getExamId(), this);
			mQuestionViews.add(setScoreView);

			scroll = new ScrollView(getContext());
			scroll.setLayoutParams(new FrameLayout.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.MATCH_PARENT));
			scroll.setVerticalScrollBarEnabled(false);
			layout.addView(scroll);

			scrollContainer = new LinearLayout(getContext());
			scrollContainer.setOrientation(LinearLayout.VERTICAL);
			scrollContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			scroll.addView(scrollContainer);

			scrollContainer.addView(setScoreView);
			mLabelViews.add(setScoreView);

			alreadyHasScrollContainer = true;
		}

		// extra info type 5: mark score
		if (activity.getViewModel().getQuestionType() == TakeQuestionViewModel.MTOQuestionType_MarkAnswer)
		{
			// The mark-score widget also needs the homework and member id from the view model;
			// like set score it forces the scrolling layout.
			QuestionMarkScoreView markScoreView = new QuestionMarkScoreView<TakeQuestionFragment>(activity, question.no(), question, activity.getViewModel().getHomework(), activity.getViewModel().getMemberId(), this);
			mQuestionViews.add(markScoreView);

			scroll = new ScrollView(getContext());
			scroll.setLayoutParams(new FrameLayout.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.MATCH_PARENT));
			scroll.setVerticalScrollBarEnabled(false);
			layout.addView(scroll);

			scrollContainer = new LinearLayout(getContext());
			scrollContainer.setOrientation(LinearLayout.VERTICAL);
			scrollContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			scroll.addView(scrollContainer);

			scrollContainer.addView(markScoreView);
			mLabelViews.add(markScoreView);

			alreadyHasScrollContainer = true;
		}

		// The boolean passed to QuestionMainDescView is true only when the description is added to
		// the root layout outside the scroll, and false when it goes inside the scroll container.
		if (question.mainDescs().length > 0)
		{
			if (alreadyHasScrollContainer)
			{
				QuestionMainDescView mainDescView = new QuestionMainDescView<TakeQuestionFragment>(getMActivity(), question.no(), question, false, this);
				scrollContainer.addView(mainDescView);
				mLabelViews.add(mainDescView);
			}
			else
			{
				QuestionMainDescView mainDescView = new QuestionMainDescView<TakeQuestionFragment>(getMActivity(), question.no(), question, true, this);
				layout.addView(mainDescView);
				mLabelViews.add(mainDescView);
			}
		}

		// Example: in homework mode with statistics, the title goes into the scroll container
		// below the statistics; with no statistics it is pinned above the scroll view.
		if (alreadyHasScrollContainer)
		{
			QuestionTitleView titleView = new QuestionTitleView<TakeQuestionFragment>(getMActivity(), question.no(), question, this);
			scrollContainer.addView(titleView);
			mLabelViews.add(titleView);
		}
		else
		{
			QuestionTitleView titleView = new QuestionTitleView<TakeQuestionFragment>(getMActivity(), question.no(), question, this);
			layout.addView(titleView);
			mLabelViews.add(titleView);
		}

		// Each extra-info branch sets scroll and scrollContainer together, so these two guards
		// create them only when no branch ran. The page then gets a single scroll view.
		if (scroll == null)
		{
			scroll = new ScrollView(getContext());
			scroll.setLayoutParams(new FrameLayout.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.MATCH_PARENT));
			scroll.setVerticalScrollBarEnabled(false);
			layout.addView(scroll);
		}

		if (scrollContainer == null)
		{
			scrollContainer = new LinearLayout(getContext());
			scrollContainer.setOrientation(LinearLayout.VERTICAL);
			scrollContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			scroll.addView(scrollContainer);
		}

		// Always present on a question page; every answer widget below is added after it inside
		// the scroll container.
		QuestionDescView descView = new QuestionDescView<TakeQuestionFragment>(getMActivity(), question.no(), question, this);
		scrollContainer.addView(descView);
		mLabelViews.add(descView);

		// All six choice variants, single, multiple and their fixed and one-or-more forms, share
		// one widget.
		if (question.type() == MTOQuestion.MTQuestionType_MultipleChoice || question.type() == MTOQuestion.MTQuestionType_SingleChoice
				|| question.type() == MTOQuestion.MTQuestionType_FixedSingleChoice || question.type() == MTOQuestion.MTQuestionType_FixedMultipleChoice
				|| question.type() == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore || question.type() == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore)
		{
			QuestionChoiceView choiceView = new QuestionChoiceView<TakeQuestionFragment>(getMActivity(), question.no(), question, this);
			scrollContainer.addView(choiceView);
			mQuestionViews.add(choiceView);
		}
		// The ordered, unordered and case-sensitive fill-in-blank variants share one widget.
		if (question.type() == MTOQuestion.MTQuestionType_FillInBlank || question.type() == MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank
				|| question.type() == MTOQuestion.MTQuestionType_Unordered_FillInBlank || question.type() == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank)
		{
			QuestionFillInBlankView fillInBlankView = new QuestionFillInBlankView<TakeQuestionFragment>(getMActivity(), question.no(), question, this);
			scrollContainer.addView(fillInBlankView);
			mQuestionViews.add(fillInBlankView);
		}
		if (question.type() == MTOQuestion.MTQuestionType_TrueFalse)
		{
			QuestionTrueFalseView trueFalseView = new QuestionTrueFalseView<TakeQuestionFragment>(getMActivity(), question.no(), question, this);
			scrollContainer.addView(trueFalseView);
			mQuestionViews.add(trueFalseView);
		}
		if (question.type() == MTOQuestion.MTQuestionType_Matching)
		{
			QuestionMatchingView matchingView = new QuestionMatchingView<TakeQuestionFragment>(getMActivity(), question.no(), question, this);
			scrollContainer.addView(matchingView);
			mQuestionViews.add(matchingView);

			// The matching option widget is not put in either list, so it gets no fillData,
			// reloadData or willDisappear calls from this fragment.
			QuestionMatchingOptionView matchingOptionView = new QuestionMatchingOptionView(getMActivity(), question.no(), question, this);
			scrollContainer.addView(matchingOptionView);
		}
		if (question.type() == MTOQuestion.MTQuestionType_ShortAnswer || question.type() == MTOQuestion.MTQuestionType_Essay)
		{
			// Short answer and essay share one widget. It is given the question's multimedia
			// answer record looked up by question number.
			MTOQuestionAnswerMM questionAnswerMM = getMActivity().getQuestionAnswerMM(question.no());
			QuestionShortAnswerView shortAnswerView = new QuestionShortAnswerView<TakeQuestionFragment>(getMActivity(), question.no(), question, questionAnswerMM, this);
			scrollContainer.addView(shortAnswerView);
			mQuestionViews.add(shortAnswerView);
		}

		if (question.type() == MTOQuestion.MTQuestionType_Correction)
		{
			QuestionCorrectionView correctionView = new QuestionCorrectionView<TakeQuestionFragment>(getMActivity(), question.no(), question, this);
			scrollContainer.addView(correctionView);
			mQuestionViews.add(correctionView);
		}

		// In the two practicing modes a see-answer widget is shown only while the correct answer
		// is still hidden. Once canSeeCorrectAnswer is true, the block below shows the explanation
		// instead, so at most one of the two is built.
		if (((answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Practicing
				|| answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing)
				&& !canSeeCorrectAnswer(question.no())))
		{
			QuestionSeeAnswerView seeAnswerView = new QuestionSeeAnswerView<TakeQuestionFragment>(getMActivity(), question.no(), question, this);
			scrollContainer.addView(seeAnswerView);
			mLabelViews.add(seeAnswerView);
		}

		if (answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing
				|| answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_TurnedIn
				|| canSeeCorrectAnswer(question.no()))
		{
			// The explanation widget appears in viewing and turned-in modes, or in any mode once
			// the correct answer may be seen.
			MTOQuestionAnswerMM questionAnswerMM = getMActivity().getQuestionAnswerMM(question.no());
			QuestionExplanationView explanationView = new QuestionExplanationView<TakeQuestionFragment>(getMActivity(), question.no(), question, questionAnswerMM, this);
			scrollContainer.addView(explanationView);
			mLabelViews.add(explanationView);
			{
				// no add-to-UDB view while a company is selected on the CN build
				boolean hasAddCollectBox = false;
				// On the build where Globals.isMTestMCN() is true, the add-to-UDB widget appears
				// only when the account has no current company id, whether null or empty. On other
				// builds it always accompanies the explanation.
				if (Globals.isMTestMCN())
				{
					String currentCompanyId = Globals.account().getCurrentCompanyId();
					if (currentCompanyId == null || currentCompanyId.length() <= 0)
					{
						hasAddCollectBox = true;
					}
				}
				else
				{
					hasAddCollectBox = true;
				}
				if (hasAddCollectBox)
				{
					QuestionAddToUDBView addToUDBView = new QuestionAddToUDBView<TakeQuestionFragment>(getMActivity(), question.no(), question, this);
					scrollContainer.addView(addToUDBView);
					mLabelViews.add(addToUDBView);
				}
			}
		}

		// Same condition as the explanation block, so the note widget always follows the
		// explanation or add-to-UDB widget.
		if (answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing
				|| answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_TurnedIn
				|| canSeeCorrectAnswer(question.no()))
		{
			QuestionNoteView noteView = new QuestionNoteView<TakeQuestionFragment>(getMActivity(), question.no(), question, this);
			scrollContainer.addView(noteView);
			mLabelViews.add(noteView);
		}

		// Shown only in wrong-question practice, and only once the activity reports the question
		// answered correctly.
		if (isWrongPractice() && isCorrect(question.no(), question))
		{
			QuestionWrongActionView wrongActionView = new QuestionWrongActionView<TakeQuestionFragment>(getMActivity(), question.no(), question, this);
			scrollContainer.addView(wrongActionView);
			mLabelViews.add(wrongActionView);
		}

		// bottom spacer
		LinearLayout padding = new LinearLayout(getContext());
		padding.setOrientation(LinearLayout.VERTICAL);
		padding.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Leaves 90 dp of empty space below the last widget so the bottom of the content can be
		// scrolled further up the screen.
		padding.setPadding(0, 0, 0, Globals.dpToPx(90));
		scrollContainer.addView(padding);

		return layout;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		Log.d(TAG, "onSaveInstanceState mPageNo=" + mPageNo);
		// The "page_no" key must match the one read in onCreateView.
		outState.putInt("page_no", this.mPageNo);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void questionViewOnClickUser(String userId)
	{

	}

	@Override
	public void questionViewOnClickExam(String examId)
	{

	}

	public int getPageNo()
	{
		return mPageNo;
	}

	public MTOQuestion getQuestion()
	{
		return mQuestion;
	}

	/**
	 * Forwarded only to answer widgets, in the order they were added; on a section page the list
	 * is empty and nothing happens.
	 */
	public void fillData()
	{
		for (BaseQuestionView view : mQuestionViews)
		{
			view.fillData();
		}
	}

	public void reloadData()
	{
		for (BaseQuestionView view : mQuestionViews)
		{
			view.reloadData();
		}
	}

	/**
	 * Every answer widget receives the chosen file path; the fragment does not pick a target
	 * widget.
	 */
	public void choosedImageFile(String file)
	{
		for (BaseQuestionView view : mQuestionViews)
		{
			view.choosedImageFile(file);
		}
	}

	/**
	 * Passes the file, question number and MTOString holder through to the activity unchanged.
	 */
	public void saveExamAnswerImageFile(String file, int questionNo, MTOString filePath)
	{
		getMActivity().saveExamAnswerImageFile(file, questionNo, filePath);
	}

	public void saveExamAnswerAudioFile(String file, int questionNo, MTOString filePath)
	{
		getMActivity().saveExamAnswerAudioFile(file, questionNo, filePath);
	}

	public String getAnswerMMFilePath(String filename)
	{
		return getMActivity().getAnswerMMFilePath(filename);
	}

	public String getAttachedFilePath(String filename)
	{
		return getMActivity().getAttachedFilePath(filename);
	}

	public String getAttachedFilePath(int questionNo, String filename)
	{
		return getMActivity().getAttachedFilePath(questionNo, filename);
	}

	public int getQuestionIndex(int questionNo)
	{
		return getMActivity().getQuestionIndex(questionNo);
	}

	public int getQuestionsCount()
	{
		return getMActivity().getQuestionsCount();
	}

	public float getMainDescHeight(int questionNo, String descId)
	{
		return getMActivity().getMainDescHeight(questionNo, descId);
	}

	public void setMainDescHeight(int questionNo, String descId, float height)
	{
		getMActivity().setMainDescHeight(questionNo, descId, height);
	}

	/**
	 * Besides serving widgets, onCreateView uses this to choose between the see-answer widget and
	 * the explanation and note widgets.
	 */
	public boolean canSeeCorrectAnswer(int questionNo)
	{
		return getMActivity().canSeeCorrectAnswer(questionNo);
	}

	@Override
	public boolean canSeeResult(int questionNo)
	{
		return getMActivity().canSeeResult(questionNo);
	}

	@Override
	public boolean isChoiceAnswered(int answerQuestionId, MTOQuestion question, int index)
	{
		return getMActivity().isChoiceAnswered(answerQuestionId, question, index);
	}

	@Override
	public String stringOfOptionNo(int no)
	{
		return getMActivity().stringOfOptionNo(no);
	}

	@Override
	public String getAnswerId()
	{
		return getMActivity().getAnswerId();
	}

	/**
	 * Queried afresh from the activity on each call; onCreateView calls it several times while
	 * choosing widgets.
	 */
	@Override
	public int answerModeType()
	{
		return getMActivity().answerModeType();
	}

	@Override
	public boolean isAnswered(int questionNo, MTOQuestion question)
	{
		return getMActivity().isAnswered(questionNo, question);
	}

	@Override
	public boolean isCorrect(int questionNo, MTOQuestion question)
	{
		return getMActivity().isCorrect(questionNo, question);
	}

	@Override
	public boolean isCorrect(int questionNo, MTOQuestion question, int choiceIndex)
	{
		return getMActivity().isCorrect(questionNo, question, choiceIndex);
	}

	public String answerResult(int questionNo, MTOQuestion question)
	{
		return getMActivity().answerResult(questionNo, question);
	}

	public String answerResult(int questionNo, MTOQuestion question, int choiceIndex)
	{
		return getMActivity().answerResult(questionNo, question, choiceIndex);
	}

	@Override
	public int[] getChoiceAnswers(int answerQuestionId, MTOQuestion question)
	{
		return getMActivity().getChoiceAnswers(answerQuestionId, question);
	}

	@Override
	public void markChoiceAnswers(int answerQuestionId, MTOQuestion question, int[] answers)
	{
		getMActivity().markChoiceAnswers(answerQuestionId, question, answers);
	}

	@Override
	public String[] getFillInBlankAnswers(int answerQuestionId, MTOQuestion question)
	{
		return getMActivity().getFillInBlankAnswers(answerQuestionId, question);
	}

	@Override
	public String[] getTrueFalseAnswers(int answerQuestionId, MTOQuestion question)
	{
		return getMActivity().getTrueFalseAnswers(answerQuestionId, question);
	}

	@Override
	public void markFillInBlankAnswers(int answerQuestionId, MTOQuestion question, String[] answers)
	{
		getMActivity().markFillInBlankAnswers(answerQuestionId, question, answers);
	}

	@Override
	public void markTrueFalseAnswers(int answerQuestionId, MTOQuestion question, String[] answers)
	{
		getMActivity().markTrueFalseAnswers(answerQuestionId, question, answers);
	}

	@Override
	public int[] getMatchingAnswers(int answerQuestionId, MTOQuestion question)
	{
		return getMActivity().getMatchingAnswers(answerQuestionId, question);
	}

	@Override
	public void markMatchingAnswers(int answerQuestionId, MTOQuestion question, int[] answers)
	{
		getMActivity().markMatchingAnswers(answerQuestionId, question, answers);
	}

	@Override
	public void markShortAnswer(int answerQuestionId, MTOQuestion question, String answer, boolean immediate)
	{
		getMActivity().markShortAnswer(answerQuestionId, question, answer, immediate);
	}

	@Override
	public String scoreMessage(int no, MTOQuestion question)
	{
		return getMActivity().scoreMessage(no, question);
	}

	@Override
	public void onAnswerEvent(int questionNo, MTOQuestion question)
	{
		getMActivity().onAnswerEvent(questionNo, question);
	}

	@Override
	public void seeAnswer(int questionNo, MTOQuestion question)
	{
		getMActivity().seeAnswer(questionNo, question);
	}

	@Override
	public double getFontSizeRatio()
	{
		return getMActivity().getFontSizeRatio();
	}

	@Override
	public boolean getCanAnswer(int questionNo)
	{
		return getMActivity().getCanAnswer(questionNo);
	}

	@Override
	public void canAnswer(int questionNo)
	{
		getMActivity().canAnswer(questionNo);
	}

	@Override
	public void nextQuestion()
	{
		getMActivity().nextQuestion();
	}

	/**
	 * Unlike the other callbacks, this goes to the activity's view model rather than to an
	 * activity method.
	 */
	@Override
	public void questionViewSetScore(MTOQuestion question, boolean clearCurrent)
	{
		getMActivity().getViewModel().questionViewSetScore(question, clearCurrent);
	}

	@Override
	public boolean isWrongPractice()
	{
		return getMActivity().isWrongPractice();
	}

	public boolean isWrongQuestion(MTOQuestion question)
	{
		return getMActivity().isWrongQuestion(question);
	}

	public void removeFromWrongs(MTOQuestion question)
	{
		getMActivity().removeFromWrongs(question);
	}

	@Override
	public void addToWrongs(MTOQuestion question)
	{
		getMActivity().addToWrongs(question);
	}

	@Override
	public String questionExamTitle()
	{
		return getMActivity().questionExamTitle();
	}

	@Override
	public void questionAddToUDB(int questionNo)
	{
		getMActivity().questionAddToUDB(questionNo);
	}

	@Override
	public boolean getQuestionMastered(int questionNo)
	{
		return getMActivity().getQuestionMastered(questionNo);
	}

	@Override
	public void updateQuestionMastered(int questionNo, boolean mastered, BaseQuestionView.OnUpdateQuestionMasteredListener listener)
	{
		getMActivity().updateQuestionMastered(questionNo, mastered, listener);
	}

	@Override
	public UDBQuestionProperty getQuestionUDBProperties(int questionNo)
	{
		return getMActivity().getQuestionUDBProperties(questionNo);
	}

	@Override
	public void getQuestionUDBOriginExam(String uuid, BaseQuestionView.OnGetQuestionUDBOriginExamListener listener)
	{
		getMActivity().getQuestionUDBOriginExam(uuid, listener);
	}

	@Override
	public void getQuestionNoted(int questionNo, MTOInteger type, MTOString data)
	{
		getMActivity().getQuestionNoted(questionNo, type, data);
	}

	@Override
	public boolean questionIsUDBQuestion(int questionNo)
	{
		return getMActivity().questionIsUDBQuestion(questionNo);
	}

	/**
	 * Cached in onAttach and cleared in onDetach; getMActivity falls back to getActivity() while
	 * it is null.
	 */
	protected TakeQuestionActivity mActivity;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The cast requires the host to be a TakeQuestionActivity; any other host throws
		// ClassCastException here.
		mActivity = (TakeQuestionActivity) activity;
	}

	/**
	 * The null checks cover detaching before onCreateView has run, when neither list exists yet.
	 * The set-score and mark-score widgets are in both lists and get this call from each loop.
	 */
	public void willDisappear()
	{
		if (mQuestionViews != null)
		{
			for (BaseQuestionView view : mQuestionViews)
			{
				view.willDisappear();
			}
		}

		if (mLabelViews != null)
		{
			for (BaseQuestionView view : mLabelViews)
			{
				view.willDisappear();
			}
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		// Runs after super.onDetach() but before mActivity is cleared, so widgets that call back
		// during willDisappear still reach the activity through the cached field.
		willDisappear();

		Log.d("TAG", "TakeQuestionFragment onDetach");

		mActivity = null;
	}

	/**
	 * Returns the cached activity when set. Otherwise it uses Fragment.getActivity(), which
	 * returns null while the fragment is not attached, so callers made after detach can receive
	 * null.
	 */
	protected TakeQuestionActivity getMActivity()
	{
		if (mActivity == null)
			return (TakeQuestionActivity) getActivity();
		return mActivity;
	}
}
