package com.quasavo.mtestm.exams;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.SettingsActivity;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOSingleExamASInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** A38: Settings -> sync wrong / favourite / noted / mastered questions brings an exam's marks to a clean install. */
public class SyncQuestionMarksTest extends ExamsTestBase {
    private static void sync() {
        SettingsActivity settings = open(SettingsActivity.class, new Intent());
        settings.findViewById(R.id.layout_sync_wfnm_questions).performClick();
        idle();
        assertEquals(settings.getString(R.string.success), ShadowToast.getTextOfLatestToast());
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
            delete(children[i]);
        file.delete();
    }

    @Test
    public void syncBringsTheWrongAndFavouriteSetsToACleanInstall() throws Exception {
        launch();
        signIn("ann");
        String examId = localExam("Rivers");
        publish(examId, false);
        String serverId = serverId(examId);
        MTOExamAnswer answer = new MTOExamAnswer();
        answer.setExamId(examId);
        MTOAnswerSheetManager sheet = new MTOAnswerSheetManager(new MTOSingleExamASInterface(Globals.examManager(), answer, null));
        sheet.loadStruct();
        sheet.initPages();
        MTOBaseASItemIndexPath question = sheet.getItemIndexPathAtIndex(0);
        sheet.setQuestionWronged(question, true);
        sheet.setQuestionFavorited(question, true);
        sync();

        Globals.setAccount(null);
        Globals.setExamManager(null);
        Globals.setContactManager(null);
        delete(new File(Globals.getRootPathOnInternal()));
        launch();
        signIn("ann");
        String localId = download(serverId);
        assertEquals(0, Globals.examManager().localGetExamFavoritedCount(localId));
        sync();

        MTOInteger wrongs = new MTOInteger();
        Globals.examManager().localGetExamWrongAnswersCount(localId, wrongs);
        assertEquals(1, wrongs.value);
        assertEquals(1, Globals.examManager().localGetExamFavoritedCount(localId));
    }
}
