/*
 * Holds the shared quiz and the helpers the other answering tests use, plus a test that takes that
 * quiz as a timed test. testSheet builds the answer sheet manager for an exam, and openSheet
 * starts an answer screen with it. tap clicks a view found by its text and lets the main looper
 * run, and confirm presses the positive button of the latest dialog. The test answers two of the
 * three questions and grades. It checks the report counts, the 40-point score, that one answer is
 * stored and that localExamIsHandedIn then returns null.
 */
package com.quasavo.mtestm.answering;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.answersheetv2.MTOAnswerReportActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOSEAnswerQuestionActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOSingleExamASInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A timed test of an exam in the store, answered on the answer screen, handed in, scored on the report. */
public class TakeTestTest extends AppTestBase {
    /**
     * Three questions worth 100 in all, with a duration of 600: a choice question keyed to option
     * 2 worth 40, a true/false keyed T worth 30, and a type-3 question with answer 'x|y' worth 30.
     */
    static final String QUIZ = "{title:'Quiz', version:'1.0', duration:600, hasScore:true, questions:["
            + "{no:0, type:1, score:40, optionsCount:3, descs:[{type:0, no:0, text:'Pick B'}],"
            + " optionDescs:[{type:0, no:1, text:'a'},{type:0, no:2, text:'b'},{type:0, no:3, text:'c'}], answers:[{answer:'2'}]},"
            + "{no:1, type:4, score:30, descs:[{type:0, no:0, text:'Sky is blue'}], answers:[{answer:'T'}]},"
            + "{no:2, type:3, score:30, descs:[{type:0, no:0, text:'x or y'}], answers:[{answer:'x|y', score:30}]}]}";

    /** The sheet as LocalExamDetailActivity's start button builds it. */
    static MTOAnswerSheetManager testSheet(String examId) {
        // An answer returned by localExamIsHandedIn with true is reused as is; only when it is
        // null is a new test answer made with the exam's maximum score and title.
        MTOExam exam = Globals.examManager().localGetExam(examId);
        MTOExamAnswer mea = Globals.examManager().localExamIsHandedIn(examId, true);
        if (mea == null) {
            mea = new MTOExamAnswer();
            mea.setExamId(examId);
            mea.setIsTest(true);
            mea.setIsView(false);
            mea.setNeedSave(true);
            mea.setBatchType(0);
            mea.setFullScore(exam.maximumScore());
            mea.setTitle(exam.titleAndVersion());
        }
        MTOSingleExamASInterface eai = new MTOSingleExamASInterface(Globals.examManager(), mea, null);
        // Shuffling and the continuous-correct count come from MTOPrefs, so callers set the
        // shuffle preference before this runs; the int count is cast to short, which wraps values
        // above 32767.
        eai.option().setParamRandomedChoiceOptions(MTOPrefs.getPracticeChoiceRandomization());
        eai.option().setAutoAddWrongs(true);
        eai.option().setARWContTimes((short) MTOPrefs.getARWContCorrectTimes());
        MTOAnswerSheetManager aem = new MTOAnswerSheetManager(eai);
        aem.option().setCanGiveHint(false);
        // Hints are off and the time limit is the exam's duration, 600 for QUIZ.
        aem.option().setLimitedDuration(exam.duration());
        aem.setWeakReference(true);
        return aem;
    }

    /**
     * Puts the manager in the intent with the weak-reference flag false and starts the given
     * screen class through open.
     */
    static <T extends Activity> T openSheet(Class<T> screen, MTOAnswerSheetManager aem) {
        Intent intent = new Intent();
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("ARG_ASMANAGER", aem);
        intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
        return open(screen, intent);
    }

    /**
     * Fails with text as the message if no view shows it; when parent is true the parent is
     * clicked instead, as the tests do for the True and False labels.
     */
    static void tap(Activity activity, String text, boolean parent) {
        View view = findText(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        (parent ? (View) view.getParent() : view).performClick();
        // The main looper is advanced 300 ms before idle, so work posted after the click, such as
        // the page moving on, has run when tap returns.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        idle();
    }

    static void confirm() {
        // The cast fails if the latest dialog is not an AppCompat AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void takeTestHandInAndSeeScore() {
        launch();
        MTOPrefs.setPracticeChoiceRandomization(false);
        String examId = AnsweringExams.create(QUIZ);
        MTOAnswerSheetManager aem = testSheet(examId);
        MTOSEAnswerQuestionActivity screen = openSheet(MTOSEAnswerQuestionActivity.class, aem);
        assertEquals(0, aem.getCurPageNo());

        // B is the key for the choice question and False is wrong for the true/false one; each
        // answer moves to the next page, leaving only the third unanswered.
        tap(screen, "B", false);
        assertEquals(1, aem.getCurPageNo());
        tap(screen, screen.getString(R.string._false), true);
        assertEquals(2, aem.getCurPageNo());
        assertEquals(1, aem.getUnanswers());

        screen.findViewById(R.id.button_grade_me).performClick();
        // Grading needs confirmation; the report then shows one correct, one wrong and one
        // unanswered, and a score of 40, the choice question's points.
        confirm();
        Activity report = next(screen);
        assertTrue(report instanceof MTOAnswerReportActivity);
        assertEquals("1", ((TextView) report.findViewById(R.id.value_corrects)).getText().toString());
        assertEquals("1", ((TextView) report.findViewById(R.id.value_wrongs)).getText().toString());
        assertEquals("1", ((TextView) report.findViewById(R.id.value_unanswers)).getText().toString());
        assertEquals(40f, aem.answer().score(), 0.001);
        assertTrue(((TextView) report.findViewById(R.id.value_score)).getText().toString().startsWith("40"));
        // After hand-in, localExamIsHandedIn returns null and the exam has exactly one stored
        // answer.
        assertNull(Globals.examManager().localExamIsHandedIn(examId, true));
        assertEquals(1, Globals.examManager().localGetExamAnswers(examId).length);
    }
}
