package com.quasavo.mtestm.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import com.quasavo.mtestm.activity.CreatedHWMarkAnswerActivity;
import com.quasavo.mtestm.activity.GroupHomeworkMemberMarkActivity;
import com.quasavo.mtestm.activity.HomeworkDetailActivity;
import com.quasavo.mtestm.activity.PublishHomeworkActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOAnswerReportActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOGroupHomework;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** C12 a member answers a homework in the answer sheet and hands it in; C13 the creator marks its short answer. */
public class HomeworkSheetTest extends SocialTestBase {
    private String groupId;
    private String bob;
    private String homeworkId;

    /** ann publishes a true/false (5) + short answer (5) homework to her group with bob in it; bob opens it and hands in "True". */
    private void bobHandsInTrue() {
        MainActivity main = launch();
        signIn("ann");
        groupId = groupId(createGroup("Class 1B", "", 0));
        bob = signIn("bob");
        Globals.examManager().joinMTGroup(groupId, "");
        signIn("ann");
        groupsTab(main);
        String examId = AnsweringExams.create("{title:'Sky', version:'1.0', desc:'About the sky', hasScore:true, questions:["
                + "{no:0, sectionNo:-1, type:4, score:5, descs:[{type:0, no:0, text:'Sky is blue'}], answers:[{answer:'T', score:5}]},"
                + "{no:1, sectionNo:-1, type:0, score:5, descs:[{type:0, no:0, text:'Why?'}], answers:[{answer:'Light', score:5}]}]}");
        PublishHomeworkActivity publish = open(PublishHomeworkActivity.class, new Intent().putExtra("ARG_EXAMID", examId)
                .putExtra("ARG_GROUP_ID", groupId).putExtra("ARG_MAX_SCORE", "10"));
        ((EditText) publish.findViewById(R.id.edit_title)).setText("Homework 2");
        ((EditText) publish.findViewById(R.id.pass_score_text_view)).setText("6");
        publish.getViewModel().setEnded(new Date(System.currentTimeMillis() + 3600000));
        publish.findViewById(R.id.btn_publish).performClick();
        idle();
        homeworkId = Globals.examManager().getMTGroupHomeworks(groupId, 0, 15)[0].Id();

        signIn("bob");
        MTOGroupHomework mine = Globals.examManager().getMTGroupMemberHomework(groupId, homeworkId, bob);
        HomeworkDetailActivity detail = open(HomeworkDetailActivity.class,
                new Intent().putExtra("ARG_HOMEWORK_HANDLE", mine.getInstanceHandle()));
        detail.findViewById(R.id.button_start).performClick();
        idle();
        Activity sheet = next(detail);
        List<View> trues = new ArrayList<>();
        shown(sheet.getWindow().getDecorView(), TextView.class, sheet.getString(R.string._true), trues);
        ((View) trues.get(0).getParent()).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        idle();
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

    @Test
    public void creatorMarksTheShortAnswerInTheAnswerSheet() {
        bobHandsInTrue();
        signIn("ann");
        MTOGroupHomework homework = Globals.examManager().getMTGroupHomeworkStatistics(homeworkId);
        GroupHomeworkMemberMarkActivity marks = open(GroupHomeworkMemberMarkActivity.class,
                new Intent().putExtra("ARG_HOMEWORK_HANDLE", homework.getInstanceHandle()));
        ListView list = marks.findViewById(R.id.list_view_main);
        list.performItemClick(list.getChildAt(list.getHeaderViewsCount()), list.getHeaderViewsCount(), 0);
        idle();
        CreatedHWMarkAnswerActivity answer = (CreatedHWMarkAnswerActivity) next(marks);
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
