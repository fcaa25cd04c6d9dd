package com.quasavo.mtestm.exams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.LocalExamDetailActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOSEAnswerQuestionActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOString;

import org.junit.Test;

/** B6: a downloaded exam's new version is fetched from its server detail, and the user's question logs come down with it. */
public class ExamUpdateTest extends ExamsTestBase {
    private static final String NEW_VERSION = "{title:'Rivers', version:'2.0', desc:'About rivers', hasSection:true,"
            + " sections:[{no:1, title:'Europe', descs:[]}], questions:["
            + "{no:1, sectionNo:1, type:4, score:5, descs:[{type:0, no:1, text:'The Rhine is long'}], answers:[{answer:'T'}]},"
            + "{no:2, sectionNo:1, type:4, score:5, descs:[{type:0, no:1, text:'The Seine is in Spain'}], answers:[{answer:'F'}]}]}";

    @Test
    public void newVersionIsFetchedAndQuestionLogsComeDown() throws Exception {
        launch();
        signIn("bob");
        String bobs = localExam("Rivers");
        publish(bobs, false);
        String first = serverId(bobs);
        String mtestmId = Globals.examManager().localGetExam(bobs).mtestmId();
        Globals.examManager().localDeleteExam(bobs);
        signIn("ann");
        // Local exams first, so that the copy's local id is the server id of the new version, as in the fault seen.
        while (Long.parseLong(localExam("Lakes")) < Long.parseLong(first))
            ;
        String copy = download(first);
        signIn("bob");
        String edited = AnsweringExams.create(NEW_VERSION.replace("{title:", "{mtestmId:'" + mtestmId + "', title:"));
        publish(edited, false);
        String second = serverId(edited);
        Globals.examManager().localDeleteExam(edited);
        assertEquals(second, copy);
        assertEquals(second, Globals.examManager().getExamStatisticsLoginUser(first, new com.quasavo.mtestm.common.MTOInteger()).latestServerId());

        signIn("ann");
        assertEquals("the copy's local id " + copy + " is no server id", 0,
                Globals.examManager().localFindServerId(second, new MTOString()));
        String updated = download(second);
        MTOExam exam = Globals.examManager().localGetExam(updated);
        assertEquals("2.0", exam.version());
        assertEquals(2, exam.questionsCount());
        assertEquals(1, Globals.examManager().localGetExamSections(updated, new com.quasavo.mtestm.common.MTOInteger()).length);

        LocalExamDetailActivity detail = open(LocalExamDetailActivity.class, new Intent().putExtra("ARG_EXAM_ID", updated));
        detail.findViewById(R.id.layout_exam_practice_seq).performClick();
        MTOSEAnswerQuestionActivity screen = (MTOSEAnswerQuestionActivity) next(detail);
        MTOAnswerSheetManager aem = (MTOAnswerSheetManager) screen.getIntent().getSerializableExtra("ARG_ASMANAGER");
        if (aem.getItemAtIndexPath(aem.getCurItemIndexPath()).type() == 1)
            screen.findViewById(R.id.next_button).performClick();
        assertEquals(0, aem.setQuestionFavorited(aem.getCurItemIndexPath(), true));
        screen.onBackPressed();
        idle();
        assertEquals(0, Globals.examManager().uploadQuestionLogsV2(true));
        Globals.examManager().localDeleteExam(updated);

        String again = download(second);
        assertEquals(0, Globals.examManager().localGetExamFavoritedCount(again));
        open(LocalExamDetailActivity.class, new Intent().putExtra("ARG_EXAM_ID", again));

        assertEquals(1, Globals.examManager().localGetExamFavoritedCount(again));
        assertTrue(Globals.examManager().localGetExam(again).questionsCount() == 2);
    }
}
