/*
 * Checks that the single-level edit screen writes its changes into the stored exam. Each test
 * creates the shared level exam, loads level 1 and passes its instance handle to the screen in the
 * intent. It then edits fields, presses save and confirms the dialog, and reloads the level from
 * the exam manager to compare.
 */
package com.quasavo.mtestm.answering;

import android.content.Intent;
import android.widget.EditText;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.levelexam.LEUpdateOneLevelActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOExamLevel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A level's title and allowed wrongs edited on the level screen are kept in the exam. */
public class EditLevelTest extends AppTestBase {
    @Test
    public void editLevelIsSaved() {
        launch();
        String examId = AnsweringExams.create(LevelExamTest.LEVELS);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LEUpdateOneLevelActivity.class);
        MTOExamLevel edited = Globals.examManager().localGetExamLevel(examId, 1);
        // The loaded level is marked with setWeakReference(true) before its handle goes into the
        // intent.
        edited.setWeakReference(true);
        intent.putExtra("ARG_EXAM_LEVEL_HANDLE", edited.getInstanceHandle());
        LEUpdateOneLevelActivity screen = open(LEUpdateOneLevelActivity.class, intent);
        ((EditText) screen.findViewById(R.id.edit_title)).setText("Renamed");
        ((EditText) screen.findViewById(R.id.edit_max_wrongs)).setText("1");
        screen.findViewById(R.id.navigation_save).performClick();
        idle();
        // Saving asks for confirmation; the level is stored and the screen finishes only after it
        // is accepted.
        TakeTestTest.confirm();
        assertTrue(screen.isFinishing());

        MTOExamLevel level = Globals.examManager().localGetExamLevel(examId, 1);
        assertEquals("Renamed", level.levelTitle());
        assertEquals(1, level.getRuleMaxWrongs());
        // Level 0 keeps its title, so only the edited level changed.
        assertEquals("First", Globals.examManager().localGetExamLevel(examId, 0).levelTitle());
    }

    @Test
    public void renamingKeepsALevelTimeThatIsNotWholeMinutes() {
        launch();
        // A duration of 150 is inserted into the second level. Read as seconds, that is two and a
        // half minutes, not a whole number of minutes.
        String examId = AnsweringExams.create(LevelExamTest.LEVELS.replace("title:'Second', answerMode:0,",
                "title:'Second', answerMode:0, levelDuration:150,"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LEUpdateOneLevelActivity.class);
        MTOExamLevel edited = Globals.examManager().localGetExamLevel(examId, 1);
        edited.setWeakReference(true);
        intent.putExtra("ARG_EXAM_LEVEL_HANDLE", edited.getInstanceHandle());
        LEUpdateOneLevelActivity screen = open(LEUpdateOneLevelActivity.class, intent);
        ((EditText) screen.findViewById(R.id.edit_title)).setText("Renamed");
        // Only the title is changed; the duration field is left as loaded.
        screen.findViewById(R.id.navigation_save).performClick();
        idle();
        TakeTestTest.confirm();

        MTOExamLevel level = Globals.examManager().localGetExamLevel(examId, 1);
        assertEquals("Renamed", level.levelTitle());
        // The saved duration must stay 150, not rounded to whole minutes.
        assertEquals(150, level.levelDuration());
    }
}
