/*
 * Builds and hosts one page of a paged question screen owned by a TakeUDBQuestionActivity. The
 * page number comes in through the arguments, and onCreateView asks the activity whether that page
 * is a section or a question, then builds the matching view tree in code. Child question views get
 * this fragment as their IQuestionView and call back into it. Almost every callback is passed
 * unchanged to the activity, so answers, modes and file paths are held there and not here. The
 * activity reference is stored in onAttach and cleared in onDetach, after the child views have
 * been told they will disappear.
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
import com.quasavo.mtestm.activity.TakeUDBQuestionActivity;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionSection;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.model.UDBQuestionProperty;
import com.quasavo.mtestm.questionview.BaseQuestionView;
import com.quasavo.mtestm.questionview.IQuestionView;
import com.quasavo.mtestm.questionview.QuestionChoiceView;
import com.quasavo.mtestm.questionview.QuestionCorrectionView;
import com.quasavo.mtestm.questionview.QuestionDescView;
import com.quasavo.mtestm.questionview.QuestionExplanationView;
import com.quasavo.mtestm.questionview.QuestionFillInBlankView;
import com.quasavo.mtestm.questionview.QuestionMainDescView;
import com.quasavo.mtestm.questionview.QuestionMasterView;
import com.quasavo.mtestm.questionview.QuestionMatchingOptionView;
import com.quasavo.mtestm.questionview.QuestionMatchingView;
import com.quasavo.mtestm.questionview.QuestionNoteView;
import com.quasavo.mtestm.questionview.QuestionSectionDescView;
import com.quasavo.mtestm.questionview.QuestionSectionTitleView;
import com.quasavo.mtestm.questionview.QuestionSeeAnswerView;
import com.quasavo.mtestm.questionview.QuestionShortAnswerView;
import com.quasavo.mtestm.questionview.QuestionTitleView;
import com.quasavo.mtestm.questionview.QuestionTrueFalseView;
import com.quasavo.mtestm.questionview.QuestionUDBPropertyView;
import com.quasavo.mtestm.viewmodel.TakeQuestionViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the IQuestionView for its child views. The only state kept here is the page number, the
 * question shown and the two lists of child views.
 */
public class TakeUDBQuestionFragment extends Fragment implements IQuestionView {
    final String TAG = getClass().getSimpleName();

    /**
     * Set in onAttach and cleared in onDetach. Read it through getMActivity, which covers the time
     * when it is null.
     */
    protected TakeUDBQuestionActivity mActivity;

    /**
     * Bundle key under which newInstance stores the page number as a string.
     */
    static final String ARG_PAGE_NO = "ARG_PAGE_NO";

    /**
     * Set only on question pages. It stays null on section pages, so getQuestion returns null
     * there.
     */
    MTOQuestion mQuestion;
    public int mIndex;
    int mPageNo;

    /**
     * Views that take answers. fillData and reloadData walk only this list.
     */
    List<BaseQuestionView> mQuestionViews;
    /**
     * Display-only views such as titles, descriptions, explanations and notes. These receive
     * willDisappear but never fillData or reloadData.
     */
    List<BaseQuestionView> mLabelViews;

    RelativeLayout mainDesc = null;

    public TakeUDBQuestionFragment() {
    }

    /**
     * Creates a fragment for one page. The number is stored as a string, so page 4 is saved as "4"
     * and parsed back to 4 in onCreateView. Use this instead of the empty constructor, because
     * onCreateView reads the argument without a null check.
     */
    public static TakeUDBQuestionFragment newInstance(int pageNo) {
        Bundle args = new Bundle();
        args.putString(ARG_PAGE_NO, String.valueOf(pageNo));

        TakeUDBQuestionFragment fragment = new TakeUDBQuestionFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Create layout for this fragment
        LinearLayout mainLayout = new LinearLayout(getContext());
        // Root column filling the whole page. Fixed header views come first and the scrolling body
        // goes below them.
        LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(mainLayoutParams);
        // The background comes from a theme attribute resolved by the host, so the host must be a
        // BaseActivity or this cast fails.
        mainLayout.setBackgroundColor(((BaseActivity) getActivity()).getAttrColor(R.attr.mt_view_bg));

        mPageNo = Integer.parseInt(getArguments().getString(ARG_PAGE_NO));

        // Both lists are created only here, so before the view exists they are null, which is why
        // willDisappear checks them.
        mQuestionViews = new ArrayList<>();
        mLabelViews = new ArrayList<>();

        // A page is either a section page or a question page
        MTOQuestionSection section = getMActivity().getSection(mPageNo);
        // A section page shows a title above a scrolling description and returns early, leaving
        // mQuestionViews empty and mQuestion null.
        if (section != null) {
            QuestionSectionTitleView mtQuestionSectionTitleView =
                    new QuestionSectionTitleView(getMActivity(), mPageNo, section, this);
            mainLayout.addView(mtQuestionSectionTitleView);
            mLabelViews.add(mtQuestionSectionTitleView);

            // The section description may be taller than the screen, so it sits inside a scroll
            // view while the title stays fixed above it.
            ScrollView scrollView = new ScrollView(getContext());
            FrameLayout.LayoutParams scrollViewLayoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            scrollView.setLayoutParams(scrollViewLayoutParams);
            scrollView.setVerticalScrollBarEnabled(false);
            mainLayout.addView(scrollView);

            LinearLayout scrollLayout = new LinearLayout(getContext());
            scrollLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams scrollLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            scrollLayout.setLayoutParams(scrollLayoutParams);
            // The inner column uses WRAP_CONTENT height so it can grow past the screen, which
            // gives the scroll view something to scroll.
            scrollView.addView(scrollLayout);

            QuestionSectionDescView mtQuestionSectionDescView =
                    new QuestionSectionDescView(getMActivity(), mPageNo, section, this);
            scrollLayout.addView(mtQuestionSectionDescView);
            mLabelViews.add(mtQuestionSectionDescView);

            return mainLayout;
        }

        // Question infos
        MTOQuestion question = getMActivity().getQuestion(mPageNo);
        mQuestion = question;

        // The shared main description is shown only when the question has at least one. It is
        // placed above the title, outside the scroll view, so it stays in view while the body
        // scrolls.
        if (question.mainDescs().length > 0) {
            QuestionMainDescView mtQuestionMainDescView =
                    new QuestionMainDescView(getMActivity(), mPageNo, question, true, this);
            mainLayout.addView(mtQuestionMainDescView);
            mLabelViews.add(mtQuestionMainDescView);
        }

        // Add title
        QuestionTitleView mtQuestionTitleView =
                new QuestionTitleView(getMActivity(), mPageNo, question, this);
        // The title is also outside the scroll view, so it stays fixed at the top of the page.
        mainLayout.addView(mtQuestionTitleView);
        mLabelViews.add(mtQuestionTitleView);

        // Scroll
        ScrollView scrollView = new ScrollView(getContext());
        FrameLayout.LayoutParams scrollViewLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(scrollViewLayoutParams);
        scrollView.setVerticalScrollBarEnabled(false);
        mainLayout.addView(scrollView);

        LinearLayout scrollLayout = new LinearLayout(getContext());
        scrollLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams scrollLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollLayout.setLayoutParams(scrollLayoutParams);
        scrollView.addView(scrollLayout);

        // Add desc
        QuestionDescView mtQuestionDescView =
                new QuestionDescView(getMActivity(), mPageNo, question, this);
        // The description is always the first item in the scrolling body, above whatever answer
        // view the type selects.
        scrollLayout.addView(mtQuestionDescView);
        mLabelViews.add(mtQuestionDescView);

        // Add choices
        if (question.type() == MTOQuestion.MTQuestionType_MultipleChoice || question.type() == MTOQuestion.MTQuestionType_SingleChoice ||
                question.type() == MTOQuestion.MTQuestionType_FixedSingleChoice || question.type() == MTOQuestion.MTQuestionType_FixedMultipleChoice ||
                question.type() == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore ||
                question.type() == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore) {
            QuestionChoiceView mtQuestionChoiceView =
                    new QuestionChoiceView(getMActivity(), mPageNo, question, this);
            scrollLayout.addView(mtQuestionChoiceView);
            mQuestionViews.add(mtQuestionChoiceView);
        }

        // Add blanks
        if (question.type() == MTOQuestion.MTQuestionType_FillInBlank || question.type() == MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank ||
                question.type() == MTOQuestion.MTQuestionType_Unordered_FillInBlank ||
                question.type() == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank) {
            QuestionFillInBlankView mtQuestionFillInBlankView =
                    new QuestionFillInBlankView(getMActivity(), mPageNo, question, this);
            scrollLayout.addView(mtQuestionFillInBlankView);
            mQuestionViews.add(mtQuestionFillInBlankView);
        }

        // True false
        if (question.type() == MTOQuestion.MTQuestionType_TrueFalse) {
            QuestionTrueFalseView mtQuestionTrueFalseView =
                    new QuestionTrueFalseView(getMActivity(), mPageNo, question, this);
            scrollLayout.addView(mtQuestionTrueFalseView);
            mQuestionViews.add(mtQuestionTrueFalseView);
        }

        // Matching
        if (question.type() == MTOQuestion.MTQuestionType_Matching) {
            QuestionMatchingView mtQuestionMatchingView =
                    new QuestionMatchingView(getMActivity(), mPageNo, question, this);
            scrollLayout.addView(mtQuestionMatchingView);
            mQuestionViews.add(mtQuestionMatchingView);

            // This option list is added to the layout but to neither list, so fillData, reloadData
            // and willDisappear never reach it.
            QuestionMatchingOptionView matchingOptionView =
                    new QuestionMatchingOptionView(getMActivity(), mPageNo, question, this);
            scrollLayout.addView(matchingOptionView);
        }

        // Short answer
        if (question.type() == MTOQuestion.MTQuestionType_ShortAnswer || question.type() == MTOQuestion.MTQuestionType_Essay) {
            // Short answer and essay questions share one view.
            QuestionShortAnswerView shortAnswerView =
                    new QuestionShortAnswerView(getMActivity(), mPageNo, question, null, this);
            scrollLayout.addView(shortAnswerView);
            mQuestionViews.add(shortAnswerView);
        }

        // Correction
        if (question.type() == MTOQuestion.MTQuestionType_Correction) {
            QuestionCorrectionView correctionView =
                    new QuestionCorrectionView(getMActivity(), mPageNo, question, this);
            scrollLayout.addView(correctionView);
            mQuestionViews.add(correctionView);
        }

        // See answer
        if (getMActivity().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing && !canSeeCorrectAnswer(mPageNo)) {
            QuestionSeeAnswerView seeAnswerView =
                    new QuestionSeeAnswerView(getMActivity(), mPageNo, question, this);
            scrollLayout.addView(seeAnswerView);
            mLabelViews.add(seeAnswerView);
        }

        // Explanation
        if (getMActivity().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing ||
                getMActivity().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_TurnedIn ||
                canSeeCorrectAnswer(mPageNo)) {
            QuestionExplanationView mtQuestionExplanationView =
                    new QuestionExplanationView(getMActivity(), mPageNo, question, null, this);
            scrollLayout.addView(mtQuestionExplanationView);
            mLabelViews.add(mtQuestionExplanationView);

            QuestionMasterView questionMasterView =
                    new QuestionMasterView(getMActivity(), mPageNo, question, this);
            scrollLayout.addView(questionMasterView);
            mLabelViews.add(questionMasterView);
        }

        // Note
        if (getMActivity().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing ||
                getMActivity().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_TurnedIn ||
                canSeeCorrectAnswer(mPageNo)) {
            QuestionNoteView questionNoteView =
                    new QuestionNoteView(getMActivity(), mPageNo, question, this);
            scrollLayout.addView(questionNoteView);
            mLabelViews.add(questionNoteView);
        }

        // UDB label views
        if (getMActivity().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing ||
                getMActivity().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_TurnedIn ||
                canSeeCorrectAnswer(mPageNo)) {
            QuestionUDBPropertyView udbPropertyView =
                    new QuestionUDBPropertyView(getMActivity(), mPageNo, question, this);
            scrollLayout.addView(udbPropertyView);
            mLabelViews.add(udbPropertyView);
        }

        // Extra padding
        LinearLayout extraLayout = new LinearLayout(getContext());
        extraLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams extraLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        extraLayout.setLayoutParams(extraLayoutParams);
        extraLayout.setPadding(0, 0, 0, Globals.dpToPx(90));
        scrollLayout.addView(extraLayout);

        return mainLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public int getPageNo() {
        return mPageNo;
    }

    public MTOQuestion getQuestion() {
        return mQuestion;
    }

    /**
     * Asks each answer view to fill itself. It does nothing on section pages, where the list is
     * empty, and must run after onCreateView, where the list is created.
     */
    public void fillData() {
        // Fill choice and blank answer...
        for (BaseQuestionView subView : mQuestionViews) {
            subView.fillData();
        }
    }

    /**
     * Same walk as fillData but calls reloadData on each answer view. It refreshes only existing
     * views and never changes which views the page holds.
     */
    public void reloadData() {
        // Fill choice and blank answer...
        for (BaseQuestionView subView : mQuestionViews) {
            subView.reloadData();
        }
    }

    /**
     * From here on, IQuestionView is implemented for the child views by forwarding each call to
     * the host through getMActivity. The fragment keeps no answers, marks or settings of its own,
     * so each result is whatever the activity returns.
     */
    @Override
    public String getAnswerMMFilePath(String filename) {
        return getMActivity().getAnswerMMFilePath(filename);
    }

    @Override
    public String getAttachedFilePath(String filename) {
        return getMActivity().getAttachedFilePath(filename);
    }

    @Override
    public String getAttachedFilePath(int qIndex, String filename) {
        return getMActivity().getAttachedFilePath(qIndex, filename);
    }

    @Override
    public int getQuestionIndex(int index) {
        return getMActivity().getQuestionIndex(index);
    }

    @Override
    public int getQuestionsCount() {
        return getMActivity().getQuestionsCount();
    }

    @Override
    public float getMainDescHeight(int pageNo, String descId) {
        return getMActivity().getMainDescHeight(pageNo, descId);
    }

    @Override
    public void setMainDescHeight(int pageNo, String descId, float height) {
        getMActivity().setMainDescHeight(pageNo, descId, height);
    }

    /**
     * Also consulted by onCreateView, up to four times, to decide which views to build.
     */
    @Override
    public boolean canSeeCorrectAnswer(int pageNo) {
        return getMActivity().canSeeCorrectAnswer(pageNo);
    }

    @Override
    public boolean canSeeResult(int pageNo) {
        return getMActivity().canSeeResult(pageNo);
    }

    /**
     * Option-level queries pass optionNum through, so a choice view can ask about one option at a
     * time.
     */
    @Override
    public boolean isChoiceAnswered(int pageNo, MTOQuestion question, int optionNum) {
        return getMActivity().isChoiceAnswered(pageNo, question, optionNum);
    }

    @Override
    public String stringOfOptionNo(int optionNum) {
        return getMActivity().stringOfOptionNo(optionNum);
    }

    @Override
    public String getAnswerId() {
        return getMActivity().getAnswerId();
    }

    @Override
    public int answerModeType() {
        return getMActivity().answerModeType();
    }

    @Override
    public boolean isAnswered(int pageNo, MTOQuestion question) {
        return getMActivity().isAnswered(pageNo, question);
    }

    @Override
    public boolean isCorrect(int pageNo, MTOQuestion question) {
        return getMActivity().isCorrect(pageNo, question);
    }

    @Override
    public boolean isCorrect(int pageNo, MTOQuestion question, int optionNum) {
        return getMActivity().isCorrect(pageNo, question, optionNum);
    }

    @Override
    public String answerResult(int pageNo, MTOQuestion question) {
        return getMActivity().answerResult(pageNo, question);
    }

    @Override
    public String answerResult(int pageNo, MTOQuestion question, int optionNum) {
        return getMActivity().answerResult(pageNo, question, optionNum);
    }

    @Override
    public int[] getChoiceAnswers(int index, MTOQuestion question) {
        return getMActivity().getChoiceAnswers(index, question);
    }

    @Override
    public void markChoiceAnswers(int index, MTOQuestion question, int[] answers) {
        getMActivity().markChoiceAnswers(index, question, answers);
    }

    @Override
    public String[] getFillInBlankAnswers(int index, MTOQuestion question) {
        return getMActivity().getFillInBlankAnswers(index, question);
    }

    @Override
    public String[] getTrueFalseAnswers(int index, MTOQuestion question) {
        return getMActivity().getTrueFalseAnswers(index, question);
    }

    @Override
    public void markFillInBlankAnswers(int index, MTOQuestion question, String[] answers) {
        getMActivity().markFillInBlankAnswers(index, question, answers);
    }

    @Override
    public void markTrueFalseAnswers(int index, MTOQuestion question, String[] answers) {
        getMActivity().markTrueFalseAnswers(index, question, answers);
    }

    @Override
    public int[] getMatchingAnswers(int index, MTOQuestion question) {
        return getMActivity().getMatchingAnswers(index, question);
    }

    @Override
    public void markMatchingAnswers(int index, MTOQuestion question, int[] answers) {
        getMActivity().markMatchingAnswers(index, question, answers);
    }

    @Override
    public void markShortAnswer(int index, MTOQuestion question, String answer, boolean correct) {
        getMActivity().markShortAnswer(index, question, answer, correct);
    }

    /**
     * Not forwarded, so a score set by a child view has no effect on this page.
     */
    @Override
    public void questionViewSetScore(MTOQuestion question, boolean correct) {
    }

    @Override
    public String scoreMessage(int index, MTOQuestion question) {
        return getMActivity().scoreMessage(index, question);
    }

    @Override
    public void onAnswerEvent(int index, MTOQuestion question) {
        getMActivity().onAnswerEvent(index, question);
    }

    @Override
    public void seeAnswer(int index, MTOQuestion question) {
        getMActivity().seeAnswer(index, question);
    }

    @Override
    public double getFontSizeRatio() {
        return getMActivity().getFontSizeRatio();
    }

    @Override
    public boolean getCanAnswer(int pageNo) {
        return getMActivity().getCanAnswer(pageNo);
    }

    @Override
    public void canAnswer(int pageNo) {
        getMActivity().canAnswer(pageNo);
    }

    @Override
    public void nextQuestion() {
        getMActivity().nextQuestion();
    }

    @Override
    public boolean isWrongPractice() {
        return getMActivity().isWrongPractice();
    }

    @Override
    public boolean isWrongQuestion(MTOQuestion question) {
        return getMActivity().isWrongQuestion(question);
    }

    @Override
    public void removeFromWrongs(MTOQuestion question) {
        getMActivity().removeFromWrongs(question);
    }

    @Override
    public void addToWrongs(MTOQuestion question) {
        getMActivity().addToWrongs(question);
    }

    /**
     * Both media-saving callbacks are empty here, so nothing is stored when a child view calls
     * them.
     */
    @Override
    public void saveExamAnswerImageFile(String imageName, int qIndex, MTOString answerNo) {
    }

    @Override
    public void saveExamAnswerAudioFile(String audioName, int qIndex, MTOString duration) {
    }

    @Override
    public String questionExamTitle() {
        return getMActivity().questionExamTitle();
    }

    /**
     * Returns true for every index without asking the activity.
     */
    @Override
    public boolean questionIsUDBQuestion(int qIndex) {
        return true;
    }

    @Override
    public void questionAddToUDB(int qIndex) {
        getMActivity().questionAddToUDB(qIndex);
    }

    @Override
    public boolean getQuestionMastered(int qIndex) {
        return getMActivity().getQuestionMastered(qIndex);
    }

    @Override
    public void updateQuestionMastered(int qIndex, boolean mastered,
                                       BaseQuestionView.OnUpdateQuestionMasteredListener onUpdateQuestionMasteredListener) {
        getMActivity().updateQuestionMastered(qIndex, mastered, onUpdateQuestionMasteredListener);
    }

    @Override
    public UDBQuestionProperty getQuestionUDBProperties(int qIndex) {
        return getMActivity().getQuestionUDBProperties(qIndex);
    }

    @Override
    public void getQuestionUDBOriginExam(String originExamId, BaseQuestionView.OnGetQuestionUDBOriginExamListener listener) {
        getMActivity().getQuestionUDBOriginExam(originExamId, listener);
    }

    @Override
    public void getQuestionNoted(int qIndex, MTOInteger noteCount, MTOString noteStr) {
        getMActivity().getQuestionNoted(qIndex, noteCount, noteStr);
    }

    @Override
    public void questionViewOnClickExam(String examId) {
        getMActivity().questionViewOnClickExam(examId);
    }

    @Override
    public void questionViewOnClickUser(String userId) {
        getMActivity().questionViewOnClickUser(userId);
    }

    /**
     * Keeps the host cast to its concrete type. A host of any other type throws ClassCastException
     * here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = (TakeUDBQuestionActivity)activity;
    }

    /**
     * Tells every child view in both lists that the page is leaving. The null checks cover a
     * fragment detached before onCreateView ran.
     */
    public void willDisappear() {
        if (mQuestionViews != null) {
            for (BaseQuestionView questionView : mQuestionViews) {
                questionView.willDisappear();
            }
        }
        if (mLabelViews != null) {
            for (BaseQuestionView questionView : mLabelViews) {
                questionView.willDisappear();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Runs before mActivity is cleared, so a child that calls back during willDisappear still
        // reaches the activity through the stored reference.
        willDisappear();

        Log.d("TAG", "TakeMEQuestionFragment onDetach");

        // After this, getMActivity falls back to getActivity().
        mActivity = null;
    }

    /**
     * Uses the reference saved in onAttach, or else the fragment's current host cast to the
     * concrete type. It returns null when the fragment has neither.
     */
    protected TakeUDBQuestionActivity getMActivity() {
        return mActivity == null ? ((TakeUDBQuestionActivity) getActivity()) : mActivity;
    }
}
