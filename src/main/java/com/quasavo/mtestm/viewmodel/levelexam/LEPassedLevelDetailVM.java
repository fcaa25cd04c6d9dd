/*
 * Shows the result of one passed level of an exam. onCreate reads the exam from local storage by
 * ARG_EXAM_ID and builds level and answer objects from the long handles given as arguments, passed
 * through copyFromHandle. The view is told to show on each bind and then pulls the data through
 * the getters. Some getters read the current account instead of the exam.
 */
package com.quasavo.mtestm.viewmodel.levelexam;

import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAccount;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamLevel;
import com.quasavo.mtestm.common.MTOExamLevelAnswer;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.viewinterface.levelexam.ILEPassedLevelDetailView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.Date;

public class LEPassedLevelDetailVM extends AbstractViewModel<ILEPassedLevelDetailView> {

    public static final String ARG_EXAM_ID = "ARG_EXAM_ID";
    public static final String ARG_EXAM_LEVEL_HANDLE = "ARG_EXAM_LEVEL_HANDLE";
    public static final String ARG_EXAM_LEVEL_ANSWER_HANDLE = "ARG_EXAM_LEVEL_ANSWER_HANDLE";

    String mExamId;
    String mExamAnswerId;

    MTOExam mExam;
    MTOExamLevel mExamLevel;
    MTOExamLevelAnswer mLevelAnswer;

    boolean mLoading = false;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        MTOExamManager examManager = Globals.examManager();

        if (arguments != null) {
            mExamId = arguments.getString(ARG_EXAM_ID);
            mExam = examManager.localGetExam(mExamId);

            // Reads ARG_EXAM_LEVEL_HANDLE unconditionally; a missing key gives Bundle's default of
            // 0L.
            long level_handle = MTOExamLevel.copyFromHandle(arguments.getLong(ARG_EXAM_LEVEL_HANDLE));
            this.mExamLevel = new MTOExamLevel(level_handle);

            // The answer is optional, so mLevelAnswer stays null without this key; corrects,
            // wrongs, unanswers, handedIn, duration and score may only be called when it was
            // given.
            if(arguments.containsKey(ARG_EXAM_LEVEL_ANSWER_HANDLE)) {
                long levelAnswer_handle = MTOExamLevelAnswer.copyFromHandle(arguments.getLong(ARG_EXAM_LEVEL_ANSWER_HANDLE));
                this.mLevelAnswer = new MTOExamLevelAnswer(levelAnswer_handle);
            }
        }
    }

    public MTOExam getExam(){
        return mExam;
    }

    public MTOExamLevel getExamLevel(){
        return mExamLevel;
    }

    public MTOExamLevelAnswer getLevelAnswer(){
        return mLevelAnswer;
    }

    public String examId() {
        return mExamId;
    }

    public String examTitle() {
        return mExam.title();
    }

    public String levelTitle() {
        int levelNo = mExamLevel.no();
        // Level numbers are zero-based, so level 0 is passed to the level_no format as 1.
        return String.format(MTestMApplication.sContext.getString(R.string.level_no), levelNo + 1);
    }

    public int corrects(){
        return mLevelAnswer.corrects();
    }

    public int wrongs(){
        return mLevelAnswer.wrongs();
    }

    public int unanswers(){
        return mLevelAnswer.unanswers();
    }

    public Date handedIn(){
        return mLevelAnswer.handedIn();
    }

    public String duration(){
        return MTODataConverter.localizedDuration( mLevelAnswer.duration() );
    }

    public boolean hasScore(){
        // Always false, so views that check it never show the score from score().
        return false;
    }

    public String score(){
        return MTODataConverter.localizedScore(mLevelAnswer.score(), true);
    }

    @Override
    public void onBindView(ILEPassedLevelDetailView view) {
        super.onBindView(view);
        // Only tells the view to render; the data was already loaded in onCreate, so rebinding
        // repeats no storage reads.
        showView();
    }

    void showView() {
        if (getView() == null)
            return;

        getView().show();
    }

    public String accountName() {
        return Globals.account().name();
    }

    public String accountThumbnail() {
        MTOAccount account = Globals.account();
        // Returns null when the account has no thumbnail or getThumbnail does not return 1;
        // otherwise it returns the string getThumbnail placed in the output holder.
        if(!account.hasThumbnail())
            return null;
        MTOString thumbail = new MTOString();
        if(account.getThumbnail(thumbail) == 1)
            return thumbail.value;
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
