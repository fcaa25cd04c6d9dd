/*
 * Drives three outside entry points through the launched activity and checks the screen it hands
 * off to: a custom-scheme share link, a tapped notification payload, and a file Uri. Each test
 * reads the activity started after launch and checks its class and its extra.
 */
package com.quasavo.mtestm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.quasavo.mtestm.activity.ImportMainActivity;
import com.quasavo.mtestm.activity.ServerExamDetailActivity;
import com.quasavo.mtestm.model.SDFile;
import com.quasavo.mtestmen.ClickNotificationBroadcastReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** A link, a notification tap or a file from outside goes through the splash to MainActivity, which opens its screen. */
public class OpenFromOutsideTest extends AppTestBase {
    /**
     * Launches with the given intent and returns the next activity that the launched activity
     * started, that is, the screen it forwards to.
     */
    private static Intent followFromSplash(Intent outside) {
        return shadowOf(launch(outside)).getNextStartedActivity();
    }

    @Test
    public void sharedExamLinkOpensTheServerExamDetail() {
        // The server_id query value 42 must reach the detail screen as the string extra "42".
        Intent opened = followFromSplash(new Intent(Intent.ACTION_VIEW, Uri.parse("motibang://share_exam?server_id=42")));
        assertEquals(ServerExamDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("42", opened.getStringExtra("ARG_SERVER_ID"));
    }

    @Test
    public void approvedExamNotificationInTheBackgroundOpensTheExamDetail() {
        // sAppState is set to 2 before the tap. The receiver's intent is then read from the
        // application and replayed through followFromSplash.
        MTestMApplication.sAppState = 2;
        // The payload's server_id "7" must come out as the ARG_SERVER_ID extra checked below.
        Intent tap = new Intent().putExtra("payload", "{\"exam_approved\":1,\"server_id\":\"7\"}");
        new ClickNotificationBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), tap);
        Intent toSplash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        Intent opened = followFromSplash(toSplash);
        assertEquals(ServerExamDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("7", opened.getStringExtra("ARG_SERVER_ID"));
    }

    @Test
    public void openedFileGoesToTheImportScreen() throws Exception {
        File sheet = new File(RuntimeEnvironment.getApplication().getCacheDir(), "exam.xls");
        // The file is created empty; only its path is compared, against the SDFile extra.
        sheet.createNewFile();
        Intent opened = followFromSplash(new Intent(Intent.ACTION_VIEW, Uri.fromFile(sheet)));
        assertEquals(ImportMainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(sheet.getPath(), ((SDFile) opened.getSerializableExtra("ARG_IMPORTED_FILE")).file().getPath());
    }
}
