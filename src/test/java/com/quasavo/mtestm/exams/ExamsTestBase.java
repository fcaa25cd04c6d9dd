package com.quasavo.mtestm.exams;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.ChooseFolderActivity;
import com.quasavo.mtestm.activity.ServerExamDetailActivity;
import com.quasavo.mtestm.activity.UploadExamActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOAccount;
import com.quasavo.mtestm.common.MTODownloadExamTask;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOLocalDB;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.model.Folder;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Users publish local exams through the publish screen; others find, download, share and review them. */
abstract class ExamsTestBase extends AppTestBase {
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

    /** A local exam of one single-choice question whose stem shows the image map.png of its media folder. */
    static String localExam(String title) throws Exception {
        String id = AnsweringExams.create("{title:'" + title + "', version:'1.0', desc:'About " + title + "', questions:[{no:1, type:1,"
                + " score:5, descs:[{type:0, no:1, text:'Which one?'}, {type:1, no:2, url:'map.png', width:10, height:10}],"
                + " optionDescs:[{type:0, no:1, text:'This'}, {type:0, no:2, text:'That'}], answers:[{answer:'1', score:5}]}]}");
        File folder = new File(Globals.getRootPathOnInternal(), "exams/" + id);
        folder.mkdirs();
        Files.write(new File(folder, "map.png").toPath(), "PNG of a map".getBytes(StandardCharsets.UTF_8));
        return id;
    }

    /** Downloads the exam from its server detail into the library's top folder; returns the local id. */
    static String download(String serverId) {
        ServerExamDetailActivity detail = open(ServerExamDetailActivity.class, new Intent().putExtra("ARG_SERVER_ID", serverId));
        Button button = detail.findViewById(R.id.button_download);
        assertEquals(detail.getString(R.string.download), button.getText().toString());
        button.performClick();
        idle();
        Intent choose = shadowOf(detail).getNextStartedActivityForResult().intent;
        while (!choose.getComponent().getClassName().equals(ChooseFolderActivity.class.getName()))
            choose = shadowOf(detail).getNextStartedActivityForResult().intent;
        shadowOf(detail).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("ARG_FOLDER", new Folder("", "/")));
        idle();
        MTOString localId = new MTOString();
        assertEquals(1, Globals.examManager().localFindServerId(serverId, localId));
        return localId.value;
    }

    /** Publishes the local exam through the publish screen as the library opens it; returns the screen. */
    static UploadExamActivity publish(String localExamId, boolean isPrivate) {
        Intent intent = new Intent();
        intent.putExtra("ARG_EXAM_ID", localExamId);
        UploadExamActivity upload = open(UploadExamActivity.class, intent);
        ((android.widget.Spinner) upload.findViewById(R.id.spinner_sharetype)).setSelection(isPrivate ? 1 : 0);
        upload.findViewById(R.id.navigation_upload).performClick();
        idle();
        pressDialog(AlertDialog.BUTTON_POSITIVE);
        return upload;
    }

    /** Bob publishes his exam; ann's copy is downloaded beside it on this one device (its server detail opens bob's). */
    static String readersCopy(String bobs) throws Exception {
        publish(bobs, false);
        signIn("ann");
        MTODownloadExamTask task = new MTODownloadExamTask(MTOLocalDB.getInstance().getInstanceHandle(), Globals.account().getInstanceHandle());
        assertEquals(0, task.download(serverId(bobs)));
        assertEquals(0, task.waitTillFinish());
        signIn("bob");
        return task.examId();
    }

    /** The exam's server id after it was published. */
    static String serverId(String localExamId) {
        return Globals.examManager().localGetExam(localExamId).serverId();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void pressDialog(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /** Rows of a list without its header and footer views. */
    static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }
}
