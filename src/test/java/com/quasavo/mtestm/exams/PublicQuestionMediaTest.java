/*
 * The author publishes a one-question exam whose stem shows map.png and deletes the local copy.
 * The reader opens the first question from the server preview, reads the image through the answer
 * sheet, and adds that public question to a new question-bank category, whose copy keeps the image
 * in its own folder.
 */
package com.quasavo.mtestm.exams;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.PreviewServerQuestionsActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOPQAnswerQuestionActivity;
import com.quasavo.mtestm.activity.udb.UDBAddQuestionActivity;
import com.quasavo.mtestm.activity.udb.UDBEditCategoryActivity;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOUDBQuestionNo;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A public question's image comes down with its page and goes into the question bank with it. */
public class PublicQuestionMediaTest extends ExamsTestBase {
    @Test
    public void pageShowsTheImageAndTheBankQuestionKeepsIt() throws Exception {
        launch();
        signIn("bob");
        String id = localExam("Rivers");
        publish(id, false);
        String serverId = serverId(id);
        Globals.examManager().localDeleteExam(id);
        signIn("ann");
        PreviewServerQuestionsActivity preview = open(PreviewServerQuestionsActivity.class,
                new Intent().putExtra("ARG_SERVER_ID", serverId));
        shadowOf((ListView) preview.findViewById(R.id.list_view_main)).performItemClick(0);
        MTOPQAnswerQuestionActivity screen = (MTOPQAnswerQuestionActivity) next(preview);
        idle();
        MTOAnswerSheetManager aem = (MTOAnswerSheetManager) screen.getIntent().getSerializableExtra("ARG_ASMANAGER");
        // The bytes localExam wrote, "PNG of a map", must be at the path the answer sheet gives
        // for question no 0, though the author's local exam is gone.
        File shown = new File(aem.getAttachedFilePath(aem.getItemIndexPathAtNo(0), "map.png"));
        assertEquals("PNG of a map", new String(Files.readAllBytes(shown.toPath()), StandardCharsets.UTF_8));

        open(UDBEditCategoryActivity.class, new Intent()).getViewModel().addCategory("Geography", 0);
        idle();
        // The add screen gets the public question's index from the sheet, together with add mode
        // 2.
        Intent intent = new Intent().putExtra("ARG_UDB_ADD_MODE", 2).putExtra("ARG_PQINDEX", aem.getItemAtIndex(0).index());
        UDBAddQuestionActivity add = open(UDBAddQuestionActivity.class, intent);
        add.getViewModel().setCategory(1, "Geography");
        add.findViewById(R.id.button_done).performClick();
        idle();

        MTOUDBQuestionNo[] found = Globals.examManager().udbLocalSearchQuestionNo("Which one?");
        assertEquals(1, found.length);
        // The image is found beside the bank question under udb/ and its question id, so the add
        // stored its own copy there.
        File kept = new File(Globals.getRootPathOnInternal(), "udb/" + found[0].questionId() + "/map.png");
        assertEquals("PNG of a map", new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8));
    }
}
