/*
 * Tests that printing a level exam covers all its levels. PrintScreen overrides createPDF to keep
 * the text it is given instead of writing a file. The test creates a two-level exam, reads the
 * available levels count from the detail screen's view model, and passes it to the print screen.
 * It then picks the questions-with-correct-answers export from the popup menu. The kept text must
 * contain both level titles, both question texts, and the correct-answer label.
 */
package com.quasavo.mtestm.importexport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupMenu;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.levelexam.LEBuildPDFActivity;
import com.quasavo.mtestm.activity.levelexam.LELocalExamDetailActivity;
import com.quasavo.mtestm.common.AnsweringExams;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

/** The PDF of a level exam holds the questions of its levels. */
public class LevelExamPdfTest extends AppTestBase {
    public static class PrintScreen extends LEBuildPDFActivity {
        String html;

        @Override
        public void createPDF(String title, String path, String content) {
            // Only the first argument is kept, in html, which the assertions search; path and
            // content are ignored and nothing is written.
            html = title;
        }
    }

    @Test
    public void printedLevelExamHoldsTheLevelsQuestions() {
        launch();
        // Level First starts at question 0 and Second at question 1, one question each. Question 0
        // is a two-option choice with answer 2, and question 1 is true/false with answer T.
        String examId = AnsweringExams.create("{title:'Levels', version:'1.0', isLevelExam:true, hasScore:true, questions:["
                + "{no:0, type:1, score:50, optionsCount:2, descs:[{type:0, no:0, text:'Pick Bee'}],"
                + " optionDescs:[{type:0, no:1, text:'Ant'},{type:0, no:2, text:'Bee'}], answers:[{answer:'2'}]},"
                + "{no:1, type:4, score:50, descs:[{type:0, no:0, text:'Sky is blue'}], answers:[{answer:'T'}]}],"
                + " levels:[{no:0, title:'First', answerMode:0, selectRule:0, ruleMaxWrongs:0, startQuestionNo:0, questionsCount:1},"
                + "{no:1, title:'Second', answerMode:0, selectRule:0, ruleMaxWrongs:0, startQuestionNo:1, questionsCount:1}]}");
        LELocalExamDetailActivity detail = open(LELocalExamDetailActivity.class,
                new Intent().putExtra("ARG_EXAM_ID", examId));
        PrintScreen print = open(PrintScreen.class, new Intent().putExtra("ARG_EXAM_ID", examId)
                .putExtra("ARG_AVAILABLE_LEVELS_COUNT", detail.getViewModel().getAvailableLevelsCount()));
        print.findViewById(R.id.btn_export_pdf).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(
                menu.getMenu().findItem(R.id.export_questions_correct_answers));
        idle();
        // The kept text is the failure message, so a failing run shows what was printed.
        assertTrue(print.html, print.html.contains("First") && print.html.contains("Second"));
        assertTrue(print.html.contains("Pick Bee") && print.html.contains("Sky is blue"));
        assertTrue(print.html.contains(print.getString(R.string.question_correct_answer)));
    }
}
