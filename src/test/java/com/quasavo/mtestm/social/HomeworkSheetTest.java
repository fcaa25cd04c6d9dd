package com.quasavo.mtestm.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainActivity;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.CreatedHWAnswerReportActivity;
import com.quasavo.mtestm.activity.CreatedHWMarkAnswerActivity;
import com.quasavo.mtestm.activity.GroupHomeworkMemberScoreActivity;
import com.quasavo.mtestm.activity.GroupHomeworkMemberMarkActivity;
import com.quasavo.mtestm.activity.HomeworkDetailActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOAnswerReportActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOHWAnswerQuestionActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOGroupHomework;
import com.quasavo.mtestm.common.MTOQuesionMarkingOption;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A member answers a homework in the answer sheet and hands it in; the creator marks its short answer; the marking grid. */
public class HomeworkSheetTest extends SocialTestBase {
    private String groupId;
    private String bob;
    private String homeworkId;

    private static final String SKY = "{title:'Sky', version:'1.0', desc:'About the sky', hasScore:true, questions:["
            + "{no:0, sectionNo:-1, type:4, score:5, descs:[{type:0, no:0, text:'Sky is blue'}], answers:[{answer:'T', score:5}]},"
            + "{no:1, sectionNo:-1, type:0, score:5, descs:[{type:0, no:0, text:'Why?'}], answers:[{answer:'Light', score:5}]}";

    /** ann publishes a true/false (5) + short answer (5, marked by hand) homework to her group with bob in it; bob opens it and hands in "True". */
    private void bobHandsInTrue() {
        bobHandsInTrue(SKY + "]}", 1);
    }

    /** As above, with the exam and the questions marked by hand given. */
    private void bobHandsInTrue(String exam, int... marked) {
        handInTrue(next(bobStarts(exam, marked)));
    }

    /** Answers "True" on the sheet and hands it in. */
    private static void handInTrue(Activity sheet) {
        List<View> trues = new ArrayList<>();
        shown(sheet.getWindow().getDecorView(), TextView.class, sheet.getString(R.string._true), trues);
        ((View) trues.get(0).getParent()).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        idle();
        handIn(sheet);
    }

    /** ann publishes the exam as a homework to her group with bob in it, the short answers of marked questions marked by hand;
     *  bob taps Start in the homework's detail, which starts the answer sheet. */
    private HomeworkDetailActivity bobStarts(String exam, int... marked) {
        MainActivity main = launch();
        String examId = AnsweringExams.create(exam);
        MTOQuesionMarkingOption option = new MTOQuesionMarkingOption();
        option.setAllowAnswer(true);
        for (int no : marked)
            Globals.examManager().localCreateQuestionManualMarking(examId, no, option);
        signIn("ann");
        groupId = groupId(createGroup("Class 1B", "", 0));
        bob = signIn("bob");
        Globals.examManager().joinMTGroup(groupId, "");
        signIn("ann");
        groupsTab(main);
        homeworkId = publishHomework(examId, groupId, "10", "Homework 2", "6", 1);
        assertEquals(0, Globals.examManager().localDeleteExam(examId));

        signIn("bob");
        HomeworkDetailActivity detail = bobsDetail();
        detail.findViewById(R.id.button_start).performClick();
        idle();
        return detail;
    }

    /** bob's detail of the homework, opened as his homework list opens it. */
    private HomeworkDetailActivity bobsDetail() {
        MTOGroupHomework mine = Globals.examManager().getMTGroupMemberHomework(groupId, homeworkId, bob);
        return open(HomeworkDetailActivity.class, new Intent().putExtra("ARG_HOMEWORK_HANDLE", mine.getInstanceHandle()));
    }

    private static void handIn(Activity sheet) {
        sheet.findViewById(R.id.button_grade_me).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(next(sheet) instanceof MTOAnswerReportActivity);
    }

    @Test
    public void memberHandsInHomeworkFromTheAnswerSheet() {
        bobHandsInTrue();
        MTOGroupHomework handed = Globals.examManager().getMTGroupMemberHomework(groupId, homeworkId, bob);
        assertTrue(handed.isHandedIn());
        assertEquals(5, handed.score(), 0);
    }

    /** Bob types the first short answer, taps Next and turns his phone (Android builds the sheet again); both answers arrive. */
    @Test
    public void shortAnswerTypedBeforeNextIsHandedIn() {
        ActivityController<MTOHWAnswerQuestionActivity> sheets = Robolectric.buildActivity(MTOHWAnswerQuestionActivity.class,
                shadowOf(bobStarts("{title:'Rain', version:'1.0', desc:'About rain', hasScore:true, questions:["
                + "{no:0, sectionNo:-1, type:0, score:5, descs:[{type:0, no:0, text:'Why?'}], answers:[{answer:'Clouds', score:5}]},"
                + "{no:1, sectionNo:-1, type:0, score:5, descs:[{type:0, no:0, text:'Where?'}], answers:[{answer:'Down', score:5}]}]}", 0, 1))
                .getNextStartedActivity()).setup();
        idle();
        answer(sheets.get(), "Clouds");
        sheets.get().findViewById(R.id.next_button).performClick();
        idle();
        sheets.recreate();
        idle();
        answer(sheets.get(), "Down");
        handIn(sheets.get());

        assertEquals(2, Globals.examManager().getMTGroupMemberHomework(groupId, homeworkId, bob).answeredQuestionsCount());
        signIn("ann");
        assertEquals(0, Globals.examManager().downloadMTGroupMemberAnswer(homeworkId, bob));
        assertEquals("Clouds", Globals.examManager().localGetMTGroupMemberQuestionAnswer(homeworkId, bob, 0).getFillInBlankAnswers()[0]);
        assertEquals("Down", Globals.examManager().localGetMTGroupMemberQuestionAnswer(homeworkId, bob, 1).getFillInBlankAnswers()[0]);
    }

    /** ann opens the homework's member marks. */
    private GroupHomeworkMemberMarkActivity memberMarks() {
        signIn("ann");
        MTOGroupHomework homework = Globals.examManager().getMTGroupHomeworkStatistics(homeworkId);
        return open(GroupHomeworkMemberMarkActivity.class, new Intent().putExtra("ARG_HOMEWORK_HANDLE", homework.getInstanceHandle()));
    }

    /** Taps the member's row (from 0) in the member marks; returns the screen it opens, or null. */
    private static Activity tapMember(GroupHomeworkMemberMarkActivity marks, int row) {
        ListView list = marks.findViewById(R.id.list_view_main);
        list.performItemClick(list.getChildAt(list.getHeaderViewsCount() + row), list.getHeaderViewsCount() + row, 0);
        idle();
        return next(marks);
    }

    /** The score that the member's row (from 0) shows in the member marks. */
    private static String markedOf(GroupHomeworkMemberMarkActivity marks, int row) {
        ListView list = marks.findViewById(R.id.list_view_main);
        return ((TextView) list.getChildAt(list.getHeaderViewsCount() + row).findViewById(R.id.tv_score)).getText().toString();
    }

    /** ann opens bob's marking grid from the homework's member marks. */
    private CreatedHWMarkAnswerActivity bobsMarking() {
        return (CreatedHWMarkAnswerActivity) tapMember(memberMarks(), 0);
    }

    /** The marking grid lists bob's questions in order, and each cell opens its own question, before and after a mark is saved;
     *  the member marks read bob's marked / to mark (the short answer and the essay), and carl, who hasn't handed in, shows none. */
    @Test
    public void eachMarkingCellOpensItsOwnQuestion() {
        bobHandsInTrue(SKY + ",{no:2, sectionNo:-1, type:7, score:5, descs:[{type:0, no:0, text:'Tell more'}], answers:[{answer:'Sun', score:5}]}]}", 1, 2);
        signIn("carl");
        Globals.examManager().joinMTGroup(groupId, "");
        GroupHomeworkMemberMarkActivity marks = memberMarks();
        assertEquals("0/2", markedOf(marks, 0));
        assertEquals("", markedOf(marks, 1));
        int dialogs = ShadowDialog.getShownDialogs().size();
        assertNull(tapMember(marks, 1));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        CreatedHWMarkAnswerActivity answer = (CreatedHWMarkAnswerActivity) tapMember(marks, 0);
        String[] descs = {"Why?", "Tell more"};
        for (int round = 0; round < 2; round++)
            for (int i = 0; i < 2; i++) {
                GridView grid = answer.findViewById(R.id.gridView);
                View cell = grid.getAdapter().getView(i, null, grid);
                assertTrue(((TextView) cell.findViewById(R.id.button_progress)).getText().toString().startsWith((i + 2) + " "));
                grid.performItemClick(cell, i, 0);
                idle();
                Activity sheet = next(answer);
                List<View> found = new ArrayList<>();
                shown(page(sheet), TextView.class, descs[i], found);
                assertEquals(1, found.size());
                if (round == 0)
                    answer(sheet, "3");
                sheet.onBackPressed();
                idle();
                answer.findViewById(R.id.button_save).performClick();
                idle();
            }
        assertEquals("2/2", markedOf(memberMarks(), 0));
    }

    /** bob hands in twice (a redo); ann marks his short answer and ends marking; bob's "My score" opens his last hand-in with her mark. */
    @Test
    public void creatorMarksTheShortAnswerInTheAnswerSheet() throws Exception {
        bobHandsInTrue();
        Thread.sleep(1000); // answers are ordered by their start, in seconds
        HomeworkDetailActivity detail = bobsDetail();
        detail.findViewById(R.id.button_start).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        handInTrue(next(detail));
        CreatedHWMarkAnswerActivity answer = bobsMarking();
        GridView grid = answer.findViewById(R.id.gridView);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        idle();
        Activity sheet = next(answer);
        List<View> fields = new ArrayList<>();
        shown(sheet.getWindow().getDecorView(), EditText.class, null, fields);
        ((EditText) fields.get(0)).setText("3");
        sheet.onBackPressed();
        idle();
        answer.findViewById(R.id.button_save).performClick();
        idle();
        assertEquals(8, Globals.examManager().getMTGroupHomeworkMemberScores(homeworkId, "", 0, 0, 30)[0].score(), 0);
        assertEquals(0, Globals.examManager().markHomeworkAnswerEnd(homeworkId));

        signIn("bob");
        detail = bobsDetail();
        detail.findViewById(R.id.layout_homework_score).performClick();
        idle();
        assertTrue(((TextView) next(detail).findViewById(R.id.value_score)).getText().toString().startsWith("8"));
    }

    /** Ann opens bob's answer report from the homework's member scores; its grid shows his questions. */
    @Test
    public void memberReportOpensFromTheMemberScores() {
        bobHandsInTrue();
        signIn("ann");
        MTOGroupHomework homework = Globals.examManager().getMTGroupHomeworkStatistics(homeworkId);
        GroupHomeworkMemberScoreActivity scores = open(GroupHomeworkMemberScoreActivity.class,
                new Intent().putExtra("ARG_HOMEWORK_HANDLE", homework.getInstanceHandle()));
        ListView list = scores.findViewById(R.id.list_view_main);
        list.performItemClick(list.getChildAt(list.getHeaderViewsCount()), list.getHeaderViewsCount(), 0);
        idle();
        CreatedHWAnswerReportActivity report = (CreatedHWAnswerReportActivity) next(scores);
        GridView grid = report.findViewById(R.id.gridView);
        assertEquals(2, grid.getChildCount());
    }

    /** Types the text into the first field of the sheet's current page. */
    private static void answer(Activity sheet, String text) {
        List<View> fields = new ArrayList<>();
        shown(page(sheet), EditText.class, null, fields);
        ((EditText) fields.get(0)).setText(text);
    }

    /** The shown views of a kind (with the text, when given) under view, in layout order. */
    private static void shown(View view, Class<?> kind, String text, List<View> found) {
        if (kind.isInstance(view) && view.isShown() && (text == null || text.contentEquals(((TextView) view).getText())))
            found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                shown(((ViewGroup) view).getChildAt(i), kind, text, found);
    }
}
