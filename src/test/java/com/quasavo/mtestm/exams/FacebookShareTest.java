/*
 * Publishes an exam, then shares the library's first top-folder item and expects the started
 * activities to include the Facebook SDK's screen.
 */
package com.quasavo.mtestm.exams;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.activity.LocalExamActivity;
import com.quasavo.mtestm.common.MTOFolderItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Sharing a published exam to Facebook from the library opens the Facebook SDK's own screen. */
public class FacebookShareTest extends ExamsTestBase {
    @Test
    public void shareOpensTheFacebookScreen() throws Exception {
        launch();
        signIn("ann");
        publish(localExam("Rivers"), false);
        LocalExamActivity library = open(LocalExamActivity.class, new Intent());
        MTOFolderItem item = Globals.examManager().localGetItemsInFolder("", 0)[0];

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        library.shareForFacebook(item);
        idle();

        Intent started = shadowOf(library).getNextStartedActivity();
        // Other activities may start first; they are skipped until the Facebook screen turns up or
        // the queue runs out, where null makes the assertion fail.
        while (started != null && !"com.facebook.FacebookActivity".equals(started.getComponent().getClassName()))
            started = shadowOf(library).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", started == null ? null : started.getComponent().getClassName());
    }
}
