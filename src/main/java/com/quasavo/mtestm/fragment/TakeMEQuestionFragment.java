/*
 * Builds one page of a question-taking pager as a view tree made in code, either a section page
 * (section title plus a scrolling section description) or a question page whose child views depend
 * on the question type and on the host's answer mode. The page number travels from newInstance
 * through the arguments Bundle and is read back in onCreateView, then handed to every child view.
 * The fragment implements IQuestionView by passing most callbacks straight to the host
 * TakeMEQuestionActivity, so child views read and record answers through it. Answer views go in
 * mQuestionViews and are the only ones fillData and reloadData reach, while display views go in
 * mLabelViews; onDetach tells both lists willDisappear.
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
import com.quasavo.mtestm.activity.TakeMEQuestionActivity;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionSection;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.model.UDBQuestionProperty;
import com.quasavo.mtestm.questionview.BaseQuestionView;
import com.quasavo.mtestm.questionview.IQuestionView;
import com.quasavo.mtestm.questionview.QuestionAddToUDBView;
import com.quasavo.mtestm.questionview.QuestionChoiceView;
import com.quasavo.mtestm.questionview.QuestionCorrectionView;
import com.quasavo.mtestm.questionview.QuestionDescView;
import com.quasavo.mtestm.questionview.QuestionExamTitleView;
import com.quasavo.mtestm.questionview.QuestionExplanationView;
import com.quasavo.mtestm.questionview.QuestionFillInBlankView;
import com.quasavo.mtestm.questionview.QuestionMainDescView;
import com.quasavo.mtestm.questionview.QuestionMatchingOptionView;
import com.quasavo.mtestm.questionview.QuestionMatchingView;
import com.quasavo.mtestm.questionview.QuestionNoteView;
import com.quasavo.mtestm.questionview.QuestionSectionDescView;
import com.quasavo.mtestm.questionview.QuestionSectionTitleView;
import com.quasavo.mtestm.questionview.QuestionSeeAnswerView;
import com.quasavo.mtestm.questionview.QuestionShortAnswerView;
import com.quasavo.mtestm.questionview.QuestionTitleView;
import com.quasavo.mtestm.questionview.QuestionTrueFalseView;
import com.quasavo.mtestm.viewmodel.TakeQuestionViewModel;

import java.util.ArrayList;
import java.util.List;

public class TakeMEQuestionFragment extends Fragment implements IQuestionView {

    final String TAG = this.getClass().getSimpleName();

    /**
     * Bundle key for the page number, which is stored as a String and parsed back with
     * Integer.parseInt rather than stored as an int.
     */
    static final String ARG_PAGE_NO = "ARG_PAGE_NO";
    public int mIndex;
    /**
     * Set in onCreateView from the arguments and passed to every child view and host query; it
     * stays 0 until a view has been created.
     */
    int mPageNo;
    /**
     * Set in onAttach and cleared in onDetach; getMActivity falls back to getActivity() when it is
     * null.
     */
    protected TakeMEQuestionActivity mActivity;
    /**
     * Assigned only on question pages, so on a section page it stays null and getQuestion returns
     * null.
     */
    MTOQuestion mQuestion;
    /**
     * Views that hold the user's answer; fillData and reloadData iterate only this list.
     */
    List<BaseQuestionView> mQuestionViews;
    /**
     * Display-only views (titles, descriptions, explanation, note and so on) that receive
     * willDisappear but never fillData or reloadData.
     */
    List<BaseQuestionView> mLabelViews;

    /**
     * The framework can re-create a fragment through a public no-argument constructor, so the page
     * number has to come from the Bundle and not from a constructor parameter.
     */
    public TakeMEQuestionFragment() {
    }

    /**
     * Example: newInstance(3) stores "3" under ARG_PAGE_NO, and onCreateView later parses it back
     * to 3.
     */
    public static TakeMEQuestionFragment newInstance(int pageNo) {
        Bundle args = new Bundle();
        args.putString(ARG_PAGE_NO, String.valueOf(pageNo));
        TakeMEQuestionFragment fragment = new TakeMEQuestionFragment();
        fragment.setArguments(args);
        return fragment;
    }
    RelativeLayout mainDesc = null;

    /**
     * Called each time the fragment's view is created, so the two view lists and mPageNo are
     * rebuilt on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout rootLayout = new LinearLayout(getContext());
        final ViewGroup.LayoutParams fillParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(fillParams);
        // Casting the host to BaseActivity means the host must extend it; the page background
        // comes from the theme attribute it resolves.
        rootLayout.setBackgroundColor(((BaseActivity) getActivity()).getAttrColor(R.attr.mt_view_bg));

        // getArguments() is only non-null when the fragment came through newInstance (or had its
        // arguments set); a bare constructor call would fail here.
        mPageNo = Integer.parseInt(getArguments().getString(ARG_PAGE_NO));

        // Fresh lists on each view creation keep views from an earlier view tree out of fillData,
        // reloadData and willDisappear.
        mQuestionViews = new ArrayList<>();
        mLabelViews = new ArrayList<>();
        // A non-null section for this page number makes the page a section header; otherwise the
        // page is treated as a question.
        MTOQuestionSection mSection = getMActivity().getSection(mPageNo);
        if (mSection != null) {

            // The section title goes into rootLayout, not the scroll content, so it stays fixed at
            // the top while the description below it scrolls.
            QuestionSectionTitleView sec = new QuestionSectionTitleView(getMActivity(), mPageNo, mSection, this);
            rootLayout.addView(sec);
            mLabelViews.add(sec);

            ScrollView scrollView = new ScrollView(getContext());
            final ViewGroup.LayoutParams fillParams1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            scrollView.setLayoutParams(fillParams1);
            scrollView.setVerticalScrollBarEnabled(false);        //不顯示底部垂直滾動條
            rootLayout.addView(scrollView);

            // Height WRAP_CONTENT lets the content grow past the screen so the enclosing
            // ScrollView has something to scroll.
            LinearLayout contentLayout = new LinearLayout(getContext());
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            final ViewGroup.LayoutParams fillHWParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            contentLayout.setLayoutParams(fillHWParams);
            scrollView.addView(contentLayout);

            QuestionSectionDescView desc = new QuestionSectionDescView(getMActivity(), mPageNo, mSection, this);
            contentLayout.addView(desc);
            mLabelViews.add(desc);

        } else {
            // The local variable shadows the field and is copied into it, so getQuestion works
            // later; the code below assumes the host returns a non-null question for a non-section
            // page.
            MTOQuestion mQuestion = getMActivity().getQuestion(mPageNo);
            this.mQuestion = mQuestion;

            //獨立出來，置頂
            if (mQuestion.mainDescs().length > 0) {
            // Added only when the question has at least one main description, and placed above the
            // title outside the scroll view so it stays pinned.
            QuestionMainDescView mainDescView = new QuestionMainDescView(getMActivity(), mPageNo, mQuestion, true,this);
            rootLayout.addView(mainDescView);
            mLabelViews.add(mainDescView);
            }

            // Like the main description, the title lies outside the scroll view and does not
            // scroll away.
            QuestionTitleView dt = new QuestionTitleView(getMActivity(), mPageNo, mQuestion, this);
            rootLayout.addView(dt);
            mLabelViews.add(dt);

            ScrollView scrollView = new ScrollView(getContext());
            final ViewGroup.LayoutParams fillParams1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            scrollView.setLayoutParams(fillParams1);
            scrollView.setVerticalScrollBarEnabled(false);        //不顯示底部垂直滾動條
            rootLayout.addView(scrollView);
            LinearLayout contentLayout = new LinearLayout(getContext());
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            final ViewGroup.LayoutParams fillHWParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            contentLayout.setLayoutParams(fillHWParams);
            scrollView.addView(contentLayout);

            // The question description is always the first item in the scroll content, before any
            // answer view.
            QuestionDescView desc = new QuestionDescView(getMActivity(), mPageNo, mQuestion, this);
            contentLayout.addView(desc);
            mLabelViews.add(desc);

            // The six choice variants all use QuestionChoiceView; each type block below checks
            // type() against its own constants, so which answer view appears depends only on the
            // question type.
            if (mQuestion.type() == MTOQuestion.MTQuestionType_MultipleChoice || mQuestion.type() == MTOQuestion.MTQuestionType_SingleChoice
                    || mQuestion.type() == MTOQuestion.MTQuestionType_FixedSingleChoice || mQuestion.type() == MTOQuestion.MTQuestionType_FixedMultipleChoice
                    || mQuestion.type() == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore
                    || mQuestion.type() == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore) {
                // Going into mQuestionViews is what lets fillData and reloadData reach this view.
                QuestionChoiceView qv = new QuestionChoiceView(getMActivity(), mPageNo, mQuestion, this);
                contentLayout.addView(qv);
                mQuestionViews.add(qv);
            }
            // The four fill-in-blank variants share one view.
            if (mQuestion.type() == MTOQuestion.MTQuestionType_FillInBlank || mQuestion.type() == MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank
                    || mQuestion.type() == MTOQuestion.MTQuestionType_Unordered_FillInBlank
                    || mQuestion.type() == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank) {
                QuestionFillInBlankView qv = new QuestionFillInBlankView(getMActivity(), mPageNo, mQuestion, this);
                contentLayout.addView(qv);
                mQuestionViews.add(qv);
            }
            if (mQuestion.type() == MTOQuestion.MTQuestionType_TrueFalse) {
                QuestionTrueFalseView qv = new QuestionTrueFalseView(getMActivity(), mPageNo, mQuestion, this);
                contentLayout.addView(qv);
                mQuestionViews.add(qv);
            }
            if (mQuestion.type() == MTOQuestion.MTQuestionType_Matching) {
                QuestionMatchingView qv = new QuestionMatchingView(getMActivity(), mPageNo, mQuestion, this);
                contentLayout.addView(qv);
                mQuestionViews.add(qv);
                // The option list is added to the layout but to neither list, so it gets no
                // fillData, reloadData or willDisappear calls from this fragment.
                QuestionMatchingOptionView qmov = new QuestionMatchingOptionView(getMActivity(), mPageNo, mQuestion, this);
                contentLayout.addView(qmov);
            }
            // Short answer and essay share QuestionShortAnswerView, built with null as its fourth
            // argument.
            if (mQuestion.type() == MTOQuestion.MTQuestionType_ShortAnswer || mQuestion.type() == MTOQuestion.MTQuestionType_Essay) {
                QuestionShortAnswerView qsa = new QuestionShortAnswerView(getMActivity(), mPageNo, mQuestion,null, this);
                contentLayout.addView(qsa);
                mQuestionViews.add(qsa);
            }

            if (mQuestion.type() == MTOQuestion.MTQuestionType_Correction) {
                QuestionCorrectionView qv = new QuestionCorrectionView(getMActivity(), mPageNo, mQuestion, this);
                contentLayout.addView(qv);
                mQuestionViews.add(qv);
            }

            // The see-answer view appears only in practice modes while the correct answer is still
            // hidden for this page.
            if ((answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Practicing
                    || answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing)
                    && canSeeCorrectAnswer(mPageNo) == false) {
                QuestionSeeAnswerView csv = new QuestionSeeAnswerView(getMActivity(), mPageNo, mQuestion, this);
                contentLayout.addView(csv);
                mLabelViews.add(csv);
            }
            // The explanation shows in viewing or turned-in modes, or whenever the correct answer
            // can be seen. In a practice mode this is the opposite of the check above, so a
            // practice page shows either the see-answer view or the explanation, never both.
            if (answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing
                    || answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_TurnedIn
                    || answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_TurnedIn || canSeeCorrectAnswer(mPageNo) == true) {
                QuestionExplanationView ex = new QuestionExplanationView(getMActivity(), mPageNo, mQuestion, null, this);
                contentLayout.addView(ex);
                mLabelViews.add(ex);

                // In an MCN build the add-to-UDB view is hidden whenever a current company id is
                // set, e.g. "abc" gives false, while null or "" gives true; in other builds it is
                // always shown with the explanation.
                boolean canCheckQuestionToUDBIsEnable = false;
                if (Globals.isMTestMCN()) {
                    String companyId = Globals.account().getCurrentCompanyId();
                    canCheckQuestionToUDBIsEnable = !(companyId != null && companyId.length() > 0);//商隔離，題目不上傳
                } else {
                    canCheckQuestionToUDBIsEnable = true;
                }
                if (canCheckQuestionToUDBIsEnable) {
                    QuestionAddToUDBView qatu = new QuestionAddToUDBView(getMActivity(), mPageNo, mQuestion, this);
                    contentLayout.addView(qatu);
                    mLabelViews.add(qatu);
                }
            }
            // Same condition as the explanation block, checked separately, so the order is
            // explanation, add-to-UDB view, then note.
            if (answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing
                    || answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_TurnedIn
                    || answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_TurnedIn || canSeeCorrectAnswer(mPageNo) == true) {
                QuestionNoteView an = new QuestionNoteView(getMActivity(), mPageNo, mQuestion, this);
                contentLayout.addView(an);
                mLabelViews.add(an);
            }

            // The exam title is added in every mode and is the last content item before the
            // spacer.
            QuestionExamTitleView et = new QuestionExamTitleView(getMActivity(), mPageNo, mQuestion, this);
            contentLayout.addView(et);
            mLabelViews.add(et);

            //for scrollview add bottom padding
            LinearLayout emptyLayout = new LinearLayout(getContext());
            // The spacer is the last child, so its padding, converted from 90 dp to pixels for the
            // screen density, adds empty scroll room under the exam title.
            emptyLayout.setOrientation(LinearLayout.VERTICAL);
            final ViewGroup.LayoutParams fillHWParams0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            emptyLayout.setLayoutParams(fillHWParams0);
            emptyLayout.setPadding(0,0,0,Globals.dpToPx(90));
            contentLayout.addView(emptyLayout);
        }

        // Returned on both paths; a section page holds only the title and the scrolling
        // description.
        return rootLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
    }



    public int getPageNo() {
        return mPageNo;
    }

    /**
     * Null on section pages, since only the question path assigns mQuestion.
     */
    public MTOQuestion getQuestion() {
        return mQuestion;
    }

    /**
     * Refreshes only answer views; on a section page the list is empty and this does nothing.
     */
    public void fillData() {
        for (BaseQuestionView qv : mQuestionViews) {
            qv.fillData();
        }
    }

    /**
     * Like fillData, this reaches only mQuestionViews; display views are not reloaded.
     */
    public void reloadData() {
        for (BaseQuestionView qv : mQuestionViews) {
            qv.reloadData();
        }
    }

    /**
     * This page does not store answer media, so the image and audio save callbacks are left empty.
     */
    @Override
    public void saveExamAnswerImageFile(String path, int mediaID, MTOString filePath) {
        //nothing to do
    }

    @Override
    public void saveExamAnswerAudioFile(String path, int mediaID, MTOString filePath) {
        //nothing to do
    }

    /**
     * From here on most IQuestionView methods pass straight to getMActivity(); since getActivity()
     * can return null once detached, they should only be called while the fragment is attached.
     */
    @Override
    public String getAnswerMMFilePath(String url) {
        return getMActivity().getAnswerMMFilePath(url);
    }

    @Override
    public String getAttachedFilePath(String name) {
        return getMActivity().getAttachedFilePath(name);
    }

    @Override
    public String getAttachedFilePath(int pageNo, String name) {
        return getMActivity().getAttachedFilePath(pageNo, name);
    }

    @Override
    public int getQuestionIndex(int pageNo) {
        return getMActivity().getQuestionIndex(pageNo);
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
     * onCreateView also calls this to choose between the see-answer view and the explanation and
     * note views.
     */
    @Override
    public boolean canSeeCorrectAnswer(int pageNo) {
        return getMActivity().canSeeCorrectAnswer(pageNo);
    }

    @Override
    public boolean canSeeResult(int pageNo) {
        return getMActivity().canSeeResult(pageNo);
    }

    @Override
    public boolean isChoiceAnswered(int pageNo, MTOQuestion qz, int opition) {
        return getMActivity().isChoiceAnswered(pageNo, qz, opition);
    }

    @Override
    public String stringOfOptionNo(int no) {
        return getMActivity().stringOfOptionNo(no);
    }

    /**
     * Score updates from child views are ignored on this page.
     */
    @Override
    public void questionViewSetScore(MTOQuestion q, boolean correctAnswer) {
    }

    @Override
    public String getAnswerId(){
        return getMActivity().getAnswerId();
    }
    /**
     * Each call asks the host again; onCreateView calls it several times while choosing which
     * views to add.
     */
    @Override
    public int answerModeType() {
        return getMActivity().answerModeType();
    }

    @Override
    public boolean isAnswered(int pageNo, MTOQuestion qz) {
        return getMActivity().isAnswered(pageNo, qz);
    }

    @Override
    public boolean isCorrect(int pageNo, MTOQuestion qz) {
        return getMActivity().isCorrect(pageNo, qz);
    }

    @Override
    public boolean isCorrect(int pageNo, MTOQuestion qz, int opt) {
        return getMActivity().isCorrect(pageNo, qz, opt);
    }

    @Override
    public String answerResult(int pageNo, MTOQuestion qz) {
        return getMActivity().answerResult(pageNo, qz);
    }

    @Override
    public String answerResult(int pageNo, MTOQuestion qz, int opt) {
        return getMActivity().answerResult(pageNo, qz, opt);
    }

    @Override
    public int[] getChoiceAnswers(int pageNo, MTOQuestion qz) {
        return getMActivity().getChoiceAnswers(pageNo, qz);
    }

    @Override
    public void markChoiceAnswers(int pageNo, MTOQuestion qz, int[] opts) {
        getMActivity().markChoiceAnswers(pageNo, qz, opts);
    }

    @Override
    public String[] getFillInBlankAnswers(int pageNo, MTOQuestion qz) {
        return getMActivity().getFillInBlankAnswers(pageNo, qz);
    }

    @Override
    public String[] getTrueFalseAnswers(int pageNo, MTOQuestion qz) {
        return getMActivity().getTrueFalseAnswers(pageNo, qz);
    }

    @Override
    public void markFillInBlankAnswers(int pageNo, MTOQuestion qz, String[] answers) {
        getMActivity().markFillInBlankAnswers(pageNo, qz, answers);
    }

    @Override
    public void markTrueFalseAnswers(int pageNo, MTOQuestion qz, String[] answers) {
        getMActivity().markTrueFalseAnswers(pageNo, qz, answers);
    }

    @Override
    public int[] getMatchingAnswers(int pageNo, MTOQuestion qz) {
        return getMActivity().getMatchingAnswers(pageNo, qz);
    }

    @Override
    public void markMatchingAnswers(int pageNo, MTOQuestion qz, int[] opts) {
        getMActivity().markMatchingAnswers(pageNo, qz, opts);
    }

    @Override
    public void markShortAnswer(int pageNo, MTOQuestion qz, String answertext, boolean isPractice) {
        getMActivity().markShortAnswer(pageNo, qz, answertext,isPractice);
    }

    @Override
    public String scoreMessage(int pageNo, MTOQuestion qz) {
        return getMActivity().scoreMessage(pageNo, qz);
    }

    @Override
    public void onAnswerEvent(int pageNo, MTOQuestion qz) {
        getMActivity().onAnswerEvent(pageNo, qz);
    }

    /**
     * Taps on the exam title and on a user are ignored on this page.
     */
    @Override
    public void questionViewOnClickExam(String examTitle) {
        //do nothing
    }

    @Override
    public void questionViewOnClickUser(String userNo) {
        //do nothing
    }

    /**
     * Revealing the answer is left to the host; this page's views were chosen when the view was
     * created, from canSeeCorrectAnswer at that time.
     */
    @Override
    public void seeAnswer(int pageNo, MTOQuestion qz) {
        getMActivity().seeAnswer(pageNo, qz);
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
    public boolean isWrongQuestion(MTOQuestion qz) {
        return getMActivity().isWrongQuestion(qz);
    }

    @Override
    public void removeFromWrongs(MTOQuestion qz) {
        getMActivity().removeFromWrongs(qz);
    }

    @Override
    public void addToWrongs(MTOQuestion qz) {
        getMActivity().addToWrongs(qz);
    }

    @Override
    public String questionExamTitle() {
        return getMActivity().questionExamTitle();
    }

    @Override
    public void questionAddToUDB(int pageNo) {
        getMActivity().questionAddToUDB(pageNo);
    }

    @Override
    public boolean getQuestionMastered(int pageNo) {
        return getMActivity().getQuestionMastered(pageNo);
    }

    @Override
    public void updateQuestionMastered(int pageNo, boolean mastered, BaseQuestionView.OnUpdateQuestionMasteredListener listener) {
        getMActivity().updateQuestionMastered(pageNo, mastered, listener);
    }

    @Override
    public UDBQuestionProperty getQuestionUDBProperties(int pageNo) {
        return getMActivity().getQuestionUDBProperties(pageNo);
    }

    @Override
    public void getQuestionUDBOriginExam(String udbQId, BaseQuestionView.OnGetQuestionUDBOriginExamListener listener) {
        getMActivity().getQuestionUDBOriginExam(udbQId, listener);
    }

    @Override
    public void getQuestionNoted(int pageNo, MTOInteger by, MTOString note) {
        getMActivity().getQuestionNoted(pageNo, by, note);
    }

    @Override
    public boolean questionIsUDBQuestion(int pageNo) {
        return getMActivity().questionIsUDBQuestion(pageNo);
    }

    /**
     * The cast requires the host to be a TakeMEQuestionActivity; any other host throws
     * ClassCastException on attach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = (TakeMEQuestionActivity) activity;
    }

    /**
     * The null checks cover the case where the fragment is told to disappear before onCreateView
     * has built the lists; answer views are notified before display views.
     */
    public void willDisappear() {

        if (mQuestionViews != null) {
            for (BaseQuestionView qv : mQuestionViews) {
                qv.willDisappear();
            }
        }

        if (mLabelViews != null) {
            for (BaseQuestionView qv : mLabelViews) {
                qv.willDisappear();
            }
        }
    }

    /**
     * willDisappear runs before mActivity is cleared, so child views can still reach
     * getMActivity() while they close.
     */
    @Override
    public void onDetach() {

        super.onDetach();

        willDisappear();

        Log.d("TAG","TakeMEQuestionFragment onDetach");

        // After this getMActivity() falls back to getActivity(), which may be null at this point.
        mActivity = null;
    }

    /**
     * Prefers the reference saved in onAttach and uses getActivity() only when onDetach has
     * cleared it or onAttach has not yet run.
     */
    protected TakeMEQuestionActivity getMActivity() {
        return mActivity != null ? mActivity : (TakeMEQuestionActivity) getActivity();
    }
}
