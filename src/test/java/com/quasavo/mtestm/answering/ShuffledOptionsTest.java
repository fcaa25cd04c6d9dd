/*
 * Practises a two-question exam with choice shuffling on, then fixes the shuffled order so the
 * check does not rest on a random draw. The order is set on both the question and the sheet item's
 * answer before the screen is recreated. Tapping A then picks Thames, which is wrong. The verdict
 * names the correct option as C, the letter Nile is shown under, and gives a score of 0 of 5.
 */
package com.quasavo.mtestm.answering;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.LocalExamDetailActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOSEAnswerQuestionActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOPrefs;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** With the options shown shuffled, the verdict names the correct option by the letter it is shown under. */
public class ShuffledOptionsTest extends AppTestBase {
    /**
     * Option 1, Nile, is the key of the first question, which is worth 5.
     */
    static final String RIVERS = "{title:'Rivers', version:'1.0', hasScore:true, questions:["
            + "{no:0, type:1, score:5, optionsCount:3, descs:[{type:0, no:0, text:'The longest river?'}],"
            + " optionDescs:[{type:0, no:1, text:'Nile'},{type:0, no:2, text:'Thames'},{type:0, no:3, text:'Seine'}], answers:[{answer:'1'}]},"
            + "{no:1, type:4, score:5, descs:[{type:0, no:0, text:'Sky is blue'}], answers:[{answer:'T'}]}]}";

    @Test
    public void verdictFollowsTheShownOrder() {
        launch();
        MTOPrefs.setPracticeChoiceRandomization(true);
        LocalExamDetailActivity detail = PracticeTest.detail(AnsweringExams.create(RIVERS));
        detail.findViewById(R.id.layout_exam_practice_seq).performClick();
        MTOSEAnswerQuestionActivity screen = (MTOSEAnswerQuestionActivity) next(detail);
        MTOAnswerSheetManager aem = PracticeTest.sheet(screen);
        // The draw that shows Thames, Seine, Nile.
        aem.getQuestion(aem.getCurItemIndexPath()).setChoiceOptionNoes("2,3,1");
        // The item's answer gets the same order as the question, and recreateMe redraws the page
        // in that order.
        aem.getItemAtIndex(0).answer().setChoiceOptionNoes("2,3,1");
        screen.recreateMe();
        idle();

        assertNotNull(findText(screen.getWindow().getDecorView(), "Thames"));
        // With "2,3,1", shown A is option 2 (Thames), B is 3 and C is 1 (Nile), so key 1 is named
        // C and the tapped A is wrong.
        TakeTestTest.tap(screen, "A", false);
        assertEquals(MTOAnswerSheetManager.MTBaseASQuestionAnswerResult_Wrong, aem.getItemAtIndex(0).lastAnswerResult());
        assertNotNull(findText(screen.getWindow().getDecorView(),
                screen.getString(R.string.correct_is_your_answer_is, "C", "A")));
        assertNotNull(findText(screen.getWindow().getDecorView(), screen.getString(R.string.your_score_is, "0", "5")));
    }
}
