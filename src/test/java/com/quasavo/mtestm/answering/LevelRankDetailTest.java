/*
 * Signs in, uploads a two-level exam, passes both of its levels, and then checks that the detail
 * screen shows the signed-in player's total rank. With ann as the only player, that rank is 1.
 */
package com.quasavo.mtestm.answering;

import android.content.Intent;
import android.widget.TextView;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.levelexam.LELocalExamDetailActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOLocalDB;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOUploadExamTask;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Once the levels of a published level exam are passed, its detail shows the player's total rank. */
public class LevelRankDetailTest extends AppTestBase {
    @Test
    public void detailShowsTheTotalRank() {
        launch();
        MTOPrefs.setPracticeChoiceRandomization(false);
        ExamRankTest.signIn("ann");
        String examId = AnsweringExams.create(LevelExamTest.LEVELS);
        // The upload task is built from the local database handle and the account handle.
        // waitTillFinish blocks until it ends and must return 0 before the levels are answered.
        MTOUploadExamTask task = new MTOUploadExamTask(MTOLocalDB.getInstance().getInstanceHandle(), Globals.account().getInstanceHandle());
        task.uploadExam(examId, false);
        assertEquals(0, task.waitTillFinish());
        // Both levels are answered correctly through the shared pass helper, and each must
        // succeed.
        assertTrue(PassedLevelsTest.pass(examId, 0, true).success());
        assertTrue(PassedLevelsTest.pass(examId, 1, true).success());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LELocalExamDetailActivity.class);
        intent.putExtra("ARG_EXAM_ID", examId);
        LELocalExamDetailActivity detail = open(LELocalExamDetailActivity.class, intent);
        assertEquals("1", ((TextView) detail.findViewById(R.id.tv_total_rank)).getText().toString());
    }
}
