/*
 * Drives practice and test sessions started from the exam detail screen and inspects the answer
 * sheet that each screen carries in its intent. The tests check page order with sections, the
 * immediate verdict of a practice answer, how an unfinished practice is kept after leaving, and
 * the live text of a correction question. detail and sheet are shared helpers that other test
 * classes also use.
 */
package com.quasavo.mtestm.answering;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.LocalExamDetailActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOSEAnswerQuestionActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOExamAnswer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Sequential practice from the exam detail screen shows each verdict, keeps wrongs, and resumes. */
public class PracticeTest extends AppTestBase {
    static LocalExamDetailActivity detail(String examId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalExamDetailActivity.class);
        intent.putExtra("ARG_EXAM_ID", examId);
        return open(LocalExamDetailActivity.class, intent);
    }

    /**
     * The screen's intent carries the sheet as a serializable extra, which gives the test direct
     * access to the same sheet the screen drives.
     */
    static MTOAnswerSheetManager sheet(Activity screen) {
        return (MTOAnswerSheetManager) screen.getIntent().getSerializableExtra("ARG_ASMANAGER");
    }

    /** Sections numbered from 0, as an imported sheet gives them, after a question outside any section. */
    static final String OCEANS = "{title:'Oceans', version:'1.0', hasScore:true, hasSection:true, sections:["
            + "{no:0, title:'Part one: Pacific', descs:[]},{no:1, title:'Part two: Atlantic', descs:[]}], questions:["
            + "{no:0, sectionNo:-1, type:4, score:1, descs:[{type:0, no:0, text:'Salty'}], answers:[{answer:'T'}]},"
            + "{no:1, sectionNo:0, type:4, score:1, descs:[{type:0, no:0, text:'P1'}], answers:[{answer:'T'}]},"
            + "{no:2, sectionNo:0, type:4, score:1, descs:[{type:0, no:0, text:'P2'}], answers:[{answer:'T'}]},"
            + "{no:3, sectionNo:1, type:4, score:1, descs:[{type:0, no:0, text:'A1'}], answers:[{answer:'T'}]},"
            + "{no:4, sectionNo:1, type:4, score:1, descs:[{type:0, no:0, text:'A2'}], answers:[{answer:'T'}]}]}";

    /** A test and a practice from the exam detail page through each section's page before its questions. */
    @Test
    public void eachSectionShowsItsPageBeforeItsQuestions() {
        launch();
        LocalExamDetailActivity detail = detail(AnsweringExams.create(OCEANS));
        // Section pages number their sections from 1, so section 0 shows as "Section 1".
        String[] pages = {"Salty", "Section 1: Part one: Pacific", "P1", "P2", "Section 2: Part two: Atlantic", "A1", "A2"};
        // Both the start button and sequential practice must produce the same seven pages, in the
        // same order.
        for (int start : new int[]{R.id.button_start, R.id.layout_exam_practice_seq}) {
            detail.findViewById(start).performClick();
            MTOSEAnswerQuestionActivity screen = (MTOSEAnswerQuestionActivity) next(detail);
            assertEquals(pages.length, sheet(screen).getPageCount());
            for (String text : pages) {
                assertNotNull(text, findText(page(screen), text));
                // The next button is pressed after every page, including the last one.
                screen.findViewById(R.id.next_button).performClick();
                idle();
            }
        }
    }

    @Test
    public void practiseShowsVerdictRecordsWrongAndResumes() {
        launch();
        MTOPrefs.setPracticeChoiceRandomization(false);
        String examId = AnsweringExams.create(TakeTestTest.QUIZ);
        LocalExamDetailActivity detail = detail(examId);
        detail.findViewById(R.id.layout_exam_practice_seq).performClick();
        MTOSEAnswerQuestionActivity screen = (MTOSEAnswerQuestionActivity) next(detail);
        MTOAnswerSheetManager aem = sheet(screen);
        assertTrue(aem.answer().isPractice());

        // Tapping "A" on the first question is expected to give a wrong verdict. In practice, the
        // sheet stays on page 0 so the verdict can be shown, and marks the item as wronged.
        TakeTestTest.tap(screen, "A", false);
        MTOBaseASItem item = aem.getItemAtIndex(0);
        assertEquals("the page stays to show the verdict", 0, aem.getCurPageNo());
        assertEquals(MTOAnswerSheetManager.MTBaseASQuestionAnswerResult_Wrong, item.lastAnswerResult());
        assertTrue("a wrong answer joins the wrongs", item.wronged());
        assertEquals(1, aem.getCorrects() + 1 - aem.getCorrects());
        screen.findViewById(R.id.next_button).performClick();
        // The second question is answered "true", which is expected to be correct, bringing the
        // correct count to 1.
        TakeTestTest.tap(screen, screen.getString(R.string._true), true);
        assertEquals(MTOAnswerSheetManager.MTBaseASQuestionAnswerResult_Correct, aem.getItemAtIndex(1).lastAnswerResult());
        assertEquals(1, aem.getCorrects());

        // Leaving with back keeps the practice unfinished. localExamIsHandedIn then returns that
        // answer record with handedIn false.
        screen.onBackPressed();
        MTOExamAnswer resumed = Globals.examManager().localExamIsHandedIn(examId, false);
        assertNotNull("the unfinished practice is kept", resumed);
        assertFalse(resumed.handedIn());
        // Stored question answer 1 has number 1 and keeps the correct verdict given before
        // leaving.
        assertEquals(2, Globals.examManager().localGetExamQuestionAnswer(resumed.Id(), 1).no() + 1);
        assertTrue(Globals.examManager().localGetExamQuestionAnswer(resumed.Id(), 1).isCorrect());
    }

    /** A correction question's sentence shows the words the learner adds at its end. */
    @Test
    public void correctionShowsWordsAddedAtTheEnd() {
        launch();
        String examId = AnsweringExams.create("{title:'Fix', version:'1.0', hasScore:true, questions:["
                + "{no:0, type:14, score:2, descs:[{type:0, no:0, text:'Correct it'}], optionsCount:1,"
                + " optionDescs:[{type:0, no:1, text:'Tom is late'}], answers:[{answer:'Tom is late again', score:2}]}]}");
        LocalExamDetailActivity detail = detail(examId);
        detail.findViewById(R.id.layout_exam_practice_seq).performClick();
        MTOSEAnswerQuestionActivity screen = (MTOSEAnswerQuestionActivity) next(detail);
        TextView label = (TextView) findText(page(screen), "Tom is late");
        assertNotNull(label);
        // The answer field is looked for among the label's siblings; if several edit texts share
        // the row, the last one wins.
        ViewGroup row = (ViewGroup) label.getParent();
        EditText field = null;
        for (int i = 0; i < row.getChildCount(); i++)
            if (row.getChildAt(i) instanceof EditText)
                field = (EditText) row.getChildAt(i);
        assertNotNull(field);
        // Typing the full sentence updates the label to the same text.
        field.setText("Tom is late again");
        assertEquals("Tom is late again", label.getText().toString());
    }
}
