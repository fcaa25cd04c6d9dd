package com.quasavo.mtestm.social;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainActivity;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.CreateGroupActivity;
import com.quasavo.mtestm.activity.PublishHomeworkActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOAccount;
import com.quasavo.mtestm.common.MTOLocalDB;
import com.quasavo.mtestm.common.MTOUploadExamTask;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOString;

/** Users of the social screens: each registers and signs in through MTOAccount; one is signed in at a time. */
abstract class SocialTestBase extends AppTestBase {
    static final String PASSWORD = "Secret-123";

    /** Registers (first time) and signs in the user; returns the user's id. */
    static String signIn(String name) {
        MTOAccount account = Globals.account();
        account.logout();
        account.setName(name);
        account.setUserName(name + "@example.com");
        account.userRegister(PASSWORD);
        MTOInteger status = new MTOInteger();
        account.login(PASSWORD, status);
        assertEquals(0, status.value);
        return account.userId();
    }

    /** Creates a group through CreateGroupActivity as ShareExamFragment opens it; returns its public id. */
    static String createGroup(String name, String brief, int joinType) {
        Intent intent = new Intent();
        intent.putExtra("group_name", "");
        intent.putExtra("group_id", "");
        CreateGroupActivity create = open(CreateGroupActivity.class, intent);
        ((EditText) create.findViewById(R.id.edit_group_name)).setText(name);
        ((EditText) create.findViewById(R.id.edit_group_brief)).setText(brief);
        ((android.widget.Spinner) create.findViewById(R.id.spinner_join_group_type)).setSelection(joinType);
        create.findViewById(R.id.button_complete).performClick();
        idle();
        return create.getViewModel().getGroupId();
    }

    /** The groups tab of MainActivity: its list of created, then joined groups. */
    static ListView groupsTab(MainActivity main) {
        main.findViewById(R.id.rb_shareexam).performClick();
        idle();
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag("share-exam-fragment");
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) fragment).onRefresh();
        idle();
        return fragment.getView().findViewById(R.id.list_view_main);
    }

    /** Rows of a list without its header and footer views. */
    static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The group's private id as the core knows it from its public id. */
    static String groupId(String publicId) {
        return Globals.examManager().getMTGroupForJoining(publicId).Id();
    }

    /** A local exam of one single-choice question (5 points, answer 1); returns its local id. */
    static String localExam(String title) {
        return AnsweringExams.create("{title:'" + title + "', version:'1.0', desc:'About " + title + "', questions:[{no:0, type:1,"
                + " score:5, descs:[{type:0, no:1, text:'Which one?'}], optionDescs:[{type:0, no:1, text:'This'},"
                + " {type:0, no:2, text:'That'}], answers:[{answer:'1', score:5}]}]}");
    }

    /** Publishes the local exam as the signed-in user; returns its server id. */
    static String publish(String examId) {
        MTOUploadExamTask task = new MTOUploadExamTask(MTOLocalDB.getInstance().getInstanceHandle(), Globals.account().getInstanceHandle());
        task.uploadExam(examId, false);
        assertEquals(0, task.waitTillFinish());
        return Globals.examManager().localGetExam(examId).serverId();
    }

    /** The signed-in user's homework of the exam, published to the group through PublishHomeworkActivity as
     *  ModifyExamScoreActivity opens it: titled, with its pass score and redo mode, ending in an hour; returns its id. */
    static String publishHomework(String examId, String groupId, String maxScore, String title, String passScore, int redoMode) {
        PublishHomeworkActivity publish = open(PublishHomeworkActivity.class, new Intent().putExtra("ARG_EXAMID", examId)
                .putExtra("ARG_GROUP_ID", groupId).putExtra("ARG_MAX_SCORE", maxScore));
        ((EditText) publish.findViewById(R.id.edit_title)).setText(title);
        ((EditText) publish.findViewById(R.id.pass_score_text_view)).setText(passScore);
        ((android.widget.Spinner) publish.findViewById(R.id.spinner_redo_mode)).setSelection(redoMode);
        publish.getViewModel().setEnded(new java.util.Date(System.currentTimeMillis() + 3600000));
        publish.findViewById(R.id.btn_publish).performClick();
        idle();
        return Globals.examManager().getMTGroupHomeworks(groupId, 0, 15)[0].Id();
    }

    static MTOString out() {
        return new MTOString();
    }
}
