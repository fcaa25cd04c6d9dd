/*
 * Holds the report screen's state, built from the launch arguments: the serialized answer-sheet
 * manager, whether it is kept as a weak reference, and a level answer copied from a native handle.
 * It also records whether the manager's first item is a level, which the activity uses to shift
 * every grid position by one.
 */
package com.quasavo.mtestm.activity.answersheetv2;

import android.os.Bundle;

import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOExamLevelAnswer;

import eu.inloop.viewmodel.AbstractViewModel;

public class MTOLEAnswerReportVM extends AbstractViewModel<MTOLEAnswerReportVMInterface> {
    public static final String ARG_ASMANAGER = "ARG_ASMANAGER";
    public static final String ARG_ASMANAGER_IS_WEAK_REFERENCE = "ARG_ASMANAGER_IS_WEAK_REFERENCE";
    public static final String ARG_EXAM_LEVEL_ANSWER_HANDLE = "ARG_EXAM_LEVEL_ANSWER_HANDLE";

    MTOAnswerSheetManager asManager;
    boolean isASManagerWeakReference;
    MTOExamLevelAnswer mLevelAnswer;
    boolean mFirstItemIsLevel;
    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        // The weak-reference flag defaults to true and is overridden only when the argument is
        // present.
        isASManagerWeakReference = true;
        // ARG_ASMANAGER must be present, because the manager is used straight away below.
        asManager = (MTOAnswerSheetManager)arguments.getSerializable(ARG_ASMANAGER);
        if (arguments.containsKey(ARG_ASMANAGER_IS_WEAK_REFERENCE)) {
            isASManagerWeakReference = arguments.getBoolean(ARG_ASMANAGER_IS_WEAK_REFERENCE);
        }
        if (arguments.containsKey(ARG_EXAM_LEVEL_ANSWER_HANDLE)){
            long handle = arguments.getLong(ARG_EXAM_LEVEL_ANSWER_HANDLE);
            // The handle is copied before it is wrapped, and mLevelAnswer stays null when no
            // handle is passed.
            handle = MTOExamLevelAnswer.copyFromHandle(handle);
            mLevelAnswer = new MTOExamLevelAnswer(handle);
        }
        asManager.setWeakReference(isASManagerWeakReference);

        mFirstItemIsLevel = false;
        // Only the item at index 0 is checked; a level item elsewhere does not set the flag.
        MTOBaseASItem item = asManager.getItemAtIndex(0);
        // type 2: level
        if (item != null && item.type() == MTOAnswerSheetManager.MTBaseASItemType_Level){
            mFirstItemIsLevel = true;
        }
    }

    @Override
    public void onBindView(MTOLEAnswerReportVMInterface view) {
        super.onBindView(view);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public boolean firstItemIsLevel(){
        return mFirstItemIsLevel;
    }

    public MTOAnswerSheetManager asManager() {
        return asManager;
    }
    public MTOExamLevelAnswer getExamLevelAnswer() {return mLevelAnswer;}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
