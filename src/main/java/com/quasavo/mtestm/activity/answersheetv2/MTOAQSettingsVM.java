/*
 * Backs a settings screen for answering questions. Each getter and setter reads or writes one
 * stored preference through MTOPrefs. Some setters also push the new value into the answer sheet
 * manager passed in the arguments, so an open sheet picks it up at once. The manager arrives as a
 * Serializable argument in onCreate and is marked weak-referenced there. The setters that touch it
 * check the manager and its answer for null first, so with neither present they only update the
 * preference. Each of those setters writes the preference first and then reads it back from
 * MTOPrefs, so the sheet gets the stored value rather than the raw argument.
 */
package com.quasavo.mtestm.activity.answersheetv2;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.viewinterface.IBaseView;

import eu.inloop.viewmodel.AbstractViewModel;

/**
 * View model bound to a plain IBaseView, so it calls nothing back on the view; all its work
 * happens in the getters and setters.
 */
public class MTOAQSettingsVM extends AbstractViewModel<IBaseView> {

    /**
     * Bundle key for the Serializable answer sheet manager. The value must be present, since
     * onCreate calls a method on the cast result straight away.
     */
    public static final String ARG_ASMANAGER = "ARG_ASMANAGER";

    /**
     * Manager for the open answer sheet, set once in onCreate and read only by the setters that
     * push changes into the live sheet.
     */
    MTOAnswerSheetManager asManager;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        asManager = (MTOAnswerSheetManager) arguments.getSerializable(ARG_ASMANAGER);
        // The weak-reference mode is always set to true here, whereas MTOAnswerQuestionVM lets its
        // arguments choose it.
        asManager.setWeakReference(true);
    }

    @Override
    public void onBindView(@NonNull IBaseView instance) {
        super.onBindView(instance);
    }

    public boolean getSoundEffect() {
        return MTOPrefs.getSoundEffect();
    }

    public void setSoundEffect(boolean aSoundEffect) {
        MTOPrefs.setSoundEffect(aSoundEffect);
    }

    public boolean getPracticeChoiceRandomization() {return MTOPrefs.getPracticeChoiceRandomization(); }

    /**
     * Applies only when the answer is not in view mode. The single exam, multi exam and udb
     * interfaces are tried in that order, and only the first one that has an option receives the
     * flag, so at most one sheet is updated.
     */
    public void setPracticeChoiceRandomization(boolean practiceChoiceRandomization) {
        MTOPrefs.setPracticeChoiceRandomization(practiceChoiceRandomization);
        if (asManager != null && asManager.answer() != null && !asManager.answer().isView()) {
            if (asManager.singleExamASInterface() != null && asManager.singleExamASInterface().option() != null) {
                asManager.singleExamASInterface().option().setParamRandomedChoiceOptions(MTOPrefs.getPracticeChoiceRandomization());
            } else if (asManager.multiExamASInterface() != null && asManager.multiExamASInterface().option() != null) {
                asManager.multiExamASInterface().option().setParamRandomedChoiceOptions(MTOPrefs.getPracticeChoiceRandomization());
            } else if (asManager.udbASInterface() != null && asManager.udbASInterface().option()!= null) {
                asManager.udbASInterface().option().setParamRandomedChoiceOptions(MTOPrefs.getPracticeChoiceRandomization());
            }
        }
    }

    public boolean getPracticeAutoPageDown() {
        return MTOPrefs.getPracticeAutoPageDown();
    }
    public void setPracticeAutoPageDown(boolean aPracticeAutoPageDown) {
        MTOPrefs.setPracticeAutoPageDown(aPracticeAutoPageDown);
    }

    public int getPracticeBatchSize() {
        return MTOPrefs.getPracticeBatchSize();
    }

    public String getPracticeShowAnswerButton() {
        return MTOPrefs.getPracticeShowAnswerButton();
    }
    public void setPracticeShowAnswerButton(String aPracticeShowAnswerButton) {
        MTOPrefs.setPracticeShowAnswerButton(aPracticeShowAnswerButton);
    }

    public String getPracticeShowRest() {
        return MTOPrefs.getPracticeShowRest();
    }
    public void setPracticeShowRest(String aPracticeShowRest) {
        MTOPrefs.setPracticeShowRest(aPracticeShowRest);
    }

    public String getPracticeShowAnswerIfWrong() {
        return MTOPrefs.getPracticeShowAnswerIfWrong();
    }

    public void setPracticeShowAnswerIfWrong(String aPracticeShowAnswerIfWrong) {
        MTOPrefs.setPracticeShowAnswerIfWrong(aPracticeShowAnswerIfWrong);

        // Applies only to practice answers. A stored value equal to "m", ignoring case, hides the
        // correct answer and any other value shows it; for example "M" hides it and "a" shows it.
        if (asManager != null && asManager.answer() != null && asManager.answer().isPractice()) {
            if (MTOPrefs.getPracticeShowAnswerIfWrong().equalsIgnoreCase("m")) {
                asManager.option().setIsCorrectAnswerHidden(true);
            } else {
                asManager.option().setIsCorrectAnswerHidden(false);
            }
        }
    }

    public String getPreviewShowAnswer() {
        return MTOPrefs.getPreviewShowAnswer();
    }

    public void setPreviewShowAnswer(String showAnswer) {
        MTOPrefs.setPreviewShowAnswer(showAnswer);

        // Applies only to view-mode answers that have an option, and only when at least one of the
        // five sheet interfaces is present. The same "m" rule then decides whether the correct
        // answer is hidden.
        if (asManager != null && asManager.answer() != null && asManager.answer().isView() && asManager.option() != null) {
            if (asManager.singleExamASInterface() != null || asManager.multiExamASInterface() != null || asManager.udbASInterface() != null
                || asManager.levelExamASInterface() != null || asManager.doHomeworkASInterface() != null
            ) {
                if (MTOPrefs.getPreviewShowAnswer().equalsIgnoreCase("m")) {
                    asManager.option().setIsCorrectAnswerHidden(true);
                } else {
                    asManager.option().setIsCorrectAnswerHidden(false);
                }
            }
        }
    }

    public void setPracticeBatchSize(int aPracticeBatchSize) {
        MTOPrefs.setPracticeBatchSize(aPracticeBatchSize);
    }

    public float getPracticeCorrectInterval() {
        return MTOPrefs.getPracticeCorrectInterval();
    }
    public void setPracticeCorrectInterval(float aPracticeCorrectInterval) {
        MTOPrefs.setPracticeCorrectInterval(aPracticeCorrectInterval);
    }

    public float getPracticeWrongInterval() {
        return MTOPrefs.getPracticeWrongInterval();
    }
    public void setPracticeWrongInterval(float aPracticeWrongInterval) {
        MTOPrefs.setPracticeWrongInterval(aPracticeWrongInterval);
    }


    public int getARFWCount() { //ARFW = Auto Remove From Wrong
        return MTOPrefs.getARWContCorrectTimes();
    }

    public void setARFWCount(int aARFWCount) { //ARFW = Auto Remove From Wrong
        MTOPrefs.setARWContCorrectTimes(aARFWCount);

        // Outside view mode, all five sheet interfaces are tried in order: single exam, multi
        // exam, udb, level exam, homework. Only the first that has an option is updated.
        if (asManager != null && asManager.answer() != null && !asManager.answer().isView()) {
            if (asManager.singleExamASInterface() != null && asManager.singleExamASInterface().option() != null) {
                // The stored count is cast to short because that is the type the option setter
                // takes.
                asManager.singleExamASInterface().option().setARWContTimes((short)MTOPrefs.getARWContCorrectTimes());
            } else if (asManager.multiExamASInterface() != null && asManager.multiExamASInterface().option() != null) {
                asManager.multiExamASInterface().option().setARWContTimes((short)MTOPrefs.getARWContCorrectTimes());
            } else if (asManager.udbASInterface() != null && asManager.udbASInterface().option()!= null) {
                asManager.udbASInterface().option().setARWContTimes((short)MTOPrefs.getARWContCorrectTimes());
            } else if (asManager.levelExamASInterface() != null && asManager.levelExamASInterface().option()!= null) {
                asManager.levelExamASInterface().option().setARWContTimes((short)MTOPrefs.getARWContCorrectTimes());
            } else if (asManager.doHomeworkASInterface() != null && asManager.doHomeworkASInterface().option()!= null) {
                asManager.doHomeworkASInterface().option().setARWContTimes((short)MTOPrefs.getARWContCorrectTimes());
            }
        }
    }


    public boolean getIncludeWrongLogs() {
        return MTOPrefs.getIncludeWrongLogs();
    }
    public void setIncludeWrongLogs(boolean aIncludeWrongLogs) {
        MTOPrefs.setIncludeWrongLogs(aIncludeWrongLogs);
    }


    /**
     * Reads the shared account state in Globals rather than a stored preference.
     */
    public boolean isLogin() {
        return Globals.account().isValid();
    }

    public boolean getNightMode() {
        return MTOPrefs.getNightMode();
    }

    public void setNightMode(boolean isNightMode) {
        MTOPrefs.setNightMode(isNightMode);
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
