/*
 * Backs a screen that pages through a list of exam questions, one page per entry of Globals.noes,
 * in a mode given by a TakeQuestionViewModel mode constant (practicing, testing, viewing, turned
 * in, or their batch variants). It loads questions, saved answers and preferences through
 * Globals.examManager(), keeps the current page in mPageNo and drives navigation, the timer,
 * answer visibility, result and score text, font size and usage statistics. mQuestionAnswer is a
 * scratch slot that nearly every query overwrites; save() clears it, has the view call the mark*
 * methods to refill it from its controls, then persists it. onCreate must run first, since every
 * other method relies on mPages, mExam and the mode it sets up.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAnswerDesc;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTODouble;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOFloat;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionAnswer;
import com.quasavo.mtestm.common.MTOQuestionSection;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.model.ExamQuestionNo;
import com.quasavo.mtestm.model.QuestionPage;
import com.quasavo.mtestm.viewinterface.ITakeMEQuestionView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TakeMEQuestionViewModel extends AbstractViewModel<ITakeMEQuestionView> {
    // statics
    public static final String ARG_EXAM_ID = "ARG_EXAM_ID";
    public static final String ARG_EXAM_ANSWER_ID = "ARG_EXAM_ANSWER_ID";
    public static final String ARG_QUESTION_NO = "ARG_QUESTION_NO";
    public static final String ARG_QUESTION_NOES = "ARG_QUESTION_NOES";
    public static final String ARG_ANSWER_MODE_TYPE = "ARG_ANSWER_MODE_TYPE";

    /**
     * Log tag for the Log.d calls in this class.
     */
    static final String TAG = "TakeMEQuestionViewModel";

    // data members
    String mExamId;
    /**
     * Id of an existing exam answer, from the arguments or restored state. It is also updated when
     * changeToTurnedIn switches to a handed-in answer.
     */
    String mExamAnswerId;
    /**
     * Pairs of exam id and question number, taken from Globals.noes rather than the bundle.
     * createPages builds one page per entry, in the same order.
     */
    ArrayList<ExamQuestionNo> mQuestionNoes;
    /**
     * One of the TakeQuestionViewModel mode constants. It decides which saving, timer,
     * answer-visibility and navigation branches apply, and only changeToTurnedIn changes it after
     * onCreate.
     */
    int mAnswerModeType;
    /**
     * 1, 2 or 3, derived from the mode in onCreate: 2 for testing modes, 3 for viewing and
     * turned-in modes, 1 otherwise. It is passed to the usage statistics calls.
     */
    int mUserAnswerMode;

    /**
     * Pages in display order; position i corresponds to mQuestionNoes entry i.
     */
    ArrayList<QuestionPage> mPages;
    /**
     * Starting page taken from the arguments or saved state; mPageNo is the page currently shown
     * and is what gets saved back.
     */
    int mQuestionPage;
    int mPageNo;
    int mQuestionType;

    /**
     * Counted in goNext; once either passes its limit (10 answered, 40 viewed), a preference
     * allowing an interstitial is set.
     */
    int mAnsweredQuestionCount;
    int mViewedQuestionCount;

    MTOExam mExam;
    MTOExamAnswer mExamAnswer;
    /**
     * Scratch answer record overwritten by most methods below; its value is only meaningful right
     * after the call that set it.
     */
    MTOQuestionAnswer mQuestionAnswer;

    /**
     * When true, the timer shows the exam duration minus elapsed time instead of the elapsed time.
     */
    boolean mDurationDown;


    //////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        // The default mode stays Batch_Practicing only when no arguments and no saved state supply
        // one.
        super.onCreate(arguments, savedInstanceState);

        // passed-in data
        mAnswerModeType = TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing;
        // Fresh start: the mode, ids and starting page come from the arguments, while the question
        // list comes from the static Globals.noes.
        if (arguments != null) {
            // create from scratch
            mExamId = arguments.getString(ARG_EXAM_ID);
            mExamAnswerId = arguments.getString(ARG_EXAM_ANSWER_ID);
            mAnswerModeType = arguments.getInt(ARG_ANSWER_MODE_TYPE);
            mQuestionNoes = Globals.noes;
            mQuestionPage = arguments.getInt(ARG_QUESTION_NO);
        }

        // Saved state is read after the arguments, so its mode, page and exam answer id take
        // precedence.
        if (savedInstanceState != null) {
            // restore from saved states
            mAnswerModeType = savedInstanceState.getInt("answer_mode_type");
            mQuestionPage = savedInstanceState.getInt("page_no");
            mDurationDown = savedInstanceState.getBoolean("duration_down");
            mExamAnswerId = savedInstanceState.getString("exam_answer_id");
        }

        // The list must exist before createPages, which fills it.
        mPages = new ArrayList<>();

        // new data members
        mPageNo = mQuestionPage;
        // Both counters start at zero for each view model instance, so the interstitial limits
        // apply per screen session.
        mAnsweredQuestionCount = 0;
        mViewedQuestionCount = 0;

        // mExamId comes only from the arguments, so the exam is looked up by whatever id they
        // supplied.
        mExam = Globals.examManager().localGetExam(mExamId);
        // A stored exam answer is loaded only when an id is known; otherwise mExamAnswer stays
        // null unless a batch mode creates one below.
        if (mExamAnswerId != null) {
            mExamAnswer = Globals.examManager().localGetExamAnswer(mExamAnswerId);
        }

        mDurationDown = false;

        // Batch modes always get a new in-memory exam answer, replacing any one loaded above.
        // save() persists it when isNewAnswer() reports true.
        if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing
                || mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing) {
            mExamAnswer = new MTOExamAnswer();
            mExamAnswer.setExamId(mExamId);
            mExamAnswer.setIsTest(false);
            // updateExamDuration measures the elapsed time from this timestamp.
            mExamAnswer.setStarted(new Date());
            mExamAnswer.setDuration(0); // changes over the time
            mExamAnswer.setIsBatchPractice(true);
        }

        // createPages reads mQuestionNoes, which is set only when arguments were passed, so a
        // start without arguments has no list to build from.
        createPages();

        // Maps the mode to the user answer mode: Testing and Batch_Testing give 2; Viewing,
        // TurnedIn and Batch_TurnedIn give 3; practicing modes keep 1.
        mUserAnswerMode = 1;
        if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Testing
                || mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing) {
            mUserAnswerMode = 2;
        } else if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing
                || mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_TurnedIn
                || mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_TurnedIn) {
            mUserAnswerMode = 3;
        }
    }

    @Override
    public void onBindView(ITakeMEQuestionView view) {
        super.onBindView(view);

        // Refreshes on each bind so a newly attached view pulls the current page state.
        if (getView() != null) {
            getView().refresh();
        }
    }

    /**
     * Section pages disable the favorite and note buttons. Question pages enable them and then
     * show the stored favorite flag (looked up by the question's own exam id) and note flag
     * (looked up by mExamId).
     */
    public void refreshView(MTOQuestion question) {
        // if section, disable bar buttons
        MTOQuestionSection section = getSection(mPageNo);
        if (section == null) {
            // enable bar buttons
            if (getView() != null) {
                getView().setFavBarButtonEnabled(true);
                getView().setNoteBarButtonEnabled(true);
            }

            // A null question still leaves the buttons enabled; only the flag lookups are skipped.
            if (question == null) {
                return;
            }

            // set fav button
            MTOInteger favorited = new MTOInteger();
            // The MTOInteger is an out-parameter; a value of 1 means favorited, and anything else
            // is shown as not favorited.
            Globals.examManager().localGetQuestionFavorited(question.examId(), question.no(), favorited);
            boolean fav = (favorited.value == 1);
            if (getView() != null) {
                getView().setFavBarButtonFavorited(fav);
            }

            // set note button
            MTOInteger noted = new MTOInteger();
            MTOString notedContent = new MTOString();
            Globals.examManager().localGetQuestionNoted(mExamId, question.no(), noted, notedContent, new MTOString());
            boolean hasNote = (noted.value == 1);
            if (getView() != null) {
                getView().setNoteBarButtonNoted(hasNote);
            }
        } else {
            // disable bar buttons
            if (getView() != null) {
                getView().setFavBarButtonEnabled(false);
                getView().setNoteBarButtonEnabled(false);
            }
        }
    }

    /**
     * Reads the stored flag and writes its opposite. For example, a stored value of 0 makes fav
     * true, which is saved and shown; a stored 1 saves and shows false.
     */
    public void toggleFavorited(MTOQuestion question) {
        if (question == null) {
            return;
        }

        MTOInteger favorited = new MTOInteger();
        Globals.examManager().localGetQuestionFavorited(question.examId(), question.no(), favorited);
        boolean fav = (favorited.value == 0);       // toggle here
        Globals.examManager().localSetQuestionFavorited(question.examId(), question.no(), fav);
        if (getView() != null) {
            getView().setFavBarButtonFavorited(fav);
        }
    }

    /**
     * Unlike refreshView, this has no null check, so the question must be non-null.
     */
    public void refreshNoted(MTOQuestion question) {
        MTOInteger noted = new MTOInteger();
        MTOString notedContent = new MTOString();
        Globals.examManager().localGetQuestionNoted(mExamId, question.no(), noted, notedContent, new MTOString());
        boolean hasNote = (noted.value == 1);
        if (getView() != null) {
            getView().setNoteBarButtonNoted(hasNote);
        }
    }

    // create pages
    void createPages() {
        // Clearing first means calling it again rebuilds the list instead of appending duplicates.
        mPages.clear();

        int index = 0;
        for (index = 0; index < mQuestionNoes.size(); ++index) {
            ExamQuestionNo examQuestionNo = mQuestionNoes.get(index);
            // The list position is passed in both leading slots and the entry's question number in
            // the third; the page also records its exam id, because entries can come from
            // different exams.
            QuestionPage page = new QuestionPage(index, index, examQuestionNo.questionNo());
            page.setExamId(examQuestionNo.examId());
            mPages.add(page);
        }
    }

    public int getQuestionType() {
        return mQuestionType;
    }

    public String getExamId() {
        return mExamId;
    }

    public int getAnswerModeType() {
        return mAnswerModeType;
    }

    /**
     * Requires mExamAnswer to be non-null, which holds in batch modes or when an exam answer id
     * was given.
     */
    public String getAnswerId() {
        return mExamAnswer.Id();
    }

    public long getExamDuration() {
        return mExamAnswer.duration();
    }

    public int getPagesCount() {
        return mPages.size();
    }

    public ArrayList<ExamQuestionNo> getQuestionNoesAL() {
        return mQuestionNoes;
    }

    /**
     * Returns a new array copy, so changing it leaves mQuestionNoes untouched.
     */
    public ExamQuestionNo[] getQuestionNoes() {
        return mQuestionNoes.toArray(new ExamQuestionNo[mQuestionNoes.size()]);
    }

    /**
     * Returns the section only for section pages, looked up under the current mExam id. Question
     * pages give null, which callers use to tell the two kinds apart. A pageNo outside mPages
     * throws from ArrayList.get.
     */
    public MTOQuestionSection getSection(int pageNo) {
        QuestionPage page = mPages.get(pageNo);

        if (page.isSection()) {
            return Globals.examManager().localGetExamQuestionSection(mExam.Id(), page.sectionNo());
        }

        return null;
    }

    /**
     * Loads the page's question by its exam id and question number, then fixes the choice order.
     * The page's questionIndex() is the key for its stored answer, and the lookup also leaves that
     * answer in mQuestionAnswer.
     */
    public MTOQuestion getQuestion(int pageNo) {
        QuestionPage page = mPages.get(pageNo);

        int no = page.questionIndex();
        int questionNo = page.questionNo();
        Log.d(TAG, "getQuestion, no=" + no + ", examId=" + page.examId() + ", questionNo=" + questionNo);

        MTOQuestion question = Globals.examManager().localGetExamQuestion(page.examId(), questionNo);

        // setup choice option noes
        if (mExamAnswer != null) {
            // reuse the saved choice option noes if there is an answer, otherwise randomize them if choice randomization is on
            mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), no);

            // A saved order is reused so a reopened question shows its options in the order the
            // stored answer was recorded against. A new order is randomized only when there is no
            // saved answer and the preference is on.
            if (mQuestionAnswer != null) {
                Log.d(TAG, question.no() + " mQuestionAnswer!=null setChoiceOptionNoes = " + mQuestionAnswer.getChoiceOptionNoes());
                question.setChoiceOptionNoes(mQuestionAnswer.getChoiceOptionNoes());
            } else if (MTOPrefs.getPracticeChoiceRandomization()) {
                question.setRandomizedChoiceOptionNoes();
                Log.d(TAG, question.no() + " Randomized setChoiceOptionNoes = " + question.getChoiceOptionNoes());
            }
        }

        return question;
    }

    /**
     * Linear scan over question pages for a matching questionIndex(). When nothing matches it
     * returns 0, so an unknown number lands on the first page. For example, with five pages
     * indexed 0 to 4, no=3 gives 3 and no=9 gives 0.
     */
    public int getPageNoWithQuestionNo(int no) {
        int i;
        for (i = 0; i < mPages.size(); ++i) {
            QuestionPage page = mPages.get(i);
            if (!page.isSection() && page.questionIndex() == no) {
                return i;
            }
        }

        return 0;
    }

    public String getAttachedFilePath(String filename) {
        return Globals.examManager().localGetExamAttachedFile(mExamId, filename);
    }

    /**
     * Resolves the file against the exam of the given page, because pages may belong to different
     * exams. A pageNo past the end of the list gives an empty string.
     */
    public String getAttachedFilePath(int pageNo, String filename) {
        String res = "";
        if (pageNo < mQuestionNoes.size()) {
            ExamQuestionNo examQuestionNo = mQuestionNoes.get(pageNo);
            res = Globals.examManager().localGetExamAttachedFile(examQuestionNo.examId(), filename);
        }
        return res;
    }

    public int getQuestionsCount() {
        // A null or empty question list both count as 0.
        if (mQuestionNoes != null && mQuestionNoes.size() > 0) {
            return mQuestionNoes.size();
        }

        return 0;
    }

    /**
     * Batch modes number questions by page position, so pageNo is returned unchanged; other modes
     * return the page's question number. For example, page 2 holding question 17 gives 17 in
     * Practicing and 2 in Batch_Practicing. An out-of-range pageNo is returned as given.
     */
    public int getQuestionIndex(int pageNo) {
        int result = pageNo;
        if (pageNo < mPages.size()) {
            if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing
                    || mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing
                    || mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_TurnedIn) {
                // it's page no already
            } else {
                result = mPages.get(pageNo).questionNo();
            }
        }

        return result;
    }

    public float getMainDescHeight(int pageNo, String descId) {
        // The fallback is 200 dp converted to pixels, used when the page is out of range or no
        // height is stored.
        float res = Globals.dpToPx(200);

        if (pageNo < mPages.size()) {
            // Heights are stored per exam, description id and screen orientation, so portrait and
            // landscape keep separate values.
            int orientation = MTestMApplication.sContext.getResources().getConfiguration().orientation;

            MTOFloat offset = new MTOFloat();
            MTOFloat descHeight = new MTOFloat();
            int ret = Globals.examManager().localGetPreferenceMainDescHeight(mPages.get(pageNo).examId(), descId, orientation, offset, descHeight);
            // A return of 1 means a stored record was found and descHeight was filled.
            if (ret == 1) {
                res = descHeight.value;
            }
        }

        return res;
    }

    public void setMainDescHeight(int pageNo, String descId, float mainDescHeight) {
        if (pageNo < mPages.size()) {
            // The orientation is read at call time, so the height is saved under the orientation
            // the screen is currently in.
            int orientation = MTestMApplication.sContext.getResources().getConfiguration().orientation;

            // save to db
            MTOFloat offset = new MTOFloat();
            MTOFloat descHeight = new MTOFloat();
            // Reads the stored offset first so that only the height changes when the pair is
            // written back.
            Globals.examManager().localGetPreferenceMainDescHeight(mPages.get(pageNo).examId(), descId, orientation, offset, descHeight);

            Globals.examManager().localSetPreferenceMainDescHeight(mPages.get(pageNo).examId(), descId, orientation, offset.value, mainDescHeight);
        }
    }

    /**
     * In countdown mode the remaining time is the exam duration minus the answer's elapsed
     * duration. For example, 3600 minus 600 formats 3000. Either way the view gets the text with
     * false as its flag.
     */
    void showDuration() {
        if (mDurationDown) {
            String durationString = MTODataConverter.localizedTimerDuration(mExam.duration() - mExamAnswer.duration());

            if (getView() != null) {
                getView().showDuration(durationString, false);
            }
        } else {
            String durationString = MTODataConverter.localizedTimerDuration(mExamAnswer.duration());
            if (getView() != null) {
                getView().showDuration(durationString, false);
            }
        }
    }

    /**
     * Only Testing mode can switch between elapsed and remaining time; other modes ignore the
     * call.
     */
    public void durationDown() {
        if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Testing) {
            mDurationDown = !mDurationDown;

            showDuration();
        }
    }

    /**
     * Pauses apply only to an un-handed-in Testing answer; mExamAnswer must be non-null for the
     * handedIn check.
     */
    public void endAnswerPause() {
        if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Testing && !mExamAnswer.handedIn()) {
            Globals.examManager().localEndAnswerPause(mExamId, mExamAnswer.Id());
        }
    }

    public void startAnswerPause() {
        if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Testing && !mExamAnswer.handedIn()) {
            Globals.examManager().localStartAnswerPause(mExamId, mExamAnswer.Id());
        }
    }

    public boolean updateExamDuration() {
        // change exam answer duration
        Date now = new Date();
        // Whole seconds since the answer started; integer division drops the remainder, so 90,500
        // ms gives 90.
        long duration = (now.getTime() - mExamAnswer.started().getTime()) / 1000;

        // The cast to int stores the elapsed seconds as the answer's duration, which showDuration
        // then reads.
        mExamAnswer.setDuration((int)duration);

        // update timer time
        showDuration();

        return true;
    }

    /**
     * Viewing and turned-in modes always show the correct answer. Practicing modes show it only
     * after the stored answer has progress or was marked seen. Testing modes never show it.
     */
    public boolean canSeeCorrectAnswer(int no) {
        if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing ||
                mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_TurnedIn ||
                mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_TurnedIn) {
            return true;
        } else if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Practicing ||
                mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing) {
            // Overwrites mQuestionAnswer with the stored record for this answer key; a missing
            // record means nothing was answered or seen yet.
            mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), no);
            if (mQuestionAnswer == null) {
                return false;
            }

            return (mQuestionAnswer.isSeenAnswer() ||
                    mQuestionAnswer.answerProgress() > 0);
        } else {
            return false;
        }
    }

    /**
     * Same rule as canSeeCorrectAnswer, except Viewing mode has no answer of its own, so it falls
     * through to false.
     */
    public boolean canSeeResult(int no) {
        if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_TurnedIn
                || mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_TurnedIn) {
            return true;
        } else if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Practicing
                || mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing) {
            mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), no);
            if (mQuestionAnswer == null) {
                return false;
            } else if (mQuestionAnswer.answerProgress() > 0) {
                return true;
            } else if (mQuestionAnswer.isSeenAnswer()) {
                return true;
            }
        }

        return false;
    }

    public String stringOfOptionNo(int optionNo) {
        return mExam.stringOfOptionNo(optionNo);
    }

    public int answerModeType() {
        return mAnswerModeType;
    }

    /**
     * This and the getters below reload the stored answer into mQuestionAnswer first. With no
     * stored answer they return false or null, so callers must handle null arrays.
     */
    public boolean isChoiceAnswered(int no, MTOQuestion question, int optionNo) {
        mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), no);
        if (mQuestionAnswer == null) {
            return false;
        }

        return mQuestionAnswer.isChoiceAnswered(optionNo);
    }

    public int[] getChoiceAnswers(int no, MTOQuestion question) {
        mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), no);
        if (mQuestionAnswer == null) {
            return null;
        }

        return mQuestionAnswer.getChoiceAnswers();
    }

    public String[] getFillInBlankAnswers(int no, MTOQuestion question) {
        mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), no);
        if (mQuestionAnswer == null) {
            return null;
        }

        return mQuestionAnswer.getFillInBlankAnswers();
    }

    public String[] getTrueFalseAnswers(int no, MTOQuestion question) {
        mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), no);
        if (mQuestionAnswer == null) {
            return null;
        }

        return mQuestionAnswer.getTrueFalseAnswers();
    }

    public int[] getMatchingAnswers(int no, MTOQuestion question) {
        mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), no);
        if (mQuestionAnswer == null) {
            return null;
        }

        return mQuestionAnswer.getMatchingAnswers();
    }

    /**
     * Takes the stored answer, or creates one keyed by the answer key and the question's number,
     * and has the question record the selected options into it. Nothing is persisted here; during
     * save() the view's fillData calls these mark methods and save() then writes mQuestionAnswer.
     */
    public void markChoiceAnswers(int no, MTOQuestion question, int[] optionNoes) {
        if (question == null) {
            return;
        }

        mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), no);
        if (mQuestionAnswer == null) {
            mQuestionAnswer = new MTOQuestionAnswer();
            mQuestionAnswer.setNo(no);
            mQuestionAnswer.setQuestionNo(question.no());
        }

        Log.d(TAG, question.no() + " markChoiceAnswers getChoiceOptionNoes = " + question.getChoiceOptionNoes());
        question.markChoiceAnswers(optionNoes, mQuestionAnswer);
    }

    /**
     * Same fetch-or-create step as markChoiceAnswers, with the question recording the typed blank
     * answers.
     */
    public void markFillInBlankAnswers(int no, MTOQuestion question, String[] answers) {
        if (question == null) {
            return;
        }

        mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), no);
        if (mQuestionAnswer == null) {
            mQuestionAnswer = new MTOQuestionAnswer();
            mQuestionAnswer.setNo(no);
            mQuestionAnswer.setQuestionNo(question.no());
        }
        question.markFillInBlankAnswers(answers, mQuestionAnswer);
    }

    /**
     * Same fetch-or-create step, recording the true/false answers.
     */
    public void markTrueFalseAnswers(int no, MTOQuestion question, String[] answers) {
        if (question == null) {
            return;
        }

        mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), no);
        if (mQuestionAnswer == null) {
            mQuestionAnswer = new MTOQuestionAnswer();
            mQuestionAnswer.setNo(no);
            mQuestionAnswer.setQuestionNo(question.no());
        }
        question.markTrueFalseAnswers(answers, mQuestionAnswer);
    }

    /**
     * Same fetch-or-create step, recording matching pairs; the log shows the current choice order
     * the marks are made against.
     */
    public void markMatchingAnswers(int no, MTOQuestion question, int[] optionNoes) {
        if (question == null) {
            return;
        }

        mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), no);
        if (mQuestionAnswer == null) {
            mQuestionAnswer = new MTOQuestionAnswer();
            mQuestionAnswer.setNo(no);
            mQuestionAnswer.setQuestionNo(question.no());
        }

        Log.d(TAG, question.no() + " markMatchingAnswers getChoiceOptionNoes = " + question.getChoiceOptionNoes());
        question.markMatchingAnswers(optionNoes, mQuestionAnswer);
    }

    /**
     * Same fetch-or-create step; htmlText is passed through so the question knows how to store the
     * text.
     */
    public void markShortAnswer(int no, MTOQuestion question, String answer, boolean htmlText) {
        if (question == null) {
            return;
        }

        mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), no);
        if (mQuestionAnswer == null) {
            mQuestionAnswer = new MTOQuestionAnswer();
            mQuestionAnswer.setNo(no);
            mQuestionAnswer.setQuestionNo(question.no());
        }
        question.markShortAnswer(answer, mQuestionAnswer, htmlText);
    }

    /**
     * Reports the stored answer's own answered flag; no stored record counts as unanswered.
     */
    public boolean isAnswered(int no, MTOQuestion question) {
        mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), no);
        if (mQuestionAnswer == null) {
            return false;
        }

        return mQuestionAnswer.isAnswered();
    }

    /**
     * Defaults to the first blank for blank-based question types.
     */
    public boolean isCorrect(int no, MTOQuestion question) {
        return isCorrect(no, question, 0);
    }

    /**
     * Blank-based types are judged one blank at a time. A blank counts as correct only when the
     * user typed something there and the answer has a descriptor at that index marked correct. For
     * example, with answers ["", "x"], index 0 gives false even if its descriptor says correct.
     */
    public boolean isCorrect(int no, MTOQuestion question, int fillInBlankIndex) {
        if (question == null) {
            return false;
        }

        mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), no);
        if (mQuestionAnswer == null) {
            return false;
        }

        // blank-based question types are judged per blank
        if (question.type() == MTOQuestion.MTQuestionType_FillInBlank ||
                question.type() == MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank ||
                question.type() == MTOQuestion.MTQuestionType_Unordered_FillInBlank ||
                question.type() == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank ||
                question.type() == MTOQuestion.MTQuestionType_Correction) {
            // An index past the typed answers leaves the answer empty, which makes that blank
            // count as not correct.
            String[] answers = mQuestionAnswer.getFillInBlankAnswers();
            String answer = "";
            if (fillInBlankIndex < answers.length) {
                answer = answers[fillInBlankIndex];
            }

            MTOAnswerDesc[] answerDescs = mQuestionAnswer.answers();
            if (answer.length() > 0 && answerDescs != null && answerDescs.length > fillInBlankIndex) {
                if (answerDescs[fillInBlankIndex].isCorrect()) {
                    return true;
                }
            }
        } else {
            // Every other type uses the correctness of the whole stored answer.
            return mQuestionAnswer.isCorrect();
        }

        return false;
    }

    /**
     * Defaults to the first blank, as isCorrect does.
     */
    public String answerResult(int no, MTOQuestion question) {
        return answerResult(no, question, 0);
    }

    // result: e.g., "Correct is A, your answer is B"
    public String answerResult(int no, MTOQuestion question, int fillInBlankIndex) {
        if (question == null) {
            return "";
        }

        Context context = MTestMApplication.sContext;

        // May be null; each type branch below checks before using it and reports "did not answer".
        mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), no);

        if (question.type() == MTOQuestion.MTQuestionType_MultipleChoice ||
                question.type() == MTOQuestion.MTQuestionType_SingleChoice ||
                question.type() == MTOQuestion.MTQuestionType_FixedSingleChoice ||
                question.type() == MTOQuestion.MTQuestionType_FixedMultipleChoice ||
                question.type() == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore ||
                question.type() == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore) {
            if (mQuestionAnswer == null) {
                return context.getString(R.string.did_not_answer);
            }

            if (!mQuestionAnswer.isAnswered()) {
                return context.getString(R.string.did_not_answer);
            }
            if (mQuestionAnswer.isCorrect()) {
                return context.getString(R.string.answer_is_correct);
            }

            // wrong
            int[] correctAnswers = question.getChoiceAnswers();
            int[] yourAnswers = mQuestionAnswer.getChoiceAnswers();

            String strCorrect = mExam.stringOfOptionNoes(correctAnswers);
            String strYour = mExam.stringOfOptionNoes(yourAnswers);
            return String.format(context.getString(R.string.correct_is_your_answer_is), strCorrect, strYour);
        } else if (question.type() == MTOQuestion.MTQuestionType_FillInBlank ||
                question.type() == MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank ||
                question.type() == MTOQuestion.MTQuestionType_Unordered_FillInBlank ||
                question.type() == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank) {
            if (mQuestionAnswer == null) {
                return context.getString(R.string.did_not_answer);
            }

            // Blank lookup as in isCorrect: an empty or missing blank, or a missing descriptor,
            // reports "did not answer" rather than wrong.
            String[] answers = mQuestionAnswer.getFillInBlankAnswers();
            String answer = "";
            if (fillInBlankIndex < answers.length) {
                answer = answers[fillInBlankIndex];
            }

            MTOAnswerDesc[] answerDescs = mQuestionAnswer.answers();
            if (answer.length() > 0 && answerDescs != null && answerDescs.length > fillInBlankIndex) {
                if (answerDescs[fillInBlankIndex].isCorrect()) {
                    // For unordered blank types a correct blank echoes the user's text; ordered
                    // types show only the plain correct message.
                    if (question.type() == MTOQuestion.MTQuestionType_Unordered_FillInBlank ||
                            question.type() == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank) {
                        return String.format(context.getString(R.string.correct_your_answer_is), answer);
                    } else {
                        return context.getString(R.string.answer_is_correct);
                    }
                } else {
                    return String.format(context.getString(R.string.wrong_your_answer_is), answer);
                }
            } else {
                return context.getString(R.string.did_not_answer);
            }
        } else if (question.type() == MTOQuestion.MTQuestionType_Correction) {
            if (mQuestionAnswer == null) {
                return context.getString(R.string.did_not_answer);
            }

            // Correction questions use the same blank checks but report only correct or wrong,
            // without echoing the text.
            String[] answers = mQuestionAnswer.getFillInBlankAnswers();
            String answer = "";
            if (fillInBlankIndex < answers.length) {
                answer = answers[fillInBlankIndex];
            }

            MTOAnswerDesc[] answerDescs = mQuestionAnswer.answers();
            if (answer.length() > 0 && answerDescs != null && answerDescs.length > fillInBlankIndex) {
                if (answerDescs[fillInBlankIndex].isCorrect()) {
                    return context.getString(R.string.answer_is_correct);
                } else {
                    return context.getString(R.string.answer_is_wrong);
                }
            } else {
                return context.getString(R.string.did_not_answer);
            }
        } else if (question.type() == MTOQuestion.MTQuestionType_Matching) {
            if (mQuestionAnswer == null) {
                return context.getString(R.string.did_not_answer);
            }

            // Matching uses answerProgress() > 0 rather than isAnswered() to decide whether
            // anything was answered.
            if (mQuestionAnswer.answerProgress() > 0) {
                if (mQuestionAnswer.isCorrect()) {
                    return context.getString(R.string.answer_is_correct);
                } else {
                    int[] correctAnswers = question.getMatchingAnswers();
                    int[] yourAnswers = mQuestionAnswer.getMatchingAnswers();

                    String strCorrect = mExam.stringOfOptionNoes(correctAnswers);
                    String strYour = mExam.stringOfOptionNoes(yourAnswers);
                    return String.format(context.getString(R.string.correct_is_your_answer_is), strCorrect, strYour);
                }
            } else {
                return context.getString(R.string.did_not_answer);
            }
        } else if (question.type() == MTOQuestion.MTQuestionType_TrueFalse) {
            if (mQuestionAnswer == null) {
                return context.getString(R.string.did_not_answer);
            }
            if (!mQuestionAnswer.isAnswered()) {
                return context.getString(R.string.did_not_answer);
            }
            if (mQuestionAnswer.isCorrect()) {
                return context.getString(R.string.answer_is_correct);
            }

            // Only the first element of each array is shown. "T" in any case becomes the localized
            // true and anything else false; an empty array leaves its part empty.
            String[] correctAnswers = question.getTrueFalseAnswers();
            String[] yourAnswers = mQuestionAnswer.getTrueFalseAnswers();

            String strCorrect = "";
            if (correctAnswers.length > 0) {
                if (correctAnswers[0].compareToIgnoreCase("T") == 0) {
                    strCorrect = context.getString(R.string._true);
                } else {
                    strCorrect = context.getString(R.string._false);
                }
            }

            String strYour = "";
            if (yourAnswers.length > 0) {
                if (yourAnswers[0].compareToIgnoreCase("T") == 0) {
                    strYour = context.getString(R.string._true);
                } else {
                    strYour = context.getString(R.string._false);
                }
            }

            return String.format(context.getString(R.string.correct_is_your_answer_is), strCorrect, strYour);
        }

        // Any other question type, or a null question as handled above, gives an empty result.
        return "";
    }

    public int getCurrentPageNo() {
        return mPageNo;
    }

    /**
     * Saves without marking the answer as seen.
     */
    public void save(int no, MTOQuestion question) {
        save(no, question, false);
    }

    /**
     * Collects the view's current input into mQuestionAnswer and persists it. In Batch_Practicing
     * it also updates the batch record the first time the question becomes answered or seen.
     */
    void save(int no, MTOQuestion question, boolean seen) {
        if (question == null) {
            return;
        }

        // Records whether the question already had progress or was seen, so the batch update below
        // fires only on the first transition.
        mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), no);

        boolean hasAnswered = false;
        if (mQuestionAnswer != null && (mQuestionAnswer.answerProgress() > 0 || mQuestionAnswer.isSeenAnswer())) {
            hasAnswered = true;
        }
        // Cleared so that after fillData a null value means the view marked nothing.
        mQuestionAnswer = null;

        // the view fills mQuestionAnswer from its controls through the mark methods
        if (getView() != null) {
            // fillData is given mPageNo, so the view reads its controls for the current page.
            getView().fillData(mPageNo);
        }

        // With no input and no seen request nothing is written, so merely visiting a page leaves
        // no answer record.
        if (mQuestionAnswer == null) {
            if (!seen) {
                return;
            }

            // Seeing the answer with no input still creates a record, so that the seen state is
            // stored.
            mQuestionAnswer = new MTOQuestionAnswer();
            mQuestionAnswer.setNo(no);
            mQuestionAnswer.setQuestionNo(question.no());
        }

        // seen_answer the question answer here
        if (seen) {
            mQuestionAnswer.seenAnswer();
        }

        boolean confirmAnswer2 = false;
        if (mQuestionAnswer != null && (mQuestionAnswer.answerProgress() > 0 || mQuestionAnswer.isSeenAnswer())) {
            confirmAnswer2 = true;
        }

        // The exam answer is written before the question answer, which carries mExamAnswer.Id() as
        // its exam answer id.
        if (mExamAnswer.isNewAnswer()) {
            // only save mExamAnswer to local when we have a new one
            Globals.examManager().localSaveExamAnswer(mExamAnswer, MTOPrefs.getARWContCorrectTimes());
        }

        mQuestionAnswer.setExamAnswerId(mExamAnswer.Id());

        Log.d(TAG, question.no() + " save getChoiceOptionNoes = " + question.getChoiceOptionNoes());
        // The current choice order is stored with the answer so getQuestion can restore the same
        // order later.
        mQuestionAnswer.setChoiceOptionNoes(question.getChoiceOptionNoes());
        Globals.examManager().localSaveExamQuestionAnswer(mExamId, mQuestionAnswer, MTOPrefs.getARWContCorrectTimes());

        // update the batch question when it is answered for the first time
        if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing &&
                !hasAnswered &&
                confirmAnswer2) {
            // Passes whether the answer is correct along with the question number to the batch
            // update.
            Globals.examManager().localUpdateBatchQuestion(mExamId, mQuestionAnswer.questionNo(), mQuestionAnswer.isCorrect());
        }
    }

    /**
     * Single choice, fixed single choice and true/false questions advance on their own 250 ms
     * after an answer event, giving the view time to show the selection.
     */
    public void onAnswerEvent(final int no, final MTOQuestion question) {
        if (question == null) {
            return;
        }

        if (question.type() == MTOQuestion.MTQuestionType_SingleChoice ||
                question.type() == MTOQuestion.MTQuestionType_FixedSingleChoice ||
                question.type() == MTOQuestion.MTQuestionType_TrueFalse) {
            if (mAnswerModeType != TakeQuestionViewModel.MTOQuestionAnswerModeType_Testing) {
            }

            // new Handler() binds to the calling thread's Looper, so this must be called on a
            // thread that has one.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    goNext(no, question);
                }
            }, 250);
        }
    }

    /**
     * Goes through goNext with see=true, which stores the answer as seen and, in practicing modes,
     * stays on the page to show it.
     */
    public void seeAnswer(int no, MTOQuestion question) {
        goNext(no, question, true);
    }

    public void goToPageForPageScroll(int pageNo, MTOQuestion question) {
        // save runs before mPageNo is updated, so the view's fillData still reads the page that
        // was showing.
        save(pageNo, question);
        mPageNo = pageNo;

        saveProgress();

        if (getView() != null) {
            // Only testing and viewing modes ask the view to reload the new page's data here;
            // goToPage applies the same rule.
            if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Testing ||
                    mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing ||
                    mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing) {
                // page view
                getView().reloadData(mPageNo);
            }
        }

        // A null question skips the final refresh.
        if (question == null) {
            return;
        } else if (getView() != null) {
            getView().refresh();
        }
    }

    public void goToPage(int pageNo) {	// 0 based
        // The rank pause is ended for the current exam before mExam can switch below, and started
        // again at the end for the exam of the new page.
        endExamRankPause();

        mPageNo = pageNo;

        saveProgress();

        // ArrayList.get throws for a page outside the list; goNext and goPrev check bounds before
        // calling.
        QuestionPage page = mPages.get(pageNo);

        // A page from a different exam switches mExam, so later option letters, sections and rank
        // pauses use that exam.
        if (!TextUtils.isEmpty(page.examId()) && page.examId().compareTo(mExam.Id()) != 0) {
            // the page belongs to another exam
            mExam = Globals.examManager().localGetExam(page.examId());
        }

        if (getView() != null) {
            getView().goToPage(mPageNo);

            if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Testing ||
                    mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing ||
                    mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing) {
                // page view
                getView().reloadData(mPageNo);
            }
        }

        startExamRankPause();
        // Records the newly shown question for usage statistics; this calls getQuestion, which
        // also refreshes mQuestionAnswer and may randomize choice order.
        addUserAnswerQuestion();
    }

    public void goNext(int no, MTOQuestion question) {
        goNext(no, question, false);
    }

    /**
     * In practicing modes a first answer, or a see request, stores the answer, plays feedback and
     * stays on the page. A later call for an already-answered page falls through and moves on. For
     * example, a first correct answer with a 1.5 s interval schedules goNext after 1500 ms, which
     * then finds the answer saved and advances.
     */
    public void goNext(final int no, final MTOQuestion question, boolean see) {
        MTOQuestionSection section = getSection(mPageNo);
        if (section != null) {
            // section page
        } else {
            if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Practicing
                    || mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing) {
                // Progress before saving is compared with progress after, to detect the moment the
                // question becomes answered.
                mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), no);
                boolean answeredBefore = false;
                if (mQuestionAnswer != null && mQuestionAnswer.answerProgress() > 0) {
                    answeredBefore = true;
                }

                mQuestionAnswer = null;

                // save leaves the answer it wrote in mQuestionAnswer, which is checked and used
                // for correctness below; with see=true it is never null.
                save(no, question, see);

                boolean answerAfter = false;
                if (mQuestionAnswer != null && mQuestionAnswer.answerProgress() > 0) {
                    answerAfter = true;
                }
                if (see || (!answeredBefore && answerAfter)) {
                    // Pre-increment, so the preference is set from the 11th answered question
                    // onward.
                    if (++mAnsweredQuestionCount > 10) {
                        MTOPrefs.setCanShowInterstitialWhenAnswer(true);
                    }

                    // auto move here
                    float interval = MTOPrefs.getPracticeCorrectInterval();
                    boolean autoPageDown = false;

                    if (MTOPrefs.getSoundEffect()) {
                        playAudio(mQuestionAnswer.isCorrect());
                    }
                    // A wrong answer uses the wrong-answer interval and auto-advances only if that
                    // preference is on; a correct answer always auto-advances after the
                    // correct-answer interval.
                    if (!mQuestionAnswer.isCorrect()) {
                        interval = MTOPrefs.getPracticeWrongInterval();
                        autoPageDown = MTOPrefs.getPracticeAutoPageDown();
                    } else {
                        autoPageDown = true;
                    }

                    if (autoPageDown) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                goNext(no, question);
                            }
                        }, (long)(interval * 1000));
                    }

                    if (getView() != null) {
                        getView().refresh();
                    }

                    return;
                }
            }
        }

        // Not on the last page: the answer is saved in answering modes and then the next page is
        // shown. On the last page answering modes open the answer sheet, while viewing and
        // turned-in modes do nothing.
        if (mPageNo + 1 < getPagesCount()) {
            if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing) {
                // Pre-increment, so the preference is set from the 41st forward move in Viewing
                // mode.
                if (++mViewedQuestionCount > 40) {
                    MTOPrefs.setCanShowInterstitialWhenAnswer(true);
                }
            }

            if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Testing ||
                    mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Practicing ||
                    mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing ||
                    mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing) {
                save(no, question);
            }

            goToPage(mPageNo + 1);
        } else {
            // go to answer sheet
            if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Testing ||
                    mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Practicing ||
                    mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing ||
                    mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing) {
                if (getView() != null) {
                    getView().goToAnswerSheet();
                }
            }
        }
    }

    public void goPrev(int no, MTOQuestion question) {
        // On the first page nothing happens; otherwise it saves in answering modes and steps back
        // one page.
        if (mPageNo > 0) {
            if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Testing ||
                    mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Practicing ||
                    mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing ||
                    mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing) {
                save(no, question);
            }

            goToPage(mPageNo - 1);
        }
    }

    /**
     * Testing becomes TurnedIn and every other mode becomes Batch_TurnedIn. The handed-in answer
     * is then loaded by its id, so later answer lookups read the submitted record.
     */
    public void changeToTurnedIn(String examAnswerId) {
        if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Testing) {
            mAnswerModeType = TakeQuestionViewModel.MTOQuestionAnswerModeType_TurnedIn;
        } else {
            mAnswerModeType = TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_TurnedIn;
        }

        mExamAnswerId = examAnswerId;
        mExamAnswer = Globals.examManager().localGetExamAnswer(mExamAnswerId);

        if (getView() != null) {
            getView().refresh();
        }
    }

    /**
     * Testing and Practicing store the current page as the answer's last question. Viewing stores
     * it under the exam answer id "0", and only when there is no question list.
     */
    void saveProgress() {
        // save last viewed question no
        if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Testing
                || mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Practicing) {
            if (mExamAnswer != null) {
                Globals.examManager().localSaveExamAnswerLastQuestionNo(mExamAnswer.Id(), mExamId, mPageNo);
            }
        }

        if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing) {
            if (mQuestionNoes == null) {
                Globals.examManager().localSaveExamAnswerLastQuestionNo("0", mExamId, mPageNo);
            }
        }
    }

    /**
     * Order matters: the current input is saved first, then the page position, then the usage
     * statistics for this answer mode.
     */
    public void exit(int no, MTOQuestion question) {
        save(no, question);

        saveProgress();

        saveUserAnswerStatistics();
    }

    /**
     * Gives an empty message whenever the correct answer may not be shown, so Testing mode never
     * shows scores. Viewing shows the full and part scores. Other modes show the user's score out
     * of the full score once the result is visible.
     */
    public String scoreMessage(int no, MTOQuestion question) {
        if (!canSeeCorrectAnswer(no)) {
            return "";
        }

        if (question == null) {
            return "";
        }

        String message = "";
        Context context = MTestMApplication.sContext;
        if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing) {
            float fullScore = question.getScore();
            float partScore = question.getPartScore();
            if (fullScore > 0 && partScore > 0) {
                // Locale.US keeps the score number formatting the same whatever the device
                // language is.
                message = String.format(Locale.US, context.getString(R.string.full_score_part_score), fullScore, partScore);
            } else if (fullScore > 0) {
                message = String.format(Locale.US, context.getString(R.string.full_score_is), fullScore);
            }
        } else if (canSeeResult(no)) {
            float fullScore = question.getScore();
            if (fullScore > 0) {
                MTOQuestionAnswer questionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), no);
                if (questionAnswer == null) {
                    return "";
                }

                float score = questionAnswer.getScore();
                // Scores come from the stored answer, so a question with no saved answer gives an
                // empty message.
                message = String.format(Locale.US, context.getString(R.string.your_score_is), score, fullScore);
            }
        }

        return message;
    }

    public double getFontSizeRatio() {
/* this retrieves df to calculate in view */
MTODouble df = new MTODouble();
// The MTODouble is an out-parameter filled with the stored ratio, which the view uses to size its
// text.
Globals.examManager().localGetPreferenceExamFontSizeRatio(df, 1.0);

return df.value;
}

public boolean canDecreaseExamFontSizeRatio() {
// The lower limit is 0.7 and is checked without rounding. For example, 0.75 would step to 0.65, so
// it reports false.
MTODouble df = new MTODouble();
Globals.examManager().localGetPreferenceExamFontSizeRatio(df, 1.0);
double ratio = df.value;

ratio -= 0.1;
if (ratio < 0.7) {
return false;
} else {
return true;
}
}

public boolean canIncreaseExamFontSizeRatio() {
// The stepped value is rounded to one decimal before comparing with the 1.9 limit, so 1.8 stepping
// to about 1.9 passes while 1.9 stepping to 2.0 fails.
MTODouble df = new MTODouble();
Globals.examManager().localGetPreferenceExamFontSizeRatio(df, 1.0);
double ratio = df.value;

ratio += 0.1;
if (Math.round(ratio * 10) / 10.0 > 1.9) {
return false;
} else {
return true;
}
}

public double decreaseExamFontSizeRatio() {
// retrieve df to calculate in view and save here
MTODouble df = new MTODouble();
// Applies the same limit as canDecreaseExamFontSizeRatio. At the limit the stored value is
// returned unchanged and nothing is written; otherwise the reduced value is saved and returned.
Globals.examManager().localGetPreferenceExamFontSizeRatio(df, 1.0);

if (df.value - 0.1 < 0.7) {
return df.value;
} else {
df.value -= 0.1;
Globals.examManager().localSetPreferenceExamFontSizeRatio(df.value);

return df.value;
}
}

public double increaseExamFontSizeRatio() {
// retrieve df to calculate in view and save here
MTODouble df = new MTODouble();
// Applies the same rounded limit as canIncreaseExamFontSizeRatio, saving and returning the
// increased value only when it is allowed.
Globals.examManager().localGetPreferenceExamFontSizeRatio(df, 1.0);

if (Math.round((df.value + 0.1) * 10) / 10.0 > 1.9) {
return df.value;
} else {
df.value += 0.1;
Globals.examManager().localSetPreferenceExamFontSizeRatio(df.value);

return df.value;
}
}



// audio
void playAudio(final boolean correct) {
// create and play the player off the main thread
new AsyncTask<Void, Void, Void>() {
@Override
protected Void doInBackground(Void... params) {
// Picks the right or wrong sound by correctness. The player releases itself in its completion
// listener, and when MediaPlayer.create returns null the failure is only logged.
MediaPlayer player = null;
if (correct) {
player = MediaPlayer.create(MTestMApplication.sContext, R.raw.answer_right);
} else {
player = MediaPlayer.create(MTestMApplication.sContext, R.raw.answer_error);
}

if( player != null ) {
Log.d("playAudio", "player is not null");
player.setLooping(false);
player.setVolume( 100, 100 );
player.start();
player.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
@Override
public void onCompletion(MediaPlayer mp) {
mp.release();
}
});
} else {
Log.d("playAudio", "player is null");
}

return null;
}

@Override
protected void onPostExecute(Void aVoid) {
// Nothing runs on the main thread after the sound starts.
super.onPostExecute(aVoid);
}
}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
}

public boolean getCanAnswer(int no) {
MTOInteger canAnswer = new MTOInteger();
// The out-parameter is filled for this exam and number; any nonzero value counts as true.
Globals.examManager().getWrongQuestionCanAnswer(mExamId, no, canAnswer);
return (canAnswer.value != 0);
}

public void canAnswer(int no) {
// Reads the current flag and stores its opposite.
boolean canAnswer = getCanAnswer(no);

Globals.examManager().updateWrongQuestionCanAnswer(mExamId, no, !canAnswer);
}



public boolean isWrongQuestion(MTOQuestion question) {
MTOInteger canAnswer = new MTOInteger();
MTOInteger wrongTimes = new MTOInteger();
MTOInteger wrongCorrectTimes = new MTOInteger();
MTOInteger history = new MTOInteger();

// Counts as a wrong question only when a record exists (a return of 1) and its can-answer value is
// 0.
int retVal = Globals.examManager().localGetWrongQuestionRecord(question.examId(), question.no(), canAnswer, wrongTimes, wrongCorrectTimes, history);
return (retVal == 1 && canAnswer.value == 0);	// NOT can_answer
}

public void removeFromWrongs(MTOQuestion question) {
// Removes this question from the wrong-question records, keyed by the question's own exam id and
// number.
Globals.examManager().localRemoveFromWrongs(question.examId(), question.no());
}

public void addToWrongs(MTOQuestion question) {
Globals.examManager().localAddToWrongs(question.examId(), question.no());
}


// usage duration
public void startExamRankPause() {
// Uses the current mExam, which goToPage may have switched to the exam of the page now shown.
Globals.examManager().localStartExamRankPause(mExam.Id());
}

public void endExamRankPause() {
Globals.examManager().localEndExamRankPause(mExam.Id());
}

public void startUserAnswerPause() {
// Keyed by the user answer mode worked out in onCreate, not by the exam.
Globals.examManager().localStartUserAnswerPause(mUserAnswerMode);
}

public void endUserAnswerPause() {
Globals.examManager().localEndUserAnswerPause(mUserAnswerMode);
}

private void addUserAnswerQuestion() {
// Nothing is recorded when the current page has no loadable question.
MTOQuestion question = getQuestion(mPageNo);
if (question == null) {
return;
}

Globals.examManager().localAddUserAnswerQuestion(mUserAnswerMode, mExam.Id(), question.no());
}

private void saveUserAnswerStatistics() {
// Hands the collected answer statistics for this user answer mode to the exam manager to store.
Globals.examManager().localSaveUserAnswerStatistics(mUserAnswerMode);
}

// calculated properties
// exam title with version
public String examTitle() {
// Appends the version after " v" when one exists; for example, title "Math" with version "2" gives
// "Math v2", and an empty version gives "Math".
if (mExam == null) {
return "";
} else if (TextUtils.isEmpty(mExam.version())) {
return mExam.title();
} else {
return mExam.title() + " v" + mExam.version();
}
}

// note text
public void getQuestionNoted(int no, MTOInteger noted, MTOString notedContent) {
// Fills the caller's out-parameters for mExamId and the given number; the last content output is
// discarded.
Globals.examManager().localGetQuestionNoted(mExamId, no, noted, notedContent, new MTOString());
}

public boolean questionIsUDBQuestion(int pageNo) {
// Asks the exam manager about the page's own exam id and question number.
QuestionPage page = mPages.get(pageNo);
return Globals.examManager().udbLocalIsUDBQuestion(page.examId(), page.questionNo());
}

/////////////////////////////////
// lifecycle
@Override
public void onSaveInstanceState(Bundle outState) {
super.onSaveInstanceState(outState);

// The keys must match those read in onCreate; the current mPageNo is saved and later restored into
// mQuestionPage, which becomes the starting page.
outState.putInt("answer_mode_type", mAnswerModeType);
outState.putInt("page_no", mPageNo);
outState.putBoolean("duration_down", mDurationDown);
outState.putString("exam_answer_id", mExamAnswerId);
}

@Override
public void onDestroy() {
super.onDestroy();
}
}
