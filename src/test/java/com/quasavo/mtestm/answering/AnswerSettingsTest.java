/*
 * Checks that toggling choice shuffling on the answering settings screen changes both the stored
 * preference and the open practice sheet at once. The test starts a sequential practice from an
 * exam's detail screen and takes that screen's sheet manager. It passes the manager to the
 * settings screen in the intent, clicks the checkbox, and compares both values with the preference
 * read before.
 */
package com.quasavo.mtestm.answering;

import android.content.Intent;
import android.widget.CheckBox;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.LocalExamDetailActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOAQSettingsActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOSEAnswerQuestionActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOPrefs;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The answering preferences change the open practice sheet at once. */
public class AnswerSettingsTest extends AppTestBase {
    @Test
    public void choiceShufflingReachesTheOpenSheet() {
        launch();
        String examId = AnsweringExams.create(TakeTestTest.QUIZ);
        LocalExamDetailActivity detail = PracticeTest.detail(examId);
        detail.findViewById(R.id.layout_exam_practice_seq).performClick();
        MTOSEAnswerQuestionActivity screen = (MTOSEAnswerQuestionActivity) next(detail);
        MTOAnswerSheetManager aem = PracticeTest.sheet(screen);
        // The current value is read first, so the test holds whichever default is stored.
        boolean before = MTOPrefs.getPracticeChoiceRandomization();

        Intent intent = new Intent(screen, MTOAQSettingsActivity.class);
        // The settings screen gets the sheet's manager in ARG_ASMANAGER. The final check reads the
        // option through the test's own reference to it.
        intent.putExtra("ARG_ASMANAGER", aem);
        MTOAQSettingsActivity settings = open(MTOAQSettingsActivity.class, intent);
        ((CheckBox) settings.findViewById(R.id.checkbox_choice_random)).performClick();
        idle();
        // The preference and the sheet's option must both be flipped from the starting value.
        assertEquals(!before, MTOPrefs.getPracticeChoiceRandomization());
        assertEquals(!before, aem.singleExamASInterface().option().paramRandomedChoiceOptions());
    }
}
