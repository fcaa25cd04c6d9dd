/*
 * Builds one page of a question-taking pager. On view creation it reads its page number from the
 * arguments, gets that page's question from the hosting activity, and builds a fixed header above
 * a scroll area whose answer widget depends on the question type. Answer-input views go into
 * mQuestionViews and descriptive views into mLabelViews. fillData and reloadData reach only the
 * first list, while willDisappear reaches both. Most IQuestionView callbacks forward to the
 * activity through getMActivity, so the question views talk to the activity through this fragment;
 * a few are empty.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.TakePQQuestionActivity;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOQuestion;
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
import com.quasavo.mtestm.questionview.QuestionMatchingOptionView;
import com.quasavo.mtestm.questionview.QuestionMatchingView;
import com.quasavo.mtestm.questionview.QuestionNoteView;
import com.quasavo.mtestm.questionview.QuestionPQPropertyView;
import com.quasavo.mtestm.questionview.QuestionShortAnswerView;
import com.quasavo.mtestm.questionview.QuestionTitleView;
import com.quasavo.mtestm.questionview.QuestionTrueFalseView;
import com.quasavo.mtestm.viewmodel.TakeQuestionViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements IQuestionView because every question view below is constructed with this as its
 * callback target, and those callbacks are answered by delegating to the activity.
 */
public class TakePQQuestionFragment extends Fragment implements IQuestionView {
    final String TAG = this.getClass().getSimpleName();
    /**
     * Bundle key for the page number; the value is stored as a String and parsed back to an int in
     * onCreateView.
     */
    static final String ARG_PAGE_NO = "ARG_PAGE_NO";
    public int mIndex;
    int mPageNo;
    MTOQuestion mQuestion;
    /**
     * Views that hold the user's answer; only these receive fillData and reloadData.
     */
    List<BaseQuestionView> mQuestionViews;
    /**
     * Display-only views such as title, description, explanation and notes; they receive
     * willDisappear but not fillData or reloadData.
     */
    List<BaseQuestionView> mLabelViews;
    /**
     * Set in onAttach and cleared in onDetach; getMActivity falls back to getActivity when it is
     * null.
     */
    protected TakePQQuestionActivity mActivity;

    RelativeLayout mainDesc = null;
    /**
     * The page goes in as text and comes back as a number, e.g. page 3 is stored as "3" and
     * Integer.parseInt turns it back into 3.
     */
    public static TakePQQuestionFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putString(ARG_PAGE_NO, String.valueOf(page));
        TakePQQuestionFragment fragment = new TakePQQuestionFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 创建主布局 LinearLayout
        LinearLayout mainLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(mainLayoutParams);
        mainLayout.setBackgroundColor(((BaseActivity)getActivity()).getAttrColor(R.attr.mt_view_bg));
        // Requires arguments from newInstance; a fragment created any other way has no ARG_PAGE_NO
        // and fails here.
        mPageNo = Integer.parseInt(getArguments().getString(ARG_PAGE_NO));
        mQuestionViews = new ArrayList<>();
        mLabelViews = new ArrayList<>();
        // The question must be non-null, since mainDescs and type are read from it immediately
        // below.
        mQuestion = getMActivity().getQuestion(mPageNo);

        // The main description is added only when the question has at least one, and it sits
        // outside the scroll view so it stays fixed at the top.
        if (mQuestion.mainDescs().length>0) {
            QuestionMainDescView<TakePQQuestionFragment> mainDescView = new QuestionMainDescView<>(this.getMActivity(), this.mPageNo, mQuestion, true, this);
            mainLayout.addView(mainDescView);
            mLabelViews.add(mainDescView);
        }

        // The title is always added, also outside the scroll view, below any main description.
        QuestionTitleView title = new QuestionTitleView<>(this.getMActivity(), mPageNo, mQuestion, this);
        mainLayout.addView(title);
        mLabelViews.add(title);

        // With MATCH_PARENT height the scroll view takes the space left under the header views.
        ScrollView scv = new ScrollView(this.getContext());
        FrameLayout.LayoutParams scvParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        scv.setLayoutParams(scvParams);
        scv.setVerticalScrollBarEnabled(false);
        mainLayout.addView(scv);

        // WRAP_CONTENT height lets the content grow past the screen so the ScrollView has
        // something to scroll.
        LinearLayout contentLayout = new LinearLayout(this.getContext());
        LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(contentLayoutParams);
        scv.addView(contentLayout);
        // The description is always the first item inside the scrolling area.
        QuestionDescView<TakePQQuestionFragment> desc = new QuestionDescView<>(this.getMActivity(), mPageNo, mQuestion, this);
        contentLayout.addView(desc);
        mLabelViews.add(desc);
        // All six choice variants share one choice view. Each type test below is a separate if,
        // and a type that matches none of them gets no answer view, leaving mQuestionViews empty.
        if (mQuestion.type() == MTOQuestion.MTQuestionType_MultipleChoice || mQuestion.type() == MTOQuestion.MTQuestionType_SingleChoice
                || mQuestion.type() == MTOQuestion.MTQuestionType_FixedSingleChoice || mQuestion.type() == MTOQuestion.MTQuestionType_FixedMultipleChoice
                || mQuestion.type() == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore
                || mQuestion.type() == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore) {
            QuestionChoiceView choice = new QuestionChoiceView<>(this.getMActivity(), mPageNo, mQuestion, this);
            contentLayout.addView(choice);
            mQuestionViews.add(choice);
        }
        // All four fill-in-blank variants share one view.
        if (mQuestion.type() == MTOQuestion.MTQuestionType_FillInBlank || mQuestion.type() == MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank
                || mQuestion.type() == MTOQuestion.MTQuestionType_Unordered_FillInBlank
                || mQuestion.type() == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank) {
            QuestionFillInBlankView fill = new QuestionFillInBlankView<>(this.getMActivity(), mPageNo, mQuestion, this);
            contentLayout.addView(fill);
            mQuestionViews.add(fill);
        }

        if (mQuestion.type() == MTOQuestion.MTQuestionType_TrueFalse) {
            QuestionTrueFalseView tf = new QuestionTrueFalseView<>(this.getMActivity(), mPageNo, mQuestion, this);
            contentLayout.addView(tf);
            mQuestionViews.add(tf);
        }


        // Matching adds two views, but only the matching view is registered. The option view is in
        // neither list, so it gets no fillData, reloadData or willDisappear calls.
        if (mQuestion.type() == MTOQuestion.MTQuestionType_Matching) {
            QuestionMatchingView matching = new QuestionMatchingView<>(this.getMActivity(), mPageNo, mQuestion, this);
            contentLayout.addView(matching);
            mQuestionViews.add(matching);
            QuestionMatchingOptionView option = new QuestionMatchingOptionView(this.getMActivity(), mPageNo, mQuestion, this);
            contentLayout.addView(option);
        }

        // Short answer and essay share one view.
        if (mQuestion.type() == MTOQuestion.MTQuestionType_ShortAnswer || mQuestion.type() == MTOQuestion.MTQuestionType_Essay) {
            QuestionShortAnswerView shortAnswer = new QuestionShortAnswerView<>(this.getMActivity(), mPageNo, mQuestion, null, this);
            contentLayout.addView(shortAnswer);
            mQuestionViews.add(shortAnswer);
        }
        if (mQuestion.type() == MTOQuestion.MTQuestionType_Correction) {
            QuestionCorrectionView correction = new QuestionCorrectionView<>(this.getMActivity(), mPageNo, mQuestion, this);
            contentLayout.addView(correction);
            mQuestionViews.add(correction);
        }
        // The explanation appears in viewing mode or when the activity allows this page's correct
        // answer to be seen. The check runs only here, so reloadData never adds or removes it.
        if (this.answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing || this.canSeeCorrectAnswer(mPageNo)) {
            QuestionExplanationView expl = new QuestionExplanationView<>(this.getMActivity(), mPageNo, mQuestion, null, this);
            contentLayout.addView(expl);
            mLabelViews.add(expl);

            // for add to my udb
            boolean show_add_udb = true;
            // In an isMTestMCN build, a non-empty current company id hides the add-to-UDB view; a
            // null or empty id keeps it shown.
            if (Globals.isMTestMCN()) {
                String companyId = Globals.account().getCurrentCompanyId();
                if (companyId != null && companyId.length() > 0) {
                    show_add_udb = false;
                }
            }
            if (show_add_udb) {
                QuestionAddToUDBView a2u = new QuestionAddToUDBView<>(this.getMActivity(), mPageNo, mQuestion, this);
                contentLayout.addView(a2u);
                mLabelViews.add(a2u);
            }
        }
        // Repeats the explanation condition, so notes and the property view appear under the same
        // rule, after the add-to-UDB view.
        if (this.answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing || this.canSeeCorrectAnswer(mPageNo)) {
            QuestionNoteView note = new QuestionNoteView<>(this.getMActivity(), mPageNo, mQuestion, this);
            contentLayout.addView(note);
            mLabelViews.add(note);
            QuestionPQPropertyView pro = new QuestionPQPropertyView<>(this.getMActivity(), mPageNo, mQuestion, this);
            contentLayout.addView(pro);
            mLabelViews.add(pro);
        }
        // A 90dp bottom-padded spacer ends the scrolling content, so the last real view can scroll
        // up past the bottom edge.
        LinearLayout margin2 = new LinearLayout(this.getContext());
        margin2.setOrientation(LinearLayout.VERTICAL);
        margin2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); // width, height
        margin2.setPadding(0, 0, 0, Globals.dpToPx(90)); // padding: {left: 0, top: 0, right: 0, bottom: 90dp}
        contentLayout.addView(margin2);
        return mainLayout;
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    public int getPageNo() {
        return this.mPageNo;
    }
    public MTOQuestion getQuestion() {
        return this.mQuestion;
    }
    /**
     * Pushes data only into answer views; label views are not refreshed here.
     */
    public void fillData() {
        for (BaseQuestionView view : this.mQuestionViews) {
            view.fillData();
        }
    }

    /**
     * Like fillData, it touches only mQuestionViews. The layout is not rebuilt, so which views
     * exist stays as decided in onCreateView.
     */
    public void reloadData() {
        for (BaseQuestionView view : this.mQuestionViews) {
            view.reloadData();
        }
    }

    /**
     * From here on, most methods are pass-throughs that let question views reach the activity
     * without knowing its type.
     */
    public String getAnswerMMFilePath(String url) {
        return this.getMActivity().getAnswerMMFilePath(url);
    }
    public String getAttachedFilePath(String url) {
        return this.getMActivity().getAttachedFilePath(url);
    }
    /**
     * The overload with pageno lets a view ask about a page other than this fragment's own.
     */
    public String getAttachedFilePath(int pageno, String url) {
        return this.getMActivity().getAttachedFilePath(pageno, url);
    }
    public int getQuestionIndex(int pageno) {
        return this.getMActivity().getQuestionIndex(pageno);
    }
    public int getQuestionsCount() {
        return this.getMActivity().getQuestionsCount();
    }
    /**
     * Main description heights are kept by the activity, keyed by page number and description id,
     * not by this fragment.
     */
    public float getMainDescHeight(int pageno, String descId) {
        return this.getMActivity().getMainDescHeight(pageno, descId);
    }
    public void setMainDescHeight(final int pageno, final String descId, final float height) {
        this.getMActivity().setMainDescHeight(pageno, descId, height);
    }

    /**
     * onCreateView uses this together with answerModeType to decide whether explanation, notes and
     * property views are created.
     */
    public boolean canSeeCorrectAnswer(int pageno) {
        return this.getMActivity().canSeeCorrectAnswer(pageno);
    }
    public boolean canSeeResult(int pageno) {
        return this.getMActivity().canSeeResult(pageno);
    }
    /**
     * option_idx selects one choice within the question, so the activity can report per-option
     * state.
     */
    public boolean isChoiceAnswered(int pageno, MTOQuestion mQuestion, int option_idx) {
        return this.getMActivity().isChoiceAnswered(pageno, mQuestion, option_idx);
    }
    public String stringOfOptionNo(int no) {
        return this.getMActivity().stringOfOptionNo(no);
    }
    public String getAnswerId() {
        return this.getMActivity().getAnswerId();
    }
    public int answerModeType() {
        return this.getMActivity().answerModeType();
    }
    public boolean isAnswered(int pageno, MTOQuestion mq) {
        return this.getMActivity().isAnswered(pageno, mq);
    }
    public boolean isCorrect(int pageno, MTOQuestion mq) {
        return this.getMActivity().isCorrect(pageno, mq);
    }
    public boolean isCorrect(int pageno, MTOQuestion mq, int option_idx) {
        return this.getMActivity().isCorrect(pageno, mq, option_idx);
    }
    public String answerResult(int pageno, MTOQuestion qaquestion) {
        return this.getMActivity().answerResult(pageno, qaquestion);
    }
    public String answerResult(int pageno, MTOQuestion qaquestion, int option) {
        return this.getMActivity().answerResult(pageno, qaquestion, option);
    }
    /**
     * The get and mark pairs per answer kind (choice, fill-in-blank, true/false, matching) read
     * and write answers held by the activity, keyed by page and question.
     */
    public int[] getChoiceAnswers(int pageno, MTOQuestion mq) {
        return this.getMActivity().getChoiceAnswers(pageno, mq);
    }
    public void markChoiceAnswers(int pageno, MTOQuestion mq, int[] answers) {
        this.getMActivity().markChoiceAnswers(pageno, mq, answers);
    }
    public String[] getFillInBlankAnswers(int pageno, MTOQuestion mq) {
        return this.getMActivity().getFillInBlankAnswers(pageno, mq);
    }
    public String[] getTrueFalseAnswers(int pageno, MTOQuestion mq) {
        return this.getMActivity().getTrueFalseAnswers(pageno, mq);
    }
    public void markFillInBlankAnswers(int pageno, MTOQuestion mq, String[] answers) {
        this.getMActivity().markFillInBlankAnswers(pageno, mq, answers);
    }
    public void markTrueFalseAnswers(int pageno, MTOQuestion mq, String[] answers) {
        this.getMActivity().markTrueFalseAnswers(pageno, mq, answers);
    }
    public int [] getMatchingAnswers(int pageno, MTOQuestion mq) {
        return this.getMActivity().getMatchingAnswers(pageno, mq);
    }
    public void markMatchingAnswers(int pageno, MTOQuestion mq, int[] answers) {
        this.getMActivity().markMatchingAnswers(pageno, mq, answers);
    }
    /**
     * marked is passed through unchanged with the short-answer text.
     */
    public void markShortAnswer(int pageno, MTOQuestion mq, String res, boolean  marked) {
        this.getMActivity().markShortAnswer(pageno, mq, res, marked);
    }
    public String scoreMessage(int pageno, MTOQuestion mQuestion) {
        return this.getMActivity().scoreMessage(pageno, mQuestion);
    }
    public void onAnswerEvent(int pageno, MTOQuestion mQuestion) {
        this.getMActivity().onAnswerEvent(pageno, mQuestion);
    }
    public void seeAnswer(int pageno, MTOQuestion mQuestion) {
        this.getMActivity().seeAnswer(pageno, mQuestion);
    }
    public double getFontSizeRatio() {
        return this.getMActivity().getFontSizeRatio();
    }
    /**
     * getCanAnswer asks about a page; canAnswer below is void and only passes the page on.
     */
    public boolean getCanAnswer(int pageno) {
        return this.getMActivity().getCanAnswer(pageno);
    }
    public void canAnswer(int pageno) {
        this.getMActivity().canAnswer(pageno);
    }
    public void nextQuestion() {
        this.getMActivity().nextQuestion();
    }
    public boolean isWrongPractice() {
        return this.getMActivity().isWrongPractice();
    }
    public boolean isWrongQuestion(MTOQuestion mq) {
        return this.getMActivity().isWrongQuestion(mq);
    }
    public void removeFromWrongs(MTOQuestion mq) {
        this.getMActivity().removeFromWrongs(mq);
    }
    public void addToWrongs(MTOQuestion mq) {
        this.getMActivity().addToWrongs(mq);
    }
    public String questionExamTitle() {
        return this.getMActivity().questionExamTitle();
    }
    public void questionAddToUDB(int pageno) {
        this.getMActivity().questionAddToUDB(pageno);
    }
    public boolean getQuestionMastered(int pageno) {
        return this.getMActivity().getQuestionMastered(pageno);
    }
    /**
     * The listener goes straight to the activity; this fragment does not call it itself.
     */
    public void updateQuestionMastered(int pageno, boolean mastered, final BaseQuestionView.OnUpdateQuestionMasteredListener updatedListener) {
        this.getMActivity().updateQuestionMastered(pageno, mastered, updatedListener);
    }
    public void getQuestionNoted(int pageno, MTOInteger note_id, MTOString note) {
        this.getMActivity().getQuestionNoted(pageno, note_id, note);
    }
    public boolean questionIsUDBQuestion(int pageno) {
        return this.getMActivity().questionIsUDBQuestion(pageno);
    }

    /**
     * Empty body: the listener is never invoked from this class.
     */
    public void getQuestionUDBOriginExam(String qid, BaseQuestionView.OnGetQuestionUDBOriginExamListener examListener) {
    }
    /**
     * Always returns null, whatever rowIndex is.
     */
    public UDBQuestionProperty getQuestionUDBProperties(int rowIndex) {
        return null;
    }
    public void questionViewOnClickExam(String exam_id) {
        this.getMActivity().questionViewOnClickExam(exam_id);
    }
    public void questionViewOnClickUser(String user_id) {
        this.getMActivity().questionViewOnClickUser(user_id);
    }

    /**
     * No-op; scoring a question through this callback changes nothing here.
     */
    public void questionViewSetScore(MTOQuestion question, boolean correct) {
    }

    /**
     * No-op; the path holder is left as the caller passed it.
     */
    @Override
    public void saveExamAnswerImageFile(String filename, int idx, MTOString path) {

    }


    /**
     * No-op as well; path is not written.
     */
    @Override
    public void saveExamAnswerAudioFile(String filename, int idx, MTOString path) {

    }

    /**
     * The cast throws ClassCastException if this fragment is attached to any activity other than
     * TakePQQuestionActivity.
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        this.mActivity = (TakePQQuestionActivity) activity;
    }
    /**
     * The lists are created only in onCreateView, so they are null if the view was never built;
     * the checks keep that case from failing. Answer views are notified before label views.
     */
    public void willDisappear() {
        if (this.mQuestionViews != null) {
            for (BaseQuestionView qview : this.mQuestionViews) {
                qview.willDisappear();
            }
        }
        if (this.mLabelViews != null) {
            for (BaseQuestionView lview : this.mLabelViews) {
                lview.willDisappear();
            }
        }
    }
    /**
     * willDisappear runs after super.onDetach but before mActivity is cleared, so views that call
     * back during it can still reach the activity through getMActivity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        this.willDisappear();

        Log.d("TAG", "TakeMEQuestionFragment onDetach");
        this.mActivity = null;
    }

    /**
     * Prefers the reference saved in onAttach and falls back to getActivity. After onDetach both
     * may be null, and every delegating method above would then throw NullPointerException.
     */
    protected TakePQQuestionActivity getMActivity() {
        return this.mActivity != null ? this.mActivity : ((TakePQQuestionActivity) this.getActivity());
    }
}
