/*
 * Robolectric tests that take one published exam through several users. Bob publishes a
 * one-question exam and ann downloads it and answers it wrong in practice. The tests then check
 * that ann's wrong and noted lists on the server pick it up, that the log upload happens when the
 * last running activity stops, and that searching by question text finds a published question.
 * Each step runs pending work with idle() before the next assertion reads the exam manager or a
 * screen.
 */
package com.quasavo.mtestm.exams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainActivity;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.FilterExamActivity;
import com.quasavo.mtestm.activity.LocalExamDetailActivity;
import com.quasavo.mtestm.activity.SearchServerExamActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.common.MTOUserExam;
import com.quasavo.mtestm.viewmodel.FilterExamViewModel;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/** Wrong questions of a downloaded exam reach the server's lists; logs go up when the app leaves; question search. */
public class QuestionsTest extends ExamsTestBase {
    /** Bob publishes "Rivers"; ann downloads it and answers its question wrong in practice. Returns the server id. */
    private String answeredWrongByAnn() throws Exception {
        signIn("bob");
        // The only question has answer '1'; the practice pick of "B" below relies on that to count
        // as wrong.
        String id = AnsweringExams.create("{title:'Rivers', version:'1.0', desc:'About rivers', questions:[{no:0, type:1, score:5, optionsCount:2,"
                + " descs:[{type:0, no:0, text:'Which one?'}], optionDescs:[{type:0, no:1, text:'This'}, {type:0, no:2, text:'That'}],"
                + " answers:[{answer:'1', score:5}]}]}");
        publish(id, false);
        String serverId = serverId(id);
        // Bob's local copy is removed before ann signs in, so the exam ann holds afterwards is the
        // one download() creates.
        Globals.examManager().localDeleteExam(id);
        signIn("ann");
        String localId = download(serverId);

        // With choice randomization off the options keep their order, so the label "B" finds the
        // same option on every run.
        MTOPrefs.setPracticeChoiceRandomization(false);
        LocalExamDetailActivity exam = open(LocalExamDetailActivity.class, new Intent().putExtra("ARG_EXAM_ID", localId));
        // Starts sequential practice; next() hands back the activity that this click launched.
        exam.findViewById(R.id.layout_exam_practice_seq).performClick();
        Activity practice = next(exam);
        View option = findText(practice.getWindow().getDecorView(), "B");
        assertNotNull(option);
        option.performClick();
        // Runs main-looper tasks due within the next 300 ms, so work the answer click posts with a
        // delay happens before idle() drains the rest.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        idle();
        practice.finish();
        return serverId;
    }

    @Test
    public void wrongQuestionOfDownloadedExamShowsInTheServerWrongList() throws Exception {
        launch();
        String serverId = answeredWrongByAnn();
        // FILTER_WRONG makes the filter screen list exams with wrong questions.
        Intent intent = new Intent().putExtra(FilterExamViewModel.ARG_FILTER, FilterExamViewModel.FILTER_WRONG);
        FilterExamActivity screen = open(FilterExamActivity.class, intent);

        // The logs are uploaded before switching to the server tab, which reads the server's list
        // rather than the local one.
        screen.getViewModel().uploadQuestionLogs();
        idle();
        screen.findViewById(R.id.button_server).performClick();
        idle();

        ListView list = screen.findViewById(R.id.list_view_server);
        // One row: ann's single wrong answer to Rivers.
        assertEquals(1, rows(list));
        assertNotNull(findText(list, "Rivers"));

        MTOString localId = new MTOString();
        // localFindServerId writes the local id into the MTOString out-parameter.
        Globals.examManager().localFindServerId(serverId, localId);
        // Notes question 0 with "Remember"; the second upload has to carry the note for ann's
        // noted-exam list on the server to hold one exam.
        Globals.examManager().localSetQuestionNoted(localId.value, 0, true, "Remember", "");
        screen.getViewModel().uploadQuestionLogs();
        idle();
        assertEquals(1, Globals.examManager().getUserNoteExams(0, 20).length);
    }

    @Test
    public void goingToTheBackgroundUploadsTheLogs() throws Exception {
        MainActivity main = launch();
        String serverId = answeredWrongByAnn();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();

        // The activity list is copied so the loop does not walk the live list while activities are
        // destroyed.
        for (Activity activity : new ArrayList<>(MTestMApplication.getInstance().mActivities))
            if (activity != main) {
                instrumentation.callActivityOnStop(activity);
                instrumentation.callActivityOnDestroy(activity);
            }
        // With only main left running, the app is still in its normal state.
        assertEquals(MTestMApplication.STATE_NORMAL, MTestMApplication.sAppState);
        // Stopping main, the last running activity, moves the app to the background, and that
        // alone uploads the logs.
        instrumentation.callActivityOnStop(main);
        idle();

        assertEquals(MTestMApplication.STATE_FRONT_TO_BACK, MTestMApplication.sAppState);
        // No screen asked for an upload, yet the server's wrong list holds Rivers with one wrong
        // answer.
        MTOUserExam[] wrongs = Globals.examManager().getUserWrongExams(0, 20);
        assertEquals(1, wrongs.length);
        assertEquals(serverId, wrongs[0].serverId());
        assertEquals(1, wrongs[0].wrongs());
        // Starting main again moves the state to back-to-front.
        instrumentation.callActivityOnStart(main);
        idle();
        assertEquals(MTestMApplication.STATE_BACK_TO_FRONT, MTestMApplication.sAppState);
    }

    @Test
    public void questionTabFindsPublishedQuestions() throws Exception {
        launch();
        signIn("bob");
        publish(localExam("Rivers"), false);
        SearchServerExamActivity search = open(SearchServerExamActivity.class, new Intent());
        // Switches the search screen to its question tab.
        search.findViewById(R.id.tv_search_questions).performClick();

        // The search field lives in the action bar's custom view, not in the activity layout.
        TextView field = search.getSupportActionBar().getCustomView().findViewById(R.id.custom_search_view);
        field.setText("which");
        // IME_ACTION_SEARCH submits the query as the keyboard's search key would; "which" has to
        // match the question text "Which one?".
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();

        ListView list = search.findViewById(R.id.list_view_main);
        assertEquals(1, rows(list));
        assertEquals("Rivers", search.getPublicQuestion(0).title());
        assertEquals("Which one?", search.getPublicQuestion(0).highlightedText());
    }
}
