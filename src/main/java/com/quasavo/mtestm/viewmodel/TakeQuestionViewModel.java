/*
 * Runs one session of answering, practicing, viewing or grading an exam's questions and feeds an
 * ITakeQuestionView. onCreate reads launch arguments and saved state, loads or creates the exam
 * answer through Globals.examManager(), lays out question and section pages, and picks the
 * starting page. Navigation (goNext, goPrev, goToPage, goToPageForPageScroll) first calls save,
 * which asks the view to refill mQuestionAnswer and then persists it, and then records the
 * position with saveProgress. Nearly every method branches on mAnswerModeType and mQuestionType.
 * Most lookups overwrite the shared mQuestionAnswer. Timing, pause records, turn-in scoring,
 * favorites, notes, wrong-question lists and font-size preferences all go through the same exam
 * manager.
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
import com.quasavo.mtestm.common.MTOCorrectAnswerDesc;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTODouble;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOFloat;
import com.quasavo.mtestm.common.MTOHomeworkAnswerMark;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionAnswer;
import com.quasavo.mtestm.common.MTOQuestionAnswerMM;
import com.quasavo.mtestm.common.MTOQuestionSection;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.model.GroupHomework;
import com.quasavo.mtestm.model.QuestionPage;
import com.quasavo.mtestm.viewinterface.ITakeQuestionView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Holds the state of one screen session. onCreate must run before any other method, because it
 * sets mExam, mExamAnswer and mPages, which most methods read without a null check.
 */
public class TakeQuestionViewModel extends AbstractViewModel<ITakeQuestionView> {

    /**
     * Values for mQuestionType, read from ARG_MTOQUESTION_TYPE, with Normal when the key is
     * absent. With Answer and MarkAnswer, answer lookups go to the group member's answers under
     * mHomework instead of mExamAnswer. With MarkAnswer and ModifyScore, save only asks the view
     * to fill data.
     */
    public final static int MTOQuestionType_Normal = 0;
    public final static int MTOQuestionType_Answer = 1;
    public final static int MTOQuestionType_Homework = 2;
    public final static int MTOQuestionType_UploadHomework = 3;
    public final static int MTOQuestionType_ModifyScore = 4;
    public final static int MTOQuestionType_MarkAnswer = 5;

    /**
     * Values for mAnswerModeType. In onCreate, Testing and Practicing reuse or create a persisted
     * exam answer, the two batch working modes build an unsaved one, and Viewing and TurnedIn keep
     * whatever the answer id loaded. changeToTurnedIn moves Batch_Testing to Batch_TurnedIn and
     * any other mode to TurnedIn.
     */
    public static final int MTOQuestionAnswerModeType_Testing = 0;
    public static final int MTOQuestionAnswerModeType_Practicing = 1;
    public static final int MTOQuestionAnswerModeType_Viewing = 2;
    public static final int MTOQuestionAnswerModeType_TurnedIn = 3;
    public static final int MTOQuestionAnswerModeType_Batch_Practicing = 4;
    public static final int MTOQuestionAnswerModeType_Batch_Testing = 5;
    public static final int MTOQuestionAnswerModeType_Batch_TurnedIn = 6;

    /**
     * Values for mBatchModeType, which stays -1 when ARG_BATCH_MODE_TYPE is absent. Each value
     * selects its own key for the stored last position in both onCreate and saveProgress. Any
     * value other than Favorites or Notes shares the Wrongs key.
     */
    public final static int MTOBatchModeType_Favorites = 0;
    public final static int MTOBatchModeType_Notes = 1;
    public final static int MTOBatchModeType_Wrongs = 2;

    /**
     * Bundle keys read by onCreate. ARG_QUESTION_NO gives a start page used by the homework,
     * marking and score types. ARG_GOTO_QUESTION_NO gives a question number that onCreate converts
     * to a page index.
     */
    public static final String ARG_EXAM_ID = "ARG_EXAM_ID";
    public static final String ARG_EXAM_ANSWER_ID = "ARG_EXAM_ANSWER_ID";
    public static final String ARG_ANSWER_MODE_TYPE = "ARG_ANSWER_MODE_TYPE";
    public static final String ARG_QUESTION_NOES = "ARG_QUESTION_NOES";
    public static final String ARG_QUESTION_NO = "ARG_QUESTION_NO";
    public static final String ARG_GOTO_QUESTION_NO = "ARG_GOTO_QUESTION_NO";
    public static final String ARG_MTOQUESTION_TYPE = "ARG_MTOQUESTION_TYPE";
    public static final String ARG_HOMEWORK = "ARG_HOMEWORK";
    public static final String ARG_GROUP_MEMBER_ID = "ARG_GROUP_MEMBER_ID";
    public static final String ARG_IS_WRONG_PRACTICE = "ARG_IS_WRONG_PRACTICE";
    public static final String ARG_BATCH_MODE_TYPE = "ARG_BATCH_MODE_TYPE";

    static final String TAG = "TakeQuestionViewModel";

    /**
     * Ids of the exam and of its answer. mExamAnswerId can be replaced by saved state, by turnIn
     * and by changeToTurnedIn, and onSaveInstanceState writes it out.
     */
    String mExamId;
    String mExamAnswerId;

    MTOExam mExam;
    GroupHomework mHomework;
    MTOExamAnswer mExamAnswer;
    /**
     * Scratch slot for the answer of the question currently being handled. Most lookups below
     * overwrite it, and save depends on the view refilling it during fillData. Any lookup called
     * between those two steps would replace the answer that save then persists.
     */
    MTOQuestionAnswer mQuestionAnswer;
    /**
     * One entry per displayed page, built by createPages. Section pages are mixed in with question
     * pages, so page indexes and question numbers stop matching as soon as any section exists.
     */
    ArrayList<QuestionPage> mPages;

    int mAnswerModeType;
    /**
     * Index into mPages of the page on screen. saveProgress stores this page index, not a question
     * number, as the last position.
     */
    int mPageNo;
    /**
     * True when the timer shows time left instead of time used. durationDown toggles it, and each
     * updateExamDuration call recomputes it in Testing.
     */
    boolean mDurationDown;
    /**
     * Explicit list of question numbers to show. When it is non-empty, it replaces the exam's own
     * layout in createPages and defines the question count and indexes in the batch modes.
     */
    int[] mQuestionNoes;
    /**
     * -1 means no target question was given; it is set only when ARG_GOTO_QUESTION_NO is present.
     */
    int mGotoQuestionNo;
    int mQuestionType;
    /**
     * Start page from ARG_QUESTION_NO, 0 when absent, applied only to the non-Normal question
     * types.
     */
    int mQuestionPage;
    String mGroupMemberId = null;
    /**
     * Null until the first questionViewSetScore call, which sizes it to the exam's question count
     * and indexes it by question number.
     */
    ArrayList<Boolean> mQuestionScoreUpdates = null;
    boolean mIsWrongPractice;
    int mBatchModeType;
    /**
     * Counters for this session only. More than 10 newly answered questions in the practice modes,
     * or more than 40 forward moves while Viewing, set the interstitial preference through
     * MTOPrefs.
     */
    int mAnsweredQuestionCount;
    int mViewedQuestionCount;
    /**
     * Assigned only for MTOQuestionType_Normal: 3 for the viewing and turned-in modes, 2 for the
     * two testing modes, 1 otherwise. Every method that passes it on is guarded by the same type
     * check, so other types never pass the unassigned 0.
     */
    int mUserAnswerMode;

    /**
     * Builds the session in a fixed order: launch arguments, defaults, saved state, the exam, the
     * exam answer, mode-specific setup, saved state again, pages, and finally the start page. A
     * later step can overwrite the page an earlier step chose, so this order decides which start
     * position wins.
     */
    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        // Defaults set before the arguments are read, so missing keys leave the -1 sentinels and
        // false in place.
        mIsWrongPractice = false;
        mBatchModeType = -1;
        mGotoQuestionNo = -1;
        if (arguments != null) {
            Log.d(TAG, "arguments is not null");
            mExamId = arguments.getString(ARG_EXAM_ID);
            mExamAnswerId = arguments.getString(ARG_EXAM_ANSWER_ID);
            // Bundle.getInt yields 0 for a missing key, so without ARG_ANSWER_MODE_TYPE the
            // session runs as Testing.
            mAnswerModeType = arguments.getInt(ARG_ANSWER_MODE_TYPE);
            mQuestionNoes = arguments.getIntArray(ARG_QUESTION_NOES);
            if (arguments.containsKey(ARG_GOTO_QUESTION_NO)) {
                mGotoQuestionNo = arguments.getInt(ARG_GOTO_QUESTION_NO);
            }
            mQuestionPage = arguments.getInt(ARG_QUESTION_NO);
            if(arguments.containsKey(ARG_MTOQUESTION_TYPE)) {
                mQuestionType = arguments.getInt(ARG_MTOQUESTION_TYPE);
            }else {
                mQuestionType = MTOQuestionType_Normal;
            }

            // Null when the key is absent. The Answer and MarkAnswer types later call
            // mHomework.Id() unguarded, so those types need ARG_HOMEWORK.
            mHomework = (GroupHomework)arguments.getSerializable(ARG_HOMEWORK);
            mGroupMemberId = arguments.getString(ARG_GROUP_MEMBER_ID);

            if(arguments.containsKey(ARG_IS_WRONG_PRACTICE)) {
                mIsWrongPractice = arguments.getBoolean(ARG_IS_WRONG_PRACTICE, false);
            }
            if(arguments.containsKey(ARG_BATCH_MODE_TYPE)) {
                mBatchModeType = arguments.getInt(ARG_BATCH_MODE_TYPE);
            }
        }
        else {
            Log.d(TAG, "arguments is null");
        }

        mPages = new ArrayList<>();

        mPageNo = 0;
        mAnsweredQuestionCount = 0;
        mViewedQuestionCount = 0;

        // First restore, so an answer id and question list from before a recreation are the ones
        // used when the exam answer is loaded below.
        if (savedInstanceState != null) {
            mAnswerModeType = savedInstanceState.getInt("answer_mode_type");
            mPageNo = savedInstanceState.getInt("page_no");
            mDurationDown = savedInstanceState.getBoolean("duration_down");
            mQuestionNoes = savedInstanceState.getIntArray("question_noes");
            mExamAnswerId = savedInstanceState.getString("exam_answer_id");
        }

        MTOExamManager manager = Globals.examManager();
        mExam = manager.localGetExam(mExamId);

        // For group answer types, the id only decides whether a lookup happens; the member's
        // answer is then found by homework id and member id instead.
        if(mExamAnswerId != null) {
            if(mQuestionType == MTOQuestionType_Answer || mQuestionType == MTOQuestionType_MarkAnswer) {
                mExamAnswer = manager.localGetMTGroupMemberAnswer(mHomework.Id(), mGroupMemberId);
            }else {
                mExamAnswer = Globals.examManager().localGetExamAnswer(mExamAnswerId);
            }
        }

        // Cleared here and put back below from saved state when that exists.
        mDurationDown = false;
        if (mAnswerModeType == MTOQuestionAnswerModeType_Testing) {
            // In Testing, the answer returned by localExamIsHandedIn(mExamId, true) replaces
            // anything loaded by id. A new test starts only when that call returns null.
            mExamAnswer = Globals.examManager().localExamIsHandedIn(mExamId, true);
            if (mExamAnswer == null) {
                // The homework's randomization flag takes precedence over the exam's. With neither
                // set, localUnRandomExamQuestionNoes resets the order before the new answer is
                // created.
                if(mHomework != null && mHomework.randomQuestions()) {
                    Globals.examManager().localRandomExamQuestionNoes(mExamId);
                }
                else if (mExam.randomQuestions()) {
                    Globals.examManager().localRandomExamQuestionNoes(mExamId);
                }
                else {
                    Globals.examManager().localUnRandomExamQuestionNoes(mExamId);
                }

                mExamAnswer = new MTOExamAnswer();
                mExamAnswer.setExamId(mExamId);
                mExamAnswer.setIsTest(true);
                mExamAnswer.setStarted(new Date());
                mExamAnswer.setDuration(0);
                // Saved at once so the answer has an Id before the last-position lookup and the
                // pause calls use it.
                Globals.examManager().localSaveExamAnswer(mExamAnswer, MTOPrefs.getARWContCorrectTimes());
            }
        }
        else if(mAnswerModeType == MTOQuestionAnswerModeType_Practicing) {
            // Practice keeps an answer already loaded by id. Only without one does it try
            // localExamIsHandedIn(mExamId, false), and then a fresh saved answer.
            if(mExamAnswer == null) {
                mExamAnswer = Globals.examManager().localExamIsHandedIn(mExamId, false);
                if(mExamAnswer == null) {
                    mExamAnswer = new MTOExamAnswer();
                    mExamAnswer.setExamId(mExamId);
                    mExamAnswer.setIsTest(false);
                    mExamAnswer.setStarted(new Date());
                    mExamAnswer.setDuration(0);
                    Globals.examManager().localSaveExamAnswer(mExamAnswer, MTOPrefs.getARWContCorrectTimes());
                }
            }
        }
        else if(mAnswerModeType == MTOQuestionAnswerModeType_Batch_Practicing ||
                mAnswerModeType == MTOQuestionAnswerModeType_Batch_Testing) {
            // Batch answers are flagged as batch practice but not saved here. save and the
            // media-file methods persist them on first use, when isNewAnswer reports it.
            mExamAnswer = new MTOExamAnswer();
            mExamAnswer.setExamId(mExamId);
            mExamAnswer.setIsTest(false);
            mExamAnswer.setStarted(new Date());
            mExamAnswer.setDuration(0);
            mExamAnswer.setIsBatchPractice(true);
        }

        // Second restore: it puts back mDurationDown, which was cleared above, and reasserts the
        // mode, page and question list before the pages are built.
        if (savedInstanceState != null) {
            mAnswerModeType = savedInstanceState.getInt("answer_mode_type");
            mPageNo = savedInstanceState.getInt("page_no");
            mDurationDown = savedInstanceState.getBoolean("duration_down");
            mQuestionNoes = savedInstanceState.getIntArray("question_noes");
        }

        // Must come after mQuestionNoes, mQuestionType, mHomework and mExam are final, since
        // createPages reads all of them.
        createPages();

        // For testing and practice, the stored last position replaces both the default and any
        // restored page. The result is used only when the lookup returns 0.
        if ((mAnswerModeType == MTOQuestionAnswerModeType_Practicing || mAnswerModeType == MTOQuestionAnswerModeType_Testing)
                && mExamAnswer.Id() != null) {
            MTOInteger lastQuestionNo = new MTOInteger();
            int err = Globals.examManager().localGetExamAnswerLastQuestionNo(mExamAnswer.Id(), mExamId, lastQuestionNo);
            if (err == 0) {
                mPageNo = lastQuestionNo.value;
            }
        }

        // Viewing the whole exam keeps its position under the fixed key "0". A viewing session
        // with an explicit question list neither resumes nor stores a position.
        if (mAnswerModeType == MTOQuestionAnswerModeType_Viewing && mQuestionNoes == null) {
            MTOInteger lastQuestionNo = new MTOInteger();
            int err = Globals.examManager().localGetExamAnswerLastQuestionNo("0", mExamId, lastQuestionNo);
            if (err == 0) {
                mPageNo = lastQuestionNo.value;
            }
        }

        // Batch practice resumes under the key for its batch mode. A stored position at or past
        // the list length falls back to the first page; for example, a stored 7 with a five-entry
        // list starts at 0.
        if(mAnswerModeType == MTOQuestionAnswerModeType_Batch_Practicing && mQuestionNoes != null &&
            mBatchModeType != -1) {
            MTOInteger lastQuestionNo = new MTOInteger();
            int err = -1;
            String key = "";
            if(mBatchModeType == MTOBatchModeType_Favorites) {
                key = "-2";
            }
            else if(mBatchModeType == MTOBatchModeType_Notes) {
                key = "-3";
            }
            else {
                key = "-1";
            }
            err = Globals.examManager().localGetExamAnswerLastQuestionNo(key, mExamId, lastQuestionNo);
            if (err == 0) {
                mPageNo = lastQuestionNo.value;
            }
            if(mPageNo >= mQuestionNoes.length) {
                mPageNo = 0;
            }
        }

        // These types open at the page passed in ARG_QUESTION_NO, replacing any resumed position,
        // unless a saved page is restored.
        if(savedInstanceState == null && (mQuestionType == MTOQuestionType_Answer || mQuestionType == MTOQuestionType_MarkAnswer ||
                mQuestionType == MTOQuestionType_Homework || mQuestionType == MTOQuestionType_UploadHomework ||
                mQuestionType == MTOQuestionType_ModifyScore )) {
            mPageNo = mQuestionPage;
        }

        // Batch_Practicing falls into the last branch together with Practicing and gets 1.
        if(mQuestionType == MTOQuestionType_Normal) {
            if(mAnswerModeType == MTOQuestionAnswerModeType_Viewing ||
                    mAnswerModeType == MTOQuestionAnswerModeType_TurnedIn ||
                    mAnswerModeType == MTOQuestionAnswerModeType_Batch_TurnedIn) {
                mUserAnswerMode = 3;
            }else if(mAnswerModeType == MTOQuestionAnswerModeType_Testing ||
                    mAnswerModeType == MTOQuestionAnswerModeType_Batch_Testing) {
                mUserAnswerMode = 2;
            } else {
                mUserAnswerMode = 1;
            }
        }

        // The goto question applies only while the page is still 0. For example, a resumed page of
        // 0 with ARG_GOTO_QUESTION_NO 3 opens whichever page holds question 3, while a resumed
        // page of 4 ignores the argument.
        if(mPageNo == 0) {
            if(mGotoQuestionNo >= 0) {
                mPageNo = getPageNoWithQuestionNo(mGotoQuestionNo);
            }
        }
    }

    /**
     * Refreshes the view on every bind, so a recreated view shows the current page state without a
     * separate call.
     */
    @Override
    public void onBindView(ITakeQuestionView view) {
        super.onBindView(view);

        if(getView() != null) {
            getView().refresh();
        }
    }

    /**
     * Sets the favorite and note buttons for the page at mPageNo. Section pages disable both and
     * stop there; question pages enable them and show the stored flags for the given question.
     */
    public void refreshView(MTOQuestion question) {
        MTOQuestionSection questionSection = getSection(mPageNo);
        if(questionSection == null) {
            if (getView() != null) {
                getView().setFavBarButtonEnabled(true);
                getView().setNoteBarButtonEnabled(true);
            }
        }else {
            if (getView() != null) {
                getView().setFavBarButtonEnabled(false);
                getView().setNoteBarButtonEnabled(false);
            }
        }

        if(questionSection != null)
            return;

        // A null question leaves the buttons enabled but with their previous favorite and note
        // state.
        if(question == null)
            return;

        //refresh fav bar button
        MTOInteger favorited = new MTOInteger();
        Globals.examManager().localGetQuestionFavorited(mExamId, question.no(), favorited);
        // Only a stored value of 1 counts as favorited, and the same rule applies to the noted
        // flag below.
        boolean isFavorited = (favorited.value == 1) ? true : false;
        if(getView() != null) {
            getView().setFavBarButtonFavorited(isFavorited);
        }

        //refresh note bar button
        MTOInteger noted = new MTOInteger();
        MTOString note = new MTOString();
        Globals.examManager().localGetQuestionNoted(mExamId, question.no(), noted, note, new MTOString());
        boolean isNoted = (noted.value == 1) ? true : false;
        if(getView() != null) {
            getView().setNoteBarButtonNoted(isNoted);
        }
    }

    /**
     * Reads the current flag and writes its opposite: 0 becomes favorited, and any other value
     * becomes not favorited. The button is then updated directly instead of re-reading storage.
     */
    public void toggleFavorited(MTOQuestion question) {
        if(question == null)
            return;

        MTOInteger favorited = new MTOInteger();
        Globals.examManager().localGetQuestionFavorited(mExamId, question.no(), favorited);
        boolean isFavorted = false;
        if(favorited.value == 0)
            isFavorted = true;
        Globals.examManager().localSetQuestionFavorited(mExamId, question.no(), isFavorted);

        //refresh fav bar button
        if(getView() != null) {
            getView().setFavBarButtonFavorited(isFavorted);
        }
    }

    /**
     * Same note check as in refreshView, but keyed by a question number, so the button can be
     * updated without a question object.
     */
    public void refreshNoted(int questionNo) {
        //refresh note bar button
        MTOInteger noted = new MTOInteger();
        MTOString note = new MTOString();
        Globals.examManager().localGetQuestionNoted(mExamId, questionNo, noted, note, new MTOString());
        boolean isNoted = (noted.value == 1) ? true : false;
        if(getView() != null) {
            getView().setNoteBarButtonNoted(isNoted);
        }
    }

    public int getQuestionType() {
        return mQuestionType;
    }
    public GroupHomework getHomework() {
        return mHomework;
    }
    public String getMemberId() {
        return mGroupMemberId;
    }

    /**
     * Pushes the formatted timer to the view. In countdown it shows limit minus elapsed; for
     * example, with a limit of 3600 and 3100 elapsed it shows 500, and nearEnd is true because
     * 3100 is more than 3600 - 600. Without a limit nearEnd stays false.
     */
    void showDuration() {
        boolean nearEnd = false;
        if (mAnswerModeType == MTOQuestionAnswerModeType_Testing && mExam.duration() > 0 &&
                mExamAnswer.duration() > mExam.duration() - 600) {
            nearEnd = true;
        }

        if(mDurationDown) {
            String str = MTODataConverter.localizedTimerDuration(mExam.duration() - mExamAnswer.duration());
            if(getView() != null) {
                getView().showDuration(str, nearEnd);
            }
        }
        else {
            String str = MTODataConverter.localizedTimerDuration(mExamAnswer.duration());
            if(getView() != null) {
                getView().showDuration(str, nearEnd);
            }
        }
    }

    /**
     * Only Testing can switch between counting up and counting down; in other modes the call does
     * nothing.
     */
    public void durationDown() {
        if(mAnswerModeType == MTOQuestionAnswerModeType_Testing) {
            mDurationDown = !mDurationDown;
            showDuration();
        }
    }

    /**
     * Pause bookkeeping applies only to an unsubmitted Testing answer. endAnswerPause closes a
     * pause that startAnswerPause opened, and exit is the method here that opens one.
     */
    public void endAnswerPause() {
        if(mAnswerModeType == MTOQuestionAnswerModeType_Testing && !mExamAnswer.handedIn()) {
            Globals.examManager().localEndAnswerPause(mExamId, mExamAnswer.Id());
        }
    }

    public void startAnswerPause() {
        if(mAnswerModeType == MTOQuestionAnswerModeType_Testing && !mExamAnswer.handedIn()) {
            Globals.examManager().localStartAnswerPause(mExamId, mExamAnswer.Id());
        }
    }

    /**
     * Elapsed time is wall-clock seconds since the answer started. In Testing, the stored pause
     * time is subtracted and the result is capped at the exam limit, and the capped value is
     * stored before the display updates.
     */
    public boolean updateExamDuration() {
        long seconds = ( (new Date()).getTime() - mExamAnswer.started().getTime() ) / 1000;
        MTOInteger pauseDuration = new MTOInteger();
        if (mAnswerModeType == MTOQuestionAnswerModeType_Testing) {
            Globals.examManager().localGetAnswerPauseDuration(mExamId, mExamAnswer.Id(), pauseDuration);
            seconds -= pauseDuration.value;
            if(seconds > mExam.duration()) {
                seconds = mExam.duration();
            }

            mDurationDown = false;
            // This compares the duration stored by the previous call, because setDuration runs
            // below. Each tick in Testing forces countdown within 600 of a positive limit and
            // count-up otherwise, overriding a manual durationDown toggle.
            if (mExam.duration() > 0 && mExamAnswer.duration() > mExam.duration() - 600) {
                mDurationDown = true;
            }
        }
        mExamAnswer.setDuration( (int)seconds );

        showDuration();

        // Returns false once the limit is reached. For example, a limit of 3000 with 3600 seconds
        // elapsed is capped to 3000, which equals the limit, so timeToHandedIn fires. A limit of 0
        // never triggers this.
        if (mAnswerModeType == MTOQuestionAnswerModeType_Testing && mExam.duration() > 0 && !mExamAnswer.handedIn()) {
            if(mExamAnswer.duration() >= mExam.duration()) {
                if(getView() != null) {
                    getView().timeToHandedIn();
                }
                return  false;
            }
        }
        return true;
    }

    /**
     * Finalizes the answer. It marks it handed in, computes the final duration the same way as
     * updateExamDuration, deletes the pause record, fills in the counts and score from the stored
     * totals, and saves it.
     */
    public void turnIn() {
        mExamAnswer.setHandedIn(true);
        mExamAnswer.setEnded(new Date());
        long seconds = ( (new Date()).getTime() - mExamAnswer.started().getTime() ) / 1000;
        MTOInteger pauseDuration = new MTOInteger();
        if(mAnswerModeType == MTOQuestionAnswerModeType_Testing) {
            Globals.examManager().localGetAnswerPauseDuration(mExamId, mExamAnswer.Id(), pauseDuration);
            seconds -= pauseDuration.value;
            if (seconds > mExam.duration()) {
                seconds = mExam.duration();
            }
        }

        mExamAnswer.setDuration((int)seconds);

        Globals.examManager().localDeleteAnswerPauseDuration(mExamId, mExamAnswer.Id());

        MTOInteger answeredCount = new MTOInteger();
        MTOInteger wrongsCount = new MTOInteger();
        MTOInteger correctsCount = new MTOInteger();
        MTOFloat score = new MTOFloat();
        Globals.examManager().localGetExamAnswerTotal(mExamAnswer.Id(), answeredCount, wrongsCount, correctsCount, score);
        MTOInteger unsupportedQuestionsCount = new MTOInteger();
        Globals.examManager().localGetExamAnswerUnsupportedCount(mExamId, unsupportedQuestionsCount);
        mExamAnswer.setCorrects(correctsCount.value);
        mExamAnswer.setWrongs(wrongsCount.value);
        // Unanswered is whatever is left of the exam's questions. For example, 20 questions with 7
        // correct, 10 wrong and 1 unsupported leaves 2.
        mExamAnswer.setUnanswers(mExam.questionsCount() - correctsCount.value - wrongsCount.value - unsupportedQuestionsCount.value);
        // Without a maximum score, the score is the percentage of correct questions; for example,
        // 7 correct of 20 gives 35.0. Otherwise the score summed by localGetExamAnswerTotal is
        // used.
        if(mExam.maximumScore() == 0) {
            double exact = 100.0 * correctsCount.value / mExam.questionsCount();
            mExamAnswer.setScore((float)exact);
        }
        else {
            mExamAnswer.setScore(score.value);
        }
        Globals.examManager().localSaveExamAnswer(mExamAnswer, MTOPrefs.getARWContCorrectTimes());
        // Keeps the id current after the save, so onSaveInstanceState writes the submitted
        // answer's id.
        mExamAnswerId = mExamAnswer.Id();
    }

    /**
     * Rebuilds mPages from scratch. An explicit question list wins, then the marked answers for
     * MarkAnswer, then the exam's own layout with section pages inserted.
     */
    void createPages() {
        mPages.clear();

        // One page per listed number, in list order; sections are never inserted in this case.
        if (mQuestionNoes != null && mQuestionNoes.length > 0) {
            for (int i = 0; i < mQuestionNoes.length; i++) {
                QuestionPage page = new QuestionPage(mPages.size(), i, mQuestionNoes[i]);
                mPages.add(page);
            }
            return;
        }

        // Pages follow the member's marked answers, one per entry, using each entry's number. A
        // null array gives no pages.
        if(mQuestionType == MTOQuestionType_MarkAnswer) {
            MTOHomeworkAnswerMark[] homeworkMemberQuestionAnswers = Globals.examManager().localGetHomeworkMemberAnswerMarks(mHomework.Id(), mGroupMemberId);

            for(int i = 0; homeworkMemberQuestionAnswers != null && i < homeworkMemberQuestionAnswers.length; i++) {
                QuestionPage page = new QuestionPage(mPages.size(), i, homeworkMemberQuestionAnswers[i].no());
                mPages.add(page);
            }
            return;
        }

        int sectionNo = 0;
        int questionNo = 0;
        // Walks sections by increasing number until the manager returns null, emitting the
        // questions before each section's start and then the section page. For example, sections
        // starting at 0 and 3 in a five-question exam give S0, Q0, Q1, Q2, S1, Q3, Q4.
        while (true) {
            MTOQuestionSection section = Globals.examManager().localGetExamQuestionSection(mExam.Id(), sectionNo);
            if (section == null) {
                // After the last section, every remaining question up to the exam's count gets its
                // own page.
                while(questionNo < mExam.questionsCount()) {
                    QuestionPage aPage = new QuestionPage(mPages.size(), questionNo, questionNo);
                    mPages.add(aPage);
                    questionNo++;
                }

                Log.d(TAG, "createPages end");
                return;
            }

            // A start at or below the questions already emitted adds no question pages, so a
            // section page directly follows the previous one.
            if (section.startQuestionNo() > questionNo) {
                while(questionNo < section.startQuestionNo()) {
                    QuestionPage aPage = new QuestionPage(mPages.size(), questionNo, questionNo);
                    mPages.add(aPage);
                    questionNo++;
                }
            }

            QuestionPage aPage = new QuestionPage(mPages.size());
            aPage.toSectionPage(sectionNo);
            mPages.add(aPage);

            sectionNo++;
        }
    }

    public String getExamId() {
        return mExamId;
    }
    public int getAnswerModeType() {
        return mAnswerModeType;
    }
    public String getAnswerId() {
        return mExamAnswer.Id();
    }
    public long getExamDuration() {
        return mExamAnswer.duration();
    }

    public int[] getQuestionNoes() {
        return mQuestionNoes;
    }
    public int getPagesCount() {
        return mPages.size();
    }
    /**
     * Returns the section for a section page and null for a question page. The index must lie
     * inside mPages, since ArrayList.get throws otherwise.
     */
    public MTOQuestionSection getSection(int pageNo) {
        QuestionPage page = mPages.get(pageNo);
        if(page.isSection()) {
            return Globals.examManager().localGetExamQuestionSection(mExam.Id(), page.sectionNo());
        }
        return null;
    }
    /**
     * Returns the question for a page and sets its option order. A stored answer's order is
     * reused, so a shuffle stays stable across visits; with no stored answer a new shuffle is
     * made. Section pages and out-of-range question numbers give null.
     */
    public MTOQuestion getQuestion(int pageNo) {
        QuestionPage page = mPages.get(pageNo);
        if(page == null)
            return null;

        if(page.isSection())
            return null;

        int questionNo = page.questionNo();
        if(questionNo < 0 || questionNo >= mExam.questionsCount())
            return null;

        MTOQuestion question = null;
        // Testing and TurnedIn go through the virtual-number lookup; every other mode reads the
        // question number directly.
        if (mAnswerModeType == MTOQuestionAnswerModeType_Testing || mAnswerModeType == MTOQuestionAnswerModeType_TurnedIn) {
            question = Globals.examManager().localGetExamQuestionFromVirtualNo(mExam.Id(), questionNo);
        }
        else {
            question = Globals.examManager().localGetExamQuestion(mExam.Id(), questionNo);
        }

        if(mExamAnswer != null) {
            if(mQuestionType == MTOQuestionType_Answer || mQuestionType == MTOQuestionType_MarkAnswer) {
                mQuestionAnswer = Globals.examManager().localGetMTGroupMemberQuestionAnswer(mHomework.Id(), mGroupMemberId, question.no());
            }else {
                mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), question.no());
            }

            // The stored option order is copied onto the question. save later writes the
            // question's order back into the answer, so the two round-trip.
            if (mQuestionAnswer != null) {
                Log.d(TAG, question.no() + " mQuestionAnswer!=null setChoiceOptionNoes = " + mQuestionAnswer.getChoiceOptionNoes());
                question.setChoiceOptionNoes(mQuestionAnswer.getChoiceOptionNoes());
            }
            else{
                // A first visit shuffles options in Testing every time, and in the practice and
                // batch modes only when the practice randomization preference is on. Viewing and
                // TurnedIn keep the stored order.
                if (mAnswerModeType == MTOQuestionAnswerModeType_Testing) {
                    //first time to answer
                    question.setRandomizedChoiceOptionNoes();
                    Log.d(TAG, question.no() + " Randomized setChoiceOptionNoes = " + question.getChoiceOptionNoes());
                }else if(mAnswerModeType == MTOQuestionAnswerModeType_Practicing ||
                        mAnswerModeType == MTOQuestionAnswerModeType_Batch_Practicing ||
                        mAnswerModeType == MTOQuestionAnswerModeType_Batch_Testing) {
                    if(MTOPrefs.getPracticeChoiceRandomization()) {
                        question.setRandomizedChoiceOptionNoes();
                        Log.d(TAG, question.no() + " Randomized setChoiceOptionNoes = " + question.getChoiceOptionNoes());
                    }
                }
            }
        }

        return question;
    }

    /**
     * Group answer types read the member's media by homework and member; other types need an exam
     * answer and return null without one.
     */
    public MTOQuestionAnswerMM getQuestionAnswerMM(int questionNo) {
        if(mQuestionType == MTOQuestionType_Answer || mQuestionType == MTOQuestionType_MarkAnswer) {
            return Globals.examManager().localGetMTGroupMemberQuestionAnswerMM(mHomework.Id(), mGroupMemberId, questionNo);
        }
        if(mExamAnswer == null)
            return null;
        return Globals.examManager().localGetExamQuestionAnswerMM(mExamAnswer.Id(), questionNo);
    }

    /**
     * Maps a question number to a page index. In the batch modes, pages line up with list
     * positions, so the number is returned as is if it is below the page count. Otherwise it scans
     * pages, skipping sections; in the S0, Q0, Q1, Q2, S1, Q3 layout, question 3 maps to page 5. A
     * number that is not found gives 0.
     */
    public int getPageNoWithQuestionNo(int questionNo) {
        if(mAnswerModeType == MTOQuestionAnswerModeType_Batch_Practicing ||
                mAnswerModeType == MTOQuestionAnswerModeType_Batch_Testing ||
                mAnswerModeType == MTOQuestionAnswerModeType_Batch_TurnedIn) {
            if(questionNo < mPages.size()) {
                return questionNo;
            }
            return 0;
        }
        for(int i = 0; i < mPages.size(); i++) {
            QuestionPage page = mPages.get(i);
            if(page.isSection())
                continue;

            if(page.questionNo() == questionNo)
                return i;
        }
        return 0;
    }

    public String getAttachedFilePath(String filename) {
        return Globals.examManager().localGetExamAttachedFile(mExamId, filename);
    }
    /**
     * Group answer types key media by the member id where other types use the exam answer's Id.
     */
    public String getAnswerMMFilePath(String filename) {
        if(mQuestionType == MTOQuestionType_Answer || mQuestionType == MTOQuestionType_MarkAnswer) {
            return Globals.examManager().localGetExamAnswerMMFile(mExamId, mGroupMemberId, filename);
        }
        return Globals.examManager().localGetExamAnswerMMFile(mExamId, mExamAnswer.Id(), filename);
    }
    /**
     * Saves a new answer first so it has an Id to file the media under. This variant passes media
     * kind 1 and the audio variant passes 2, and the stored name comes back in outName.
     */
    public void saveExamAnswerImageFile(String sourceFilePath, int questionNo, MTOString outName) {
        if(mExamAnswer.isNewAnswer()) {
            Globals.examManager().localSaveExamAnswer(mExamAnswer, MTOPrefs.getARWContCorrectTimes());
        }
        Globals.examManager().localSaveExamAnswerMMFile(sourceFilePath, mExamId, mExamAnswer.Id(), questionNo, 1, outName);
    }
    public void saveExamAnswerAudioFile(String sourceFilePath, int questionNo, MTOString outName) {
        if(mExamAnswer.isNewAnswer()) {
            Globals.examManager().localSaveExamAnswer(mExamAnswer, MTOPrefs.getARWContCorrectTimes());
        }
        Globals.examManager().localSaveExamAnswerMMFile(sourceFilePath, mExamId, mExamAnswer.Id(), questionNo, 2, outName);
    }

    /**
     * In the batch modes, returns the position of the number in mQuestionNoes; for example, with
     * {12, 4, 9}, question 9 gives 2, and an absent number gives 0. Other modes, or an empty list,
     * return the number unchanged.
     */
    public int getQuestionIndex(int questionNo) {
        if(mAnswerModeType == MTOQuestionAnswerModeType_Batch_Practicing ||
                mAnswerModeType == MTOQuestionAnswerModeType_Batch_Testing ||
                mAnswerModeType == MTOQuestionAnswerModeType_Batch_TurnedIn) {
            if(mQuestionNoes != null && mQuestionNoes.length > 0) {
                for(int i = 0; i < mQuestionNoes.length; i++) {
                    if(mQuestionNoes[i] == questionNo) {
                        return i;
                    }
                }
                return 0;
            }
        }
        return questionNo;
    }
    /**
     * Batch modes count the explicit list. Otherwise, or when the list is empty, the exam's own
     * question count is used.
     */
    public int getQuestionsCount() {
        if(mAnswerModeType == MTOQuestionAnswerModeType_Batch_Practicing ||
                mAnswerModeType == MTOQuestionAnswerModeType_Batch_Testing ||
                mAnswerModeType == MTOQuestionAnswerModeType_Batch_TurnedIn) {
            if(mQuestionNoes != null && mQuestionNoes.length > 0) {
                return mQuestionNoes.length;
            }
        }
        return mExam.questionsCount();
    }
    /**
     * Reads the stored height of one description for the current screen orientation. Here a lookup
     * result of 1 means found, unlike the last-position lookups, which test for 0; any other
     * result gives 200 dp converted to pixels.
     */
    public float getMainDescHeight(String descId) {
        int landscape = MTestMApplication.sContext.getResources().getConfiguration().orientation;
        MTOFloat descHeight = new MTOFloat();
        MTOFloat listHeight = new MTOFloat();
        int err = Globals.examManager().localGetPreferenceMainDescHeight(mExamId, descId, landscape, listHeight, descHeight);
        if (err == 1) {
            return descHeight.value;
        }
        return Globals.dpToPx(200);
    }
    /**
     * Reads the stored list height first, so that writing the new description height keeps the
     * list height stored for this orientation.
     */
    public void setMainDescHeight(String descId, float height) {
        int landscape = MTestMApplication.sContext.getResources().getConfiguration().orientation;
        MTOFloat descHeight = new MTOFloat();
        MTOFloat listHeight = new MTOFloat();
        int err = Globals.examManager().localGetPreferenceMainDescHeight(mExamId, descId, landscape, listHeight, descHeight);
        Globals.examManager().localSetPreferenceMainDescHeight(mExamId, descId, landscape, listHeight.value, height);
    }

    /**
     * In the practice modes, the correct answer shows only after an answer has progress or was
     * marked seen. Viewing and both turned-in modes always show it, and Testing modes never do. As
     * a side effect, mQuestionAnswer is replaced in the practice modes.
     */
    public boolean canSeeCorrectAnswer(int questionNo) {
        if(mAnswerModeType == MTOQuestionAnswerModeType_Practicing ||
                mAnswerModeType == MTOQuestionAnswerModeType_Batch_Practicing)
        {
            mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), questionNo);
            if(mQuestionAnswer == null)
                return false;

            if(mQuestionAnswer.isSeenAnswer())
                return true;

            if(mQuestionAnswer.answerProgress() > 0)
                return true;

            return false;
        }
        else if(mAnswerModeType == MTOQuestionAnswerModeType_Viewing ||
                    mAnswerModeType == MTOQuestionAnswerModeType_TurnedIn ||
                    mAnswerModeType == MTOQuestionAnswerModeType_Batch_TurnedIn
                ) {
            return true;
        }
        return false;
    }

    /**
     * Same practice rule as canSeeCorrectAnswer. Outside practice, only the turned-in modes see
     * results, so Viewing can see the correct answer but not the result.
     */
    public boolean canSeeResult(int questionNo) {
        if(mAnswerModeType == MTOQuestionAnswerModeType_Practicing ||
                mAnswerModeType == MTOQuestionAnswerModeType_Batch_Practicing)
        {
            mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), questionNo);
            if(mQuestionAnswer == null)
                return false;

            if(mQuestionAnswer.answerProgress() > 0)
                return true;

            if(mQuestionAnswer.isSeenAnswer())
                return true;
        }

        return (mAnswerModeType == MTOQuestionAnswerModeType_TurnedIn) ||
                (mAnswerModeType == MTOQuestionAnswerModeType_Batch_TurnedIn);
    }

    public String stringOfOptionNo(int optionNo) {
        return mExam.stringOfOptionNo(optionNo);
    }

    public int answerModeType() {
        return mAnswerModeType;
    }

    /**
     * Uses the same two-way lookup as the getters and mark methods below. With no stored answer it
     * returns false, and otherwise the stored answer decides for that option.
     */
    public boolean isChoiceAnswered(int pageNo, MTOQuestion question, int optionNo) {
        if(mQuestionType == MTOQuestionType_Answer || mQuestionType == MTOQuestionType_MarkAnswer) {
            mQuestionAnswer = Globals.examManager().localGetMTGroupMemberQuestionAnswer(mHomework.Id(), mGroupMemberId, question.no());
        }else {
            mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), question.no());
        }
        if(mQuestionAnswer == null)
            return false;

        return mQuestionAnswer.isChoiceAnswered(optionNo);
    }

    /**
     * Returns null rather than an empty array when nothing is stored, and the three getters that
     * follow do the same.
     */
    public int[] getChoiceAnswers(int pageNo, MTOQuestion question) {
        if(mQuestionType == MTOQuestionType_Answer || mQuestionType == MTOQuestionType_MarkAnswer) {
            mQuestionAnswer = Globals.examManager().localGetMTGroupMemberQuestionAnswer(mHomework.Id(), mGroupMemberId, question.no());
        }else {
            mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), question.no());
        }
        if(mQuestionAnswer == null)
            return null;

        return mQuestionAnswer.getChoiceAnswers();
    }

    public String[] getFillInBlankAnswers(int pageNo, MTOQuestion question) {
        if(mQuestionType == MTOQuestionType_Answer || mQuestionType == MTOQuestionType_MarkAnswer) {
            mQuestionAnswer = Globals.examManager().localGetMTGroupMemberQuestionAnswer(mHomework.Id(), mGroupMemberId, question.no());
        }else {
            mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), question.no());
        }
        if(mQuestionAnswer == null)
            return null;

        return mQuestionAnswer.getFillInBlankAnswers();
    }

    public String[] getTrueFalseAnswers(int pageNo, MTOQuestion question) {
        if(mQuestionType == MTOQuestionType_Answer || mQuestionType == MTOQuestionType_MarkAnswer) {
            mQuestionAnswer = Globals.examManager().localGetMTGroupMemberQuestionAnswer(mHomework.Id(), mGroupMemberId, question.no());
        }else {
            mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), question.no());
        }
        if(mQuestionAnswer == null)
            return null;

        return mQuestionAnswer.getTrueFalseAnswers();
    }

    public int[] getMatchingAnswers(int pageNo, MTOQuestion question) {
        if(mQuestionType == MTOQuestionType_Answer || mQuestionType == MTOQuestionType_MarkAnswer) {
            mQuestionAnswer = Globals.examManager().localGetMTGroupMemberQuestionAnswer(mHomework.Id(), mGroupMemberId, question.no());
        }else {
            mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), question.no());
        }
        if(mQuestionAnswer == null)
            return null;

        return mQuestionAnswer.getMatchingAnswers();
    }

    /**
     * Loads the stored answer or creates a blank one numbered after the question, then lets the
     * question write the selection into it. Nothing is persisted here; the filled answer stays in
     * mQuestionAnswer for save to store. The next three mark methods follow the same steps.
     */
    public void markChoiceAnswers(int pageNo, MTOQuestion question, int[] optionNoes) {
        if(question == null)
            return;

        if(mQuestionType == MTOQuestionType_Answer || mQuestionType == MTOQuestionType_MarkAnswer) {
            mQuestionAnswer = Globals.examManager().localGetMTGroupMemberQuestionAnswer(mHomework.Id(), mGroupMemberId, question.no());
        }else {
            mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), question.no());
        }
        if(mQuestionAnswer == null) {
            mQuestionAnswer = new MTOQuestionAnswer();
            mQuestionAnswer.setNo(question.no());
            mQuestionAnswer.setQuestionNo(question.no());
        }

        Log.d(TAG, question.no()+" markChoiceAnswers getChoiceOptionNoes = " + question.getChoiceOptionNoes());
        question.markChoiceAnswers(optionNoes, mQuestionAnswer);
    }
    public void markFillInBlankAnswers(int pageNo, MTOQuestion question, String[] answers) {
        if(question == null)
            return;

        if(mQuestionType == MTOQuestionType_Answer || mQuestionType == MTOQuestionType_MarkAnswer) {
            mQuestionAnswer = Globals.examManager().localGetMTGroupMemberQuestionAnswer(mHomework.Id(), mGroupMemberId, question.no());
        }else {
            mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), question.no());
        }
        if(mQuestionAnswer == null) {
            mQuestionAnswer = new MTOQuestionAnswer();
            mQuestionAnswer.setNo(question.no());
            mQuestionAnswer.setQuestionNo(question.no());
        }

        question.markFillInBlankAnswers(answers, mQuestionAnswer);
    }
    public void markTrueFalseAnswers(int pageNo, MTOQuestion question, String[] answers) {
        if(question == null)
            return;

        if(mQuestionType == MTOQuestionType_Answer || mQuestionType == MTOQuestionType_MarkAnswer) {
            mQuestionAnswer = Globals.examManager().localGetMTGroupMemberQuestionAnswer(mHomework.Id(), mGroupMemberId, question.no());
        }else {
            mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), question.no());
        }
        if(mQuestionAnswer == null) {
            mQuestionAnswer = new MTOQuestionAnswer();
            mQuestionAnswer.setNo(question.no());
            mQuestionAnswer.setQuestionNo(question.no());
        }

        question.markTrueFalseAnswers(answers, mQuestionAnswer);
    }

    public void markMatchingAnswers(int pageNo, MTOQuestion question, int[] matchingAnswers) {
        if(question == null)
            return;

        if(mQuestionType == MTOQuestionType_Answer || mQuestionType == MTOQuestionType_MarkAnswer) {
            mQuestionAnswer = Globals.examManager().localGetMTGroupMemberQuestionAnswer(mHomework.Id(), mGroupMemberId, question.no());
        }else {
            mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), question.no());
        }
        if(mQuestionAnswer == null) {
            mQuestionAnswer = new MTOQuestionAnswer();
            mQuestionAnswer.setNo(question.no());
            mQuestionAnswer.setQuestionNo(question.no());
        }

        Log.d(TAG, question.no()+" markMatchingAnswers getChoiceOptionNoes = " + question.getChoiceOptionNoes());
        question.markMatchingAnswers(matchingAnswers, mQuestionAnswer);
    }

    /**
     * seen is passed through to the question together with the text.
     */
    public void markShortAnswer(int pageNo, MTOQuestion question, String answer, boolean seen) {
        if(question == null)
            return;

        if(mQuestionType == MTOQuestionType_Answer || mQuestionType == MTOQuestionType_MarkAnswer) {
            mQuestionAnswer = Globals.examManager().localGetMTGroupMemberQuestionAnswer(mHomework.Id(), mGroupMemberId, question.no());
        }else {
            mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), question.no());
        }
        if(mQuestionAnswer == null) {
            mQuestionAnswer = new MTOQuestionAnswer();
            mQuestionAnswer.setNo(question.no());
            mQuestionAnswer.setQuestionNo(question.no());
        }

        question.markShortAnswer(answer, mQuestionAnswer, seen);
    }

    /**
     * A missing stored answer counts as unanswered.
     */
    public boolean isAnswered(int pageNo, MTOQuestion question) {
        if(mQuestionType == MTOQuestionType_Answer || mQuestionType == MTOQuestionType_MarkAnswer) {
            mQuestionAnswer = Globals.examManager().localGetMTGroupMemberQuestionAnswer(mHomework.Id(), mGroupMemberId, question.no());
        }else {
            mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), question.no());
        }
        if(mQuestionAnswer == null)
            return false;

        return mQuestionAnswer.isAnswered();
    }

    public boolean isCorrect(int pageNo, MTOQuestion question) {
        return isCorrect(pageNo, question, 0);
    }
    /**
     * Blank-based types are judged per blank; a blank counts as correct only if it has text and a
     * matching per-blank result exists. For example, with answers ["x", ""], blank 1 is false.
     * Other types use the whole answer's result, and blankNo is ignored.
     */
    public boolean isCorrect(int pageNo, MTOQuestion question, int blankNo) {
        if(question == null)
            return false;

        if(mQuestionType == MTOQuestionType_Answer || mQuestionType == MTOQuestionType_MarkAnswer) {
            mQuestionAnswer = Globals.examManager().localGetMTGroupMemberQuestionAnswer(mHomework.Id(), mGroupMemberId, question.no());
        }else {
            mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), question.no());
        }
        if(mQuestionAnswer == null)
            return false;

        // blank-based question types are judged per blank
        if(question.type() == MTOQuestion.MTQuestionType_FillInBlank || question.type() == MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank ||
                question.type() == MTOQuestion.MTQuestionType_Unordered_FillInBlank ||
                question.type() == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank ||
                question.type() == MTOQuestion.MTQuestionType_Correction)
        {
            String[] answers = mQuestionAnswer.getFillInBlankAnswers();
            String answerToCurrentBlank = "";
            if(blankNo < answers.length)
                answerToCurrentBlank = answers[blankNo];

            MTOAnswerDesc[] answerDescs = mQuestionAnswer.answers();
            if(answerToCurrentBlank.length() == 0 || answerDescs == null || answerDescs.length <= blankNo)
                return false;

            return answerDescs[blankNo].isCorrect();
        }
        else {
            return mQuestionAnswer.isCorrect();
        }
    }

    public String answerResult(int pageNo, MTOQuestion question) {
        return answerResult(pageNo, question, 0);
    }
    /**
     * Builds the result text for one question, or for one blank of it. Each listed type has its
     * own rule, and any other type returns an empty string.
     */
    public String answerResult(int pageNo, MTOQuestion question, int blankNo) {
        String result = "";
        if(question == null) {
            return result;
        }

        Context context = MTestMApplication.sContext;

        if(mQuestionType == MTOQuestionType_Answer || mQuestionType == MTOQuestionType_MarkAnswer) {
            mQuestionAnswer = Globals.examManager().localGetMTGroupMemberQuestionAnswer(mHomework.Id(), mGroupMemberId, question.no());
        }else {
            mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), question.no());
        }

        // Choice types report not answered, correct, or both option sets as letters from
        // mExam.stringOfOptionNoes.
        if(question.type() == MTOQuestion.MTQuestionType_SingleChoice || question.type() == MTOQuestion.MTQuestionType_MultipleChoice ||
            question.type() == MTOQuestion.MTQuestionType_FixedSingleChoice || question.type() == MTOQuestion.MTQuestionType_FixedMultipleChoice ||
            question.type() == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore ||
            question.type() == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore) {

            if(mQuestionAnswer == null) {
                return context.getString(R.string.did_not_answer);
            }

            if(!mQuestionAnswer.isAnswered()) {
                return context.getString(R.string.did_not_answer);
            }

            if(mQuestionAnswer.isCorrect())
                return context.getString(R.string.answer_is_correct);

            int[] correctChoices = question.getChoiceAnswers();
            int[] yourChoices = mQuestionAnswer.getChoiceAnswers();
            String correctChoiceStr = mExam.stringOfOptionNoes(correctChoices);
            String yourChoicesStr = mExam.stringOfOptionNoes(yourChoices);
            return String.format(context.getString(R.string.correct_is_your_answer_is),
                    correctChoiceStr, yourChoicesStr);
        }
        else if(question.type() == MTOQuestion.MTQuestionType_FillInBlank || question.type() == MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank
                || question.type() == MTOQuestion.MTQuestionType_Unordered_FillInBlank
                || question.type() == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank) {

            if(mQuestionAnswer == null) {
                return context.getString(R.string.did_not_answer);
            }

            // Missing text or no per-blank result for this blank reads as not answered, the same
            // test isCorrect uses.
            String[] answers = mQuestionAnswer.getFillInBlankAnswers();
            String answerToCurrentBlank = "";
            if(blankNo < answers.length)
                answerToCurrentBlank = answers[blankNo];

            MTOAnswerDesc[] answerDescs = mQuestionAnswer.answers();
            if(answerToCurrentBlank.length() == 0 || answerDescs == null || answerDescs.length <= blankNo)
                return context.getString(R.string.did_not_answer);

            // This holds the user's own text for the blank, not the answer key.
            String correctAnswer = answerToCurrentBlank;
            // For an ordered blank judged correct, the plain correct message appears only when the
            // text equals the key for that blank. A correct answer that differs from the key, such
            // as another accepted form, is shown with its text; unordered types always show the
            // text.
            if(answerDescs[blankNo].isCorrect()) {
                if(question.type() != MTOQuestion.MTQuestionType_Unordered_FillInBlank
                        && question.type() != MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank) {
                    MTOCorrectAnswerDesc[] correctDescs = question.correctAnswers();
                    if(correctDescs == null || blankNo >= correctDescs.length ||
                            !correctDescs[blankNo].answer().equals(answerDescs[blankNo].answer())) {
                        return String.format(context.getString(R.string.correct_your_answer_is),
                                correctAnswer);
                    }
                    return context.getString(R.string.answer_is_correct);
                }else {
                    return String.format(context.getString(R.string.correct_your_answer_is),
                            correctAnswer);
                }
            }
            return String.format(context.getString(R.string.wrong_your_answer_is),
                    correctAnswer);
        }
        else if(question.type() == MTOQuestion.MTQuestionType_Correction) {
            if(mQuestionAnswer == null) {
                return context.getString(R.string.did_not_answer);
            }

            String[] answers = mQuestionAnswer.getFillInBlankAnswers();
            String answerToCurrentBlank = "";
            if(blankNo < answers.length)
                answerToCurrentBlank = answers[blankNo];

            MTOAnswerDesc[] answerDescs = mQuestionAnswer.answers();
            if(answerToCurrentBlank.length() == 0 || answerDescs == null || answerDescs.length <= blankNo)
                return context.getString(R.string.did_not_answer);

            // Correction questions get only a correct or wrong message per blank, without the
            // text.
            if(answerDescs[blankNo].isCorrect()) {
                return context.getString(R.string.answer_is_correct);
            }
            else {
                return context.getString(R.string.answer_is_wrong);
            }
        }
        else if(question.type() == MTOQuestion.MTQuestionType_Matching) {

            if(mQuestionAnswer == null) {
                return context.getString(R.string.did_not_answer);
            }

            // Matching uses answer progress, not isAnswered, to decide whether anything was
            // answered.
            if(mQuestionAnswer.answerProgress() <= 0) {
                return context.getString(R.string.did_not_answer);
            }

            if(mQuestionAnswer.isCorrect())
                return context.getString(R.string.answer_is_correct);

            int[] correctChoices = question.getMatchingAnswers();
            int[] yourChoices = mQuestionAnswer.getMatchingAnswers();
            String correctChoiceStr = mExam.stringOfOptionNoes(correctChoices);
            String yourChoicesStr = mExam.stringOfOptionNoes(yourChoices);
            return String.format(context.getString(R.string.correct_is_your_answer_is),
                    correctChoiceStr, yourChoicesStr);
        }
        else if(question.type() == MTOQuestion.MTQuestionType_TrueFalse){

            if(mQuestionAnswer == null) {
                return context.getString(R.string.did_not_answer);
            }

            if(!mQuestionAnswer.isAnswered())
                return context.getString(R.string.did_not_answer);

            if(mQuestionAnswer.isCorrect())
                return context.getString(R.string.answer_is_correct);

            // Only the first entry of each array is shown. "T" in any case reads as true and any
            // other value as false, and an empty array leaves that part blank.
            String[] correctAnswers = question.getTrueFalseAnswers();
            String[] yourAnswers = mQuestionAnswer.getTrueFalseAnswers();
            String correctAnswerStr = "";
            if(correctAnswers.length > 0) {
                if (correctAnswers[0].compareToIgnoreCase("T") == 0) {
                    correctAnswerStr = context.getString(R.string._true);
                } else {
                    correctAnswerStr = context.getString(R.string._false);
                }
            }
            String yourAnswerStr = "";
            if(yourAnswers.length > 0) {
                if (yourAnswers[0].compareToIgnoreCase("T") == 0) {
                    yourAnswerStr = context.getString(R.string._true);
                } else {
                    yourAnswerStr = context.getString(R.string._false);
                }
            }
            result = String.format(context.getString(R.string.correct_is_your_answer_is),
                    correctAnswerStr, yourAnswerStr);
        }
        return result;
    }

    public int getCurrentPageNo() {
        return mPageNo;
    }

    public void save(MTOQuestion question) {
        save(question, false);
    }
    /**
     * Marking and score types only ask the view to fill data. The working modes persist the
     * current question's answer, while Viewing and turned-in modes save nothing. answerSeen forces
     * a record to exist and marks it seen.
     */
    void save(MTOQuestion question, boolean answerSeen) {
        if (mQuestionType == MTOQuestionType_MarkAnswer || mQuestionType == MTOQuestionType_ModifyScore) {
            if (getView() != null) {
                getView().fillData(mPageNo);
            }
        }
        else if (mAnswerModeType == MTOQuestionAnswerModeType_Testing || mAnswerModeType == MTOQuestionAnswerModeType_Practicing ||
                mAnswerModeType == MTOQuestionAnswerModeType_Batch_Practicing || mAnswerModeType == MTOQuestionAnswerModeType_Batch_Testing)
        {
            if (question == null) {
                return;
            }

            // Whether the question already had progress or was seen before this save; batch
            // practice compares this with the state after saving.
            boolean oldAnswerSeen = false;
            mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), question.no());
            if (mQuestionAnswer != null) {
                if(mQuestionAnswer.answerProgress() > 0 || mQuestionAnswer.isSeenAnswer()) {
                    oldAnswerSeen = true;
                }
            }
            // Cleared so that a null after fillData means the view supplied no answer.
            mQuestionAnswer = null;

            // the view writes the current answer back into mQuestionAnswer
            if (getView() != null) {
                getView().fillData(mPageNo);
            }

            // With nothing from the view and no seen flag requested, nothing is written.
            if(mQuestionAnswer == null && !answerSeen)
                return;

            if(mQuestionAnswer == null) {
                mQuestionAnswer = new MTOQuestionAnswer();
                mQuestionAnswer.setNo(question.no());
                mQuestionAnswer.setQuestionNo(question.no());
            }

            if(answerSeen)
                mQuestionAnswer.seenAnswer();

            boolean newAnswerSeen = false;
            if(mQuestionAnswer.answerProgress() > 0 || mQuestionAnswer.isSeenAnswer()) {
                newAnswerSeen = true;
            }

            // A batch or otherwise unsaved exam answer is saved first so the question answer can
            // point to its Id.
            if (mExamAnswer.isNewAnswer()) {
                Globals.examManager().localSaveExamAnswer(mExamAnswer, MTOPrefs.getARWContCorrectTimes());
            }

            mQuestionAnswer.setExamAnswerId(mExamAnswer.Id());

            Log.d(TAG, question.no() + " save getChoiceOptionNoes = " + question.getChoiceOptionNoes());
            // Stores the option order that getQuestion set on the question, so the next visit
            // restores the same shuffle.
            mQuestionAnswer.setChoiceOptionNoes(question.getChoiceOptionNoes());
            Globals.examManager().localSaveExamQuestionAnswer(mExamId, mQuestionAnswer, MTOPrefs.getARWContCorrectTimes());

            // The batch record is updated only on the first transition to answered or seen, so
            // revisiting an answered question does not count it twice.
            if(mAnswerModeType == MTOQuestionAnswerModeType_Batch_Practicing) {
                if(!oldAnswerSeen && newAnswerSeen) {
                    Globals.examManager().localUpdateBatchQuestion(mExamId, mQuestionAnswer.questionNo(), mQuestionAnswer.isCorrect());
                }
            }
        }
    }

    /**
     * Single-choice and true/false answers advance on their own after 250 ms. new Handler() binds
     * to the calling thread's Looper, so this must be called on a thread that has one.
     */
    public void onAnswerEvent(final int no, final MTOQuestion question) {
        if(question == null) {
            return;
        }
        if(question.type() == MTOQuestion.MTQuestionType_SingleChoice ||
                question.type() == MTOQuestion.MTQuestionType_FixedSingleChoice ||
                question.type() == MTOQuestion.MTQuestionType_TrueFalse) {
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
     * Moves on with the seen flag, so in the practice modes the answer is saved as seen and
     * revealed instead of the page changing.
     */
    public void seeAnswer(final int no, final MTOQuestion question) {
        goNext(no, question, true);
    }

    /**
     * Records the question on the page that was just entered, so callers set mPageNo first.
     */
    private void addUserAnswerQuestion() {
        if(mQuestionType == MTOQuestionType_Normal) {
            MTOQuestion question = getQuestion(mPageNo);
            if(question == null)
                return;
            Globals.examManager().localAddUserAnswerQuestion(mUserAnswerMode, mExamId, question.no());
        }
    }

    private void saveUserAnswerStatistics() {
        if(mQuestionType == MTOQuestionType_Normal) {
            Globals.examManager().localSaveUserAnswerStatistics(mUserAnswerMode);
        }
    }

    /**
     * For a page change the pager has already made: saves the old page's question, moves the
     * index, records progress, and reloads or refreshes. Unlike goToPage, it does not tell the
     * view to change page.
     */
    public void goToPageForPageScroll(int pageNo, MTOQuestion question) {
        save(question);
        mPageNo = pageNo;

        addUserAnswerQuestion();
        saveProgress();
        if(getView() != null) {
            if(mAnswerModeType == MTOQuestionAnswerModeType_Testing ||
                    mAnswerModeType == MTOQuestionAnswerModeType_Batch_Testing ||
                    mAnswerModeType == MTOQuestionAnswerModeType_Viewing) {
                getView().reloadData(mPageNo);
            }
        }

        if(question != null && getView() != null) {
            getView().refresh();
        }
    }

    /**
     * Changes page without saving. Callers that need the current answer kept call save before it,
     * as goNext and goPrev do.
     */
    public void goToPage(int pageNo) {
        mPageNo = pageNo;

        addUserAnswerQuestion();
        saveProgress();
        if(getView() != null) {
            getView().goToPage(mPageNo);
            if(mAnswerModeType == MTOQuestionAnswerModeType_Testing ||
                    mAnswerModeType == MTOQuestionAnswerModeType_Batch_Testing ||
                    mAnswerModeType == MTOQuestionAnswerModeType_Viewing) {
                getView().reloadData(mPageNo);
            }
        }
    }

    public void goNext(final int no, final MTOQuestion question) {
        goNext(no, question, false);
    }
    /**
     * Advances or reveals. In the practice modes, a question that just gained progress, or a seen
     * request, reveals the result, plays the sound and optionally schedules an automatic advance,
     * and then stays on the page. Otherwise it saves where needed and moves forward, or at the
     * last page opens the answer sheet.
     */
    public void goNext(final int no, final MTOQuestion question, boolean answerSeen) {
        // Section pages skip the reveal step and go straight to moving forward.
        if (getSection(mPageNo) == null) {
            if (mAnswerModeType == MTOQuestionAnswerModeType_Practicing ||
                    mAnswerModeType == MTOQuestionAnswerModeType_Batch_Practicing )
            {
                mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), question.no());
                boolean oldAnswerSeen = false;
                if(mQuestionAnswer != null) {
                    // Only answer progress counts here, unlike save, which also counts the seen
                    // flag.
                    if(mQuestionAnswer.answerProgress() > 0) {
                        oldAnswerSeen = true;
                    }
                }
                mQuestionAnswer = null;

                // save leaves the freshly filled answer in mQuestionAnswer, which the checks below
                // read.
                save(question, answerSeen);

                boolean newAnswerSeen = false;
                if(mQuestionAnswer != null) {
                    if(mQuestionAnswer.answerProgress() > 0) {
                        newAnswerSeen = true;
                    }
                }

                // For example, a first answer moves progress from 0 to above 0 and takes this
                // branch. The delayed second goNext then finds progress already above 0 and falls
                // through to the page move.
                if(answerSeen || (!oldAnswerSeen && newAnswerSeen)) {
                    mAnsweredQuestionCount++;
                    if(mAnsweredQuestionCount > 10) {
                        MTOPrefs.setCanShowInterstitialWhenAnswer(true);
                    }

                    float interval = MTOPrefs.getPracticeCorrectInterval();
                    if (MTOPrefs.getSoundEffect()) {
                        playAudio(mQuestionAnswer.isCorrect());
                    }
                    boolean autoPageDown = MTOPrefs.getPracticeAutoPageDown();
                    // A wrong answer uses the wrong-answer interval instead of the correct one.
                    if (mQuestionAnswer.isCorrect() == false) {
                        interval = MTOPrefs.getPracticeWrongInterval();
                        autoPageDown = MTOPrefs.getPracticeAutoPageDown();
                    }

                    if (autoPageDown) {
                        final int pageNo = mPageNo;
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // The delayed advance is dropped if the user changed page during
                                // the wait.
                                if (pageNo == mPageNo) {
                                    goNext(no, question);
                                }
                            }

                        }, (long) (interval * 1000.0f));
                    }

                    if (getView() != null) {
                        getView().refresh();
                    }
                    return;
                }
            }
        }

        // Forward move. Viewing counts the moves for the interstitial threshold.
        if (mPageNo + 1 < getPagesCount()) {
            if(mAnswerModeType == MTOQuestionAnswerModeType_Viewing) {
                mViewedQuestionCount++;
                if(mViewedQuestionCount > 40) {
                    MTOPrefs.setCanShowInterstitialWhenAnswer(true);
                }
            }

            // Marking and score types save unconditionally before moving.
            if(mQuestionType == MTOQuestionType_ModifyScore || mQuestionType == MTOQuestionType_MarkAnswer) {
                save(question);
                goToPage(mPageNo + 1);
                return;
            }
            if(mAnswerModeType == MTOQuestionAnswerModeType_Testing ||
                    mAnswerModeType == MTOQuestionAnswerModeType_Practicing ||
                    mAnswerModeType == MTOQuestionAnswerModeType_Batch_Practicing ||
                    mAnswerModeType == MTOQuestionAnswerModeType_Batch_Testing) {
                save(question);
            }
            goToPage(mPageNo + 1);
        }
        else {
            // At the last page nothing moves. Marking and score types still save, and the working
            // modes open the answer sheet.
            if(mQuestionType == MTOQuestionType_ModifyScore || mQuestionType == MTOQuestionType_MarkAnswer) {
                save(question);
            }
            if (mAnswerModeType == MTOQuestionAnswerModeType_Testing ||
                    mAnswerModeType == MTOQuestionAnswerModeType_Practicing ||
                    mAnswerModeType == MTOQuestionAnswerModeType_Batch_Practicing ||
                    mAnswerModeType == MTOQuestionAnswerModeType_Batch_Testing) {
                if (getView() != null) {
                    getView().goToAnswerSheet();
                }
            }
        }
    }

    /**
     * Moves back one page and saves first the same way goNext does; on the first page the call
     * does nothing.
     */
    public void goPrev(MTOQuestion question) {
        if (mPageNo > 0) {
            if(mQuestionType == MTOQuestionType_ModifyScore || mQuestionType == MTOQuestionType_MarkAnswer) {
                save(question);

                goToPage(mPageNo - 1);
                return;
            }

            if(mAnswerModeType == MTOQuestionAnswerModeType_Testing ||
                    mAnswerModeType == MTOQuestionAnswerModeType_Practicing ||
                    mAnswerModeType == MTOQuestionAnswerModeType_Batch_Practicing ||
                    mAnswerModeType == MTOQuestionAnswerModeType_Batch_Testing) {
                save(question);
            }

            goToPage(mPageNo - 1);
        }
    }

    /**
     * Switches to the matching turned-in mode and loads the submitted answer by id. The pause
     * record is deleted using the old answer's Id before mExamAnswer is replaced.
     */
    public void changeToTurnedIn(String examAnswerId) {
        if(mAnswerModeType == MTOQuestionAnswerModeType_Batch_Testing) {
            mAnswerModeType = MTOQuestionAnswerModeType_Batch_TurnedIn;
        }
        else {
            mAnswerModeType = MTOQuestionAnswerModeType_TurnedIn;
        }
        Globals.examManager().localDeleteAnswerPauseDuration(mExamId, mExamAnswer.Id());

        mExamAnswerId = examAnswerId;
        mExamAnswer = Globals.examManager().localGetExamAnswer(mExamAnswerId);
        if(getView() != null) {
            getView().refresh();
        }
    }

    /**
     * Writes the page index under the same keys onCreate reads: the answer's Id for testing and
     * practice, "0" for viewing the whole exam, and the batch-mode key for batch practice.
     */
    void saveProgress() {
        if(mAnswerModeType == MTOQuestionAnswerModeType_Testing || mAnswerModeType == MTOQuestionAnswerModeType_Practicing) {
            if(mExamAnswer != null) {
                Globals.examManager().localSaveExamAnswerLastQuestionNo(mExamAnswer.Id(), mExamId, mPageNo);
            }
        }
        if (mAnswerModeType == MTOQuestionAnswerModeType_Viewing && mQuestionNoes == null) {
            Globals.examManager().localSaveExamAnswerLastQuestionNo("0", mExamId, mPageNo);
        }
        if(mAnswerModeType == MTOQuestionAnswerModeType_Batch_Practicing && mQuestionNoes != null &&
            mBatchModeType != -1) {
            String key = "";
            if(mBatchModeType == MTOBatchModeType_Favorites) {
                key = "-2";
            }
            else if(mBatchModeType == MTOBatchModeType_Notes) {
                key = "-3";
            }
            else {
                key = "-1";
            }
            Globals.examManager().localSaveExamAnswerLastQuestionNo(key, mExamId, mPageNo);
        }
    }

    /**
     * Leaving order: persist the current answer, store the position, open a test pause, then flush
     * the statistics.
     */
    public void exit(MTOQuestion question) {
        save(question);
        saveProgress();
        startAnswerPause();
        saveUserAnswerStatistics();
    }

    /**
     * Viewing shows the question's full and part scores. Other modes show the user's score out of
     * the full score, and only when the result is visible and the question carries a positive full
     * score.
     */
    public String scoreMessage(int pageNo, MTOQuestion question) {
        if(!canSeeCorrectAnswer(question.no()))
            return "";

        if(question == null)
            return "";

        String scoreString = "";

        Context context = MTestMApplication.sContext;

        if(mAnswerModeType == MTOQuestionAnswerModeType_Viewing) {
            float fullScore = question.getScore();
            float partScore = question.getPartScore();
            if(fullScore > 0 && partScore > 0) {
                // Locale.US keeps a dot as the decimal separator in the formatted scores whatever
                // the device language.
                scoreString = String.format(Locale.US, context.getString(R.string.full_score_part_score), fullScore, partScore);
            }
            else if(fullScore > 0) {
                scoreString = String.format(Locale.US, context.getString(R.string.full_score_is), fullScore);
            }
        }
        else {
            if (canSeeResult(question.no())) {
                float fullScore = question.getScore();
                if (fullScore > 0) {
                    MTOQuestionAnswer answer = null;
                    if(mQuestionType == MTOQuestionType_Answer || mQuestionType == MTOQuestionType_MarkAnswer) {
                        answer = Globals.examManager().localGetMTGroupMemberQuestionAnswer(mHomework.Id(), mGroupMemberId, question.no());
                    }else {
                        answer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), question.no());
                    }
                    if (answer == null) {
                        return "";
                    }

                    float score = answer.getScore();
                    scoreString = String.format(Locale.US, context.getString(R.string.your_score_is), score, fullScore);
                }
            }
        }

        return scoreString;
    }

    /**
     * A stored ratio, or 1.0 by default, scales the question text.
     */
    public double getFontSizeRatio() {
        MTODouble fontSizeRatio = new MTODouble();
        int err = Globals.examManager().localGetPreferenceExamFontSizeRatio(fontSizeRatio, 1.0);
        return fontSizeRatio.value;
    }

    /**
     * Allowed while the lowered ratio stays at or above 0.7; the same bound is checked in
     * decreaseExamFontSizeRatio.
     */
    public boolean canDecreaseExamFontSizeRatio() {
        MTODouble fontSizeRatio = new MTODouble();
        int err = Globals.examManager().localGetPreferenceExamFontSizeRatio(fontSizeRatio, 1.0);
        fontSizeRatio.value -= 0.1;
        if (fontSizeRatio.value < 0.7) {
            return false;
        }
        return true;
    }

    /**
     * The upper bound is tested after rounding to one decimal, so drift from repeated 0.1 steps
     * does not block a step. For example, 1.8 plus 0.1 rounds to 1.9 and is allowed, while 1.9
     * plus 0.1 rounds to 2.0 and is refused.
     */
    public boolean canIncreaseExamFontSizeRatio() {
        MTODouble fontSizeRatio = new MTODouble();
        int err = Globals.examManager().localGetPreferenceExamFontSizeRatio(fontSizeRatio, 1.0);
        fontSizeRatio.value += 0.1;
        if (Math.round(fontSizeRatio.value * 10) / 10.0 > 1.9) {
            return false;
        }
        return true;
    }

    /**
     * Returns the unchanged ratio when a step would go below 0.7; otherwise it stores and returns
     * the lowered value.
     */
    public double decreaseExamFontSizeRatio() {
        MTODouble fontSizeRatio = new MTODouble();
        int err = Globals.examManager().localGetPreferenceExamFontSizeRatio(fontSizeRatio, 1.0);
        if (fontSizeRatio.value - 0.1 < 0.7) {
            return fontSizeRatio.value;
        }
        fontSizeRatio.value -= 0.1;
        Globals.examManager().localSetPreferenceExamFontSizeRatio(fontSizeRatio.value);
        return fontSizeRatio.value;
    }

    /**
     * Same rounded 1.9 bound as canIncreaseExamFontSizeRatio; the raised value is stored
     * unrounded.
     */
    public double increaseExamFontSizeRatio() {
        MTODouble fontSizeRatio = new MTODouble();
        int err = Globals.examManager().localGetPreferenceExamFontSizeRatio(fontSizeRatio, 1.0);
        if (Math.round((fontSizeRatio.value + 0.1) * 10) / 10.0 > 1.9) {
            return fontSizeRatio.value;
        }
        fontSizeRatio.value += 0.1;
        Globals.examManager().localSetPreferenceExamFontSizeRatio(fontSizeRatio.value);
        return fontSizeRatio.value;
    }

    /**
     * Plays the right or wrong sound on a thread-pool thread so the caller is not blocked. The
     * player releases itself in its completion listener, and a null from MediaPlayer.create is
     * only logged.
     */
    void playAudio(boolean correct) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                MediaPlayer player = null;
                if(correct) {
                    player = MediaPlayer.create(MTestMApplication.sContext, R.raw.answer_right);
                }
                else {
                    player = MediaPlayer.create(MTestMApplication.sContext, R.raw.answer_error);
                }
                if(player != null) {
                    Log.d("playAudio", "player is not null");
                    player.setLooping(false);
                    player.setVolume(100, 100);
                    player.start();

                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                }
                else {
                    Log.d("playAudio", "player is null");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Any non-zero stored value counts as answerable.
     */
    public boolean getCanAnswer(int questionNo) {
        MTOInteger canAnswer = new MTOInteger();
        Globals.examManager().getWrongQuestionCanAnswer(mExamId, questionNo, canAnswer);
        return (canAnswer.value != 0) ;
    }

    /**
     * Toggles the answerable flag of a question in the wrong-question list.
     */
    public void canAnswer(int questionNo) {
        boolean canAnswer = getCanAnswer(questionNo);
        Globals.examManager().updateWrongQuestionCanAnswer(mExamId, questionNo, !canAnswer);
    }

    /**
     * Flags whether the score of a question was changed. The list is created on first use with one
     * false per exam question, so question.no() must be below the exam's question count, or
     * ArrayList.set throws.
     */
    public void questionViewSetScore(MTOQuestion question, boolean setScore) {
        if(mQuestionScoreUpdates == null) {
            mQuestionScoreUpdates = new ArrayList<>();

            for(int i = 0; i < mExam.questionsCount(); i++) {
                mQuestionScoreUpdates.add(i, new Boolean(false));
            }
        }

        if(setScore) {
            mQuestionScoreUpdates.set(question.no(), new Boolean(true));
        }
        else {
            mQuestionScoreUpdates.set(question.no(), new Boolean(false));
        }
    }

    /**
     * True if any question was flagged, and false before any questionViewSetScore call.
     */
    public boolean updateSetScore() {
        if(mQuestionScoreUpdates == null || mQuestionScoreUpdates.size() == 0)
            return false;

        for(int i = 0; i < mQuestionScoreUpdates.size(); i++) {
            if (mQuestionScoreUpdates.get(i)) {
                return true;
            }
        }
        return false;
    }

    public boolean isWrongPractice() {
        return mIsWrongPractice;
    }

    /**
     * True only when a wrong-question record exists (lookup result 1) and it is marked as not
     * answerable.
     */
    public boolean isWrongQuestion(MTOQuestion question) {
        MTOInteger canAnswered = new MTOInteger();
        MTOInteger wrongCount = new MTOInteger();
        MTOInteger correctCount = new MTOInteger();
        MTOInteger removedFromWrongs = new MTOInteger();
        int ret = Globals.examManager().localGetWrongQuestionRecord(question.examId(), question.no(), canAnswered, wrongCount, correctCount, removedFromWrongs);
        if(ret == 1 && canAnswered.value == 0)
            return true;
        return false;
    }

    public void removeFromWrongs(MTOQuestion question) {
        Globals.examManager().localRemoveFromWrongs(question.examId(), question.no());
    }
    public void addToWrongs(MTOQuestion question) {
        Globals.examManager().localAddToWrongs(question.examId(), question.no());
    }

    /**
     * Deletes the wrong-question list locally, and on the server when the exam has a non-empty
     * server id, with a progress indicator shown meanwhile. The error is fetched on the worker
     * thread, and onPostExecute reports success or the error on the main thread.
     */
    public void clearWrongQuestions() {
        if(getView() != null) {
            getView().startIndicatorWithMessage(MTestMApplication.sContext.getString(R.string.processing));
        }

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            int ret;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                ret = Globals.examManager().localDeleteExamWrongQuestions(mExam.Id());
                // The server call runs only after the local delete returns 0, so a local failure
                // skips it.
                if(ret == 0 && mExam.serverId().length() > 0) {
                    ret = Globals.examManager().deleteExamWrongQuestions(mExam.serverId());
                }
                if(ret != 0) {
                    error = Globals.examManager().getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if(getView() != null) {
                    getView().stopIndicator();
                }

                if (ret == 0) {
                    if(getView() != null) {
                        getView().clearWrongQuestionsSuccess();
                    }
                }
                else {
                    if(getView() != null) {
                        getView().alertMessage(error);
                    }
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Rank and user-answer pauses apply only to MTOQuestionType_Normal; other types do nothing.
     */
    public void startExamRankPause() {
        if(mQuestionType == MTOQuestionType_Normal) {
            Globals.examManager().localStartExamRankPause(mExamId);
        }
    }
    public void endExamRankPause() {
        if(mQuestionType == MTOQuestionType_Normal) {
            Globals.examManager().localEndExamRankPause(mExamId);
        }
    }

    public void startUserAnswerPause() {
        if(mQuestionType == MTOQuestionType_Normal) {
            Globals.examManager().localStartUserAnswerPause(mUserAnswerMode);
        }
    }
    public void endUserAnswerPause() {
        if(mQuestionType == MTOQuestionType_Normal) {
            Globals.examManager().localEndUserAnswerPause(mUserAnswerMode);
        }
    }

    /**
     * Appends " v" and the version when the exam has one, and returns an empty string while no
     * exam is loaded.
     */
    public String examTitle() {
        if(mExam == null)
            return "";
        if(TextUtils.isEmpty(mExam.version()))
            return mExam.title();
        return mExam.title() + " v" + mExam.version();
    }

    /**
     * Fills the caller's holders with the noted flag and note text for the question.
     */
    public void getQuestionNoted(int questionNo, MTOInteger noted, MTOString note) {
        Globals.examManager().localGetQuestionNoted(mExamId, questionNo, noted, note, new MTOString());
    }

    public boolean questionIsUDBQuestion(int questionNo) {
        return Globals.examManager().udbLocalIsUDBQuestion(mExamId, questionNo);
    }

    /**
     * These keys match the ones onCreate reads back; exam_answer_id is restored only in the first
     * of its two restore steps.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("answer_mode_type", mAnswerModeType);
        outState.putInt("page_no", mPageNo);
        outState.putBoolean("duration_down", mDurationDown);
        outState.putIntArray("question_noes", mQuestionNoes);
        outState.putString("exam_answer_id", mExamAnswerId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
