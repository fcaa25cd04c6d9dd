/*
 * Opens the score screen for a two-question true/false exam worth 5 points per question, then
 * follows its right-hand action to the by-type batch screen. There, changeEachScore(0, 3) is
 * applied and OK is pressed. The batch screen's result intent is handed back to the score screen
 * by hand. The score screen's total, the stored question score and the exam's maximum must then
 * all reflect 3 points per question.
 */
package com.quasavo.mtestm.library;

import android.app.Activity;
import android.content.Intent;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BatchSetScoreActivity;
import com.quasavo.mtestm.activity.ModifyExamScoreActivity;
import com.quasavo.mtestm.common.AnsweringExams;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Scores set by question type on the homework's score screen stay, and the full score is their sum. */
public class HomeworkScoresTest extends AppTestBase {
    @Test
    public void scoresSetByTypeStay() {
        launch();
        String examId = AnsweringExams.create("{title:'Quiz', version:'1.0', hasScore:true, questions:["
                + "{no:0, type:4, score:5, descs:[{type:0, no:0, text:'Sky is blue'}], answers:[{answer:'T'}]},"
                + "{no:1, type:4, score:5, descs:[{type:0, no:0, text:'Snow is black'}], answers:[{answer:'F'}]}]}");
        ModifyExamScoreActivity scores = open(ModifyExamScoreActivity.class, new Intent().putExtra("ARG_EXAM_ID", examId));
        // The starting total is 5 + 5 = 10.
        assertEquals(10, scores.getViewModel().getExamTotalScore(), 0.01);

        scores.findViewById(R.id.navigation_right_touch_area).performClick();
        // The same started intent is used to open the batch screen and to route its result back.
        Intent byType = shadowOf(scores).getNextStartedActivityForResult().intent;
        assertEquals(BatchSetScoreActivity.class.getName(), byType.getComponent().getClassName());
        BatchSetScoreActivity batch = open(BatchSetScoreActivity.class, byType);
        batch.getViewModel().changeEachScore(0, 3);
        batch.findViewById(R.id.btn_ok).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(batch).getResultCode());
        // The result is delivered by hand, passing the batch screen's result intent to the score
        // screen as if it had finished.
        shadowOf(scores).receiveResult(byType, Activity.RESULT_OK, shadowOf(batch).getResultIntent());
        idle();

        // Both questions now score 3, so the total is 3 + 3 = 6, and the saved maximum score
        // matches.
        assertEquals(6, scores.getViewModel().getExamTotalScore(), 0.01);
        assertEquals(3, Globals.examManager().localGetExamQuestion(examId, 1).getScore(), 0.01);
        assertEquals(6, Globals.examManager().localGetExam(examId).maximumScore());
    }
}
