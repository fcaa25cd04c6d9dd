/*
 * Holds the state for an answer-question screen: the answer sheet manager taken from the
 * arguments, an answer-sheet-hidden flag, a first-item-is-level flag and the last scroll offset.
 * onCreate reads the manager and two optional flags from the arguments, then sets the manager's
 * weak-reference mode, which defaults to true. The font-size methods read and write the exam font
 * size ratio through the global exam manager. They fall back to 1.0 when no ratio is stored and
 * keep the ratio between 0.7 and 1.9.
 */
package com.quasavo.mtestm.activity.answersheetv2;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTODouble;
import com.quasavo.mtestm.util.LogUtil;

import eu.inloop.viewmodel.AbstractViewModel;

public class MTOAnswerQuestionVM extends AbstractViewModel<MTOAnswerQuestionVMInterface> {

    /**
     * Defaults to true in onCreate; only ARG_ASMANAGER_IS_WEAK_REFERENCE in the arguments can turn
     * it off.
     */
    boolean isASManagerWeakReference;
    public static final String ARG_ASMANAGER = "ARG_ASMANAGER";
    public static final String ARG_ASMANAGER_IS_WEAK_REFERENCE = "ARG_ASMANAGER_IS_WEAK_REFERENCE";

    public static final String ARG_IS_ANSWER_SHEET_HIDDEN = "ARG_IS_ANSWER_SHEET_HIDDEN";

    MTOAnswerSheetManager asManager;
    boolean isAnswerSheetHidden;
    boolean mFirstItemIsLevel;

    /**
     * Reset to 0 on every onCreate and kept only in memory; onSaveInstanceState here writes
     * nothing of its own.
     */
    int mLastScrollY = 0;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        mLastScrollY = 0;

        isASManagerWeakReference = true;
        // The manager argument must be present, because setWeakReference is called on it below
        // without a check.
        asManager = (MTOAnswerSheetManager) arguments.getSerializable(ARG_ASMANAGER);

        isAnswerSheetHidden = false;
        // A missing key keeps the default set just above: false for hidden, true for weak
        // reference.
        if (arguments.containsKey(ARG_IS_ANSWER_SHEET_HIDDEN)) {
            isAnswerSheetHidden = arguments.getBoolean(ARG_IS_ANSWER_SHEET_HIDDEN);
        }

        if (arguments.containsKey(ARG_ASMANAGER_IS_WEAK_REFERENCE)) {
            isASManagerWeakReference = arguments.getBoolean(ARG_ASMANAGER_IS_WEAK_REFERENCE);
        }

        LogUtil.d("ASTAG", "MTOAnswerQuestionVM set MTOAnswerSheetManager weakReference = " + isASManagerWeakReference);
        asManager.setWeakReference(isASManagerWeakReference);
    }

    @Override
    public void onBindView(@NonNull MTOAnswerQuestionVMInterface instance) {
        super.onBindView(instance);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public MTOAnswerSheetManager asManager() {
        return asManager;
    }

    public boolean isAnswerSheetHidden() {
        return isAnswerSheetHidden;
    }

    public void setIsAnswerSheetHidden(boolean isAnswerModeHidden) {
        this.isAnswerSheetHidden = isAnswerModeHidden;
    }

    public void setFirstItemIsLevel(boolean firstItemIsLevel) {
        mFirstItemIsLevel = firstItemIsLevel;
    }

    public boolean firstItemIsLevel() {
        return mFirstItemIsLevel;
    }

    public int getLastScrollY() {
        return mLastScrollY;
    }

    public void setLastScrollY(int lastScrollY) {
        mLastScrollY = lastScrollY;
    }

    public double getFontSizeRatio() {
        MTODouble outValue = new MTODouble();
        // MTODouble is an out-parameter that the exam manager fills, with 1.0 as the fallback
        // value.
        Globals.examManager().localGetPreferenceExamFontSizeRatio(outValue, 1.0);
        return outValue.value;
    }

    public boolean canDecreaseExamFontSizeRatio() {
        MTODouble currentRatio = new MTODouble();
        Globals.examManager().localGetPreferenceExamFontSizeRatio(currentRatio, 1.0);
        // The ratio stays within 0.7 to 1.9 in steps of 0.1. From 1.0 that allows three steps down
        // or nine steps up. The lower bound is checked on the unrounded double, so accumulated 0.1
        // steps can land slightly past it.
        currentRatio.value -= 0.1;
        if (currentRatio.value < 0.7) {
            return false;
        }
        return true;
    }

    public boolean canIncreaseExamFontSizeRatio() {
        MTODouble currentRatio = new MTODouble();
        Globals.examManager().localGetPreferenceExamFontSizeRatio(currentRatio, 1.0);
        currentRatio.value += 0.1;
        // Rounds to one decimal before comparing. For example 1.8 plus 0.1 gives
        // 1.9000000000000001 as a double, which rounds to 1.9 and is still allowed, while 1.9 plus
        // 0.1 rounds to 2.0 and is refused.
        if (Math.round(currentRatio.value * 10) / 10.0 > 1.9) {
            return false;
        }
        return true;
    }

    public double decreaseExamFontSizeRatio() {
        MTODouble currentRatio = new MTODouble();
        Globals.examManager().localGetPreferenceExamFontSizeRatio(currentRatio, 1.0);
        // When one more step would fall below 0.7, the current ratio is returned unchanged and
        // nothing is stored. Otherwise the reduced value is both stored and returned, so callers
        // need no second read.
        if (currentRatio.value - 0.1 < 0.7) {
            return currentRatio.value;
        }
        currentRatio.value -= 0.1;
        Globals.examManager().localSetPreferenceExamFontSizeRatio(currentRatio.value);
        return currentRatio.value;
    }

    public double increaseExamFontSizeRatio() {
        MTODouble currentRatio = new MTODouble();
        Globals.examManager().localGetPreferenceExamFontSizeRatio(currentRatio, 1.0);
        // Uses the same rounded test as canIncreaseExamFontSizeRatio so the two agree, but the
        // value it stores is not rounded.
        if (Math.round((currentRatio.value + 0.1) * 10) / 10.0 > 1.9) {
            return currentRatio.value;
        }
        currentRatio.value += 0.1;
        Globals.examManager().localSetPreferenceExamFontSizeRatio(currentRatio.value);
        return currentRatio.value;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d("ASTAG", "MTOAnswerQuestionVM onDestroy");
    }
}
